/*
 * Base fragment that tracks whether it is paused and, on pause, clears window flags and hides the
 * soft keyboard. Subclasses call its helpers to copy the saved start screen into AppPrefs, to show
 * the setup fragment through Messages, or to open the system date settings.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.renrilin.advantage.model.MasterStore;

public class BaseAirFragment extends android.support.v4.app.Fragment {
    private static final String TAG = "BaseAirFragment";
    /**
     * Starts true. Cleared only in onResume() and set again in onPause(), in both cases before the super call.
     */
    protected boolean isPaused = true;

    @Override
    public void onPause() {
        // Set before super.onPause() so code that runs during the pause already sees the fragment
        // as paused.
        isPaused = true;
        super.onPause();
        getActivity().getWindow().clearFlags(5);
        // Hide keyboard.
        View view = getActivity().getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onResume() {
        isPaused = false;
        super.onResume();
    }

    protected void restoreFragmentState() {
        if (AppPrefs.getStartFragment(getActivity()).equals("FragmentAircon")) {
            AppPrefs.setAppStartWithAircon(getActivity(), true);
            String aircon;
            synchronized (MasterStore.class) {
                aircon = MasterStore.getInstance().getCurrentAirconKey();
            }
            // A null or empty key leaves the previously saved last-aircon key in place.
            if (aircon != null && !aircon.isEmpty()) {
                AppPrefs.setLastAirconKey(getActivity(), aircon);
            }
        } else if (AppPrefs.getStartFragment(getActivity()).equals("FragmentLights")) {
            AppPrefs.setAppStartWithLights(getActivity(), true);
        }
    }

    protected void openCurrentFragment() {
        String next = AppPrefs.getSetupFragment();
        Messages.showMainMessage(getActivity(), next, 0);
    }

    protected void openDateSettings() {
        Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
        // NO_HISTORY keeps the settings screen off the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }
}
