/*
 * Proxy kinds; InterceptorProxyManager.setProxyTarget stores one.
 */
package com.zalvadex.plugin.proxy;

public enum ProxyType {
    JDK_PROXY
}
