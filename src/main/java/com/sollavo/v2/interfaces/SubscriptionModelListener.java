/*
 * Callbacks from the subscription model to its presenter: billing service connection state,
 * subscription lookup results, login completion, and requests to show a message or launch a
 * sign-in activity or purchase flow.
 */
package com.sollavo.v2.interfaces;

import android.content.Intent;
import android.content.IntentSender;

/**
 * What the subscription model reports back to its presenter.
 */
public interface SubscriptionModelListener {

    void onRegistrationActivityCall(Intent intent);

    void onServiceDied();

    void onServiceDisconnected();

    void onServiceNotFound();

    void onSubscriptionFound(String skuId);

    void onToastShow(String message);

    void subscribeLoginCompleted();

    void onActivityStopped();

    void subscriptionStateChanged(boolean haveSubscriptions, boolean isSubscriptionValid);

    void onSubscriptionNotFound();

    /**
     * Hands over an IntentSender for the presenter to launch.
     */
    void billingServiceCreated(IntentSender pendingIntent);
}
