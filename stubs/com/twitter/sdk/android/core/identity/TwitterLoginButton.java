// Stand-in for Twitter Kit: the sign-in button; it hands sign-in results to its TwitterAuthClient.
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

public class TwitterLoginButton extends Button {
    private final TwitterAuthClient client = new TwitterAuthClient();

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        client.onActivityResult(requestCode, resultCode, data);
    }
}
