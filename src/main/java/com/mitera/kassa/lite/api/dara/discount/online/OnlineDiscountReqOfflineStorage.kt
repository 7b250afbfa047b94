/*
 * Keeps online discount requests in a queue under a fixed storage key and replays them through
 * OnlineDiscountRequestManager. getContentType gives the element type of the stored LinkedList.
 * retryOfflineStorageRequests starts every queued request. A request leaves the queue on success
 * or failure, and the queue is saved each time. On error the request stays queued for a later
 * retry. Instances come from getInstance, which keeps one instance in a companion field.
 */
package com.mitera.kassa.lite.api.dara.discount.online

import android.content.Context

import com.mitera.kassa.lite.api.server.response.ApiResponse
import com.mitera.kassa.lite.network.request.ReqBadResponse
import com.mitera.kassa.lite.network.request.manager.RequestCallback
import com.mitera.kassa.lite.network.request.offline.storage.ReqOfflineStorage

import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type
import java.util.LinkedList

import org.slf4j.LoggerFactory

class OnlineDiscountReqOfflineStorage private constructor(context: Context) : ReqOfflineStorage<DaraOnlineDiscount>(
        SALE_OFFLINE_REQ_STORAGE_KEY,
        context
) {

    override fun getContentType(): Type {
        // The anonymous TypeToken subclass keeps the generic argument, so Gson can rebuild the
        // elements as DaraOnlineDiscount objects.
        return object : TypeToken<LinkedList<DaraOnlineDiscount>>() {

        }.type
    }

    /**
     * The returned count is the number of requests started, not the number that succeeded. Results
     * arrive through the callbacks.
     */
    override fun retryOfflineStorageRequests(context: Context): Int {
        val storedRequests = getQueue()
        for (storedRequest in storedRequests) {
            LOGGER.info(" - restoring request config: $storedRequest")
            OnlineDiscountRequestManager.getInstance().newNoStorableRequest(
                    context,
                    storedRequest,
                    object : RequestCallback<ApiResponse> {
                        override fun onSuccess(res: ApiResponse) {
                            LOGGER.info(" - restored request success: $storedRequest")
                            removeFromQueue(storedRequest)
                            saveQueue(context)
                            onStorageRequestSuccess(storedRequest)
                        }

                        override fun onFailed(res: ReqBadResponse) {
                            LOGGER.info(" - restored request failed: $storedRequest")
                            removeFromQueue(storedRequest)
                            saveQueue(context)
                            onStorageRequestFailed(storedRequest, res.message)
                        }

                        // The request is neither removed nor saved here, so it remains queued for
                        // the next retry.
                        override fun onError(res: ReqBadResponse) {
                            LOGGER.info(" - restored request error: $storedRequest")
                        }
                    }
            )
        }
        return storedRequests.size
    }

    companion object {
        private val LOGGER = LoggerFactory.getLogger(OnlineDiscountReqOfflineStorage::class.java)
        private const val SALE_OFFLINE_REQ_STORAGE_KEY = "online_discount_req_offline_storage_key"

        private var offlineStorage: OnlineDiscountReqOfflineStorage? = null

        @JvmStatic
        fun getInstance(context: Context): OnlineDiscountReqOfflineStorage {
            if (offlineStorage == null) {
                offlineStorage =
                        OnlineDiscountReqOfflineStorage(context)
            }
            return offlineStorage!!
        }
    }

}
