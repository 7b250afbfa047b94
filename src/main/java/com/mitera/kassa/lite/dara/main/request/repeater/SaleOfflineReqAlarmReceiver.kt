/*
 * Alarm broadcast receiver that starts SaleOfflineReqBackgroundAction with the receiving context
 * on each broadcast. When no context arrives, nothing runs.
 */
package com.mitera.kassa.lite.dara.main.request.repeater

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.mitera.kassa.lite.api.dara.discount.online.repeater.SaleOfflineReqBackgroundAction

class SaleOfflineReqAlarmReceiver : BroadcastReceiver() {

    companion object {
        // Request codes
        const val SERVICE_REQUEST_CODE = 228
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let { SaleOfflineReqBackgroundAction.start(context) }
    }
}
