/*
 * Singleton log4j LoggerFactory, created lazily through a holder class on the first getInstance
 * call; every logger it makes is a LoggerProxy with the requested name.
 */
package com.telvofen.time.core.utils;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

public class TelvoFenLoggerFactory implements LoggerFactory {

    private TelvoFenLoggerFactory(){
    }

    public static TelvoFenLoggerFactory getInstance() {
        return LoggerFactoryHolder.sInstance;
    }

    private static class LoggerFactoryHolder {
        private final static TelvoFenLoggerFactory sInstance = new TelvoFenLoggerFactory();
    }

    @Override
    public Logger makeNewLoggerInstance(String name) {
        return new LoggerProxy(name);
    }
}
