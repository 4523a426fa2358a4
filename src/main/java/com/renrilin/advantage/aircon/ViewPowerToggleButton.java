/*
 * Draws and runs a two-position on/off switch. It shows a pill-shaped track bitmap, an optional
 * "OFF" label to the left and "ON" label to the right, and a thumb drawable that slides between
 * the two halves of the track. A lifted finger calls toggle, which, like the public setState, goes
 * through animateThumb. That method picks the new state from a target position, recolours the
 * track for the state and the stored AC mode, and animates the thumb and label colours. On a tap
 * it also plays a click and notifies the listener. setMode fades the track to the mode's palette
 * over two seconds; while the switch is off, the palette stays the off colours.
 */
package com.renrilin.advantage.aircon;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.renrilin.advantage.mode.AcMode;
import com.renrilin.advantage.myair4.R;

public class ViewPowerToggleButton extends AppCompatTextView {

	/**
	 * thumbAnimator moves thumbX between the two end positions, and colorAnimator fades the track
	 * palette. Both are reused, and each has its update listener replaced before every start.
	 */
	private final ValueAnimator thumbAnimator = new ValueAnimator();
	private final ValueAnimator colorAnimator = new ValueAnimator();
	/**
	 * Reused by rebuildBitmap for both the outline and the fill rectangle.
	 */
	private final RectF trackRect = new RectF();
	private final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
	private final Drawable thumbDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.seekbar_thumb, null);
	private final Paint trackPaint;
	private final Paint textPaint;
	private final Rect textBounds = new Rect();
	private OnChangeListener changeListener;
	private int padding;
	private int shadowInset;
	/**
	 * Left edge of the thumb, measured inside the padding. It is labelSpan + shadowInset when off,
	 * and that plus thumbWidth when on; onDraw adds padding when placing it.
	 */
	private float thumbX = 0;
	/**
	 * 0 is off, 1 is on. previousState keeps the value from before the latest animateThumb call so
	 * a change can be detected.
	 */
	private int state;
	private int previousState;
	private AcMode acMode;
	/**
	 * Palette index set in applyMode: 0 for off, then 1 to 4 for the cool/auto, heat, vent and dry
	 * colour sets.
	 */
	private int modeIndex;
	private int previousModeIndex;
	private int thumbWidth = 0;
	private int trackHeight = 0;
	/**
	 * Room left of the track for the "OFF" label plus its gap; onMeasure reserves the same on the
	 * right for "ON". It is zero when labels are hidden.
	 */
	private int labelSpan;
	private int labelGap;
	private int textBaseline = 0;
	private int textHeight;
	private int onTextWidth, offTextWidth;
	private boolean showLabels;
	private Bitmap trackBitmap;
	private int outlineColor;
	private int gradientStartColor;
	private int gradientEndColor;
	/**
	 * Endpoints of the palette fade. The from values are the colours on screen when applyMode ran,
	 * so a change made mid-fade continues from the partly blended colours.
	 */
	private int fromOutlineColor, toOutlineColor;
	private int fromGradientStartColor, fromGradientEndColor, toGradientStartColor, toGradientEndColor;
	/**
	 * onDraw paints the label that matches the current state with offTextColor and the other label
	 * with onTextColor. The thumb animation fades the two between light and dark grey.
	 */
	private int onTextColor, offTextColor;
	private int darkGrey, lightGrey;

	public ViewPowerToggleButton(final Context context) {
		this(context, null);
	}

	public ViewPowerToggleButton(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ViewPowerToggleButton(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		trackPaint.setStyle(Paint.Style.FILL);
		trackPaint.setFlags(Paint.FILTER_BITMAP_FLAG);

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(20);

		int textSize;
		final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ViewPowerToggleButton, 0, 0);
		try {
			// Defaults are in pixels: a track height of 50 gives a 75-wide thumb and a 150-wide
			// track before insets.
			trackHeight = a.getDimensionPixelSize(R.styleable.ViewPowerToggleButton_trackHeight, 50);
			thumbWidth = (trackHeight * 3) / 2;
			textSize = a.getDimensionPixelSize(R.styleable.ViewPowerToggleButton_labelSize, 36);
			showLabels = a.getBoolean(R.styleable.ViewPowerToggleButton_showLabels, true);
		} finally {
			a.recycle();
		}

		textPaint.setTextSize(textSize);
		textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
		// Labels are measured once, with the final text size. textHeight comes from "OFF" and
		// drives vertical centring, and the gap is a quarter of the "ON" width.
		if (showLabels) {
			final String off = "OFF";
			textPaint.getTextBounds(off, 0, off.length(), textBounds);
			offTextWidth = textBounds.width();
			textHeight = textBounds.height();
			final String on = "ON";
			textPaint.getTextBounds(on, 0, on.length(), textBounds);
			onTextWidth = textBounds.width();
			labelGap = onTextWidth / 4;
			labelSpan = offTextWidth + labelGap;
		} else {
			textHeight = offTextWidth = onTextWidth = labelGap = labelSpan = 0;
		}

		state = 0;
		previousState = state;
		// The shadow padding dimension is split into an outer padding of half and a track inset of
		// a quarter; for example, 16 px gives padding 8 and inset 4.
		padding = Math.round(getResources().getDimension(R.dimen.button_shadow_padding) / 2);
		shadowInset = Math.round(getResources().getDimension(R.dimen.button_shadow_padding) / 4);
		// Starts at the off end position, to match state 0.
		thumbX = shadowInset + labelSpan;
		acMode = AcMode.cool;

		outlineColor = ResourcesCompat.getColor(getResources(), R.color.mode_off_outline, null);
		gradientStartColor = ResourcesCompat.getColor(getResources(), R.color.mode_off_gradient_start, null);
		gradientEndColor = ResourcesCompat.getColor(getResources(), R.color.mode_off_gradient_end, null);
		modeIndex = 0;
		previousModeIndex = modeIndex;
		darkGrey = ResourcesCompat.getColor(getResources(), R.color.darkgrey, null);
		lightGrey = ResourcesCompat.getColor(getResources(), R.color.lightgrey, null);
		offTextColor = darkGrey;
		onTextColor = lightGrey;

	}

	/**
	 * Rebuilds the track only once the view has a size. The baseline sits half the label height
	 * below the vertical centre, so the capitals appear centred.
	 */
	private void updateGeometry() {
		if (getWidth() > 0 && getHeight() > 0) {
			rebuildBitmap();
		}
		textBaseline = (getHeight() / 2) + (textHeight / 2);
	}

	/**
	 * Re-running setState with the current state recolours the track without animation and moves
	 * the thumb to its end position. A move requested before layout, while the width is 0, is only
	 * carried out here.
	 */
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateGeometry();
		setState(state);
		invalidate();
	}

	/**
	 * Width is two thumb widths plus insets, label spans and padding, capped at the parent's size;
	 * the height spec is ignored. For example, thumb 75, inset 4, span 40 and padding 8 give 150 +
	 * 8 + 80 + 16 = 254 wide and 50 + 8 + 16 = 74 high.
	 */
	@Override
	protected void onMeasure(final int widthSpec, final int heightSpec) {
		final int parentWidth = MeasureSpec.getSize(widthSpec);
		final int neededWidth = (2 * thumbWidth) + (2 * shadowInset) + (2 * labelSpan) + (2 * padding);
		final int width;
		if (parentWidth > neededWidth)
			width = neededWidth;
		else
			width = parentWidth;
		final int height = trackHeight + (2 * shadowInset) + (2 * padding);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (showLabels) {
			// Draw the text
			if (state == 0) {
				textPaint.setColor(offTextColor);
			} else {
				textPaint.setColor(onTextColor);
			}
			// "OFF" ends one gap before the track's left edge, and "ON" starts one gap after its
			// right edge (the track is 2 * thumbWidth + 2 * shadowInset wide).
			textPaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText("OFF", padding + labelSpan - labelGap, textBaseline, textPaint);

			if (state == 1) {
				textPaint.setColor(offTextColor);
			} else {
				textPaint.setColor(onTextColor);
			}
			textPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText("ON", padding + (2 * shadowInset) + (2 * thumbWidth) + labelSpan + labelGap, textBaseline, textPaint);
		}

		// Draw the track.
		canvas.drawBitmap(trackBitmap, padding + labelSpan, padding, trackPaint);

		// Draw the thumb.
		if (thumbX > getWidth() - thumbWidth)
			thumbX = getWidth() - thumbWidth;

		// The thumb is inset by shadowInset from the track's top and bottom. At the off position
		// it is inset shadowInset from the track's left edge, and at the on position its right
		// edge is shadowInset inside the track's right edge.
		thumbDrawable.setBounds((int) thumbX + padding,
				shadowInset + padding,
				((int) thumbX + thumbWidth + padding),
				trackHeight + shadowInset + padding);

		thumbDrawable.draw(canvas);
	}

	/**
	 * Down claims the gesture so a scrolling parent can't intercept it, and up toggles wherever
	 * the finger lifts. Every other action is logged and handed to the superclass.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float x = event.getX();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: // 0
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;

			case MotionEvent.ACTION_UP:  // 1
				getParent().requestDisallowInterceptTouchEvent(true);
				toggle();
				return true;
		}

		Log.d(getClass().getSimpleName(), "Received " + event.getAction());
		return super.onTouchEvent(event);
	}

	/**
	 * Builds a target on the far side of animateThumb's threshold. From off, it passes the
	 * threshold by padding; from on, it uses 0, which is below it.
	 */
	private void toggle() {
		final float thumbTarget;
		if (state == 0) {
			thumbTarget = padding + labelSpan + shadowInset + thumbWidth + padding;
		} else {
			thumbTarget = 0;
		}
		animateThumb(thumbTarget, true);
	}

	/**
	 * The target uses the padded coordinate that setState and toggle build, and anything at or
	 * past padding + labelSpan + shadowInset + thumbWidth means on. With padding 8, span 40, inset
	 * 4 and thumb 75, the threshold is 127: setState(0) passes 60 (off, end 44) and setState(1)
	 * passes 135 (on, end 119).
	 */
	private void animateThumb(final float thumbTarget, boolean playSound) {

		if (thumbTarget < 0)
			return;

		previousState = state;
		final float endValue;
		if (thumbTarget < padding + labelSpan + shadowInset + thumbWidth) {
			endValue = labelSpan + shadowInset;
			state = 0;
		} else {
			endValue = labelSpan + shadowInset + thumbWidth;
			state = 1;
		}

		// Recolours at once for the new state, which also cancels any running mode fade.
		applyMode(acMode, false);

		// If already in this state and the animation is still running, then nothing to do
		if (state == previousState && thumbAnimator.isRunning())
			return;

		// The click sounds only when a tap actually changes the state.
		if (state != previousState && playSound) {
			playSoundEffect(android.view.SoundEffectConstants.CLICK);
		}

		// Duration is 3 ms per pixel, so a 75 px move takes 225 ms, and a thumb already at its end
		// gets 0.
		if (getWidth() > 0) {
			thumbAnimator.cancel();
			thumbAnimator.setFloatValues(thumbX, endValue);
			thumbAnimator.setDuration(distance(thumbX, endValue) * 3);
			thumbAnimator.removeAllUpdateListeners();
			thumbAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(final ValueAnimator animation) {
					thumbX = (float) animation.getAnimatedValue();
					// The newly active label fades from light to dark grey, and the other does the
					// reverse.
					offTextColor = (int) argbEvaluator.evaluate(animation.getAnimatedFraction(), lightGrey, darkGrey);
					onTextColor = (int) argbEvaluator.evaluate(animation.getAnimatedFraction(), darkGrey, lightGrey);
					invalidate();
				}
			});
			thumbAnimator.start();
		}

		// Only taps pass playSound, so setState never notifies the listener.
		if (playSound && changeListener != null) {
			changeListener.onChanged(this);
		}

	}

	private int distance(float from, float to) {
		if (from > to)
			return (int) (from - to);
		else
			return (int) (to - from);
	}

	public void setOnChangeListener(final OnChangeListener changeListener) {
		this.changeListener = changeListener;
	}

	/**
	 * States 0 and 1 map to the off and on target positions. The move runs without sound or a
	 * listener call.
	 */
	public void setState(int state) {
		animateThumb(padding + labelSpan + shadowInset + (state * thumbWidth) + padding, false);
	}

	public int getState() {
		return state;
	}

	/**
	 * Stores the mode so later state changes use it, then fades the track toward its palette.
	 */
	public void setMode(final AcMode mode) {
		this.acMode = mode;
		applyMode(mode, true);
	}

	/**
	 * Records the current colours as the start, then either fades to the targets over 2 s or snaps
	 * to them. A mode not listed in the switch keeps the previous index, and a null mode throws
	 * while the switch is on.
	 */
	private void applyMode(final AcMode mode, boolean useAnimation) {

		previousModeIndex = modeIndex;

		if (state == 0)
			modeIndex = 0;
		else
			switch (mode) {
				case auto:
				case cool:
					modeIndex = 1;
					break;
				case heat:
					modeIndex = 2;
					break;
				case vent:
					modeIndex = 3;
					break;
				case dry:
					modeIndex = 4;
					break;
			}

		// Set color values
		fromOutlineColor = outlineColor;
		fromGradientStartColor = gradientStartColor;
		fromGradientEndColor = gradientEndColor;
		// Vent uses the fan colour resources.
		switch (modeIndex) {
			case 0: // OFF
				toOutlineColor = ResourcesCompat.getColor(getResources(), R.color.mode_off_outline, null);
				toGradientStartColor = ResourcesCompat.getColor(getResources(), R.color.mode_off_gradient_start, null);
				toGradientEndColor = ResourcesCompat.getColor(getResources(), R.color.mode_off_gradient_end, null);
				break;

			case 1: // cool
				toOutlineColor = ResourcesCompat.getColor(getResources(), R.color.mode_cool_outline, null);
				toGradientStartColor = ResourcesCompat.getColor(getResources(), R.color.mode_cool_gradient_start, null);
				toGradientEndColor = ResourcesCompat.getColor(getResources(), R.color.mode_cool_gradient_end, null);
				break;

			case 2: // heat
				toOutlineColor = ResourcesCompat.getColor(getResources(), R.color.mode_heat_outline, null);
				toGradientStartColor = ResourcesCompat.getColor(getResources(), R.color.mode_heat_gradient_start, null);
				toGradientEndColor = ResourcesCompat.getColor(getResources(), R.color.mode_heat_gradient_end, null);
				break;

			case 3: // vent
				toOutlineColor = ResourcesCompat.getColor(getResources(), R.color.mode_fan_outline, null);
				toGradientStartColor = ResourcesCompat.getColor(getResources(), R.color.mode_fan_gradient_start, null);
				toGradientEndColor = ResourcesCompat.getColor(getResources(), R.color.mode_fan_gradient_end, null);
				break;

			case 4: // dry
				toOutlineColor = ResourcesCompat.getColor(getResources(), R.color.mode_dry_outline, null);
				toGradientStartColor = ResourcesCompat.getColor(getResources(), R.color.mode_dry_gradient_start, null);
				toGradientEndColor = ResourcesCompat.getColor(getResources(), R.color.mode_dry_gradient_end, null);
				break;

		}

		// A repeat request for the same palette leaves a running fade alone instead of restarting
		// it.
		if (useAnimation) {
			// If already in this state and the animation is still running, then nothing to do
			if (modeIndex == previousModeIndex && colorAnimator.isRunning())
				return;

			colorAnimator.cancel();
			colorAnimator.setIntValues(fromOutlineColor, toOutlineColor);
			colorAnimator.setDuration(2000);
			colorAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			colorAnimator.removeAllUpdateListeners();
			// The animator's int values are not read. All three colours are blended from the
			// fraction, and the bitmap is rebuilt on every frame.
			colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(final ValueAnimator animation) {
					outlineColor = (int) argbEvaluator.evaluate(animation.getAnimatedFraction(), fromOutlineColor, toOutlineColor);
					gradientStartColor = (int) argbEvaluator.evaluate(animation.getAnimatedFraction(), fromGradientStartColor, toGradientStartColor);
					gradientEndColor = (int) argbEvaluator.evaluate(animation.getAnimatedFraction(), fromGradientEndColor, toGradientEndColor);
					rebuildBitmap();
					invalidate();
				}
			});
			colorAnimator.start();
		} else {
			colorAnimator.cancel();
			outlineColor = toOutlineColor;
			gradientStartColor = toGradientStartColor;
			gradientEndColor = toGradientEndColor;
			rebuildBitmap();
			invalidate();
		}
	}

	/**
	 * The bitmap is sized to the track alone, so it does not depend on the view size. The outer
	 * pill, in the outline colour, has a radius of half its height; the inner pill, inset by
	 * shadowInset, gets a top-to-bottom gradient.
	 */
	private void rebuildBitmap() {
		if (trackBitmap != null)
			trackBitmap.recycle();

		// Draw the shadow/outline and the gradient fill separately
		trackBitmap = Bitmap.createBitmap(thumbWidth * 2 + (2 * shadowInset), trackHeight + (2 * shadowInset), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(trackBitmap);
		Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadowPaint.setStyle(Paint.Style.FILL);
		shadowPaint.setStrokeCap(Paint.Cap.ROUND);
		shadowPaint.setColor(outlineColor);   // dark background color

		trackRect.set(0, 0, thumbWidth * 2 + (2 * shadowInset), trackHeight + (2 * shadowInset));
		final int trackRadius = Math.round((float) (((trackHeight / 2)) + shadowInset));
		canvas.drawRoundRect(trackRect, trackRadius, trackRadius, shadowPaint);

		// In a rounded rectangle, center the gradient and have the gradient
		// start and end at the edges it's going to be drawn within.
		trackRect.set(shadowInset, shadowInset, thumbWidth * 2 + (shadowInset), trackHeight + (shadowInset));
		final int trackFillRadius = Math.round((float) ((trackHeight / 2)));
		LinearGradient lg = new LinearGradient(0, shadowInset, 0, trackHeight + (shadowInset), gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP);

		Paint trackFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		trackFillPaint.setShader(lg);
		canvas.drawRoundRect(trackRect, trackFillRadius, trackFillRadius, trackFillPaint);

	}

	/**
	 * Called after a tap flips the switch; the new value is read with getState.
	 */
	public interface OnChangeListener {
		public void onChanged(final ViewPowerToggleButton view);
	}

}
