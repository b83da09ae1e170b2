// Stand-in for the AsymmetricGridView library's RecyclerView (com.felipecsl.asymmetricgridview,
// RecyclerView API), which no registry serves: only the members the app calls.
package com.felipecsl.asymmetricgridview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView that lays out the items of its AsymmetricRecyclerViewAdapter in a grid of the
 * requested column count, each item covering its column and row span. Items take the first free
 * place, row by row, left to right. The columns share the width, less the horizontal spacing
 * between them; the rows share the height the view is given, so it is meant to be sized by its
 * parent (match_parent), as a page of a pager is. Item decorations are kept inside each place.
 */
public class AsymmetricRecyclerView extends RecyclerView {

    private static final String TAG = "AsymmetricRecyclerView";

    private int columnCount = 1;
    private int horizontalSpacing;
    private boolean debugging;

    public AsymmetricRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new SpanLayoutManager());
    }

    public void setRequestedColumnCount(int columnCount) {
        this.columnCount = Math.max(1, columnCount);
        requestLayout();
    }

    public void setRequestedHorizontalSpacing(int spacing) {
        this.horizontalSpacing = spacing;
        requestLayout();
    }

    /**
     * true logs the place of each item at every layout.
     */
    public void setDebugging(boolean debugging) {
        this.debugging = debugging;
    }

    private class SpanLayoutManager extends LayoutManager {

        @Override
        public LayoutParams generateDefaultLayoutParams() {
            return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        @Override
        public void onLayoutChildren(Recycler recycler, State state) {
            detachAndScrapAttachedViews(recycler);
            int count = state.getItemCount();
            if (count == 0 || !(getAdapter() instanceof AsymmetricRecyclerViewAdapter))
                return;
            AsymmetricRecyclerViewAdapter<?> adapter = (AsymmetricRecyclerViewAdapter<?>) getAdapter();

            // place each item at the first row and column where its spans are free
            int[] rowOf = new int[count], columnOf = new int[count], rowSpans = new int[count], columnSpans = new int[count];
            List<boolean[]> taken = new ArrayList<>();
            int rows = 0;
            for (int i = 0; i < count; i++) {
                AsymmetricItem item = adapter.getItem(i);
                int columnSpan = Math.max(1, Math.min(item.getColumnSpan(), columnCount));
                int rowSpan = Math.max(1, item.getRowSpan());
                int row = 0, column = 0;
                search:
                for (; ; row++) {
                    for (column = 0; column + columnSpan <= columnCount; column++) {
                        if (isFree(taken, row, column, rowSpan, columnSpan))
                            break search;
                    }
                }
                for (int r = row; r < row + rowSpan; r++) {
                    while (taken.size() <= r)
                        taken.add(new boolean[columnCount]);
                    for (int c = column; c < column + columnSpan; c++)
                        taken.get(r)[c] = true;
                }
                rowOf[i] = row;
                columnOf[i] = column;
                rowSpans[i] = rowSpan;
                columnSpans[i] = columnSpan;
                rows = Math.max(rows, row + rowSpan);
            }

            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            int height = getHeight() - getPaddingTop() - getPaddingBottom();
            float columnStep = (width + horizontalSpacing) / (float) columnCount;
            float rowHeight = height / (float) rows;
            Rect insets = new Rect();
            for (int i = 0; i < count; i++) {
                View child = recycler.getViewForPosition(i);
                addView(child);
                int left = getPaddingLeft() + Math.round(columnOf[i] * columnStep);
                int right = getPaddingLeft() + Math.round((columnOf[i] + columnSpans[i]) * columnStep) - horizontalSpacing;
                int top = getPaddingTop() + Math.round(rowOf[i] * rowHeight);
                int bottom = getPaddingTop() + Math.round((rowOf[i] + rowSpans[i]) * rowHeight);
                calculateItemDecorationsForChild(child, insets);
                child.measure(
                        MeasureSpec.makeMeasureSpec(Math.max(0, right - left - insets.left - insets.right), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Math.max(0, bottom - top - insets.top - insets.bottom), MeasureSpec.EXACTLY));
                layoutDecorated(child, left, top, right, bottom);
                if (debugging)
                    Log.d(TAG, "item " + i + ": row " + rowOf[i] + " column " + columnOf[i] + ", " + rowSpans[i] + "x" + columnSpans[i]);
            }
        }

        private boolean isFree(List<boolean[]> taken, int row, int column, int rowSpan, int columnSpan) {
            for (int r = row; r < row + rowSpan && r < taken.size(); r++)
                for (int c = column; c < column + columnSpan; c++)
                    if (taken.get(r)[c])
                        return false;
            return true;
        }
    }
}
