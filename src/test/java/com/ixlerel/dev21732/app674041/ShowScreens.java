/*
 * Opens each launcher activity of the app in turn and runs the services it starts. It then prints
 * the screen's action bar title, the text of each laid-out list row and the state of the playback
 * controls, and destroys the screen. Services are bound once before the first screen and destroyed
 * after the last. It asserts nothing; its result is the printed lines.
 */
package com.ixlerel.dev21732.app674041;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts each screen from its launcher entry, with Robolectric as the host, and prints what it shows.
 * The host's part: the app's own bound services are created and their binders handed to the binds,
 * and the app's started services are run. Run with: mvn -B test -Dtest=ShowScreens
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreens {

    @Test
    public void show() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.bindServices();

        // Restricting the query to the app's package keeps it to the app's own launcher entries.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
            Intent launch = new Intent(main).setClassName(app, entry.activityInfo.name);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(entry.activityInfo.name);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, launch).setup();
            // Runs the services that setup started, so lists filled by them are in place before
            // printing.
            TestHost.runStartedServices();
            // The cast and getSupportActionBar() assume each screen is an AppCompatActivity with a
            // support action bar.
            print((AppCompatActivity) controller.get());
            controller.pause().stop().destroy();
        }
        TestHost.destroyServices();
    }

    private static void print(AppCompatActivity activity) {
        System.out.println("== " + activity.getLocalClassName() + ": " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only the rows the RecyclerView currently holds as children are printed, not every
        // adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  row " + i + ": " + texts(list.getChildAt(i)));
        }
        System.out.println("  controls: " + controls(activity));
    }

    private static String controls(Activity activity) {
        StringBuilder out = new StringBuilder();
        // Ids missing from a screen are skipped; each one found prints its resource name with "
        // on", " off" or " hidden", for example "play on, pause hidden, ".
        int[] ids = {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.stop, R.id.indicator_shuffle, R.id.indicator_repeat};
        for (int id : ids) {
            View view = activity.findViewById(id);
            if (view != null) {
                out.append(activity.getResources().getResourceEntryName(id))
                        .append(view.getVisibility() == View.VISIBLE ? (view.isEnabled() ? " on" : " off") : " hidden")
                        .append(", ");
            }
        }
        View panel = activity.findViewById(R.id.music_controls);
        // If the screen has no music_controls view, texts(null) returns "", since null is not an
        // instance of either view type.
        return out.append("title \"").append(texts(panel)).append("\"").toString();
    }

    /**
     * Collects text depth-first: a TextView gives its own text, a group joins its children's
     * nonempty texts with " | ", and any other view gives "". A group holding TextViews "A", ""
     * and "B" gives "A | B".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) {
                    out.append(out.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return out.toString();
    }
}
