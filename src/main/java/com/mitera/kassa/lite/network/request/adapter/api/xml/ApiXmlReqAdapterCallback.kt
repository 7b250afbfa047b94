/*
 * Declares how the XML adapter reports its results: a parsed API response, or a failure type with
 * its exception, including its own XML_PARSE type.
 */
package com.mitera.kassa.lite.network.request.adapter.api.xml

import com.mitera.kassa.lite.api.server.response.ApiResponse
import com.mitera.kassa.lite.network.request.EnumFailedType

interface ApiXmlReqAdapterCallback
{
    enum class Failed: EnumFailedType { XML_PARSE }

    fun onApiReqComplete(apiResponse: ApiResponse)
    fun onReqFailed(failed: EnumFailedType, exception: Exception)
}
