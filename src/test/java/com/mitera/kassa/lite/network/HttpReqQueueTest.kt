/*
 * Sends three update requests, built back to back, through the app's single HttpReqQueue to the
 * stub server's /v2/app/updates. It counts every answer, success or failure alike, and waits until
 * all three have been counted. The test therefore only checks that none of the requests is lost or
 * left unanswered; it does not check that any of them succeeds.
 */
package com.mitera.kassa.lite.network

import com.android.volley.Request
import com.mitera.kassa.lite.AppState
import com.mitera.kassa.lite.StubServer
import com.mitera.kassa.lite.network.request.EnumFailedType
import com.mitera.kassa.lite.network.request.queue.HttpQueueRequestCallback
import com.mitera.kassa.lite.network.request.queue.HttpReqQueue
import com.mitera.kassa.lite.network.request.queue.HttpRequestConfig
import com.mitera.kassa.lite.network.request.queue.RequestData
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The queue every request of the app goes through. */
@RunWith(RobolectricTestRunner::class)
class HttpReqQueueTest {
    @After
    fun tearDown() = AppState.leave()

    @Test
    fun requestsConfiguredInTheSameMillisecondAreEachAnswered() {
        val update = object : RequestData {
            override fun getRequestParams() = mapOf("application" to "kassalite", "platform" to "android")
        }
        // made back to back, as the main screen's start makes its balance, update and rate requests
        val configs = List(3) { HttpRequestConfig(update).apply { url = "http://127.0.0.1:${StubServer.server.port()}/v2/app/updates"; method = Request.Method.POST } }
        var answers = 0
        configs.forEach {
            HttpReqQueue.getInstance(AppState.app).newRequest(AppState.app, it, object : HttpQueueRequestCallback {
                override fun onSuccess(response: String) { answers++ }
                override fun onFailed(failed: EnumFailedType, exception: Exception) { answers++ }
            })
        }
        // The count reaches 3 only if each request reaches one of its callbacks.
        StubServer.idleUntil { answers == 3 }
    }
}
