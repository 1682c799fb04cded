/*
 * Checks that DetachingRecyclerView, once removed from its window, drops its adapter and hands
 * every shown view to recycling. A three-item adapter counts onViewRecycled calls, so the number
 * recycled can be compared with the number of children laid out before removal.
 */
package com.bradatec.baraa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

    /**
     * A minimal adapter with three fixed text rows; recycled counts onViewRecycled calls and is
     * read directly by the test.
     */
    static class Items extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        int recycled;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // An anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("item " + position);
        }

        @Override
        public int getItemCount() {
            return 3;
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            recycled++;
        }
    }

    @Test
    public void leavingTheWindowDropsTheAdapterAndRecyclesItsViews() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        Items items = new Items();
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(items);
        frame.addView(list);
        activity.setContentView(frame);
        // Idling runs the first layout, after which all three rows are expected to be children.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getChildCount());

        // No looper idle follows the removal, so the adapter must be cleared and all three views
        // recycled by the time removeView returns.
        frame.removeView(list);
        assertNull(list.getAdapter());
        assertEquals(3, items.recycled);
        assertEquals(0, list.getChildCount());
    }
}
