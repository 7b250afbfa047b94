/*
 * Runs one pass that retries the sale requests held in OnlineDiscountReqOfflineStorage, then tells
 * the optional callback that no reschedule is wanted. The stop method does nothing and returns
 * true.
 */
package com.mitera.kassa.lite.api.dara.discount.online.repeater

import android.content.Context

import com.mitera.kassa.lite.api.dara.discount.online.OnlineDiscountReqOfflineStorage

import org.slf4j.LoggerFactory

class SaleOfflineReqBackgroundAction {
    companion object {
        private val LOGGER = LoggerFactory.getLogger(SaleOfflineReqBackgroundAction::class.java)

        fun start(context: Context, onTaskFinish: ((wantsReschedule: Boolean) -> Unit)? = null) {
            LOGGER.debug("Initialized background sales repeater")
            OnlineDiscountReqOfflineStorage.getInstance(context).retryOfflineStorageRequests(context)
            onTaskFinish?.invoke(false)
        }
        fun stop(context: Context): Boolean { return true }
    }
}
