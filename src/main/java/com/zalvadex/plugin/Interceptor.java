package com.zalvadex.plugin;

public interface Interceptor {

    Object proceed(ProceedPoint proceed) throws Throwable;
}
