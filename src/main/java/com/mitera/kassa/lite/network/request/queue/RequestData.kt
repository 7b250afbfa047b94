package com.mitera.kassa.lite.network.request.queue

import com.mitera.kassa.lite.network.request.offline.storage.OfflineStorable

/**
 * Provides request information
 */
interface RequestData : OfflineStorable {
    /**
     * Get request parameters
     *
     * @return request parameters map
     */
    fun getRequestParams(): Map<String, String>
}
