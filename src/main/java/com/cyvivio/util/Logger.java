/*
 * Sends debug, info and error messages to a java.util.logging logger named com.cyvivio.util.
 */
package com.cyvivio.util;

import java.util.logging.Level;

class Logger {
    private final java.util.logging.Logger logger = java.util.logging.Logger.getLogger("com.cyvivio.util");

    public void debug(String message) {
        // FINE is below the default INFO level, so debug messages stay hidden unless that level is
        // lowered.
        logger.fine(message);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void error(String message, Throwable throwable) {
        logger.log(Level.SEVERE, message, throwable);
    }
}
