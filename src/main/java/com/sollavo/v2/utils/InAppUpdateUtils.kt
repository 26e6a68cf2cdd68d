/*
 * Checks the Play store for an app update and starts an immediate or a flexible update flow,
 * prompting once per offered version code. checkForUpdate reads the update-info task fetched at
 * construction and compares the offered version with the one last stored in PreferenceSettings. It
 * then hands off to requestForUpdate, which picks updateType and registers downloadListener only
 * for flexible updates. The listener logs progress and calls downloadCompletion when the download
 * finishes, after which the host calls completeUpdate. onActivityResult, clear and completeUpdate
 * unregister the listener only when updateType is FLEXIBLE.
 */
package com.sollavo.v2.utils

import android.app.Activity
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.Task
import com.sollavo.core.utils.Logger
import com.sollavo.v2.common.PreferenceSettings

/**
 * Class to handle in app updates.
 */
class InAppUpdateUtils(private val context: Activity,
                       private val downloadCompletion: (() -> Unit)? = null) {

    companion object {
        const val TAG = "InAppUpdate"
        /**
         * This code is passed to startUpdateFlowForResult, and onActivityResult ignores results
         * that carry any other code.
         */
        const val UPDATE_REQUEST_CODE = 4328
    }

    /**
     * Both are created once in init. The same listener instance is handed to both registerListener
     * and unregisterListener, so they stay paired.
     */
    private val inAppUpdateManager: AppUpdateManager
    private val downloadListener: InstallStateUpdatedListener

    //Variable that keeps info about an app update
    private var appUpdateInfoTask: Task<AppUpdateInfo>?

    //Variable holds a number with information about the update type - Flexible or Immediate
    private var updateType = 0

    init {
        inAppUpdateManager = AppUpdateManagerFactory.create(context)
        downloadListener = InstallStateUpdatedListener { state: InstallState ->
            logInstallStatus(state.installStatus())
            if (state.installStatus() == InstallStatus.DOWNLOADING) {
                val totalBytesToDownload = state.totalBytesToDownload()
                val bytesDownloaded = state.bytesDownloaded()
                // Example: 2,500,000 of 10,000,000 bytes gives 250,000,000.0 / 10,000,000 = 25.0
                // percent. A zero total gives NaN or Infinity from the double division, and that
                // value is only logged.
                val perc = (bytesDownloaded * 100.0) / totalBytesToDownload
                Logger.logD("$TAG: totally $perc percent downloaded ")
            } else if (state.installStatus() == InstallStatus.DOWNLOADED) {
                // downloadCompletion is optional. When it is null, a finished download is logged
                // only by logInstallStatus.
                downloadCompletion?.let {
                    Logger.logD("$TAG: App is downloaded, but not installed. Notify user to install it")
                    it()
                }
            }
        }
        // Update info is requested once, here. Every later checkForUpdate call attaches listeners
        // to this same task, so each call sees the state fetched at construction.
        appUpdateInfoTask = inAppUpdateManager.appUpdateInfo
    }

    /**
     * Call this method to accurate between negative and positive callback result from Update activity
     *
     * @param requestCode -   A code that listens for activity result
     * @param resultCode  -   Result about user's activity
     */
    fun onActivityResult(requestCode: Int, resultCode: Int) {
        if (requestCode == UPDATE_REQUEST_CODE) {
            Logger.logD("$TAG: On Update result: " + updateResultToString(resultCode))
            /*
            Check if immediate update was chosen and user cancelled it for some reason,
            or if user decided to postpone flexible update
             */
            if (resultCode == Activity.RESULT_CANCELED
                    || resultCode == Activity.RESULT_FIRST_USER) {

                //Stop listen if user cancelled or stopped immediate update
                if (updateType == AppUpdateType.FLEXIBLE) {
                    // Either cancel result stops progress tracking, but only for a flexible flow.
                    // An immediate flow never registered the listener.
                    inAppUpdateManager.unregisterListener(downloadListener)
                }
            }
        }
    }

    /**
     * Check for an available update
     */
    fun checkForUpdate() {
        // The task is assigned in init, so this branch runs only if the manager handed back null.
        if (appUpdateInfoTask == null) {
            Logger.logD("It's a debug version of the app. There is not way to check for an update")
            return
        }
        appUpdateInfoTask!!.addOnSuccessListener { appInfo ->
            if (appInfo.installStatus() == InstallStatus.DOWNLOADED) {
                // A download already finished earlier is reported straight away, without checking
                // update availability.
                downloadCompletion?.let {
                    Logger.logD("$TAG: App is downloaded, but not installed. Notify user to install it")
                    it()
                }
            } else if (appInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    || appInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                //Ask user for start update only once per version.
                val appVersion = 505005
                // Example: with a stored 120 and an offered 121, 121 is stored and the flow
                // starts. A later check offering 121 again is skipped, so each version code
                // prompts only once even if the user declines.
                val lastRequestedVersion = PreferenceSettings.getInstance().requestLastStableVersion()
                val updateVersion = appInfo.availableVersionCode()
                Logger.logD("$TAG: Update to version $updateVersion is available")
                if (lastRequestedVersion < updateVersion) {
                    // The version is stored before the flow starts, so a cancelled or failed flow
                    // still counts as having asked.
                    PreferenceSettings.getInstance().storeLastStableVersion(updateVersion)
                    requestForUpdate(appInfo)
                } else {
                    Logger.logD("$TAG:No need to ask user for update. App version is: $appVersion.\n" +
                            "Update version is: $updateVersion.\nLast requested version is: $lastRequestedVersion")
                }
            }
        }
        appUpdateInfoTask!!.addOnFailureListener { e: Exception? -> Logger.logD("$TAG: Failed to get update info: ", e) }
    }

    /**
     * Unregisters the download listener if a flexible update was started.
     */
    fun clear() {
        Logger.logD("$TAG: Clear called")
        if (updateType == AppUpdateType.FLEXIBLE) {
            Logger.logD("$TAG: Type flexible. Unregister Listener")
            inAppUpdateManager.unregisterListener(downloadListener)
        }
    }

    /**
     * Method completes an installation of an update.
     */
    fun completeUpdate() {
        Logger.logD("$TAG: Complete an update")
        // completeUpdate asks the Play library to install the downloaded update and restart the
        // app. The listener is dropped afterwards only for a flexible flow.
        inAppUpdateManager.completeUpdate()
        if (updateType == AppUpdateType.FLEXIBLE) {
            inAppUpdateManager.unregisterListener(downloadListener)
        }
    }

    /**
     * Request user for update in app.
     *
     * @param appInfo - Google object which keeps information about an update.
     */
    private fun requestForUpdate(appInfo: AppUpdateInfo) {
        // A priority of 4 or higher, or an update already started by the developer, gives
        // IMMEDIATE. Everything else, for example priority 2 with UPDATE_AVAILABLE, gives
        // FLEXIBLE, which is the only case that tracks download progress.
        if (appInfo.updatePriority() >= 4) {
            Logger.logD("$TAG: Immediate update required")
            updateType = AppUpdateType.IMMEDIATE
        } else if (appInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            Logger.logD("$TAG: Immediate update required")
            updateType = AppUpdateType.IMMEDIATE
        } else {
            inAppUpdateManager.registerListener(downloadListener)
            Logger.logD("$TAG: Flexible update required")
            updateType = AppUpdateType.FLEXIBLE
        }

        //Start update process
        Logger.logD("$TAG: Start update flow")
        // The flow's result comes back through the host activity's onActivityResult with
        // UPDATE_REQUEST_CODE. The host has to forward it to this class's onActivityResult.
        inAppUpdateManager.startUpdateFlowForResult(appInfo, updateType, context, UPDATE_REQUEST_CODE)
    }

    /**
     * Turns an activity result code into a log label. Any code not listed is logged as UNKNOWN.
     */
    private fun updateResultToString(updateResult: Int): String {
        var result = "UNKNOWN"
        when (updateResult) {
            Activity.RESULT_OK -> result = "OK"
            ActivityResult.RESULT_IN_APP_UPDATE_FAILED -> result = "IN_APP_UPDATE_FAILED"
            Activity.RESULT_CANCELED -> result = "CANCELED"
            else -> {}
        }
        return result
    }

    /**
     * Only feeds the log. Status values not listed are logged as UNKNOWN.
     */
    private fun logInstallStatus(installStatus: Int) {
        var installStatusStr = "UNKNOWN"
        when (installStatus) {
            InstallStatus.PENDING -> installStatusStr = "PENDING"
            InstallStatus.DOWNLOADING -> installStatusStr = "DOWNLOADING"
            InstallStatus.DOWNLOADED -> installStatusStr = "DOWNLOADED"
            InstallStatus.INSTALLING -> installStatusStr = "INSTALLING"
            InstallStatus.INSTALLED -> installStatusStr = "INSTALLED"
            InstallStatus.FAILED -> installStatusStr = "FAILED"
            InstallStatus.CANCELED -> installStatusStr = "CANCELED"
            else -> {}
        }
        Logger.logD("$TAG: InstallStatus is $installStatusStr")
    }
}
