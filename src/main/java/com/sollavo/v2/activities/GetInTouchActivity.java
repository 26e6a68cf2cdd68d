/*
 * Builds the contact list through GetInTouchPresenter, which is handed an MVP model made from this
 * screen's intent. The presenter answers through the listener methods: OnConfigured, after which
 * the adapter is built and the banner ad requested, adapterConfigured with the adapter, or
 * failedToConfigure with the generic error. Each contact tap builds an implicit intent and sends
 * it through open, which turns a missing app into a toast.
 */
package com.sollavo.v2.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.GetInTouchModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.adapter.ContactUsAdapter;
import com.sollavo.v2.presenters.GetInTouchPresenter;
import com.bralevio.v2.rc.R;

/**
 * Ways to reach the show (from the player's "contact us" item) or the station (its contact page):
 * text, call, tweet and e-mail, each handed to the app that does it, and a banner ad.
 * Extras: "PARCELABLE_SHOW_KEY" 1 with a ShowModel in "SHOW_MODEL_KEY", or 0 with a
 * GetInTouchModel in "GET_IN_TOUCH_MODEL_KEY"; with neither (the drawer's contact page), the show
 * on air.
 */
public class GetInTouchActivity extends TrackableActivity implements GetInTouchPresenter.GetInTouchListener {
    private RecyclerView list;
    private GetInTouchPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_in_touch);
        list = findViewById(R.id.contact_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        if (!getIntent().hasExtra("PARCELABLE_SHOW_KEY")) {
            // The extras are written into the screen's own intent before the model is made, so the
            // model reads the show on air as if the caller had sent it with flag 1.
            getIntent().putExtra("PARCELABLE_SHOW_KEY", 1).putExtra("SHOW_MODEL_KEY", SollavoDataStore.getInstance().getCurrentShow());
        }
        presenter = new GetInTouchPresenter(new com.sollavo.v2.models.mvp.GetInTouchModel(this, getIntent()), this);
        presenter.setupContactList();
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.CONTACT;
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setToolbarTitle(LocaleUtils.getInstance().getString(R.string.get_in_touch_title));
    }

    @Override
    public void OnConfigured() {
        // The adapter comes back through adapterConfigured; the ad is requested only after the
        // list is set up.
        presenter.setupAdapter();
        presenter.initAdAndRequest((ViewGroup) findViewById(R.id.contact_banner_container));
    }

    @Override
    public void adapterConfigured(ContactUsAdapter adapter) {
        list.setAdapter(adapter);
    }

    @Override
    public void failedToConfigure() {
        showErrorMessage(LocaleUtils.getInstance().getString(R.string.generic_content_error_message));
    }

    @Override
    public void onCallClicked(GetInTouchModel model) {
        // ACTION_DIAL only opens the dialer with the number filled in; the call itself is left to
        // the user.
        open(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + model.getPhone())));
    }

    @Override
    public void onSmsClicked(GetInTouchModel model) {
        // SENDTO with an smsto: URI lets only messaging apps answer.
        open(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + model.getSMS())));
    }

    @Override
    public void onEmailClicked(GetInTouchModel model) {
        open(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + model.getEmail())));
    }

    @Override
    public void onTwitterClicked(GetInTouchModel model) {
        String handle = model.getTwitter().replaceFirst("^@", "");
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + Uri.encode(handle))));
    }

    private void open(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // startActivity throws ActivityNotFoundException when no installed app takes the
            // intent; the toast replaces a crash.
            Toast.makeText(this, LocaleUtils.getInstance().getString(R.string.unavailable_feature_message),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected RecyclerView getScrollView() {
        return list;
    }
}
