/*
 * Shows the app-rating prompt as a DialogFragment. It hands building the dialog and saving the
 * prompt's state to a RatingPresenter, and it serves as that presenter's listener. Each button
 * handler logs an analytics event, has the presenter update the saved schedule, and then dismisses
 * the dialog. For the rate button, the presenter builds a store intent and passes it back through
 * handleIntent, which starts it from the host activity.
 */
package com.sollavo.v2.dialogs.rating;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;

public class RatingDialog extends DialogFragment implements RatingPresenter.RatingDialogClickListener {
    /**
     * The presenter is created when the field is initialised, with this fragment as its listener,
     * so it exists before onAttach runs.
     */
    RatingPresenter ratingPresenter = new RatingPresenter(this);
    AppCompatActivity parentActivity;

    @Override
    public void handleIntent(Intent intent) {
        Logger.logD("RatingDialog: Handling intent");
        // parentActivity is set only when the fragment is attached to an AppCompatActivity;
        // otherwise the intent is dropped and nothing starts.
        if (parentActivity != null) {
            parentActivity.startActivity(intent);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AppCompatActivity) {
            parentActivity = (AppCompatActivity) context;
        }
    }

    @Override
    public void onLaterButtonClick(DialogInterface dialog) {
        AnalyticsHelper.ratingEvent("later");
        // Passing false saves "not rated" with a time three days ahead, so the prompt can appear
        // again after that.
        ratingPresenter.scheduleNextLaunch(false);
        dialog.dismiss();
    }

    @Override
    public void onNeverButtonClick(DialogInterface dialog) {
        AnalyticsHelper.ratingEvent("not_thanks");
        // Passing true saves "rated", so the model's show check returns false from then on.
        ratingPresenter.scheduleNextLaunch(true);
        dialog.dismiss();
    }

    @Override
    public void onRateButtonClicked(DialogInterface dialog) {
        AnalyticsHelper.ratingEvent("rate_now");
        // The presenter marks the app as rated and sends the store intent back through
        // handleIntent before the dialog is dismissed.
        ratingPresenter.createRateIntent(getContext());
        dialog.dismiss();
    }

    public boolean canShowRatingDialog() {
        return ratingPresenter.canShowDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return ratingPresenter.createDialog(getContext());
    }
}
