/*
 * Thin static wrappers that pass header text, fragment switches and exception logging straight on
 * to the matching Messages methods. They add no checks or state, so null activities or text behave
 * however Messages treats them.
 */
package com.renrilin.advantage;

import android.app.Activity;

/**
 * Screen helpers of the scenes screen. Each one passes on to Messages.
 */
public class AppUtils {

    /**
     * Shows the text in the header message bar, as Messages.showMainText does.
     */
    public static void broadcastAction(Activity currentActivity, String text) {
        Messages.showMainText(currentActivity, text);
    }

    public static void showMainMessage(Activity currentActivity, String nextFragment, int repeatCount) {
        Messages.showMainMessage(currentActivity, nextFragment, repeatCount);
    }

    public static void logError(Exception exception) {
        Messages.logError(exception);
    }

    public static void logNonFatal(Exception exception) {
        Messages.logNonFatal(exception);
    }
}
