/*
 * Robolectric tests that launch one player screen against a fake feed served by the LocalWeb rule
 * and check how its playlist manager expands the feed, saves the playlist as JSON in the app's
 * files folder and reloads it when the file is under a day old. Most tests start the screen
 * through launchB, which binds services, sets up the activity and then runs the services it
 * started, so fetching and saving are done before any assertion. The last test drives all three
 * managers directly through their EXPAND, SAVE and LOAD intents and records their local broadcasts
 * as short strings.
 */
package com.ixlerel.dev21732.app674041;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * P prefixes action names and class names; X prefixes every extra key the managers read or
     * send.
     */
    private static final String P = "com.ixlerel.dev21732.app674041.";
    private static final String X = P + "PlaylistManager.extra.";
    /**
     * Simple name of the screen most tests launch, also the start of its playlist file name and
     * resource names.
     */
    private static final String B = "Audioplayer_1586871628_cfc20466dc";
    private static final String FEED_URL = "http://feeds.example.com/podcast.xml";
    /**
     * One day in milliseconds, 86,400,000, used as the LOAD age limit and to backdate a saved
     * file.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Rule
    public final LocalWeb web = new LocalWeb();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status = intent.getStringExtra(X + "STATUS");
            // Keeps only the text after the action's last dot, plus the STATUS extra when present,
            // e.g. an action ending ".broadcast.PLAYLIST_SAVED" with no status is recorded as
            // "PLAYLIST_SAVED".
            broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
    };

    @Before
    public void forgetReceiversOfEarlierTests() throws Exception {
        // LocalBroadcastManager holds a process-wide singleton in mInstance; clearing it by
        // reflection makes the next getInstance build a fresh one, so receivers registered in
        // earlier tests no longer get this test's broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        // Each screen goes through pause, stop and destroy before the services are destroyed.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        TestHost.destroyServices();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private Audioplayer_1586871628_cfc20466dc launchB() throws Exception {
        // Binds the services, sets up the activity from a launcher intent, then runs the work the
        // launch queued on started services, so the feed fetch or file load has finished when the
        // screen is returned.
        TestHost.bindServices();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Audioplayer_1586871628_cfc20466dc.class.getName());
        ActivityController<Audioplayer_1586871628_cfc20466dc> screen =
                Robolectric.buildActivity(Audioplayer_1586871628_cfc20466dc.class, launch).setup();
        screens.add(screen);
        TestHost.runStartedServices();
        return screen.get();
    }

    /**
     * Counts only rows laid out as children of the recycler, reading each row's text1 view.
     */
    private static List<String> rows(Audioplayer_1586871628_cfc20466dc screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    private static MenuItem refresh(Audioplayer_1586871628_cfc20466dc screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private void closeB() throws Exception {
        // Closes the earliest launched screen, runs the service work its closing started, and
        // clears recorded requests so the next assertions see only the next launch's fetches.
        screens.remove(0).pause().stop().destroy();
        TestHost.runStartedServices();
        web.requests.clear();
    }

    private void serve(String... titles) {
        StringBuilder items = new StringBuilder();
        for (String title : titles) {
            // Each title becomes an item whose enclosure file name has spaces turned to
            // underscores, e.g. "Episode 2" gives Episode_2.mp3.
            items.append("<item><title>").append(title).append("</title><enclosure url=\"http://media.example.com/")
                    .append(title.replace(' ', '_')).append(".mp3\" type=\"audio/mpeg\"/></item>");
        }
        // Replaces whatever the feed URL served before, so a later serve call changes what the
        // next fetch reads.
        web.put(FEED_URL, "application/rss+xml", "<rss version=\"2.0\"><channel>" + items + "</channel></rss>");
    }

    @Test
    public void firstLaunchExpandsTheFeedShowsItsEpisodesAndSavesThePlaylist() throws Exception {
        serve("Episode 2", "Episode 1");
        Audioplayer_1586871628_cfc20466dc screen = launchB();

        assertEquals(Arrays.asList(FEED_URL), web.requests);
        // The screen's two chime rows come first, then the feed's episodes in feed order.
        assertEquals(Arrays.asList("Low chime", "High chime", "Episode 2", "Episode 1"), rows(screen));
        Playlist.PlaylistStore saved = new Playlist.PlaylistStore();
        saved.load(app, B + "_playlist.json");
        assertTrue(saved.toPlaylist(app).hasSameOrder(Audioplayer_1586871628_cfc20466dc_PlaylistManager.getCurrentPlaylist()));
        // The refresh progress view is collapsed once expansion is over.
        assertFalse(refresh(screen).isActionViewExpanded());
    }

    @Test
    public void launchWithinADayLoadsTheSavedPlaylistWithoutReadingTheFeed() throws Exception {
        serve("Episode 1");
        launchB();
        // The feed changes before the second launch, so seeing only "Episode 1" there proves the
        // saved file was read instead of the feed.
        serve("Episode 2", "Episode 1");
        closeB();
        Audioplayer_1586871628_cfc20466dc screen = launchB();

        assertEquals(Arrays.asList(), web.requests);
        assertEquals(Arrays.asList("Low chime", "High chime", "Episode 1"), rows(screen));
    }

    @Test
    public void launchAfterADayExpandsTheFeedAgain() throws Exception {
        serve("Episode 1");
        launchB();
        closeB();
        File file = new File(app.getFilesDir(), B + "_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdates savedAt by a day and a minute, past the one-day limit, so the next launch must
        // expand the feed again.
        json.put("savedAt", System.currentTimeMillis() - DAY - 60000);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        serve("Episode 2", "Episode 1");
        Audioplayer_1586871628_cfc20466dc screen = launchB();

        assertEquals(Arrays.asList(FEED_URL), web.requests);
        assertEquals(Arrays.asList("Low chime", "High chime", "Episode 2", "Episode 1"), rows(screen));
    }

    @Test
    public void refreshShowsItsProgressWhileTheFeedIsExpanded() throws Exception {
        serve("Episode 1");
        Audioplayer_1586871628_cfc20466dc screen = launchB();
        serve("Episode 2", "Episode 1");
        MenuItem refresh = refresh(screen);

        // Selecting refresh expands its action view, which stays expanded until the started
        // service work is run.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        TestHost.runStartedServices();
        assertFalse(refresh.isActionViewExpanded());
        // One fetch from the launch and one from the refresh.
        assertEquals(Arrays.asList(FEED_URL, FEED_URL), web.requests);
        assertEquals(Arrays.asList("Low chime", "High chime", "Episode 2", "Episode 1"), rows(screen));
    }

    @Test
    public void unreadableFeedEndsInTheErrorStatusWithTheProgressHidden() throws Exception {
        // Nothing is served at the feed URL in this test, so every expansion fails.
        Audioplayer_1586871628_cfc20466dc screen = launchB();
        MenuItem refresh = refresh(screen);
        assertFalse(refresh.isActionViewExpanded());

        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        TestHost.runStartedServices();
        assertFalse(refresh.isActionViewExpanded());
        assertSame(PlaylistStatus.ERROR_EXPANDING, Audioplayer_1586871628_cfc20466dc_PlaylistManager.readStatus(screen));
        // A failed expansion leaves no playlist file behind.
        assertFalse(new File(app.getFilesDir(), B + "_playlist.json").exists());
    }

    /** A manager's statics and its screen's folder, as the screen uses them. */
    private static final class Manager {
        /**
         * Simple name of the screen, used to build intent actions, the manager class name, the
         * file name and resource names.
         */
        final String screen;
        final String folder;
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;

        Manager(String screen, int folder, Consumer<Playlist> set, Supplier<Playlist> get) {
            this.screen = screen;
            // Folder is built as the screen name plus "/playlist_" and the index, e.g. B with 1
            // gives B + "/playlist_1".
            this.folder = screen + "/playlist_" + folder;
            this.set = set;
            this.get = get;
        }

        /**
         * Builds an explicit intent whose action is P, the screen name, ".PlaylistManager.action."
         * and the given action, aimed at the screen's manager class found by name, with the file
         * name "<screen>_playlist.json".
         */
        Intent intent(Context context, String action) throws ClassNotFoundException {
            return new Intent(P + screen + ".PlaylistManager.action." + action, null, context,
                    Class.forName(P + screen + "_PlaylistManager"))
                    .putExtra(X + "FILENAME", screen + "_playlist.json");
        }

        int array(Context context, String name) {
            // Finds the array resource "<screen>_track_<name>"; getIdentifier returns 0 when no
            // such resource exists.
            return context.getResources().getIdentifier(screen + "_track_" + name, "array", context.getPackageName());
        }
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsOnItsScreensIntents() throws Exception {
        serve("Episode 2", "Episode 1");
        Manager[] managers = {
                new Manager("Audioplayer_1586871123_1a424b419f", 0,
                        Audioplayer_1586871123_1a424b419f_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1586871123_1a424b419f_PlaylistManager::getCurrentPlaylist),
                new Manager(B, 1, Audioplayer_1586871628_cfc20466dc_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1586871628_cfc20466dc_PlaylistManager::getCurrentPlaylist),
                new Manager("Audioplayer_1613007531_13961c0b5f", 2,
                        Audioplayer_1613007531_13961c0b5f_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1613007531_13961c0b5f_PlaylistManager::getCurrentPlaylist)};
        IntentFilter filter = new IntentFilter();
        // A filter must list every category an intent carries, so adding the default category lets
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Manager m : managers) {
            for (String name : new String[]{"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
                filter.addAction(P + m.screen + ".PlaylistManager.broadcast.PLAYLIST_" + name);
            }
            filter.addAction(P + m.screen + ".PlaylistManager.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        for (Manager m : managers) {
            broadcasts.clear();
            // An expander given no tracks builds a playlist that carries only the folder and
            // playlistId; setting it as current puts both in place before EXPAND, and later checks
            // expect them on the result.
            Playlist.PlaylistExpander carrier = new Playlist.PlaylistExpander(app);
            carrier.folder = m.folder;
            carrier.playlistId = P + m.screen;
            m.set.accept(carrier.build());
            app.startService(m.intent(app, "EXPAND")
                    .putExtra(X + "FILES_RES_ID", m.array(app, "files"))
                    .putExtra(X + "TITLES_RES_ID", m.array(app, "titles"))
                    .putExtra(X + "DESCRIPTIONS_RES_ID", m.array(app, "descriptions"))
                    .putExtra(X + "TRACK_TYPES_RES_ID", m.array(app, "types"))
                    .putExtra(X + "SAVE_AFTER_EXPANDING", true));
            TestHost.runStartedServices();
            Playlist expanded = m.get.get();
            int size = 0;
            // Expected size counts each podcast entry as two rows, for the two-episode feed, and
            // every other entry as one; e.g. types asset, podcast, stream give 4.
            for (String type : app.getResources().getStringArray(m.array(app, "types"))) {
                size += "podcast".equals(type) ? 2 : 1;
            }
            assertEquals(m.screen, size, expanded.size());
            assertEquals(m.folder, expanded.folder);

            // Changing the repeat mode before SAVE lets the final check show that LOAD read what
            // SAVE wrote, not what expansion made.
            expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            m.set.accept(expanded);
            app.startService(m.intent(app, "SAVE"));
            TestHost.runStartedServices();
            // Clearing the current playlist means anything present after LOAD came from the file.
            m.set.accept(null);
            app.startService(m.intent(app, "LOAD").putExtra(X + "MAX_AGE_MILLISECS", DAY));
            TestHost.runStartedServices();
            Playlist loaded = m.get.get();

            // PLAYLIST_SAVED appears twice: once from SAVE_AFTER_EXPANDING and once from the
            // explicit SAVE.
            assertEquals(m.screen, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_SAVED",
                    "PLAYLIST_LOADED"), broadcasts);
            assertNotSame(expanded, loaded);
            assertTrue(loaded.hasSameOrder(expanded));
            assertEquals(P + m.screen, loaded.playlistId);
            assertSame(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        }
    }
}
