/*
 * A cell for an asymmetric grid view, carrying the column and row spans the layout reads, plus a
 * position and an index. It can travel in a Parcel: CREATOR rebuilds it through the Parcel
 * constructor, which reads the fields back in writeToParcel's order.
 */
package com.tutk.kalay;

import android.os.Parcel;

import com.felipecsl.asymmetricgridview.AsymmetricItem;

public class DemoItem implements AsymmetricItem {
    private int columnSpan;
    private int rowSpan;
    private int position;
    private int index;

    public DemoItem() {
        // The default is a 1-by-1 cell at position 0 with index 1.
        this(1, 1, 0, 1);
    }

    public DemoItem(int columnSpan, int rowSpan, int position, int index) {
        this.columnSpan = columnSpan;
        this.rowSpan = rowSpan;
        this.position = position;
        this.index = index;
    }

    public DemoItem(Parcel in) {
        readFromParcel(in);
    }

    @Override public int getColumnSpan() {
        return columnSpan;
    }

    @Override public int getRowSpan() {
        return rowSpan;
    }

    public int getIndex() {
        return index;
    }

    public static final Creator<DemoItem> CREATOR = new Creator<DemoItem>() {
        @Override public DemoItem createFromParcel(Parcel in) {
            return new DemoItem(in);
        }

        @Override public DemoItem[] newArray(int size) {
            return new DemoItem[size];
        }
    };

    @Override public int describeContents() {
        return 0;
    }

    /**
     * The order must match readFromParcel: columnSpan, then rowSpan, then position.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(columnSpan);
        dest.writeInt(rowSpan);
        dest.writeInt(position);
    }

    private void readFromParcel(Parcel in) {
        columnSpan = in.readInt();
        rowSpan = in.readInt();
        position = in.readInt();
    }

    @Override public String toString() {
        // For example, position 3 spanning 2 rows and 1 column prints "3: 2x1".
        return String.format("%s: %sx%s", position, rowSpan, columnSpan);
    }
}
