/*
 * Lists speed labels from an array, marks one fixed position as selected, and hands the click
 * callback to every holder.
 */
package com.sollavo.v2.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.v2.viewholder.SpeedViewHolder
import com.bralevio.v2.rc.R

class SpeedListAdapter2(
    private val data: Array<String>,
    private val selectedPosition: Int = 2,
    private val itemClick: (text: String, position: Int) -> Unit
) : RecyclerView.Adapter<SpeedViewHolder>() {
    override fun onBindViewHolder(holder: SpeedViewHolder, position: Int) {
        // The selected flag comes from comparing each position with selectedPosition. With the
        // default of 2, only the third label is marked, and an out-of-range value marks none.
        holder.onBind(data[position], position, position == selectedPosition, itemClick)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpeedViewHolder {
        return SpeedViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.speed_list_item, parent, false))
    }

    override fun getItemCount(): Int {
        return data.size
    }

}
