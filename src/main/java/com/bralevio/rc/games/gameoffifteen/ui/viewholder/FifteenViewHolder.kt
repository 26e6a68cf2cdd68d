/*
 * Binds one tile of the fifteen-puzzle grid. onBind writes the tile number into the TextView,
 * leaving it blank for 16, and then calls setupItem. setupItem makes the cell a square whose side
 * is the screen width divided by rowCount. It pads the cell so that tiles on the board's outer
 * edges get double padding on that side.
 */
package com.bralevio.rc.games.gameoffifteen.ui.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bralevio.rc.games.R
import com.bralevio.rc.games.tictactoe.data.type.FieldType

class FifteenViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val fieldText = view.findViewById<TextView>(R.id.fieldValue)

    fun onBind(type: FieldType, position: Int, text: Int) {
        // 16 is the empty tile
        if (text != 16) {
            fieldText.setText(text.toString())
        } else fieldText.setText("")
        setupItem(type, position)
    }

    private fun setupItem(type: FieldType, position: Int) {

        val displayMetrics = itemView.context.resources.displayMetrics
        val width = displayMetrics.widthPixels

        var leftPadding = 0
        var rightPadding = 0

        // The cast throws if the parent's layout params are not MarginLayoutParams.
        val layoutParams = itemView.layoutParams as ViewGroup.MarginLayoutParams
        val padding = itemView.context.resources.getDimension(type.paddingSource).toInt()

        // Integer division: a 1080 px wide screen with rowCount 4 gives 270 px squares, and any
        // remainder pixels are left unused.
        val itemSize = width / type.rowCount
        layoutParams.height = itemSize
        layoutParams.width = itemSize

        // Cells on the outer edges of the board get double padding on that edge
        when {
            (position % type.rowCount) == 0 -> {
                // The column is position % rowCount. In a 4-wide grid, position 4 is column 0, the
                // left edge.
                leftPadding = padding * 2
                rightPadding = padding
            }
            (position % type.rowCount) == (type.rowCount - 1) -> {
                leftPadding = padding
                rightPadding = padding * 2
            }
            else -> {
                leftPadding = padding
                rightPadding = padding
            }
        }

        var topPadding = padding
        var bottomPadding = padding

        // The row is position / rowCount. In a 4-wide grid, position 13 is row 3, the bottom edge,
        // so only its bottom padding is doubled.
        when {
            (position / type.rowCount) == 0 -> topPadding += padding
            (position / type.rowCount) == (type.rowCount - 1) -> bottomPadding += padding
        }

        itemView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding)
        // Setting layoutParams again makes the view pick up the changed width and height.
        itemView.layoutParams = layoutParams
    }
}
