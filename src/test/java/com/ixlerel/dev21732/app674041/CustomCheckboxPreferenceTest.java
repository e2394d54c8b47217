/*
 * Renders a CustomCheckboxPreference row the way a preference list does, through
 * PreferenceGroupAdapter, and checks that a long title wraps onto more than one line instead of
 * being cut off. Native graphics mode makes TextView measure text with real fonts, so getLineCount
 * reflects actual wrapping.
 */
package com.ixlerel.dev21732.app674041;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomCheckboxPreferenceTest {

    @Test
    public void longTitleWrapsOntoSeveralLines() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceScreen screen = new PreferenceManager(context).createPreferenceScreen(context);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Download every new episode automatically while the phone is on Wi-Fi and charging");
        screen.addPreference(preference);

        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        // The FrameLayout only serves as the parent for inflation; the view type is taken from
        // position 0, the only preference on the screen.
        PreferenceViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        View row = holder.itemView;
        // The width is fixed at 480 px and the height is left unspecified so the row grows to fit
        // its content. The layout call that follows gives the title its line layout, and
        // getLineCount depends on it.
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 480, row.getMeasuredHeight());

        TextView title = (TextView) holder.findViewById(android.R.id.title);
        assertTrue(title.getLineCount() > 1);
    }
}
