/*
 * Receives success or failure, with a message, of an offline-stored request.
 */
package com.mitera.kassa.lite.network.request.offline.storage

interface OfflineRequestsStorageListener<in T : OfflineStorable> {
    fun onStorageRequestSuccess(storable: T)
    fun onStorageRequestFailed(storable: T, message: String)
}
