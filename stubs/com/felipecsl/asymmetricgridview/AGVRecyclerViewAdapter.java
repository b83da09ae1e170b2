// Stand-in for the AsymmetricGridView library's item adapter (com.felipecsl.asymmetricgridview,
// RecyclerView API), which no registry serves: only the members the app calls.
package com.felipecsl.asymmetricgridview;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The app's adapter: a RecyclerView adapter that also tells each position's spans.
 */
public abstract class AGVRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public abstract AsymmetricItem getItem(int position);
}
