/*
 * Shows a draggable floating button over the current activity, driven by start intents whose
 * "WK.FLOATWINDOW" extra is 0 to show or 1 to hide. showFloatWindow and hideFloatWindow send those
 * intents, onStart routes them to addFloatWindow or removeFloatWindow, and the first add builds
 * the view and layout through initViews. While dragging, the button's touch listener moves the
 * window; on release it snaps the window to the nearest screen edge. Three seconds later
 * hideRunnable dims the button and shifts its icon toward that edge. A tap shows the lock state
 * and, while unlocked, opens the web home; a long press toggles the lock.
 */
package com.wk.sdk.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.wk.sdk.core.SdkManager;
import com.wk.sdk.utils.AppUtils;
import com.wk.sdk.utils.ContextResources;

public class FloatWindowService extends Service {
    /**
     * Time in milliseconds of the last accepted tap or long press. It is static, so every instance
     * of the service shares it.
     */
    private static long lastClickTime;
    private ImageButton button;
    private WindowManager.LayoutParams layoutParams;
    private LinearLayout floatView;
    private WindowManager windowManager;
    // 1 = top, 2 = bottom, 3 = left, 4 = right
    private int dockSide;
    private Toast toast;
    private Handler handler;
    /**
     * Set by addFloatWindow and cleared by removeFloatWindow; each of them checks it so a repeated
     * show or hide does nothing extra.
     */
    private boolean showing;
    /**
     * While true, a tap only shows the hint and does not open the web home.
     */
    private boolean locked;
    /**
     * Full display size in pixels, filled by initViews. The halves divide the screen into the four
     * quadrants used for docking.
     */
    private int screenWidth, screenHeight, halfScreenWidth, halfScreenHeight;
    /**
     * Runs three seconds after a release, or after the window is added. It dims the button to 70%
     * opacity and scrolls its content by half the button's width toward the docked edge, so part
     * of the icon sits beyond the edge; a press undoes both.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            button.setAlpha(0.7f);
            if (dockSide == 1) {
                button.scrollTo(0, button.getWidth() / 2);
            } else if (dockSide == 2) {
                button.scrollTo(0, -(button.getWidth() / 2));
            } else if (dockSide == 3) {
                button.scrollTo(button.getWidth() / 2, 0);
            } else if (dockSide == 4) {
                button.scrollTo(-(button.getWidth() / 2), 0);
            }
        }
    };

    /**
     * Called with true on each drag step and with false after docking. It is empty here, and since
     * it is public it can be overridden to react to moves.
     */
    public void onPositionChanged(boolean moving) {
    }

    private boolean isInsideFloatView(float x, float y) {
        return x >= floatView.getLeft() && x <= floatView.getRight() && y >= floatView.getTop() && y <= floatView.getBottom();
    }

    /**
     * Moves the floating window with the finger and docks it on release. The last raw position
     * gives the step to add on each move, while the down position measures the total travel
     * against the touch slop.
     */
    protected class TouchListener implements View.OnTouchListener {
        float lastRawX;
        float lastRawY;
        float downRawX;
        float downRawY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    onActionDown(v, event);
                    break;

                case MotionEvent.ACTION_MOVE:
                    onActionMove(v, event);
                    break;

