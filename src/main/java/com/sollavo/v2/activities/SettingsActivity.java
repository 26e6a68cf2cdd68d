/*
 * Hosts PrefsFragment in the settings container and titles the toolbar with the SETTINGS page's
 * title from the client features, falling back to a localised default.
 */
package com.sollavo.v2.activities;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.models.PageModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.fragments.PrefsFragment;
import com.bralevio.v2.rc.R;

/**
 * The settings page (the station's SETTINGS page): hosts PrefsFragment.
 */
public class SettingsActivity extends TrackableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Only on first creation: after a recreation the fragment manager restores PrefsFragment
        // itself, so adding it again would stack a second copy. commitNow adds it at once.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.settings_page, new PrefsFragment()).commitNow();
        }
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.SETTINGS;
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        // Null client features, or no SETTINGS page in them, give a null page and so the fallback
        // title.
        PageModel page = com.sollavo.core.clients.SollavoDataStore.getInstance().getClientFeatures() == null ? null
                : com.sollavo.core.clients.SollavoDataStore.getInstance().getClientFeatures().getPageModel(getDrawerItemType());
        setToolbarTitle(page != null ? page.getTitle(this) : LocaleUtils.getInstance().getString(R.string.settings_page_title));
    }

    @Override
    protected RecyclerView getScrollView() {
        return null;
    }
}
