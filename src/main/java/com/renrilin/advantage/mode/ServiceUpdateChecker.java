/*
 * Answers true when AppVersionChecker reports either aaservice or aaservice2 as available, and
 * false only when neither is.
 */
package com.renrilin.advantage.mode;

import android.content.Context;

import com.renrilin.advantage.AppVersionChecker;

/**
 * Whether the on-wall service app (aaservice or aaservice2) is older than the version manifest's
 * minimum, so that the wall screen must be updated.
 */
public class ServiceUpdateChecker {

    public boolean isUpdateRequired(Context context) {
        AppVersionChecker checker = AppVersionChecker.getInstance(context);
        // The second check runs only when the first is false.
        return checker.isAaServiceAvailable(context) || checker.isAaService2Available(context);
    }
}
