/*
 * Exercises the HTTP load-balancing proxy end to end against local JDK HttpServer instances. Each
 * server answers with its own port followed by the request path, so a response shows which backend
 * served it. Requests name a group as the URL host and go through an Apache client wrapped once
 * per test instance or through OkHttp calls wrapped per request. All tests share one singleton
 * balancer, so each test registers its own group name.
 */
package com.zalvadex.loadbalancer.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zalvadex.loadbalancer.LoadBalancerConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoadBalancerHttpClientProxyTest {

    private static final LoadBalancerHttpClientProxy BALANCER = LoadBalancerHttpClientProxy.getInstance();

    private final HttpClient apache = BALANCER.createApacheProxy(HttpClients.createDefault());

    private final OkHttpClient okHttpClient = new OkHttpClient();

    @BeforeAll
    static void configureAndWarmUp() throws Exception {
        LoadBalancerConfig config = new LoadBalancerConfig();
        // Shortens the interval from the 5000 ms default so the one-second sleep in the recovery
        // test spans several check intervals.
        config.setCheckInterval(200);
        BALANCER.setLoadBalancerConfig(config);
        HttpServer server = start(0, 0);
        BALANCER.addServers("warm-up", address(server));
        LoadBalancerHttpClientProxyTest test = new LoadBalancerHttpClientProxyTest();
        test.apacheGet("http://warm-up/");
        test.okHttpGet("http://warm-up/");
        server.stop(0);
    }

    private static HttpServer start(int port, long sleepMillis) throws IOException {
        // Port 0 lets the system choose a free port; the recovery test passes a real port to
        // restart on the same address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                // Per-request delay, used to make one backend slow.
                Thread.sleep(sleepMillis);
            } catch (InterruptedException ignored) {
            }
            // The body is the server's port followed by the path, e.g. "54321/path", which the
            // assertions compare against.
            byte[] body = (exchange.getLocalAddress().getPort() + exchange.getRequestURI().getPath()).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String address(HttpServer server) {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private String apacheGet(String url) throws IOException {
        return EntityUtils.toString(apache.execute(new HttpGet(url)).getEntity());
    }

    private String okHttpGet(String url) throws IOException {
        Call call = okHttpClient.newCall(new Request.Builder().url(url).build());
        try (Response response = BALANCER.createOkHttpProxy(call).execute()) {
            return response.body().string();
        }
    }

    @Test
    void apacheProxySpreadsRequestsOverTheGroup() throws Exception {
        HttpServer one = start(0, 0);
        HttpServer two = start(0, 0);
        BALANCER.addServers("apache", address(one), address(two));
        Set<String> answers = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            answers.add(apacheGet("http://apache/path"));
        }
        // Expects each of the two backends to have answered at least once across the twenty
        // requests.
        assertEquals(Set.of(one.getAddress().getPort() + "/path", two.getAddress().getPort() + "/path"), answers);
        one.stop(0);
        two.stop(0);
    }

    @Test
    void okHttpProxyUsesTheGeneratedGroupName() throws Exception {
        HttpServer server = start(0, 0);
        // The returned group name is used directly as the URL host.
        String groupName = BALANCER.addServersWithNoGroupName(address(server));
        assertEquals(server.getAddress().getPort() + "/ok", okHttpGet("http://" + groupName + "/ok"));
        server.stop(0);
    }

    @Test
    void failedServerIsTakenOutUntilNoneIsLeft() throws Exception {
        HttpServer stopped = start(0, 0);
        HttpServer running = start(0, 0);
        BALANCER.addServers("failover", address(stopped), address(running));
        // Stopped only after registration, so the group still lists it when requests start.
        stopped.stop(0);
        for (int i = 0; i < 5; i++) {
            // All five requests must be answered by the running server.
            assertEquals(running.getAddress().getPort() + "/x", apacheGet("http://failover/x"));
        }
        running.stop(0);
        // With both servers down the call must fail with IllegalStateException, and so must a
        // request to a group that was never registered.
        assertThrows(IllegalStateException.class, () -> apacheGet("http://failover/x"));
        assertThrows(IllegalStateException.class, () -> okHttpGet("http://unknown/x"));
    }

    @Test
    void takenOutServerIsPutBackWhenItAnswersAgain() throws Exception {
        HttpServer server = start(0, 0);
        int port = server.getAddress().getPort();
        BALANCER.addServers("recovery", address(server));
        server.stop(0);
        assertThrows(IllegalStateException.class, () -> okHttpGet("http://recovery/back"));
        // Restarts on the same port so the address the balancer holds answers again.
        server = start(port, 0);
        // One second covers five 200 ms check intervals before the server is expected back.
        Thread.sleep(1000);
        assertEquals(port + "/back", okHttpGet("http://recovery/back"));
        server.stop(0);
    }

    @Test
    void slowServerGetsFewerRequests() throws Exception {
        HttpServer fast = start(0, 0);
        // Each request to this server takes at least 150 ms, while the fast one answers at once.
        HttpServer slow = start(0, 150);
        BALANCER.addServers("weighting", address(fast), address(slow));
        int slowAnswers = 0;
        for (int i = 0; i < 30; i++) {
            if (apacheGet("http://weighting/").startsWith(slow.getAddress().getPort() + "/")) {
                slowAnswers++;
            }
        }
        // Fewer than 8 of 30 is well below the roughly 15 an even split would give.
        assertTrue(slowAnswers < 8, "slow server answered " + slowAnswers + " of 30");
        fast.stop(0);
        slow.stop(0);
    }
}
