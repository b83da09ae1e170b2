/*
 * Turns raw MotionEvents into tap, double-tap, drag, fling and pinch callbacks on a
 * GestureListener. onTouch keeps state across events: touchMode is 1 for a one-finger drag and 2
 * for a pinch, and isTap clears once the finger strays more than 20 px or a second finger lands.
 * Timestamps on the fields drive tap and zoom timing. A single tap is confirmed 200 ms later on a
 * Timer thread unless a second tap arrives, so onSingleClick runs off the UI thread.
 */
package com.tutk.kalay.dewarp;

import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.Timer;
import java.util.TimerTask;

public class TouchGestureDetector {
	private float pinchDistance;
	private PointF lastPoint = new PointF();
	private PointF startPoint = new PointF();
	private int touchMode = 0;
	private long downTime; // For fling detect
	private Timer singleTapTimer = new Timer();
	private TimerTask singleTapTask;
	private long lastTapTime;
	private boolean isTap = false;
	private long lastZoomTime;
	
	private GestureListener listener;
	public interface GestureListener{
		void onZoom(float scale);
		void onMove(float dx, float dy);
		void onFling(float dx, float dy);
		void onDoubleClick();
		void onSingleClick();
	}
	
	public TouchGestureDetector(GestureListener listener){
		this.listener = listener;
	}
	
	/**
	 * Distance between the first two pointers; only valid while at least two pointers are down.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

	public boolean onTouch(MotionEvent event) {
		boolean handled = true;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
	        case MotionEvent.ACTION_DOWN:
	        	isTap = true;
	            startPoint.set(event.getX(), event.getY());
	            lastPoint.set(event.getX(), event.getY());
	            touchMode = 1;
	            downTime = System.currentTimeMillis();
	            
	            // A press within 200 ms of the last tap's release cancels the pending single
	            // click, so the pair can become a double click; an older tap time is cleared.
	            if(System.currentTimeMillis() - lastTapTime < 200){
					if(singleTapTask != null){
						singleTapTask.cancel();
					}
				}else{
					lastTapTime = 0;
				}
	            
	            break;
	        case MotionEvent.ACTION_UP:
	        	if(!isTap){
	        		// A gesture that moved and was lifted within 300 ms of touch-down counts as a
	        		// fling, reported with its total displacement from the start point.
	        		if(System.currentTimeMillis() - downTime < 300){
	        			float dx = event.getX() - startPoint.x;
	        			float dy = event.getY() - startPoint.y;
	        			listener.onFling(dx, dy);
	        		}
	        	}else
	        	if(System.currentTimeMillis() - lastTapTime < 300){
	        		lastTapTime = 0;
	        		listener.onDoubleClick();
				}else{
					if(singleTapTask != null){
						singleTapTask.cancel();
					}

					singleTapTask = new TimerTask() {
						@Override
						public void run() {
							listener.onSingleClick();
						}
					};

					// The single click fires after 200 ms unless the next press cancels it.
					singleTapTimer.schedule(singleTapTask, 200);
					
					lastTapTime = System.currentTimeMillis();
				}
	        	
	            break;
	        case MotionEvent.ACTION_POINTER_UP:
	            // Lifting one finger of a pinch ends both zoom and drag until the next fresh
	            // press.
	            touchMode = 0;
	            break;
	        case MotionEvent.ACTION_POINTER_DOWN:
	        	float distance = spacing(event);
	        	isTap = false;
	            // A pinch starts only if the fingers are more than 10 px apart; closer fingers
	            // leave touchMode unchanged.
	            if (distance > 10f) {
	                touchMode = 2;
	                pinchDistance = distance;
	            }
	            break;

	        case MotionEvent.ACTION_MOVE:
	        	PointF curPoint = new PointF();
	        	curPoint.set(event.getX(), event.getY());
	        	// Coordinates are truncated to int, so a move of 21 px in either axis ends the tap
	        	// while 20 px does not.
	        	if((int)curPoint.x - (int)startPoint.x > 20 || (int)curPoint.x - (int)startPoint.x < -20 || (int)curPoint.y - (int)startPoint.y > 20 || (int)curPoint.y - (int)startPoint.y < - 20){
	        		isTap = false;
	        	}
	            if (touchMode == 1) {
	            	float dx = event.getX() - lastPoint.x;
	            	float dy = event.getY() - lastPoint.y;
					listener.onMove(dx, dy);
	                lastPoint.set(event.getX(), event.getY());
	            } else if (touchMode == 2) {
	            	// Zoom reports are throttled to one per 33 ms. Skipped events leave
	            	// pinchDistance unchanged, so the next ratio covers the whole span.
	            	if(System.currentTimeMillis() - lastZoomTime < 33){
	            		return true;
	            	}
	            	if(event.getPointerCount() == 1){
	    				return true;	//skip zoom with a single finger
	    			}
	            	distance = spacing(event);
					// The ratio is taken against the previous reading; for example, fingers moving
					// from 200 px to 220 px apart give 1.1.
					float scale = distance/pinchDistance;					
					pinchDistance = distance;
					listener.onZoom(scale);
					lastZoomTime = System.currentTimeMillis();
	            }
	            
	            break;
	        default:
	        	handled = false;
	            break;
        }
		return handled;
	}
}
