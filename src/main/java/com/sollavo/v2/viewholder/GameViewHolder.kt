/*
 * Fills a game card with the game's image and its title text looked up through LocaleUtils, and
 * calls the given callback with the game's type on tap.
 */
package com.sollavo.v2.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.rc.games.GameType
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.v2.game.`object`.GameObject
import com.bralevio.v2.rc.R

/**
 * A game card: the game's image and title; a tap reports the game's type.
 */
class GameViewHolder(view: View, private val gameClick: (GameType) -> Unit) : RecyclerView.ViewHolder(view) {

    private val image: ImageView = view.findViewById(R.id.game_card_image)
    private val title: TextView = view.findViewById(R.id.game_card_title)

    fun onBind(position: Int, game: GameObject) {
        image.setImageResource(game.gameImageRes)
        title.text = LocaleUtils.getInstance().getString(game.gameTitleRes)
        // The click listener is set again on every bind, so a recycled card reports the game it
        // shows now.
        itemView.setOnClickListener { gameClick(game.gameType) }
    }
}
