package com.bralevio.rc.games.utils

/**
 * Source of the games' texts. Keys start with "::"; an unknown key comes back unchanged and
 * plain text is returned as it is.
 */
interface LocalizationString {
    fun isRtlLocale(): Boolean

    fun getLocalizedString(stringId: Int): String

    fun getLocalizedString(key: String?): String
}
