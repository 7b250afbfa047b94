/*
 * Four severity levels passed with each log event, ordered DEBUG through ERROR.
 */
package com.mitera.kassa.lite.app.logging;

public enum LogLevel {

    DEBUG,

    INFO,

    WARN,

    ERROR

}
