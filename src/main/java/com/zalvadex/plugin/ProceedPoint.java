/*
 * Moves a call through an interceptor chain one step at a time: each proceed hands the interceptor
 * at index a new point one step further, and past the end invokes the method reflectively. An
 * interceptor that never calls proceed ends the call with its own result.
 */
package com.zalvadex.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class ProceedPoint {

    /**
     * Holds the object the method is finally invoked on; InterceptorProxyManager passes the
     * unproxied target, so the call does not re-enter the proxy.
     */
    private Object proxy;

    private Method method;

    private Object[] args;

    private List<Interceptor> interceptors;

    private int index;

    public ProceedPoint(Object proxy, Method method, Object[] args, List<Interceptor> interceptors, int index) {
        this.proxy = proxy;
        this.method = method;
        this.args = args;
        this.interceptors = interceptors;
        this.index = index;
    }

    public Object proceed() throws Throwable {
        if (index < interceptors.size()) {
            return interceptors.get(index).proceed(new ProceedPoint(proxy, method, args, interceptors, index + 1));
        }
        try {
            return method.invoke(proxy, args);
        } catch (InvocationTargetException e) {
            // Rethrows the target's own exception rather than the reflection wrapper.
            throw e.getTargetException();
        }
    }
}
