/*
 * Base fragment for a system settings screen that wires its buttons, shows a dealer logo and an
 * activation-code entry box, and opens other screens through Messages.showMainMessage.
 * refreshStatus does nothing until bindViews has set statusText. onResume refreshes and registers
 * a local receiver whose update broadcasts call refreshStatus again. onPause closes code entry,
 * unregisters the receiver and dismisses any open dialog. The codeEntryActive flag is shared by
 * refreshStatus, onClick, the touch and editor listeners and hideCodeEntry, so the activation
 * button and the edit box are not shown together. The tech setup button posts a task that gathers
 * system and zone settings into a CommissioningData and opens the password activity.
 */
package com.renrilin.advantage;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilin.advantage.aircon.AirconHelper;
import com.renrilin.advantage.aircon.ZoneControl;
import com.renrilin.advantage.config.ActivityTSPassword;
import com.renrilin.advantage.data.AirconData;
import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.mode.CommonFuncs;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

import java.lang.ref.WeakReference;

public abstract class ActivationFragment2 extends BaseAirFragment implements View.OnClickListener {
    private static final String TAG = "ActivationFragment2";

    /**
     * Passes the system data update broadcast on to refreshStatus. It holds the fragment only
     * weakly, so a registered receiver does not keep a destroyed fragment in memory, and it drops
     * broadcasts once the fragment has been collected.
     */
    protected static class DataReceiver extends BroadcastReceiver {
        private WeakReference<ActivationFragment2> fragmentRef;
        public DataReceiver(ActivationFragment2 fragment) {
            fragmentRef = new WeakReference<ActivationFragment2>(fragment);
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            ActivationFragment2 fragment = fragmentRef.get();
            if (fragment == null) return;
            String action = intent.getAction();
            if (action == null) {
                Log.d(TAG, "Warning null intent.getAction");
                return;
            }
            // Only the system data update action is acted on; any other action is ignored.
            switch (action) {
                case "com.renrilin.advantage.systemDataUpdate":
                    Log.d(TAG, "dataSystemData changed - updating");
                    fragment.refreshStatus();
                    break;
            }
        }
    }
    /**
     * Created on the first run of the tech screen task and reused afterwards, so each run
     * overwrites the same object's fields before it is sent.
     */
    private CommissioningData commissioningData;

