/*
 * Holds the interval in milliseconds that LoadBalancerManager reads before each background check
 * round.
 */
package com.zalvadex.loadbalancer;

public class LoadBalancerConfig {

    private long checkInterval = 5000;

    public long getCheckInterval() {
        return checkInterval;
    }

    public void setCheckInterval(long checkInterval) {
        this.checkInterval = checkInterval;
    }
}
