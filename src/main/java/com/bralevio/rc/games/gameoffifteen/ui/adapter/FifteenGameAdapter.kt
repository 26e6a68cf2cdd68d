/*
 * Shows the puzzle grid as a flat RecyclerView list of field.size squared items, each bound from
 * the row-major cell at its adapter position.
 */
package com.bralevio.rc.games.gameoffifteen.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.rc.games.R
import com.bralevio.rc.games.gameoffifteen.ui.viewholder.FifteenViewHolder
import com.bralevio.rc.games.tictactoe.data.type.FieldType

class FifteenGameAdapter(private val fieldType: FieldType) : RecyclerView.Adapter<FifteenViewHolder>() {


    var field: Array<IntArray> = emptyArray()

    override fun onBindViewHolder(holder: FifteenViewHolder, position: Int) {
        // Example on a 4-wide field: position 6 maps to row 1, column 2.
        val row = position / field.size
        val column = position % field.size
        holder.onBind(fieldType, position, field[row][column])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FifteenViewHolder {
        return FifteenViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.fifteen_field_item, parent, false)
        )

    }

    /**
     * This is zero while field is still the empty default.
     */
    override fun getItemCount(): Int {
       return field.size*field.size
    }
}
