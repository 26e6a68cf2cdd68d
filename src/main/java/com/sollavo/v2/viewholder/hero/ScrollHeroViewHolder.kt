package com.sollavo.v2.viewholder.hero

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.sollavo.core.models.section.HeroItem
import com.sollavo.v2.adapter.home.HomeViewHolder
import com.sollavo.v2.view.hero.RootHeroView
import com.sollavo.v2.view.hero.SectionHeroView

/**
 * The home row of the scrolling hero: binding hands the hero its pages, and a tap on a page that
 * opens no list, or on the hero itself, reports the hero with its row.
 */
class ScrollHeroViewHolder(
    private val view: RootHeroView,
    private val activity: FragmentActivity,
    private val heroes: ArrayList<HeroItem>?,
    private val onHeroClick: (SectionHeroView, Int) -> Unit
) : HomeViewHolder(view) {

    override fun onBindView(position: Int) {
        val heroView = view as SectionHeroView
        heroView.fragmentActivity = activity
        heroes?.let { heroView.setHeroesList(it) { onHeroClick(heroView, adapterPosition) } }
    }

    override fun handleClick(v: View) {
        onHeroClick(view as SectionHeroView, adapterPosition)
    }
}
