/*
 * An AutoSizeTextView that supplies its base class a fixed sample string and two size caches
 * belonging to this class alone.
 */
package com.renrilin.advantage.lights;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;

import com.renrilin.advantage.AutoSizeTextView;

public class ViewScaledLightName extends AutoSizeTextView {

    /**
     * Shared by every ViewScaledLightName through static fields and registered by each instance in
     * the three-argument constructor.
     */
    private static final SparseIntArray widthSizes = new SparseIntArray();
    private static final SparseIntArray heightSizes = new SparseIntArray();

    public ViewScaledLightName(Context context) {
        this(context, null);
    }

    public ViewScaledLightName(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewScaledLightName(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setSizeCaches(widthSizes, heightSizes);
    }

    @Override
    protected String getExampleString() {
        return "Lpwing Room Ea)";
    }

}
