/*
 * Checks that CustomCheckboxPreference turns off single-line mode on its title when it is bound.
 * The holder comes from a real PreferenceGroupAdapter over a screen that holds only this
 * preference, so the title view is inflated from the preference's own layout.
 */
package com.bradatec.baraa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void titleWrapsOnAPreferenceScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceScreen screen = new PreferenceManager(activity).createPreferenceScreen(activity);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need more than one line on a narrow screen");
        screen.addPreference(preference);

        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        // The view type of position 0 selects the layout of the only preference added; the
        // FrameLayout only serves as the parent for inflation.
        PreferenceViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), adapter.getItemViewType(0));
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // The title is single-line right after inflation, so the later assertion shows that
        // binding makes the change, not the layout.
        assertTrue(title.isSingleLine());

        adapter.onBindViewHolder(holder, 0);
        assertFalse(title.isSingleLine());
    }
}
