/*
 * Turns the contact details carried in an Intent into a list of contact channels for a screen.
 * setupList reads a show or get-in-touch model from the intent and adds one item per channel that
 * has data (and, for SMS and calls, a device with telephony). It then reports success or failure
 * to the listener, and generateAdapter wraps the collected items in a ContactUsAdapter.
 * setListener must come first because the listener is called without a null check, and setupList
 * must run before generateAdapter or the adapter gets an empty list. Item clicks from the adapter
 * are passed straight through to the listener.
 */
package com.sollavo.v2.models.mvp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.adapter.ContactUsAdapter;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

public class GetInTouchModel implements ContactUsAdapter.ContactItemClickListener {
    /**
     * Contact data resolved by setupList; null before that and when the intent held no usable
     * model.
     */
    private com.sollavo.core.models.GetInTouchModel getInTouchModel;
    private Intent intent;
    private Context context;
    /**
     * Filled only by configureItem and never cleared, so a second setupList call appends each
     * enabled channel again.
     */
    private ArrayList<ContactUsItem> items;
    private ContactUsAdapter adapter;
    private GetInTouchModelListener listener;

    public GetInTouchModel(Context context, Intent intent){
        this.intent = intent;
        this.context = context;
        items = new ArrayList<>();
    }

    public void setupList(){
        Model model = getModelToParse();
        if( model != null){
            // A model of neither type leaves getInTouchModel null and ends in failedToConfigure,
            // as does a ShowModel without get-in-touch data.
            if (model instanceof com.sollavo.core.models.GetInTouchModel) {
                getInTouchModel = (com.sollavo.core.models.GetInTouchModel) model;
            }

            if (model instanceof ShowModel) {
                ShowModel showModel = (ShowModel) model;
                getInTouchModel = showModel.getGetInTouch();
            }

            if(getInTouchModel == null){
                listener.failedToConfigure();
            } else {
                // SMS and CALL need both a value and telephony hardware, so on a device without
                // telephony only TWITTER and EMAIL can appear. Items are listed in call order SMS,
                // CALL, TWITTER, EMAIL, not in enum order.
                boolean isButtonEnabled = getInTouchModel.getSMS() != null && isTelephonyManagerEnabled();

                configureItem(ContactType.SMS, R.string.text_us, isButtonEnabled);
                Logger.logD("GetInTouchActivity: configureButtonForShow: SMS button is set to be " + (isButtonEnabled ? "ENABLED" : "DISABLED"));

                isButtonEnabled = getInTouchModel.getPhone() != null && isTelephonyManagerEnabled();

                configureItem(ContactType.CALL, R.string.call_the_show, isButtonEnabled);
                Logger.logD("GetInTouchActivity: configureButtonForShow: CALL button is set to be " + (isButtonEnabled ? "ENABLED" : "DISABLED"));

                isButtonEnabled = getInTouchModel.getTwitter() != null;

                configureItem(ContactType.TWITTER, R.string.tweet_us, isButtonEnabled);
                Logger.logD("GetInTouchActivity: configureButtonForShow: TWEET button is set to be " + (isButtonEnabled ? "ENABLED" : "DISABLED"));

                isButtonEnabled = getInTouchModel.getEmail() != null;

                configureItem(ContactType.EMAIL, R.string.email_us, isButtonEnabled);
                Logger.logD("GetInTouchActivity: configureButtonForShow: EMAIL button is set to be " + (isButtonEnabled ? "ENABLED" : "DISABLED"));
                listener.configuredSuccess();
            }
        } else {
            listener.failedToConfigure();
        }
    }

    /**
     * Disabled channels are left out entirely rather than shown as disabled items.
     */
    private void configureItem(ContactType type, int captionId, boolean enabled) {
        if (enabled) {
            ContactUsItem item = new ContactUsItem();
            item.setCaption(captionId);
            item.setId(type);
            items.add(item);
        }
    }

    public void generateAdapter(){
        adapter = new ContactUsAdapter(this.context, items, this);
        listener.adapterConfigured(adapter);
    }

    @Override
    public void onItemClick(ContactType type) {
        listener.onItemClick(type);
    }

    /**
     * Returns the configured banner ad unit, or an empty string when client features or their ad
     * settings are absent.
     */
    public String getAdUnitId() {
        ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();

        if (clientFeatures != null && clientFeatures.getFeatureAds() != null) {
            return clientFeatures.getFeatureAds().getBannerAd();
        }

        return "";
    }

    /**
     * Defaults to true when there is no ad configuration; otherwise true only when the ad network
     * is exactly "adMob" (case-sensitive, and false for a null network).
     */
    public boolean isGoogleAd() {
        boolean isGoogleAd = true;
        ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();

        if (clientFeatures != null && clientFeatures.getFeatureAds() != null) {
            isGoogleAd = TextUtils.equals(clientFeatures.getFeatureAds().getAdNetwork(), "adMob");
        }

        return isGoogleAd;
    }

    private boolean isTelephonyManagerEnabled() {
        boolean isEnabled = false;

        // Any exception while querying the package manager is treated as no telephony, which hides
        // the SMS and CALL items.
        try {
            if (context.getPackageManager() != null) {
                isEnabled = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isEnabled;
    }


    private Model getModelToParse() {
        Model model = null;
        // A missing extra yields -1, which falls to the default branch and returns null, so
        // setupList reports failure.
        int modelType = intent.getIntExtra("PARCELABLE_SHOW_KEY", -1);

        // 1 carries a show model, 0 a get-in-touch model
        switch (modelType){
            case 1:
                model = intent.getParcelableExtra("SHOW_MODEL_KEY");
                break;
            case 0:
                model = intent.getParcelableExtra("GET_IN_TOUCH_MODEL_KEY");
                break;
            default:
                break;

        }
        return model;
    }

    public enum ContactType{
        SMS, CALL, EMAIL, TWITTER,
    }

    public com.sollavo.core.models.GetInTouchModel getGetInTouchModel() {
        return getInTouchModel;
    }

    public void setListener(GetInTouchModelListener listener) {
        this.listener = listener;
    }

    public interface GetInTouchModelListener{
        void configuredSuccess();
        void failedToConfigure();
        void adapterConfigured(ContactUsAdapter adapter);
        void onItemClick(ContactType type);
    }

    public static class ContactUsItem {
        private String caption;
        private GetInTouchModel.ContactType id;
        private int imageSource;

        public void setCaption(String caption) {
            this.caption = caption;
        }

        /**
         * Choosing the type also picks the item's icon; each of the four types has its own
         * drawable.
         */
        public void setId(GetInTouchModel.ContactType id) {
            this.id = id;
            switch (id) {
                case CALL:
                    imageSource = R.drawable.ic_call;
                    break;

                case TWITTER:
                    imageSource = R.drawable.ic_twitter;
                    break;

                case EMAIL:
                    imageSource = R.drawable.ic_email;
                    break;

                case SMS:
                    imageSource = R.drawable.ic_chat_bubble;
                    break;

                default:
                    break;
            }
        }

        /**
         * Resolves the resource id to text through LocaleUtils at the moment the item is built.
         */
        public void setCaption(int resId) {
            this.caption = LocaleUtils.getInstance().getString(resId);
        }

        public String getCaption() {
            return caption;
        }

        public GetInTouchModel.ContactType getId() {
            return id;
        }

        public int getImageSource() {
            return imageSource;
        }
    }
}
