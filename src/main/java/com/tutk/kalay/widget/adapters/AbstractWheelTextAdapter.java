package com.tutk.kalay.widget.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Supplies a WheelView with one view per item, inflated from an item layout whose text view
 * shows getItemText(index).
 */
public abstract class AbstractWheelTextAdapter {

    private final Context context;
    private final int itemResourceId;
    private int itemTextResourceId;
    private final DataSetObservable observable = new DataSetObservable();

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.itemResourceId = itemResource;
        this.itemTextResourceId = itemTextResource;
    }

    /**
     * @param itemTextResourceId the id of the text view inside the item layout
     */
    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    /**
     * The wheel showing this adapter registers here to be told of notifyDataChangedEvent().
     */
    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    /**
     * The items or their texts changed: the wheel shows them again.
     */
    public void notifyDataChangedEvent() {
        observable.notifyChanged();
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    public View getItem(int index, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(itemResourceId, parent, false);
        TextView textView = (TextView) convertView.findViewById(itemTextResourceId);
        textView.setText(getItemText(index));
        return convertView;
    }
}
