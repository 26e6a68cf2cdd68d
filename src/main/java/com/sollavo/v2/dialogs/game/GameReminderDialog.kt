/*
 * Schedules a one-time reminder dialog five minutes after construction, but only if a JSON flag
 * stored through PreferenceSettings still allows asking. startTimer checks canShowDialog, replaces
 * any pending Timer and schedules a task that moves to the main looper to build and show the
 * AlertDialog. The negative button writes canAsk false back to the same preference, so later
 * startTimer calls schedule nothing. The positive button only notifies the listener and leaves the
 * preference unchanged.
 */
package com.sollavo.v2.dialogs.game

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.v2.common.PreferenceSettings
import com.bralevio.v2.rc.R
import org.json.JSONObject
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

class GameReminderDialog(private val context: Context, private val preferenceSettings: PreferenceSettings, private val clickListener: GameDialogClickListener) {

    private var gameTimer: Timer? = null
    private var dialog: AlertDialog? = null

    init {
            startTimer()
    }

    private fun canShowDialog() : Boolean {
        val askToPlay = preferenceSettings.askToPlay()
        // askToPlay() must return a JSON object string; otherwise the JSONObject constructor
        // throws JSONException out of startTimer and the constructor.
        val json = JSONObject(askToPlay)
        val canAsk = json.optBoolean("canAsk", true)
        // A missing askDate falls back to now, so "{}" counts as askable today.
        val askToPlayDate = json.optLong("askDate", System.currentTimeMillis())

        val askToPlayCalendar = Calendar.getInstance()
        askToPlayCalendar.timeInMillis = askToPlayDate
        askToPlayCalendar[Calendar.HOUR] = 0
        askToPlayCalendar[Calendar.MINUTE] = 0
        askToPlayCalendar[Calendar.SECOND] = 0
        askToPlayCalendar[Calendar.MILLISECOND] = 0

        val currentDateCalendar = Calendar.getInstance()
        currentDateCalendar[Calendar.HOUR] = 0
        currentDateCalendar[Calendar.MINUTE] = 0
        currentDateCalendar[Calendar.SECOND] = 0
        currentDateCalendar[Calendar.MILLISECOND] = 0
        // compareTo gives -1, 0 or 1 on the adjusted instants, so the range -1..0 admits a stored
        // date not later than the current one; a future askDate gives 1 and blocks the dialog.
        val diffDates = askToPlayCalendar.compareTo(currentDateCalendar)
        if(canAsk && diffDates in -1..0){
            return true
        }
        return false
    }

    private fun showDialog() {
        val alertMessage = LocaleUtils.getInstance().getString(R.string.game_dialog_message)
        val positiveMessage = LocaleUtils.getInstance().getString(R.string.game_dialog_positive)
        val negativeMessage = LocaleUtils.getInstance().getString(R.string.game_dialog_negative)

        dialog = AlertDialog.Builder(context, R.style.SimpleDialogTheme)
                .setTitle(alertMessage)
                .setPositiveButton(positiveMessage) { dialog, id ->
                    clickListener.onPositiveClick();
                }
                .setNegativeButton(negativeMessage) { dialog, id ->
                    try {
                        // Storing canAsk false makes canShowDialog return false from then on,
                        // whatever askDate holds.
                        val json = JSONObject()
                        json.put("askDate", 0)
                        json.put("canAsk", false)
                        preferenceSettings.setAskToPlay(json.toString())
                    }catch (e : Exception ){
                        e.printStackTrace()
                    }

                }
                .show()

    }

    /**
     * A cancelled Timer cannot schedule again, so the reference is cleared to let startTimer
     * create a fresh one.
     */
    fun cancelTimer() {
        gameTimer?.cancel()
        gameTimer?.purge()
        gameTimer = null
    }

    fun startTimer() {
        // When this is false, cancelTimer is skipped and any timer already pending keeps running.
        if(canShowDialog()){
            cancelTimer()
            if (gameTimer == null) {
                gameTimer = Timer()
                val timerTask: TimerTask = object : TimerTask() {
                    override fun run() {
                        // TimerTask.run executes on the Timer's background thread, so showDialog
                        // is posted to the main looper before any views are built.
                        val handler = Handler(Looper.getMainLooper())
                        handler.post { showDialog() }
                    }
                }
                // The delay is 1000 * 60 * 5 = 300000 ms, and the task runs once with no repeat.
                gameTimer?.schedule(timerTask, 1000 * 60 * 5.toLong())
            }
        }
    }

    /**
     * Only the positive choice reaches callers; the negative choice is handled inside the dialog
     * by updating preferences.
     */
    interface GameDialogClickListener {
        fun onPositiveClick()
    }
}
