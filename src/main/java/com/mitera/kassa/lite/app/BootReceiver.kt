/*
 * Listens for the boot-completed broadcast and, when it arrives, creates a SaleOfflineReqRepeater
 * with the receiving context and calls checkRepeater on it.
 */
package com.mitera.kassa.lite.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.mitera.kassa.lite.api.dara.discount.online.repeater.SaleOfflineReqRepeater
import org.slf4j.LoggerFactory

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // Both parameters are nullable here, so a broadcast without a context or intent is
        // ignored.
        if (intent == null || context == null) return
        if (Intent.ACTION_BOOT_COMPLETED == intent.action) {
            LOGGER.info("On boot received!")
            SaleOfflineReqRepeater(context).checkRepeater()

        }
    }

    companion object {
        private val LOGGER = LoggerFactory.getLogger(BootReceiver::class.java)
    }

}
