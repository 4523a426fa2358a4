/*
 * Fits an emoji-capable text view's text to its padded content area each time the view changes
 * size. onSizeChanged first tries to reuse a size from the shared width and height caches.
 * Otherwise it measures a temporary TextView showing the sample string at sizes 2 to 200 and
 * applies the last size that still fits through super.setTextSize. The public setTextSize is
 * disabled, and touches reach the normal handling only when the view is clickable.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.support.text.emoji.widget.EmojiAppCompatTextView;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.renrilin.advantage.myair4.R;

/**
 * TextView that scales its text to the largest size at which the example text still fits
 * inside the padded width and height of the view.
 *
 * Calculated sizes can be shared between instances through the caches passed to
 * {@link #setSizeCaches(SparseIntArray, SparseIntArray)}.
 */
public abstract class AutoSizeTextView extends EmojiAppCompatTextView {
    /**
     * Set from the exampleText XML attribute in the three-argument constructor; it is null when
     * that attribute is missing.
     */
    private String exampleText = "";

    /**
     * Delegates through the two-argument constructor to the three-argument one, which sets the
     * paint flags and reads the attributes.
     */
    public AutoSizeTextView(Context context) {
        this(context, null);

    }

    public AutoSizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoSizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);

        // Load attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.ViewScaledText, 0, 0);
        try {
            exampleText = a.getString(R.styleable.ViewScaledText_exampleText);
        } finally {
            // Recycling in finally returns the TypedArray to its pool even when reading fails.
            a.recycle();
        }
    }

    protected String getLogTag(){
        return this.getClass().getSimpleName();
    }

    /**
     * A null attribute value falls back to a fixed sample; subclasses may override this to choose
     * the measuring text.
     */
    protected String getExampleString() {
        String testText;
        if (exampleText != null) {
            testText = exampleText;
        } else {
            testText = "Lpwing Room Ea)";
        }
        return testText;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.d(getLogTag(), "onSizeChanged");
        // With a zero side the padded target would be negative, so the first measurement would
        // already overflow; nothing is done until real dimensions arrive.
        if (h == 0 || w == 0)
            return;

        // Padding is subtracted so the text fits the content area: a 120px tall view with 10px top
        // and bottom padding gives a 100px target.
        final int targetWidth = w - getPaddingRight() - getPaddingLeft();
        final int targetHeight = h - getPaddingTop() - getPaddingBottom();

        // look up a previously calculated size for this width and height
        int widthIndex = 0;
        if(widthSizes!=null)
            widthIndex = widthSizes.indexOfKey(targetWidth);
        int widthSize = -1;
        if (widthIndex>=0 && widthSizes!=null)
            widthSize = widthSizes.get(targetWidth);

        int heightIndex = -1;
        if(heightSizes!=null)
            heightIndex = heightSizes.indexOfKey(targetHeight);

        // Reuse requires entries in both caches, and the smaller size is kept. Height 20 with
        // width 16 gives 16, and height 15 with width 16 stays 15. A height hit without a width
        // entry turns into -1 and forces measuring.
        int fittingSize = 0;
        if (heightIndex >= 0) {
            if(heightSizes!=null)
                fittingSize = heightSizes.get(targetHeight);
            if (widthSize == -1 || fittingSize >= widthSize)
                fittingSize = widthSize;
        } else {
            fittingSize = -1;
        }

        if (fittingSize == -1) {
            Log.d(getLogTag(), "onSizeChanged - calculate new font size for width - " + targetWidth + " height " + targetHeight);
            // Each step measures at i sp. The first size that reaches either target counts as
            // overflowing, and i - 1 is the fit: if 31 sp measures 100px tall against the 100px
            // target, 30 is applied and cached under height 100. With no overflow up to 200,
            // fittingSize stays -1 and the current size is kept.
            for (int i = 2; i <= 200; i++) {

                // A new, detached TextView keeps this view's own state out of the measurement, and
                // the AT_MOST specs cap it at the full, unpadded view size.
                TextView testTextView = new TextView(getContext());
                testTextView.setText(getExampleString());
                testTextView.setTextSize(i);
                testTextView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
                final int testWidth = testTextView.getMeasuredWidth();
                final int testHeight = testTextView.getMeasuredHeight();

                // The width test runs first, so a step where both sides overflow is cached only by
                // width.
                if (testWidth >= targetWidth) {
                    fittingSize = i - 1;
                    if (widthSizes != null)
                        widthSizes.put(targetWidth, fittingSize);
                    break;
                }
                if (testHeight >= targetHeight) {
                    fittingSize = i - 1;
                    if (heightSizes != null)
                        heightSizes.put(targetHeight, fittingSize);
                    break;
                }
            }
        }
        if (fittingSize != -1)
            super.setTextSize(fittingSize);
    }

    /**
     * When not clickable this returns false without calling super, so the touch is left unhandled
     * by this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // only clickable views handle touches
        return isClickable() && super.onTouchEvent(event);
    }

    private SparseIntArray widthSizes;
    private SparseIntArray heightSizes;
    /**
     * Share one pair of arrays between views so a size is computed only once. Keys are padded
     * widths and heights in pixels. A null array disables its cache and, with it, all reuse.
     */
    public void setSizeCaches(SparseIntArray widthSizes, SparseIntArray heightSizes) {
        this.widthSizes = widthSizes;
        this.heightSizes = heightSizes;
    }


    @Override
    public void setTextSize(float size) {
        // Ignored so outside code cannot override the fitted size; the fitting code calls the
        // superclass method directly.
        Log.e(getLogTag(), "This is auto scaling - calling this does nothing");
    }
}
