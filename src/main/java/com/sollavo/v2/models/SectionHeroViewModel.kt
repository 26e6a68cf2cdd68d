package com.sollavo.v2.models

import android.os.Handler
import android.os.Looper

/**
 * Times the automatic page switch of the scrolling hero. One switch is pending at a time; none
 * runs while the hero is stopped.
 */
class SectionHeroViewModel {

    private val handler = Handler(Looper.getMainLooper())
    private var stopped = false

    /**
     * After delaySec seconds calls onSwitch(position), the page shown when the timer started. A
     * delay of 0 or less means the hero does not switch by itself.
     */
    fun switchWithDelay(delaySec: Int, position: Int, onSwitch: (Int) -> Unit) {
        clear()
        if (delaySec <= 0) return
        handler.postDelayed({
            if (!stopped) onSwitch(position)
        }, delaySec * 1000L)
    }

    fun setStopped(stopped: Boolean) {
        this.stopped = stopped
    }

    fun clear() {
        handler.removeCallbacksAndMessages(null)
    }
}
