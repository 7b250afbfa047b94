/*
 * Contract for a log sink that receives each event with its severity.
 */
package com.mitera.kassa.lite.app.logging;

public interface AndroidLogger {

    void log(final LogLevel level, final LogEvent event);

}
