/*
 * Keeps the rating prompt's state in PreferenceSettings as a JSON object with two keys: the
 * earliest time to show the prompt, in milliseconds, and whether the user has rated. It decides
 * whether the prompt may show now. It also supplies the prompt's localised texts.
 */
package com.sollavo.v2.dialogs.rating;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingModel {
	private static final String IS_RATE_KEY = "is_rate";
	private static final String TIME_KEY = "appear_time";

	/**
	 * Calendar.add carries past month and year ends; for example, 30 January plus three days gives
	 * 2 February.
	 */
	private long getNextRateTime() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// next check will be in 3 days
		calendar.add(Calendar.DAY_OF_MONTH, 3);
		return calendar.getTimeInMillis();
	}

	/**
	 * A new object replaces the whole stored setting, so each write overwrites both the time and
	 * the flag.
	 */
	private JSONObject updateRating(long nextCheckTime, boolean isRate) throws JSONException {
		JSONObject ratingSettings = new JSONObject();
		ratingSettings.put(TIME_KEY, nextCheckTime);
		ratingSettings.put(IS_RATE_KEY, isRate);
		PreferenceSettings.getInstance().setRatingSettings(ratingSettings);
		return ratingSettings;
	}

	boolean canShowRatingDialog() {
		try {
			JSONObject ratingSettings = PreferenceSettings.getInstance().getRatingSettings();
			// With no saved settings or no saved time, this first check only schedules the prompt
			// three days ahead and does not show it.
			if (ratingSettings == null || ratingSettings.optLong(TIME_KEY, 0) == 0) {
				updateRating(getNextRateTime(), false);
				return false;
			}
			// For a saved time T that is not rated, a check at T minus 1 ms gives false and a
			// check at T gives true.
			return !ratingSettings.optBoolean(IS_RATE_KEY) &&
					System.currentTimeMillis() >= ratingSettings.optLong(TIME_KEY);

		} catch (JSONException e) {
			Logger.logE("Rating. ", e);
		}
		return false;
	}

	/**
	 * Every outcome, including rated, also moves the next time three days ahead.
	 */
	void updateRating(boolean isRated) {
		try {
			updateRating(getNextRateTime(), isRated);
		} catch (JSONException e) {
			Logger.logE("Rating. ", e);
		}
	}


	public String getLaterButtonTitle() {
		return LocaleUtils.getInstance().getString(R.string.rating_dialog_ask_later);
	}

	public String getNeverButtonTitle() {
		return LocaleUtils.getInstance().getString(R.string.rating_dialog_never_rate);
	}

	public String getRateButtonTitle() {
		return LocaleUtils.getInstance().getString(R.string.rating_dialog_rate_button);
	}

	public String getRatingMessage() {
		return LocaleUtils.getInstance().getString(R.string.rating_dialog_message);
	}

	public String getRatingTitle() {
		return LocaleUtils.getInstance().getString(R.string.rating_dialog_title);
	}
}
