/*
 * Turns a raw HTTP response body from the request queue into an ApiResponse by parsing it as XML
 * and reading its status element. An OK status yields ApiResponse.Ok. Any other status yields an
 * Error filled from the message element and the status element's code attribute. Any exception
 * thrown inside the try block is reported as XML_PARSE, and queue failures pass straight through.
 */
package com.mitera.kassa.lite.network.request.adapter.api.xml

import com.mitera.kassa.lite.api.server.response.ApiResponse
import com.mitera.kassa.lite.network.request.EnumFailedType
import com.mitera.kassa.lite.network.request.SimpleHTMLParser
import com.mitera.kassa.lite.network.request.queue.HttpQueueRequestCallback

class ApiXmlRequestAdapter(private val callback: ApiXmlReqAdapterCallback): HttpQueueRequestCallback
{
    override fun onSuccess(response: String) { try {
        val xmlResponse         = SimpleHTMLParser.xmlToDom(response)
        // NodeList.item returns null when no status element exists, so the next line then throws
        // and the catch below reports XML_PARSE.
        val xmlStatusNode       = xmlResponse.getElementsByTagName("status").item(0)
        // The trim drops spaces and control characters, so " OK\n" reaches parseStatus as "ok".
        val responseStatus      = ApiResponse.parseStatus(xmlStatusNode.textContent.trim { it <= ' ' }.toLowerCase())
        if (responseStatus == ApiResponse.Status.OK) callback.onApiReqComplete(ApiResponse.Ok())
        else { val errorResponse = ApiResponse.Error()
            errorResponse.message = xmlResponse.getElementsByTagName("message").item(0).textContent.trim { it <= ' ' }
            errorResponse.code    = xmlStatusNode.attributes.getNamedItem("code").nodeValue.trim { it <= ' ' }.toInt()
            callback.onApiReqComplete(errorResponse) }
    } catch (e: Exception) { callback.onReqFailed(ApiXmlReqAdapterCallback.Failed.XML_PARSE, e) } }

    override fun onFailed(failed: EnumFailedType, exception: Exception) { callback.onReqFailed(failed, exception) }
}
