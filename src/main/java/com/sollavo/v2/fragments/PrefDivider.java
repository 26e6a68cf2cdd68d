package com.sollavo.v2.fragments;

import android.content.Context;

import com.sollavo.v2.decoration.SimpleDividerItemDecoration;

/**
 * The line between the rows of the settings list (light theme).
 */
class PrefDivider extends SimpleDividerItemDecoration {

    PrefDivider(Context context) {
        super(context);
    }
}
