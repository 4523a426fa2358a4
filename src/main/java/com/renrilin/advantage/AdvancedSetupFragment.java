/*
 * Runs the advanced setup screen. onCreateView hides the measured-temperature, set-time and Google
 * Home sections according to HardwareDetector and the app package name, and each onResume
 * refreshes what stays visible from AirconHelper, MasterStore and AppPrefs. While the fragment is
 * resumed, a local receiver applies system-data and paired-account-count updates. On service
 * devices in landscape, a time-tick receiver also rewrites the clock once a minute, and onPause
 * unregisters both receivers. Activation-code entry is tracked by activationCodeEntry: the enter
 * button opens the field and keyboard, and Done, a touch on the root view or any other button
 * closes them.
 */
package com.renrilin.advantage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renrilin.advantage.aircon.AirconHelper;
import com.renrilin.advantage.aircon.ViewPowerToggleButton;
import com.renrilin.advantage.data.AirconData;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The fragment acts as its own click, touch, editor-action and toggle listener, so each handler
 * tells its sources apart by view id.
 */
public class AdvancedSetupFragment extends BaseAirFragment implements View.OnClickListener, View.OnTouchListener, TextView.OnEditorActionListener,
        ViewPowerToggleButton.OnChangeListener {

    private static final String TAG = "AdvancedSetupFragment";

    private ViewPowerToggleButton toggleActualTemps;
    private ConstraintLayout activationLayout;
    private EditText activationCodeEdit;
    private Button enterActivationCodeButton;
    /**
     * True only while the activation code field is open for typing. onClick sets it for
     * btnEnterActivationCode, and onEditorAction, onTouch and hideActivationKeyboard clear it.
     * While it is true, onResume does not reset the activation layout.
     */
    private Boolean activationCodeEntry = false;
    /**
     * Holds the last value read from AirconHelper.getShowMeasuredTemp(). The system-data receiver
     * compares against it so the toggle is only redrawn when that value actually changes.
     */
    private boolean actualTempsOn = false;
    private ViewPowerToggleButton toggleGoogleHome;
    private TextView pairedAccountsTitle;
    private TextView pairedAccountsCount;
    private Button addGoogleHomeButton;
    private ConstraintLayout renameLayout;
    private TextView airconNameText;
    private TextView timeAndDateText;
    /**
     * Starts as "" and is replaced only in onResume when there is more than one aircon. Once it
     * becomes null, the receiver stops updating the name text until a later onResume reads it
     * again.
     */
    private String airconName = "";

    /**
     * Each receiver is created once per fragment and holds it weakly. The same instances are
     * registered in onResume and unregistered in onPause.
     */
    private final AdvancedSetupFragment.AdvancedSetupReceiver systemDataReceiver = new AdvancedSetupFragment.AdvancedSetupReceiver(this);
    private final AdvancedSetupFragment.TimeTickReceiver timeTickReceiver = new AdvancedSetupFragment.TimeTickReceiver(this);


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_advanced_setup, container, false);

        activationLayout = rootView.findViewById(R.id.layoutActivationCode);
        activationCodeEdit = rootView.findViewById(R.id.editActivationCode);
        activationCodeEdit.setOnEditorActionListener(this);
        // The root view listens for touches so that tapping anywhere outside the activation field
        // closes an open code entry (see onTouch).
        rootView.setOnTouchListener(this);
        enterActivationCodeButton = rootView.findViewById(R.id.btnEnterActivationCode);
        enterActivationCodeButton.setOnClickListener(this);

        renameLayout = rootView.findViewById(R.id.layoutRenameAircon);
        Button renameButton = rootView.findViewById(R.id.btnRenameAircon);
        renameButton.setOnClickListener(this);
        airconNameText = rootView.findViewById(R.id.airconNameValueText);


        // Set time calls
        Button setTimeButton = rootView.findViewById(R.id.btnSetTime);
        setTimeButton.setOnClickListener(this);
        timeAndDateText = rootView.findViewById(R.id.timeAndDateValueText);

        ConstraintLayout layoutActualTemps = rootView.findViewById(R.id.layoutActualTemps);
        // The measured-temperature row shows only on a service device or when
        // isMyAppRevSupported() is true, and even then it is hidden if the package name contains
        // "zone10". For example, a service device whose package name contains "zone10" still hides
        // the row.
        if (HardwareDetector.isAaServiceDevice(getContext()) || AirconHelper.isMyAppRevSupported()) {
            if (ActivityMain.packageName.get().contains("zone10")) {
                layoutActualTemps.setVisibility(ConstraintLayout.GONE);
            }
        } else {
            layoutActualTemps.setVisibility(ConstraintLayout.GONE);
        }

        toggleActualTemps = rootView.findViewById(R.id.btnToggleActualTemps);
        toggleActualTemps.setOnChangeListener(this);

        ConstraintLayout layoutSetTime = rootView.findViewById(R.id.layoutSetTime);
        ConstraintLayout layoutGoogleHome = rootView.findViewById(R.id.layoutGoogleHome);

        // The set-time row is shown only on service devices.
        if (!HardwareDetector.isAaServiceDevice(getContext())) {
            layoutSetTime.setVisibility(ConstraintLayout.GONE);
        } else {
            layoutSetTime.setVisibility(ConstraintLayout.VISIBLE);
        }


        toggleGoogleHome = rootView.findViewById(R.id.btnToggleGoogleHome);
        addGoogleHomeButton = rootView.findViewById(R.id.btnAddGoogleHome);

        // The Google Home row, and the listeners on its toggle and add button, exist only on
        // service devices whose package name contains "myair5". Both views are still looked up in
        // every case, because onResume and setControlsEnabled use them whether or not the row is
        // visible.
        if (HardwareDetector.isAaServiceDevice(getContext()) && ActivityMain.packageName.get().contains("myair5")) {
            layoutGoogleHome.setVisibility(ConstraintLayout.VISIBLE);
            toggleGoogleHome.setOnChangeListener(this);
            addGoogleHomeButton.setOnClickListener(this);

        } else {
            layoutGoogleHome.setVisibility(ConstraintLayout.GONE);
        }

        pairedAccountsTitle = rootView.findViewById(R.id.pairedAccountsTitle);
        pairedAccountsCount = rootView.findViewById(R.id.noOfPairedAccountsValueText);

        // Back
        rootView.findViewById(R.id.btnBack).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both actions share one receiver, which must be unregistered in onPause to keep
        // registration and removal paired.
        final IntentFilter intentFilter = new IntentFilter("com.renrilin.advantage.systemDataUpdate");
        intentFilter.addAction("com.renrilin.advantage.googleHomeNoOfPairedAccountsUpdate");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(systemDataReceiver, intentFilter);

        // Asks FirebaseComms, when it has an instance, to count the paired accounts. The
        // googleHomeNoOfPairedAccountsUpdate case in AdvancedSetupReceiver writes a received count
        // into the same text.
        FirebaseComms comms = FirebaseComms.getInstance();
        if (comms != null) {
            comms.countPairedAccounts();
        }

        // Show actual temp switch if need be
        actualTempsOn = AirconHelper.getShowMeasuredTemp();
        if (actualTempsOn) {
            toggleActualTemps.setState(1);
        } else {
            toggleActualTemps.setState(0);
        }

        // The activation layout appears only when the code status value is above noCode on a
        // service device. In both branches the edit field starts hidden, so only the enter button
        // shows until the user taps it.
        if (!activationCodeEntry) {
            if (AirconHelper.getActivationCodeStatus().getValue() > AirconData.AirconStatus.noCode.getValue() &&
                    HardwareDetector.isAaServiceDevice(getActivity())) {
                activationLayout.setVisibility(ConstraintLayout.VISIBLE);
                activationCodeEdit.setVisibility(View.GONE);
            } else {
                activationLayout.setVisibility(ConstraintLayout.GONE);
                activationCodeEdit.setVisibility(View.GONE);
            }
        }

        // Show rename layout if more than 1
        synchronized (MasterStore.class) {
            // Reads are done under the MasterStore class lock, the same lock onChanged takes when
            // it writes showMeasuredTemp and the paired count.
            MasterStore masterStore = MasterStore.getInstance();
            // The rename row appears only with two or more aircons. A null name is shown as an
            // empty string.
            if (masterStore.masterData.aircons.size() > 1) {
                airconName = AirconHelper.getAirconName();
                if (airconName != null) {
                    airconNameText.setText(airconName);
                } else {
                    airconNameText.setText("");
                }
                renameLayout.setVisibility(ConstraintLayout.VISIBLE);
            } else {
                renameLayout.setVisibility(ConstraintLayout.GONE);
            }
            // Formatting with Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
            String pairedCount = String.format(Locale.ENGLISH, "%d", masterStore.googleHomePairedCount.get());
            pairedAccountsCount.setText(pairedCount);
        }


        // The stored preference drives both the toggle position and the enabled or dimmed look of
        // the paired-account controls.
        boolean googleHomeEnabled = AppPrefs.isGoogleHomeEnabled(getContext());

        if (googleHomeEnabled) {
            toggleGoogleHome.setState(1);
        } else {
            toggleGoogleHome.setState(0);
        }

        setControlsEnabled(googleHomeEnabled);


        // This is true in landscape, or in any other non-portrait orientation when
        // Messages.isSupportedZone() is false. In portrait it is always false, so the clock text
        // is blanked and no tick receiver is registered.
        int orientation = getResources().getConfiguration().orientation;
        if ((orientation != Configuration.ORIENTATION_PORTRAIT && !Messages.isSupportedZone()) || orientation == Configuration.ORIENTATION_LANDSCAPE) {

            Date c = new Date();
            // HH is the 0–23 hour, and the trailing a appends the AM/PM marker after it.
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm a", Locale.ENGLISH);
            String formattedDate = df.format(c);
            timeAndDateText.setText(formattedDate);

            // ACTION_TIME_TICK is a system broadcast sent each minute that only context-registered
            // receivers get. For that reason it is registered on the activity rather than through
            // LocalBroadcastManager, and only on service devices.
            if (HardwareDetector.isAaServiceDevice(getContext())) {
                final ActivityMain activityMain = ActivityMain.requireActivityMain();
                if (activityMain != null) {
                    activityMain.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
                }
            }
        } else {
            timeAndDateText.setText("");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // IllegalArgumentException is what unregisterReceiver throws for a receiver that is not
        // registered. It is caught and logged here instead of crashing.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(systemDataReceiver);
        } catch (IllegalArgumentException ex) {
            Messages.logError(ex);
        }
        // The tick receiver is registered only in some cases in onResume, so unregistering it here
        // can legitimately hit the not-registered exception.
        final ActivityMain activityMain = ActivityMain.requireActivityMain();
        if (activityMain != null) {
            try {
                activityMain.unregisterReceiver(timeTickReceiver);
            } catch (IllegalArgumentException ex) {
                Messages.logNonFatal(ex);
            }
        }
        // Restores ADJUST_RESIZE, undoing the ADJUST_NOTHING mode set when the activation keyboard
        // was opened.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onClick(View view) {
        // Any click except the enter-code button first closes an open code entry. It then re-shows
        // the enter button when a code is pending on a service device.
        if (view.getId() != R.id.btnEnterActivationCode) {
            hideActivationKeyboard();
            if (AirconHelper.getActivationCodeStatus().getValue() > AirconData.AirconStatus.noCode.getValue() &&
                    HardwareDetector.isAaServiceDevice(getContext())) {
                enterActivationCodeButton.setVisibility(View.VISIBLE);
            }
        }

        switch (view.getId()) {
            case R.id.btnBack:
               openCurrentFragment();
                break;

            case R.id.btnEnterActivationCode:
                // This acts only while a code is pending. It swaps the button for an empty,
                // focused field and opens the keyboard. ADJUST_NOTHING stops the window from
                // resizing around the keyboard until onPause restores the mode.
                if (AirconHelper.getActivationCodeStatus().getValue() > AirconData.AirconStatus.noCode.getValue()) {
                    enterActivationCodeButton.setVisibility(View.GONE);
                    activationCodeEdit.setVisibility(View.VISIBLE);
                    activationCodeEntry = true;
                    activationCodeEdit.setText("");
                    activationCodeEdit.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(activationCodeEdit, InputMethodManager.SHOW_IMPLICIT);
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                }
                break;

            case R.id.btnRenameAircon:
                Messages.showMainMessage(getActivity(), "FragmentRenameAircon", 0);
                break;

            case R.id.btnSetTime:
                restoreFragmentState();
                openDateSettings();
                break;
            case R.id.btnAddGoogleHome:
                Messages.showMainMessage(getActivity(), "FragmentGoogleHome", 0);
                break;

            default:
                break;
        }
    }

    @Override
    public void onChanged(ViewPowerToggleButton v) {
        Intent intent;
        switch (v.getId()) {
            // Both branches set showMeasuredTemp under the MasterStore lock, call sendSystem and
            // broadcast systemDataUpdate. That broadcast also reaches this fragment's own
            // receiver, which re-syncs actualTempsOn and the toggle with
            // AirconHelper.getShowMeasuredTemp().
            case R.id.btnToggleActualTemps:
                if (toggleActualTemps.getState() == 1) {
                    synchronized (MasterStore.class) {
                        MasterStore masterStore = MasterStore.getInstance();
                        masterStore.masterData.system.showMeasuredTemp = true;
                        masterStore.sendSystem(getActivity());
                        intent = new Intent("com.renrilin.advantage.systemDataUpdate");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }
                } else {
                    synchronized (MasterStore.class) {
                        MasterStore masterStore = MasterStore.getInstance();
                        masterStore.masterData.system.showMeasuredTemp = false;
                        masterStore.sendSystem(getActivity());
                        intent = new Intent("com.renrilin.advantage.systemDataUpdate");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }
                }

                break;
            case R.id.btnToggleGoogleHome:
                // Turning the toggle on only enables the controls and saves the preference.
                // Turning it off unpairs every account and zeroes both the shown and stored counts
                // when FirebaseComms has an instance; either way the controls are dimmed and the
                // preference is saved as false.
                if (toggleGoogleHome.getState() == 1) {
                    setControlsEnabled(true);
                    AppPrefs.setGoogleHomeEnabled(getContext(), true);
                } else {
                    //  Unpair all current devices
                    FirebaseComms comms = FirebaseComms.getInstance();
                    if (comms != null) {
                        comms.unpairAllGoogleHomeAccounts();
                        pairedAccountsCount.setText("0");
                        synchronized (MasterStore.class) {
                            MasterStore.getInstance().googleHomePairedCount.set(0L);
                        }
                    }

                    setControlsEnabled(false);
                    AppPrefs.setGoogleHomeEnabled(getContext(), false);
                }

                break;
        }
    }


    /**
     * Besides disabling the paired-account title, count and add button, this sets their alpha to 1
     * or 0.3. onResume and the Google Home toggle both use it.
     */
    private void setControlsEnabled(boolean enabled) {
        pairedAccountsTitle.setEnabled(enabled);
        pairedAccountsCount.setEnabled(enabled);
        addGoogleHomeButton.setEnabled(enabled);
        if (enabled) {
            pairedAccountsTitle.setAlpha(1);
            pairedAccountsCount.setAlpha(1);
            addGoogleHomeButton.setAlpha(1);
        } else {
            pairedAccountsTitle.setAlpha((float) 0.3);
            pairedAccountsCount.setAlpha((float) 0.3);
            addGoogleHomeButton.setAlpha((float) 0.3);
        }
    }

    @Override
    public boolean onEditorAction(TextView appCompatTextView, int actionId, KeyEvent event) {
        // Only the Done action is handled. A code of exactly 4 characters is sent as an unlock
        // request and the whole activation layout is hidden. Any other length, for example 3
        // characters, just re-shows the enter button. In both cases the field closes and entry
        // ends.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String code = activationCodeEdit.getText().toString();
            if (code.length() == 4) {
                AirconHelper.sendActivationCode(getActivity(), code, AirconData.ActivationCode.unlock);
                activationLayout.setVisibility(ConstraintLayout.GONE);
            } else {
                //  Invalid code
                enterActivationCodeButton.setVisibility(View.VISIBLE);
            }
            activationCodeEdit.setVisibility(View.GONE);
            activationCodeEntry = false;
        }
        // Returning false leaves the action unconsumed, so the TextView's default Done handling
        // still runs.
        return false;
    }

    /**
     * This only acts while a code entry is open and the field is visible: it hides the keyboard,
     * closes the field and restores the enter button. It returns false so the touch is not
     * consumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        //  Touch outside the code entry - close the keyboard
        if (activationCodeEntry) {
            if (activationCodeEdit.getVisibility() == View.VISIBLE) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(activationCodeEdit.getWindowToken(), 0);
                activationCodeEdit.setVisibility(View.GONE);
                enterActivationCodeButton.setVisibility(View.VISIBLE);
                activationCodeEntry = false;
            }
        }
        return false;
    }


    /**
     * Unlike onTouch, this leaves the enter button alone. onClick decides separately whether to
     * show it again.
     */
    private void hideActivationKeyboard() {
        if (activationCodeEntry) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activationCodeEdit.getWindowToken(), 0);
            activationCodeEdit.setVisibility(View.GONE);
            activationCodeEntry = false;
        }
    }


    /**
     * Rewrites the clock text, using the same pattern as onResume, on every minute tick. The
     * WeakReference lets the registered receiver exist without keeping the fragment alive, and the
     * receiver does nothing once the fragment has been collected.
     */
    private static class TimeTickReceiver extends BroadcastReceiver {
        //  Make use of static inner class and WeakReference to prevent memory leaks
        private WeakReference<AdvancedSetupFragment> activityRef;

        public TimeTickReceiver(AdvancedSetupFragment activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            AdvancedSetupFragment activity = activityRef.get();
            if (activity == null) {
                return;
            }

            Date c = new Date();
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm a", Locale.ENGLISH);
            String formattedDate = df.format(c);
            activity.timeAndDateText.setText(formattedDate);

        }
    }

    /**
     * Handles the two local actions registered in onResume, reaching the fragment through a
     * WeakReference and returning early if it is gone.
     */
    private static class AdvancedSetupReceiver extends BroadcastReceiver {

        //  Make use of static inner class and WeakReference to prevent memory leaks
        private WeakReference<AdvancedSetupFragment> activityRef;

        public AdvancedSetupReceiver(AdvancedSetupFragment activity) {
            activityRef = new WeakReference<>(activity);
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            AdvancedSetupFragment activity = activityRef.get();
            if (activity == null) {
                return;
            }

            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.renrilin.advantage.systemDataUpdate":
                        Log.d(TAG, "systemData changed - updating");
                        // The toggle is redrawn only when the measured-temperature setting differs
                        // from actualTempsOn, which is then updated to match.
                        if (activity.actualTempsOn != AirconHelper.getShowMeasuredTemp().booleanValue()) {
                            activity.actualTempsOn = AirconHelper.getShowMeasuredTemp();
                            if (activity.actualTempsOn) {
                                activity.toggleActualTemps.setState(1);
                            } else {
                                activity.toggleActualTemps.setState(0);
                            }
                        }
                        // The name is refreshed only when the current name is non-null and differs
                        // from AirconHelper.getAirconName(). A null result shows as blank text.
                        if ((activity.airconName != null) && (!activity.airconName.equals(AirconHelper.getAirconName()))) {
                            activity.airconName = AirconHelper.getAirconName();
                            if (activity.airconName != null) {
                                activity.airconNameText.setText(activity.airconName);
                            } else {
                                activity.airconNameText.setText("");
                            }
                        }

                        break;

                    case "com.renrilin.advantage.googleHomeNoOfPairedAccountsUpdate":
                        // A missing extra gives 0. Only the text is updated here;
                        // MasterStore.googleHomePairedCount is left unchanged, and onResume
                        // displays that stored value.
                        Long count = intent.getLongExtra("com.renrilin.advantage.googleHomeNoOfPairedAccountsUpdate", 0L);
                        String pairedText = String.format(Locale.ENGLISH, "%d", count);
                        activity.pairedAccountsCount.setText(pairedText);
                        break;

                    default:
                        break;
                }
            } else {
                Log.d(TAG, "Warning null intent.getAction");
            }
        }
    }

}
