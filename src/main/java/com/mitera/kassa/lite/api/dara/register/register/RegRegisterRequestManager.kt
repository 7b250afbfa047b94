/*
 * Registers a buyer by sending their data as a POST to the endpoint's "/v2/register" path through
 * the shared HTTP queue. The server's asynchronous reply is turned into a RegisterResponse or a
 * ReqBadResponse for the caller's RequestCallback. makeRequest builds the config through
 * buildConfig, queues it and returns an HttpRequest at once, before any reply arrives. An "ok"
 * reply becomes a success with a localized message. Unparsable JSON, a non-ok status or missing
 * data fields go to onFailed, and transport failures go to onError. Messages built from a reply
 * have "%desc%" replaced by the buyer's display login.
 */
package com.mitera.kassa.lite.api.dara.register.register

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
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.LoggerFactory
import java.util.Locale

/**
 * There is one shared instance, reached through getInstance, because the constructor is private.
 */
class RegRegisterRequestManager private constructor() : RequestManager<RegRegisterData, RegisterResponse>() {

    companion object {
        private var requestManager: RegRegisterRequestManager? = null
        private val LOGGER = LoggerFactory.getLogger(RegRegisterRequestManager::class.java)

        @JvmStatic
        fun getInstance(): RegRegisterRequestManager {
            // The instance is created on the first call and the same one is returned afterwards.
            if (requestManager == null) {
                requestManager = RegRegisterRequestManager()
            }
            return requestManager!!
        }
    }

    /**
     * This adds a failure type beyond ReqBadResponse.BasicType, so callers can tell the
     * already-sent case apart from a generic non-ok status.
     */
    enum class BadResponse : EnumFailedType {
        SmsAlreadySend
    }

    override fun makeRequest(
        context: Context,
        allowToUseOfflineStorage: Boolean,
        regRegisterData: RegRegisterData,
        callback: RequestCallback<in RegisterResponse>
    ): HttpRequest<RegRegisterData> {
        val config = buildConfig(context, regRegisterData)

        // The callback runs later, when the queue delivers a result; makeRequest does not wait for
        // it.
        HttpReqQueue.getInstance(context).newRequest(context, config, object : HttpQueueRequestCallback {
            override fun onSuccess(response: String) {
                val responseObj: JSONObject
                try {
                    // If parsing fails, the failure is reported as JsonParseEx and the return
                    // skips the status handling below.
                    responseObj = SimpleHTMLParser.stringToJson(response)
                } catch (e: JSONException) {
                    LOGGER.warn("SMS sending has been failed, bad server Json response: $response")
                    var badResponseMsg = App.getRes().getString(R.string.buyer_register_register_msg_server_error_1)
                    badResponseMsg = badResponseMsg.replace("%desc%", regRegisterData.buyer.getDisplayLogin(), false)
                    callback.onFailed(
                        ReqBadResponse(
                            ReqBadResponse.BasicType.JsonParseEx, badResponseMsg
                        )
                    )
                    return
                }

                try {
                    // The status is lowercased before the check, so "OK" and "Ok" also count as
                    // success; a missing "status" key throws and lands in the catch below.
                    val status = responseObj["status"].toString().lowercase(Locale.getDefault())

                    if (status == "ok") {
                        val dataObj = responseObj.getJSONObject("data")
                        // A missing "data" object or "new_registration" flag throws JSONException
                        // and is reported as DataJsonParseEx.
                        val isNewReg = dataObj.getBoolean("new_registration")
                        val res = RegisterResponse(isNewReg)

                        // A true flag picks the phone-registration text and false picks the card
                        // text.
                        res.msg = if (res.newRegistration) {
                            App.getRes().getString(R.string.buyer_register_register_msg_reg_phone)
                        } else {
                            App.getRes().getString(R.string.buyer_register_register_msg_reg_card)
                        }

                        res.msg = res.msg.replace("%desc%", regRegisterData.buyer.getDisplayLogin(), false)
                        callback.onSuccess(res)
                    } else {
                        // The whole reply object goes to ApiResponse.Error; the log uses
                        // getDescription(true), while the user message uses getDescription().
                        val error = ApiResponse.Error(responseObj)
                        LOGGER.info("SMS sending has been failed: " + error.getDescription(true).text)

                        val errorDesc = error.getDescription()
                        var badResponseMsg = App.getRes().getString(R.string.buyer_register_register_msg_server_error_template)
                        badResponseMsg = badResponseMsg.replace("%desc%", regRegisterData.buyer.getDisplayLogin(), false)

                        // StatusNotOk stays the type unless the error id matches below.
                        var errorType: EnumFailedType = ReqBadResponse.BasicType.StatusNotOk

                        // Error id 11: an SMS has already been sent
                        if (errorDesc.id == 11) {
                            errorType = BadResponse.SmsAlreadySend
                        }

                        // The full message is the template with the login, a space, then the
                        // server text; for example "Failed for +123" and "Limit" give "Failed for
                        // +123 Limit". shortMessage keeps only the server text.
                        badResponseMsg += " " + errorDesc.text
                        val badResponse = ReqBadResponse(errorType, badResponseMsg)
                        badResponse.shortMessage = errorDesc.text

                        callback.onFailed(badResponse)
                    }
                } catch (ex: JSONException) {
                    LOGGER.warn("SMS sending has been failed, cannot parse server Json response: $response")
                    val type = ReqBadResponse.BasicType.DataJsonParseEx
                    var badResponseMsg = App.getRes().getString(R.string.buyer_register_register_msg_server_error_2)
                    badResponseMsg = badResponseMsg.replace("%desc%", regRegisterData.buyer.getDisplayLogin(), false)
                    callback.onFailed(ReqBadResponse(type, badResponseMsg))
                }
            }

            // Transport failures are reported through onError rather than onFailed, so callers can
            // separate them from server replies.
            override fun onFailed(failed: EnumFailedType, exception: Exception) {
                LOGGER.info("SMS sending has been failed [$failed]: " + exception.localizedMessage)
                val badResponseMsg: String

                // No connection and a 500 status get their own texts, and any other failure type
                // gets the generic one.
                badResponseMsg = when (failed) {
                    HttpQueueRequestCallback.Failed.NO_CONNECTION -> {
                        App.getRes().getString(R.string.buyer_register_register_msg_server_error_no_connection)
                    }
                    HttpQueueRequestCallback.Failed.INTERNAL_SERVER_ERROR -> {
                        App.getRes().getString(R.string.buyer_register_register_msg_server_error_response_status_500)
                    }
                    else -> App.getRes().getString(R.string.buyer_register_register_msg_server_error_volley)
                }

                callback.onError(ReqBadResponse(failed, badResponseMsg))
            }
        })

        // The config id ties the returned handle to the queued request.
        return HttpRequest(regRegisterData, config.id)
    }

    /**
     * Only the URL, method and user agent are set here; the body data goes in through the
     * HttpRequestConfig constructor.
     */
    override fun buildConfig(context: Context, regRegisterData: RegRegisterData): HttpRequestConfig {
        val config = HttpRequestConfig(regRegisterData)
        config.url = App.getEndpoint() + "/v2/register"
        config.method = Request.Method.POST
        config.userAgent = HttpRequestConfig.daraApiUserAgent(context)
        return config
    }
}
