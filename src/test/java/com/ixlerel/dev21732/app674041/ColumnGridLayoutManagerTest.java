/*
 * Checks that ColumnGridLayoutManager, asked for 2 spans on a 1280dp-wide landscape xhdpi tablet,
 * picks its span count by column width. At xhdpi one dp is two pixels, so the view is 2560 px
 * wide.
 */
package com.ixlerel.dev21732.app674041;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-xhdpi")
public class ColumnGridLayoutManagerTest {

    @Test
    public void tabletPicksSpanWhoseColumnWidthIsClosestToExpected() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        // Idling lets the layout pass run, so the manager knows the view width when the span count
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        // 1280dp / 2 spans expects 640; the 2560px view gives 1280, 853, 640, 512: 4 spans.
        assertEquals(2560, recyclerView.getWidth());
        assertEquals(4, layoutManager.getSpanCount());
    }
}
