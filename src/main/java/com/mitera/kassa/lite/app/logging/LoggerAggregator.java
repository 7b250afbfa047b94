package com.mitera.kassa.lite.app.logging;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes every event to each added logger, in the order they were added.
 */
public class LoggerAggregator implements AndroidLogger {

    private final List<AndroidLogger> loggers = new ArrayList<>();

    public LoggerAggregator add(final AndroidLogger logger) {
        loggers.add(logger);
        return this;
    }

    @Override
    public void log(final LogLevel level, final LogEvent event) {
        for (AndroidLogger logger : loggers) {
            logger.log(level, event);
        }
    }

}
