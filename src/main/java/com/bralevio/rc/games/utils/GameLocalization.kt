/*
 * Loads game strings once from a raw XML resource into a map while the object is built, then
 * resolves lookup keys against it. parseGameStrings opens the resource and passes the stream to
 * parseStrings, which fills defaultStrings. Both getLocalizedString overloads only read that map:
 * keys starting with "::" are looked up without the prefix, and any other key is returned
 * unchanged.
 */
package com.bralevio.rc.games.utils

import android.content.Context
import android.util.Xml
import com.bralevio.rc.games.R
import java.io.InputStream
import java.io.InputStreamReader
import org.xmlpull.v1.XmlPullParser

open class GameLocalization(private val context: Context?) : LocalizationString {
    private var defaultStrings: MutableMap<String, String> = HashMap()

    private fun parseGameStrings() {
        // Parses only while the map is empty, so a later call after a successful load does
        // nothing.
        if (defaultStrings.isEmpty()) {
            // The context must be non-null, because a null one throws here during construction.
            val ctx = context?.applicationContext!!
            val stream = ctx.resources.openRawResource(R.raw.game_localization)
            stream.use { parseStrings(it) }
        }
    }

    private fun parseStrings(xmlStream: InputStream) {
        val parser = Xml.newPullParser()
        parser.setFeature(
                XmlPullParser.FEATURE_PROCESS_NAMESPACES,
                false
            )
        val reader = InputStreamReader(xmlStream)
        parser.setInput(reader)
        var event = parser.eventType
        var currentKey: String = ""
        Logger.logD("GameLocalization: Start parsing Game resources")

        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    if (parser.attributeCount > 0) {
                        // The value of the first attribute, not its name, becomes the key for the
                        // text that follows.
                        currentKey = parser.getAttributeValue(0)
                    }
                }
                XmlPullParser.TEXT -> {
                    val value: String = parser.text.trim()
                    if (value.isNotEmpty()) {
                        Logger.logD("TritonRequestHelper: Trying to get a value from tag: $currentKey / value= $value")
                        defaultStrings[currentKey] = value
                    }
                }
                XmlPullParser.END_TAG -> {
                    val name: String = parser.name
                    // After a closing tag the key becomes that tag's name, so text that follows is
                    // stored under it, and a repeated key overwrites the earlier value.
                    currentKey = name
                    Logger.logD("TritonRequestHelper: Stop parsing tag with Name: $name")
                }
            }
            event = parser.next()
        }
    }

    override fun isRtlLocale(): Boolean = false

    override fun getLocalizedString(stringId: Int): String {
        return getLocalizedString(context?.getString(stringId))
    }

    // Keys prefixed with "::" are looked up in the parsed game strings.
    override fun getLocalizedString(key: String?): String {
        when {
            key?.isNotEmpty() == true && key.startsWith("::") -> {
                val sKey = key.substring(2)
                // For example, "::title" looks up "title"; if that is missing, "::title" itself is
                // returned.
                return defaultStrings[sKey] ?: key
            }
            else -> return key!!
        }
    }

    /**
     * Runs after defaultStrings is initialized, because property initializers and init blocks
     * execute in declaration order.
     */
    init {
        parseGameStrings()
    }

    companion object {
        const val TAG = "GameLocalization"
    }

}
