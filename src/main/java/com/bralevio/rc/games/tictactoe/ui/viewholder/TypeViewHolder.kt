/*
 * Shows one board type as a card with its image, red when the type's selected flag is set and
 * white otherwise.
 */
package com.bralevio.rc.games.tictactoe.ui.viewholder

import android.view.View
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.rc.games.R
import com.bralevio.rc.games.tictactoe.data.type.FieldType

class TypeViewHolder(view: View, private val itemClick: (FieldType) -> Unit) : RecyclerView.ViewHolder(view) {
    private val fieldCard: CardView = view.findViewById(R.id.gameTypeCard)
    private val fieldImage: ImageView = view.findViewById(R.id.imageType)

    /**
     * Both colors are set on every bind so a recycled card does not keep the highlight of a
     * previous type.
     */
    fun onBind(type: FieldType) {
        if (type.selected) {
            fieldCard.setCardBackgroundColor(itemView.context.resources.getColor(android.R.color.holo_red_light))
        } else {
            fieldCard.setCardBackgroundColor(itemView.context.resources.getColor(android.R.color.white))
        }
        // A tap sets selected and repaints the card at once, without waiting for a rebind, before
        // passing the type to the callback.
        fieldCard.setOnClickListener {
            type.selected = true
            fieldCard.setCardBackgroundColor(itemView.context.resources.getColor(android.R.color.holo_red_light))
            itemClick(type)
        }
        fieldImage.setImageResource(type.imageSource)
    }
}
