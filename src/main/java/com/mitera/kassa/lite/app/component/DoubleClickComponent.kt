/*
 * Tells a single click from a double click. The first click opens a window of secondClickDelay
 * milliseconds, and a second click inside it reports a double click; if the window expires first,
 * a single click is reported.
 */
package com.mitera.kassa.lite.app.component

import android.os.CountDownTimer

class DoubleClickComponent(private val listener: DoubleClickListener) {

    private var secondClickEnable: Boolean = false
    private var timer: CountDownTimer? = null
    var secondClickDelay = 600.toLong()

    /**
     * With the 600 ms default, clicks at 0 and 400 ms give onDoubleClicked, while one click at 0
     * gives onSingleClicked near 600 ms.
     */
    fun click() {
        if (secondClickEnable) {
            secondClickEnable = false
            stopTimer()
            listener.onDoubleClicked()
        } else {
            secondClickEnable = true
            startTimer {
                secondClickEnable = false
                listener.onSingleClicked()
            }
        }
    }

    private fun startTimer(finishListener: () -> Unit) {
        // The interval equals the duration, so only onFinish matters, and a changed
        // secondClickDelay takes effect from the next timer.
        timer = object : CountDownTimer(secondClickDelay, secondClickDelay) {
            override fun onTick(millisUntilFinished: Long) {
                // ignore
            }

            override fun onFinish() {
                finishListener.invoke()
            }
        }.start()
    }

    private fun stopTimer() = timer?.cancel()

    interface DoubleClickListener {

        fun onSingleClicked()
        fun onDoubleClicked()

    }
}
