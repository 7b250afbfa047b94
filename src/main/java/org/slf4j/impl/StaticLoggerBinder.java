package org.slf4j.impl;

import com.mitera.kassa.lite.app.logging.SLF4JLoggerAdapter;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.spi.LoggerFactoryBinder;

/**
 * SLF4J 1.7 binding: slf4j-api looks this class up by name and takes its loggers from here, so
 * every org.slf4j.LoggerFactory.getLogger(...) in the app returns an SLF4JLoggerAdapter.
 */
public class StaticLoggerBinder implements LoggerFactoryBinder {

    /**
     * The slf4j-api version this binding is written for; slf4j-api checks it when it binds.
     */
    public static String REQUESTED_API_VERSION = "1.7.16";

    private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

    private final ILoggerFactory loggerFactory = new AdapterLoggerFactory();

    private StaticLoggerBinder() {
    }

    public static StaticLoggerBinder getSingleton() {
        return SINGLETON;
    }

    @Override
    public ILoggerFactory getLoggerFactory() {
        return loggerFactory;
    }

    @Override
    public String getLoggerFactoryClassStr() {
        return AdapterLoggerFactory.class.getName();
    }

    private static class AdapterLoggerFactory implements ILoggerFactory {

        @Override
        public Logger getLogger(final String name) {
            return new SLF4JLoggerAdapter(name);
        }
    }

}
