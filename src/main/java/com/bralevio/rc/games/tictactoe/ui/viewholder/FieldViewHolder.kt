/*
 * Draws one board cell as a square sized from the screen width, showing the player's mark tinted
 * in the given color and using padding that depends on where the cell sits on the board. onBind
 * wires the click to report the position, sets the image, then calls setupItem. setupItem
 * recomputes size and padding on every bind because holders are recycled across positions.
 */
package com.bralevio.rc.games.tictactoe.ui.viewholder

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.rc.games.R
import com.bralevio.rc.games.tictactoe.data.type.CrissCrossType
import com.bralevio.rc.games.tictactoe.data.type.FieldType

class FieldViewHolder(
    view: View,
    private val color: Int,
    private val itemClick: (position: Int) -> Unit
) : RecyclerView.ViewHolder(view) {
    private val fieldCard: CardView = view.findViewById(R.id.gameTypeCard)
    private val fieldImage: ImageView = view.findViewById(R.id.imageType)

    private fun setupItem(type: FieldType, position: Int) {
        val width = itemView.context.resources.displayMetrics.widthPixels
        val layoutParams = itemView.layoutParams as ViewGroup.MarginLayoutParams
        var padding = itemView.context.resources.getDimension(type.paddingSource).toInt()
        // Cells share the full screen width: on a 1080 px wide screen with rowCount 3, each cell
        // is 360 px square.
        val size = width / type.rowCount
        layoutParams.height = size
        layoutParams.width = size

        val startPadding: Int
        val endPadding: Int
        val topPadding: Int
        val bottomPadding: Int

        // Outer edges of the board get no padding, so the background shows only between cells
        when (position % type.rowCount) {
            0 -> {
                startPadding = 0
                endPadding = padding
            }
            type.rowCount - 1 -> {
                startPadding = padding
                endPadding = 0
            }
            else -> {
                startPadding = padding
                endPadding = padding
            }
        }

        // The flat position splits into column and row. With rowCount 3, position 5 gives column
        // 2, the last, so start padding but no end padding, and row 1, a middle row, so both top
        // and bottom padding.
        when (position / type.rowCount) {
            0 -> {
                topPadding = 0
                bottomPadding = padding
            }
            type.rowCount - 1 -> {
                topPadding = padding
                bottomPadding = 0
            }
            else -> {
                topPadding = padding
                bottomPadding = padding
            }
        }

        // Padding exposes this background around the cell's content, so the gaps between cells
        // appear in the same color as the marks.
        itemView.setBackgroundColor(color)
        itemView.setPadding(startPadding, topPadding, endPadding, bottomPadding)
        itemView.layoutParams = layoutParams
    }

    fun onBind(type: FieldType, position: Int, playerType: CrissCrossType) {
        fieldCard.setOnClickListener {
            itemClick(position)
        }
        fieldImage.setImageResource(playerType.imgSource)
        ImageViewCompat.setImageTintList(fieldImage, ColorStateList.valueOf(color))
        setupItem(type, position)
    }
}
