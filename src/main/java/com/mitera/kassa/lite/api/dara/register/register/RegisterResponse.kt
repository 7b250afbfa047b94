/*
 * Holds the outcome of a successful registration and its user-facing message.
 */
package com.mitera.kassa.lite.api.dara.register.register

class RegisterResponse(
    var newRegistration: Boolean
) {
    var msg: String = ""
}
