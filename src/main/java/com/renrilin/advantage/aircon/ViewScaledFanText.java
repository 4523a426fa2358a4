/*
 * Hands AutoSizeTextView two static SparseIntArray caches by calling setSizeCaches. All instances
 * of this class share them, and each sibling class here has its own.
 */
package com.renrilin.advantage.aircon;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;

import com.renrilin.advantage.AutoSizeTextView;

public class ViewScaledFanText extends AutoSizeTextView {

    // A single cache of values, shared across all instances of this view
    private final static SparseIntArray primaryScales = new SparseIntArray();
    private final static SparseIntArray secondaryScales = new SparseIntArray();

    public ViewScaledFanText(Context context) {
        this(context, null);
    }

    public ViewScaledFanText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewScaledFanText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Runs after super returns, so the superclass constructor works before these caches are
        // set.
        super.setSizeCaches(primaryScales, secondaryScales);
    }

}
