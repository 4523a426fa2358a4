/*
 * Reads AirconHelper's activation status and, for isDataCurrent, the name held in
 * BaseScanActivity.wifiName.
 */
package com.renrilin.advantage.mode;

import android.content.Context;

import com.renrilin.advantage.BaseScanActivity;
import com.renrilin.advantage.aircon.AirconHelper;
import com.renrilin.advantage.data.AirconData;

/**
 * The activation (dealer code) state the controller reports for its aircons.
 */
public class ActivationChecker {

    /**
     * True once an aircon's activation code has expired: the system is locked until a code is
     * entered on the activation screen.
     */
    public static boolean isActivated(Context context) {
        // Only the expired status counts; any other status gives false.
        return AirconHelper.getActivationCodeStatus() == AirconData.AirconStatus.expired;
    }

    /**
     * True while the activation screen holds a locked system: what it shows is current, and
     * incoming updates must not move the app to another screen until a code has been entered.
     */
    public static boolean isDataCurrent(Context context) {
        // Short-circuit: wifiName is read only when the status is expired, and its value must then
        // be exactly "FragmentActivation".
        return isActivated(context) && BaseScanActivity.wifiName.get().equals("FragmentActivation");
    }
}
