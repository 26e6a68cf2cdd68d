package com.sollavo.v2.viewholder

import android.view.View
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.v2.rc.R

/**
 * One playback speed of the speed dialog; the selected one is checked, and a tap reports the
 * label with its position.
 */
class SpeedViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val label: CheckedTextView = view.findViewById(R.id.speed_item_text)

    fun onBind(text: String, position: Int, selected: Boolean, click: (String, Int) -> Unit) {
        label.text = text
        label.isChecked = selected
        itemView.setOnClickListener { click(text, position) }
    }
}
