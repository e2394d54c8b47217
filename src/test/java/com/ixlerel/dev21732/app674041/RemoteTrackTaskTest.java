/*
 * Tests of RemoteTrackTask, which takes a stream URL, fetches the station's status page from the
 * LocalWeb rule and reports a parsed ItemResult, or an error code followed by the empty result, to
 * a LoadListener. Results and errors are recorded in one list in call order; an error is recorded
 * as the URL and code joined by a space. The tests show both a stream path and the bare root on
 * the same host and port leading to the status page at 7.html.
 */
package com.ixlerel.dev21732.app674041;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteTrackTaskTest {

    private static final String STATUS_PAGE = "http://radio.example.com:8000/7.html";

    @Rule
    public final LocalWeb web = new LocalWeb();

    private final List<Object> calls = new ArrayList<>();

    /**
     * execute runs the task off the main thread, get waits for it to finish, and idling the main
     * looper then runs listener calls queued there.
     */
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
        // Fields are read in order as current listeners, status, peak, maximum, unique listeners
        // and bitrate; everything after the sixth comma is the song title, which keeps its own
        // comma.
        web.put(STATUS_PAGE, "text/html", "<html><body>12,1,40,100,25,128,Artist - Song, live</body></html>");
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
        web.put(STATUS_PAGE, "text/html", "<html><body>Welcome</body></html>");
        run("http://radio.example.com:8000/");
        // A page with no status line gives error -3, followed by the shared empty result.
        assertEquals("http://radio.example.com:8000/ -3", calls.get(0));
        assertSame(ItemResult.empty(), calls.get(1));
    }

    @Test
    public void anUnreadablePageIsErrorOne() throws Exception {
        // Nothing is served at the status page, so the fetch fails with error -1.
        run("http://radio.example.com:8000/");
        assertEquals("http://radio.example.com:8000/ -1", calls.get(0));
        assertSame(ItemResult.empty(), calls.get(1));
    }
}
