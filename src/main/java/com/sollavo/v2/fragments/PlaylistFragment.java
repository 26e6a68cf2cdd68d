package com.sollavo.v2.fragments;

import com.sollavo.core.models.PageModel;

/**
 * The station's playlist tab: the posts of the page's source as large cards, with the playlist's
 * own ad positions (NewsFeedFragment), and no deep link into a post.
 */
public class PlaylistFragment extends NewsFeedFragment {

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.PLAYLIST;
    }
}
