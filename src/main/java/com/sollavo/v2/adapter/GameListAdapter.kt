/*
 * Binds a list of GameObject entries to game card holders. Every holder shares the gameClick
 * callback, so a tap reports a GameType to the adapter's owner.
 */
package com.sollavo.v2.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.v2.game.`object`.GameObject
import com.sollavo.v2.viewholder.GameViewHolder
import com.bralevio.rc.games.GameType
import com.bralevio.v2.rc.R

class GameListAdapter(
    private val gamesList: List<GameObject>,
    private val gameClick: (type: GameType) -> Unit
) : RecyclerView.Adapter<GameViewHolder>() {

    override fun onBindViewHolder(holder: GameViewHolder, position: Int) {
        // The position indexes gamesList directly, so the list must not change without the adapter
        // being notified.
        holder.onBind(position, gamesList[position])
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the item view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GameViewHolder {
        return GameViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.layout_game_card,
                parent,
                false
            ), gameClick
        )
    }

    override fun getItemCount(): Int = gamesList.size


}
