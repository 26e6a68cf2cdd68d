/*
 * Lists the available board types in a RecyclerView, binding each FieldType to a TypeViewHolder
 * that inflates the same item layout as the board cells. A tap on a card is passed straight to
 * itemClick with the chosen FieldType, while the holder itself marks the type as selected.
 */
package com.bralevio.rc.games.tictactoe.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.rc.games.R
import com.bralevio.rc.games.tictactoe.data.type.FieldType
import com.bralevio.rc.games.tictactoe.ui.viewholder.TypeViewHolder

class TypeAdapter(
    private val types: ArrayList<FieldType>,
    private val itemClick: (FieldType) -> Unit,
) : RecyclerView.Adapter<TypeViewHolder>() {

    override fun onBindViewHolder(holder: TypeViewHolder, position: Int) {
        holder.onBind(types[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TypeViewHolder {
        val inflater = parent.context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater
        return TypeViewHolder(
            inflater.inflate(R.layout.item_game_type, parent, false)
        ) {
            itemClick(it)
        }
    }

    override fun getItemCount(): Int = types.size
}
