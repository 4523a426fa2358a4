/*
 * Hands AutoSizeTextView, via setSizeCaches, a pair of static SparseIntArray caches that all
 * instances of this class share. Each sibling view class here declares its own separate pair.
 */
package com.renrilin.advantage.aircon;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;

import com.renrilin.advantage.AutoSizeTextView;

public class ViewScaledTimerIsSetButtonText extends AutoSizeTextView {

    // A single cache of values, shared across all instances of this view
    private final static SparseIntArray primaryScales = new SparseIntArray();
    private final static SparseIntArray secondaryScales = new SparseIntArray();

    public ViewScaledTimerIsSetButtonText(Context context) {
        this(context, null);
    }

    public ViewScaledTimerIsSetButtonText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewScaledTimerIsSetButtonText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Runs after the superclass constructor, so that constructor's work happens before the
        // caches are set.
        super.setSizeCaches(primaryScales, secondaryScales);
    }

}
