/*
 * Feeds a ViewPager2 with one SectionHeroFragment per HeroItem. Each fragment shows its item's
 * image center-cropped and passes taps on it to the OnImageClick given at construction. The page
 * count is read from the current items list each time it is asked for, and that list is a var.
 */
package com.sollavo.v2.adapter.home

import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.sollavo.core.models.section.HeroItem
import com.sollavo.v2.fragments.SectionHeroFragment

class SectionHeroAdapter(
        fragmentActivity: FragmentActivity,
        var items: ArrayList<HeroItem>,
        private val imageLClickListener: OnImageClick
) : FragmentStateAdapter(fragmentActivity) {

    override fun createFragment(position: Int): Fragment {
        val item = items[position]
        return SectionHeroFragment().apply {
            setImage(item, ImageView.ScaleType.CENTER_CROP) {
                imageLClickListener.onClick(it)
            }
        }
    }

    override fun getItemCount(): Int = items.size

    interface OnImageClick {
        fun onClick(heroItem: HeroItem)
    }

}