    /**
     * Static, so one handler is shared by every instance of the class; onDestroy removes only this
     * instance's pending task from it.
     */
    private static final Handler mainHandler = new Handler();
    /**
     * Copies connection details under the MasterStore lock, then system settings and per-zone data
     * from AirconHelper and ZoneControl, into commissioningData for the password activity.
     */
    private final Runnable openTechScreenTask = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "DBG runnable openTechScreen");
            if (commissioningData == null)
                commissioningData = new CommissioningData();
            // Holding the class lock makes the three reads come from one MasterStore state, using
            // the same lock that onClick takes.
            synchronized (MasterStore.class) {
                MasterStore masterStore = MasterStore.getInstance();

                commissioningData.ipAddress = masterStore.ipAddress;
                commissioningData.macAddress = masterStore.masterData.system.mid;
                commissioningData.systemType = masterStore.getSystemType();
            }
            commissioningData.numZonesWanted = AirconHelper.getNoOfZones();
            commissioningData.activationCodeStatus = AirconHelper.getActivationCodeStatus();
            commissioningData.numConstantZonesWanted = AirconHelper.getNoOfConstants();
            commissioningData.dealerPhoneNumber = AirconHelper.getDealerPhoneNumber();
            commissioningData.dealerLogoNumber = AirconHelper.getLogoPin();
            commissioningData.systemRFID = AirconHelper.getRfSysId();
            // Constant zone slots are filled from index 1; index 0 is left untouched.
            commissioningData.constantZones[1] = AirconHelper.getConstant1();
            commissioningData.constantZones[2] = AirconHelper.getConstant2();
            commissioningData.constantZones[3] = AirconHelper.getConstant3();

            commissioningData.demoMode = AirconHelper.isDemo();
            commissioningData.myZoneNumber = AirconHelper.getMyZone();
            commissioningData.freshAirState = AirconHelper.getFreshAirStatus();
            commissioningData.showMeasuredTemp = AirconHelper.getShowMeasuredTemp();

            // get the zone names, min and max damper values
            for (Integer i = 1; i <= commissioningData.numZonesWanted; i++) {
                // Zones reported missing keep whatever values the reused data object already held,
                // so on a first run their name stays null.
                if (!ZoneControl.isZoneMissing(i)) {
                    commissioningData.zoneNames[i] = ZoneControl.getZoneName(i);
                    commissioningData.zoneMinDamper[i] = ZoneControl.getMinDamper(i);
                    commissioningData.zoneMaxDamper[i] = ZoneControl.getMaxDamper(i);
                    commissioningData.zoneSensorWarning[i] = "";
                    // Only zones of type 2 get a sensor status and an RF strength; the
                    // second-error check comes first, so a zone with both errors shows the low
                    // battery text.
                    if (ZoneControl.getZoneType(i) == 2) {
                        if (ZoneControl.hasSecondError(i)) {
                            commissioningData.zoneSensorWarning[i] = getResources().getString(R.string.tsLowBatteryWarning);
                        } else if (ZoneControl.hasError(i)) {
                            commissioningData.zoneSensorWarning[i] = getResources().getString(R.string.tsSensorErrorLong);
                        } else {
                            commissioningData.zoneSensorWarning[i] = getResources().getString(R.string.tsSensorOK);
                        }
                        commissioningData.rfStrength[i] = ZoneControl.getRssi(i);
                        // Motion config values 1, 20, 21 and 22 each append their own motion text
                        // after a comma, and any other value appends nothing. For example, a value
                        // of 20 on an error-free sensor gives the sensor OK text, then ", ", then
                        // the motion detected text.
                        if (ZoneControl.getMotionConfig(i).equals(1)) {
                            commissioningData.zoneSensorWarning[i] += ", " + getResources().getString(R.string.zoneMotionDisabledString);
                        } else if (ZoneControl.getMotionConfig(i).equals(20)) {
                            commissioningData.zoneSensorWarning[i] += ", " + getResources().getString(R.string.zoneMotionDetectedString);
                        } else if (ZoneControl.getMotionConfig(i).equals(21)) {
                            commissioningData.zoneSensorWarning[i] += ", " + getResources().getString(R.string.zoneMotionStage1String);
                        } else if (ZoneControl.getMotionConfig(i).equals(22)) {
                            commissioningData.zoneSensorWarning[i] += ", " + getResources().getString(R.string.zoneMotionStage2String);
                        }
                        // devMode is read from the data object, not from AirconHelper, and when
                        // set adds the measured and set temperatures to the warning.
                        if (commissioningData.devMode) {
                            commissioningData.zoneSensorWarning[i] += ", " + ZoneControl.getMeasuredTemp(i) + " [set" + ZoneControl.getSetTemp(i) + "]";
                        }
                    }
                }
            }
            // Slots after the wanted zones, up to index 10, get a default name such as "ZONE 7"
            // for zone 7 and the full damper range 0 to 100. With 4 wanted zones, zones 5 to 10
            // are defaulted.
            for (Integer i = commissioningData.numZonesWanted + 1; i <= 10; i++) {
                commissioningData.zoneNames[i] = "ZONE " + i;
                commissioningData.zoneMinDamper[i] = 0;
                commissioningData.zoneMaxDamper[i] = 100;
                commissioningData.zoneSensorWarning[i] = "";     // no sensor warnings
            }
            // The clock fields are set to fixed values rather than read from the device.
            commissioningData.operationType = CommissioningData.OperationType.TS_WIZARD;
            commissioningData.dateYear = 2014;
            commissioningData.dateMonth = 10;
            commissioningData.dateDay = 1;
            commissioningData.hours = 12;
            commissioningData.minutes = 30;
            commissioningData.dateDOW = 3;     // wednesday

            // The screen opens only once the last wanted zone has a name. Otherwise the task
            // reposts itself every 100 ms until it opens or the fragment is destroyed.
            if (commissioningData.zoneNames[commissioningData.numZonesWanted] != null) {
                // open the config handler to enter the password
                Intent i = new Intent(getActivity().getBaseContext(), ActivityTSPassword.class);
                // The whole object travels as an extra, so CommissioningData must be Parcelable or
                // Serializable for this putExtra call to compile.
                i.putExtra("com.renrilin.advantage.COMMISSIONING_DATA", commissioningData);
                startActivity(i);
            } else {
                mainHandler.postDelayed(openTechScreenTask, 100);
            }
        }
    };
    protected Button setTimeButton;
    protected Button activationButton;
    protected TextView statusText;
    /**
     * Holds the remote access confirm dialog so onPause can dismiss it; it is set back to null
     * whenever the dialog is dismissed.
     */
    protected Dialog dialog;
    protected EditText activationCodeEdit;
    protected ImageView dealerLogo;
    /**
     * Created with the fragment and reused for each onResume registration.
     */
    protected final DataReceiver receiver = new DataReceiver(this);
    /**
     * True while the activation code box is open; refreshStatus leaves the button and box alone
     * while it is set.
     */
    private Boolean codeEntryActive = false;

    /**
     * Finds the screen's views in v and makes this fragment the click handler of its buttons; each
     * button id looked up here must exist in the layout, since the result is used without a null
     * check. The tech setup button is hidden here. On devices that are not service devices the set
     * time button is also hidden, while service devices relabel the remote access button instead.
     */
    public void bindViews(View v) {
        activationButton = v.findViewById(R.id.layoutactivation);
        activationButton.setOnClickListener(this);
        View renameButton = v.findViewById(R.id.buttonRenameSystem);
        renameButton.setOnClickListener(this);
        View button = v.findViewById(R.id.buttonAdvInfo);
        button.setOnClickListener(this);
        activationCodeEdit = v.findViewById(R.id.editActivationCode);

        statusText = v.findViewById(R.id.txt_status_description);
        dealerLogo = v.findViewById(R.id.dealer_logo);

        Button remoteAccessButton = v.findViewById(R.id.remote_access);
        remoteAccessButton.setOnClickListener(this);

        setTimeButton = v.findViewById(R.id.buttonSetTime);
        setTimeButton.setOnClickListener(this);
        Button techButton = v.findViewById(R.id.buttonTechSetup);
        techButton.setOnClickListener(this);
        techButton.setVisibility(View.GONE);

        if (!HardwareDetector.isAaServiceDevice(getActivity())) {
            techButton.setVisibility(View.GONE);
            setTimeButton.setVisibility(View.GONE);
        } else {
            remoteAccessButton.setText("Remote Access");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPrefs.setAppStartWithLights(getActivity(), false);
        // Refreshes first so the screen is current before any update broadcast arrives. The
        // registration is undone in onPause().
        refreshStatus();
        IntentFilter statusIntentFilter = new IntentFilter(
                "com.renrilin.advantage.systemDataUpdate");
        // LocalBroadcastManager delivers only broadcasts sent within this app's process.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, statusIntentFilter);
    }

    /**
     * Rebuilds the status text, dealer logo and activation controls from current AirconHelper
     * values. The early return while statusText is unbound also covers the later uses of
     * dealerLogo and the activation views, which are bound in the same bindViews call.
     */
    private void refreshStatus() {
        int resourceId;
        Drawable myDrawable;

        if (statusText == null) return;
        statusText.setText(Messages.getBlankValueFor(getContext()));
        String bmlName = AirconHelper.getLogoPin();
        // The logo is shown only on service or config devices, only when the blank value just set
        // leaves the text empty, and only when a logo pin is stored; all other cases hide it.
        if ((HardwareDetector.isAaServiceDevice(getContext()) ||
                HardwareDetector.isAaConfigDevice(getContext()))
                && statusText.getText().toString().isEmpty() &&
                (!bmlName.isEmpty())) {
            // pin has been entered - display logo
            CommonFuncs commonFuncs = new CommonFuncs();
            resourceId = commonFuncs.getLogoResourceId(getContext(), bmlName);
            // A zero id means no logo resource matched the pin, so the logo is hidden.
            if (resourceId != 0) {
                try {
                    myDrawable = android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(), resourceId, null);
                    if (myDrawable != null) {
                        // mutate() gives this view its own drawable state, so the alpha change
                        // does not reach other users of the same resource.
                        myDrawable.mutate().setAlpha(255);
                        dealerLogo.setImageDrawable(myDrawable);
                        dealerLogo.setVisibility(View.VISIBLE);
                    }
                } catch (Resources.NotFoundException e) {
                    Messages.logErrorMessage(e, "Cannot find the requested dealer logo - " + bmlName);
                }
            } else {
                dealerLogo.setVisibility(View.INVISIBLE);
            }
        } else {
            dealerLogo.setVisibility(View.INVISIBLE);
        }

        // activation codes cannot be entered by config app
        if (!codeEntryActive) {
            // The activation button appears only on service devices when the code status ranks
            // above noCode; in every other case both the button and the edit box are hidden.
            if ((AirconHelper.getActivationCodeStatus().getValue() > AirconData.AirconStatus.noCode.getValue()) && (HardwareDetector.isAaServiceDevice(getActivity()))) {
                activationButton.setVisibility(View.VISIBLE);
                activationCodeEdit.setVisibility(View.GONE);
            } else {
                activationButton.setVisibility(View.GONE);
                activationCodeEdit.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        hideCodeEntry();

        if (codeEntryActive) {
            activationButton.setVisibility(View.VISIBLE);
        }
        // A failure to unregister is logged instead of thrown, so the dialog below is still
        // dismissed.
        try {
            android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Messages.logError(e);
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a pending tech screen retry, which would otherwise keep reposting after the
        // fragment is gone.
        mainHandler.removeCallbacks(openTechScreenTask);
    }

    /**
     * A click on any view other than the activation button first closes code entry, then the
     * handler dispatches on the view id; ids that the switch does not list get only that first
     * step.
     */
    @Override
    public void onClick(View v) {
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            AirconData airconData = store.getCurrentAircon();
            if (v.getId() != R.id.layoutactivation) {
                hideCodeEntry();
                // The current aircon and its status are each checked for null before the status is
                // compared with noCode.
                if (airconData != null && airconData.info.activationCodeStatus != null &&
                        airconData.info.activationCodeStatus.getValue() > AirconData.AirconStatus.noCode.getValue()) {
                    activationButton.setVisibility(View.VISIBLE);
                }
            }
        }
        switch (v.getId()) {
            case R.id.group_rename:
                Messages.showMainMessage(getActivity(), "FragmentLightsGroupsRename", 0);
                break;
            case R.id.lights_wizard:
                Messages.showMainMessage(getActivity(), "FragmentLightsWizard", 0);
                break;
            case R.id.layoutactivation:
                // Entry opens only when the code status ranks above noCode; otherwise the click
                // does nothing.
                if (AirconHelper.getActivationCodeStatus().getValue() > AirconData.AirconStatus.noCode.getValue()) {
                    activationButton.setVisibility(View.GONE);
                    activationCodeEdit.setVisibility(View.VISIBLE);
                    codeEntryActive = true;
                    activationCodeEdit.setText("");
                    activationCodeEdit.requestFocus();

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(activationCodeEdit, InputMethodManager.SHOW_IMPLICIT);
                    // Each click installs fresh listeners, which replace the ones set by earlier
                    // clicks.
                    activationCodeEdit
                            .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                                @Override
                                public boolean onEditorAction(TextView v, int actionId,
                                                              KeyEvent event) {
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        String code = activationCodeEdit.getText().toString();
                                        // Exactly four characters are sent as an unlock code, and
                                        // the button then stays hidden until the next refresh. A
                                        // shorter or longer entry such as "123" is discarded and
                                        // the button is shown again.
                                        if (code.length() == 4) {
                                            // submit code
                                            AirconHelper.sendActivationCode(getActivity(), code, AirconData.ActivationCode.unlock);
                                        } else {
                                            activationButton.setVisibility(View.VISIBLE);
                                        }
                                        activationCodeEdit.setVisibility(View.GONE);
                                        codeEntryActive = false;
                                    }
                                    // Returning false leaves the editor action to default handling
                                    // as well.
                                    return false;
                                }
                            });
                    // touching the activation button again hides the input field
                    v.setOnTouchListener(new View.OnTouchListener() {
                                             @Override
                                             public boolean onTouch(View v, MotionEvent event) {
                                                 // Acts only while the box is open, so touches after
                                                 // it has closed do nothing here.
                                                 if (codeEntryActive && (activationCodeEdit.getVisibility() == View.VISIBLE)) {
                                                     InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                                             Context.INPUT_METHOD_SERVICE);
                                                     imm.hideSoftInputFromWindow(
                                                             activationCodeEdit.getWindowToken(), 0);
                                                     activationCodeEdit.setVisibility(View.GONE);
                                                     activationButton.setVisibility(View.VISIBLE);
                                                     codeEntryActive = false;
                                                     refreshStatus();
                                                 }
                                                 // Not consuming the touch lets the button's normal
                                                 // click handling still run.
                                                 return false;
                                             }
                                         }
                    );
                }
                break;
            case R.id.buttonRenameSystem:
                Messages.showMainMessage(getActivity(), "FragmentRenameSystem", 0);
                break;
            case R.id.buttonAdvInfo:
                Messages.showMainMessage(getActivity(), "FragmentAdvanced", 0);
                break;
            case R.id.buttonSetTime:
                // The saved state is restored before the date settings open.
                restoreFragmentState();
                openDateSettings();
                break;
            case R.id.remote_access:
                // Service devices open the remote access screen; other devices instead ask whether
                // to clear all stored remote systems.
                if (HardwareDetector.isAaServiceDevice(getContext()))
                    Messages.showMainMessage(getActivity(), "FragmentRemoteAccess", 0);
                else {
                    // Kept in the field so onPause can dismiss it; the handlers below check it for
                    // null because onPause may already have dismissed and cleared it.
                    dialog = Messages.createConfirmDialog(v.getContext(),
                            "This will remove all stored remote systems.");
                    Button button = dialog.findViewById(R.id.deleteYes);

                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v2) {
                            if (dialog != null) {
                                RemoteSystemStore.getInstance(getContext()).clearSystems(getContext());
                                dialog.dismiss();
                                dialog = null;
                            }
                        }
                    });
                    button = (Button) dialog.findViewById(R.id.deleteCancel);
                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v2) {
                            if (dialog != null) {
                                dialog.dismiss();
                                dialog = null;
                            }
                        }
                    });
                }
                break;
            case R.id.buttonTechSetup:
                // Runs the commissioning task on the shared handler instead of inside the click
                // handler.
                mainHandler.post(openTechScreenTask);
                break;
            case R.id.buttonZoneSetup:
                Messages.showMainMessage(getActivity(), "FragmentZoneSetup", 0);
                break;
        }
    }

    /**
     * Closes the keyboard and edit box and clears codeEntryActive, but leaves the activation
     * button's visibility to the caller; it does nothing when entry is not open.
     */
    private void hideCodeEntry() {
        // hide activation code edit and keyboard
        if (codeEntryActive) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activationCodeEdit.getWindowToken(), 0);
            activationCodeEdit.setVisibility(View.GONE);
            codeEntryActive = false;
        }
    }
}
