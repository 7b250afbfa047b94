/*
 * Keeps the cooldown between SMS code requests across restarts by storing the start time, duration
 * and a hash of the last request in preferences and reading them back on construction. While time
 * is left, a CountDownTimer reports progress to registered listeners every 10 ms and announces
 * start and end. onSmsReqSuccess begins a new period from the SmsSession duration, and
 * isSmsRequestAvailable uses the remaining time and the request hash to decide whether another
 * request may be sent.
 */
package com.mitera.kassa.lite.app.component

import android.content.Context
import android.os.CountDownTimer
import com.mitera.kassa.lite.api.dara.DaraPayload
import com.mitera.kassa.lite.api.dara.code.SmsSession
import com.mitera.kassa.lite.storage.PreferencesStorageExplorer
import java.util.concurrent.TimeUnit

class SmsRequestTimerComponent(private val context: Context, private val daraPayload: DaraPayload) {

    private var timer: CountDownTimer? = null
    private val listeners: MutableList<SmsTimerStateUpdateListener> = ArrayList()
    private var startTime: Long = -1
    /**
     * A negative duration marks values not yet loaded, and getLeftTime and isSmsRequestAvailable
     * reload from preferences in that case.
     */
    private var duration: Long = -1
    private var lastRequestHash = -1
    /**
     * This is part of the request hash, so set it before calling isSmsRequestAvailable or
     * onSmsReqSuccess so that both compute the same hash.
     */
    var actionType = ""

    /**
     * With nothing stored, startTime is 0 and duration is three minutes, so the time left is far
     * below zero and no timer starts.
     */
    init {
        loadTimer()
        checkTimer()
    }

    fun addListener(l: SmsTimerStateUpdateListener) = listeners.add(l)

    fun removeListener(l: SmsTimerStateUpdateListener) = listeners.remove(l)

    fun clearListeners() = listeners.clear()

    private fun callListenersOnSmsTimerUpdate(millisUntilFinished: Long, maxMillis: Long) {
        listeners.forEach { it.onSmsTimerUpdate(millisUntilFinished, maxMillis) }
    }

    private fun callListenersOnSmsTimerStateChange(start: Boolean) {
        listeners.forEach { it.onSmsTimerStateChange(start) }
    }

    /**
     * Saving lets a later instance resume the countdown from the stored start time, and listeners
     * get no end notification here.
     */
    fun stop() {
        timer?.cancel()
        saveTimer()
    }

    private fun startTimer(leftValue: Long) {
        callListenersOnSmsTimerStateChange(true)
        // Cancelling first keeps a single countdown running.
        timer?.cancel()
        timer = object : CountDownTimer(leftValue, COUNT_DOWN_INTERVAL) {
            override fun onFinish() {
                callListenersOnSmsTimerUpdate(0, duration)
                saveTimer()
                callListenersOnSmsTimerStateChange(false)
            }

            override fun onTick(millisUntilFinished: Long) {
                callListenersOnSmsTimerUpdate(millisUntilFinished, duration)
            }

        }.start()
    }

    /**
     * @return negative value if checking is expired or positive milliseconds to finish
     */
    private fun getLeftTime(): Long {
        // For example, a duration of 180000 ms started 60000 ms ago leaves 120000 ms.
        if (duration < 0) loadTimer()
        val currentTimeMillis = System.currentTimeMillis()
        return duration - (currentTimeMillis - startTime)
    }

    private fun checkTimer(): Boolean {
        if (duration < 0) throw IllegalStateException("Timer duration must be initialized")
        val leftValue = getLeftTime()
        return when {
            leftValue < 0 -> false // expired
            // With exactly zero left, the end is announced without starting a timer.
            leftValue == 0L -> {
                callListenersOnSmsTimerStateChange(false)
                true
            }
            else -> {
                startTimer(leftValue)
                true
            }
        }
    }

    /**
     * The field values are read when the thread runs, not when saveTimer is called.
     */
    private fun saveTimer() = Thread {
        PreferencesStorageExplorer.getInstance(context).saveLong(S_PREF_KEY_LAST_TIMER_START_TIME, startTime)
        PreferencesStorageExplorer.getInstance(context).saveLong(S_PREF_KEY_LAST_TIMER_DURATION, duration)
        PreferencesStorageExplorer.getInstance(context).saveInt(S_PREF_KEY_LAST_PAYMENT_HASH, lastRequestHash)
    }.start()

    private fun loadTimer() {
        startTime = PreferencesStorageExplorer.getInstance(context).getLong(S_PREF_KEY_LAST_TIMER_START_TIME, 0)
        duration = PreferencesStorageExplorer.getInstance(context).getLong(S_PREF_KEY_LAST_TIMER_DURATION, DEFAULT_TIMER_DURATION)
        lastRequestHash = PreferencesStorageExplorer.getInstance(context).getInt(S_PREF_KEY_LAST_PAYMENT_HASH, 0)
    }

    fun isSmsRequestAvailable(): Boolean {
        if (duration < 0) loadTimer()
        // A new request is allowed once the timer has expired, or when buyer, price or action
        // differ from the last successful request. The buyer counts by its login, which tells
        // buyers known only by nickname apart.
        return getLeftTime() < 0 || lastRequestHash != getRequestHash(daraPayload)
    }

    private fun getRequestHash(daraPayload: DaraPayload): Int {
        return daraPayload.buyer.getLogin().hashCode() + daraPayload.price.hashCode() + actionType.hashCode()
    }

    /**
     * The hash and the new period are stored before checkTimer, which then counts down almost the
     * full session duration.
     */
    fun onSmsReqSuccess(smsSession: SmsSession) {
        lastRequestHash = getRequestHash(daraPayload)
        duration = smsSession.duration
        startTime = System.currentTimeMillis()
        saveTimer()
        checkTimer()
    }

    interface SmsTimerStateUpdateListener {
        fun onSmsTimerUpdate(millisUntilFinished: Long, maxMillis: Long)
        fun onSmsTimerStateChange(start: Boolean)
    }

    companion object {
        private val DEFAULT_TIMER_DURATION = TimeUnit.MINUTES.toMillis(3)
        private const val COUNT_DOWN_INTERVAL = 10L

        private const val S_PREF_KEY_LAST_PAYMENT_HASH = "last_sms_request_payment_hash"
        private const val S_PREF_KEY_LAST_TIMER_START_TIME = "last_timer_start_time"
        private const val S_PREF_KEY_LAST_TIMER_DURATION = "last_timer_duration"
    }

}
