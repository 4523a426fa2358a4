/*
 * Draws the normal text first. When a caption is set, it then draws a centred line at a quarter of
 * the text size, in the current text colour, just above the bottom padding. setMyZoneText
 * invalidates, so the caption changes on the next frame.
 */
package com.renrilin.advantage.aircon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * The target temperature, with a small caption along its bottom edge naming the MyZone whose set
 * point it shows, e.g. "MyZone is Kitchen". An empty caption draws nothing.
 */
public class ViewTemperatureText extends AppCompatTextView {

    private final Paint captionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts empty, so nothing extra is drawn until a caption is set. It must not be set to null,
     * because onDraw calls isEmpty on it.
     */
    private String myZoneText = "";

    public ViewTemperatureText(Context context) {
        this(context, null);
    }

    public ViewTemperatureText(Context context, AttributeSet attrs) {
        super(context, attrs);
        captionPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMyZoneText(String text) {
        myZoneText = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!myZoneText.isEmpty()) {
            // a quarter of the temperature's size, in the same (mode) colour
            captionPaint.setTextSize(getTextSize() / 4);
            captionPaint.setColor(getCurrentTextColor());
            // The baseline is raised by the paint's descent so letters that go below the line stay
            // above the bottom padding; x is the view's centre because the paint centre-aligns.
            canvas.drawText(myZoneText, getWidth() / 2f,
                    getHeight() - getPaddingBottom() - captionPaint.descent(), captionPaint);
        }
    }
}
