/*
 * Sends Apache HttpClient execute calls to a server chosen by the load balancer. proceed
 * intercepts only methods named execute and takes the first HttpRequestBase argument, whose URI
 * authority becomes the group name. loadBalancerRequest then asks the manager for a server,
 * rewrites the URI host and port in place, and runs the call. It records the call's latency, or
 * reports the server and tries again.
 */
package com.zalvadex.loadbalancer.http.apache;

import com.zalvadex.common.adapter.logging.LoggerAdapter;
import com.zalvadex.common.adapter.logging.LoggerAdapterFactory;
import com.zalvadex.common.utils.ReflectUtils;
import com.zalvadex.loadbalancer.LoadBalancerManager;
import com.zalvadex.loadbalancer.group.Server;
import com.zalvadex.plugin.Interceptor;
import com.zalvadex.plugin.ProceedPoint;

import java.lang.reflect.Method;

import org.apache.http.client.methods.HttpRequestBase;

public class ApacheHttpClientInterceptor implements Interceptor {

    private final LoggerAdapter loggerAdapter = LoggerAdapterFactory.getLogger(this.getClass());

    private LoadBalancerManager loadBalancerManager;

    public ApacheHttpClientInterceptor(LoadBalancerManager loadBalancerManager) {
        this.loadBalancerManager = loadBalancerManager;
    }


    @Override
    public Object proceed(ProceedPoint proceedPoint) throws Throwable {
        // The intercepted method and its arguments are read from ProceedPoint's fields by
        // reflection.
        Method method = ReflectUtils.getFieldValueByObject("method", proceedPoint);
        if ("execute".equals(method.getName())) {
            Object[] args = ReflectUtils.getFieldValueByObject("args", proceedPoint);
            String groupName = null;
            HttpRequestBase requestBase = null;
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof HttpRequestBase) {
                    requestBase = (HttpRequestBase) args[i];
                    groupName = requestBase.getURI().getAuthority();
                    break;
                }
            }
            // With no HttpRequestBase argument, requestBase and groupName are both passed on as
            // null.
            return loadBalancerRequest(requestBase, groupName, proceedPoint);
        } else {
            return proceedPoint.proceed();
        }
    }


    private Object loadBalancerRequest(HttpRequestBase requestBase, String groupName, ProceedPoint proceedPoint) {
        Server server = loadBalancerManager.chooseServer(groupName);
        System.out.println(server);
        if (server == null) {
            loggerAdapter.warn("Get load balancing server is null");
            throw new IllegalStateException("Get Load Balancing Service Exception");
        }
        // java.net.URI has no setters, so its fields are overwritten by reflection; the same
        // request object keeps the new target for any later attempt.
        ReflectUtils.setFieldValue(requestBase.getURI(), "host", server.getHost());
        ReflectUtils.setFieldValue(requestBase.getURI(), "port", server.getPort());
        long startTime = System.nanoTime();
        try {
            Object realVal = proceedPoint.proceed();
            // Elapsed nanoseconds become milliseconds as a double, e.g. 2,500,000 ns is saved as
            // 2.5.
            loadBalancerManager.saveServerResponseTime(groupName, server, 1.0 * (System.nanoTime() - startTime) / 1_000_000);
            return realVal;
        } catch (Throwable throwable) {
            // Any throwable marks the server as anomalous; the method then calls itself to choose
            // a server again with the same request and proceed point.
            loadBalancerManager.submitAnomalyServer(groupName, server);
            return loadBalancerRequest(requestBase, groupName, proceedPoint);
        }
    }
}
