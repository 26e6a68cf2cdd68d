/*
 * A placeholder page that inflates fragment_empty and shows the generic content error message once
 * its view is set up. It reports itself as the TEST drawer item and returns no scroll view. The
 * data, retry, search, refresh and search-view hooks it overrides from BaseFragment are left
 * empty, so model notifications, queries and refresh requests have no effect on this page.
 */
package com.sollavo.v2.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.core.models.PageModel
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.utils.LocaleUtils
import com.bralevio.v2.rc.R

class EmptyFragment : BaseFragment() {

    override fun onViewCreate(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_empty, parent, false)
        return view
    }

    override fun setupCreatedView(view: View?, savedInstanceState: Bundle?) {
        // The error message is shown only while the fragment is attached to an activity.
        if(isAdded){
            showErrorMessage(LocaleUtils.getInstance().getString(R.string.generic_content_error_message))
        }
    }

    override fun getDrawerItemType(): PageModel.Type {
        return PageModel.Type.TEST
    }

    override fun notifiedModelFetched(notificationName: String?, model: Any?) {

    }

    override fun notifiedModelFetchFailed(notificationName: String?, error: Throwable?) {
    }

    override fun retryMainModelRequest() {

    }

    override fun searchProcessing(query: String?) {
    }

    override fun refreshPage(show: ShowModel?, song: SongModel?, isLive: Boolean) {

    }


    override fun setParentSearchView(view: SearchView?) {
    }

    override fun getScrollView(): RecyclerView? {
        return null
    }
}
