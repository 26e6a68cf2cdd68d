/*
 * Backs a problem-report screen by checking an email locally and sending the report through
 * ReportProblemRepository, whose LiveData carries the response. It also runs a ticker that
 * publishes a rising count every half second. Timer ticks are posted from a background thread,
 * while email validation sets its value on the caller's thread.
 */
package com.sollavo.v2.models

import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.sollavo.v2.presenters.repository.ReportProblemRepository
import java.util.Timer
import java.util.TimerTask
import java.util.regex.Pattern

class ReportProblemViewModel (private val reportRepository: ReportProblemRepository) {

    private val _emailLiveData: MutableLiveData<MatchEmailResult> = MutableLiveData()
    private val _timeLiveData: MutableLiveData<Long> = MutableLiveData()
    private var timer: Timer? = null
    /**
     * Never reset, so a restarted timer continues counting from the last value.
     */
    private var timerCount : Long = 0L

    val emailLivData: LiveData<MatchEmailResult>
        get() = _emailLiveData

    val responseLiveData: LiveData<Boolean>
        get() = reportRepository.responseLiveData

    val timeLivData: LiveData<Long>
            get() = _timeLiveData

    fun startTimer() {
        timer = Timer()

        val timerTask: TimerTask = object : TimerTask() {
            override fun run() {
                // postValue is needed because TimerTask runs on the Timer's own thread; ticks at
                // 0, 500 and 1000 ms emit 0, 1 and 2.
                _timeLiveData.postValue(timerCount)
                timerCount++
            }
        }

        timer?.schedule(timerTask, 0, 500)

    }

    fun stopTimer() {
        if (timer != null) {
                timer!!.purge()
                // Cancelling stops future ticks but keeps the reference and timerCount.
                timer!!.cancel()
        }
    }

    fun sendReport(email: String, message: String) {
        reportRepository.sendReport(email, message)
    }

    fun validateEmail(email: String) {
        if (TextUtils.isEmpty(email)) {
            _emailLiveData.value = MatchEmailResult.EMPTY
        } else {
            val pattern = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}")
            val result = pattern.matcher(email).matches()

            if (result) {
                _emailLiveData.value = MatchEmailResult.VALID
            } else{
                _emailLiveData.value = MatchEmailResult.INVALID
            }
        }
    }

    enum class MatchEmailResult {
        VALID,
        INVALID,
        EMPTY
    }
}
