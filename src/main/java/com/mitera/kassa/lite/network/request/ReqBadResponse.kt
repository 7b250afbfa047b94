/*
 * Describes a failed request by its failure kind and its message.
 */
package com.mitera.kassa.lite.network.request

data class ReqBadResponse(val type: EnumFailedType, val message: String)
{
    /**
     * Starts equal to message but can be changed separately; it is not a constructor property, so
     * equals, hashCode and copy ignore it.
     */
    var shortMessage : String = message

    enum class BasicType : EnumFailedType
    {
        JsonParseEx,
        DataJsonParseEx,
        ProcessError,
        StatusNotOk
    }

    override fun toString(): String {
        return "ReqBadResponse($type: '$message')"
    }
}