                case MotionEvent.ACTION_UP:
                    onActionUp(v, event);
                    break;
            }
            // Returning false lets the click and long-click listeners still receive a tap or press.
            return false;
        }

        private void onActionDown(View view, MotionEvent event) {
            // Raw screen coordinates are used because the view itself moves with the window, so
            // coordinates relative to the view would not follow the drag.
            lastRawX = downRawX = event.getRawX();
            lastRawY = downRawY = event.getRawY();
            //點击浮窗时显示
            button.setAlpha(1.0f);
            // Undoes hideRunnable's dimming and shift, and cancels any pending run, so the button
            // stays fully shown while it is touched.
            button.scrollTo(0, 0);
            handler.removeCallbacks(hideRunnable);
        }

        private void onActionMove(View view, MotionEvent event) {
            float tmpRawX = event.getRawX();
            float tmpRawY = event.getRawY();
            float distanceX = tmpRawX - lastRawX;
            float distanceY = tmpRawY - lastRawY;

            // Adds only the step since the last event; for example, a move from x=300 to x=310
            // adds 10. The compound assignment truncates the float sum back to int.
            layoutParams.x += distanceX;
            layoutParams.y += distanceY;
            // The window follows the finger, so the button cannot see the drag itself: past the
            // touch slop the press ends, and neither a click nor a long click follows.
            if (Math.hypot(tmpRawX - downRawX, tmpRawY - downRawY) > ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
                view.cancelLongPress();
                view.setPressed(false);
            }

            onPositionChanged(true);

            windowManager.updateViewLayout(floatView, layoutParams);
            // Stored after the update so that the next move adds only its own step.
            lastRawX = tmpRawX;
            lastRawY = tmpRawY;
        }

        /**
         * Docks to whichever edge the release point is nearest within its half of the screen. On
         * the left half it compares rawX, the distance to the left edge, with rawY (distance to
         * the top) or screenHeight - rawY (distance to the bottom), depending on which vertical
         * half the point is in. On a 1080x1920 screen, a release at (100, 300) has 100 < 300 and
         * docks left with x = 0, while a release at (400, 200) docks to the top with y = 0. Only
         * the coordinate for the chosen edge changes, and a release exactly on the horizontal
         * midline falls to the bottom branch.
         */
        private void onActionUp(View view, MotionEvent event) {
            float rawX = event.getRawX();
            float rawY = event.getRawY();
            float btnViewWidth = button.getWidth();
            float btnViewHeight = button.getHeight();
            if (rawX < halfScreenWidth) {
//                左上和左下四个范围
                if ((rawY < halfScreenHeight && rawX < rawY) || (rawY > halfScreenHeight && rawX < Math.abs(screenHeight - rawY))) {
                    // 靠左
                    layoutParams.x = 0;
                    dockSide = 3;
                } else if (rawY < halfScreenHeight) {
                    // 靠上
                    layoutParams.y = 0;
                    dockSide = 1;
                } else {
                    // 靠下
                    layoutParams.y = (int) (screenHeight - btnViewHeight);
                    // Bottom and right docking subtract the button's size from the screen size, so
                    // the whole button stays on screen at that edge.
                    dockSide = 2;
                }
            } else {
//                右上和右下四个范围
                if ((rawY < halfScreenHeight && Math.abs(screenWidth - rawX) < rawY) || (rawY > halfScreenHeight && Math.abs(screenWidth - rawX) < Math.abs(screenHeight - rawY))) {
                    // 靠右
                    layoutParams.x = (int) (screenWidth - btnViewWidth);
                    dockSide = 4;
                } else if (rawY < halfScreenHeight) {
                    // 靠上
                    layoutParams.y = 0;
                    dockSide = 1;
                } else {
                    // 靠下
                    layoutParams.y = (int) (screenHeight - btnViewHeight);
                    dockSide = 2;
                }
            }
            // Applies the docked position before notifying the hook and starting the three-second
            // hide timer.
            windowManager.updateViewLayout(floatView, layoutParams);
            onPositionChanged(false);

            //松开折叠
            handler.postDelayed(hideRunnable, 3000);
        }
    }
    

    /**
     * Reuses one Toast object, replacing its text and duration, so repeated hints go through a
     * single toast instead of creating a new one on each call.
     */
    private void showToast(Context context, String text, int duration) {
        if (hintToast == null) {
            hintToast = Toast.makeText(context, text, duration);
        } else {
            hintToast.setText(text);
            hintToast.setDuration(duration);
        }

        hintToast.show();
    }

    private Toast hintToast = null;
    /**
     * Handles taps on the button, accepting at most one per second.
     */
    private class ClickListener implements View.OnClickListener {

        /**
         * Shows the current lock hint, and opens the web home while unlocked.
         */
        public void handleTap(View v) {
            showToast(FloatWindowService.this, !locked ? "悬浮球已解锁，长按锁定" : "悬浮球已锁定，长按解锁",
                    Toast.LENGTH_LONG);
            if (!locked) {
                SdkManager.openWebHome();

            }
        }

        @Override
        public void onClick(View v) {
            long currentTime = System.currentTimeMillis();
            // A tap within 1000 ms of the last accepted tap or long press is dropped and does not
            // reset the timer. For example, a tap at t=1500 after one at t=1000 is ignored.
            if (currentTime - lastClickTime > 1000) {
                lastClickTime = currentTime;
                handleTap(v);
            }
        }
    }

    /**
     * Toggles the lock, swaps the icon between the lock drawable and the normal one, and shows a
     * hint with the new state.
     */
    private class LongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            if (!locked) {
                locked = true;
                button.setImageResource(ContextResources.getDrawableId(FloatWindowService.this, "wk_float_btn_lock"));
                showToast(FloatWindowService.this, "悬浮球已锁定，长按解锁", Toast.LENGTH_LONG);
            } else {
                locked = false;
                button.setImageResource(ContextResources.getDrawableId(FloatWindowService.this, "wk_float_btn"));
                showToast(FloatWindowService.this, "悬浮球已解锁，长按锁定", Toast.LENGTH_LONG);
            }

            lastClickTime = System.currentTimeMillis();//防止长按时与点击冲突
            // Returning true consumes the long press, so the same press does not also deliver a
            // click.
            return true;
        }
    }

    /**
     * Sends the show intent, with extra 0, only when the service is not already reported as
     * running.
     */
    public static void showFloatWindow() {
        Context context = SdkManager.getContext();
        boolean isFloatRunning = AppUtils.isServiceRunning(context,
                "com.wk.sdk.service.FloatWindowService");
        if (!isFloatRunning) {
            Intent i = new Intent(context.getApplicationContext(),
                    FloatWindowService.class);
            i.putExtra("WK.FLOATWINDOW", 0);
            context.startService(i);
        }
    }

    /**
     * Always sends the hide intent. If the service was not running, this starts it, and onStart
     * then stops it again because nothing is showing.
     */
    public static void hideFloatWindow() {
        Context context = SdkManager.getContext();
        Intent i = new Intent(context.getApplicationContext(),
                FloatWindowService.class);
        i.putExtra("WK.FLOATWINDOW", 1);
        context.startService(i);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A null intent is ignored. When the current SDK activity is not an Activity, nothing can be
     * shown, so the service stops unless the window is already showing.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (intent == null) {
            return;
        }

        Context context = SdkManager.getActivity();
        if (!(context instanceof Activity)) {
            if (!showing) {
                stopSelf();
            }
            return;
        }

        // A missing extra defaults to 0, so an intent without it shows the window; values other
        // than 0 and 1 do nothing.
        int action = intent.getIntExtra("WK.FLOATWINDOW", 0);

        // 0 = show, 1 = hide
        switch (action) {
            default:
                break;

            case 0:
                addFloatWindow();
                break;

            case 1:
                removeFloatWindow();
                break;
        }
    }

    protected WindowManager getWindowManager() {
        return (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Stops the service in every case. When the window is showing, it first removes the view and
     * cancels any pending hide, so hideRunnable does not run against a removed button.
     */
    protected void removeFloatWindow() {
        if (!showing) {
            stopSelf();
            return;
        }

        showing = false;

        if (floatView != null) {
            getWindowManager().removeView(floatView);
            handler.removeCallbacks(hideRunnable);
        }

        stopSelf();
    }

    protected void addFloatWindow() {

        // Returning early keeps a second show request from adding the same view to the
        // WindowManager again.
        if (showing) {
            return;
        }

        showing = true;

        if (toast == null) {
            toast = new Toast(this);
        }

        // The views and layout parameters are built only on the first show; later shows in the
        // same service instance reuse them.
        if (floatView == null) {
            this.initViews();
        }

        if (floatView != null) {
            getWindowManager().addView(floatView, layoutParams);
            // Measured here, because no layout pass has run yet straight after addView.
            floatView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // Starts docked right, at the vertical middle. For example, a 1080x1920 screen with a
            // 120x120 button gives x = 1080 - 120 = 960 and y = 960 - 120 = 840.
            layoutParams.x = (screenWidth - button.getMeasuredWidth());
            layoutParams.y = (halfScreenHeight - button.getMeasuredHeight());
            windowManager.updateViewLayout(floatView, layoutParams);

            // Matches the right-edge position just set, so the first hide shifts the icon to the
            // right.
            dockSide = 4;

            // Created on the main looper, so hideRunnable runs on the UI thread that owns the
            // button.
            if (handler == null) {
                handler = new Handler(getMainLooper());
            }

            handler.postDelayed(hideRunnable, 3000);
        }
    }

    /**
     * Reads the screen size, then builds the layout parameters, the views and their listeners. Any
     * exception is caught and printed, and addFloatWindow adds nothing while floatView is still
     * null.
     */
    private void initViews() {
        this.windowManager = getWindowManager();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point size = new Point();
            // getRealSize reports the full display size, which the docking math uses; older
            // versions fall back to the deprecated display width and height calls.
            windowManager.getDefaultDisplay().getRealSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        } else {
            screenWidth = windowManager.getDefaultDisplay().getWidth();
            screenHeight = windowManager.getDefaultDisplay().getHeight();
        }

        halfScreenWidth = screenWidth / 2;
        halfScreenHeight = screenHeight / 2;

        try {
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_TOAST,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSPARENT);
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            // The current Activity's decor-view token ties this sub-panel window to that
            // Activity's window. The type set on the next line replaces the TYPE_TOAST passed to
            // the constructor.
            layoutParams.token = SdkManager.getActivity().getWindow().getDecorView().getWindowToken();
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;

            // Inflated with a null parent, so the root gets its window layout from layoutParams
            // when it is added.
            floatView = (LinearLayout) LayoutInflater.from(this)
                    .inflate(ContextResources.getLayoutId(this, "wk_float_window"), null);
            button = floatView
                    .findViewById(ContextResources.getViewId(this, "btn"));
            // Makes the button visible for a touch that fails isInsideFloatView's bounds check. It
            // returns false, so the event is not consumed.
            floatView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (!isInsideFloatView(event.getX(), event.getY())){
                        button.setVisibility(View.VISIBLE);
                    }
                    return false;
                }
            });

            button.setOnClickListener(new ClickListener());
            button.setOnLongClickListener(new LongClickListener());
            // All three listeners share the button: the touch listener sees every event, and the
            // click listeners act only if its move handling has not cancelled the press.
            button.setOnTouchListener(new TouchListener());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
