/*
 * Pages a ViewPager between prebuilt views, with the top view on page 0 and an optional
 * description view on page 1. When a page is instantiated, its view is added to the container, and
 * the context is notified if it implements the listener. destroyItem leaves the views in place.
 */
package com.sollavo.v2.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

class ExpandedPlayerAdapter(private val _context: Context, private val topView: View, descriptionView: View? = null): PagerAdapter() {


    private var playerAboutView: View? = null

    init {
        playerAboutView = descriptionView
    }

    /**
     * For example, with no description view the count is 1, so page 1 is never requested.
     */
    override fun getCount(): Int = if(playerAboutView == null) 1 else 2

    // Returns true if the value returned from instantiateItem(ViewGroup, int)
    // is the same object as the view.
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`


    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        return when(position){
            0 -> {
                container.addView(topView)
                if(_context is ExpandedAdapterViewCreatedListener){
                    _context.onMiniPLayerCreated()
                }
                topView
            }
            1 -> {
                container.addView(playerAboutView)
                if(_context is ExpandedAdapterViewCreatedListener){
                    _context.onDescriptionCreated()
                }
                // Position 1 exists only when getCount returned 2, which means the view was
                // non-null when the pages were counted.
                playerAboutView as View
            }
            else -> super.instantiateItem(container, position)
        }
    }

    /**
     * The pager re-reads getCount only after notifyDataSetChanged is called on this adapter.
     */
    fun attachDescriptionView(descriptionView: View?){
        playerAboutView = descriptionView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {}

    /**
     * Implemented by the context to learn when each page's view has been added.
     */
    interface ExpandedAdapterViewCreatedListener{
        fun onMiniPLayerCreated()
        fun onDescriptionCreated()
    }

}
