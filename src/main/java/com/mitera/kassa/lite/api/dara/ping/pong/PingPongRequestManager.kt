/*
 * Checks seller credentials by POSTing the ping parameters to the endpoint's external.php and
 * reading the XML reply. makeRequest builds the config, wraps its callback in an
 * ApiXmlRequestAdapter, which turns the raw body into an ApiResponse, and queues the request on
 * the shared HTTP queue. An OK status yields a localized confirmation string through onSuccess.
 * Any other status yields StatusNotOk through onFailed. Transport and XML parse failures go to
 * onError. The returned HttpRequest only pairs the payload with the config id.
 */
package com.mitera.kassa.lite.api.dara.ping.pong

import android.content.Context
import com.android.volley.Request
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.api.server.response.ApiResponse
import com.mitera.kassa.lite.app.App
import com.mitera.kassa.lite.network.request.EnumFailedType
import com.mitera.kassa.lite.network.request.HttpRequest
import com.mitera.kassa.lite.network.request.ReqBadResponse
import com.mitera.kassa.lite.network.request.ReqBadResponse.BasicType
import com.mitera.kassa.lite.network.request.adapter.api.xml.ApiXmlReqAdapterCallback
import com.mitera.kassa.lite.network.request.adapter.api.xml.ApiXmlRequestAdapter
import com.mitera.kassa.lite.network.request.manager.RequestCallback
import com.mitera.kassa.lite.network.request.manager.RequestManager
import com.mitera.kassa.lite.network.request.queue.HttpQueueRequestCallback
import com.mitera.kassa.lite.network.request.queue.HttpReqQueue
import com.mitera.kassa.lite.network.request.queue.HttpRequestConfig
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class PingPongRequestManager private constructor(): RequestManager<PingPongRequestData, String>() {
	
	companion object {
		/**
		 * Single shared instance, created by the first getInstance call and reused after that.
		 */
		private var requestManager: PingPongRequestManager? = null
		private val LOGGER: Logger = LoggerFactory.getLogger(PingPongRequestManager::class.java)
		
		@JvmStatic
		fun getInstance(): PingPongRequestManager {
			if (requestManager == null)
				requestManager = PingPongRequestManager()
			
			return requestManager!!
		}
	}

	override fun makeRequest(context: Context, allowToUseOfflineStorage: Boolean, payload: PingPongRequestData, callback: RequestCallback<in String>): HttpRequest<PingPongRequestData> {
		val httpReqConfig = buildConfig(context, payload)
		
		val httpRequest = HttpRequest<PingPongRequestData>(payload, httpReqConfig.id)
		
		val reqQueueCallback = object: ApiXmlReqAdapterCallback {
			
			override fun onApiReqComplete(apiMsg: ApiResponse) {
				if (apiMsg.status == ApiResponse.Status.OK) {
					LOGGER.info("Ping-Pong response success")
					
					val message = App.getRes().getString(R.string.ping_pong_msg_key_id_ok)
					callback.onSuccess(message)
				} else {
					// Relies on every non-OK response being an ApiResponse.Error; the server's
					// description is only logged, and the user gets a fixed "key or id incorrect"
					// message.
					val apiError = apiMsg as ApiResponse.Error
					LOGGER.info("Ping-Pong response error: " + apiError.getDescription(dev = false).text)
					
					val response = ReqBadResponse(BasicType.StatusNotOk, App.getRes().getString(R.string.ping_pong_msg_key_id_incorrect))
					callback.onFailed(response)
				}
			}
			
			// Called both for queue failures and for an XML body the adapter could not parse; both
			// are reported through onError with the original failure type kept in the response.
			override fun onReqFailed(failed: EnumFailedType, ex: java.lang.Exception) {
				LOGGER.info("Ping-Pong request error[${failed}]: ${ex.localizedMessage}")
				
				// For example, a NO_CONNECTION failure gets the no-connection message, and any
				// type not listed falls back to the generic volley message.
				val errorMessage = when {
					failed == HttpQueueRequestCallback.Failed.NO_CONNECTION -> App.getRes().getString(R.string.ping_pong_msg_server_error_no_connection)
					failed == ApiXmlReqAdapterCallback.Failed.XML_PARSE -> App.getRes().getString(R.string.ping_pong_msg_server_error_response_xml_parse)
					failed == HttpQueueRequestCallback.Failed.INTERNAL_SERVER_ERROR -> App.getRes().getString(R.string.ping_pong_msg_server_error_response_status_500)
					else -> App.getRes().getString(R.string.ping_pong_msg_server_error_volley)
				}
				
				val response = ReqBadResponse(failed, errorMessage)
				callback.onError(response)
			}
			
		}
		
		// The adapter sits between the queue and reqQueueCallback, so this callback only sees
		// parsed ApiResponse objects or failure types.
		val apiAdapter = ApiXmlRequestAdapter(reqQueueCallback)
		HttpReqQueue.getInstance(context).newRequest(context, httpReqConfig, apiAdapter)
		
		return httpRequest
	}

	override fun buildConfig(context: Context, payload: PingPongRequestData): HttpRequestConfig {
		val config = HttpRequestConfig(payload)
		config.url = App.getEndpoint() + "/external.php"
		config.method = Request.Method.POST
		config.userAgent = HttpRequestConfig.daraApiUserAgent(context)
		// The queue is asked for two retries here, while the payment config leaves this field
		// unset.
		config.retriesNumber = 2
		
		return config
	}
}
