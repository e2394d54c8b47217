/*
 * Tests the Track info context action of three player screens. open launches a screen by class
 * name with fresh services from TestHost and with AsyncTask work run inline, then runs the
 * services the screen started. A LocalWeb rule answers web requests with canned bodies. Each test
 * long-presses a row, picks Track info and inspects the dialog that follows; dialog id 3, the
 * waiting dialog, must be gone by then. The cases are asset tags, stream status pages and how
 * often one is requested, the empty case, and screen recreation during or after a lookup.
 */
package com.ixlerel.dev21732.app674041;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Screen class names in this package, which are also the asset folders of their playlists.
     */
    private static final String A = "Audioplayer_1586871123_1a424b419f";
    private static final String B = "Audioplayer_1586871628_cfc20466dc";
    private static final String C = "Audioplayer_1613007531_13961c0b5f";
    /**
     * Status page the stream row's lookup is expected to read; only one test serves it, and
     * another counts the requests.
     */
    private static final String STATUS_PAGE = "http://radio.example.com:8000/7.html";
    private static final String FEED = "http://feeds.example.com/podcast.xml";
    /**
     * RSS with a title and no items, served at FEED in the tests that open screen A or B.
     */
    private static final String EMPTY_FEED = "<rss version=\"2.0\"><channel><title>Example</title></channel></rss>";
    /**
     * Prefix of PlaylistManager's extras, used to read the load intent's maximum age.
     */
    private static final String MANAGER_EXTRA = "com.ixlerel.dev21732.app674041.PlaylistManager.extra.";
    /**
     * Expected stream titles join their parts with two line separators, so the platform separator
     * is used to match them.
     */
    private static final String NL = System.getProperty("line.separator");

    @Rule
    public final LocalWeb web = new LocalWeb();

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends AppCompatActivity> screen;

    /**
     * Destroys any earlier screen and rebinds services, since bindServices destroys the ones from
     * its last call. It then launches the activity as the launcher would and runs the services it
     * started.
     */
    private AppCompatActivity open(String name) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends AppCompatActivity> type = (Class<? extends AppCompatActivity>) Class.forName(
                getClass().getPackage().getName() + "." + name);
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        TestHost.bindServices();
        // The tasks' background work runs on this thread, their results on the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screen = Robolectric.buildActivity(type, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, type.getName())).setup();
        TestHost.runStartedServices();
        return screen.get();
    }

    @After
    public void close() {
        // Every test calls open, so screen is set here.
        screen.pause().stop().destroy();
        TestHost.destroyServices();
        // Delivers whatever teardown posted, so it cannot reach the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the row and picks "Track info". */
    private static void askTrackInfo(AppCompatActivity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Builds the row's context menu as a long press would; its first item must be Track info.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        MenuItem item = menu.getItem(0);
        assertEquals(activity.getString(R.string.audio_context_menu_track_info), item.getTitle().toString());
        activity.onContextItemSelected(item);
        // Idling delivers the lookup's result, which replaces the waiting dialog with the info
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asks for the row's track info and gives the dialog showing once the lookup is done. */
    private static Dialog trackInfo(AppCompatActivity activity, int row) {
        askTrackInfo(activity, row);
        // Under Robolectric removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(activity).getDialogById(3));
        // With the waiting dialog gone, the latest dialog shown is the info dialog.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void anAssetShowsItsTitleDescriptionAndTags() throws Exception {
        web.put(FEED, "application/rss+xml", EMPTY_FEED);
        // Each row gives the screen, the asset path in its folder, the expected title and the
        // expected description.
        String[][] screens = {{A, "playlist_0/tone_a4.ogg", "Tone A4", "One second of 440 Hz"},
                {B, "playlist_1/chime_low.ogg", "Low chime", "Two seconds of 330 Hz"},
                {C, "playlist_2/beep_short.ogg", "Short beep", "One second of 1000 Hz"}};
        // Keys retriever data sources by asset offset, so metadata registered for a descriptor
        // below matches the one the app opens for the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String[] s : screens) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(s[0] + "/" + s[1])) {
                DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + s[0]);
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
            }
            Dialog info = trackInfo(open(s[0]), 0);
            assertTrue(info.isShowing());
            assertEquals(s[2], text(info, R.id.title_text));
            assertEquals(s[3], text(info, R.id.description_text));
            // Screen A must show empty tag fields even though metadata is registered for its
            // asset.
            boolean tags = !A.equals(s[0]);
            assertEquals(tags ? "Artist " + s[0] : "", text(info, R.id.artist_text));
            assertEquals(tags ? "Album" : "", text(info, R.id.album_text));
            assertEquals(tags ? "2020" : "", text(info, R.id.year_text));
        }
    }

    @Test
    public void aStreamShowsTheSongAndListenersOfItsStatusPage() throws Exception {
        // The assertions expect the first figure as current listeners, with the fifth as that
        // line's second figure, the third as peak, the sixth as bitrate and the last field as the
        // song.
        web.put(STATUS_PAGE, "text/html", "<html><body>12,1,40,100,25,128,Artist - Song</body></html>");
        AppCompatActivity activity = open(C);
        // Row 2 of screen C is the stream.
        Dialog info = trackInfo(activity, 2);
        assertEquals("Example radio" + NL + NL + "Artist - Song", text(info, R.id.title_text));
        String figures = text(info, R.id.shoutcast_text);
        assertTrue(figures, figures.contains(activity.getString(R.string.metadata_current_listeners, 12, 25)));
        assertTrue(figures, figures.contains(activity.getString(R.string.metadata_peak_listeners, 40)));
        assertTrue(figures, figures.contains(activity.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void aStreamWithoutStatusPageShowsItsTitleAndIsNotAskedAgain() throws Exception {
        AppCompatActivity activity = open(C);
        for (int i = 0; i < 2; i++) {
            Dialog info = trackInfo(activity, 2);
            assertTrue(info.isShowing());
            assertEquals("Example radio", text(info, R.id.title_text));
            assertEquals("", text(info, R.id.shoutcast_text));
            info.dismiss();
        }
        // Two lookups made one request, so the second reused the result of the first.
        assertEquals(1, web.requests.size());
    }

    @Test
    public void withNoItemTheWaitingDialogClosesWithItsMessage() throws Exception {
        for (String name : new String[]{A, B, C}) {
            AppCompatActivity activity = open(name);
            ShadowToast.reset();
            // Showing the waiting dialog with no row asked for must close it at once; only screens
            // B and C are checked for the failure toast.
            activity.showDialog(3);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(activity).getDialogById(3));
            if (!A.equals(name)) {
                assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void aRotationAfterTrackInfoNoLongerCountsItAsPending() throws Exception {
        web.put(FEED, "application/rss+xml", EMPTY_FEED);
        // The positive button closes the info dialog, so neither a lookup nor a dialog is pending
        // when the screen is recreated.
        Dialog info = trackInfo(open(B), 0);
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.recreate();
        // A pending lookup or an open info dialog would ask for the saved playlist at any age (0).
        Intent load = null;
        for (Intent started : TestHost.runStartedServices()) {
            // Keeps the last started intent whose action ends in .LOAD.
            load = started.getAction() != null && started.getAction().endsWith(".LOAD") ? started : load;
        }
        // 24L * 60 * 60 * 1000 is 86400000 ms, one day, instead of the 0 a pending lookup would
        // ask for.
        assertEquals(24L * 60 * 60 * 1000, load.getLongExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", -1));
    }

    @Test
    public void aRotationWhileAnAssetLookupRunsShowsTheItemBeforeThePlaylistIsBack() throws Exception {
        web.put(FEED, "application/rss+xml", EMPTY_FEED);
        AppCompatActivity activity = open(B);
        // From here tasks are dropped, so the lookup is still pending when the screen is
        // recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        askTrackInfo(activity, 0);
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        screen.recreate();
        // the platform restores the waiting dialog, which prepares it again, before the saved
        // playlist is read back (under Robolectric the test does it)
        screen.get().showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        // The title must come from the item kept across recreation, since the playlist has not
        // been read back yet.
        assertEquals("Low chime", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }
}
