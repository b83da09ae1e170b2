/*
 * Keeps its own copy of the checked-change listener, so that setCheckedAndNotify can detach it
 * from the base Switch around a setChecked call and then attach the same listener again.
 */
package com.tutk.kalay.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * A Switch that can be set from code without telling its OnCheckedChangeListener.
 */
public class CustomSwitch extends Switch {

    private OnCheckedChangeListener listener;

    public CustomSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        // The stored copy is what setCheckedAndNotify restores after muting the listener.
        this.listener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    public void setCheckedAndNotify(boolean checked, boolean notify) {
        if (notify) {
            setChecked(checked);
            return;
        }
        // This calls the base method so the stored field keeps the listener; calling this class's
        // override with null would clear it for good.
        super.setOnCheckedChangeListener(null);
        setChecked(checked);
        super.setOnCheckedChangeListener(listener);
    }
}
