/*
 * Tests AudioService by itself, with playlists of asset entries, PLAY intents that carry a track
 * index, and state reported through LocalBroadcastManager. The media shadow gives every source a
 * 1000 ms duration, so idling the main looper for one second runs a track to its end. The receiver
 * records each STATE extra, or the error message when there is none, in one list, so a test can
 * compare the whole ordered sequence of states and errors.
 */
package com.ixlerel.dev21732.app674041;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The playlist id and asset folder that the screen class named by SCREEN would use.
     */
    private static final String FOLDER = "Audioplayer_1586871123_1a424b419f/playlist_0";
    private static final String SCREEN = "com.ixlerel.dev21732.app674041.Audioplayer_1586871123_1a424b419f";
    private static final String P = "com.ixlerel.dev21732.app674041.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private BroadcastReceiver receiver;
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // every track lasts one second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(P + "extra.STATE");
                // State changes and errors share one list, so their relative order can be checked.
                received.add(state != null ? state : intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a static singleton: this test's receiver must not hear the next one
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    private static Playlist playlist(String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "asset");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(SCREEN, FOLDER);
        return expander.expand(files, files, null, types).build();
    }

    private void play(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        // Idling runs the prepare and start callbacks posted to the main looper before any assert
        // looks at the state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent playIntent(int index) {
        return new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", index);
    }

    @Test
    public void playStartsTrackInForegroundAndBroadcastsState() {
        Playlist list = playlist("tone_a4.ogg", "tone_e5.wav");
        service.setPlaylist(list);
        play(playIntent(1));

        assertEquals(AudioService.State.Playing, service.getState());
        assertSame(list.getItem(1), service.getCurrentItem());
        assertEquals(AudioService.State.Playing, list.playerState);
        assertEquals("[Preparing, Playing]", received.toString());
        // The foreground notification's content intent is expected to open the screen class named
        // by SCREEN.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, open.getComponent().getClassName());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS};
        // Each run plays index 1 of a two-track list for one second. OFF is expected to stop with
        // no current item, so indexOf gives -1; ONE_TRACK replays index 1; ALL_TRACKS wraps round
        // to index 0.
        String[] expected = {"Stopped -1", "Playing 1", "Playing 0"};
        for (int i = 0; i < modes.length; i++) {
            Playlist list = playlist("tone_a4.ogg", "tone_c5.ogg");
            list.repeatMode = modes[i];
            service.setPlaylist(list);
            play(playIntent(1));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertEquals(modes[i].name(), expected[i],
                    service.getState() + " " + list.indexOf(service.getCurrentItem()));
        }
    }

    @Test
    public void unplayableItemEndsInError() {
        // missing.ogg is not among the assets, so the expected sequence is Preparing, then
        // Stopped, then the error text naming the file.
        service.setPlaylist(playlist("missing.ogg"));
        play(playIntent(0));

        assertEquals("[Preparing, Stopped, Cannot play missing.ogg]", received.toString());
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void playForAnotherPlaylistReloadsItAndPlaysWhenLoaded() {
        // The load intent targets the screen's PlaylistManager service. Because no playlist with
        // this id is set, PLAY is expected to start the load intent and leave the service Stopped.
        Intent load = new Intent("LOAD").setClassName(app, SCREEN + "_PlaylistManager");
        PendingIntent loadIntent = PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE);
        play(playIntent(1).putExtra(P + "extra.PLAYLIST_ID", SCREEN)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", loadIntent));

        assertEquals("LOAD", shadowOf(app).getNextStartedService().getAction());
        assertEquals(AudioService.State.Stopped, service.getState());

        Playlist loaded = playlist("tone_a4.ogg", "tone_c5.ogg");
        // Delivering the loaded list through the static onPlaylistLoaded is expected to install it
        // and play the requested index 1.
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(loaded, service.getPlaylist());
        assertSame(loaded.getItem(1), service.getCurrentItem());
        assertEquals(AudioService.State.Playing, service.getState());
    }
}
