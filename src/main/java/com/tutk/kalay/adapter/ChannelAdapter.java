/*
 * Shows a list of ChannelInfo entries in a RecyclerView, one row per entry with its name, and
 * marks the row whose channel number equals the selected index with an icon and a highlight color.
 * Tapping a row highlights it and passes that row's channel number to the registered
 * OnChannelSelectListener. The list is held by reference, not copied, so outside changes show
 * after the next notify.
 */
package com.tutk.kalay.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.kalay.ChannelInfo;

import java.util.ArrayList;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {

    private ArrayList<ChannelInfo> channels;
    /**
     * Compared with ChannelInfo.channel, not with the row position, so a value that matches no
     * channel highlights no row.
     */
    private int selectedIndex;
    private Activity activity;
    private OnChannelSelectListener listener;

    public static class ChannelViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout layout;
        TextView nameView;
        ImageView iconView;

        public ChannelViewHolder(View view) {
            super(view);

            layout = view.findViewById(R.id.layout_item_channel);
            nameView = view.findViewById(R.id.tv_channel);
            iconView = view.findViewById(R.id.iv_channel);
        }
    }

    public interface OnChannelSelectListener {
        void onChannelSelected(int seq);
    }

    /**
     * channels may be null; getItemCount then reports zero rows.
     */
    public ChannelAdapter(Activity activity, ArrayList<ChannelInfo> channels, int selIdx) {
        this.activity = activity;
        this.channels = channels;
        this.selectedIndex = selIdx;
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel, parent, false);
        return new ChannelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        ChannelInfo ch = channels.get(position);
        final String chName = ch.name;
        final int seq = ch.channel;
        holder.nameView.setText(chName);

        // Both branches set visibility and background because a recycled holder keeps the look of
        // the row it showed before.
        if (selectedIndex == seq) {
            holder.iconView.setVisibility(View.VISIBLE);
            holder.layout.setBackgroundResource(R.color.color_custom_content_text_highlight);
        } else {
            holder.iconView.setVisibility(View.GONE);
            holder.layout.setBackgroundResource(R.color.color_custom_content_bg);
        }

        // The click restyles only this holder and reports seq; selectedIndex keeps its value, so a
        // later rebind styles rows by the index given at construction.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.iconView.setVisibility(View.VISIBLE);
                holder.layout.setBackgroundResource(R.color.color_custom_content_text_highlight);
                if (listener != null) {
                    listener.onChannelSelected(seq);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return channels == null ? 0 : channels.size();
    }

    public void setOnChannelSelectListener(OnChannelSelectListener listener) {
        this.listener = listener;
    }
}
