/*
 * Shows up to ten air-conditioner zones and keeps them in step with state read through
 * AirconHelper, ZoneControl and MasterStore. onCreateView inflates the layout and, through
 * bindZoneViews, caches each row's widgets in SparseArrays keyed by zone number 1 to 10, tagging
 * every clickable row view with that number. onResume registers UpdateReceiver for three local
 * broadcasts and redraws the screen through updatePowerControls, initZoneButtons and updateZone.
 * onPause unregisters it, so broadcasts only reach the views while the fragment is resumed. Clicks
 * flow from onClick into handleZoneClick, which changes zone state through ZoneControl or
 * AirconHelper and then redraws the affected row. The warning dialog, its auto-close timer and the
 * blinking warning icon are extra state that onResume and onPause tear down.
 */
package com.renrilin.advantage.aircon;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.BaseAirFragment;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.data.AirconData;
import com.renrilin.advantage.mode.AcMode;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as both the click listener and the power-toggle listener for all of its own widgets, so
 * each handler dispatches on the id of the view that fired.
 */
public class ZonesFragment extends BaseAirFragment implements
        ViewPowerToggleButton.OnChangeListener, View.OnClickListener {

    private static final String logTag = "ZonesFragment";

    /**
     * Static, so every instance shares it. It holds the zone count recorded by the last
     * initZoneButtons, and UpdateReceiver compares it with the current count to decide whether a
     * full rebuild is needed.
     */
    private static int zoneCount = 0;
    /**
     * This and the other per-row arrays are keyed by zone number 1 to 10, not by index from 0.
     * bindZoneViews fills them and updateZone reads them, so a zone number outside 1..10 gets null
     * back from get.
     */
    private final SparseArray<LinearLayout> zoneLayouts = new SparseArray<>(10);
    private final SparseArray<View> zoneSeparators = new SparseArray<>(10);
    private final SparseArray<LinearLayout> zoneNameButtons = new SparseArray<>(10);
    private final SparseArray<TextView> zoneNameTexts = new SparseArray<>(10);
    private final SparseArray<TextView> zoneTempTexts = new SparseArray<>(10);
    private final SparseArray<ImageView> zonePlusImages = new SparseArray<>(10);
    private final SparseArray<ImageView> zoneMinusImages = new SparseArray<>(10);
    private final SparseArray<LinearLayout> zonePlusButtons = new SparseArray<>(10);
    private final SparseArray<LinearLayout> zoneMinusButtons = new SparseArray<>(10);
    private final SparseArray<TextView> constantMarks = new SparseArray<>(10);
    private final SparseArray<ImageView> myZoneIcons = new SparseArray<>(10);
    private final SparseArray<ImageView> motionSensorIcons = new SparseArray<>(10);
    private final SparseArray<ImageView> zoneWarningIcons = new SparseArray<>(10);
    private final SparseArray<TextView> measuredTempTexts = new SparseArray<>(10);
    /**
     * Created once per fragment and registered or unregistered around resume and pause; it only
     * holds a weak reference back to this fragment.
     */
    private final UpdateReceiver updateReceiver = new UpdateReceiver(this);
    private ImageView warningIcon;
    private LinearLayout freshAirLayout;
    private TextView airconNameText;
    private ViewPowerToggleButton freshAirButton;
    private TextView freshAirDesc;
    private TextView activeWarningText;
    /**
     * Zone last recorded as the my zone. It starts at 0, meaning none yet, and updateZone checks
     * for 0 before redrawing the previous one.
     */
    private int selectedZone = 0;
    /**
     * Last fresh air state drawn. UpdateReceiver compares it with AirconHelper's value and redraws
     * only when they differ.
     */
    private AirconData.FreshAirState freshAirState = AirconData.FreshAirState.none;
    private ConstraintLayout zone10PowerLayout;
    private ViewPowerToggleButton zone10PowerButton;
    private ViewScaledTimerToggleButtonText timerToggleButton;
    private ViewScaledTimerStartButtonText timerStartButton;
    /**
     * Warning code per zone at index zone - 1. updateZone writes it: 4 when
     * AirconHelper.hasZoneOneError, 1 for ZoneControl.hasError, 2 for hasSecondError and 0
     * otherwise. handleZoneClick reads it when the warning icon is tapped.
     */
    private int[] zoneWarningStates = new int[10];
    private Dialog warningDialog;
    private Timer dialogTimer;
    /**
     * Set when the warning dialog is shown. onResume, onPause and the timer task only dismiss the
     * dialog while it is true, and they reset it first.
     */
    private boolean warningDialogShown = false;
    /**
     * Value of AirconHelper.getShowMeasuredTemp recorded by the last initZoneButtons. A different
     * value arriving with a system update triggers a full rebuild.
     */
    private boolean zone10ePlusAvailable = false;
    /**
     * Fades from fully transparent to opaque. Its duration and infinite reverse repeat are set
     * just before it is started on the warning icon.
     */
    private final Animation blinkAnimation = new AlphaAnimation(0.0f, 1.0f);

    /**
     * Handles clicks on the timer buttons, the warning indicator and the zone buttons
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();

        // This first switch handles the page-level buttons. Control then always continues below
        // it, so every click also passes through the zone check and handleZoneClick.
        switch (i) {
            case R.id.btnMyStartTimerZone10ePlus:
            case R.id.btnMyToggleTimerZone10ePlus:
                // Both timer buttons share one call, which passes the aircon power state and both
                // timer views so AirconHelper can update the countdown shown on them.
                AirconHelper.updateCountDown(getActivity(), AirconHelper.isAirconOn(), null, timerToggleButton, timerStartButton);
                break;
            case R.id.btnMyTimerOffZone10ePlus:
                AirconHelper.cancelCountDown(getActivity(), null, timerToggleButton, timerStartButton);
                break;
            case R.id.txtActiveWarning:
                // fall through
            case R.id.warningExclamation:
                // Opens the setup screen only while a system error is reported; otherwise tapping
                // the warning text or icon does nothing here.
                if (AirconHelper.hasSystemError()) {
                    Messages.showMainMessage(getActivity(), "FragmentAirconsSetup", R.anim.slide_out_left);
                }
                break;
        }
        // Zone number that bindZoneViews stored as the view's tag. The page-level buttons above
        // were not tagged there.
        Integer zoneNo = (Integer) v.getTag();
        // Clicks on a zone that ZoneControl reports as missing are dropped. The fresh air id is
        // exempt from this check.
        if (v.getId() != R.id.btnFreshAir && ZoneControl.isZoneMissing(zoneNo)) {
            return;
        }
        handleZoneClick(v, zoneNo);
    }

    /**
     * Used to handle the fresh air button and the aircon power button.
     */
    @Override
    public void onChanged(ViewPowerToggleButton toggleButton) {
        int i = toggleButton.getId();
        switch (i) {
            case R.id.btnFreshAir:
                // Chooses on or off from the stored status, then redraws from whatever status
                // AirconHelper reports afterwards, not from the value just requested.
                if (AirconHelper.getFreshAirStatus().equals(AirconData.FreshAirState.off)) {
                    AirconHelper.setFreshAirStatus(getActivity(), AirconData.FreshAirState.on);
                } else {
                    AirconHelper.setFreshAirStatus(getActivity(), AirconData.FreshAirState.off);
                }
                setFreshAirState(AirconHelper.getFreshAirStatus());
                break;
            case R.id.btnZone10ePlusAirconOn:
                // Flips aircon power to the opposite of the current state, then cancels any
                // countdown running in the timer views.
                AirconHelper.setAirconPower(getActivity(), !AirconHelper.isAirconOn());
                AirconHelper.cancelCountDown(getActivity(), null, timerToggleButton, timerStartButton);
                break;
        }
    }

    /**
     * Dispatches on the id of the clicked view within a zone row. zoneNo is that row's tag and
     * must be non-null here, because the branches unbox it or index arrays with it.
     */
    private void handleZoneClick(View v, Integer zoneNo) {
        switch (v.getId()) {
            case R.id.zonename:
                // select the zone unless it is the my zone
                if (!zoneNo.equals(AirconHelper.getMyZone())) {
                    selectZone(zoneNo);
                }
                break;
            case R.id.warninglayout:
                String message;
                String message2;
                // The code stored by updateZone picks what happens. 4 opens the setup screen
                // instead of a dialog, 1 and 2 build a title and a detail message, and any other
                // value shows nothing. For example, a zone whose last redraw found hasSecondError
                // holds 2 and gets the low battery text.
                if (zoneWarningStates[zoneNo - 1] == 4) {
                    Messages.showMainMessage(getActivity(), "FragmentAirconsSetup", R.anim.slide_out_left);
                    return;
                } else if (zoneWarningStates[zoneNo - 1] == 1) {
                    // The error prefix depends on HardwareDetector.isAaServiceDevice, and the
                    // detail text is appended after it.
                    message2 = HardwareDetector.isAaServiceDevice(getContext()) ? "Error AA89 - " : "Error AA88 - ";
                    message = getResources().getString(R.string.tsTempSensorClash);
                    message2 += getResources().getString(R.string.tsSensorErrorLong);
                } else if (zoneWarningStates[zoneNo - 1] == 2) {
                    message = getResources().getString(R.string.tsLowBatteryWarning);
                    message2 = HardwareDetector.isAaServiceDevice(getContext()) ? "Error AA86 - " : "Error AA85 - ";
                    message2 += getResources().getString(R.string.tsCheckBatteryWarning);
                } else {
                    break;
                }
                // A new dialog is built on each tap and replaces the field, so later dismiss calls
                // act on the newest one.
                warningDialog = new Dialog(v.getContext());
                warningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                warningDialog.setContentView(R.layout.program_clash_dialog_layout);
                Button dialogButton = warningDialog.findViewById(R.id.buttonOK);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View buttonView) {
                        warningDialog.dismiss();
                    }
                });
                WindowManager.LayoutParams wmlp;
                warningDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                wmlp = warningDialog.getWindow().getAttributes();
                TextView warningText = warningDialog.findViewById(R.id.Message);
                warningText.setText(message);
                warningText = warningDialog.findViewById(R.id.renameDescription);
                warningText.setText(message2);
                wmlp.gravity = Gravity.CENTER_HORIZONTAL;
                // The window is made not focusable before show and cleared afterwards. In between,
                // the activity's system UI visibility is copied onto the dialog's decor view, so
                // the dialog takes on the same system UI flags.
                warningDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                warningDialog.show();
                warningDialog.getWindow().getDecorView().setSystemUiVisibility(
                        getActivity().getWindow().getDecorView().getSystemUiVisibility()
                );
                warningDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                // Taps outside the dialog do not close it; it closes through the OK button, the
                // timer or the lifecycle methods.
                warningDialog.setCanceledOnTouchOutside(false);
                warningDialogShown = true;
                // Any timer left from an earlier dialog is cancelled, so only the newest schedule
                // remains.
                if (dialogTimer != null) {
                    dialogTimer.cancel();
                }
                // Kept in a final local so the task can cancel its own timer even if dialogTimer
                // has been replaced by the time it runs.
                final Timer timer = new Timer();
                dialogTimer = timer;
                // Close the dialog automatically after two minutes
                dialogTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs once on the Timer's thread after 120000 ms. The flag check skips
                        // the dismiss when onPause or onResume has already closed the dialog.
                        if (warningDialogShown) {
                            warningDialogShown = false;
                            warningDialog.dismiss();
                        }
                        // The task is one-shot, so cancelling here ends the timer once it has
                        // fired.
                        timer.cancel();
                    }
                }, 120000);
                break;
            case R.id.zoneminus:
                Log.d(logTag, "zoneminus:" + zoneNo);
                // Only select the zone if it is not already open
                if (!ZoneControl.isZoneOpen(zoneNo)) {
                    // select zone
                    selectZone(zoneNo);
                    // Pressing minus on a closed zone only opens it; the target changes only on
                    // later presses while the zone is open.
                    updateZone(zoneNo);
                } else {
                    // For an open zone, the currently displayed text is passed to ZoneControl,
                    // which returns the lowered setting that is then written back to the row.
                    int newTempSetting = ZoneControl.decreaseTarget(getActivity(), zoneNo, zoneTempTexts.get(zoneNo).getText().toString());
                    setZoneSetpointText(zoneNo, newTempSetting);
                }
                break;
            case R.id.zoneplus:
                Log.d(logTag, "zoneplus:" + zoneNo);
                // only select the zone if it is not already open
                if (!ZoneControl.isZoneOpen(zoneNo)) {
                    // select zone
                    selectZone(zoneNo);
                    // Same as minus: a closed zone is opened first, and plus does not change its
                    // target on this press.
                    updateZone(zoneNo);
                } else {
                    // Mirrors the minus branch but asks ZoneControl to raise the target from the
                    // displayed text.
                    int newTempSetting = ZoneControl.increaseTarget(getActivity(), zoneNo, zoneTempTexts.get(zoneNo).getText().toString());
                    setZoneSetpointText(zoneNo, newTempSetting);
                }
                break;
            case R.id.zoneTemp:
                // select zone if it is not open
                if (!ZoneControl.isZoneOpen(zoneNo)) {
                    // select zone
                    selectZone(zoneNo);
                }
                break;
            case R.id.myzone:
                // Zone 0 never becomes the my zone, and nothing changes while AirconHelper reports
                // the my zone out of range. A closed zone is opened through selectZone, which
                // redraws it; an open zone is just redrawn.
                if (zoneNo != 0 && AirconHelper.isMyZoneInRange()) {
                    AirconHelper.setMyZone(getActivity(), zoneNo);
                    if (!ZoneControl.isZoneOpen(zoneNo)) {
                        // select zone
                        selectZone(zoneNo);
                    } else {
                        updateZone(zoneNo);
                    }
                }
                break;
            case R.id.motionsensor:
                // Toggles the zone's mode through ZoneControl, then redraws the row from the
                // updated state, including the motion icon.
                ZoneControl.toggleZoneMode(getActivity(), zoneNo);
                updateZone(zoneNo);
                break;
        }
    }

    /**
     * @param newState The fresh air state to change the button to show.
     */
    private void setFreshAirState(AirconData.FreshAirState newState) {
        // Stores the state first so UpdateReceiver's comparison sees what is drawn. none hides the
        // whole section; off and on show it with button state 0 or 1 and the matching description.
        freshAirState = newState;
        switch (newState) {
            case none:
                freshAirLayout.setVisibility(LinearLayout.GONE);
                break;
            case off:
                freshAirLayout.setVisibility(LinearLayout.VISIBLE);
                freshAirButton.setState(0);
                freshAirDesc.setText(R.string.FreshAirOffdescString);
                break;
            case on:
                freshAirLayout.setVisibility(LinearLayout.VISIBLE);
                freshAirButton.setState(1);
                freshAirDesc.setText(R.string.FreshAirOndescString);
                break;
        }
    }

    /**
     * Wires every widget in the layout to this fragment as its listener and caches it. No zone
     * data is drawn here; that happens in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clear SparseArrays if view is recreated
        zoneLayouts.clear();
        zoneSeparators.clear();
        zoneNameButtons.clear();
        zoneNameTexts.clear();
        zoneTempTexts.clear();
        zonePlusImages.clear();
        zonePlusButtons.clear();
        zoneMinusButtons.clear();
        constantMarks.clear();
        myZoneIcons.clear();
        motionSensorIcons.clear();
        zoneWarningIcons.clear();
        measuredTempTexts.clear();

        View myView = inflater.inflate(R.layout.fragment_zones, container, false);
        airconNameText = myView.findViewById(R.id.txtAirconName);
        // Gets this listener before the rows are bound. bindZoneViews then sets listeners and tags
        // on each row's own zonename view.
        View v = myView.findViewById(R.id.zonename);
        v.setOnClickListener(this);
        // Zone numbers 1 to 10 map to the ten row layouts. Each number becomes the key into every
        // SparseArray and the tag on that row's clickable views.
        bindZoneViews(myView, 1, R.id.zone_1);
        bindZoneViews(myView, 2, R.id.zone_2);
        bindZoneViews(myView, 3, R.id.zone_3);
        bindZoneViews(myView, 4, R.id.zone_4);
        bindZoneViews(myView, 5, R.id.zone_5);
        bindZoneViews(myView, 6, R.id.zone_6);
        bindZoneViews(myView, 7, R.id.zone_7);
        bindZoneViews(myView, 8, R.id.zone_8);
        bindZoneViews(myView, 9, R.id.zone_9);
        bindZoneViews(myView, 10, R.id.zone_10);

        freshAirLayout = myView.findViewById(R.id.layoutFreshAir);
        freshAirButton = freshAirLayout.findViewById(R.id.btnFreshAir);
        // The fresh air button is drawn in vent mode and reports changes through onChanged rather
        // than onClick.
        freshAirButton.setMode(AcMode.vent);
        freshAirButton.setOnChangeListener(this);
        freshAirDesc = freshAirLayout.findViewById(R.id.txtFreshAirDesc);
        // This button's change listener is attached later in updatePowerControls, and only when
        // its section is shown.
        zone10PowerButton = myView.findViewById(R.id.btnZone10ePlusAirconOn);
        zone10PowerLayout = myView.findViewById(R.id.layoutPowerControlZone10ePlus);
        timerStartButton = myView.findViewById(R.id.btnMyStartTimerZone10ePlus);
        timerStartButton.setOnClickListener(this);
        timerToggleButton = myView.findViewById(R.id.btnMyToggleTimerZone10ePlus);
        timerToggleButton.setOnClickListener(this);
        Button myButton = myView.findViewById(R.id.btnMyTimerOffZone10ePlus);
        myButton.setOnClickListener(this);
        activeWarningText = myView.findViewById(R.id.txtActiveWarning);
        activeWarningText.setOnClickListener(this);
        warningIcon = myView.findViewById(R.id.warningExclamation);
        // Made clickable so that taps reach onClick, which opens setup only while a system error
        // is reported.
        warningIcon.setClickable(true);
        warningIcon.setOnClickListener(this);
        return myView;
    }

    /**
     * Looks up each widget inside one row layout by ids shared by all rows, so rows are told apart
     * only by the tag and the array key. append suits keys that grow, as the calls for zones 1 to
     * 10 do.
     */
    private void bindZoneViews(View parentView, int zone, int id) {
        LinearLayout zoneLayout = parentView.findViewById(id);
        zoneLayouts.append(zone, zoneLayout);
        LinearLayout zoneNameButton = zoneLayout.findViewById(R.id.zonename);
        zoneNameButton.setTag(zone);
        zoneNameButton.setOnClickListener(this);
        zoneNameButtons.append(zone, zoneNameButton);
        TextView txtZoneName = zoneLayout.findViewById(R.id.zonenametxt);
        zoneNameTexts.append(zone, txtZoneName);
        TextView zoneTemp = zoneLayout.findViewById(R.id.zoneTemp);
        zoneTemp.setOnClickListener(this);
        zoneTemp.setTag(zone);
        zoneTempTexts.append(zone, zoneTemp);
        TextView measuredTemp = zoneLayout.findViewById(R.id.measuredTemp);
        measuredTemp.setOnClickListener(this);
        measuredTemp.setTag(zone);
        measuredTempTexts.append(zone, measuredTemp);
        LinearLayout zoneMinusButton = zoneLayout.findViewById(R.id.zoneminus);
        zoneMinusButton.setTag(zone);
        zoneMinusButton.setOnClickListener(this);
        zoneMinusButtons.append(zone, zoneMinusButton);
        ImageView zoneMinus = zoneLayout.findViewById(R.id.zoneminustxt);
        zoneMinusImages.append(zone, zoneMinus);
        LinearLayout zonePlusButton = zoneLayout.findViewById(R.id.zoneplus);
        zonePlusButton.setTag(zone);
        zonePlusButton.setOnClickListener(this);
        zonePlusButtons.append(zone, zonePlusButton);
        ImageView zonePlus = zoneLayout.findViewById(R.id.zoneplustxt);
        zonePlusImages.append(zone, zonePlus);
        View separator = zoneLayout.findViewById(R.id.zoneseparator);
        separator.setTag(zone);
        zoneSeparators.append(zone, separator);
        TextView constTxt = zoneLayout.findViewById(R.id.txtConstantMark);
        constantMarks.append(zone, constTxt);
        ImageView warningIcon = zoneLayout.findViewById(R.id.warninglayout);
        warningIcon.setTag(zone);
        warningIcon.setOnClickListener(this);
        zoneWarningIcons.append(zone, warningIcon);
        ImageView motionIcon = zoneLayout.findViewById(R.id.motionsensor);
        motionIcon.setTag(zone);
        motionIcon.setOnClickListener(this);
        // Motion icons start hidden; updateZone shows them only when the package-name check
        // passes.
        motionIcon.setVisibility(View.GONE);
        motionSensorIcons.append(zone, motionIcon);
        ImageView myZone = zoneLayout.findViewById(R.id.myzone);
        myZone.setTag(zone);
        myZone.setOnClickListener(this);
        myZoneIcons.append(zone, myZone);
    }

    /**
     * Closes any warning dialog still open, registers the receiver for the three update actions,
     * and then redraws the whole screen from current state.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (warningDialogShown) {
            warningDialogShown = false;
            warningDialog.dismiss();
        }
        // UpdateReceiver switches on these same three action strings.
        IntentFilter intentFilter = new IntentFilter("com.renrilin.advantage.systemDataUpdate");
        intentFilter.addAction("com.renrilin.advantage.zoneDataUpdate");
        intentFilter.addAction("com.renrilin.advantage.numberOfAirconsUpdate");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, intentFilter);

        // Runs first so that the redraw calls below read state after it.
        AirconHelper.ensureSelectedAircon();
        updatePowerControls();
        initZoneButtons();
        // sets the button to the correct state (on or off)
        setPowerButtonState(AirconHelper.isAirconOn(), zone10PowerButton);
        AirconHelper.showCountDown(null, timerToggleButton, timerStartButton);
        // Restarts the blink if updatePowerControls left the icon visible, since onPause clears
        // the animation.
        if (warningIcon.getVisibility() == View.VISIBLE) {
            blinkAnimation.setDuration(1000);
            blinkAnimation.setRepeatMode(Animation.REVERSE);
            blinkAnimation.setRepeatCount(Animation.INFINITE);
            warningIcon.startAnimation(blinkAnimation);
        }
    }

    /**
     * Under the MasterStore class lock, the power section is shown only when
     * AirconHelper.isZone10WithoutUnitType26 holds for the current aircon. Inside that section, a
     * system error decides whether the warning text and blinking icon appear. When the section is
     * hidden, the warning views keep their last state.
     */
    private void updatePowerControls() {
        synchronized (MasterStore.class) {
            if (AirconHelper.isZone10WithoutUnitType26(MasterStore.getInstance().getCurrentAircon())) {
                zone10PowerLayout.setVisibility(View.VISIBLE);
                zone10PowerButton.setOnChangeListener(this);
                if (AirconHelper.hasSystemError()) {
                    activeWarningText.setVisibility(View.VISIBLE);
                    warningIcon.setVisibility(View.VISIBLE);
                    // The hasStarted check keeps repeated system updates from restarting an
                    // animation that has already started.
                    if (!blinkAnimation.hasStarted()) {
                        blinkAnimation.setDuration(1000);
                        blinkAnimation.setRepeatMode(Animation.REVERSE);
                        blinkAnimation.setRepeatCount(Animation.INFINITE);
                        warningIcon.startAnimation(blinkAnimation);
                    }
                } else {
                    activeWarningText.setVisibility(View.INVISIBLE);
                    warningIcon.setVisibility(View.INVISIBLE);
                    warningIcon.clearAnimation();
                }
            } else {
                zone10PowerLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        // Mirrors onResume: closes the dialog, stops broadcast updates and stops the blink, so
        // nothing drives the views while the fragment is paused.
        super.onPause();
        if (warningDialogShown) {
            warningDialogShown = false;
            warningDialog.dismiss();
        }

        // Any IllegalArgumentException thrown while unregistering is logged rather than thrown on.
        try {
            // Unregister since the activity is no longer visible
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        } catch (IllegalArgumentException e) {
            Messages.logError(e);
        }
        warningIcon.clearAnimation();
    }

    /**
     * Sets the buttons to their correct state, also updates some boolean values
     */
    private void initZoneButtons() {
        Log.d(logTag, "DBG initZoneButtons");
        synchronized (MasterStore.class) {
            // Read under the same MasterStore class lock as updatePowerControls. The name row gets
            // full button height and the aircon name only when there is more than one aircon and
            // Messages.isSupportedZone is false; otherwise it shrinks to the shadow padding height
            // with empty text.
            if (MasterStore.getInstance().masterData.aircons.size() > 1 && !Messages.isSupportedZone()) {
                airconNameText.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.button_height);
                airconNameText.setText(AirconHelper.getAirconName());

            } else {
                airconNameText.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.button_shadow_padding);
                airconNameText.setText("");
            }
        }
        // Rows are redrawn before zoneCount and zone10ePlusAvailable are recorded, and those two
        // recorded values are what UpdateReceiver later compares against.
        updateZoneVisibility();

        zoneCount = AirconHelper.getNoOfZones();
        // Show the correct state of fresh air
        setFreshAirState(AirconHelper.getFreshAirStatus());
        zone10ePlusAvailable = AirconHelper.getShowMeasuredTemp();
    }

    /**
     * Rows up to the reported zone count are shown and redrawn; the rest are removed with GONE.
     * For example, with 6 zones rows 1 to 6 are redrawn and rows 7 to 10 collapse, and a count
     * above 10 still shows only the ten rows.
     */
    private void updateZoneVisibility() {
        Integer noZones = AirconHelper.getNoOfZones();
        for (int i = 1; i <= 10; i++) {
            if (i <= noZones) {
                zoneLayouts.get(i).setVisibility(View.VISIBLE);
                updateZone(i);
            } else {
                zoneLayouts.get(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps the boolean to toggle state 1 for on and 0 for off, the same encoding setFreshAirState
     * uses.
     */
    private void setPowerButtonState(boolean isOn, ViewPowerToggleButton powerButton) {
        if (isOn) {
            // Set image to on
            powerButton.setState(1);
        } else {
            // Set image to off
            powerButton.setState(0);
        }
    }

    /**
     * Sets the zone temp text
     *
     * @param zone        - Zone number to update
     * @param newSetPoint - New temperature setting for the zone
     */
    private void setZoneSetpointText(int zone, int newSetPoint) {
        // Check zone type as it can either be an temp or damper percentage
        String tempText = "";
        // Zone type 2 shows the number with the degree unit. Other types show a percentage, and a
        // stored zone value of 0 is shown as 5% whatever newSetPoint is. For example, a
        // non-temperature zone with stored value 30 and newSetPoint 35 shows 35 with the percent
        // string.
        if (ZoneControl.getZoneType(zone).equals(2)) {// temperature zone
            tempText = Integer.toString(newSetPoint) + getResources().getString(R.string.setToTempUnitDegree);
        } else if (ZoneControl.getZoneValue(zone).equals(0)) {
            tempText = Integer.toString(5) + getResources().getString(R.string.percentString);
        } else {
            tempText = Integer.toString(newSetPoint) + getResources().getString(R.string.percentString);
        }
        zoneTempTexts.get(zone).setText(tempText);
    }

    /**
     * Only used for temperature zones, where updateZone rounds the measured reading before passing
     * it in.
     */
    private void setMeasuredTempText(int zone, int newMeasuredTemp) {
        String tempText = Integer.toString(newMeasuredTemp) + getResources().getString(R.string.setToTempUnitDegree);
        measuredTempTexts.get(zone).setText(tempText);
    }

    /**
     * Updates a particular zone
     *
     * @param zone - number of zone to update
     */
    private void updateZone(int zone) {
        Log.d(logTag, "DBG updateZone " + zone);

        // Missing zones are left untouched. For a present zone, zoneNum becomes the total zone
        // count, which is used below to recognise the last row.
        boolean zoneIsMissing = true;
        Integer zoneNum = 0;

        // Check if the zone is missing
        if (!ZoneControl.isZoneMissing(zone)) {
            zoneNum = AirconHelper.getNoOfZones();
            zoneIsMissing = false;
        }

        // Only update zones that are present
        if (!zoneIsMissing) {
            zoneNameTexts.get(zone).setText(ZoneControl.getZoneName(zone));

            // Show the separator, the last zone's separator depends on the fresh air state
            if (zone < zoneNum) {
                zoneSeparators.get(zone).setVisibility(View.VISIBLE);
            } else {
                setZoneSeparatorVisible(zone);
            }

            // Check if the zone is the my zone
            boolean isMyZone = false;
            if (AirconHelper.isMyZoneInRange()) {
                if (AirconHelper.getMyZone().equals(zone)) {
                    isMyZone = true;
                    // When the my zone is this zone but differs from selectedZone, selectedZone
                    // follows it and the previously recorded zone is redrawn so it loses the my
                    // zone look. That inner call does not recurse again, because the previous zone
                    // is no longer the my zone.
                    if (!AirconHelper.getMyZone().equals(selectedZone)) {
                        int previousZone = selectedZone;
                        selectedZone = AirconHelper.getMyZone();
                        // Update the previous selected zone incase it has changed
                        if(previousZone != 0) {
                            updateZone(previousZone);
                        }
                    }
                }
            }

            // The checks run in priority order. AirconHelper.hasZoneOneError does not depend on
            // the zone, so while it holds every row gets code 4 and any per-zone error is masked.
            if (AirconHelper.hasZoneOneError()) {
                zoneWarningIcons.get(zone).setVisibility(View.VISIBLE);
                zoneWarningStates[zone - 1] = 4;
            } else if (ZoneControl.hasError(zone)) {
                zoneWarningIcons.get(zone).setVisibility(View.VISIBLE);
                zoneWarningStates[zone - 1] = 1;
            } else if (ZoneControl.hasSecondError(zone)) {// shown as a low battery warning
                zoneWarningIcons.get(zone).setVisibility(View.VISIBLE);
                zoneWarningStates[zone - 1] = 2;
            } else {// no warning
                zoneWarningStates[zone - 1] = 0;
                zoneWarningIcons.get(zone).setVisibility(View.INVISIBLE);
            }

            // Update measured temperature visibility if it is not set based on if it should be shown or not
            if (AirconHelper.getShowMeasuredTemp() && ZoneControl.getZoneType(zone).equals(2)) {
                measuredTempTexts.get(zone).setVisibility(View.VISIBLE);
            } else {
                measuredTempTexts.get(zone).setVisibility(View.INVISIBLE);
            }

            if (ZoneControl.getZoneType(zone).equals(2)) {
                // Update myzone visibility to either disabled or enabled
                if (AirconHelper.isMyZoneInRange()) {
                    if (isMyZone) {
                        myZoneIcons.get(zone).setImageResource(R.drawable.myzoneenabled);
                        measuredTempTexts.get(zone).setTextColor(getResources().getColor(R.color.darkgrey));
                    } else {
                        myZoneIcons.get(zone).setImageResource(R.drawable.myzonedisabled);
                        measuredTempTexts.get(zone).setTextColor(getResources().getColor(R.color.lightgrey));
                    }
                    myZoneIcons.get(zone).setVisibility(View.VISIBLE);
                } else if (AirconHelper.getShowMeasuredTemp()) {
                    myZoneIcons.get(zone).setImageResource(R.drawable.myzonedisabled);
                    myZoneIcons.get(zone).setVisibility(View.VISIBLE);
                    measuredTempTexts.get(zone).setTextColor(getResources().getColor(R.color.lightgrey));
                } else {
                    myZoneIcons.get(zone).setVisibility(View.INVISIBLE);
                }
                // Update measured temp value setting
                int displayTemp = Float.valueOf(ZoneControl.getMeasuredTemp(zone) + 0.5f).intValue();
                setMeasuredTempText(zone, displayTemp);
            } else {
                // Remove myzone icon
                myZoneIcons.get(zone).setVisibility(View.INVISIBLE);
            }

            // Show the zone as closed unless it is open or it is the my zone
            if (!ZoneControl.isZoneOpen(zone) && !isMyZone) {
                zoneNameButtons.get(zone).setBackgroundResource(R.drawable.left_button);
                zoneNameTexts.get(zone).setTextColor(getResources().getColor(R.color.darkgrey));
                zoneMinusButtons.get(zone).setVisibility(View.GONE);
                zonePlusImages.get(zone).setVisibility(View.INVISIBLE);
                zoneTempTexts.get(zone).setText(getResources().getString(R.string.offString));
            } else {// the zone is open or it is the my zone
                zoneNameButtons.get(zone).setBackgroundResource(R.drawable.left_blue_button_pressed_with_shadow);
                zoneNameTexts.get(zone).setTextColor(getResources().getColor(R.color.zones_main_text));
                String setPointText;
                // Same text rules as setZoneSetpointText, but read from stored state: the set
                // temperature for type 2, otherwise the zone value, with 0 shown as 5%.
                if (ZoneControl.getZoneType(zone).equals(2)) {
                    setPointText = Integer.toString(ZoneControl.getSetTemp(zone)) + getResources().getString(R.string.setToTempUnitDegree);
                } else if (ZoneControl.getZoneValue(zone).equals(0)) {
                    setPointText = Integer.toString(5) + getResources().getString(R.string.percentString);
                } else {
                    setPointText = Integer.toString(ZoneControl.getZoneValue(zone)) + getResources().getString(R.string.percentString);
                }
                zoneTempTexts.get(zone).setText(setPointText);

                zonePlusButtons.get(zone).setVisibility(View.VISIBLE);
                zoneMinusButtons.get(zone).setVisibility(View.VISIBLE);
                zonePlusImages.get(zone).setVisibility(View.VISIBLE);
                zoneMinusButtons.get(zone).setBackgroundResource(R.drawable.middle_button);
                zonePlusButtons.get(zone).setBackgroundResource(R.drawable.right_button);
            }

            // The constant mark follows ZoneControl.isZoneOpen alone: white when open, dark grey
            // otherwise.
            if (AirconHelper.isZoneConstant(zone)) {
                if (ZoneControl.isZoneOpen(zone)) {
                    constantMarks.get(zone).setTextColor(getResources().getColor(R.color.white));
                } else {
                    constantMarks.get(zone).setTextColor(getResources().getColor(R.color.darkgrey));
                }
                constantMarks.get(zone).setVisibility(View.VISIBLE);
            } else {
                constantMarks.get(zone).setVisibility(View.INVISIBLE);
            }

            ImageView motionSensorView = motionSensorIcons.get(zone);
            // Only show on applicable applicable zones
            if (ActivityMain.packageName.get().contains("myair5") || ActivityMain.packageName.get().contains("myair4")) {
                if (ZoneControl.getZoneType(zone).equals(2) && !ZoneControl.getMotionConfig(zone).equals(0)) {
                    if (motionSensorView.getVisibility() != View.VISIBLE) {
                        motionSensorView.setVisibility(View.VISIBLE);
                    }
                    if (!ZoneControl.getMotionConfig(zone).equals(1)) {
                        motionSensorView.setImageResource(R.drawable.motionenabled);
                    } else {
                        motionSensorView.setImageResource(R.drawable.motiondisabled);
                    }
                } else {
                    if (motionSensorView.getVisibility() != View.INVISIBLE) {
                        motionSensorView.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                motionSensorView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @param zoneNum The zone number to select
     */
    private void selectZone(Integer zoneNum) {
        // select zone
        ZoneControl.toggleZone(getContext(), zoneNum);
        // The row is redrawn right after ZoneControl.toggleZone, so the display reflects the
        // result of that call.
        updateZone(zoneNum);
    }

    /**
     * Shows the zone separator only when fresh air is available
     */
    private void setZoneSeparatorVisible(Integer zone) {
        // Called for the last present zone. Any fresh air state other than none counts, so both on
        // and off show the separator.
        if (!AirconHelper.getFreshAirStatus().equals(AirconData.FreshAirState.none)) {
            zoneSeparators.get(zone).setVisibility(View.VISIBLE);
        } else {
            zoneSeparators.get(zone).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Receives data update broadcasts and refreshes the zone views
     */
    private static class UpdateReceiver extends BroadcastReceiver {
        /**
         * Weak, so a registered receiver does not keep the fragment alive. Once the reference is
         * cleared, broadcasts are ignored.
         */
        private WeakReference<ZonesFragment> fragmentRef;

        public UpdateReceiver(ZonesFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ZonesFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            String action = intent.getAction();
            // Verify that the action actually isn't null
            if (action != null) {
                // Each action redraws a different amount. A change in the number of aircons
                // rebuilds everything. A system update rebuilds only when the zone count or the
                // measured temperature setting changed, and otherwise refreshes the my zone row,
                // fresh air, power and timer. A zone update redraws one row.
                switch (action) {
                    case "com.renrilin.advantage.numberOfAirconsUpdate":
                        fragment.initZoneButtons();
                        break;
                    case "com.renrilin.advantage.systemDataUpdate":
                        Log.d(logTag, "systemData changed - updating");
                        // zoneCount is compared with the current count; for example, going from 6
                        // to 8 zones calls initZoneButtons, which shows and draws rows 7 and 8.
                        if (zoneCount != AirconHelper.getNoOfZones() || fragment.zone10ePlusAvailable != AirconHelper.getShowMeasuredTemp()) {
                            fragment.initZoneButtons();
                        }
                        // If the my zone moved, its new row is redrawn, and updateZone also
                        // redraws the old one. If the my zone was cleared to 0, the old selected
                        // row is redrawn while it is still in range, so it loses the my zone look.
                        if (!AirconHelper.getMyZone().equals(fragment.selectedZone)) {
                            if (!AirconHelper.getMyZone().equals(0)) {
                                fragment.updateZone(AirconHelper.getMyZone());
                            } else if (fragment.selectedZone > 0 && fragment.selectedZone <= AirconHelper.getNoOfZones()) {
                                fragment.updateZone(fragment.selectedZone);
                            }
                        }
                        // If the fresh air status has changed, update the fresh air state
                        if (!AirconHelper.getFreshAirStatus().equals(fragment.freshAirState)) {
                            fragment.setFreshAirState(AirconHelper.getFreshAirStatus());
                            // Only the last row's separator depends on fresh air, so it is the
                            // only separator refreshed here.
                            fragment.setZoneSeparatorVisible(AirconHelper.getNoOfZones());
                        }
                        fragment.setPowerButtonState(AirconHelper.isAirconOn(), fragment.zone10PowerButton);
                        AirconHelper.showCountDown(null, fragment.timerToggleButton, fragment.timerStartButton);
                        fragment.updatePowerControls();
                        break;
                    case "com.renrilin.advantage.zoneDataUpdate":
                        Log.d(logTag, "DBG zoneData changed - updating");
                        // Rows are keyed 1 to 10, so a missing extra (defaulting to 0) or a number
                        // above 10 is ignored.
                        Integer num = intent.getIntExtra("zoneNumber", 0);
                        if (num > 0 && num <= 10) {
                            fragment.updateZone(num);
                        }
                        break;
                }
            } else {
                Log.d(logTag, "Warning null intent.getAction");
            }
        }
    }

}
