/*
 * Base for typed request managers. Subclasses build configs and HTTP requests and may supply an
 * offline storage, while this class routes new, retried and cancelled requests through that
 * storage and the shared HttpReqQueue. newRequest clears any stored copy of the data first and
 * allows storage use, while newNoStorableRequest disallows it. Cancelling removes the request from
 * both the storage and the queue.
 */
package com.mitera.kassa.lite.network.request.manager

import android.content.Context
import com.mitera.kassa.lite.network.request.HttpRequest
import com.mitera.kassa.lite.network.request.offline.storage.OfflineStorable
import com.mitera.kassa.lite.network.request.offline.storage.ReqOfflineStorage
import com.mitera.kassa.lite.network.request.queue.HttpReqQueue
import com.mitera.kassa.lite.network.request.queue.HttpRequestConfig
import com.mitera.kassa.lite.network.request.queue.RequestData

abstract class RequestManager<T: RequestData, B>
{
    /**
     * The set keeps insertion order, so listeners are notified in the order they were added, and
     * each listener appears only once.
     */
    private var requestsListenerList: MutableSet<RequestManagerListener<T, B>> = linkedSetOf()

    protected abstract fun buildConfig(context: Context, requestable: T): HttpRequestConfig
    protected abstract fun makeRequest(context: Context, allowToUseOfflineStorage: Boolean, requestData: T,  callback: RequestCallback<in B>): HttpRequest<T>
    /**
     * The default null means there is no storage, so retries then return -1 and storage removals
     * return false.
     */
    protected open fun getOfflineStorage(context: Context): ReqOfflineStorage<T>? { return null }

    @Deprecated("never used")
    protected fun onRequestStart(request: HttpRequest<out T>) { for (listener in requestsListenerList) listener.onStart(request) }

    @Deprecated("never used")
    protected fun onRequestSuccess(request: HttpRequest<out T>, response: B) { for (listener in requestsListenerList) listener.onSuccess(request, response) }

    @Deprecated("never used")
    protected fun onRequestFailed(request: HttpRequest<out T>, response: B){ for (listener in requestsListenerList) listener.onFailed(request, response) }

    @Deprecated("never used")
    protected fun onRequestError(request: HttpRequest<out T>, message: String) {
        for (listener in requestsListenerList) { listener.onError(request, message) } }

    /**
     * Retries the requests kept in the offline storage.
     * @return The storage's result, or -1 when there is no offline storage.
     */
    fun retryOfflineStorageRequests(context: Context): Int
        { val storage = getOfflineStorage(context); return storage?.retryOfflineStorageRequests(context) ?: -1 }

    /**
     * The result of the removal is ignored, so the request is made whether or not a stored copy
     * existed.
     */
    fun newRequest(context: Context, requestData: T, callback: RequestCallback<in B>): HttpRequest<T>
        { removeFromOfflineStorage(context, requestData) ; return makeRequest(context, true, requestData, callback) }

    /**
     * Passes false so the request may not use offline storage, and the storage is not touched
     * beforehand.
     */
    fun newNoStorableRequest(context: Context, requestable: T, callback: RequestCallback<in B>) =
        makeRequest(context, false, requestable, callback)

    // Both removals always run; true only when both succeeded
    fun cancelRequest(context: Context, httpRequest: HttpRequest<out T>): Boolean {
        val removedFromStorage = removeFromOfflineStorage(context, httpRequest.data)
        return removeFromRequestQueue(context, httpRequest.id) && removedFromStorage }

    /**
     * With no storage false is returned.
     */
    fun removeFromOfflineStorage(context: Context, requestData: T): Boolean =
        getOfflineStorage(context)?.removeFromQueue(requestData) ?: false

    /**
     * Cancels by id in the shared queue instance, and the result is the queue's own answer.
     */
    fun removeFromRequestQueue(context: Context, requestId: Long): Boolean =
        HttpReqQueue.getInstance(context).cancelRequest(requestId)
}
