package com.renrilin.advantage.aircon;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.widget.TextView;

import com.renrilin.advantage.myair4.R;

/**
 * custom view to change fan mode/ speed
 */
public class ViewFanSpeed extends TextView {

    private final Rect textBounds = new Rect();

    /**
     * A ValueAnimator that makes the knob glide to a particular position
     */
    private final ValueAnimator animator = new ValueAnimator();

    /**
     * A path used to draw the fan hub icon
     */
    private final Path path = new Path();

    /**
     * a rectangle used to draw the track "tick" graphics
     */
    private final RectF arcRect = new RectF();

    /**
     * a rectangle used to draw the centre of the fan hub icon
     */
    private final RectF circleRect = new RectF();

    private final ArgbEvaluator colorEvaluator = new ArgbEvaluator();

    /**
     * A rotation matrix used to rotate the fan icon
     */
    private final Matrix rotateMatrix = new Matrix();

    /**
     * the distance the "thumb" has moved from the start position
     */
    private float thumbPosition = 0;

    /**
     * the height of labels in pixels
     */
    private int textHeight;

    /**
     * how wide the labels can be without overlapping each other
     */
    private int labelWidth = 0;

    /**
     * the diameter of the thumb in pixels
     */
    private int knobSize = 0;

    /**
     * how far to inset the control
     */
    private int sideMargin = 0;

    /**
     * The labels to display
     */
    private CharSequence[] labels = {""};

    /**
     * the position along the chart that's currently selected
     */
    private int selectedIndex = 0;

    /**
     * the index of the previously scrolled to position.  Used for color transitions during seek
     */
    private int previousIndex = -1;

    /**
     * the index of the position before last scroll.  Used to prevent animation from replaying
     */
    private int lastIndex = -1;

    /**
     * a color evaluated to provide interim color values as the newly selected label becomes bold
     */
    private int currentSelectedColor = 0;

    /**
     * a color evaluated to provide interim color values as the previously selected label fades
     */
    private int fadingColor = 0;

    /**
     * the vertical position of all labels
     */
    private int textBaseline = 0;

    /**
     * rotation of the fan icon on the thumb, in degrees
     */
    private int rotation = 0;

    /**
     * black by default, draws the selected label
     */
    private int selectedColor;

    /**
     * grey by default, draws the unselected labels
     */
    private int unselectedColor;

    /**
     * The number of timeline positions
     */
    public int labelCount;

    /**
     * Width of the shadow surrounding the track
     */
    private int shadowPadding;

    /**
     * The distance in pixels between each timeline position
     */
    private float labelSpacing;

    /**
     * Diameter of the circles visible on the timeline
     */
    private int circleSize;

    /**
     * The index last passed to the listener - to prevent sending multiple updates for the same position
     */
    private int lastNotifiedIndex = -1;

    /**
     * A pre-rendered bitmap of the fan icon drawn on the knob.  The fan graphic is rotated by the rotation matrix.
     */
    private Bitmap knobBitmap;

    /**
     * A pre-rendered bitmap of the background track including the tick graphics
     */
    private Bitmap trackBitmap;

    /**
     * The last animated fraction, used to work out the fan icon rotation
     */
    private float lastFraction;

    private OnSpeedChangeListener listener;

