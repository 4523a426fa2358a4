/*
 * Paints a horizontal bar whose colored part ends at a value from 0 to 100, with a soft gradient
 * edge, clipped to a button shape. setState clamps the value and either jumps to it or lets
 * animateTo step displayValue toward it, and each change leads to onDraw. onDraw rebuilds the
 * gradient bitmap only when the edge pixel or the on state has changed, then masks it with the
 * shape bitmap made in onSizeChanged. onSizeChanged must run with a nonzero size before onDraw,
 * because gradientBitmap is created only there.
 */
package com.renrilin.advantage.lights;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.renrilin.advantage.Messages;
import com.renrilin.advantage.myair4.R;

/**
 * A rectangular horizontal view which fills with a line that animates to the required position
 * when the value changes.
 */
public class ViewLightInEditSceneBackground extends View {
    private static final String TAG = ViewLightInEditSceneBackground.class.getSimpleName();

    /**
     * Shared by every instance and loaded once by the first constructor; onSizeChanged resets its
     * bounds just before drawing it into that view's mask.
     */
    private static Drawable sBackgroundDrawable;
    private final Paint fillPaint;
    private final Paint maskPaint;
    private final ValueAnimator animator = new ValueAnimator();
    private final int onColor;
    private final int offColor;
    private final int strokeWidth;
    private Canvas gradientCanvas;
    private Bitmap gradientBitmap;
    private Bitmap compositeBitmap;
    private Canvas compositeCanvas;
    private Bitmap strokeBitmap;
    private int screenWidth;
    private int screenHeight;
    private boolean on = false;
    /**
     * displayValue is what is drawn and moves frame by frame during an animation; storedValue is
     * the target last set.
     */
    private int displayValue = 0;
    private int storedValue = 0;
    /**
     * Edge position and on state last rendered into gradientBitmap; onDraw rebuilds the gradient
     * only when either differs.
     */
    private int lastPosition = -1;
    private boolean lastOn;


    public ViewLightInEditSceneBackground(Context context) {
        this(context, null);
    }

    public ViewLightInEditSceneBackground(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewLightInEditSceneBackground(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        screenWidth = Messages.getMainViewWidth(context);
        screenHeight = Messages.getMainViewHeight(context);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps the destination only where the source is opaque, so drawing the mask over
        // the gradient clips the bar to the button shape.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        onColor = ContextCompat.getColor(context, R.color.mylights_background);
        offColor = ContextCompat.getColor(context, R.color.darkgrey_50_alpha);

        if (sBackgroundDrawable == null) {
            sBackgroundDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.white_button_shape, null);
        }

        strokeWidth = Math.round(getResources().getDimension(R.dimen.button_stroke));
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The main view size may have been 0 at construction, so it is read again here.
        if (screenWidth == 0) screenWidth = Messages.getMainViewWidth(getContext());
        if (screenHeight == 0) screenHeight = Messages.getMainViewHeight(getContext());

        // Bitmap.createBitmap rejects a zero dimension, so a zero-sized pass returns early and
        // keeps any bitmaps from an earlier size.
        if (getWidth() == 0 || getHeight() == 0) {
            Log.d(TAG, "onSizeChanged - getWidth or getHeight is 0");
            return;
        }

        gradientBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
        gradientCanvas = new Canvas(gradientBitmap);
        // Forces the next onDraw to render the gradient into the new, empty bitmap.
        lastPosition = Integer.MIN_VALUE;

        // Mask and composite are built only when the view is under half the main view in both
        // dimensions; while compositeBitmap is null, onDraw skips the final draw.
        if (getWidth() > 0 && getWidth() < screenWidth / 2 && getHeight() > 0 && getHeight() < screenHeight / 2) {

            // Lines are always stroked, so a line as thick as the view, drawn along its vertical
            // middle, covers the whole bitmap.
            fillPaint.setStrokeWidth(getHeight());

            // draw the button shape, inset by the stroke width, to use as a mask for the gradient
            strokeBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(strokeBitmap);
            sBackgroundDrawable.setBounds(strokeWidth, strokeWidth, getWidth() - strokeWidth, getHeight() - strokeWidth);
            sBackgroundDrawable.draw(canvas);

            compositeBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
            compositeCanvas = new Canvas(compositeBitmap);
        }
    }

    public void setState(boolean on, int value, boolean immediately) {

        // Clamped to 0..100: 130 becomes 100 and -4 becomes 0.
        value = Math.max(0, Math.min(100, value));

        // A change of on state always jumps, even when immediately is false; a call with the same
        // state and an unchanged value does nothing.
        if (immediately || this.on != on) {
            // jump to new value immediately
            storedValue = value;
            displayValue = value;
            this.on = on;
            animator.cancel();
            postInvalidate();
            Log.d(TAG, "quick");

        } else if (storedValue != value) {
            // new value so animate
            Log.d(TAG, "animate " + value);
            storedValue = value;
            this.on = on;
            animateTo(value);
        }
    }

    public int getStoredValue() {
        return storedValue;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // draw a horizontal line across the view, filled with a linear gradient
        // that changes color at the position of the displayed value

        // currentX is the position of the gradient for the displayed value
        int currentX = getWidth() * (displayValue - 5) / 95;

        if (lastPosition != currentX || lastOn != on) {

            lastPosition = currentX;
            lastOn = on;

            int startColor = on ? onColor : offColor;
            // if display value is max then we are totally "on" so fill with solid color
            int endColor = (displayValue == 100) ? startColor : Color.rgb(255, 255, 255);

            // The color blends over a short span around currentX: for width 190 it runs from
            // currentX - 6 to currentX + 9, and CLAMP extends each end color outward.
            LinearGradient gradient = new LinearGradient(
                    currentX - getWidth() / 30, 0,
                    currentX + getWidth() / 20, 0,
                    startColor, endColor, Shader.TileMode.CLAMP);

            fillPaint.setShader(gradient);
            gradientBitmap.eraseColor(Color.TRANSPARENT);
            gradientCanvas.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2, fillPaint);
        }

        // The gradient is copied into the composite, clipped by the mask, then drawn to the view;
        // the composite is cleared first so DST_IN acts only on the fresh gradient.
        if (compositeBitmap != null) {
            compositeBitmap.eraseColor(Color.TRANSPARENT);
            compositeCanvas.drawBitmap(gradientBitmap, 0f, 0f, null);
            compositeCanvas.drawBitmap(strokeBitmap, 0f, 0f, maskPaint);
            canvas.drawBitmap(compositeBitmap, 0f, 0f, fillPaint);
        }
    }


    /**
     * Animate towards the new value.
     */
    private void animateTo(int newDisplayValue) {

        // The new run starts from the current displayValue, so a change mid-animation carries on
        // from the drawn position.
        animator.cancel();
        animator.setStartDelay(0);
        animator.setIntValues(displayValue, newDisplayValue);
        // 20 ms per step: 0 to 100 takes 2000 ms, 40 to 50 takes 200 ms.
        animator.setDuration(20 * Math.abs(displayValue - newDisplayValue));
        // A null interpolator gives ValueAnimator linear timing.
        animator.setInterpolator(null);
        // Drops the previous run's listener so only one listener writes displayValue.
        animator.removeAllUpdateListeners();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // onDraw then rebuilds the gradient only on frames where the edge pixel actually
                // moves.
                displayValue = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }


}
