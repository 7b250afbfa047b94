/*
 * Volley string request that always decodes the body as UTF-8 and lets callers set form
 * parameters, queue priority and a User-agent header through mutable properties.
 */
package com.mitera.kassa.lite.network.request

import com.android.volley.AuthFailureError
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.UnsupportedEncodingException

class StringUTF8Request : StringRequest {

    var userAgent: String = ""
    /**
     * Volley's queue serves higher-priority requests first.
     */
    var mPriority : Request.Priority = Request.Priority.NORMAL
    var requestParams: Map<String, String> = mapOf()

    constructor(
        method: Int,
        url: String?,
        listener: Response.Listener<String>?,
        errorListener: Response.ErrorListener?
    ) : super(method, url, listener, errorListener)

    constructor(
        url: String?,
        listener: Response.Listener<String>?,
        errorListener: Response.ErrorListener?
    ) : super(url, listener, errorListener)

    /**
     * Volley encodes these as the form body for POST or PUT; an empty map sends no body.
     */
    override fun getParams(): Map<String, String> {
        return requestParams
    }

    override fun getPriority(): Request.Priority {
        return mPriority
    }

    /**
     * Ignores any charset given in Content-Type; response!! throws if Volley passes null, and the
     * cache entry is built from the response headers.
     */
    override fun parseNetworkResponse(response: NetworkResponse?): Response<String> {
        return try {
            Response.success(
                String(response!!.data, Charsets.UTF_8),
                HttpHeaderParser.parseCacheHeaders(response)
            )
        } catch (e: UnsupportedEncodingException) {
            Response.error(ParseError(e))
        }
    }


    @Throws(AuthFailureError::class)
    override fun getHeaders(): Map<String, String> {
        // A non-empty userAgent returns a map that holds only that header, so headers from the
        // superclass are dropped.
        return if (userAgent.isNotEmpty()) {
            val params: MutableMap<String, String> = HashMap()
            params["User-agent"] = userAgent
            params
        } else {
            super.getHeaders()
        }
    }

    companion object {
        private val LOGGER: Logger = LoggerFactory.getLogger(StringUTF8Request::class.java)
        private const val DEBUG_REQUESTS = false
    }
}
