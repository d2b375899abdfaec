/*
 * Detects a double tap from the times of ACTION_DOWN events and calls the callback.
 */
package com.wk.sdk.listener;

import android.view.MotionEvent;
import android.view.View;

/**
 * Calls back when two taps land within 300 ms of each other.
 */
public class OnDoubleClickListener implements View.OnTouchListener {

    private static final long DOUBLE_CLICK_INTERVAL = 300;
    private final DoubleClickCallBack callBack;
    /**
     * Time of the first down of a pending pair, or 0 when none is pending; e.g. downs at 1000 and
     * 1250 fire the callback and reset it, while downs at 1000 and 1400 start a new pair from
     * 1400.
     */
    private long lastDownTime;

    public interface DoubleClickCallBack {
        void onDoubleClick();
    }

    public OnDoubleClickListener(DoubleClickCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            long downTime = event.getEventTime();
            if (lastDownTime != 0 && downTime - lastDownTime < DOUBLE_CLICK_INTERVAL) {
                lastDownTime = 0;
                if (callBack != null) {
                    callBack.onDoubleClick();
                }
            } else {
                lastDownTime = downTime;
            }
        }
        // Always returns true and so consumes every event, meaning the view's own click handling
        // never sees these touches.
        return true;
    }
}
