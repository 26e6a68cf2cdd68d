/*
 * Wraps the YouTube support player fragment. newInstance stores the url in the arguments Bundle,
 * and init starts player initialization with the API key taken from SollavoDataStore's client
 * features.
 */
package com.sollavo.v2.fragments

import android.os.Bundle
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment
import com.sollavo.core.clients.SollavoDataStore

class PlayerYouTubeFrag : YouTubePlayerSupportFragment() {

    companion object {
        fun newInstance(url: String): PlayerYouTubeFrag {
            val myFragment = PlayerYouTubeFrag()
            val args = Bundle()
            args.putString("url", url)
            myFragment.arguments = args
            return myFragment
        }
    }


    // Initializing player
    fun init(mInitializedListener: YouTubePlayer.OnInitializedListener) {
        val clientFeatures = SollavoDataStore.getInstance().clientFeatures
        // When clientFeatures is null, initialize is never called and the listener receives no
        // callback.
        clientFeatures?.let {
            initialize(it.getYoutubeApiKey(), mInitializedListener)
        }
    }
}
