package com.bradatec.baraa;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 *
 * An extended {@code GridLayoutManager} that automatically adjusts the span
 * count based on the available width.
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The target number of columns.
     */
    protected int columns;

    /**
     * The {@code RecyclerView} associated with the layout manager.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    /**
     * Creates a new {@code ColumnGridLayoutManager} for the specified
     * context and number of columns.
     *
     * @param context   the {@link Context}
     * @param columns   the number of columns to pass to the super class
     * @see GridLayoutManager#GridLayoutManager
     */
    public ColumnGridLayoutManager(Context context, int columns) {
        // GridLayoutManager's constructor calls the overridden setSpanCount, which is how columns
        // gets its first value.
        super(context, columns);
    }

    /**
     * Adjusts the number of columns to the current width if possible.
     *
     * If the columns are to be adjusted, up to eight extra columns are tried so
     * that each column's width comes as close as possible to the reference width
     * divided by the given number of columns.
     *
     * @param   columns     the number of columns passed in when the layout manager was created.
     * @return  the number of columns
     */
    protected final int computeSpanCount(int columns) {
        // columns must be at least 1, because the reference width is divided by it.
        RecyclerView recycler = this.recyclerRef.get();
        if (recycler == null) {
            return columns;     // give up
        }

        // Before the first layout the width is 0. The span count is recomputed from a one-shot
        // global layout listener once the view has been measured.
        if (recycler.getWidth() == 0) {
            ViewTreeObserver vto = recycler.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanUpdateListener(recycler));
            return columns;
        }

        Context context = recycler.getContext();
        if (ScreenUtils.shouldAdjustColumns(context)) {
            final int containerWidth = recycler.getWidth();
            // For example, a reference width of 1200 with 3 columns targets 400 px per column. A
            // 2000 px container gives gaps of 266, 100, 0 and then 67, so the loop stops and picks
            // 5 columns.
            final int columnWidth = ScreenUtils.getReferenceWidth(context) / columns;

            int bestFragmentWidth = Integer.MAX_VALUE;
            int optimalColumns = columns;

            int prevFragmentWidth = Integer.MAX_VALUE;

            // Tries columns up to columns + 8 and stops once the gap starts growing again, since
            // integer division makes it fall and then rise.
            for (int i = 0; i < 9; i++) {
                int nextColumns = columns + i;

                final int fragmentWidth = Math.abs((containerWidth / nextColumns) - columnWidth);
                if (fragmentWidth < bestFragmentWidth) {
                    bestFragmentWidth = fragmentWidth;
                    optimalColumns = nextColumns;
                } else if (fragmentWidth > prevFragmentWidth) {
                    break;
                }

                prevFragmentWidth = fragmentWidth;
            }

            columns = optimalColumns;
        }

        return columns;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Only the constructor's call sets the target, so every recompute starts from the columns
        // given and not from an adjusted span count.
        if (this.columns == 0)
            this.columns = spanCount;
    }

    final protected class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView items) {
            this.recyclerView = items;
        }

        @Override
        public final void onGlobalLayout() {
            // Before API 16 the listener can only be removed under this older name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutMgr = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutMgr.setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.columns));
        }
    }
}
