package com.ixlerel.dev21732.app674041;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A test rule: an HTTP server on the loopback address that the JVM's http proxy settings point at,
 * so that the example.com URLs of the track arrays reach it. put() serves a body at a full URL;
 * any other URL answers 404. requests lists the URLs asked for.
 */
public class LocalWeb extends ExternalResource {

    /**
     * Handlers run on server threads while tests read this list, hence a copy-on-write list.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String[]> pages = new ConcurrentHashMap<>();
    private HttpServer server;

    public void put(String url, String contentType, String body) {
        pages.put(url, new String[]{contentType, body});
    }

    @Override
    protected void before() throws Throwable {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Requests through a proxy carry the full URL, so pages are keyed by full URL.
            String url = exchange.getRequestURI().toString();
            // The URL is recorded before lookup, so 404s are listed too.
            requests.add(url);
            String[] page = pages.get(url);
            byte[] body = page == null ? new byte[0] : page[1].getBytes(StandardCharsets.UTF_8);
            if (page != null) {
                exchange.getResponseHeaders().add("Content-Type", page[0]);
            }
            // A length of -1 sends no body, and 200 sends the exact byte count.
            exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // These properties hold for the whole JVM, and after() clears them.
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @Override
    protected void after() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
