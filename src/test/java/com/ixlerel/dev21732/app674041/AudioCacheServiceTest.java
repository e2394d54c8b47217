/*
 * Drives AudioCacheService through its start intents, with downloads served by a local HTTP
 * server. setUp points the JVM's http proxy properties at that server so the test URLs reach it,
 * and moves java.io.tmpdir to a per-test folder so cache files never outlive a test. Robolectric
 * does not run the worker services that the cache service starts. The tests therefore take
 * FileDownloader, AudioCacheSaver and AudioCacheLoader intents from the shadow application's
 * started-service queue, call onHandleIntent themselves, then idle the main looper so the results
 * posted there are delivered. Broadcasts are collected by action in broadcasts.
 */
package com.ixlerel.dev21732.app674041;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String URL = "http://example.com/music/a.mp3";
    /**
     * 20000 bytes filled from a Random seeded with 1, so every run serves the same body;
     * downloaded files are compared with it byte for byte.
     */
    private static final byte[] AUDIO = new byte[20000];

    static {
        new Random(1).nextBytes(AUDIO);
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds responses for paths under /slow after their first 100 bytes, until a test or tearDown
     * counts it down or 5 seconds pass. Counting it down in tearDown lets a held handler thread
     * finish before the server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    private HttpServer server;
    private String tmpDir;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path is answered with 200 and the full length of AUDIO. Paths ending in .html get
        // an HTML content type and all others get audio/mpeg, which lets a test check how the
        // download treats a page. The first 100 bytes are flushed before any wait so the client
        // has the start of the body while the rest is held.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 100);
                out.flush();
                if (path.startsWith("/slow"))
                    release.await(5, TimeUnit.SECONDS);
                out.write(AUDIO, 100, AUDIO.length - 100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        // With the proxy host and port set to the loopback server, plain-http requests for any
        // host go to it.
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // the cache folder is found in java.io.tmpdir (the app's cache folder on a device)
        tmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", folder.getRoot().getPath());

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{AudioCacheService.BROADCAST_DOWNLOADED_ACTION,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE_ACTION, AudioCacheService.BROADCAST_DELETED_ACTION,
                AudioCacheService.BROADCAST_SAVED_ACTION, AudioCacheService.BROADCAST_LOADED_ACTION})
            filter.addAction(action);
        // An intent matches a filter only if every one of its categories is in the filter, so
        // adding the default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = bind(Robolectric.buildService(AudioCacheService.class).create());
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a static singleton: receivers of this test must not hear the next one
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroys every service bound through bind, including any extra ones that tests created.
        for (ServiceController<AudioCacheService> controller : controllers)
            controller.destroy();
        System.setProperty("java.io.tmpdir", tmpDir);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        release.countDown();
        server.stop(0);
        // registerMap is static, so a map registered under one of the file names the tests use
        // would otherwise carry over into the next test; passing null clears each of them.
        for (String name : new String[]{"test_cache.dat", "audio_cache.dat", "Audioplayer_1586871123_1a424b419f_cache.dat"})
            AudioCacheService.registerMap(name, null);
    }

    private AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        controllers.add(controller);
        // Takes the service the way a client would, through onBind and the binder's serviceRef.
        return (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times, 10 ms apart, which is about 5 seconds. Each round idles the
        // main looper so results posted from worker threads can run, and the final assert fails if
        // the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The next service started for the class; services of other classes started before it are
     * passed over.
     */
    private Intent started(Class<?> service) {
        Intent intent;
        do {
            // getNextStartedService removes the intent from the queue, so intents for other
            // classes that are skipped here are gone for later calls.
            intent = shadowOf(app).getNextStartedService();
            assertNotNull(service.getSimpleName() + " started", intent);
        } while (!service.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private static Intent download(String url) {
        return new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url);
    }

    private void runDownload(Intent request) {
        // The downloader is built with the request and its handler is called on the test thread.
        // The idle that follows delivers what it posted to the main looper.
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        idle();
    }

    private void downloadAndRun(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        runDownload(started(FileDownloader.class));
    }

    @Test
    public void downloadStoresTheFileOnce() throws Exception {
        downloadAndRun(download(URL));
        assertTrue(service.getCacheItem(URL).cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(URL).state);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(URL)).toPath()));
        assertEquals("[" + AudioCacheService.BROADCAST_DOWNLOADED_ACTION + "]", broadcasts.toString());

        // A second request for a file that is already cached is expected to start no downloader
        // and to broadcast ALREADY_IN_CACHE instead.
        service.onStartCommand(download(URL), 0, 2);
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(AudioCacheService.BROADCAST_ALREADY_IN_CACHE_ACTION, broadcasts.get(1));
        // no transfer is left counted, so the download notification is gone
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void autoplayIntentIsSentWhenTheDownloadIsDone() {
        // The autoplay PendingIntent must not fire when the request is made, only once the
        // downloader has finished.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("PLAY"), 0);
        service.onStartCommand(download(URL).putExtra("com.ixlerel.dev21732.app674041.extra.AUTOPLAY", true)
                .putExtra("com.ixlerel.dev21732.app674041.extra.AUTOPLAY_INTENT", play), 0, 1);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        runDownload(started(FileDownloader.class));
        assertEquals("PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = "http://example.com/slow/b.mp3";
        // The downloader runs on its own thread because the /slow body is held after 100 bytes,
        // and the test waits until the entry reaches DOWNLOADING.
        service.onStartCommand(download(url), 0, 1);
        Intent request = started(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        Thread thread = new Thread(() -> downloader.onHandleIntent(request));
        thread.start();
        waitFor(() -> service.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING);

        // The cancel request starts another FileDownloader intent. That intent is handed to the
        // downloader instance that is already running, and only then is the held body released.
        // The test expects CANCELLED, with neither the final file nor the temp file left.
        service.cancelDownload(url);
        downloader.onStartCommand(started(FileDownloader.class), 0, 2);
        release.countDown();
        thread.join(5000);
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(new File(service.getTempPath(url)).exists());
    }

    @Test
    public void anHtmlPageIsRefused() {
        String url = "http://example.com/missing.html";
        // The server labels .html paths as text/html, and such a response is expected to end in
        // ERROR with no cached file.
        downloadAndRun(download(url));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() throws Exception {
        downloadAndRun(download(URL));
        File file = new File(service.getFilePath(URL));
        service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, URL), 0, 2);
        // The DELETED broadcast is not there right after onStartCommand, so the test polls for it.
        waitFor(() -> broadcasts.contains(AudioCacheService.BROADCAST_DELETED_ACTION));
        assertFalse(file.exists());
        assertFalse(service.getCacheItem(URL).cached);
        // The entry is kept after deletion but reset to READY and no longer cached.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(URL).state);
    }

    @Test
    public void saveAndLoadTheCacheFile() {
        downloadAndRun(download(URL));
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "test_cache.dat"), 0, 2);
        // The saver is run by hand with the intent the service started, and the SAVED broadcast
        // confirms the write.
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(started(AudioCacheSaver.class));
        idle();
        assertTrue(broadcasts.contains(AudioCacheService.BROADCAST_SAVED_ACTION));
        // Index 0 holds the service bound in setUp. Removing it from the list keeps tearDown from
        // destroying it a second time, and clearing its registration forces the new service to
        // read the file.
        controllers.remove(0).destroy();
        AudioCacheService.registerMap("test_cache.dat", null);

        AudioCacheService other = bind(Robolectric.buildService(AudioCacheService.class).create());
        other.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "test_cache.dat"), 0, 1);
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(started(AudioCacheLoader.class));
        idle();
        // Right after loading, the URL is expected not to count as downloaded; only after
        // selectCache picks the loaded file's map is the entry cached.
        assertFalse(other.isDownloaded(URL));
        other.selectCache("test_cache.dat");
        assertTrue(other.getCacheItem(URL).cached);
    }

    @Test
    public void aScreenMergesItsCacheFileIntoTheSharedOneWhenItBinds() throws Exception {
        // A map of capacity 8 with the URL flagged is written to the screen's own cache file in
        // the app's files folder.
        AudioCacheMap screenMap = new AudioCacheMap(8, null);
        screenMap.setFlag(URL, true);
        File screenFile = new File(app.getFilesDir(), "Audioplayer_1586871123_1a424b419f_cache.dat");
        screenMap.writeTo(screenFile);
        // only the cache service that the screen binds may hear the loader
        controllers.remove(0).destroy();

        TestHost.bindServices();
        ActivityController<Audioplayer_1586871123_1a424b419f> screen =
                Robolectric.buildActivity(Audioplayer_1586871123_1a424b419f.class).setup();
        TestHost.runStartedServices();
        // The screen's file is expected to be deleted once it has been merged, so its absence
        // marks the end of the merge. The shared audio_cache.dat map must then hold the URL as
        // cached.
        waitFor(() -> !screenFile.exists());
        assertTrue(AudioCacheService.lookupMap("audio_cache.dat").getItem(URL).cached);
        screen.pause().stop().destroy();
        TestHost.destroyServices();
    }
}
