package com.sollavo.v2.activities;

import com.sollavo.v2.fragments.PodcastsFragment;
import com.sollavo.v2.fragments.VideosFragment;

/**
 * A collection of podcast episodes on its own screen (a private-collection tile).
 */
public class PodcastsActivity extends VideosActivity {

    @Override
    protected VideosFragment createPage() {
        return new PodcastsFragment();
    }
}
