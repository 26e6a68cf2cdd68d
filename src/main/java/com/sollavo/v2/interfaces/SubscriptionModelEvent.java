/*
 * Declares the operations a subscription model offers to its screen: listener wiring, SKU and
 * billing-service connection, purchase, check and restore calls, dialog timing and text, and
 * handling of an activity result.
 */
package com.sollavo.v2.interfaces;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.text.Spanned;

public interface SubscriptionModelEvent {

    /**
     * Distinguishes the two kinds of purchase the model can be working with: a general
     * subscription or a premium podcast.
     */
    enum SubscriptionType {
        SUBSCRIPTION, PREMIUM_PODCAST
    }

    void setListener(SubscriptionModelListener listener);

    boolean isSubscriptionExists();

    void setSKU(String sku);

    ServiceConnection getConnectionService();

    void sendTokenRequest(Object value);

    boolean isItEarlyToShow();

    void setUserSubscribed(boolean subscribed);

    boolean isSubscribed();

    void logInPressed();

    void subscribePressed(String source);

    void checkSubscription();

    boolean canShowSubscriptionDialog();

    void reScheduleDialog();

    void reScheduleDialog(int delta);

    /**
     * Both check methods declare RemoteException, so callers must handle a failing remote billing
     * call.
     */
    void checkForSubscription() throws RemoteException;

    void checkForBoughtSubscription(boolean isSharedPreference) throws RemoteException;

    void makeBillingRequest(String tokenToSend);

    String getPositiveButtonTitle();

    String getNegativeButtonTitle();

    String getDialogTitle();

    String getMessage();

    String getBillingAction();

    String getBillingPackage();

    boolean isVendingAppInstalled();

    void restoreSubscription();

    Spanned fetchSubscriptionDescription();

    void restoreSubscriptionData();

    boolean isSubscriptionAvailable();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    String translateString(String string);
}
