package com.renrilin.advantage.common;

import com.renrilin.advantage.myair4.R;

/**
 * The attribute set of the auto-sizing button: the same "exampleText" as the auto-sizing text
 * views (res/values/attrs.xml).
 */
public class ButtonStyleables {
    public static class ButtonAttributes {
        public static final int[] ViewScaledText = R.styleable.ViewScaledText;
    }
}
