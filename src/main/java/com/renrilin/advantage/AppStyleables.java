package com.renrilin.advantage;

import com.renrilin.advantage.myair4.R;

/**
 * The attribute sets of the app's custom views, as declared in res/values/attrs.xml. Each array's
 * index order is the declaration order there.
 */
public class AppStyleables {
    public static class StyleableAttributes {
        public static final int[] ViewScaledText = R.styleable.ViewScaledText;
        public static final int[] ViewFanSpeed = R.styleable.ViewFanSpeed;
        public static final int[] ViewPowerToggleButton = R.styleable.ViewPowerToggleButton;
        public static final int[] ViewRatioPercentLayout = R.styleable.ViewRatioPercentLayout;
    }
}
