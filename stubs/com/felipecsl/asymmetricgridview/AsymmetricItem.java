// Stand-in for the AsymmetricGridView library's item type (com.felipecsl.asymmetricgridview,
// RecyclerView API), which no registry serves: only the members the app calls.
package com.felipecsl.asymmetricgridview;

import android.os.Parcelable;

/**
 * A grid item that covers getColumnSpan() columns and getRowSpan() rows.
 */
public interface AsymmetricItem extends Parcelable {
    int getColumnSpan();

    int getRowSpan();
}
