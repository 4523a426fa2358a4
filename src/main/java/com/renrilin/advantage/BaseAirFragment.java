package com.renrilin.advantage;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.renrilin.advantage.model.MasterStore;

public class BaseAirFragment extends android.support.v4.app.i {
    private static final String TAG = "z";
    /**
     * Starts true. Cleared only in q() and set again in r(), in both cases before the super call.
     */
    protected boolean isPaused = true;

    @Override
    public void r() {
        isPaused = true;
        super.r();
        k().getWindow().clearFlags(5);
        // Hide keyboard.
        View view = k().getCurrentFocus();
        // getCurrentFocus returns null when nothing has focus, and then there is no keyboard to
        // hide.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) k().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void q() {
        isPaused = false;
        super.q();
    }

    /**
     * Turns the saved start fragment into a start flag. The current aircon key is read under the
     * MasterStore lock and stored only when it is non-null and non-empty.
     */
    protected void restoreFragmentState() {
        if (AppPrefs.getStartFragment(k()).equals("FragmentAircon")) {
            AppPrefs.setAppStartWithAircon(k(), true);
            String aircon;
            synchronized (MasterStore.class) {
                aircon = MasterStore.getInstance().getCurrentAirconKey();
            }
            if (aircon != null && !aircon.isEmpty()) {
                AppPrefs.setLastAirconKey(k(), aircon);
            }
        } else if (AppPrefs.getStartFragment(k()).equals("FragmentLights")) {
            AppPrefs.setAppStartWithLights(k(), true);
        }
    }

    protected void openCurrentFragment() {
        String next = AppPrefs.getSetupFragment();
        Messages.showMainMessage(k(), next, 0);
    }

    protected void openDateSettings() {
        Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
        // NO_HISTORY keeps the settings screen out of the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        a(intent);
    }
}
