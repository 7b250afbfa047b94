/*
 * Receives the outcome of a request: a typed response on success, or a ReqBadResponse for errors
 * and for failures.
 */
package com.mitera.kassa.lite.network.request.manager

import com.mitera.kassa.lite.network.request.ReqBadResponse

interface RequestCallback<T>
{
    fun onSuccess(responce: T)
    fun onError(errorRes: ReqBadResponse)
    fun onFailed(failedRes: ReqBadResponse)
}
