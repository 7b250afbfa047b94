package com.mitera.kassa.lite.app.logging.logger;

import com.mitera.kassa.lite.app.logging.AndroidLogger;
import com.mitera.kassa.lite.app.logging.LogEvent;
import com.mitera.kassa.lite.app.logging.LogLevel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends one line per event to the log file, e.g.
 * "2024-05-01 12:30:00.123 INFO com.mitera.kassa.lite.app.App: message". A throwable is added
 * to the same line. Without a file (App.getLogFile may return null) nothing is written.
 */
public class FileLogger implements AndroidLogger {

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private final File file;

    public FileLogger(final File file) {
        this.file = file;
    }

    @Override
    public synchronized void log(final LogLevel level, final LogEvent event) {
        if (file == null) {
            return;
        }

        final StringBuilder line = new StringBuilder()
                .append(new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date(event.getTimeMs())))
                .append(' ').append(level)
                .append(' ').append(event.getLoggerName())
                .append(": ").append(event.getMessage());
        if (event.getThrowable() != null) {
            line.append(" | ").append(event.getThrowable());
        }
        line.append('\n');

        // A failed write is dropped: logging it would come back here.
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(line.toString());
        } catch (IOException ignored) {
        }
    }

}
