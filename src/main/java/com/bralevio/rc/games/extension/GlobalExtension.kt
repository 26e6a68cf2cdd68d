/*
 * Resolves "::"-prefixed localization keys into display text and shows a two-button dialog.
 * TextView.localize saves the original key in a view tag, so later calls can resolve it again
 * after the visible text has been replaced.
 */
package com.bralevio.rc.games.extension

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bralevio.rc.games.R
import com.bralevio.rc.games.utils.LocalizationString

fun CharSequence.localise(
    localizationFile: LocalizationString
): String = localise(localizationFile, null)

// Texts starting with "::" are localization keys; unresolved keys fall back to the fallback or the key itself.
fun CharSequence.localise(
    localizationFile: LocalizationString,
    fallback: String?
): String {
    if (startsWith("::")) {
        val string: String = localizationFile.getLocalizedString(this.toString())
        // A result still starting with "::" means the lookup found nothing, so "::win" returned as
        // "::win" yields the fallback or "::win".
        return if (string.startsWith("::")) {
            fallback ?: this.toString()
        } else {
            string
        }
    }
    // Plain text comes back unchanged unless a fallback is given, which then replaces it.
    return fallback ?: this.toString()
}

fun TextView.localize(
    localizationFile: LocalizationString
) {
    val originalHint: CharSequence? = hint
    if (!originalHint.isNullOrEmpty()) {
        val string: String
        if (originalHint.startsWith("::")) {
            this.setTag(R.string.hintTag, originalHint)
            string = originalHint.localise(localizationFile)
        } else if (getTag(R.string.hintTag) != null) {
            string = (getTag(R.string.hintTag) as String).localise(localizationFile)
        } else {
            string = originalHint.localise(localizationFile)
        }
        if (string.isNotEmpty()) {
            this.setHint(string)
        }
    }
    val originalText: CharSequence? = text
    if (!originalText.isNullOrEmpty()) {
        val string: String
        if (originalText.startsWith("::")) {
            this.setTag(R.string.textTag, originalText)
            string = originalText.localise(localizationFile)
        } else {
            // Unlike the hint path, the text path reuses the tag only when it holds a String.
            if (getTag(R.string.textTag) is String) {
                string = (getTag(R.string.textTag) as String).localise(localizationFile)
            } else {
                string = originalText.localise(localizationFile)
            }
        }
        if (string.isNotEmpty()) {
            this.setText(string)
        }
    }
}

fun AlertDialog.Builder.showWinnerDialog(
    title: String = "",
    message: String = "",
    positiveTitle: String = "",
    negativeTitle: String = "",
    completion: (Int) -> Unit,
) {
    // Both buttons pass their Android button constant to completion, so callers tell positive from
    // negative by which.
    setTitle(title)
        .setMessage(message)
        .setPositiveButton(positiveTitle) { dialog, which ->
            completion(which)
        }.setNegativeButton(negativeTitle) { dialog, which ->
            completion(which)
        }
        .show()
}
