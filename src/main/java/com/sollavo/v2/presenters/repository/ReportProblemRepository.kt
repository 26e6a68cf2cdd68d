/*
 * Sends a problem report with device logs. sendReport has logcat dump into logs/log.txt under the
 * app's external files dir, and after 500 ms it copies that file to serverLogs.log. It then
 * uploads the copy with the user's message followed by app, device and network details. The
 * repository is its own upload listener, so both outcomes delete the two log files and post the
 * result to responseLiveData.
 */
package com.sollavo.v2.presenters.repository

import android.content.Context
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.bralevio.v2.rc.R
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.requests.FilesUploader
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.Utils
import com.sollavo.v2.common.PreferenceSettings
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.Response

class ReportProblemRepository(private val context: Context) : FilesUploader.OnResponseListener {

    /**
     * Posts true after a successful upload. It posts false after a failed upload or when the log
     * file cannot be prepared. postValue allows posting from the uploader's thread.
     */
    private val _responseLiveData = MutableLiveData<Boolean>()
    val responseLiveData: LiveData<Boolean>
        get() = _responseLiveData

    /**
     * Appended below the user's message. The first line holds the user id or a placeholder.
     */
    private fun generateBody(): String {
        return """
            ${getUserId()}
            WLS: ${AppConfigDataStore.getInstance().appletID}
            App name: ${context.getString(R.string.app_name)}
            Version name: ${Utils.getVersionName()}
            Station name: ${SollavoDataStore.getInstance().currentStationName}
            Manufacturer: ${Build.MANUFACTURER}
            Model: ${Build.MODEL}
            Android version: ${Build.VERSION.RELEASE}
            Network type: ${Utils.getNetworkType()}
            Subscription token: ${PreferenceSettings.getInstance().subsToken}
            """.trimIndent()
    }

    private fun getUserId(): String {
        val clientModel = SollavoDataStore.getInstance().getClientModel(false)
        return if (clientModel != null && !TextUtils.isEmpty(clientModel.clientId))
            // The user_id resource serves as a format string for the client id.
            String.format(LocaleUtils.getInstance().getString(context, R.string.user_id), clientModel.clientId)
        else
            "CANNOT GET USER ID"
    }

    /**
     * Copies in 1024-byte chunks and replaces any existing serverLogs.log. The copy, not the file
     * logcat writes to, is what gets uploaded.
     */
    private fun makeACopyOfLogsFile(rootDir: File, file: File): File {
        val fileInputStream = FileInputStream(file)
        val newFileInputStream = File(rootDir, "serverLogs.log")
        val fileOutputStream = FileOutputStream(newFileInputStream)
        val buffer = ByteArray(1024)
        var read = fileInputStream.read(buffer)
        while (read > 0) {
            fileOutputStream.write(buffer, 0, read)
            read = fileInputStream.read(buffer)
        }
        fileInputStream.close()
        fileOutputStream.flush()
        fileOutputStream.close()
        return newFileInputStream
    }

    /**
     * Only the two files are deleted; the logs directory stays.
     */
    private fun removeLogFiles() {
        val rootDir = File(context.getExternalFilesDir(null), "logs")
        if (rootDir.exists()) {
            val logFile = File(rootDir, "log.txt")
            val copyOfLogs = File(rootDir, "serverLogs.log")
            if (logFile.exists()) {
                logFile.delete()
            }
            if (copyOfLogs.exists()) {
                copyOfLogs.delete()
            }
        }
    }

    /**
     * exec starts logcat and returns without waiting for it. The -d flag makes logcat exit after
     * dumping the buffer, so the file fills in after this call.
     */
    private fun saveLogToFile(logFile: File) {
        // Dump the current logcat buffer into the file
        val command = arrayOf("logcat", "-d", "-f", logFile.absolutePath)
        try {
            Runtime.getRuntime().exec(command)
        } catch (e: IOException) {
            // no logcat to run (a machine other than a phone): the report goes with this line as its log
            logFile.writeText("logcat: ${e.message}\n")
        }
    }

    /**
     * Also called directly from sendReport when the log file cannot be prepared.
     */
    override fun onFailure() {
        removeLogFiles()
        _responseLiveData.postValue(false)
    }

    override fun onSuccess(response: Response?) {
        removeLogFiles()
        _responseLiveData.postValue(true)
    }

    /**
     * Handler() binds to the calling thread's Looper, so the call must come from a thread that has
     * one, such as the main thread.
     */
    fun sendReport(email: String, message: String) {
        val filesUploader = FilesUploader(FilesUploader.Type.REPORT, this)
        try {
            val rootDir = File(context.getExternalFilesDir(null), "logs")
            if (!rootDir.exists()) rootDir.mkdirs()
            val logFile = File(rootDir, "log.txt")
            logFile.createNewFile()
            saveLogToFile(logFile)

            // Wait until logcat has started writing the file
            while (logFile.length() == 0L) {}

            // The 500 ms delay gives logcat time to finish writing before the copy is taken.
            Handler().postDelayed({
                val copyOfLogs = makeACopyOfLogsFile(rootDir, logFile)
                Logger.logD("REPORT_PROBLEM: Files uploader. Send report")
                filesUploader.sendReport(copyOfLogs.absolutePath, email, "$message\n${generateBody()}")
            }, 500)

        } catch (e: IOException) {
            // Covers the steps run here. The copy and the upload run later in the posted block.
            Logger.logE("REPORTREPOSITORY: Cannot get the local logs")
            onFailure()
        }
    }
}
