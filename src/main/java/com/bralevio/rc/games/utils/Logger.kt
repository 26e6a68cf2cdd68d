/*
 * Writes debug and error lines to the Android log under one shared tag.
 */
package com.bralevio.rc.games.utils

import android.util.Log

object Logger {
    private const val TAG = "SollavoGames"

    fun logD(message: String) {
        Log.d(TAG, message)
    }

    fun logE(message: String) {
        Log.e(TAG, message)
    }
}
