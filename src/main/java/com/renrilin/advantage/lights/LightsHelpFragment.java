/*
 * Picks the local help page for the lights screen whose name AppPrefs holds, with two pages for
 * "FragmentLights" depending on a device check. An unknown screen name is logged and yields an
 * empty string.
 */
package com.renrilin.advantage.lights;

import android.util.Log;

import com.renrilin.advantage.AppPrefs;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.HelpWebViewFragment;

public class LightsHelpFragment extends HelpWebViewFragment {

    private final static String logTag = "LightsHelpFragment";

    @Override
    protected String getHelpUrl() {
        // Stays empty when no case matches.
        String url = "";
        String fragment = AppPrefs.getLightsFragment();
        switch (fragment) {
            case "FragmentLightsSummary":
                url = "file:///android_asset/light_help_summary.html";
                break;
            case "FragmentLights":
                // The device check decides which of the two group help pages is shown.
                if (HardwareDetector.isAaServiceDevice(getContext())) {
                    url = "file:///android_asset/light_help_groups_tsp.html";
                } else {
                    url = "file:///android_asset/light_help_groups.html";
                }
                break;
            case "FragmentLightsScenes":
                url = "file:///android_asset/light_help_scenes.html";
                break;
            case "FragmentLightsSetup":
                url = "file:///android_asset/light_help_setup.html";
                break;
            default:
                Log.d(logTag, "Not setup to show help for fragment " + fragment);
        }

        return url;
    }
}
