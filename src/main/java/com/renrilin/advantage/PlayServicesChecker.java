/*
 * Checks that Google Play services is usable on this device before an Activity relies on it.
 */
package com.renrilin.advantage;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServicesChecker {

    private static final String TAG = "PlayServicesChecker";

    /**
     * Returns true only on SUCCESS. A user-fixable result shows the library's resolution dialog
     * over the activity, any other result is logged, and both return false.
     */
    static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                // 9000 is the request code the dialog's outcome is delivered under in the
                // activity.
                googleAPI.getErrorDialog(activity, result,
                        9000).show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }
}
