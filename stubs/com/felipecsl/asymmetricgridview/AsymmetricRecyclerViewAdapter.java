// Stand-in for the AsymmetricGridView library's wrapping adapter (com.felipecsl.asymmetricgridview,
// RecyclerView API), which no registry serves: only the members the app calls.
package com.felipecsl.asymmetricgridview;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Set on an AsymmetricRecyclerView in place of the app's adapter: it hands on views and binding
 * to that adapter, passes on its data changes, and gives the view each position's spans.
 */
public class AsymmetricRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final AGVRecyclerViewAdapter<VH> wrapped;

    public AsymmetricRecyclerViewAdapter(Context context, AsymmetricRecyclerView recyclerView, AGVRecyclerViewAdapter<VH> wrapped) {
        this.wrapped = wrapped;
        wrapped.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    AsymmetricItem getItem(int position) {
        return wrapped.getItem(position);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return wrapped.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        wrapped.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        return wrapped.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return wrapped.getItemCount();
    }
}
