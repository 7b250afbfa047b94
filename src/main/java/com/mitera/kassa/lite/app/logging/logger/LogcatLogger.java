/*
 * Sends each LogEvent to the Android log at the matching priority, tagged with the part of the
 * logger name after its last dot. Message and throwable go unchanged to the Log method of that
 * level.
 */
package com.mitera.kassa.lite.app.logging.logger;

import android.util.Log;

import com.mitera.kassa.lite.app.logging.AndroidLogger;
import com.mitera.kassa.lite.app.logging.LogEvent;
import com.mitera.kassa.lite.app.logging.LogLevel;

/**
 * Writes events to logcat. The tag is the simple class name of the logger, e.g. "App" for
 * "com.mitera.kassa.lite.app.App".
 */
public class LogcatLogger implements AndroidLogger {

    @Override
    public void log(final LogLevel level, final LogEvent event) {
        final String name = event.getLoggerName();
        // lastIndexOf returns -1 for a name without a dot, so the whole name becomes the tag.
        final String tag = name.substring(name.lastIndexOf('.') + 1);
        final String message = event.getMessage();
        final Throwable throwable = event.getThrowable();
        // A level without a case here is not written.
        switch (level) {
            case DEBUG:
                Log.d(tag, message, throwable);
                break;
            case INFO:
                Log.i(tag, message, throwable);
                break;
            case WARN:
                Log.w(tag, message, throwable);
                break;
            case ERROR:
                Log.e(tag, message, throwable);
                break;
        }
    }

}
