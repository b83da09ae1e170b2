/*
 * Shows a one-button alert built from the ok_dialog layout, with the given message and button
 * label, and hides the layout's title area when it has one. Callers register DismissListener
 * objects. Pressing the button calls each registered listener with -1 and then dismisses the
 * dialog. The listener list is synchronized, and add and remove hold its lock across the check and
 * the change, so the same listener is never stored twice.
 */
package com.tutk.kalay;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.clarecontrols.clarevisionplustutk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class OkDialog extends AlertDialog{
	/**
	 * Listeners are called in the order they were registered. The synchronized wrapper guards
	 * single calls, and add and remove lock on this same list for their compound steps.
	 */
	private volatile List<DismissListener> listeners = Collections.synchronizedList(new Vector<DismissListener>());

	public OkDialog(Context context, String message, String buttonText) {
        super(context);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.ok_dialog, null);
		setView(dialogView);
		LinearLayout titleLayout = (LinearLayout) dialogView.findViewById(R.id.title_layout);
        TextView textView = (TextView) dialogView.findViewById(R.id.tvText);
        Button okBtn = (Button) dialogView.findViewById(R.id.btnSingle);
        
        if(titleLayout != null)
        {
	        titleLayout.setVisibility(View.GONE);
        }
        textView.setText(message);
        okBtn.setText(buttonText);
        
        okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The loop runs over a copy, so a listener that adds or removes listeners during
				// its callback does not disturb it.
				final List<DismissListener> snapshot = new ArrayList<DismissListener>(listeners);
				for (int i = 0; i < snapshot.size();i++) 
				{
					final DismissListener listener = snapshot.get(i);
					if(listener != null)
					{
						listener.onResult(-1);
					}
				}
				dismiss();
			}
		});
	}
	
	/**
	 * Returns true only when the listener was not already present. A second add of an equal
	 * listener returns false and changes nothing.
	 */
	public boolean addListener(DismissListener listener)
	{
		synchronized (listeners) {
			boolean result = false;
			if(!listeners.contains(listener))
			{
				listeners.add(listener);
				result = true;
			}
			return result;
		}
	}
	
	/**
	 * Returns false, changing nothing, when the listener was never added.
	 */
	public boolean removeListener(DismissListener listener)
	{
		synchronized (listeners) {
			boolean result = false;
			if(listeners.contains(listener))
			{
				listeners.remove(listener);
				result = true;
			}
			return result;
		}
	}
	
	public static interface DismissListener
	{
		public void onResult(int value);
	}


}
