/*
 * A text view that hands AutoSizeTextView its own pair of static size and margin maps, shared by
 * every instance of this class but separate from the other subclasses.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;

public class ViewScaledBottomWarning extends AutoSizeTextView {

    private static final SparseIntArray sizeMap = new SparseIntArray();
    private static final SparseIntArray marginMap = new SparseIntArray();

    public ViewScaledBottomWarning(Context context) {
        // Every constructor chains to the three-argument one, so the maps are set however the view
        // is created.
        this(context, null);
    }

    public ViewScaledBottomWarning(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewScaledBottomWarning(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Set the size caches
        super.setSizeCaches(sizeMap,marginMap);
    }

}
