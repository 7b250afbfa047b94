package com.mitera.kassa.lite.app.logging;

/**
 * One log record: the name of the logger that wrote it, the formatted message, the attached
 * throwable (may be null) and the time it was written.
 */
public class LogEvent {

    private final String loggerName;
    private final String message;
    private final Throwable throwable;
    private final long timeMs;

    public LogEvent(final String loggerName, final String message, final Throwable throwable) {
        this.loggerName = loggerName;
        this.message = message;
        this.throwable = throwable;
        this.timeMs = System.currentTimeMillis();
    }

    public String getLoggerName() {
        return loggerName;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public long getTimeMs() {
        return timeMs;
    }

}
