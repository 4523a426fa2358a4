/*
 * An AutoSizeTextView with its own size caches and sample string that ignores every touch.
 */
package com.renrilin.advantage.lights;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;

import com.renrilin.advantage.AutoSizeTextView;

public class ViewScaledLightInSceneEditName extends AutoSizeTextView {

    /**
     * Static, so all instances of this class share the two caches, apart from those of the other
     * subclasses.
     */
    private static final SparseIntArray widthSizes = new SparseIntArray();
    private static final SparseIntArray heightSizes = new SparseIntArray();

    public ViewScaledLightInSceneEditName(Context context) {
        this(context, null);
    }

    public ViewScaledLightInSceneEditName(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewScaledLightInSceneEditName(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setSizeCaches(widthSizes, heightSizes);
    }

    @Override
    protected String getExampleString() {
        return "Lpwing Room Ea)";
    }

    /**
     * Returns false without calling super, so the view never takes ACTION_DOWN and the whole
     * gesture is left to its parent views.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
