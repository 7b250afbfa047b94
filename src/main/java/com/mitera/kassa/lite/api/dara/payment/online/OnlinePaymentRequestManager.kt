/*
 * Sends an online payment as a POST to the endpoint's /v2/sale path through the shared HTTP queue,
 * keeps a history record of it in the Chronicler and turns the server reply into a charged Coin or
 * a failure for the caller. makeRequest builds the config with buildConfig, marks the history
 * object IN_PROGRESS, then queues the request with an anonymous callback. That callback parses the
 * body as JSON, moves the same history object to SUCCESS, SERVER_ERROR or CONNECTION_ERROR, and
 * forwards the outcome to the RequestCallback. Unreadable replies and a status other than ok go to
 * onFailed, while transport failures go to onError. The returned HttpRequest only carries the
 * payload and config id, since the result arrives later through the callback.
 */
package com.mitera.kassa.lite.api.dara.payment.online

import android.content.Context
import com.android.volley.Request
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.api.Shop
import com.mitera.kassa.lite.api.finance.Coin
import com.mitera.kassa.lite.api.finance.currency.Currency
import com.mitera.kassa.lite.api.server.response.ApiResponse
import com.mitera.kassa.lite.app.App
import com.mitera.kassa.lite.dara.history.chronicler.ChronicleObject
import com.mitera.kassa.lite.dara.history.chronicler.Chronicler
import com.mitera.kassa.lite.dara.history.chronicler.`object`.OnlinePaymentM2ChrObj
import com.mitera.kassa.lite.network.request.EnumFailedType
import com.mitera.kassa.lite.network.request.ReqBadResponse
import com.mitera.kassa.lite.network.request.ReqBadResponse.BasicType
import com.mitera.kassa.lite.network.request.SimpleHTMLParser
import com.mitera.kassa.lite.network.request.HttpRequest
import com.mitera.kassa.lite.network.request.manager.RequestCallback
import com.mitera.kassa.lite.network.request.manager.RequestManager
import com.mitera.kassa.lite.network.request.queue.HttpQueueRequestCallback
import com.mitera.kassa.lite.network.request.queue.HttpReqQueue
import com.mitera.kassa.lite.network.request.queue.HttpRequestConfig
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class OnlinePaymentRequestManager private constructor(): RequestManager<DaraOnlinePayment, Coin>() {
	
	companion object {
		/**
		 * Single shared instance, created by the first getInstance call and reused after that.
		 */
		private var requestManager: OnlinePaymentRequestManager? = null
		private val LOGGER: Logger = LoggerFactory.getLogger(OnlinePaymentRequestManager::class.java)
		
		@JvmStatic
		fun getInstance(): OnlinePaymentRequestManager {
			if (requestManager == null)
				requestManager = OnlinePaymentRequestManager()
			
			return requestManager!!
		}
	}
	
	/**
	 * Reported instead of StatusNotOk when the server's error description has id 2, so callers can
	 * tell this case apart from other refusals.
	 */
	enum class BadType: EnumFailedType {
		WrongSmsCode
	}
	
	override fun makeRequest(context: Context, allowToUseOfflineStorage: Boolean, requestData: DaraOnlinePayment, callback: RequestCallback<in Coin>): HttpRequest<DaraOnlinePayment> {
		val httpReqConfig = buildConfig(context, requestData)
		val httpRequest   = HttpRequest<DaraOnlinePayment>(requestData, httpReqConfig.id)
		val chrObj        = OnlinePaymentM2ChrObj(requestData)
		// The record is stored before the request is queued, so the history holds an entry even
		// while no reply has arrived; every branch below updates this same chrObj.
		Chronicler.getInstance(context).addOrUpdate(chrObj, ChronicleObject.State.IN_PROGRESS)
		
		val reqQueueCallback = object: HttpQueueRequestCallback {
	
			override fun onSuccess(result: String) {
				val json: JSONObject
				// A body that cannot become JSON ends here with JsonParseEx; the return keeps the
				// next block from reading json, which is unassigned on this path.
				try {
					json = SimpleHTMLParser.stringToJson(result)
				} catch (e: JSONException) {
					LOGGER.warn("DARA-Payment failed, bad server Json response: $result")
					val msg = App.getRes().getString(R.string.online_payment_chronicle_msg_server_error_1)
					chrObj.errorStatusMessage = msg
					Chronicler.getInstance(context).addOrUpdate(chrObj, ChronicleObject.State.SERVER_ERROR)
					
					val badResponseMsg = App.getRes().getString(R.string.online_payment_msg_server_error_1)
					val response       = ReqBadResponse(BasicType.JsonParseEx, badResponseMsg)
					callback.onFailed(response);
					return;
				}
		
				try {
					// The status is lowercased, so "OK" and "Ok" both count as success; a missing
					// status key throws JSONException and lands in the DataJsonParseEx branch
					// below.
					val status = json["status"].toString().lowercase()
					if (status == "ok")  {
						// Any missing level of data.transaction.charged throws JSONException, so a
						// reply with status ok but incomplete data is still recorded as a server
						// error and reported through onFailed.
						val chargedJson = json.getJSONObject("data").getJSONObject("transaction").getJSONObject("charged")
						val charged = Coin(
							amount = chargedJson.getDouble("amount"),
							currency = Currency(chargedJson.getString("currency"))
						)
						chrObj.chargedResult = charged
						// The history is marked SUCCESS before the optional balance is read, so a
						// bad balance value cannot undo a completed charge.
						Chronicler.getInstance(context).addOrUpdate(chrObj, ChronicleObject.State.SUCCESS)
	
						// balanceState is optional; if it is missing or not numeric, the shop
						// balance stays unchanged and the payment still succeeds.
						try {
							val balanceState = json.getJSONObject("data").getDouble("balanceState")
							Shop.getInstance().updateBonusBalanceState(balanceState)
						} catch (e: JSONException) {
							// suppress
						}
						
						callback.onSuccess(charged)
					}
					else {
						val apiMsg = ApiResponse.Error(json)
						// The non-dev description goes to the log, while the default description
						// is the one shown to the user.
						LOGGER.info("DARA-Payment failed: " + apiMsg.getDescription(dev = false).text)
						val messageDescription = apiMsg.getDescription()
						
						// The user-facing text is the template string, a space and the server
						// description, and the same text is stored in both the history record and
						// the bad response.
						val message = App.getRes().getString(R.string.online_payment_msg_template) + ' ' + messageDescription.text
						chrObj.errorStatusMessage = message
						Chronicler.getInstance(context).addOrUpdate(chrObj, ChronicleObject.State.SERVER_ERROR)
						
						val error = if (messageDescription.id == 2) BadType.WrongSmsCode else BasicType.StatusNotOk
						val badResponse = ReqBadResponse(error, message)
						callback.onFailed(badResponse);
					}
					
				} catch (e: JSONException) {
					LOGGER.warn("DARA-Payment failed, cannot parse server Json response: $result")
					val msg = App.getRes().getString(R.string.online_payment_chronicle_msg_server_error_2)
					chrObj.errorStatusMessage = msg
					Chronicler.getInstance(context).addOrUpdate(chrObj, ChronicleObject.State.SERVER_ERROR)
					
					val badResponseMsg = App.getRes().getString(R.string.online_payment_msg_server_error_2)
					val response       = ReqBadResponse(BasicType.DataJsonParseEx, badResponseMsg)
					callback.onFailed(response);
				}
			}
	
			// Transport-level failures from the queue: the history record becomes CONNECTION_ERROR
			// and the caller gets onError, not onFailed.
			override fun onFailed(failed: EnumFailedType, ex: java.lang.Exception) {
				LOGGER.info("DARA-Payment failed [${failed}]: ${ex.localizedMessage}")
				Chronicler.getInstance(context).addOrUpdate(chrObj, ChronicleObject.State.CONNECTION_ERROR)
				
				// Only three failure kinds have their own message; every other kind, such as a
				// non-500 HTTP error, falls back to the generic volley message.
				val errorMessage = when {
					failed == HttpQueueRequestCallback.Failed.NO_CONNECTION      -> App.getRes().getString(R.string.online_payment_msg_server_error_no_connection)
					failed == HttpQueueRequestCallback.Failed.INTERNAL_SERVER_ERROR -> App.getRes().getString(R.string.online_payment_msg_server_error_response_status_500)
					failed == HttpQueueRequestCallback.Failed.REQUEST_TIMEOUT    -> App.getRes().getString(R.string.online_payment_msg_server_error_timeout)
					else -> App.getRes().getString(R.string.online_payment_msg_server_error_volley)
				}
				
				val response = ReqBadResponse(failed, errorMessage)
				callback.onError(response)
			}
			
		}
		
		HttpReqQueue.getInstance(context).newRequest(context, httpReqConfig, reqQueueCallback)
		
		return httpRequest
	}
	
	/**
	 * Builds a POST to the app's current endpoint with the API user agent; retriesNumber is not
	 * set here.
	 */
	override fun buildConfig(context: Context, requestable: DaraOnlinePayment): HttpRequestConfig {
		val config = HttpRequestConfig(requestable)
		config.url       = "${App.getEndpoint()}/v2/sale"
		config.method    = Request.Method.POST
		config.userAgent = HttpRequestConfig.daraApiUserAgent(context)
		
		return config
	}
}
