/*
 * Adds a fixed bottom gap, in pixels, under every item of the RecyclerView it decorates, the last
 * item included.
 */
package com.tutk.kalay;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BottomSpaceDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public BottomSpaceDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // 给每个 item 设置底部间距
        outRect.bottom = spacing;

    }
}
