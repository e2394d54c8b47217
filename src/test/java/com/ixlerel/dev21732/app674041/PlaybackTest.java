/*
 * Plays tracks end to end through three generated screens, using each screen's own rows, buttons,
 * seek bar and menu. open binds the services through TestHost, launches a screen and runs the
 * services it started. deliver then forwards the screen's startService intents for AudioService by
 * hand, because Robolectric only queues them. The media shadow gives each track 2000 ms, and
 * LocalWeb serves one RSS feed that the last test's playlist manager reads.
 */
package com.ixlerel.dev21732.app674041;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Playback, driven through each screen's own controls. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private static final String P = "com.ixlerel.dev21732.app674041.";
    /**
     * Index-aligned with FIRST: entry i of FIRST is the first track of screen i.
     */
    private static final String[] SCREENS = {"Audioplayer_1586871123_1a424b419f",
            "Audioplayer_1586871628_cfc20466dc", "Audioplayer_1613007531_13961c0b5f"};
    // each screen's first track, in its asset folder
    private static final String[] FIRST = {"playlist_0/tone_a4.ogg", "playlist_1/chime_low.ogg",
            "playlist_2/beep_short.ogg"};

    @Rule
    public final LocalWeb web = new LocalWeb();

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    @Before
    public void setUp() {
        // A 2000 ms duration makes the total time read 0:02.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // A feed with a single item whose enclosure is an audio/mpeg file; only the last test
        // reaches it.
        web.put("http://feeds.example.com/podcast.xml", "application/rss+xml",
                "<rss version=\"2.0\"><channel><title>Feed</title><item><title>Episode 1</title>"
                        + "<enclosure url=\"http://media.example.com/ep1.mp3\" type=\"audio/mpeg\"/></item>"
                        + "</channel></rss>");
    }

    @After
    public void tearDown() {
        close();
    }

    @SuppressWarnings("unchecked")
    private void open(int which) throws Exception {
        // Closing first lets the loops over SCREENS open a fresh screen and service on every
        // iteration.
        close();
        service = TestHost.bindServices();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(P + SCREENS[which]);
        // Launched with MAIN and LAUNCHER, as from the home screen.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, type.getName());
        controller = Robolectric.buildActivity(type, launch).setup();
        screen = controller.get();
        TestHost.runStartedServices();
    }

    private void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            service.onDestroy();
            // Setting controller to null makes a later close, such as the one in tearDown, do
            // nothing.
            controller = null;
        }
    }

    /** Hands the screen's startService intents for AudioService to the service. */
    private void deliver() {
        idle();
        // Drains the queue: intents for other services are dropped, and the looper is idled after
        // each one because handling an intent can queue more.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapRow(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns only laid-out rows, so the row must be on
        // screen.
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        deliver();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String rowTitle(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return ((TextView) list.findViewHolderForAdapterPosition(index).itemView
                .findViewById(android.R.id.text1)).getText().toString();
    }

    private String buttons() {
        // Gives "play", "pause", "playpause" or an empty string, so an exact match also fails when
        // both buttons show.
        return (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "")
                + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "");
    }

    @Test
    public void tappingRowPlaysTrackAndControlsFollow() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            open(i);
            tapRow(1);

            assertEquals(SCREENS[i], AudioService.State.Playing, service.getState());
            assertSame(SCREENS[i], service.getPlaylist().getItem(1), service.getCurrentItem());
            assertEquals(SCREENS[i], "pause", buttons());
            assertEquals(SCREENS[i], rowTitle(1), text(R.id.track_title));
            assertEquals(SCREENS[i], "0:02", text(R.id.time_total));

            // After 1000 ms of a 2000 ms track the progress is about 1000, so 1 second, and the
            // time reads 0:01.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            SeekBar seekBar = screen.findViewById(R.id.seekbar);
            assertEquals(SCREENS[i], 2000, seekBar.getMax());
            assertEquals(SCREENS[i], 1, seekBar.getProgress() / 1000);
            assertEquals(SCREENS[i], "0:01", text(R.id.time_current));
        }
    }

    @Test
    public void controlsActOnThePlayer() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            open(i);
            tapRow(0);
            tap(R.id.next);
            assertSame(SCREENS[i], service.getPlaylist().getItem(1), service.getCurrentItem());
            assertEquals(SCREENS[i], rowTitle(1), text(R.id.track_title));
            tap(R.id.prev);
            assertSame(SCREENS[i], service.getPlaylist().getItem(0), service.getCurrentItem());

            SeekBar seekBar = screen.findViewById(R.id.seekbar);
            // The listener is called directly with fromUser true, as if dragged to 1500 ms.
            // TimeFormat truncates 1500 / 1000 to 1, so the time shows 0:01.
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
            idle();
            assertEquals(SCREENS[i], 1500, service.getCurrentPosition());
            assertEquals(SCREENS[i], "0:01", text(R.id.time_current));

            tap(R.id.pause);
            assertEquals(SCREENS[i], AudioService.State.Paused, service.getState());
            assertEquals(SCREENS[i], "play", buttons());

            // Stop is a menu item, not a view, so it goes through onOptionsItemSelected.
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
            deliver();
            assertEquals(SCREENS[i], AudioService.State.Stopped, service.getState());
            assertEquals(SCREENS[i], "play", buttons());
        }
    }

    @Test
    public void withRepeatOffTheListStopsAfterItsLastTrack() throws Exception {
        open(0);
        // Row 2 is taken as the last track of screen 0's list. After 2000 ms it ends; with repeat
        // off the player stops, the play button returns and the time resets to 0:00.
        tapRow(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("play", buttons());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void unplayableItemShowsTheErrorAsTitle() throws Exception {
        // an asset source is known by its offset in the packed assets
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 0; i < SCREENS.length; i++) {
            long offset;
            try (AssetFileDescriptor afd = app.getAssets().openFd(SCREENS[i] + "/" + FIRST[i])) {
                offset = afd.getStartOffset();
            }
            // The offset read from openFd ties the IOException to exactly that screen's first
            // track.
            ShadowMediaPlayer.addException(DataSource.toDataSource("asset@" + offset), new IOException("bad"));
            open(i);
            tapRow(0);

            assertEquals(SCREENS[i], AudioService.State.Stopped, service.getState());
            // The error replaces the track title as "Cannot play " followed by the row title.
            assertEquals(SCREENS[i], "Cannot play " + rowTitle(0), text(R.id.track_title));
        }
    }

    @Test
    public void playForAnotherPlaylistPlaysOnceTheManagerLoadedIt() throws Exception {
        // Only B's list is expandable, so only B's manager has a saved playlist to load.
        open(1);
        // A playlist with another id is set first, so the PLAY for screen B's id refers to a
        // playlist the service does not hold.
        service.setPlaylist(new Playlist.PlaylistExpander("other", "other").expand(
                new String[]{"x.ogg"}, null, null, new String[]{"asset"}).build());
        // the PLAY that B's "play when downloaded" hands to the cache service
        Intent play = new Intent(P + "audio.action.PLAY", null, screen, AudioService.class);
        // The extras carry track index 2, player type 0, B's playlist id, its manager's action
        // prefix, and a load intent for B's saved playlist file.
        play.putExtra(P + "extra.TRACK_INDEX", 2);
        play.putExtra(P + "extra.PLAYER_TYPE", 0);
        play.putExtra(P + "extra.PLAYLIST_ID", P + SCREENS[1]);
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1586871628_cfc20466dc_PlaylistManager.getActionPrefix());
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(screen, IdGenerator.next(),
                Audioplayer_1586871628_cfc20466dc_PlaylistManager.createLoadIntent(screen, SCREENS[1] + "_playlist.json"), 0));
        // Sending through a PendingIntent puts the intent on the started-service queue, from which
        // it is handed to the service.
        PendingIntent.getService(screen, IdGenerator.next(), play, 0).send();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Running the started services lets B's manager load its saved playlist. The test then
        // expects B's playlist to be current, playing the feed's episode with its title shown.
        TestHost.runStartedServices();

        assertEquals(P + SCREENS[1], service.getPlaylist().playlistId);
        assertEquals("http://media.example.com/ep1.mp3", service.getCurrentItem().location);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Episode 1", text(R.id.track_title));
    }
}
