/*
 * Logging abstraction with a warning level and an error level that carries a throwable.
 */
package com.zalvadex.common.adapter.logging;

public interface LoggerAdapter {

    void warn(String message);

    void error(String message, Throwable throwable);
}
