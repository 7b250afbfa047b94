/*
 * Pairs a request payload with a numeric id and gives the pair value semantics: two requests are
 * equal only when both payload and id match.
 */
package com.mitera.kassa.lite.network.request

import com.mitera.kassa.lite.network.request.queue.RequestData

open class HttpRequest<T : RequestData> {

    val data: T
    var id: Long = 0

    /**
     * Copies the source's payload reference and id, so the copy equals its source.
     */
    constructor(request: HttpRequest<out T>) {
        this.data = request.data
        this.id = request.id
    }

    constructor(data: T, id: Long)
    {
        this.data = data
        this.id = id
    }

    override fun toString(): String {
        return "HttpRequest(data=$data, id=$id)"
    }

    override fun equals(other: Any?) : Boolean {
        if (this === other) return true
        if (other !is HttpRequest<*>) return false

        if (data != other.data) return false
        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        var result = data.hashCode()
        result = 31 * result + id.hashCode()
        return result
    }


}
