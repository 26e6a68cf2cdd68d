/*
 * Builds the three-button rating AlertDialog and turns button presses into calls on the
 * RatingDialogClickListener. It sends all saved state changes to a RatingModel it creates itself.
 * Cancelling the dialog, through back or a tap outside, reschedules it as not rated without
 * calling the listener. createRateIntent marks the app as rated, picks a store intent the device
 * can open, and hands it to the listener to start.
 */
package com.sollavo.v2.dialogs.rating;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.bralevio.v2.rc.R;

public class RatingPresenter implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	RatingModel ratingModel;
	RatingDialogClickListener listener;

	public RatingPresenter(RatingDialogClickListener listener) {
		this.listener = listener;
		this.ratingModel = new RatingModel();
	}

	public AlertDialog createDialog(Context context) {
		// All three buttons share this object as their click listener, and onClick tells them
		// apart by the value of which.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SimpleDialogTheme);
		builder
				.setTitle(ratingModel.getRatingTitle())
				.setMessage(ratingModel.getRatingMessage())
				.setPositiveButton(ratingModel.getRateButtonTitle(), this)
				.setNegativeButton(ratingModel.getNeverButtonTitle(), this)
				.setNeutralButton(ratingModel.getLaterButtonTitle(), this)
				.setOnCancelListener(this);

		// show() both creates the dialog and displays it before returning it.
		return builder.show();
	}

	public void createRateIntent(Context context) {
		// The rated flag is saved before the intent is built, so the prompt stays off even if no
		// activity is started.
		ratingModel.updateRating(true);
		Intent rateIntent;

		Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
		rateIntent = new Intent(Intent.ACTION_VIEW, uri);
		// FLAG_ACTIVITY_NO_HISTORY keeps the launched store screen out of the activity history.
		rateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
				Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		// If no installed app handles the market URI, the code falls back to the Play Store web
		// page for the same package, and that intent carries no flags.
		if (rateIntent.resolveActivity(context.getPackageManager()) == null) {
			rateIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
		}
		listener.handleIntent(rateIntent);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Values of which other than the three buttons fall through and do nothing.
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				listener.onRateButtonClicked(dialog);
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				listener.onLaterButtonClick(dialog);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				listener.onNeverButtonClick(dialog);
				break;

		}
	}

	public boolean canShowDialog() {
		return ratingModel.canShowRatingDialog();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling saves the same state as "later": not rated, next prompt in three days.
		ratingModel.updateRating(false);
	}

	public void scheduleNextLaunch(boolean isRated) {
		ratingModel.updateRating(isRated);
	}

	/**
	 * Callbacks from the presenter to its host; handleIntent is how the host starts the store
	 * intent that createRateIntent builds.
	 */
	public interface RatingDialogClickListener {
		void onRateButtonClicked(DialogInterface dialog);

		void onLaterButtonClick(DialogInterface dialog);

		void onNeverButtonClick(DialogInterface dialog);

		void handleIntent(Intent intent);
	}
}
