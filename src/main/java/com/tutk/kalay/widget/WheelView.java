package com.tutk.kalay.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.tutk.kalay.widget.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker showing the current item between its neighbours, which are dimmed. Dragging
 * up or down by one row's height moves to the next or previous item; each change is reported to
 * the changing listeners.
 */
public class WheelView extends LinearLayout {

    private static final int VISIBLE_ITEMS = 3;

    private AbstractWheelTextAdapter adapter;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private int currentItem;
    private float lastY;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        this.adapter = adapter;
        currentItem = 0;
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                currentItem = Math.max(0, Math.min(currentItem, WheelView.this.adapter.getItemsCount() - 1));
                rebuild();
            }
        });
        rebuild();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Indexes outside the adapter's items are ignored.
     */
    public void setCurrentItem(int index) {
        if (adapter == null || index < 0 || index >= adapter.getItemsCount() || index == currentItem)
            return;
        int old = currentItem;
        currentItem = index;
        rebuild();
        for (OnWheelChangedListener listener : changingListeners)
            listener.onChanged(this, old, currentItem);
    }

    private void rebuild() {
        removeAllViews();
        if (adapter == null || adapter.getItemsCount() == 0)
            return;
        for (int i = currentItem - VISIBLE_ITEMS / 2; i <= currentItem + VISIBLE_ITEMS / 2; i++) {
            View item;
            if (i >= 0 && i < adapter.getItemsCount()) {
                item = adapter.getItem(i, null, this);
                item.setAlpha(i == currentItem ? 1f : 0.4f);
            } else {
                // the row before the first or after the last item is left blank at item height
                item = adapter.getItem(currentItem, null, this);
                item.setVisibility(INVISIBLE);
            }
            addView(item);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float rowHeight = getChildCount() > 0 ? getChildAt(0).getHeight() : 0;
                if (rowHeight <= 0)
                    return true;
                float dy = event.getY() - lastY;
                if (Math.abs(dy) >= rowHeight) {
                    // dragging up brings the next item into the middle
                    setCurrentItem(currentItem + (dy < 0 ? 1 : -1));
                    lastY = event.getY();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }
}
