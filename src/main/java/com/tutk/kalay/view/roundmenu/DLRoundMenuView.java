/*
 * Draws four coloured quarter-circles with a white centre disc and one arrow per quarter, and
 * turns touches into sector callbacks. A down on a sector stores it in pressedIndex and schedules
 * longPressRunnable. A lift before the timeout is a tap; a lift after it ends the long press.
 * pressedIndex also picks the sector that onDraw highlights.
 */
package com.tutk.kalay.view.roundmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A round pad of four sectors, 0 up, 1 right, 2 down, 3 left, each marked by an arrow. A tap on
 * a sector reports onMenuClick; holding it reports onMenuLongClick and, when the finger lifts,
 * onMenuLongClickEnd. The middle of the pad is not a sector.
 */
public class DLRoundMenuView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();
    private OnMenuClickListener clickListener;
    private OnMenuLongClickListener longClickListener;
    /**
     * -1 means no sector is pressed, and onDraw then highlights none.
     */
    private int pressedIndex = -1;
    /**
     * Set only by longPressRunnable, so that the lift can tell a tap from the end of a long press.
     */
    private boolean longPressed;

    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
            if (longClickListener != null)
                longClickListener.onMenuLongClick(pressedIndex);
        }
    };

    public DLRoundMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        clickListener = listener;
    }

    public void setOnMenuLongClickListener(OnMenuLongClickListener listener) {
        longClickListener = listener;
    }

    /**
     * The sector under (x, y), or -1 in the middle or outside the pad.
     */
    private int sectorAt(float x, float y) {
        float dx = x - getWidth() / 2f;
        float dy = y - getHeight() / 2f;
        // On a 300x300 view the radius is 150, so points 50 to 150 px from the centre fall in a
        // sector and nearer points fall in the dead centre.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        double distance = Math.hypot(dx, dy);
        if (distance > radius || distance < radius / 3)
            return -1;
        // Screen y grows downward, so a negative dy is up: dx=10, dy=-80 gives sector 0. Diagonal
        // ties, where |dx| equals |dy|, go to the horizontal sectors.
        if (Math.abs(dy) > Math.abs(dx))
            return dy < 0 ? 0 : 2;
        return dx > 0 ? 1 : 3;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedIndex = sectorAt(event.getX(), event.getY());
                // Returning false here means this view gets no further events of the gesture.
                if (pressedIndex < 0)
                    return false;
                longPressed = false;
                postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Without this removal the runnable could still fire after a short tap, once the
                // finger has already lifted.
                removeCallbacks(longPressRunnable);
                if (longPressed) {
                    if (longClickListener != null)
                        longClickListener.onMenuLongClickEnd();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP && clickListener != null) {
                    clickListener.onMenuClick(pressedIndex);
                }
                pressedIndex = -1;
                invalidate();
                return true;
        }
        // Move events are consumed without effect, so sliding onto another sector keeps the sector
        // first pressed.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 4; i++) {
            // sector i spans 90 degrees around its direction; canvas angles start at 3 o'clock
            paint.setColor(i == pressedIndex ? Color.rgb(0x90, 0xCA, 0xF9) : Color.rgb(0xEE, 0xEE, 0xEE));
            // Sector 0 sweeps from 225 to 315 degrees, which centres it on 270, straight up; each
            // next sector turns a further 90 degrees clockwise.
            canvas.drawArc(oval, 225 + 90 * i, 90, true, paint);
        }
        paint.setColor(Color.WHITE);
        // Radius/3 matches the dead zone in sectorAt.
        canvas.drawCircle(cx, cy, radius / 3, paint);
        paint.setColor(Color.DKGRAY);
        float size = radius / 8;
        for (int i = 0; i < 4; i++) {
            canvas.save();
            // Each arrow is built pointing up and then rotated 90*i degrees about the centre, so
            // arrow i lands in sector i.
            canvas.rotate(90 * i, cx, cy);
            // With radius 150 the tip is 127.5 px above the centre, and the base lies 18.75 px
            // lower and spans 18.75 px to each side.
            float tipY = cy - radius * 0.85f;
            arrow.reset();
            arrow.moveTo(cx, tipY);
            arrow.lineTo(cx - size, tipY + size);
            arrow.lineTo(cx + size, tipY + size);
            arrow.close();
            canvas.drawPath(arrow, paint);
            canvas.restore();
        }
    }
}
