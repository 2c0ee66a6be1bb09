/*
 * One step in a call chain; calling proceed on the given point continues it.
 */
package com.zalvadex.plugin;

public interface Interceptor {

    Object proceed(ProceedPoint proceedPoint) throws Throwable;
}
