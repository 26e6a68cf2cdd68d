/*
 * Wires one click listener at construction, on a HeroViewV2's image or else on the whole item
 * view, and routes each click to the subclass's handleClick.
 */
package com.sollavo.v2.adapter.home

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.v2.view.HeroViewV2

abstract class HomeViewHolder(
        homeView: View
) : RecyclerView.ViewHolder(homeView) {

    init {
        val view = if (homeView is HeroViewV2) {
            homeView.imageView
        } else {
            homeView
        }
        view.setOnClickListener {
            handleClick(it)
        }
    }

    abstract fun onBindView(position: Int)

    abstract fun handleClick(v: View)
}
