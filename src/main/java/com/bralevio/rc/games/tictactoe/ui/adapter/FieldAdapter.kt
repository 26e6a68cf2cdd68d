/*
 * Feeds a square game board into a RecyclerView, one cell per entry of the shared field list and
 * rowCount times rowCount cells in all, each drawn by a FieldViewHolder in the given color. Taps
 * reach itemClick with the cell position only while clickAllowed is true, so the owner can lock
 * the board by changing that flag.
 */
package com.bralevio.rc.games.tictactoe.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.rc.games.R
import com.bralevio.rc.games.tictactoe.data.type.CrissCrossType
import com.bralevio.rc.games.tictactoe.data.type.FieldType
import com.bralevio.rc.games.tictactoe.ui.viewholder.FieldViewHolder

class FieldAdapter(
    private val type: FieldType,
    private val field: ArrayList<CrissCrossType>,
    private val color: Int,
    private val itemClick: (Int) -> Unit,
) : RecyclerView.Adapter<FieldViewHolder>() {
    /**
     * Starts false, so the board ignores every tap until the owner enables it.
     */
    var clickAllowed = false

    override fun onBindViewHolder(holder: FieldViewHolder, position: Int) {
        holder.onBind(
            type,
            position,
            field[position]
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FieldViewHolder {
        val inflater = parent.context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater
        return FieldViewHolder(
            inflater.inflate(R.layout.item_game_type, parent, false),
            color
        ) {
            if (clickAllowed)
                itemClick(it)
        }
    }

    override fun getItemCount() = type.rowCount * type.rowCount
}
