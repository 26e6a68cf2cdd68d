/*
 * Reads color and style attributes from a theme as raw integers. Both color getters treat 0 as
 * unset and return a default color resource ID instead.
 */
package com.bralevio.rc.games.utils

import android.content.res.Resources
import android.util.TypedValue
import com.bralevio.rc.games.R

class GameTheme(private val gameTheme: Resources.Theme) {

    private fun obtainTheAttribute(attribute: Int): Int {
        val typedValue = TypedValue()
        // resolveRefs is false, so a reference attribute is not followed.
        gameTheme.resolveAttribute(attribute, typedValue, false)
        return typedValue.data
    }

    fun obtainBackgroundColor(): Int {
        val color = obtainTheAttribute(R.attr.gameBackgroundColor)
        return if (color == 0) R.color.default_background_color else color
    }

    fun obtainFieldColor(): Int {
        val color = obtainTheAttribute(R.attr.gameFieldColor)
        return if (color == 0) R.color.default_accent_color else color
    }

    fun requestDialogStyle(): Int {
        return obtainTheAttribute(R.attr.gameDialogStyle)
    }
}
