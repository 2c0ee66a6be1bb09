/*
 * Builds LoggerAdapter instances backed by java.util.logging, mapping warn to WARNING and error to
 * SEVERE with the throwable attached.
 */
package com.zalvadex.common.adapter.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggerAdapterFactory {

    public static LoggerAdapter getLogger(Class<?> type) {
        // The logger is named after the class's fully qualified name, so standard logging
        // configuration can set levels per class or package.
        Logger logger = Logger.getLogger(type.getName());
        return new LoggerAdapter() {
            @Override
            public void warn(String message) {
                logger.warning(message);
            }

            @Override
            public void error(String message, Throwable throwable) {
                logger.log(Level.SEVERE, message, throwable);
            }
        };
    }
}
