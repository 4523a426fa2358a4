/*
 * Detects taps and long presses on a scaled button and passes them to a callback. ACTION_DOWN
 * schedules a runnable on a shared Handler for 1500 ms, which reports a long press and sets
 * longPressDone if it fires. ACTION_UP removes the runnable and, when longPressDone is still
 * false, reports by press length. Moving out of bounds or ACTION_CANCEL sets longPressDone so the
 * release reports nothing.
 */
package com.renrilin.advantage.lights;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import com.renrilin.advantage.AutoSizeButton;

import java.lang.ref.WeakReference;

/**
 * A scaled button that reports taps and long presses to a {@link SunsetTimeLongPressCallback}.
 */
public class ViewScaledSunsetSceneTime extends AutoSizeButton {

    private static final String TAG = ViewScaledSunsetSceneTime.class.getSimpleName();

    /**
     * A single Handler for every instance, bound by its no-argument constructor to the Looper of
     * the thread that initializes this class; the long-press runnable runs on it.
     */
    private static final Handler handler = new Handler();

    private static final SparseIntArray sourceMap = new SparseIntArray();
    private static final SparseIntArray targetMap = new SparseIntArray();

    private final SunsetTimeLongPressRunnable longPressRunnable;
    /**
     * Set when this gesture has already reported or been abandoned; ACTION_DOWN clears it.
     */
    private boolean longPressDone = false;
    private SunsetTimeLongPressCallback longPressCallback;
    private Rect hitRect = new Rect();


    public ViewScaledSunsetSceneTime(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setSizeCaches(targetMap, sourceMap);
        longPressRunnable = new SunsetTimeLongPressRunnable(this);
    }

    public ViewScaledSunsetSceneTime(Context context) {
        this(context, null);
    }

    public ViewScaledSunsetSceneTime(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, "ACTION_DOWN");
                // Clears any post from a previous press so it cannot fire in this gesture.
                handler.removeCallbacks(longPressRunnable);
                handler.postDelayed(longPressRunnable, 1500);
                longPressDone = false;
                break;

            case MotionEvent.ACTION_UP:
                Log.d(TAG, "ACTION_UP");
                handler.removeCallbacks(longPressRunnable);

                // Set by the runnable after it has reported, or by cancelPendingLongPress. Either way,
                // this release reports nothing more.
                if (longPressDone)
                    break;

                // Elapsed press time; it reports long presses released after 1500 ms before the
                // runnable got to run.
                long time = event.getEventTime() - event.getDownTime();
                // Reports return directly, bypassing super.onTouchEvent, so the base button does
                // not handle a reported release; exactly 1500 ms counts as a tap.
                if (longPressCallback != null) {
                    if (time > 1500)
                        return longPressCallback.onLongPress(this);
                    else
                        return longPressCallback.onTap(this);
                }
                // Without a callback the release reaches the base button.
                break;

            case MotionEvent.ACTION_MOVE:
                Log.d(TAG, "ACTION_MOVE");
                int x = Math.round(event.getX());
                int y = Math.round(event.getY());
                // Local bounds from 0,0, since event coordinates are relative to this view.
                hitRect.set(0, 0, getWidth(), getHeight());

                // Any move outside the bounds cancels the gesture, even if the finger returns
                // before lifting.
                if (!hitRect.contains(x, y))
                    cancelPendingLongPress();
                break;

            case MotionEvent.ACTION_CANCEL:
                Log.d(TAG, "ACTION_CANCEL");
                cancelPendingLongPress();
                break;
        }

        return super.onTouchEvent(event);
    }

    private void cancelPendingLongPress() {
        Log.d(TAG, "ACTION_CANCEL");
        handler.removeCallbacks(longPressRunnable);
        longPressDone = true;
    }

    /**
     * Passing null disables reports, and the runnable then never sets longPressDone.
     */
    void setCustomOnLongClickListener(SunsetTimeLongPressCallback longPressCallback) {
        this.longPressCallback = longPressCallback;
    }

    @Override
    protected String getExampleString() {
        return "DISABLED";
    }

    /**
     * Reports a long press to the view's callback.
     * This uses a weak reference so it doesn't hold on to the view and allow it to be GC'd if required.
     */
    private static class SunsetTimeLongPressRunnable implements Runnable {
        private WeakReference<ViewScaledSunsetSceneTime> viewRef;

        SunsetTimeLongPressRunnable(ViewScaledSunsetSceneTime button) {
            viewRef = new WeakReference<>(button);
        }

        @Override
        public void run() {
            ViewScaledSunsetSceneTime view = viewRef.get();
            if (view == null)
                return;

            // The flag is set only once a report is made; the returned value is discarded.
            if (view.longPressCallback != null) {
                view.longPressCallback.onLongPress(view);
                view.longPressDone = true;
            }
        }
    }

    /**
     * Results of these calls are returned by onTouchEvent when the release makes the report.
     */
    interface SunsetTimeLongPressCallback {
        boolean onLongPress(View view);

        boolean onTap(View view);
    }

}
