/*
 * Resolves display texts for the app and the bundled games. A single, lazily built instance reads
 * up to two raw XML tables into a map from key to text. Every getString variant ends in
 * getString(CharSequence), which replaces a "::key" text with its table entry. Resource ids are
 * first turned into their Android string, so a string resource whose value is "::key" is also
 * localised. The instance is built from the application context, so SollavoApplication.onCreate
 * must have run first, and that method builds it when it hands it to the games.
 */
package com.sollavo.core.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.bralevio.rc.games.utils.LocalizationString;

import org.xmlpull.v1.XmlPullParser;

/**
 * The app's localiser. A text of the form "::key" is looked up in the localisation table
 * (res/raw/localization.xml and the games' res/raw/game_localization.xml:
 * {@code <string name="key">text</string>}); an unknown key and any
 * other text come back as they are.
 */
public class LocaleUtils implements LocalizationString {

    private static final String KEY_PREFIX = "::";
    private static LocaleUtils instance;
    /**
     * Filled only in the constructor. When a key appears in both tables, the game_localization
     * text wins because put replaces the earlier value.
     */
    private final Map<String, String> table = new HashMap<>();

    public static synchronized LocaleUtils getInstance() {
        if (instance == null) {
            instance = new LocaleUtils(SollavoApplication.getAppContext());
        }
        return instance;
    }

    private LocaleUtils(Context context) {
        Resources res = context.getResources();
        // The app's table, then the games' own texts (the games resolve their keys through here).
        for (String name : new String[] {"localization", "game_localization"}) {
            // getIdentifier returns 0 when the app has no raw resource of that name, so either
            // table may be absent.
            int tableId = res.getIdentifier(name, "raw", context.getPackageName());
            if (tableId != 0) {
                read(res, tableId);
            }
        }
    }

    private void read(Resources res, int tableId) {
        try (InputStream stream = res.openRawResource(tableId)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Every start tag that has a name attribute becomes an entry, whatever the tag
                // itself is called, and its text is trimmed before it is stored.
                String key = event == XmlPullParser.START_TAG ? parser.getAttributeValue(null, "name") : null;
                if (key != null) {
                    table.put(key, parser.nextText().trim());
                }
            }
        } catch (Exception e) {
            // A failure part-way through is only logged, and the entries read before it stay in
            // the table.
            Logger.logE("LocaleUtils: failed reading the localisation table", e);
        }
    }

    public String getString(CharSequence text) {
        if (text == null) {
            return "";
        }
        String value = text.toString();
        // Example: "::play_title" looks up "play_title". With no such entry, the text
        // "::play_title" itself comes back, prefix included.
        if (value.startsWith(KEY_PREFIX)) {
            String localized = table.get(value.substring(KEY_PREFIX.length()));
            return localized != null ? localized : value;
        }
        return value;
    }

    public String getString(int resId) {
        return getString(SollavoApplication.getAppContext(), resId);
    }

    public String getString(Context context, int resId) {
        return getString((context != null ? context : SollavoApplication.getAppContext()).getString(resId));
    }

    @Override
    public String getLocalizedString(int stringId) {
        return getString(stringId);
    }

    @Override
    public String getLocalizedString(String key) {
        return getString(key);
    }

    public Locale getLocale() {
        return Locale.getDefault();
    }

    @Override
    public boolean isRtlLocale() {
        return TextUtils.getLayoutDirectionFromLocale(getLocale()) == View.LAYOUT_DIRECTION_RTL;
    }
}
