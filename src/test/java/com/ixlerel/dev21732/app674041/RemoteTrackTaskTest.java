package com.ixlerel.dev21732.app674041;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteTrackTaskTest {

    private HttpServer server;
    private String page;
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(uri.endsWith("/7.html") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void run(String url) throws Exception {
        RemoteTrackTask task = new RemoteTrackTask(new LoadTask.LoadListener() {
            @Override
            public void onResult(ItemResult result) {
                calls.add(result);
            }

            @Override
            public void onError(String url, int code) {
                calls.add(url + " " + code);
            }
        });
        task.execute(url);
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheStatusLine() throws Exception {
        page = "<html><body>12,1,40,100,25,128,Artist - Song, live</body></html>";
        run("http://radio.example.com:8000/stream");
        ItemResult result = (ItemResult) calls.get(0);
        assertEquals(1, calls.size());
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(25, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, live", result.getSongTitle());
    }

    @Test
    public void aPageWithoutStatusLineIsErrorThree() throws Exception {
        page = "<html><body>Welcome</body></html>";
        run("http://radio.example.com:8000/");
        assertEquals("http://radio.example.com:8000/ -3", calls.get(0));
        assertSame(ItemResult.empty(), calls.get(1));
    }

    @Test
    public void anUnreadablePageIsErrorOne() throws Exception {
        page = "";
        server.removeContext("/");
        run("http://radio.example.com:8000/");
        assertEquals("http://radio.example.com:8000/ -1", calls.get(0));
        assertSame(ItemResult.empty(), calls.get(1));
    }
}
