/*
 * Reads both ratios once in the constructor and caches the main view size, trying again in
 * onMeasure while it is 0. onMeasure falls back to ordinary measuring when the width spec is 0 or
 * wider than the main view; otherwise it forces an exact size on itself and its children.
 */
package com.renrilin.advantage.lights;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.support.percent.PercentRelativeLayout;
import android.util.AttributeSet;
import android.util.Log;

import com.renrilin.advantage.Messages;
import com.renrilin.advantage.myair4.R;

/**
 * A PercentRelativeLayout whose height is its width times an aspect ratio, chosen by
 * the screen orientation.
 */
public class ViewRatioPercentLayout extends PercentRelativeLayout {

    private static final String TAG = ViewRatioPercentLayout.class.getSimpleName();
    private final float landscapeRatio;
    private final float portraitRatio;
    private int screenWidth;
    private int screenHeight;


    public ViewRatioPercentLayout(Context context) {
        this(context, null);
    }

    public ViewRatioPercentLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewRatioPercentLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.ViewRatioPercentLayout, defStyle, 0);
        try {
            // Without the attribute both ratios default to 3/4f, i.e. 0.75.
            landscapeRatio = a.getFloat(R.styleable.ViewRatioPercentLayout_landscapeRatio, 3 / 4f);
            portraitRatio = a.getFloat(R.styleable.ViewRatioPercentLayout_portraitRatio, 3 / 4f);
        } finally {
            // Recycled in finally so the TypedArray is returned even if reading a value throws.
            a.recycle();
        }
        screenWidth = Messages.getMainViewWidth(context);
        screenHeight = Messages.getMainViewHeight(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);

        if (screenWidth == 0) screenWidth = Messages.getMainViewWidth(getContext());
        if (screenHeight == 0) screenHeight = Messages.getMainViewWidth(getContext());

        // While screenWidth is still 0 the upper bound is skipped, so any nonzero width gets the
        // ratio.
        if (width == 0 || (screenWidth != 0 && width > screenWidth)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            Log.d(TAG, "super - width " + super.getWidth() + " height " + super.getHeight());

            return;
        }
        int height;
        // Example: width 400 at ratio 0.75 gives height 300; width 401 gives 300.75, which rounds
        // to 301.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            height = Math.round(width * landscapeRatio);
        else
            height = Math.round(width * portraitRatio);

        // EXACTLY specs make the percent layout size its children against the forced box, and
        // setMeasuredDimension pins the result to it.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);

    }
}
