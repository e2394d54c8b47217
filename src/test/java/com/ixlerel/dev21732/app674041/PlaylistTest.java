/*
 * Robolectric tests of Playlist covering track navigation under repeat and shuffle modes, the
 * expander that replaces podcast entries with episodes fetched over HTTP, and the JSON store. An
 * HTTP server bound to a loopback port serves three feed paths, and the http.proxyHost and
 * http.proxyPort properties point at it so requests to example hosts reach it by path; the
 * previous values are put back after each test. The slow path cancels the expander held in a field
 * while its request is being served.
 */
package com.ixlerel.dev21732.app674041;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Two items have enclosures, the middle one has only a link, and the channel carries an
     * author, category and title that episodes lacking their own take from it.
     */
    private static final String FEED =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n"
                    + "<channel><title>Night Talks</title><itunes:author>Ann Host</itunes:author>\n"
                    + "<itunes:category text=\"Science\"/>\n"
                    + "<image><title>Logo</title><url>http://feeds.example.com/logo.png</url></image>\n"
                    + "<item><title>Episode 2</title><description><![CDATA[<p>Second</p>]]></description>\n"
                    + "<itunes:author>Guest Bob</itunes:author>\n"
                    + "<enclosure url=\"http://media.example.com/ep2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>\n"
                    + "<item><title>Trailer page</title><link>http://feeds.example.com/trailer</link></item>\n"
                    + "<item><title>Episode 1</title><description>First</description><category>History</category>\n"
                    + "<enclosure url=\"http://media.example.com/ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>\n"
                    + "</channel></rss>\n";

    private HttpServer server;
    private String oldProxyHost;
    private String oldProxyPort;
    /**
     * Written by the test and read by the server's handler on another thread, hence volatile.
     */
    private volatile Playlist.PlaylistExpander cancelledDuringRequest;

    @Before
    public void startFeedServer() throws Exception {
        // Port 0 asks for any free port; backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/feed.xml", exchange -> respond(exchange, 200, FEED));
        server.createContext("/gone.xml", exchange -> respond(exchange, 404, "gone"));
        server.createContext("/slow.xml", exchange -> {
            cancelledDuringRequest.cancel();
            respond(exchange, 200, FEED);
        });
        server.start();
        oldProxyHost = System.getProperty("http.proxyHost");
        oldProxyPort = System.getProperty("http.proxyPort");
        // Through the proxy each request line carries the full URL, and the server matches
        // contexts by its path, so feeds.example.com/feed.xml reaches the /feed.xml handler.
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopFeedServer() {
        restore("http.proxyHost", oldProxyHost);
        restore("http.proxyPort", oldProxyPort);
        server.stop(0);
    }

    private static void restore(String key, String value) {
        // A property that was unset before the test is cleared, since System.setProperty rejects a
        // null value with NullPointerException.
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    private static void respond(HttpExchange exchange, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The content length is the UTF-8 byte count, not the character count.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Uses each file name also as the title and description; e.g. count 3 gives track0.ogg to
     * track2.ogg, all of type asset, in folder screen/playlist_0.
     */
    private static Playlist assets(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".ogg";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("screen", "screen/playlist_0")
                .expand(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = assets(3);

        // From a fresh playlist a manual next lands on the first track.
        assertEquals("track0.ogg", playlist.next(Playlist.Advance.MANUAL).location);
        playlist.setCurrentIndex(2);
        // With repeat off, an automatic next from the last track returns null and leaves the index
        // at 2.
        assertNull(playlist.next(Playlist.Advance.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertNull(playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the current track on automatic advance but a manual next still moves
        // on.
        assertEquals("track0.ogg", playlist.next(Playlist.Advance.AUTOMATIC).location);
        assertEquals("track1.ogg", playlist.next(Playlist.Advance.MANUAL).location);

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps forwards from the last track to the first and back from the first to
        // the last.
        assertEquals("track0.ogg", playlist.next(Playlist.Advance.AUTOMATIC).location);
        assertEquals("track2.ogg", playlist.previous().location);
    }

    @Test
    public void shuffledOrderStartsAtTheCurrentTrackAndPlaysEachOnce() {
        Playlist playlist = assets(10);
        Playlist sameTracks = assets(10);
        assertTrue(playlist.hasSameOrder(sameTracks));

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(4);
        playlist.shuffle();
        sameTracks.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        sameTracks.shuffle();
        // Two shuffles starting from different tracks give different orders.
        assertFalse(playlist.hasSameOrder(sameTracks));

        Set<Integer> played = new HashSet<>();
        // Nine automatic advances from track 4 visit the other nine tracks once each; the tenth
        // returns null because repeat is off.
        for (int i = 0; i < 9; i++) {
            playlist.next(Playlist.Advance.AUTOMATIC);
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(9, played.size());
        assertFalse(played.contains(4));
        assertNull(playlist.next(Playlist.Advance.AUTOMATIC));
    }

    @Test
    public void expanderPutsTheFeedEpisodesInPlaceOfThePodcastEntry() {
        Playlist playlist = new Playlist.PlaylistExpander("screen", "screen/playlist_1").expand(
                new String[]{"intro.ogg", "http://feeds.example.com/feed.xml", "http://radio.example.com/live"},
                new String[]{"Intro", "Podcast", "Radio"},
                new String[]{"", "", ""},
                new String[]{"asset", "podcast", "stream"}).build();

        // One asset, two feed episodes and one stream make 4; the trailer item, which has no
        // enclosure, is left out.
        assertEquals(4, playlist.size());
        assertEquals("Intro", playlist.getItem(0).title);
        AudioItem second = playlist.getItem(1);
        assertEquals("http://media.example.com/ep2.mp3", second.location);
        assertEquals("Episode 2", second.title);
        // The CDATA description is kept as raw markup.
        assertEquals("<p>Second</p>", second.description);
        assertEquals("Guest Bob", second.artist);
        assertEquals("Night Talks", second.album);
        assertEquals("Science", second.genre);
        assertTrue(second.isDownloadable());
        AudioItem first = playlist.getItem(2);
        assertEquals("Episode 1", first.title);
        // Episode 1 has no author of its own and takes the channel's author.
        assertEquals("Ann Host", first.artist);
        assertEquals("History", first.genre);
        assertTrue(playlist.getItem(3).type.isLiveStream());
        // The types array keeps the original entries, so slot 1 still reads podcast after
        // expansion.
        assertEquals("podcast", playlist.types[1]);
    }

    @Test
    public void unreadableFeedGivesNoPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("screen", "screen/playlist_1");
        expander.expand(new String[]{"http://feeds.example.com/gone.xml"}, new String[]{"Podcast"},
                new String[]{""}, new String[]{"podcast"});

        // A 404 feed gives no playlist without marking the expander cancelled.
        assertNull(expander.build());
        assertFalse(expander.isCancelled());
    }

    @Test
    public void cancelDuringExpandGivesNoPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("screen", "screen/playlist_1");
        // The slow.xml handler cancels this expander while the request is being served.
        cancelledDuringRequest = expander;
        expander.expand(new String[]{"intro.ogg", "http://feeds.example.com/slow.xml"},
                new String[]{"Intro", "Podcast"}, new String[]{"", ""}, new String[]{"asset", "podcast"});

        assertTrue(expander.isCancelled());
        assertNull(expander.build());
    }

    @Test
    public void storeLoadsWhatItSaved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = assets(2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.getItem(1).artist = "Someone";

        // Taken before saving so savedAt can be bounded on both sides.
        long before = System.currentTimeMillis();
        Playlist.PlaylistStore saving = new Playlist.PlaylistStore(playlist);
        saving.save(context, "screen_playlist.json");
        Playlist.PlaylistStore loading = new Playlist.PlaylistStore();
        loading.load(context, "screen_playlist.json");
        Playlist loaded = loading.toPlaylist(context);

        assertEquals(saving.savedAt, loading.savedAt);
        assertTrue(loading.savedAt >= before && loading.savedAt <= System.currentTimeMillis());
        assertTrue(loaded.hasSameOrder(playlist));
        assertTrue(loaded.isSamePlaylist(playlist));
        assertEquals("screen/playlist_0", loaded.folder);
        assertSame(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    }

    @Test
    public void loadingAMissingFileThrowsFileNotFound() throws Exception {
        try {
            new Playlist.PlaylistStore().load(RuntimeEnvironment.getApplication(), "none.json");
            fail();
        } catch (FileNotFoundException expected) {
            // the managers report NOT_FOUND
        }
    }
}
