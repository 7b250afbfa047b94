/*
 * Lets observers follow a manager's requests through start, success, failure with a typed
 * response, and error with a message.
 */
package com.mitera.kassa.lite.network.request.manager

import com.mitera.kassa.lite.network.request.HttpRequest
import com.mitera.kassa.lite.network.request.queue.RequestData

interface RequestManagerListener<T: RequestData, B>
{
    fun onStart(httpRequest: HttpRequest<out T>)
    fun onSuccess(httpRequest: HttpRequest<out T>, response: B)
    fun onFailed(httpRequest: HttpRequest<out T>, response: B)
    fun onError(httpRequest: HttpRequest<out T>, message: String)
}
