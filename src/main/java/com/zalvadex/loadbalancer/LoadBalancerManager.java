/*
 * Keeps named groups of backend servers in a process-wide singleton and picks one per call,
 * favouring servers with lower recorded response times. Servers reported through
 * submitAnomalyServer go into one shared set that chooseServer skips. initialization starts a
 * single daemon thread that periodically probes those servers with a TCP connect and drops any
 * that accept from the set. A group must be filled through addSocketInfo before chooseServer can
 * return anything for it.
 */
package com.zalvadex.loadbalancer;

import com.zalvadex.loadbalancer.group.Server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

public class LoadBalancerManager {

    private static final LoadBalancerManager INSTANCE = new LoadBalancerManager();

    /**
     * Copy-on-write lists let chooseServer copy a group while addSocketInfo appends to it.
     */
    private final Map<String, List<Server>> groups = new ConcurrentHashMap<>();

    /**
     * Shared across all groups; membership is by Server identity, since Server does not override
     * equals.
     */
    private final Set<Server> anomalyServers = ConcurrentHashMap.newKeySet();

    private final AtomicBoolean started = new AtomicBoolean();

    private volatile LoadBalancerConfig loadBalancerConfig = new LoadBalancerConfig();

    public static LoadBalancerManager getInstance() {
        return INSTANCE;
    }

    public void setLoadBalancerConfig(LoadBalancerConfig loadBalancerConfig) {
        this.loadBalancerConfig = loadBalancerConfig;
    }

    public void initialization() {
        // Only the first call wins the compareAndSet and starts the checker; later calls do
        // nothing.
        if (started.compareAndSet(false, true)) {
            Thread thread = new Thread(this::checkAnomalyServers);
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void addSocketInfo(String groupName, String... serverInfo) {
        List<Server> servers = groups.computeIfAbsent(groupName, name -> new CopyOnWriteArrayList<>());
        for (String info : serverInfo) {
            int colon = info.lastIndexOf(':');
            servers.add(new Server(info.substring(0, colon), Integer.parseInt(info.substring(colon + 1))));
        }
    }

    public String addSocketInfoWithNoGroupName(String... serverInfo) {
        String groupName = UUID.randomUUID().toString();
        addSocketInfo(groupName, serverInfo);
        return groupName;
    }

    public Server chooseServer(String groupName) {
        // Works on a copy so removing anomalous servers leaves the group itself untouched; an
        // unknown group gives an empty list, no loop iterations, and a null result.
        List<Server> servers = new ArrayList<>(groups.getOrDefault(groupName, List.of()));
        servers.removeAll(anomalyServers);
        double total = 0;
        for (Server server : servers) {
            // Weight is 1/(1+time): times 0 and 3 give weights 1 and 0.25, total 1.25, so the
            // first server wins whenever the point falls below 1, which is 80% of draws.
            total += 1 / (1 + server.getResponseTime());
        }
        double point = ThreadLocalRandom.current().nextDouble() * total;
        for (Server server : servers) {
            point -= 1 / (1 + server.getResponseTime());
            if (point < 0) {
                return server;
            }
        }
        // Covers floating-point rounding that leaves the point at or just above zero after the
        // last subtraction.
        return servers.isEmpty() ? null : servers.get(servers.size() - 1);
    }

    public void saveServerResponseTime(String groupName, Server server, double ms) {
        server.setResponseTime(ms);
    }

    public void submitAnomalyServer(String groupName, Server server) {
        anomalyServers.add(server);
    }

    private void checkAnomalyServers() {
        while (true) {
            // Read every round, so a newly set config takes effect after the current sleep.
            long interval = loadBalancerConfig.getCheckInterval();
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                return;
            }
            for (Server server : anomalyServers) {
                try (Socket socket = new Socket()) {
                    // The connect timeout reuses the interval, cast to int; a successful connect
                    // is the only path that clears a server.
                    socket.connect(new InetSocketAddress(server.getHost(), server.getPort()), (int) interval);
                    anomalyServers.remove(server);
                } catch (IOException ignored) {
                }
            }
        }
    }
}
