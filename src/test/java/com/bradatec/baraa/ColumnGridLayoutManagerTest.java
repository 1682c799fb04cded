/*
 * Checks that ColumnGridLayoutManager, built with three spans, resets its span count after the
 * first layout so that each column comes closest to the reference width on a landscape screen.
 * Each test builds a fresh activity through show, idles the main looper so the queued layout runs,
 * then reads getSpanCount.
 */
package com.bradatec.baraa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The class-wide qualifiers give a 2000 by 1200 dp landscape screen at mdpi, where one dp is one
 * px; the portrait test overrides them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w2000dp-h1200dp-land-mdpi")
public class ColumnGridLayoutManagerTest {

    private RecyclerView recycler;

    /** Shows a recycler of the given width in a window; returns its manager before the first layout. */
    private ColumnGridLayoutManager show(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        recycler = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(manager);
        FrameLayout frame = new FrameLayout(activity);
        // The width is given in px and becomes the recycler's measured width after layout; at mdpi
        // it equals the dp width.
        frame.addView(recycler, new FrameLayout.LayoutParams(width, 600));
        activity.setContentView(frame);
        return manager;
    }

    @Test
    public void widerContainerGetsTheSpanCountClosestToTheReferenceColumn() {
        // Reference 1200 / 3 = 400 px a column; 2000 px gives 666, 500, 400, 333: five columns.
        ColumnGridLayoutManager manager = show(2000);
        // The width is 0 until the first layout, so the count waits for it.
        assertEquals(3, manager.getSpanCount());
        // Idling the main looper runs the layout pass queued by setContentView, which is the first
        // point where the width is known.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, manager.getSpanCount());

        // Shown again, it counts from the three columns it was given, not from five.
        FrameLayout frame = (FrameLayout) recycler.getParent();
        // Removing and re-adding the view detaches and reattaches it and queues a new layout, so
        // the count is worked out again.
        frame.removeView(recycler);
        frame.addView(recycler);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    public void containerOfTheReferenceWidthKeepsItsColumns() {
        // 1200 px divided by 400 px a column gives exactly three, so the count is expected to stay
        // at three.
        ColumnGridLayoutManager manager = show(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h2000dp-port-mdpi")
    public void uprightScreenIsNotAdjusted() {
        // With portrait qualifiers and the same 1200 px width, the count is expected to stay at
        // the three given.
        ColumnGridLayoutManager manager = show(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());
    }
}
