/*
 * Plays the network in tests: a localhost HttpServer answers every request, and a default
 * ProxySelector sends any host ending in .example.org through it as an HTTP proxy. serve registers
 * a body for a full URL, hold makes that URL's answer wait on a latch, and unknown URLs get a 404
 * with no body. close puts back the previous selector and stops the server, so each test must
 * close it.
 */
package com.solnorel.kicau25.id;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The network's part in tests: a local HTTP server that answers for the example.org hosts the
 * playlists name, reached through the default proxy selector. Unknown URLs get 404.
 */
final class FakeNetwork implements AutoCloseable {
    private final HttpServer server;
    /**
     * Captured at construction so that close can restore it.
     */
    private final ProxySelector previous = ProxySelector.getDefault();
    /**
     * Keyed by the full URL, which is the request URI a client sends to an HTTP proxy.
     */
    private final Map<String, String> pages = new ConcurrentHashMap<String, String>();
    /**
     * Latches from hold; a request for a held URL waits on its latch before it is answered.
     */
    private final Map<String, CountDownLatch> gates = new ConcurrentHashMap<String, CountDownLatch>();

    FakeNetwork() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            CountDownLatch gate = gates.get(exchange.getRequestURI().toString());
            if (gate != null) {
                try {
                    // Waits at most 10 s, then answers anyway, so a latch that is never counted
                    // down cannot hang a test.
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            String body = pages.get(exchange.getRequestURI().toString());
            byte[] bytes = body != null ? body.getBytes("UTF-8") : new byte[0];
            // -1 sends the 404 with no body; a 200 declares the exact UTF-8 byte length.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? bytes.length : -1);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The proxy address always points at this server's localhost port, whatever host the URL
        // names.
        final InetSocketAddress address = new InetSocketAddress("localhost", server.getAddress().getPort());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Any other host, or a URI without a host, connects directly.
                boolean example = uri.getHost() != null && uri.getHost().endsWith(".example.org");
                return Collections.singletonList(example ? new Proxy(Proxy.Type.HTTP, address) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /**
     * Returns this so that calls can be chained, as in serve(...).serve(...).
     */
    FakeNetwork serve(String url, String body) {
        pages.put(url, body);
        return this;
    }

    /**
     * Holds the answer for url until the returned latch is counted down.
     */
    CountDownLatch hold(String url) {
        CountDownLatch gate = new CountDownLatch(1);
        gates.put(url, gate);
        return gate;
    }

    @Override
    public void close() {
        ProxySelector.setDefault(previous);
        server.stop(0);
    }
}
