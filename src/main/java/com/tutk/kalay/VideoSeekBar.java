/*
 * A seek bar that shows a time label in a popup placed over the current progress position. The
 * constructor inflates the popup layout once. showTime sets the text, shows the popup and moves it
 * to the computed spot, and hidePopup dismisses it.
 */
package com.tutk.kalay;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.clarecontrols.clarevisionplustutk.R;

public class VideoSeekBar extends SeekBar{

	private int[] location;
	private PopupWindow popupWindow;
	private View popupView;
	private TextView timeText;
	
	public VideoSeekBar(Context context, AttributeSet attr) {
		super(context, attr);
		popupView = LayoutInflater.from(context).inflate(R.layout.seekbar_popu, null);
		timeText = (TextView)popupView.findViewById(R.id.dialogSeekTime);
		popupWindow = new PopupWindow(popupView, popupView.getWidth(), popupView.getHeight(),true);	
		location = new int[2];
	}
	
	/**
	 * Measuring with UNSPECIFIED specs yields the popup's natural size, used to center and size
	 * it.
	 */
	private int measureHeight(View view) {
		view.measure(
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return view.getMeasuredHeight();
	}		
	
	private int measureWidth(View view) {
		view.measure(
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return view.getMeasuredWidth();
	}
	
	public void hidePopup(){
		if(popupWindow != null && popupWindow.isShowing())
			popupWindow.dismiss();
	}
	
	public void showTime(String timeString){
		timeText.setText(timeString);
		// Maps progress onto the bar width minus 22 px; for example, progress 50 of max 100 on a
		// 622 px bar gives 50 * (600 / 100) = 300.
		int x = (int) (getProgress()*((getWidth()-22)*1.0f/getMax()));
		int y = getHeight()/2+120;	
		if(popupWindow != null){
			try{
				getLocationOnScreen(location);
				popupWindow.showAsDropDown(this, location[0], location[1]);	
				// Adds the bar's screen x, subtracts half the popup's measured width so it centers
				// on the progress point, then adds 12.
				x += location[0]-measureWidth(popupView)/2 +12;
				y += location[1];
				popupWindow.update(x,y,measureWidth(popupView),measureHeight(popupView));
			}catch(Exception e){}
	
		}	
		
	}
}
