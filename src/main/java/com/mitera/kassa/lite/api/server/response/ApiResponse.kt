/*
 * Models a server reply status and, for errors, builds a displayable DErr from the error JSON. The
 * status string is parsed case-insensitively into Status. Error reads a required message plus an
 * optional code and data. Its description methods, each run through a fresh
 * ApiErrorResponseInterpreter, are chained by getDescription.
 */
package com.mitera.kassa.lite.api.server.response

import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

open class ApiResponse(val status: Status) {
	/**
	 * NONE is neither OK nor ERROR, so isOk is false for it.
	 */
	constructor():this(Status.NONE)
	constructor(statusString: String):this(parseStatus(statusString))

    companion object {
        // "OK" and "ok" both parse. Any other string, including an empty one, throws
        // JSONException, the same exception type as malformed JSON.
        fun parseStatus(statusString: String): Status {
            return when(statusString.lowercase(Locale.getDefault())) {
                "ok" -> Status.OK
                "error" -> Status.ERROR
                else ->	throw JSONException("Cannot parse string $statusString as ApiResponse status")
            }
        }
    }

	open class Ok: ApiResponse(Status.OK)

	open class Error :ApiResponse {
		companion object {
			private const val DESCRIPTION_LEVELS_NUMBER = 4
		}
		/**
		 * The defaults mark absent fields: empty message, code -1 (checked as code < 0) and an
		 * empty data object.
		 */
		constructor(): super(Status.ERROR)
		var message = ""
		var code = -1
		var data = JSONObject()
		constructor(errorJson: JSONObject): this() {
			// message is required, and a missing one makes getString throw. data and code are
			// optional and keep their defaults if they are missing or of the wrong type.
			message = errorJson.getString("message")
			try {
				data = errorJson.getJSONObject("data")
			} catch (e:JSONException) {

			}

			try {
				code = errorJson.getInt("code")
			} catch (e:JSONException) {

			}
		}

		// Tries the description levels in turn until one yields a non-null result
		fun getDescription(dev:Boolean=false, descLevel: Int = 1): ApiErrorResponseInterpreter.DErr {
			// Recursion stops once descLevel passes DESCRIPTION_LEVELS_NUMBER, then returns
			// DERR_UNKNOWN with the text "unknown". Levels 2 to 4 return NULL only when message
			// is blank, code is negative or data is empty, so this fallback is reached only when
			// all three are missing.
			if (descLevel<=DESCRIPTION_LEVELS_NUMBER) {
				val interpreter = ApiErrorResponseInterpreter(this)
				var err: ApiErrorResponseInterpreter.DErr =  when (descLevel) {
					1 -> descriptionByCodeMessage(interpreter, dev)
					2 -> descriptionByMessage(interpreter, dev)
					3 -> descriptionByCode(interpreter, dev)
					4 -> descriptionByData(interpreter, dev)
					else -> ApiErrorResponseInterpreter.DErr.NULL
				}
				if (err.isNull()) {
					err = getDescription(dev, descLevel + 1)
				}
				return err
			} else {
				return ApiErrorResponseInterpreter.DErr(ApiErrorResponseInterpreter.DERR_UNKNOWN,  "unknown")
			}
		}

		/**
		 * Runs only when both code and message are present. In dev mode a match keeps its id but
		 * its text becomes, for example, "[126]: Wrong card number".
		 */
		open fun descriptionByCodeMessage(interpreter: ApiErrorResponseInterpreter, dev: Boolean): ApiErrorResponseInterpreter.DErr {
			if (code>=0 && !message.isBlank()) {
				val err = interpreter.interpretError()
				return if (!err.isNull() && dev) {
					ApiErrorResponseInterpreter.DErr(err, "[${code}]: " + message)
				} else
					err
			} else
				return ApiErrorResponseInterpreter.DErr.NULL
		}

		/**
		 * An unmatched but non-blank message is shown as-is under DERR_ORG_MESSAGE_DESCRIPTION, so
		 * this level yields NULL only for a blank message.
		 */
		open fun descriptionByMessage(interpreter: ApiErrorResponseInterpreter, dev: Boolean): ApiErrorResponseInterpreter.DErr {
			if (message.isBlank())
				return ApiErrorResponseInterpreter.DErr.NULL

			var err = interpreter.interpretError()
			if (err.isNull()) {
				err = ApiErrorResponseInterpreter.DErr(ApiErrorResponseInterpreter.DERR_ORG_MESSAGE_DESCRIPTION, message)
			} else if (dev) {
				err = ApiErrorResponseInterpreter.DErr(err, message)
			}
			return err
		}

		/**
		 * Matching here can only succeed on a code rule. An unmatched code such as 500 becomes the
		 * text "#500".
		 */
		open fun descriptionByCode(interpreter: ApiErrorResponseInterpreter, dev:Boolean): ApiErrorResponseInterpreter.DErr {
			if (code<0)
				return ApiErrorResponseInterpreter.DErr.NULL

			var err = interpreter.interpretError()
			if (err.isNull()) {
				err = ApiErrorResponseInterpreter
					.DErr(ApiErrorResponseInterpreter.DERR_ORG_CODE_DESCRIPTION, "#$code")
			}
			return err

		}

		/**
		 * Non-dev text wraps the first 33 characters of the data JSON in a fixed Russian
		 * server-error label, while dev mode shows the full JSON.
		 */
		open fun descriptionByData(interpreter: ApiErrorResponseInterpreter, dev:Boolean): ApiErrorResponseInterpreter.DErr {
			if (data.length()==0)
				return ApiErrorResponseInterpreter.DErr.NULL

			var err:ApiErrorResponseInterpreter.DErr
			if (dev) {
				err = ApiErrorResponseInterpreter.DErr(ApiErrorResponseInterpreter.DERR_JSON_DESCRIPTION, data.toString())
			} else {
				var text = "Ошибка сервера (${data.toString().take(33)})"
				err = ApiErrorResponseInterpreter.DErr(ApiErrorResponseInterpreter.DERR_JSON_DESCRIPTION, text)
			}
			return err
		}
	}

	enum class Status { NONE, OK, ERROR }

    fun isOk(): Boolean = status==Status.OK
}
