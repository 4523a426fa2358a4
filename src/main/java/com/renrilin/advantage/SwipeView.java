/*
 * A FrameLayout that watches horizontal drags and tells a PageChangeListener to go to the previous
 * or next page once the finger travels far enough from where it started. Both touch callbacks run
 * the same tracking on the anchor, last and delta fields, and onSizeChanged sets the two
 * thresholds from the view width. The lock and active flags are static, so every SwipeView shares
 * them.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SwipeView extends FrameLayout {

    private static final String TAG = SwipeView.class.getName();

    /**
     * Because these are static, setSwipeLocked affects every instance at once, and only the
     * three-argument constructor resets them.
     */
    private static boolean swipeLocked;
    private static boolean touchActive;

    private float anchorX = 0;
    private float dragDelta = 0;
    private float pageChangeThreshold = 0;
    /**
     * Both thresholds stay 0 until onSizeChanged runs, so any nonzero move restarts the anchor and
     * no page change can fire before the first layout.
     */
    private float moveThreshold = 0;
    private float lastX = 0;

    private PageChangeListener pageChangeListener;

    public SwipeView(Context context) {
        super(context);
    }

    public SwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        swipeLocked = false;
        touchActive = false;
    }

    public static void setSwipeLocked(boolean locked) {
        swipeLocked = locked;
        // Locking also ends any drag in progress; unlocking does not resume it, and a new
        // ACTION_DOWN is needed.
        if (locked) {
            touchActive = false;
        }
    }
    public void setPageChangeListener(PageChangeListener listener) {
        pageChangeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // ACTION_MASK strips the pointer index, so secondary-pointer down and up events match no
        // case and are ignored.
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchActive = !swipeLocked;
                anchorX = lastX = ev.getX();
                dragDelta = 0;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                touchActive = false;
                break;

            case MotionEvent.ACTION_MOVE: {
                if (touchActive) {
                    float x = ev.getX();
                    // A jump larger than the move threshold restarts the swipe from here
                    if (Math.abs(x - lastX) > moveThreshold) {
                        anchorX = lastX = x;
                    } else {
                        lastX = x;
                        // A positive delta means the finger moved left of the anchor. For example,
                        // in portrait with w=1080 the page threshold is 270, so moving from x=600
                        // to x=320 in steps under 135 gives a delta of 280 and calls
                        // onPreviousPage.
                        dragDelta = anchorX - x;
                        if (Math.abs(dragDelta) > pageChangeThreshold) {
                            settlePage(x);
                        }
                    }
                }
                break;
            }

        }
        // This always returns false, so children keep receiving every event and this view only
        // observes the gesture here.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchActive = !swipeLocked;
                anchorX = lastX = ev.getX();
                dragDelta = 0;
                // Returning true on ACTION_DOWN is what makes later move events for this gesture
                // arrive here when no child took the touch.
                return true;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                touchActive = false;
                break;

            case MotionEvent.ACTION_MOVE: {
                if (touchActive) {
                    float x = ev.getX();
                    // A jump larger than the move threshold restarts the swipe from here
                    if (Math.abs(x - lastX) > moveThreshold) {
                        anchorX = lastX = x;
                    } else {
                        lastX = x;
                        dragDelta = anchorX - x;
                        if (Math.abs(dragDelta) > pageChangeThreshold) {
                            settlePage(x);
                        }
                    }
                }
                break;
            }

        }
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The integer division happens before the float assignment; for example, w=1000 in
            // landscape gives 62 and 125, not 62.5 and 125.
            moveThreshold = w / 16;
            pageChangeThreshold = w / 8;
        } else {
            moveThreshold = w / 8;
            pageChangeThreshold = w / 4;
        }
    }

    private void settlePage(float x) {

        // A delta of exactly 0 cannot reach here because the threshold check is strict, so the
        // else branch always means a rightward drag.
        if (dragDelta > 0) {
            if (pageChangeListener != null) pageChangeListener.onPreviousPage();
        } else {
            if (pageChangeListener != null) pageChangeListener.onNextPage();
        }
        // Clearing touchActive allows at most one page change per gesture, until the next
        // ACTION_DOWN.
        touchActive = false;
        anchorX = x;
        dragDelta = 0;
    }

    public interface PageChangeListener {
        void onNextPage();
        void onPreviousPage();
    }
}
