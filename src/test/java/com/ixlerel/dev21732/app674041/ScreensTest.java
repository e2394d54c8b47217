/*
 * Robolectric tests that open each of the three player screens from a launcher intent and check
 * their title, one row per track, the shuffle and repeat controls and the go-to-current-track menu
 * item. A fake feed with one episode is served before each test and services are bound then;
 * screens are closed in reverse order of opening and the services destroyed afterwards. The mode
 * test closes and reopens a screen to show that shuffle and repeat settings carry over to the next
 * launch.
 */
package com.ixlerel.dev21732.app674041;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The three screens, started from their launcher entries. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * A one-episode feed, so each podcast entry shows as a single row titled "Episode 1".
     */
    private static final String FEED = "<rss version=\"2.0\"><channel><title>Example</title><item><title>Episode 1</title>"
            + "<enclosure url=\"http://media.example.com/ep1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";
    private static final List<Class<? extends AppCompatActivity>> SCREENS = Arrays.asList(
            Audioplayer_1586871123_1a424b419f.class, Audioplayer_1586871628_cfc20466dc.class,
            Audioplayer_1613007531_13961c0b5f.class);

    @Rule
    public final LocalWeb web = new LocalWeb();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends AppCompatActivity>> opened = new ArrayList<>();
    /**
     * The bound service, queried for the repeat mode each control has set.
     */
    private AudioService audioService;

    @Before
    public void setUp() {
        web.put("http://feeds.example.com/podcast.xml", "application/rss+xml", FEED);
        audioService = TestHost.bindServices();
    }

    @After
    public void tearDown() {
        // Closes screens newest first.
        while (!opened.isEmpty()) {
            closeLast();
        }
        TestHost.destroyServices();
    }

    private AppCompatActivity open(Class<? extends AppCompatActivity> screen) throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, screen.getName());
        opened.add(Robolectric.buildActivity(screen, launch).setup());
        // Runs service work queued by the launch, such as feed expansion, before the screen is
        // returned.
        TestHost.runStartedServices();
        return opened.get(opened.size() - 1).get();
    }

    private void closeLast() {
        opened.remove(opened.size() - 1).pause().stop().destroy();
    }

    private int res(Class<?> screen, String suffix, String type) {
        // Looks up a resource named by the screen's simple name plus a suffix, e.g.
        // "_track_titles" of type array.
        return app.getResources().getIdentifier(screen.getSimpleName() + suffix, type, app.getPackageName());
    }

    private static Menu menu(AppCompatActivity activity) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Preparing the menu sets the checked states of the mode items to match the current modes.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static int icon(ImageView view) {
        // The resource id the view's drawable was created from, compared against the repeat icons.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void eachScreenOpensWithItsTitleAndOneRowPerTrack() throws Exception {
        for (Class<? extends AppCompatActivity> screen : SCREENS) {
            AppCompatActivity activity = open(screen);
            assertEquals(app.getString(res(screen, "_activity_title", "string")),
                    activity.getSupportActionBar().getTitle().toString());

            String[] titles = app.getResources().getStringArray(res(screen, "_track_titles", "array"));
            String[] types = app.getResources().getStringArray(res(screen, "_track_types", "array"));
            List<String> expected = new ArrayList<>();
            for (int i = 0; i < titles.length; i++) {
                // A podcast entry shows its one feed episode; any other entry shows its own title.
                expected.add("podcast".equals(types[i]) ? "Episode 1" : titles[i]);
            }
            RecyclerView list = activity.findViewById(R.id.recycler);
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < list.getChildCount(); i++) {
                rows.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
            }
            assertEquals(screen.getSimpleName(), expected, rows);
        }
    }

    @Test
    public void shuffleAndRepeatChangeTheModeWithToastAndIconAndTheNextLaunchRemembersIt() throws Exception {
        for (Class<? extends AppCompatActivity> screen : SCREENS) {
            AppCompatActivity activity = open(screen);
            ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
            ImageView repeat = activity.findViewById(R.id.indicator_repeat);
            // Shuffle off is recognised by this colour filter; turning shuffle on must change it.
            ColorFilter shuffleOff = shuffle.getColorFilter();
            assertEquals(R.drawable.ic_repeat_black_24dp, icon(repeat));

            shuffle.performClick();
            assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            assertNotEquals(shuffleOff, shuffle.getColorFilter());
            // A first repeat click moves from all tracks to one track.
            repeat.performClick();
            assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(repeat));
            assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());

            closeLast();
            // Reopening must show the shuffle and one-track repeat settings from the earlier
            // launch.
            activity = open(screen);
            shuffle = activity.findViewById(R.id.indicator_shuffle);
            repeat = activity.findViewById(R.id.indicator_repeat);
            assertNotEquals(shuffleOff, shuffle.getColorFilter());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(repeat));
            Menu menu = menu(activity);
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

            // The menu items set the modes directly rather than stepping through them.
            activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
            assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all)));
            assertEquals(shuffleOff, shuffle.getColorFilter());
            assertEquals(R.drawable.ic_repeat_black_24dp, icon(repeat));
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
            menu = menu(activity);
            assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

            // A repeat click from all tracks turns repeat off.
            repeat.performClick();
            assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.RepeatMode.OFF, audioService.getRepeatMode());
            closeLast();
        }
    }

    @Test
    public void gotoCurrentTrackWithoutOneToastsNoCurrentTrack() throws Exception {
        for (Class<? extends AppCompatActivity> screen : SCREENS) {
            AppCompatActivity activity = open(screen);
            // Counts toasts first so exactly one new toast can be checked.
            int toasts = ShadowToast.shownToastCount();
            assertTrue(activity.onOptionsItemSelected(menu(activity).findItem(R.id.goto_current_track)));
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        }
    }
}
