/*
 * A text view that gives AutoSizeTextView a size map and a margin map owned by this class alone,
 * so all its instances share them while other subclasses use their own.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;

public class ViewScaledChooseSystem extends AutoSizeTextView {

    /**
     * Because the map is static, every instance passes the same map object to setSizeCaches.
     */
    private static final SparseIntArray sizeMap = new SparseIntArray();
    private static final SparseIntArray marginMap = new SparseIntArray();

    public ViewScaledChooseSystem(Context context) {
        this(context, null);
    }

    public ViewScaledChooseSystem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewScaledChooseSystem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Set the size caches
        super.setSizeCaches(sizeMap,marginMap);
    }

}
