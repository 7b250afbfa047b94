/*
 * JobScheduler service that runs the same SaleOfflineReqBackgroundAction as the alarm receiver.
 * The action reports completion through its callback, which is passed on to jobFinished, and a
 * system stop is forwarded to the action's stop.
 */
package com.mitera.kassa.lite.dara.main.request.repeater

import android.annotation.TargetApi
import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Build

import com.mitera.kassa.lite.api.dara.discount.online.repeater.SaleOfflineReqBackgroundAction

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class SaleOfflineReqJobService : JobService() {

    companion object {
        // Request codes
        const val SALE_JOB_ID = 229
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        SaleOfflineReqBackgroundAction.start(applicationContext) { jobFinished(params, it) }
        return false // Answers the question: "Is there still work going on?"
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        // The action's answer is returned unchanged, so the action decides whether the system
        // should reschedule the interrupted job.
        return SaleOfflineReqBackgroundAction.stop(applicationContext)
    }
}
