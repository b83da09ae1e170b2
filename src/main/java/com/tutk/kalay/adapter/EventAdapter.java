/*
 * Shows camera events in a RecyclerView and narrows them by event type through an Android Filter.
 * allEvents is the source list; the filter builds the visible list from it, and publishResults
 * swaps that list into displayedEvents, which binding and counting read. Callers set the type
 * flags with setFilterFlags, then call getFilter().filter with a numeric constraint. Binding maps
 * type codes 1, 18 and 22-25 to a label and icon, and listener callbacks report taps, each
 * published result and empty results.
 */
package com.tutk.kalay.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.clarecontrols.clarevisionplustutk.R;
import com.tutk.kalay.EventListNewActivity;
import com.tutk.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> implements Filterable {

    public static class EventViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout layout;
        FrameLayout imageFrame;
        ImageView typeIcon;
        ImageView thumbnail;
        TextView typeText;
        TextView timeText;

        public EventViewHolder(View view) {
            super(view);

            layout = view.findViewById(R.id.item_layout_event);
            imageFrame = view.findViewById(R.id.item_layout_image_view);
            typeIcon = view.findViewById(R.id.item_iv_event_type);
            thumbnail = view.findViewById(R.id.item_event_image_view);
            typeText = view.findViewById(R.id.item_tv_event_type);
            timeText = view.findViewById(R.id.item_tv_event_time);
        }
    }

    /**
     * Null until the first filter result is published, so no rows show before any filter call. It
     * is public, so outside code may also replace it.
     */
    public List<EventListNewActivity.EventInfo> displayedEvents;
    private List<EventListNewActivity.EventInfo> allEvents;
    private Activity activity;
    private RecyclerView recyclerView;
    private EventFilter filter;

    private boolean hideMotion;
    private boolean hideFull;
    private boolean hideSmart;
    /**
     * 3 shows every event. 2 and 1 pick events by the three hide flags. Any other count gives an
     * empty list.
     */
    private int selectedTypeCount = 3;

    public interface OnEventActionListener {
        void onEventClick(EventListNewActivity.EventInfo evt);
        void onEmptyResult();
        void onListUpdated();
    }

    private OnEventActionListener listener;

    public EventAdapter(Activity act, RecyclerView rv, List<EventListNewActivity.EventInfo> src) {
        this.activity = act;
        this.recyclerView = rv;
        this.allEvents = src;
    }

    /**
     * Clears the visible list in place. When it is the same object as allEvents, after a filter
     * pass with selectedTypeCount 3, the source list is emptied too. No notify is sent, so the
     * caller must refresh the view.
     */
    public void clearEvents() {
        if (displayedEvents != null) {
            displayedEvents.clear();
        }
    }

    /**
     * Only stores the values; they take effect on the next filter pass, so call this before
     * getFilter().filter.
     */
    public void setFilterFlags(boolean hideMotion, boolean hideFull, boolean hideSmart, int selectedTypeCount) {
        this.hideMotion = hideMotion;
        this.hideFull = hideFull;
        this.hideSmart = hideSmart;
        this.selectedTypeCount = selectedTypeCount;
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_event, parent, false);
        return new EventViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EventViewHolder holder, int position) {
        // Skips binding when displayedEvents is null or has shrunk below this position.
        if (displayedEvents == null || displayedEvents.size() <= position) return;

        EventListNewActivity.EventInfo evt = displayedEvents.get(position);
        int evtType = evt.eventType;

        // Type codes other than 1, 18 and 22-25 leave the text and icon the recycled holder had
        // before.
        if (1 == evtType) {
            holder.typeText.setText(activity.getString(R.string.evttype_motion_detection));
            holder.typeIcon.setBackgroundResource(R.drawable.ic_motiondetect_n);
        } else if (18 == evtType) {
            holder.typeText.setText(activity.getString(R.string.txtFullTimeRecording));
            holder.typeIcon.setBackgroundResource(R.drawable.ic_fulltime_n);
        } else if (evtType == 22 || evtType == 23 || evtType == 24 || evtType == 25) {
            holder.typeText.setText(activity.getString(R.string.event_smart));
            holder.typeIcon.setBackgroundResource(R.drawable.filter_smart);
        }

        // Joins the first three dash parts of getLocalTime2 with the part after the first space of
        // getLocalTime: "a-b-c-d" with "x y" gives "a-b-c y". Without a dash, or with fewer than
        // three parts, the time text is not set. getLocalTime must contain a space, or the [1]
        // index throws.
        String timeStr2 = evt.timeDay.getLocalTime2();
        if (timeStr2.contains("-")) {
            String[] tParts = timeStr2.split("-");
            if (tParts.length >= 3) {
                String date = tParts[0] + "-" + tParts[1] + "-" + tParts[2];
                String timeOnly = evt.timeDay.getLocalTime().split(" ")[1];
                timeStr2 = date + " " + timeOnly;
                holder.timeText.setText(timeStr2);
            }
        }

        // A thumbnail becomes the frame background and the overlay image shows; without one the
        // frame gets the default video drawable and the overlay hides.
        if (evt.thumbnail != null) {
            holder.imageFrame.setBackground(evt.thumbnail);
            holder.thumbnail.setVisibility(View.VISIBLE);
        } else {
            holder.imageFrame.setBackgroundResource(R.drawable.btn_event_defaultvideo);
            holder.thumbnail.setVisibility(View.GONE);
        }

        // A new listener on each bind ties the click to this row's current event, so a recycled
        // holder reports its new event.
        holder.layout.setOnClickListener(new EventClickListener(evt));
    }

    @Override
    public int getItemCount() {
        return displayedEvents == null ? 0 : displayedEvents.size();
    }

    public void setOnEventActionListener(OnEventActionListener listener) {
        this.listener = listener;
    }

    @Override
    public Filter getFilter() {
        // Created once and reused for every later filter call.
        if (filter == null) {
            filter = new EventFilter();
        }
        return filter;
    }

    class EventFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Android runs this on a worker thread and publishResults on the main thread. A null
            // constraint throws a NullPointerException and a non-numeric one a
            // NumberFormatException.
            FilterResults fr = new FilterResults();
            List<EventListNewActivity.EventInfo> filtered = new ArrayList<>();
            // The constraint is the activity's quick filter: 1 keeps motion events, 18 keeps
            // full-time recording events, any other value (2, all) applies the type flags.
            String queryStr = constraint.toString().trim();
            int query = Integer.parseInt(queryStr);

            // Quick filters ignore the hide flags and selectedTypeCount.
            if (query == 1 || query == 18) {
                for (EventListNewActivity.EventInfo e : allEvents) {
                    if (e.eventType == query) filtered.add(e);
                }
            } else if (selectedTypeCount == 3) {
                // Shares the allEvents list instead of copying it, so displayedEvents and
                // allEvents become the same object.
                filtered = allEvents;
            } else {
                if (selectedTypeCount == 2) {
                    for (EventListNewActivity.EventInfo e : allEvents) {
                        int t = e.eventType;
                        // With 2 types selected only the first true flag counts, in the order
                        // motion, full, smart. hideMotion keeps types 18 and 22-25, hideFull keeps
                        // 1 and 22-25, and hideSmart keeps 1 and 18. If no flag is set, the list
                        // is empty.
                        if (hideMotion) {
                            if (t == 18 || t == 22 || t == 23 || t == 24 || t == 25) {
                                filtered.add(e);
                            }
                        } else if (hideFull) {
                            if (t == 1 || t == 22 || t == 23 || t == 24 || t == 25) {
                                filtered.add(e);
                            }
                        } else if (hideSmart) {
                            if (t == 1 || t == 18) {
                                filtered.add(e);
                            }
                        }
                    }
                } else if (selectedTypeCount == 1) {
                    for (EventListNewActivity.EventInfo e : allEvents) {
                        int t = e.eventType;
                        // With 1 type selected only the first false flag counts. hideMotion false
                        // keeps type 1, hideFull false keeps 18, and hideSmart false keeps 22-25.
                        // If all flags are true, the list is empty.
                        if (!hideMotion) {
                            if (t == 1) filtered.add(e);
                        } else if (!hideFull) {
                            if (t == 18) filtered.add(e);
                        } else if (!hideSmart) {
                            if (t == 22 || t == 23 || t == 24 || t == 25) {
                                filtered.add(e);
                            }
                        }
                    }
                }
            }

            fr.values = filtered;
            fr.count = filtered.size();
            return fr;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // values holds the list built in performFiltering.
            displayedEvents = (List<EventListNewActivity.EventInfo>) results.values;
            if (displayedEvents != null) {
                LogUtils.I("EventAdapter", "mData = " + displayedEvents.size() + ", results = " + ((List) results.values).size());
                // onListUpdated fires before the adapter is notified, for each published result,
                // empty ones included.
                if (listener != null) {
                    listener.onListUpdated();
                }
                // Every branch calls notifyDataSetChanged; only an empty result also calls
                // onEmptyResult, after the notify.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else if (results.count == 0) {
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.onEmptyResult();
                    }
                } else {
                    notifyDataSetChanged();
                }
            }
        }
    }

    private class EventClickListener implements View.OnClickListener {
        EventListNewActivity.EventInfo evt;

        public EventClickListener(EventListNewActivity.EventInfo e) {
            this.evt = e;
        }

        @Override
        public void onClick(View v) {
            // The id check passes only for the row layout this listener is attached to, and taps
            // are dropped while no listener is set.
            if (v.getId() == R.id.item_layout_event && listener != null) {
                listener.onEventClick(evt);
            }
        }
    }
}