    private final Drawable thumbDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.seekbar_thumb, null);


    /**
     * Listener interface to send changes in the selected position
     */
    public interface OnSpeedChangeListener {

        /**
         * Fired when a position is selected
         *
         * @param value The selected index
         */
        void onValueChanged(int value);

    }

    /**
     * Paint used to draw the backing Bitmaps to the canvas
     */
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Paint used to draw the text labels to the canvas
     */
    private final Paint labelPaint;

    /**
     * Paint used to draw the knob icon
     */
    private final Paint iconPaint;

    public ViewFanSpeed(Context context) {
        this(context, null);
    }

    public ViewFanSpeed(Context context, AttributeSet attrs) {

        this(context, attrs, 0);

    }

    public ViewFanSpeed(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        bitmapPaint.setStyle(Paint.Style.FILL);
        bitmapPaint.setFlags(Paint.FILTER_BITMAP_FLAG);

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTextSize(20);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setStyle(Paint.Style.FILL);
        iconPaint.setStrokeCap(Paint.Cap.ROUND);
        iconPaint.setColor(Color.rgb(143, 143, 143));

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ViewFanSpeed, 0, 0);
        int unselectedLabelTheme, selectedLabelTheme, textSize;
        try {
            knobSize = a.getDimensionPixelSize(R.styleable.ViewFanSpeed_knobSize, 10);
            // Labels get one and a half knob widths, and the margin equals the knob size. The knob
            // icon bitmap is a sideMargin square.
            labelWidth = knobSize * 3 / 2;
            sideMargin = knobSize;
            // the labels array
            CharSequence[] entries = a.getTextArray(R.styleable.ViewFanSpeed_labels);
            if (entries == null) {
                setLabels(new CharSequence[]{"low", "medium", "high"});
            } else {
                setLabels(entries);
            }

            // style of the labels
            unselectedLabelTheme = a.getResourceId(R.styleable.ViewFanSpeed_unselectedLabelStyle, -1);
            selectedLabelTheme = a.getResourceId(R.styleable.ViewFanSpeed_selectedLabelStyle, -1);
            textSize = a.getDimensionPixelSize(R.styleable.ViewFanSpeed_labelTextSize, 20);

        } finally {
            a.recycle();
        }
        labelPaint.setTextSize(textSize);

        // All labels are measured as one string, so they share a single height and baseline.
        StringBuilder sb = new StringBuilder();
        for (CharSequence entry : labels) {
            sb.append(entry);
        }
        labelPaint.getTextBounds(sb.toString(), 0, sb.length(), textBounds);
        textHeight = textBounds.height();

        int[] androidattrs = new int[]{android.R.attr.textColor, android.R.attr.textStyle};

        a = context.getTheme().obtainStyledAttributes(selectedLabelTheme, androidattrs);

        try {
            // Falls back to black when the selected label style gives no textColor.
            selectedColor = a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }

        a = context.getTheme().obtainStyledAttributes(unselectedLabelTheme, androidattrs);

        try {
            // Falls back to grey when the unselected label style gives no textColor.
            unselectedColor = a.getColor(0, Color.GRAY);
        } finally {
            a.recycle();
        }

        // Half of the button shadow padding dimension, rounded to whole pixels.
        shadowPadding = Math.round(getResources().getDimension(R.dimen.button_shadow_padding) / 2f);

    }

    private void updateLayout() {

        // Bitmaps cannot be built at zero size, so the spacing and bitmaps wait for a measured
        // view.
        if (getWidth() > 0 && getHeight() > 0) {
            // Ticks are spread over the width minus one label width and the side margin, plus the
            // shadow padding, in labelCount - 1 gaps. Example: width 400, labelWidth 60,
            // sideMargin 40, shadowPadding 5 gives 305, so 152.5 for three labels. With one label
            // the full width is kept.
            float unusableWidth = (getWidth() - labelWidth - sideMargin) + shadowPadding;
            labelSpacing = unusableWidth;
            if (labelCount > 1)
                labelSpacing /= (labelCount - 1);
            buildTrackBitmap();
            buildKnobBitmap();
        }
        textBaseline = getHeight() - textHeight / 2;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);
        updateLayout();
        setState(selectedIndex);
        invalidate();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Content width is the side margin plus labelCount + 1 label widths. Example: knobSize 40
        // with three labels gives 40 + 60 * 4 = 280. Height fits the knob, shadow on both sides
        // and one line of text.
        final int contentWidth = sideMargin + (labelWidth * (labelCount + 1));
        setMeasuredDimension(widthSize > contentWidth ? contentWidth : widthSize, knobSize + shadowPadding * 2 + textHeight);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        labelPaint.setColor(unselectedColor);

        // Unselected labels are drawn first. The selected and fading labels are then drawn over
        // them in their animated colours.
        for (int i = 0; i < labelCount; i++) {

            if (i == selectedIndex) continue;

            canvas.drawText(String.valueOf(labels[i]), sideMargin - shadowPadding + (labelWidth / 2) + (labelSpacing * i), textBaseline, labelPaint);

        }

        for (int i = 0; i < labelCount; i++) {

            if (i == selectedIndex) {

                labelPaint.setColor(currentSelectedColor);
                canvas.drawText(String.valueOf(labels[i]), sideMargin - shadowPadding + (labelWidth / 2) + (labelSpacing * i), textBaseline, labelPaint);

            } else if (i == previousIndex) {

                labelPaint.setColor(fadingColor);
                canvas.drawText(String.valueOf(labels[i]), sideMargin - shadowPadding + (labelWidth / 2) + (labelSpacing * i), textBaseline, labelPaint);

            }

        }

        // Offset by sideMargin - shadowPadding, the same origin the labels use, so ticks line up
        // under them.
        canvas.drawBitmap(trackBitmap, sideMargin - shadowPadding, 0, bitmapPaint);

        // Clamped so the thumb never draws past the last label slot.
        if (thumbPosition > (getWidth() - labelWidth)) {

            thumbPosition = getWidth() - labelWidth;

        }

        thumbDrawable.setBounds((int) thumbPosition + shadowPadding, shadowPadding, (int) thumbPosition + labelWidth - shadowPadding, knobSize - (shadowPadding));
        thumbDrawable.draw(canvas);

        rotateMatrix.postRotate(rotation, knobSize / 2, knobSize / 2);
        canvas.save();
        canvas.translate(thumbPosition + (labelWidth - sideMargin) / 2f, 0);
        canvas.drawBitmap(knobBitmap, rotateMatrix, bitmapPaint);
        canvas.restore();

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        final float x = ev.getX();

        switch (ev.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // Once a touch starts, parents are kept from intercepting the drag; this is
                // released on UP or CANCEL.
                getParent().requestDisallowInterceptTouchEvent(true);
                seekTo(x, true);
                return true;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;

            case MotionEvent.ACTION_MOVE:
                seekTo(x, true);
                return true;

        }

        Log.d(getClass().getSimpleName(), "Received " + ev.getAction());

        return super.onTouchEvent(ev);

    }

    private void seekTo(float x, boolean animate) {

        int offset = labelWidth / 2;

        // With no labels there is no position to select.
        if (labelCount == 0) return;

        float scrollPosition = x - sideMargin;

        // Touches left of the side margin are ignored rather than selecting the first position.
        if (scrollPosition < 0) return;

        lastIndex = selectedIndex;

        // Picks the nearest position: subtracting half a label width centres the first tick, and
        // adding half a spacing rounds instead of truncating. Example: labelWidth 60, labelSpacing
        // 100, scrollPosition 170 gives (170 - 30 + 50) / 100 = 1.9, so index 1.
        selectedIndex = (int) ((scrollPosition - offset + labelSpacing / 2f) / labelSpacing);

        if (selectedIndex > (labelCount - 1)) {

            selectedIndex = labelCount - 1;

        } else if (selectedIndex < 0) {

            selectedIndex = 0;

        }

        final float currentPosition = sideMargin - shadowPadding + (labelSpacing * selectedIndex);

        // While the knob is still gliding, further moves within the same position return here, so
        // each ACTION_MOVE doesn't restart the animation.
        if (lastIndex == selectedIndex && animator.isRunning()) return;

        if (lastIndex != selectedIndex && animate) {

            playSoundEffect(SoundEffectConstants.CLICK);

        }

        // The position being left becomes previousIndex, which drives the fading label colour and
        // the rotation multiplier.
        previousIndex = lastIndex;

        if (getWidth() > 0) {

            // Cancelled before re-targeting, so the new glide starts from wherever thumbPosition
            // currently is.
            animator.cancel();
            animator.setFloatValues(thumbPosition, currentPosition);
            // Duration is twice the travel in pixels, in milliseconds. Example: 150 px takes 300
            // ms, and no travel takes 0 ms.
            animator.setDuration(distanceBetween(thumbPosition, currentPosition) * 2);
            // A new update listener is added on every seek, so the old ones are removed first.
            animator.removeAllUpdateListeners();

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {

                    thumbPosition = (float) (animation.getAnimatedValue());

                    // At fraction 1 the rotation is zeroed, so the icon comes to rest unrotated.
                    if (animation.getAnimatedFraction() != 1) {

                        // Turns the fan by 180 degrees times the fraction advanced since the last
                        // frame, scaled by how many positions are jumped. Example: fraction 0.2 to
                        // 0.3 across two positions gives abs(-18 * -2) = 36 degrees.
                        rotation = Math.abs(Math.round((lastFraction - animation.getAnimatedFraction()) * 180) * (previousIndex - selectedIndex));
                        lastFraction = animation.getAnimatedFraction();

                    } else {

                        rotation = 0;

                    }

                    // Over the same fraction, the new label goes from unselected to selected
                    // colour while the previous one goes the other way.
                    currentSelectedColor = (int) colorEvaluator.evaluate(animation.getAnimatedFraction(), unselectedColor, selectedColor);
                    fadingColor = (int) colorEvaluator.evaluate(animation.getAnimatedFraction(), selectedColor, unselectedColor);

                    invalidate();

                }
            });

            animator.start();

        }

        // Only touch seeks (animate true) notify the listener, and only once per distinct index.
        // setState passes false, so it never notifies.
        if (animate && listener != null && lastNotifiedIndex != selectedIndex) {

            lastNotifiedIndex = selectedIndex;
            listener.onValueChanged(selectedIndex);

        }

    }

    private int distanceBetween(float a, float b) {

        if (a > b) return (int) (a - b);

        return (int) (b - a);

    }

    /**
     * set a listener to send change notifications to
     */
    public void setOnChangeListener(OnSpeedChangeListener listener) {

        this.listener = listener;

    }

    /**
     * set the knob position to the given index without a click sound or listener notification
     */
    public void setState(int index) {

        // labelSpacing is only positive once updateLayout has run with a non-zero size. Before
        // that, only the index is stored, and onSizeChanged re-applies it through
        // setState(selectedIndex).
        if (labelSpacing > 0) {

            // Passes an x that seekTo maps back to this index: after removing sideMargin and the
            // half-label offset and adding half a spacing, the quotient is index + 0.5, which
            // truncates to index.
            seekTo(sideMargin + (labelWidth / 2) + (labelSpacing * index), false);

        }

        // Assigned after seekTo, so the requested index is kept even when no layout exists yet.
        selectedIndex = index;

    }

    public void setLabels(CharSequence[] labels) {

        this.labels = labels;
        labelCount = labels.length;
        // Set to -1 so no label is drawn as selected until setState or a touch picks one.
        selectedIndex = -1;
        lastIndex = -1;
        updateLayout();
        invalidate();

    }

    public void setSelectedLabelColor(int color) {

        selectedColor = color;
        currentSelectedColor = color;
        invalidate();

    }

    /**
     * Draw the gradient background components into a backing bitmap
     */
    private void buildTrackBitmap() {

        if (trackBitmap != null) {

            trackBitmap.recycle();

        }

        trackBitmap = Bitmap.createBitmap(getWidth() - sideMargin, knobSize, Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(trackBitmap);

        // Tick circles are three quarters of the knob size, unless the track is no wider than a
        // quarter knob, in which case they are a quarter of the track width.
        circleSize = knobSize < (trackBitmap.getWidth() * 4) ? knobSize * 3 / 4 : trackBitmap.getWidth() / 4;
        int strokeWidth = Math.round(.5f * (circleSize));
        int segmentPadding = strokeWidth / 5;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);

        // draw the outer tick circles at every position
        int rgb = 255;
        int inset = segmentPadding * 2;

        // narrower stroke for the line joining the ticks
        int newStrokeWidth = strokeWidth - (segmentPadding * 4);

        int gradientInset = circleSize / 5;
        int y = (knobSize - circleSize) / 2;

        // Start and end colours are equal, so the outer ticks fill uniformly white.
        LinearGradient gradient = new LinearGradient(inset, inset, inset, circleSize - inset, Color.rgb(rgb, rgb, rgb), Color.rgb(rgb, rgb, rgb), Shader.TileMode.CLAMP);

        for (int i = 0; i < labelCount; i++) {

            int position = Math.round((labelWidth / 2) + (labelSpacing * i));
            drawTick(bitmapCanvas, paint, position, y, inset, gradient);

        }

        paint.setStrokeWidth(newStrokeWidth);

        // The joining line runs between the first and last tick centres, at the circles' vertical
        // centre.
        bitmapCanvas.drawLine(labelWidth / 2, (circleSize / 2) + y, trackBitmap.getWidth() - labelWidth / 2, (circleSize / 2) + y, paint);

        // inset of the smaller inner tick circles
        int innerInset = (circleSize - gradientInset) / 2;

        gradient = new LinearGradient(innerInset, innerInset, innerInset, circleSize - innerInset, Color.rgb(143, 143, 143), Color.rgb(143, 143, 143), Shader.TileMode.CLAMP);

        // Drawn after the line, so the grey inner dots sit on top of it.
        for (int i = 0; i < labelCount; i++) {
            int position = Math.round((labelWidth / 2) + (labelSpacing * i));
            drawTick(bitmapCanvas, paint, position, y, innerInset, gradient);
        }

    }

    private void drawTick(Canvas canvas, Paint paint, int position, int y, int inset, LinearGradient gradient) {

        int left = position - (circleSize / 2);
        paint.setShader(gradient);
        arcRect.set(left + inset, y + inset, left + (circleSize) - inset, y + circleSize - inset);
        canvas.drawArc(arcRect, 0, 360, false, paint);

    }

    /**
     * Draw the fan hub icon into a backing bitmap
     */
    private void buildKnobBitmap() {

        if (knobBitmap != null) {

            knobBitmap.recycle();

        }

        knobBitmap = Bitmap.createBitmap(sideMargin, sideMargin, Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(knobBitmap);

        int inset = sideMargin / 5;

        int x0 = sideMargin / 2;
        int y0 = sideMargin / 2;

        int x4 = sideMargin - inset;
        int y4 = sideMargin / 2;

        int x1 = Math.round((sideMargin - inset) * .95f);
        int y1 = Math.round((sideMargin - inset) * .1f);

        int x3 = (sideMargin - inset) * 3 / 4;
        int y3 = (sideMargin - inset) * 5 / 8;

        int x2 = Math.round((sideMargin - inset) * .975f);
        int y2 = Math.round((sideMargin - inset) * .85f);

        int x2b = Math.round((sideMargin - inset) * .65f);
        int y2b = Math.round((sideMargin - inset) * .5f);

        path.moveTo(x0, y0);
        path.quadTo(x1, y1, x4, y4);
        path.quadTo(x2, y2, x3, y3);
        path.quadTo(x2b, y2b, x0, y0);

        bitmapCanvas.drawPath(path, iconPaint);

        // Each blade is drawn, then the canvas is turned 90 degrees about the centre, giving four
        // blades.
        bitmapCanvas.rotate(90, sideMargin / 2, sideMargin / 2);

        path.moveTo(x0, y0);
        path.quadTo(x1, y1, x4, y4);
        path.quadTo(x2, y2, x3, y3);
        path.quadTo(x2b, y2b, x0, y0);

        bitmapCanvas.drawPath(path, iconPaint);

        bitmapCanvas.rotate(90, sideMargin / 2, sideMargin / 2);

        path.moveTo(x0, y0);
        path.quadTo(x1, y1, x4, y4);
        path.quadTo(x2, y2, x3, y3);
        path.quadTo(x2b, y2b, x0, y0);

        bitmapCanvas.drawPath(path, iconPaint);

        bitmapCanvas.rotate(90, sideMargin / 2, sideMargin / 2);

        path.moveTo(x0, y0);
        path.quadTo(x1, y1, x4, y4);
        path.quadTo(x2, y2, x3, y3);
        path.quadTo(x2b, y2b, x0, y0);

        bitmapCanvas.drawPath(path, iconPaint);

        // Hub radius is a fourteenth of the icon size.
        int r = sideMargin / 14;

        circleRect.set((sideMargin / 2) - r, (sideMargin / 2) - r, sideMargin / 2 + r, sideMargin / 2 + r);

        bitmapCanvas.drawArc(circleRect, 0, 360, true, iconPaint);

    }

}
