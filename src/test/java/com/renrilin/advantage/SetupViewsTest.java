/*
 * Checks two custom views in a Robolectric application with native graphics, so text is really
 * measured. The auto-sizing text view must pick the largest size at which a sample string still
 * fits its width. The PIN field must consume the back key before the input method and tell its
 * listener, while other keys pass through.
 */
package com.renrilin.advantage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The custom views: auto-sized text and the PIN field that hands the back key to its listener. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetupViewsTest {

    /**
     * Gives the natural width of the text at a size in sp. Unspecified measure specs leave the
     * probe unconstrained, so the result can be compared with the 300-pixel box.
     */
    private static int widthAt(Context context, String text, float sp) {
        TextView probe = new TextView(context);
        probe.setText(text);
        probe.setTextSize(sp);
        probe.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return probe.getMeasuredWidth();
    }

    @Test
    public void autoSizedTextTakesTheLargestSizeThatFits() {
        Context context = RuntimeEnvironment.getApplication();
        // The view reports its size in pixels; dividing by scaledDensity turns it back into sp,
        // the unit setTextSize takes.
        float density = context.getResources().getDisplayMetrics().scaledDensity;
        AutoSizeTextView view = new ViewScaledBottomWarning(context);
        view.layout(0, 0, 300, 400);
        float sp = view.getTextSize() / density;
        String example = "Lpwing Room Ea)";
        // The sample fits at the chosen size but not at one sp larger, so no larger size in 1 sp
        // steps would fit.
        assertTrue(widthAt(context, example, sp) < 300);
        assertTrue(widthAt(context, example, sp + 1) >= 300);

        // a wider box gives a larger size
        AutoSizeTextView wide = new ViewScaledBottomWarning(context);
        wide.layout(0, 0, 600, 400);
        assertTrue(wide.getTextSize() > view.getTextSize());
    }

    @Test
    public void pinFieldHandsTheBackKeyToItsListener() {
        EmojiEditTextBackKeyIntercept field = new EmojiEditTextBackKeyIntercept(RuntimeEnvironment.getApplication());
        final boolean[] told = {false};
        field.setOnImeBackKeyPressListener(() -> told[0] = true);
        // Enter returns false and leaves the flag unset.
        assertFalse(field.onKeyPreIme(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertFalse(told[0]);
        assertTrue(field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(told[0]);
    }
}
