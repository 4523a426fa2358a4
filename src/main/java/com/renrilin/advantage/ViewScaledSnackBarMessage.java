/*
 * A text view that passes AutoSizeTextView this class's own static size and margin maps, so every
 * instance uses one shared pair that is kept apart from the other subclasses.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;

public class ViewScaledSnackBarMessage extends AutoSizeTextView {

    /**
     * The map is created once when the class loads and is never replaced, so every constructor
     * call hands over the same object.
     */
    private static final SparseIntArray sizeMap = new SparseIntArray();
    private static final SparseIntArray marginMap = new SparseIntArray();

    public ViewScaledSnackBarMessage(Context context) {
        this(context, null);
    }

    public ViewScaledSnackBarMessage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewScaledSnackBarMessage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Set the size caches
        super.setSizeCaches(sizeMap,marginMap);
    }

}
