/*
 * One backend address plus a response time that weights its selection in
 * LoadBalancerManager.chooseServer.
 */
package com.zalvadex.loadbalancer.group;

public class Server {

    private String host;

    private int port;

    /**
     * Volatile so a time set on one thread is seen by chooseServer on others; it stays 0 until
     * first set.
     */
    private volatile double responseTime;

    public Server(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public double getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(double responseTime) {
        this.responseTime = responseTime;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
