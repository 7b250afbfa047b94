/*
 * Sends the SMS-code confirmation for a buyer registration to the server and turns the outcome
 * into a user-facing message for the caller. makeRequest builds a POST config, queues it on the
 * shared HttpReqQueue and returns at once with a handle carrying the config id, while the result
 * arrives later through the callback. A reply whose status is "ok" yields a success text, any
 * other status or unreadable JSON goes to onFailed, and transport failures go to onError with a
 * message chosen by failure kind. Instances come only from the lazily created singleton.
 */
package com.mitera.kassa.lite.api.dara.register.confirm

import android.content.Context
import com.android.volley.Request
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.api.server.response.ApiResponse
import com.mitera.kassa.lite.app.App
import com.mitera.kassa.lite.network.request.EnumFailedType
import com.mitera.kassa.lite.network.request.HttpRequest
import com.mitera.kassa.lite.network.request.ReqBadResponse
import com.mitera.kassa.lite.network.request.SimpleHTMLParser
import com.mitera.kassa.lite.network.request.manager.RequestCallback
import com.mitera.kassa.lite.network.request.manager.RequestManager
import com.mitera.kassa.lite.network.request.queue.HttpQueueRequestCallback
import com.mitera.kassa.lite.network.request.queue.HttpReqQueue
import com.mitera.kassa.lite.network.request.queue.HttpRequestConfig
import kotlin.jvm.JvmStatic
import org.json.JSONException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class RegConfirmRequestManager private constructor(): RequestManager<RegConfirmData, String>() {
    override fun makeRequest(
        context: Context,
        allowToUseOfflineStorage: Boolean,
        regConfirmData: RegConfirmData,
        callback: RequestCallback<in String>
    ): HttpRequest<RegConfirmData> {
        // The same config is used for queuing and for the returned handle, so the handle's id
        // matches the queued request.
        val config = buildConfig(context, regConfirmData)

        HttpReqQueue.getInstance(context).newRequest(context, config, object : HttpQueueRequestCallback {
            override fun onSuccess(response: String) {
                try {
                    // A JSONException here means the body could not be parsed at all and is
                    // handled by the outer catch.
                    val json = SimpleHTMLParser.stringToJson(response)
                    try {
                        // Lowercasing lets both "OK" and "ok" count as success, and a
                        // JSONException while reading the status or building the error lands in
                        // the inner catch.
                        when (json.get("status").toString().toLowerCase()) {
                            "ok" -> {
                                callback.onSuccess(
                                    App.getRes().getString(R.string.buyer_register_confirm_msg_success)
                                )
                            }
                            else -> {
                                val error = ApiResponse.Error(json)
                                LOGGER.info("Buyer registration has been failed: ${error.getDescription(true).text}")

                                // The long message prefixes the server's description with a
                                // localized template, while shortMessage keeps only the
                                // description.
                                val badResponse = ReqBadResponse(
                                    ReqBadResponse.BasicType.StatusNotOk,
                                    App.getRes().getString(R.string.buyer_register_confirm_msg_server_error_template) + " " + error.getDescription().text
                                )
                                badResponse.shortMessage = error.getDescription().text
                                callback.onFailed(badResponse)
                            }
                        }
                    } catch (e: JSONException) {
                        // JSON that parsed but lacks readable content is reported as
                        // DataJsonParseEx, kept apart from JsonParseEx for a body that failed to
                        // parse.
                        LOGGER.warn("Buyer registration failed, cannot parse server Json response: $response")
                        callback.onFailed(
                            ReqBadResponse(
                                ReqBadResponse.BasicType.DataJsonParseEx,
                                App.getRes().getString(R.string.buyer_register_confirm_msg_server_error_2)
                            )
                        )
                    }
                } catch (e: JSONException) {
                    LOGGER.warn("Buyer registration failed, bad server Json response: $response")
                    callback.onFailed(
                        ReqBadResponse(
                            ReqBadResponse.BasicType.JsonParseEx,
                            App.getRes().getString(R.string.buyer_register_confirm_msg_server_error_1)
                        )
                    )

                }
            }

            override fun onFailed(failed: EnumFailedType, exception: Exception) {
                LOGGER.info("Buyer registration confirm failed [${failed}]: ${exception.localizedMessage}")
                // NO_CONNECTION and INTERNAL_SERVER_ERROR get their own texts, and every other
                // failure kind shares the generic message.
                val msgResId = when(failed) {
                    HttpQueueRequestCallback.Failed.NO_CONNECTION -> {
                        R.string.buyer_register_confirm_msg_server_error_no_connection
                    }
                    HttpQueueRequestCallback.Failed.INTERNAL_SERVER_ERROR -> {
                        R.string.buyer_register_confirm_msg_server_error_response_status_500
                    }
                    else -> {
                        R.string.buyer_register_confirm_msg_server_error_volley
                    }
                }

                // Transport problems are reported through onError, while server-side rejections
                // above go through onFailed, so callers can tell them apart.
                callback.onError(
                    ReqBadResponse(
                        failed,
                        App.getRes().getString(msgResId)
                    )
                )
            }

        })

        return HttpRequest(regConfirmData, config.id)
    }

    override fun buildConfig(context: Context, regConfirmData: RegConfirmData): HttpRequestConfig {
        val config = HttpRequestConfig(regConfirmData)
        // The path is appended directly to App.getEndpoint(), so an endpoint ending in a slash
        // would give a double slash.
        config.url = App.getEndpoint() + "/v2/confirm"
        config.method = Request.Method.POST
        config.userAgent = HttpRequestConfig.daraApiUserAgent(context)
        return config
    }

    companion object {
        private var requestManager: RegConfirmRequestManager? = null
        val LOGGER: Logger = LoggerFactory.getLogger(RegConfirmRequestManager::class.java)

        @JvmStatic
        fun getInstance(): RegConfirmRequestManager {
            // The instance is created on the first call and reused by every later call.
            if (requestManager == null)
                requestManager = RegConfirmRequestManager()

            // The field was just assigned if it was null, so the throw only satisfies the nullable
            // type.
            return requestManager ?: throw NullPointerException()
        }
    }
}
