/*
 * Sends OkHttp call execution to a server chosen by the load balancer. proceed intercepts only
 * methods named execute. It takes the proxied RealCall, reads its original request URL and uses
 * the URL host as the group name. loadBalancerRequest clones the call for each attempt and places
 * the clone in the proceed point. It then rewrites the clone's request URL host and port by
 * reflection and runs it, recording latency, or it logs the failure, reports the server and
 * retries from the original call.
 */
package com.zalvadex.loadbalancer.http.ok3;

import com.zalvadex.common.adapter.logging.LoggerAdapter;
import com.zalvadex.common.adapter.logging.LoggerAdapterFactory;
import com.zalvadex.common.utils.ReflectUtils;
import com.zalvadex.loadbalancer.LoadBalancerManager;
import com.zalvadex.loadbalancer.group.Server;
import com.zalvadex.plugin.Interceptor;
import com.zalvadex.plugin.ProceedPoint;

import java.lang.reflect.Method;
import java.net.URL;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.internal.connection.RealCall;

public class OkHttp3ClientInterceptor implements Interceptor {

    private final LoggerAdapter loggerAdapter = LoggerAdapterFactory.getLogger(this.getClass());

    private LoadBalancerManager loadBalancerManager;

    public OkHttp3ClientInterceptor(LoadBalancerManager loadBalancerManager) {
        this.loadBalancerManager = loadBalancerManager;
    }


    @Override
    public Object proceed(ProceedPoint proceedPoint) throws Throwable {
        Method method = ReflectUtils.getFieldValueByObject("method", proceedPoint);
        if ("execute".equals(method.getName())) {
            // The proxied call comes from ProceedPoint's "proxy" field, the same field
            // loadBalancerRequest later replaces with a clone.
            RealCall realCall = ReflectUtils.getFieldValueByObject("proxy", proceedPoint);
            Request request = ReflectUtils.getFieldValueByObject("originalRequest", realCall);
            HttpUrl httpUrl = ReflectUtils.getFieldValueByObject("url", request);
            URL url = new URL(String.valueOf((Object) ReflectUtils.getFieldValueByObject("url", httpUrl)));
            return loadBalancerRequest(realCall, url.getHost(), proceedPoint);
        } else {
            return proceedPoint.proceed();
        }
    }


    private Object loadBalancerRequest(RealCall realCall, String groupName, ProceedPoint proceedPoint) {
        // An OkHttp call can be executed only once, so each attempt uses a fresh clone; storing it
        // in "proxy" makes proceed() execute the clone.
        RealCall cloneRealCall = realCall.clone();
        ReflectUtils.setFieldValue(proceedPoint, "proxy", cloneRealCall);
        Server server = loadBalancerManager.chooseServer(groupName);
        System.out.println(server);
        if (server == null) {
            loggerAdapter.warn("Get load balancing server is null");
            throw new IllegalStateException("Get Load Balancing Service Exception");
        }
        Request request = ReflectUtils.getFieldValueByObject("originalRequest", cloneRealCall);
        HttpUrl httpUrl = ReflectUtils.getFieldValueByObject("url", request);
        // HttpUrl is immutable, so host and port are written into its fields by reflection.
        ReflectUtils.setFieldValue(httpUrl, "host", server.getHost());
        ReflectUtils.setFieldValue(httpUrl, "port", server.getPort());
        long time = System.nanoTime();
        try {
            Object realVal = proceedPoint.proceed();
            // Elapsed nanoseconds become milliseconds as a double, e.g. 2,500,000 ns is saved as
            // 2.5.
            loadBalancerManager.saveServerResponseTime(groupName, server, 1.0 * (System.nanoTime() - time) / 1_000_000);
            return realVal;
        } catch (Throwable throwable) {
            loggerAdapter.error(throwable.getMessage(), throwable);
            loadBalancerManager.submitAnomalyServer(groupName, server);
            // The original realCall is passed again rather than the clone, so the next attempt
            // clones a call that has not been executed.
            return loadBalancerRequest(realCall, groupName, proceedPoint);
        }
    }

}
