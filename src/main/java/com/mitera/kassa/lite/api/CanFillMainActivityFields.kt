/*
 * Declares getters for the buyer's display login and its Buyer.LoginType.
 */
package com.mitera.kassa.lite.api

interface CanFillMainActivityFields {
    fun getBuyerDisplayLogin(): String
    fun getBuyerLoginType(): Buyer.LoginType
}
