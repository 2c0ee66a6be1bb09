/*
 * Redirects Apache HttpClient and OkHttp calls through interceptor proxies that share a single
 * LoadBalancerManager, and lets callers register server groups and configuration on that same
 * manager. Each proxy factory builds a fresh InterceptorProxyManager with one interceptor, so
 * every wrapped client has its own chain. All of those chains still share the manager's server
 * groups and statistics.
 */
package com.zalvadex.loadbalancer.http;

import com.zalvadex.loadbalancer.LoadBalancerConfig;
import com.zalvadex.loadbalancer.LoadBalancerManager;
import com.zalvadex.loadbalancer.http.apache.ApacheHttpClientInterceptor;
import com.zalvadex.loadbalancer.http.ok3.OkHttp3ClientInterceptor;
import com.zalvadex.plugin.InterceptorProxyManager;
import com.zalvadex.plugin.proxy.ProxyType;

import okhttp3.Call;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.CloseableHttpClient;

public class LoadBalancerHttpClientProxy {


    /**
     * Eagerly created instance that getInstance returns to every caller.
     */
    private static LoadBalancerHttpClientProxy INSTANCE = new LoadBalancerHttpClientProxy();


    public static LoadBalancerHttpClientProxy getInstance() {
        return INSTANCE;
    }


    /**
     * Every interceptor created below receives this same manager, so groups added through
     * addServers are seen by all proxies.
     */
    private LoadBalancerManager loadBalancerManager = LoadBalancerManager.getInstance();


    /**
     * loadBalancerConfig config
     *
     * @param loadBalancerConfig
     */
    public void setLoadBalancerConfig(LoadBalancerConfig loadBalancerConfig) {
        loadBalancerManager.setLoadBalancerConfig(loadBalancerConfig);
    }


    /**
     * Add service method when no groupName specified
     *
     * @param serverInfo "host:port"
     * @return groupName
     */
    public String addServersWithNoGroupName(String... serverInfo) {
        // initialization runs before every add, so registering servers does not depend on a
        // separate setup call.
        loadBalancerManager.initialization();
        return loadBalancerManager.addSocketInfoWithNoGroupName(serverInfo);
    }


    /**
     * Add service method
     *
     * @param groupName  group name
     * @param serverInfo "host:port"
     */
    public void addServers(String groupName, String... serverInfo) {
        loadBalancerManager.initialization();
        loadBalancerManager.addSocketInfo(groupName, serverInfo);
    }


    /**
     * Client Apache adapter
     *
     * @param httpClient closeable httpClient
     * @return HttpClient Proxy
     */
    public HttpClient createApacheProxy(CloseableHttpClient httpClient) {
        InterceptorProxyManager proxyManager = InterceptorProxyManager.getNewInstance();
        proxyManager.setProxyTarget(ProxyType.JDK_PROXY);
        proxyManager.addInterceptor(new ApacheHttpClientInterceptor(loadBalancerManager));
        // The proxy is cast to the HttpClient interface, not CloseableHttpClient, so callers see
        // only HttpClient's methods on the result.
        return (HttpClient) proxyManager.doInterceptor(httpClient);
    }


    /**
     * Client OkHttp adapter
     *
     * @param call okHttp realCall
     * @return okHttp realCall Proxy
     */
    public Call createOkHttpProxy(Call call) {
        InterceptorProxyManager proxyManager = InterceptorProxyManager.getNewInstance();
        proxyManager.setProxyTarget(ProxyType.JDK_PROXY);
        proxyManager.addInterceptor(new OkHttp3ClientInterceptor(loadBalancerManager));
        // OkHttp's Call is an interface, so the proxy can be used wherever the caller's original
        // call was.
        return (Call) proxyManager.doInterceptor(call);
    }
}
