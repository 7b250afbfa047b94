package com.mitera.kassa.lite.app.gson

/**
 * Interface to be implemented for all classes that should be able to convert to JSON.
 */
interface GsonConvertibleInterface {

    /***
     * Name of the class that implemented this interface
     */
    val className: String
}
