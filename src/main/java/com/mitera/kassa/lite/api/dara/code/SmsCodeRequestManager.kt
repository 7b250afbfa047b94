/*
 * Requests an SMS code for a buyer by POSTing to the endpoint's /v2/code through the HttpReqQueue
 * instance, and reports the code's lifetime in milliseconds. makeRequest cancels any request still
 * held, builds the config with buildConfig, records a new HttpRequest under the config id and
 * returns it, while the queue callback parses the reply. A body that isn't JSON, bad status/data
 * fields, or a non-ok status go to callback.onFailed. Transport failures go to callback.onError.
 */
package com.mitera.kassa.lite.api.dara.code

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
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.concurrent.TimeUnit

class SmsCodeRequestManager private constructor() : RequestManager<DaraSmsCodeData, Long>() {

	/**
	 * Most recent request built by makeRequest, which cancels it before starting the next one.
	 */
	private var request: HttpRequest<DaraSmsCodeData>? = null

	override fun makeRequest(context: Context, allowToUseOfflineStorage: Boolean, requestData: DaraSmsCodeData, callback: RequestCallback<in Long>): HttpRequest<DaraSmsCodeData> {
		request?.let{ cancelRequest(context, it) }

		LOGGER.debug("New Code request with params: $requestData")
		LOGGER.debug("Has previews request been canceled? : ${this.request != null}")
		LOGGER.debug("Stacktrace: ${Throwable().stackTrace.joinToString(separator = "\t\n")}")

		val config = buildConfig(context, requestData)
		request = HttpRequest(requestData, config.id)

		HttpReqQueue.getInstance(context).newRequest(context, config, object : HttpQueueRequestCallback {
			override fun onSuccess(response: String) {
				val jsonObject: JSONObject

				// Two separate try blocks let the log line and error type tell a body that is not
				// JSON at all (JsonParseEx) from one with a missing or mistyped status or data
				// field (DataJsonParseEx).
				try {
					jsonObject = SimpleHTMLParser.stringToJson(response)
				} catch (e: JSONException) {
					LOGGER.error("Failed to request SMS pin-code, bad server Json response 1: $response")
					callback.onFailed(ReqBadResponse(ReqBadResponse.BasicType.JsonParseEx, App.getRes().getString(R.string.sms_session_msg_server_error_1)))
					return
				}

				try {
					// The comparison ignores case, so "OK" and "Ok" both succeed, and a missing
					// status key throws JSONException into the second catch.
					val status = jsonObject["status"].toString().lowercase()
					// For example, data.valid = 300 reaches the callback as 300000.
					if (status == "ok") {
						// "valid" is given in seconds
						callback.onSuccess(
							TimeUnit.SECONDS.toMillis(jsonObject.getJSONObject("data").getLong("valid"))
						)
					} else {
						// For a server-side rejection, the user sees the template text followed by
						// the error's description, while the log gets the getDescription(true)
						// variant.
						val error = ApiResponse.Error(jsonObject)
						LOGGER.info("Failed to request SMS pin-code: ${error.getDescription(true).text}")
						callback.onFailed(
							ReqBadResponse(
								ReqBadResponse.BasicType.StatusNotOk, App.getRes().getString(R.string.sms_session_msg_server_error_template) + " " + error.getDescription().text
							)
						)
					}
				} catch (e: JSONException) {
					LOGGER.error("Failed to request SMS pin-code, bad server Json response 2: $response", e)
					callback.onFailed(ReqBadResponse(ReqBadResponse.BasicType.DataJsonParseEx, App.getRes().getString(R.string.sms_session_msg_server_error_2)))
				}
			}

			// Transport failures are reported through onError, unlike the parse and status
			// failures above, which use onFailed.
			override fun onFailed(failed: EnumFailedType, exception: Exception) {
				var message: String

				LOGGER.info("Failed to request SMS pin-code [$failed]: ${exception.localizedMessage}")
				// Only no-connection and HTTP 500 get their own text, and any other failure type
				// falls back to a generic message.
				message = when(failed) {
					HttpQueueRequestCallback.Failed.NO_CONNECTION -> App.getRes().getString(R.string.sms_session_msg_server_error_no_connection)
					HttpQueueRequestCallback.Failed.INTERNAL_SERVER_ERROR -> App.getRes().getString(R.string.sms_session_msg_server_error_response_status_500)
					else -> App.getRes().getString(R.string.sms_session_msg_server_error_volley)
				}
				callback.onError(ReqBadResponse(failed, message))
			}
		})

		return request!!
	}

	override fun buildConfig(context: Context, requestable: DaraSmsCodeData): HttpRequestConfig {
		val config = HttpRequestConfig(requestable)
		config.url = App.getEndpoint() + "/v2/code"
		config.method = Request.Method.POST
		config.userAgent = HttpRequestConfig.daraApiUserAgent(context)
		return config
	}


	companion object {

		val LOGGER: Logger = LoggerFactory.getLogger(SmsCodeRequestManager::class.java)

		private var requestManager: SmsCodeRequestManager? = null

		@JvmStatic
		fun getInstance(): SmsCodeRequestManager {
			// Created on the first call and reused afterward, so every caller of getInstance
			// shares the same request field.
			if(requestManager == null) {
				requestManager = SmsCodeRequestManager()
			}

			return requestManager!!
		}
	}
}
