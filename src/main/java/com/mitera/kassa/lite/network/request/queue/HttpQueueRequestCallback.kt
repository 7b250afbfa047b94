/*
 * Receives the response body of a queued HTTP request, or a failure category with its exception.
 */
package com.mitera.kassa.lite.network.request.queue

import com.mitera.kassa.lite.network.request.EnumFailedType

interface HttpQueueRequestCallback {
    fun onSuccess(response: String)
    fun onFailed(failed: EnumFailedType, exception: Exception)
    enum class Failed : EnumFailedType {
        VOLLEY_ERROR, NO_CONNECTION, INTERNAL_SERVER_ERROR, REQUEST_TIMEOUT
    }
}
