/*
 * Picks the bundled HTML help page for the screen id stored in AppPrefs. For the zones and
 * programs screens in a package whose name contains "zone10", the page also depends on whether the
 * current aircon passes isZone10WithoutUnitType26.
 */
package com.renrilin.advantage.aircon;

import android.util.Log;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppPrefs;
import com.renrilin.advantage.HelpWebViewFragment;
import com.renrilin.advantage.model.MasterStore;

public class AirconHelp extends HelpWebViewFragment {

    private static final String LOG_TAG = "AirconHelp";

    /**
     * stateId must not be null, because a switch on a null String throws NullPointerException.
     */
    @Override
    protected String getHelpUrl() {
        String stateId;
        stateId = AppPrefs.getAirconFragment();

        switch (stateId) {
            case "FragmentAircon":
                return "file:///android_asset/aircon_help_aircon.html";
            case "FragmentZones":
                String pkgName = ActivityMain.packageName.get();
                if (pkgName.contains("zone10")) {
                    // Locks MasterStore.class while selecting the aircon and reading it, the same
                    // lock AirconFragment uses when reading the aircon list.
                    synchronized (MasterStore.class) {
                        AirconHelper.ensureSelectedAircon();
                        if (AirconHelper.isZone10WithoutUnitType26(MasterStore.getInstance().getCurrentAircon())) {
                            return "file:///android_asset/aircon_help_zones_zone10e+.html";
                        } else {
                            return "file:///android_asset/aircon_help_zones_zone10e.html";
                        }
                    }

                } else {
                    return "file:///android_asset/aircon_help_zones.html";
                }
            case "FragmentPrograms":
            case "FragmentProgramSetTime":
                // pkgName is the variable declared in the zones case, since all cases share the
                // switch's scope.
                pkgName = ActivityMain.packageName.get();
                if (pkgName.contains("zone10")) {
                    synchronized (MasterStore.class) {
                        AirconHelper.ensureSelectedAircon();
                        if (AirconHelper.isZone10WithoutUnitType26(MasterStore.getInstance().getCurrentAircon())) {
                            return "file:///android_asset/aircon_help_plans_zone10e+.html";
                        } else {
                            return "file:///android_asset/aircon_help_plans_zone10e.html";
                        }
                    }
                } else {
                    return "file:///android_asset/aircon_help_plans.html";
                }
            // The setup screen and any unknown id have no page, so the method logs and returns an
            // empty string.
            case "FragmentAirconsSetup":
            default:
                Log.d(LOG_TAG, "Not setup to show help for fragment " + stateId);
                return "";
        }
    }
}
