/*
 * Base adapter for home-screen tile lists. RecyclerView's count, view-type, create and bind
 * callbacks are forwarded to abstract methods that subclasses implement. Setters for feeds,
 * current show, playing song, ad permission, search query and click listener let callers push
 * state in. Binding passes through getTilePosition, so a subclass can keep adapter positions and
 * its own tile indices apart.
 */
package com.sollavo.v2.adapter.home

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.core.models.FeedModel
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.models.TileModel
import com.sollavo.core.utils.Logger

abstract class HomeTilesAdapter<T : HomeViewHolder>(
        val context: Context,
        val lifecycle: Lifecycle
) : RecyclerView.Adapter<T>() {

    abstract fun setOnItemClickListener(listener: OnItemClickListener)

    abstract fun setCurrentShow(show: ShowModel?)
    abstract fun setPlayingSong(song: SongModel?)

    abstract fun setAllowAdRequest(allowAdRequest: Boolean)

    /**
     * Callers may omit updateAdapter, which then defaults to true. Overrides inherit that default
     * and cannot redeclare it.
     */
    abstract fun setFeeds(feedModel: FeedModel?, updateAdapter: Boolean = true)

    abstract fun search(query: String)

    abstract fun removeObserver()

    override fun getItemViewType(position: Int): Int = getItemType(position)

    abstract fun getItemType(position: Int): Int

    abstract fun getItemsCount(): Int

    override fun getItemCount(): Int = getItemsCount()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): T {
        return createHolder(parent, viewType)
    }

    abstract fun createHolder(parent: ViewGroup, viewType: Int): T

    override fun onBindViewHolder(holder: T, position: Int) {
        Logger.logD(this.javaClass.simpleName +" : BindViewHolder with position - $position")
        // The holder gets the value from getTilePosition, not the raw adapter position, so its
        // lookup follows the subclass's own index mapping.
        holder.onBindView(getTilePosition(position))
    }

    abstract fun isHeader(position: Int): Boolean

    abstract fun getTilePosition(position: Int): Int

    interface OnItemClickListener {
        fun onTileClick(model: TileModel?, position: Int, tileView: View?)

        fun onLongTileClick(model: TileModel?, position: Int, tileView: View?)

        fun onHeroClick(model: ShowModel?, showView: View?)
    }
}
