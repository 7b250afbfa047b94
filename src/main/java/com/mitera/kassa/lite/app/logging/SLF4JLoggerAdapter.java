/*
 * Turns each SLF4J call into a LogEvent for one shared sink. Every level method feeds one of two
 * private log overloads: plain messages and (message, Throwable) calls go straight to the
 * three-argument one, while calls with format arguments first pass through MessageFormatter, whose
 * FormattingTuple supplies both the finished text and any throwable. All adapters read the same
 * static sink when they log, so a sink installed late also serves loggers created earlier.
 */
package com.mitera.kassa.lite.app.logging;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

/**
 * The SLF4J logger handed out by org.slf4j.impl.StaticLoggerBinder, so LoggerFactory.getLogger
 * in the sources ends here. Every message is formatted, wrapped in a LogEvent and passed to the
 * AndroidLogger set with setAndroidLogger; until one is set, messages are dropped. Android has no
 * trace level, so trace is logged as DEBUG.
 */
public class SLF4JLoggerAdapter extends MarkerIgnoringBase {

    /**
     * Static and volatile: one write from any thread is seen by every adapter on every thread
     * without locking.
     */
    private static volatile AndroidLogger androidLogger;

    /**
     * Kept in the name field inherited from the SLF4J base class; it becomes each LogEvent's
     * logger name, which LogcatLogger cuts to its last segment.
     */
    public SLF4JLoggerAdapter(final String name) {
        this.name = name;
    }

    /**
     * Replaces the sink for all adapters at once; passing null makes them drop every message
     * again.
     */
    public static void setAndroidLogger(final AndroidLogger logger) {
        androidLogger = logger;
    }

    /**
     * MessageFormatter fills each "{}" in turn, and a Throwable left over as the last argument
     * becomes the tuple's throwable instead of text; for example debug("sum {}", 5) gives "sum 5"
     * with a null throwable.
     */
    private void log(final LogLevel level, final FormattingTuple tuple) {
        log(level, tuple.getMessage(), tuple.getThrowable());
    }

    private void log(final LogLevel level, final String message, final Throwable throwable) {
        // The volatile field is read once into a local, so the null check and the call use the
        // same sink even if setAndroidLogger runs in between.
        final AndroidLogger logger = androidLogger;
        if (logger != null) {
            // A LogEvent is built only when a sink exists, and its time stamp is taken here, at
            // the moment of logging.
            logger.log(level, new LogEvent(name, message, throwable));
        }
    }

    @Override
    public boolean isTraceEnabled() {
        // Every level reports enabled, so filtering is left to the sink.
        return true;
    }

    @Override
    public void trace(String msg) {
        log(LogLevel.DEBUG, msg, null);
    }

    @Override
    public void trace(String format, Object arg) {
        log(LogLevel.DEBUG, MessageFormatter.format(format, arg));
    }

    @Override
    public void trace(String format, Object arg1, Object arg2) {
        log(LogLevel.DEBUG, MessageFormatter.format(format, arg1, arg2));
    }

    @Override
    public void trace(String format, Object... arguments) {
        // The varargs forms use arrayFormat, which treats any number of arguments the way the one-
        // and two-argument forms do.
        log(LogLevel.DEBUG, MessageFormatter.arrayFormat(format, arguments));
    }

    @Override
    public void trace(String msg, Throwable t) {
        log(LogLevel.DEBUG, msg, t);
    }

    @Override
    public boolean isDebugEnabled() {
        return true;
    }

    @Override
    public void debug(String msg) {
        log(LogLevel.DEBUG, msg, null);
    }

    @Override
    public void debug(String format, Object arg) {
        log(LogLevel.DEBUG, MessageFormatter.format(format, arg));
    }

    @Override
    public void debug(String format, Object arg1, Object arg2) {
        log(LogLevel.DEBUG, MessageFormatter.format(format, arg1, arg2));
    }

    @Override
    public void debug(String format, Object... arguments) {
        log(LogLevel.DEBUG, MessageFormatter.arrayFormat(format, arguments));
    }

    @Override
    public void debug(String msg, Throwable t) {
        log(LogLevel.DEBUG, msg, t);
    }

    @Override
    public boolean isInfoEnabled() {
        return true;
    }

    @Override
    public void info(String msg) {
        log(LogLevel.INFO, msg, null);
    }

    @Override
    public void info(String format, Object arg) {
        log(LogLevel.INFO, MessageFormatter.format(format, arg));
    }

    @Override
    public void info(String format, Object arg1, Object arg2) {
        log(LogLevel.INFO, MessageFormatter.format(format, arg1, arg2));
    }

    @Override
    public void info(String format, Object... arguments) {
        log(LogLevel.INFO, MessageFormatter.arrayFormat(format, arguments));
    }

    @Override
    public void info(String msg, Throwable t) {
        log(LogLevel.INFO, msg, t);
    }

    @Override
    public boolean isWarnEnabled() {
        return true;
    }

    @Override
    public void warn(String msg) {
        log(LogLevel.WARN, msg, null);
    }

    @Override
    public void warn(String format, Object arg) {
        log(LogLevel.WARN, MessageFormatter.format(format, arg));
    }

    @Override
    public void warn(String format, Object arg1, Object arg2) {
        log(LogLevel.WARN, MessageFormatter.format(format, arg1, arg2));
    }

    @Override
    public void warn(String format, Object... arguments) {
        log(LogLevel.WARN, MessageFormatter.arrayFormat(format, arguments));
    }

    @Override
    public void warn(String msg, Throwable t) {
        log(LogLevel.WARN, msg, t);
    }

    @Override
    public boolean isErrorEnabled() {
        return true;
    }

    @Override
    public void error(String msg) {
        log(LogLevel.ERROR, msg, null);
    }

    @Override
    public void error(String format, Object arg) {
        log(LogLevel.ERROR, MessageFormatter.format(format, arg));
    }

    @Override
    public void error(String format, Object arg1, Object arg2) {
        log(LogLevel.ERROR, MessageFormatter.format(format, arg1, arg2));
    }

    @Override
    public void error(String format, Object... arguments) {
        log(LogLevel.ERROR, MessageFormatter.arrayFormat(format, arguments));
    }

    @Override
    public void error(String msg, Throwable t) {
        // As in every (msg, Throwable) overload, the message is passed unformatted, so a "{}" in
        // it stays literal.
        log(LogLevel.ERROR, msg, t);
    }
}
