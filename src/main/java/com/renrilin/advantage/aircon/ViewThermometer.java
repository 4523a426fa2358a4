/*
 * Keeps a whole-degree temperature clamped to 16 to 32 and maps it linearly onto the view's height
 * inside the padding. onDraw fills a light track and then a coloured bar from the level down to
 * the bottom. onTouchEvent turns the finger's y back into degrees through temperatureAt. Setting
 * the temperature in code never calls the listener; only a lifted touch does.
 */
package com.renrilin.advantage.aircon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical thermometer for the target temperature, 16 degrees at the bottom to 32 at the top. A
 * tap or drag moves the level, and the listener hears the whole degree under the finger when it
 * lifts. While disabled the level is drawn grey and touches are ignored.
 */
public class ViewThermometer extends View {

    private static final int MIN_TEMPERATURE = 16;
    private static final int MAX_TEMPERATURE = 32;

    public interface OnTemperatureChangeListener {
        void onTemperatureChange(ViewThermometer thermometer, float value);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint levelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTemperatureChangeListener listener;
    /**
     * Starts at the minimum, so the bar is drawn empty until a value is set.
     */
    private int temperature = MIN_TEMPERATURE;
    private int progressColour = Color.GRAY;
    private boolean disabled = false;

    public ViewThermometer(Context context) {
        this(context, null);
    }

    public ViewThermometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.rgb(230, 230, 230));
    }

    public void setOnTemperatureChangeListener(OnTemperatureChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Values outside 16 to 32 are drawn at the nearer end.
     */
    public void setTemperature(int value) {
        // Example: 40 is stored as 32 and 10 as 16; values in range are stored unchanged.
        temperature = Math.max(MIN_TEMPERATURE, Math.min(MAX_TEMPERATURE, value));
        invalidate();
    }

    public void setDisabled(boolean disabled, int value) {
        this.disabled = disabled;
        // The grey colour and the value are applied together, and setTemperature redraws.
        setTemperature(value);
    }

    public void setProgressColour(int colour) {
        progressColour = colour;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: inner height 160 and temperature 24 give levelTop = paddingTop + (32 - 24) ×
        // 160 / 16 = paddingTop + 80, so the bar fills the lower half.
        float levelTop = getPaddingTop() + (MAX_TEMPERATURE - temperature) * innerHeight() / (MAX_TEMPERATURE - MIN_TEMPERATURE);
        canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), trackPaint);
        levelPaint.setColor(disabled ? Color.LTGRAY : progressColour);
        canvas.drawRect(getPaddingLeft(), levelTop, getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), levelPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (disabled || !isEnabled()) {
            // Returning false leaves the touch to the parent.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the drag; the flag is released on
                // ACTION_UP.
                getParent().requestDisallowInterceptTouchEvent(true);
                setTemperature(temperatureAt(event.getY()));
                return true;
            case MotionEvent.ACTION_MOVE:
                setTemperature(temperatureAt(event.getY()));
                return true;
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                setTemperature(temperatureAt(event.getY()));
                // Moves only redraw the level; the listener gets the final whole degree, passed as
                // a float, once per touch.
                if (listener != null) {
                    listener.onTemperatureChange(this, temperature);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private float innerHeight() {
        // At least 1, so nothing divides by zero before layout or when the padding fills the view.
        return Math.max(1, getHeight() - getPaddingTop() - getPaddingBottom());
    }

    private int temperatureAt(float y) {
        // Example: paddingTop 0, inner height 160, y = 40 gives fraction 0.25 and 32 − 0.25 × 16 =
        // 28; y = −20 gives 33.75, rounded to 34, which setTemperature clamps to 32.
        float fraction = (y - getPaddingTop()) / innerHeight();
        return Math.round(MAX_TEMPERATURE - fraction * (MAX_TEMPERATURE - MIN_TEMPERATURE));
    }
}
