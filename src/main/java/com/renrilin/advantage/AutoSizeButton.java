/*
 * Sizes a button's text by trial measurement whenever the view changes size. onSizeChanged takes
 * the padded content area and checks the two optional shared caches. Only if it cannot reuse a
 * stored value does it measure a throwaway TextView holding the sample string at growing sizes
 * until that text overflows. The result is applied through super.setTextSize, because this class's
 * own setTextSize override ignores outside callers. Caches must be handed in through setSizeCaches
 * before layout to take effect; without them every size change measures again.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renrilin.advantage.myair4.R;

/**
 * Button that scales its text to the largest size at which the example text still fits
 * inside the padded width and height of the view.
 * <p/>
 * Calculated sizes can be shared between instances through the caches passed to
 * {@link #setSizeCaches(SparseIntArray, SparseIntArray)}.
 */
public abstract class AutoSizeButton extends Button {
    /**
     * Set again in the three-argument constructor, where it becomes null if the exampleText
     * attribute is absent.
     */
    private String exampleText = "";

    public AutoSizeButton(Context context) {
        this(context, null);
        // The one- and two-argument constructors chain to the three-argument one, so these flags
        // are OR-ed in up to three times; repeating an OR changes nothing.
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
    }

    public AutoSizeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
    }

    public AutoSizeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);

        // Load attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.ViewScaledText, 0, 0);
        try {
            // TypedArray.getString returns null when the attribute isn't set, and getExampleString
            // then falls back to its built-in sample.
            exampleText = a.getString(R.styleable.ViewScaledText_exampleText);
        } finally {
            // Recycled in finally so the pooled TypedArray goes back even if reading throws.
            a.recycle();
        }
    }

    protected String getLogTag() {
        return this.getClass().getSimpleName();
    }

    /**
     * Whatever this returns decides every fitting size, so a subclass can override it to measure
     * against different text.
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
        // Before the first layout a side can be zero, which would make the padded target negative;
        // the first measurement would then count as overflowing and give size 1.
        if (h == 0 || w == 0)
            return;

        // The targets are the content area: a 300px wide view with 16px padding on each side must
        // fit its text into 268px.
        final int targetWidth = w - getPaddingRight() - getPaddingLeft();
        final int targetHeight = h - getPaddingTop() - getPaddingBottom();

        // look up a previously calculated size for this width and height
        int widthIndex = -1;
        if (widthSizes != null)
            widthIndex = widthSizes.indexOfKey(targetWidth);
        int widthSize = -1;
        if (widthIndex >= 0 && widthSizes != null)
            widthSize = widthSizes.get(targetWidth);

        int heightIndex = -1;
        if (heightSizes != null)
            heightIndex = heightSizes.indexOfKey(targetHeight);

        // A cached size is reused only when both caches hold an entry. The height entry is loaded
        // first. It is then replaced by the width entry when that entry is missing (-1, which
        // forces remeasuring) or not larger, so the smaller value wins. For example, height 18 and
        // width 14 give 14, while height 12 and width 14 keep 12.
        int fittingSize = 0;
        if (heightIndex >= 0) {
            if (heightSizes != null)
                fittingSize = heightSizes.get(targetHeight);
            if (widthSize == -1 || fittingSize >= widthSize)
                fittingSize = widthSize;
        } else {
            fittingSize = -1;
        }

        if (fittingSize == -1) {
            Log.d(getLogTag(), "onSizeChanged - calculate new font size for width - " + targetWidth + " height " + targetHeight);
            // Sizes are in sp, since TextView.setTextSize(float) uses scaled pixels. The first
            // size that reaches the target overflows, so the size before it fits: if size 25
            // measures 270px against a 268px target, 24 is stored under key 268. If nothing
            // reaches the target by 200, fittingSize stays -1 and the text size is left alone.
            for (int i = 2; i <= 200; i++) {

                // A fresh, unattached TextView each step keeps this button's own text and size out
                // of the measurement; it is bounded by the full, unpadded view size.
                TextView testTextView = new TextView(getContext());
                testTextView.setText(getExampleString());
                testTextView.setTextSize(i);
                testTextView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
                final int testWidth = testTextView.getMeasuredWidth();
                final int testHeight = testTextView.getMeasuredHeight();

                // Width is checked first, so when both sides overflow at the same step only the
                // width cache gets the result.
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
        if (fittingSize != -1) {
            super.setTextSize(fittingSize);
        }
    }

    private SparseIntArray widthSizes;

    private SparseIntArray heightSizes;

    /**
     * Pass the same arrays to several views to share results. Keys are padded pixel widths or
     * heights, and values are text sizes. Passing null switches that cache off, and since reuse
     * needs both caches it also switches reuse off.
     */
    public void setSizeCaches(SparseIntArray widthSizes, SparseIntArray heightSizes) {
        this.widthSizes = widthSizes;
        this.heightSizes = heightSizes;
    }


    @Override
    public void setTextSize(float size) {
        // Outside size changes are dropped so they can't override the computed size; onSizeChanged
        // goes straight to super.setTextSize.
        Log.e(getLogTag(), "This is auto scaling - calling this does nothing");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
}
