/*
 * Asks the user, through a localised AlertDialog, about battery optimisation when the app is not
 * on the system's ignore list. showBatteryDialog(completion) builds the dialog once and caches it.
 * It then shows the dialog only if the private check passes: API 23 or higher, activity not
 * destroyed, app not ignoring optimisations, and preferenceSettings.showBatteryDialog() returning
 * true. Either button records the dialog as displayed, but only the positive one runs the
 * completion.
 */
package com.sollavo.v2.dialogs

import android.os.Build
import android.os.PowerManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.v2.common.PreferenceSettings
import com.bralevio.rc.games.extension.localise
import com.bralevio.v2.rc.R

class BatteryIgnoreDialog(
        private val context: AppCompatActivity,
        private val localeUtils: LocaleUtils,
        private val preferenceSettings : PreferenceSettings,
) {

    private var batteryDialog: AlertDialog? = null
    /**
     * Kept in a field and read only when the positive button is tapped, so each call's completion
     * replaces the previous one even though the cached dialog is reused.
     */
    private var batteryCompletion: (() -> Unit)? = null
    private val dialogBuilder = AlertDialog.Builder(context, R.style.SimpleDialogTheme)

    fun dismissDialog() {
        batteryDialog?.let { if (it.isShowing) it.dismiss() }
        // Clearing the reference makes the next showBatteryDialog call build a fresh dialog.
        batteryDialog = null
    }

    fun showBatteryDialog(completion: (() -> Unit)) {
        batteryCompletion = completion
        if(batteryDialog == null) {
            batteryDialog = dialogBuilder
                    .setTitle(dialogBuilder.context.getString(R.string.battery_dialog_title).localise(localeUtils))
                    .setMessage(dialogBuilder.context.getString(R.string.battery_dialog_message).localise(localeUtils))
                    .setPositiveButton(dialogBuilder.context.getString(R.string.dialog_positive_button).localise(localeUtils)) { _, _ ->
                        preferenceSettings.setBatteryDialogDisplayed()
                        batteryCompletion?.invoke()
                    }
                    .setNegativeButton(dialogBuilder.context.getString(R.string.dialog_negative_button).localise(localeUtils)) { _, _ ->
                        preferenceSettings.setBatteryDialogDisplayed()
                    }
                    .create()
        }
        if (showBatteryDialog()) {
            Logger.logD("Try to show battery dialog")
            batteryDialog?.show()
        } else {
            Logger.logD("Something wrong. Cannot show battery optimisation dialog")
            dismissDialog();
        }
    }

    private fun showBatteryDialog(): Boolean {
        var showDialog = false
        // Below API 23, or once the activity is destroyed, showDialog stays false and the caller
        // drops the dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.lifecycle.currentState != Lifecycle.State.DESTROYED) {

            // In API 23+, we can check if the application is being excluded from Battery Optimization
            val packageName = context.packageName
            val powerManager = ContextCompat.getSystemService(context, PowerManager::class.java)
            powerManager?.let { pMan ->
                if (pMan.isIgnoringBatteryOptimizations(packageName)) {
                    Logger.logD("POWER_MANAGER: App is in white list and system might not kill the background service")
                } else {
                    Logger.logD("POWER_MANAGER: App is NOT in white list and system might kill the background service")
                    // This is the only place the result can turn true; a null PowerManager or an
                    // app already on the ignore list leaves it false.
                    showDialog = preferenceSettings.showBatteryDialog()
                }
            } ?: Logger.logD("POWER_MANAGER: PowerManager is NULL")
        }
        return showDialog
    }

}
