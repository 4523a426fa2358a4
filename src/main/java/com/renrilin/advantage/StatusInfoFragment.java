/*
 * Shows a plain-text diagnostics summary that is rebuilt on every onResume from build information,
 * the app version, connectivity flags, the stored remote system count and the Firebase user and
 * remote ids, while the back button returns to the loading screen.
 */
package com.renrilin.advantage;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrilin.advantage.myair4.R;

public class StatusInfoFragment extends android.support.v4.app.Fragment implements View.OnClickListener {
    /**
     * Bound in onCreateView and filled in onResume.
     */
    private TextView statusText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_status_info, container,
                false);
        View button = v.findViewById(R.id.back_button);
        button.setOnClickListener(this);
        statusText = v.findViewById(R.id.txt_status_description);
        return v;
    }

    /**
     * Only the back button uses this listener, so any click goes to the loading screen.
     */
    @Override
    public void onClick(View v) {
        Messages.showMainMessage(getActivity(), "FragmentLoading", 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        String message = "Android OS: " + android.os.Build.VERSION.RELEASE;
        message += "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL;
        message += "\nApp version: 15.436";
        // check for odd builds
        try {
            // Parses the version and appends the suffix when the rounded two digits after the
            // point are odd. For 15.436 the integer part is 15, and (0.436 × 100) rounds to 44,
            // which is even, so nothing is appended.
            double checkDouble = Double.valueOf("15.436");

            int checkInteger = (int) checkDouble;
            checkInteger = (int) Math.round((checkDouble - checkInteger) * 100);
            if ((checkInteger) % 2 != 0) {
                message += "(7436)";
            }
        } catch (NumberFormatException e) {
            Messages.logError(e);
        }
        // The connectivity lines appear only on devices that are not service devices.
        if (!HardwareDetector.isAaServiceDevice(getActivity())) {
            message += "\n\nWifi connected: ";
            if (!ActivityMain.wifiName.get().isEmpty()) {
                message += "yes";
            } else {
                message += "no";
            }
            message += "\nMobile connected: ";
            if (ActivityMain.mobileData) {
                message += "yes";
            } else {
                message += "no";
            }

            message += "\nInternet found: ";
            // This line reports the AppVersionChecker.checking flag as it stands.
            if (AppVersionChecker.checking.get()) {
                message += "yes";
            } else {
                message += "no";
            }
        }
        message += "\n\nStored systems: " + RemoteSystemStore.getInstance(getContext()).countSystemsWithRid();
        // The ids are read from the FirebaseComms holders at the moment of resume, so later
        // changes show only after the next resume.
        message += "\nUid: " + FirebaseComms.userId.get();
        message += "\nRid: " + FirebaseComms.remoteId.get();

        statusText.setText(message);
    }
}
