/*
 * Wraps an object in a JDK dynamic proxy whose calls pass through the registered interceptors in
 * insertion order before reaching the object. The handler reads the live interceptor list on every
 * call, so interceptors added after doInterceptor also apply to proxies already created.
 */
package com.zalvadex.plugin;

import com.zalvadex.plugin.proxy.ProxyType;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class InterceptorProxyManager {

    private final List<Interceptor> interceptors = new ArrayList<>();

    private ProxyType proxyType;

    public static InterceptorProxyManager getNewInstance() {
        return new InterceptorProxyManager();
    }

    public void setProxyTarget(ProxyType proxyType) {
        this.proxyType = proxyType;
    }

    public void addInterceptor(Interceptor interceptor) {
        interceptors.add(interceptor);
    }

    public Object doInterceptor(Object target) {
        Set<Class<?>> interfaces = new LinkedHashSet<>();
        // Gathers the interfaces each class in the chain implements directly; the set drops
        // duplicates, which Proxy.newProxyInstance rejects. The proxy exposes only these interface
        // methods, so callers must cast to an interface.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            interfaces.addAll(Arrays.asList(type.getInterfaces()));
        }
        return Proxy.newProxyInstance(target.getClass().getClassLoader(), interfaces.toArray(new Class<?>[0]),
                (proxy, method, args) -> new ProceedPoint(target, method, args, interceptors, 0).proceed());
    }
}
