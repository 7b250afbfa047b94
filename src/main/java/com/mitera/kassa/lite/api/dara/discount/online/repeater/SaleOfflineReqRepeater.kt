/*
 * Turns automatic retrying of stored sale requests on or off by scheduling or cancelling a
 * recurring background task. checkRepeater either reads the flag from preferences, where it
 * defaults to enabled, or takes the flag as an argument. updateRepeaterState then calls createTask
 * or cancelTask. On Lollipop and later the task is a JobScheduler job for
 * SaleOfflineReqJobService, and on older versions it is an inexact repeating alarm that broadcasts
 * to SaleOfflineReqAlarmReceiver. Both tasks are found again for cancelling by fixed ids.
 */
package com.mitera.kassa.lite.api.dara.discount.online.repeater

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.annotation.RequiresApi

import com.mitera.kassa.lite.dara.main.request.repeater.SaleOfflineReqAlarmReceiver
import com.mitera.kassa.lite.dara.main.request.repeater.SaleOfflineReqJobService
import com.mitera.kassa.lite.storage.PreferencesStorageExplorer

import java.util.Calendar
import java.util.concurrent.TimeUnit

class SaleOfflineReqRepeater(private val context: Context) {

    companion object {
        /**
         * Seven hours in milliseconds, which is 25,200,000. It serves as both the job period and
         * the alarm interval.
         */
        private val TASK_PERIODIC = TimeUnit.HOURS.toMillis(7)

        // Job id used with JobScheduler
        private const val TASK_PERIODIC_ID = 229

        // Request code of the alarm broadcast
        private const val ALARM_REQUEST_CODE = 228
    }

    private val repeater: OfflineReqRepeater
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) JobScheduleOfflineReqRepeater(context) else AlarmManagerOfflineReqRepeater(context)

    private val isAutoRepeatingEnable: Boolean
        get() = PreferencesStorageExplorer.getInstance(context).getBoolean("auto_repeat_sale_requests", true)

    fun checkRepeater() {
        updateRepeaterState(isAutoRepeatingEnable)
    }

    fun checkRepeater(repeatingEnabled: Boolean) {
        updateRepeaterState(repeatingEnabled)
    }

    private fun updateRepeaterState(repeatingEnabled: Boolean) {
        val repeater = repeater

        if (repeatingEnabled) {
            repeater.createTask()
        } else {
            repeater.cancelTask()
        }
    }

    interface OfflineReqRepeater {
        fun createTask()

        fun cancelTask()
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private class JobScheduleOfflineReqRepeater(val context: Context) : OfflineReqRepeater {

        override fun createTask() {
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val serviceComponent = ComponentName(context.packageName, SaleOfflineReqJobService::class.java.name)
            // Scheduling again with the same id replaces the existing job instead of adding a
            // second one, so repeated checkRepeater calls still leave a single job.
            val jobInfoBuilder = JobInfo.Builder(TASK_PERIODIC_ID, serviceComponent).apply {
                setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                setRequiresDeviceIdle(true)
                setPeriodic(TASK_PERIODIC)
                // A persisted job is kept across device reboots. The platform allows this only
                // when the app holds the boot-completed permission.
                setPersisted(true)
            }

            jobScheduler.schedule(jobInfoBuilder.build())
        }

        override fun cancelTask() {
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            jobScheduler.cancel(TASK_PERIODIC_ID)
        }
    }

    private class AlarmManagerOfflineReqRepeater(val context: Context) : OfflineReqRepeater {

        private val pendingIntent: PendingIntent
            get() {
                val intent = Intent(context, SaleOfflineReqAlarmReceiver::class.java)
                // An intent for the same receiver with the same request code matches the one used
                // at scheduling. This lets cancelTask rebuild the PendingIntent and still cancel
                // the alarm.
                return PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent, 0)
            }

        override fun createTask() {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            val calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()
            // The trigger is set to 02:30 today, and the current seconds are kept. If that time
            // has already passed, for example when this is called at 14:00, the first alarm is
            // already due and fires soon. After that it repeats about every seven hours.
            calendar.set(Calendar.HOUR_OF_DAY, 2)
            calendar.set(Calendar.MINUTE, 30)
            alarmManager.setInexactRepeating(
                    AlarmManager.RTC_WAKEUP,
                    calendar.timeInMillis,
                    TASK_PERIODIC,
                    pendingIntent)
        }

        override fun cancelTask() {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pendingIntent)
        }
    }
}
