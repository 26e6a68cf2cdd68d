// Stand-in for Twitter Kit (not served by any package registry), a plain sign-in service: it asks
// the Twitter app on the device to sign the user in (single sign-on, answered through
// onActivityResult with the token, secret and user id), and fails when there is no such app.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    private static final int REQUEST_CODE = 140;
    private static final String TWITTER_PACKAGE = "com.twitter.android";
    private static final String SSO_ACTIVITY = "com.twitter.android.SingleSignOnActivity";

    private Callback<TwitterSession> pending;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        Intent intent = new Intent().setClassName(TWITTER_PACKAGE, SSO_ACTIVITY);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            callback.failure(new TwitterException("Twitter sign-in needs the Twitter app"));
            return;
        }
        pending = callback;
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void cancelAuthorize() {
        pending = null;
    }

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || pending == null) {
            return;
        }
        Callback<TwitterSession> callback = pending;
        pending = null;
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("tk") != null) {
            TwitterAuthToken token = new TwitterAuthToken(data.getStringExtra("tk"), data.getStringExtra("ts"));
            callback.success(new Result<>(new TwitterSession(token, data.getLongExtra("user_id", 0))));
        } else {
            callback.failure(new TwitterException("Twitter sign-in was cancelled or refused"));
        }
    }
}
