/*
 * Lets the user rename each zone in turn and pair a wireless sensor with the zone being edited, or
 * unpair it. The zone being edited is read from MasterStore.pendingCount, and every read or write
 * of the store is done while holding a lock on MasterStore.class. Tapping the pair button sets
 * awaitingSensorPairing. A local broadcast carrying airconUid and sensorUid then reaches
 * SensorPairingReceiver, which stores the pending values and either calls completePairing or first
 * asks through the already-paired dialog. The receiver is registered in onResume and unregistered
 * in onPause, and onPause also saves the typed name.
 */
package com.renrilin.advantage.aircon;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.BaseAirFragment;
import com.renrilin.advantage.EmojiEditTextBackKeyIntercept;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.data.AirconData;
import com.renrilin.advantage.data.ZoneData;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

import java.lang.ref.WeakReference;

/**
 * Acts as its own listener for clicks, touches, editor actions and the IME back key. onClick
 * therefore dispatches by view id across the layout and both dialogs, whose buttons are wired to
 * this fragment when each dialog is built.
 */
public class ZoneSensorPairingFragment extends BaseAirFragment
        implements View.OnClickListener,
        View.OnTouchListener,
        TextView.OnEditorActionListener,
        EmojiEditTextBackKeyIntercept.OnImeBackKeyPressListener {
    private static final String TAG = "ZoneSensorPairingFragment";

    /**
     * Number of the zone being edited. It is copied from MasterStore.pendingCount in onResume and
     * advanced by the Next button. It stays null until onResume finds a pending count.
     */
    private Integer zoneNumber;
    private EmojiEditTextBackKeyIntercept zoneNameEdit;
    private Button saveTopButton;
    private Button saveBottomButton;
    private Button sensorPairButton;
    private Dialog unpairDialog;
    private TextView pairingStatusText;
    private TextView pairingInstructionText;
    private TextView pairingInstruction2Text;
    private TextView pairingHintText;
    private ImageView pairedSuccessImage;
    private ImageView rfwsSensorImage;
    private Button nextButton;
    private ImageView sensorPressStatusImage;
    private ImageView sensorPairingStatusImage;
    /**
     * Set by updateSensorUi from whether the zone has a non-empty sensorUid. It decides whether
     * the pair button opens the unpair dialog or starts waiting for a sensor.
     */
    private Boolean sensorPaired = false;
    /**
     * True from the pair tap until the first matching pairing broadcast, Next, or the
     * already-paired dialog's No button. onResume clears it so a broadcast after returning does
     * not pair.
     */
    private Boolean awaitingSensorPairing = false;
    /**
     * Holds this fragment only weakly; the same instance is registered and unregistered, so
     * unregisterReceiver in onPause matches the registration in onResume.
     */
    private final SensorPairingReceiver sensorPairingReceiver = new SensorPairingReceiver(this);
    /**
     * Hides sensorPressStatusImage when run. It is posted on the main handler with a 3000 ms delay
     * after a sensor press is shown.
     */
    private ImageBlinkTask imageBlinker;
    private Dialog alreadyPairedDialog;
    /**
     * The pending values are filled by the receiver before it branches, so the already-paired
     * dialog's Yes button can finish pairing later with the same values.
     */
    private String pendingSensorUid;
    private String pendingAirconUid;
    private Integer pendingSensorMajorRev;
    private TextView greenDotHint1Text;
    private TextView greenDotHint2Text;
    private TextView greenDotHint3Text;
    private ImageView greenDotIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_single_zone_rename_and_pair, container, false);
        rootView.findViewById(R.id.btnBack).setOnClickListener(this);
        zoneNameEdit = rootView.findViewById(R.id.zoneNameEditView);
        zoneNameEdit.setOnEditorActionListener(this);
        zoneNameEdit.setOnTouchListener(this);
        zoneNameEdit.setOnImeBackKeyPressListener(this);
        zoneNameEdit.setOnClickListener(this);

        saveTopButton = rootView.findViewById(R.id.btnSaveTop);
        saveTopButton.setOnClickListener(this);
        saveBottomButton = rootView.findViewById(R.id.btnSaveBottom);
        saveBottomButton.setOnClickListener(this);
        sensorPairButton = rootView.findViewById(R.id.zoneSensorPairButton);
        sensorPairButton.setOnClickListener(this);
        pairingStatusText = rootView.findViewById(R.id.txtPairingStatus);
        pairingInstructionText = rootView.findViewById(R.id.txtPairingInstruction);
        pairingInstruction2Text = rootView.findViewById(R.id.txtPairingInstruction2);
        pairedSuccessImage = rootView.findViewById(R.id.imgPairingSuccess);
        rfwsSensorImage = rootView.findViewById(R.id.imgRfwsSensor);
        nextButton = rootView.findViewById(R.id.btnNext);
        nextButton.setOnClickListener(this);
        sensorPressStatusImage = rootView.findViewById(R.id.sensorPairButtonPressStatusImage);
        sensorPairingStatusImage = rootView.findViewById(R.id.sensorPairingStatusImage);
        // One task per created view. removeCallbacks later depends on posting this same instance.
        imageBlinker = new ImageBlinkTask(sensorPressStatusImage);

        pairingHintText = rootView.findViewById(R.id.txtPairUnpairHint);
        greenDotHint1Text = rootView.findViewById(R.id.txtGreenDotHint1);
        greenDotHint2Text = rootView.findViewById(R.id.txtGreenDotHint2);
        greenDotHint3Text = rootView.findViewById(R.id.txtGreenDotHint3);
        greenDotIcon = rootView.findViewById(R.id.greenDotIcon);

        // show pair button only for AA service devices
        if (!HardwareDetector.isAaServiceDevice(getContext()) || !AirconHelper.isNewCbFirmware()) {
            sensorPairButton.setVisibility(View.INVISIBLE);
            sensorPairingStatusImage.setVisibility(View.INVISIBLE);
            pairingStatusText.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Fills the name editor from the zone. When the name still equals defaultZoneName(), it
     * enables select-all on focus, shows the keyboard and moves Save to the top so the user can
     * type over the default. Otherwise it only takes focus.
     */
    private void bindZone(ZoneData zone) {
        zoneNameEdit.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        zoneNameEdit.setText(zone.name);
        // Puts the cursor after the last character of the name.
        zoneNameEdit.setSelection(zone.name.length());
        zoneNameEdit.setSelectAllOnFocus(false);
        if (zone.name.equals(zone.defaultZoneName())) {
            zoneNameEdit.setFocusable(true);
            zoneNameEdit.setFocusableInTouchMode(true);
            zoneNameEdit.setSelectAllOnFocus(true);
            zoneNameEdit.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(zoneNameEdit, InputMethodManager.SHOW_IMPLICIT);
            saveBottomButton.setVisibility(View.INVISIBLE);
            saveTopButton.setVisibility(View.VISIBLE);
            // Focus is dropped and requested again so the editor gains focus anew after select-all
            // on focus has been enabled, since it may already hold focus from the earlier request.
            zoneNameEdit.clearFocus();
            zoneNameEdit.requestFocus();
        } else {
            zoneNameEdit.requestFocus();
        }

        // Unlike updateSensorUi, this check does not test the firmware; the status image depends
        // only on a non-empty sensorUid and the device check.
        if (zone.sensorUid != null && !zone.sensorUid.isEmpty() && HardwareDetector.isAaServiceDevice(getContext())) {
            sensorPairingStatusImage.setVisibility(View.VISIBLE);
        } else {
            sensorPairingStatusImage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        awaitingSensorPairing = false;
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            // When pendingCount is null, no zone is bound and the views keep their inflated state.
            zoneNumber = store.pendingCount;
            if (zoneNumber != null) {
                AirconData aircon = store.getCurrentAircon();
                ZoneData zone = aircon.zones.get(ZoneData.getZoneKey(zoneNumber));
                bindZone(zone);
                updateSensorUi(zone);

                // On the last zone Next is hidden; for example, with 4 zones, zone 4 hides it.
                if (zoneNumber.equals(AirconHelper.getNoOfZones())) {
                    nextButton.setVisibility(View.INVISIBLE);
                }
            }
        }

        // Three actions are listened for, but only the pairing action changes anything; the other
        // two are just logged by the receiver.
        IntentFilter intentFilter = new IntentFilter("com.renrilin.advantage.systemDataUpdate");
        intentFilter.addAction("com.renrilin.advantage.zoneDataUpdate");
        intentFilter.addAction("com.renrilin.advantage.zoneSensorPairingMessageReceived");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(sensorPairingReceiver, intentFilter);
        Window window = getActivity().getWindow();
        // Keeps the layout fixed while the keyboard is open on this screen. onPause restores
        // ADJUST_RESIZE.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    /**
     * Resets the hint, status and green-dot views, then picks the button label and hint by paired
     * state and screen orientation. It records the result in sensorPaired. When the device or
     * firmware check fails, only the hint is hidden.
     */
    private void updateSensorUi(ZoneData zone) {
        if (HardwareDetector.isAaServiceDevice(getContext()) && AirconHelper.isNewCbFirmware()) {
            Resources resources = getResources();
            Configuration config = resources.getConfiguration();
            int orientation = config.orientation;

            pairingHintText.setVisibility(View.VISIBLE);
            pairingStatusText.setVisibility(View.GONE);
            pairedSuccessImage.setVisibility(View.GONE);
            greenDotHint1Text.setVisibility(View.INVISIBLE);
            greenDotHint2Text.setVisibility(View.INVISIBLE);
            greenDotHint3Text.setVisibility(View.INVISIBLE);
            greenDotIcon.setVisibility(View.INVISIBLE);

            if (zone.sensorUid != null && !zone.sensorUid.isEmpty()) {
                // sensor paired
                sensorPairButton.setText(R.string.zone_sensor_forget_sensor_string);
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    pairingHintText.setText(R.string.zone_sensor_pairing_hint_unpair_portrait);
                } else {
                    pairingHintText.setText(R.string.zone_sensor_pairing_hint_unpair);
                }
                sensorPairingStatusImage.setVisibility(View.VISIBLE);
                sensorPaired = true;
            } else {
                // no sensor paired
                sensorPairButton.setText(R.string.zone_sensor_pair_sensor_string);
                // When zone.type equals 2, the pair button is dimmed to 0.3 and disabled, and the
                // hint shows the wired-sensor string instead of the pairing hint.
                if (zone.type.equals(2)) {
                    sensorPairButton.setEnabled(false);
                    sensorPairButton.setAlpha(0.3f);
                    pairingHintText.setText(R.string.zone_sensor_pairing_status_wired_sensor_detected_string);
                } else {
                    sensorPairButton.setEnabled(true);
                    sensorPairButton.setAlpha(1.0f);
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        pairingHintText.setText(R.string.zone_sensor_pairing_hint_pair_portrait);
                    } else {
                        pairingHintText.setText(R.string.zone_sensor_pairing_hint_pair);
                    }
                }

                sensorPairingStatusImage.setVisibility(View.INVISIBLE);
                sensorPaired = false;
            }
        } else {
            // show nothing at all
            pairingHintText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Runs on every pause, so leaving the screen by any route writes a non-blank name to the
        // store.
        saveZoneName();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is caught and logged.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(sensorPairingReceiver);
        } catch (IllegalArgumentException e) {
            Messages.logError(e);
        }

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(zoneNameEdit.getWindowToken(), 0);
        Window window = getActivity().getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onBackKeyPressed() {
        endNameEditing();
    }

    /**
     * Moves Save back to the bottom and hides the keyboard. It neither saves the name nor clears
     * focus.
     */
    void endNameEditing() {
        saveTopButton.setVisibility(View.INVISIBLE);
        saveBottomButton.setVisibility(View.VISIBLE);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(zoneNameEdit.getWindowToken(), 0);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // A touch-down moves Save to the top. Returning false lets the EditText still handle the
        // touch for focus and cursor placement.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            saveBottomButton.setVisibility(View.INVISIBLE);
            saveTopButton.setVisibility(View.VISIBLE);
            return false;
        }
        return false;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            endNameEditing();
        }
        // Returns false so the default editor-action handling still runs after Done ends editing.
        return false;
    }

    /**
     * The disabled alpha here is 0.35, while updateSensorUi dims a zone with type 2 to 0.3.
     */
    private void setPairButtonEnabled(boolean enable) {
        if (enable) {
            sensorPairButton.setAlpha(1.0f);
            sensorPairButton.setEnabled(true);
        } else {
            sensorPairButton.setAlpha(0.35f);
            sensorPairButton.setEnabled(false);
        }
    }

    private void saveZoneName() {
        String newName = zoneNameEdit.getText().toString();
        // Whitespace-only names are not stored; for example, "  " trims to length 0, so the zone
        // keeps its previous name.
        if (newName.trim().length() != 0 && !newName.isEmpty()) {
            synchronized (MasterStore.class) {
                MasterStore store = MasterStore.getInstance();
                store.setZoneName(getContext(), zoneNumber, newName);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // These three cases do not call saveZoneName themselves; the name is written when onPause
        // runs.
        switch (view.getId()) {
            case R.id.btnBack:
            case R.id.btnSaveTop:
            case R.id.btnSaveBottom:
                Messages.showMainMessage(getActivity(), "FragmentZoneSetup", 0);
                break;
            case R.id.zoneSensorPairButton:
                // A paired zone asks for confirmation before unpairing. Otherwise the fragment
                // enters waiting mode, with Pair and Next disabled until a pairing broadcast
                // completes, or the already-paired dialog's No restores them.
                if (sensorPaired) {
                    // unpair sensor
                    showUnpairDialog();
                } else {
                    endNameEditing();
                    setPairButtonEnabled(false);
                    pairingInstructionText.setVisibility(View.VISIBLE);
                    pairingInstruction2Text.setVisibility(View.VISIBLE);
                    rfwsSensorImage.setVisibility(View.VISIBLE);
                    awaitingSensorPairing = true;
                    nextButton.setEnabled(false);
                    nextButton.setAlpha(0.35f);
                }
                break;
            // Cancels any wait and saves the current name before advancing. It writes the new
            // number to pendingCount so a later resume returns to it. For example, at zone 2 of 4
            // it saves zone 2, binds zone 3 and keeps Next visible; at zone 3 it binds zone 4 and
            // hides Next.
            case R.id.btnNext:
                awaitingSensorPairing = false;
                pairingInstructionText.setVisibility(View.INVISIBLE);
                pairingInstruction2Text.setVisibility(View.INVISIBLE);
                rfwsSensorImage.setVisibility(View.INVISIBLE);
                setPairButtonEnabled(true);

                zoneNameEdit.requestFocus();
                endNameEditing();
                // At the last zone there is no next zone, so the user goes back to the zone setup
                // screen instead.
                if (zoneNumber + 1 <= AirconHelper.getNoOfZones()) {
                    saveZoneName();
                    zoneNumber++;

                    synchronized (MasterStore.class) {
                        MasterStore store = MasterStore.getInstance();
                        store.pendingCount = zoneNumber;
                        AirconData aircon = store.getCurrentAircon();

                        ZoneData zone = aircon.zones.get(ZoneData.getZoneKey(zoneNumber));
                        bindZone(zone);
                        updateSensorUi(zone);
                        if (zoneNumber.equals(AirconHelper.getNoOfZones())) {
                            nextButton.setVisibility(View.INVISIBLE);
                        } else {
                            nextButton.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    Messages.showMainMessage(getActivity(), "FragmentZoneSetup", 0);
                }

                sensorPressStatusImage.setVisibility(View.INVISIBLE);
                break;
            case R.id.zoneNameEditView:
                // Tapping the editor re-selects all its text when it still reads "Zone" followed
                // by the number, for example "Zone3" for zone 3. It does this by regaining focus
                // with select-all enabled.
                String defaultName = "Zone" + zoneNumber;
                String currentName = zoneNameEdit.getText().toString();
                if (currentName.equals(defaultName)) {
                    zoneNameEdit.setSelectAllOnFocus(true);
                    zoneNameEdit.clearFocus();
                    zoneNameEdit.requestFocus();
                }
                break;
            case R.id.dialogConfirmationButtonNo:
                dismissUnpairDialog();
                break;
            // Unpairing is confirmed. This sends setZoneSensor for this zone with the fixed
            // sensorUid shown, then clears the stored zone's sensor data and refreshes the UI so
            // the button offers pairing again.
            case R.id.dialogConfirmationButtonYes: {
                synchronized (MasterStore.class) {
                    MasterStore store = MasterStore.getInstance();
                    AirconData aircon = store.getCurrentAircon();
                    if (aircon != null) {
                        // A new AirconData with the same uid holds only this zone, so the
                        // serialized JSON carries just the changed zone rather than the whole
                        // aircon.
                        AirconData zoneData = new AirconData(aircon.info.uid);
                        ZoneData zone = new ZoneData(zoneNumber);
                        zone.sensorUid = "000000";
                        zoneData.zones.put(zone.getZoneKey(), zone);
                        // Serialized with gsonForSendingExternally and sent as a "json=" prefixed
                        // body, the same format completePairing uses.
                        String json = zoneData.gsonForSendingExternally.toJson(zoneData);
                        String s = "json=" + json;
                        Log.d(TAG, "DBG DB sending set zone sensor json:" + json);
                        Messages.sendMessage(getContext(), "setZoneSensor", s);

                        // update zone local data
                        ZoneData currentZone = aircon.zones.get(zone.getZoneKey());
                        if (currentZone != null) {
                            currentZone.clearSensorData();
                        }
                        updateSensorUi(currentZone);

                        sensorPairingStatusImage.setVisibility(View.INVISIBLE);
                    }
                }
                dismissUnpairDialog();
                break;
            }
            // The user declined to move an already-paired sensor. This rebuilds the idle UI from
            // the stored zone, re-enables Pair and Next, and stops waiting. The pending values
            // remain but are only used if completePairing runs again.
            case R.id.dialogNotifyButtonNo:
                synchronized (MasterStore.class) {
                    MasterStore store = MasterStore.getInstance();
                    AirconData aircon = store.getCurrentAircon();
                    ZoneData zone = aircon.zones.get(ZoneData.getZoneKey(zoneNumber));
                    updateSensorUi(zone);
                }
                setPairButtonEnabled(true);
                pairingInstructionText.setVisibility(View.INVISIBLE);
                pairingInstruction2Text.setVisibility(View.INVISIBLE);
                rfwsSensorImage.setVisibility(View.INVISIBLE);
                awaitingSensorPairing = false;
                nextButton.setEnabled(true);
                nextButton.setAlpha(1.0f);
                dismissAlreadyPairedDialog();
                break;
            // The user chose to pair anyway. completePairing also strips this sensor from any
            // other zone that held it.
            case R.id.dialogNotifyButtonYes:
                completePairing();
                dismissAlreadyPairedDialog();
                break;
        }
    }

    /**
     * Does nothing unless both pending uids are non-empty and the major revision is set; the
     * screen then stays in waiting mode with buttons disabled. Otherwise it sends setZoneSensor,
     * merges the sensor into the stored zone, removes the same sensorUid from every other zone,
     * refreshes the UI and shows the success views.
     */
    private void completePairing() {
        if (pendingAirconUid != null && !pendingAirconUid.isEmpty() && pendingSensorUid != null && !pendingSensorUid.isEmpty() && pendingSensorMajorRev != null) {
            synchronized (MasterStore.class) {
                MasterStore store = MasterStore.getInstance();
                AirconData aircon = store.getCurrentAircon();

                // The aircon uid comes from the broadcast, which the receiver has already matched
                // against the current aircon before calling here.
                AirconData zoneData = new AirconData(pendingAirconUid);
                ZoneData zone = new ZoneData(zoneNumber);
                zone.sensorUid = pendingSensorUid;
                zone.sensorMajorRev = pendingSensorMajorRev;
                zoneData.zones.put(zone.getZoneKey(), zone);
                String json = zoneData.gsonForSendingExternally.toJson(zoneData);
                String s = "json=" + json;
                Log.d(TAG, "DBG DB sending set zone sensor json:" + json);
                Messages.sendMessage(getContext(), "setZoneSensor", s);

                ZoneData currentZone = aircon.zones.get(zone.getZoneKey());
                if (currentZone != null) {
                    // Merges the new sensorUid and major revision into the stored zone so the
                    // local copy matches what was just sent.
                    currentZone.update(zone, null);
                }

                // clear sensor uid from any other zone that has current one
                for (String zoneKey : aircon.zones.keySet()) {
                    if (!zoneKey.equals(zone.getZoneKey())) {
                        ZoneData existingZone = aircon.zones.get(zoneKey);
                        if (existingZone.sensorUid != null && existingZone.sensorUid.equals(zone.sensorUid)) {
                            existingZone.clearSensorData();
                        }
                    }
                }

                // Refreshing from the updated zone flips the button to forget and sets
                // sensorPaired, so the next tap opens the unpair dialog.
                updateSensorUi(currentZone);

                setPairButtonEnabled(true);
                pairingInstructionText.setVisibility(View.INVISIBLE);
                pairingInstruction2Text.setVisibility(View.INVISIBLE);
                rfwsSensorImage.setVisibility(View.INVISIBLE);
                nextButton.setEnabled(true);
                nextButton.setAlpha(1.0f);

                pairedSuccessImage.setVisibility(View.VISIBLE);
                pairingStatusText.setText(R.string.zone_sensor_pairing_status_succesfully_paired_string);
                pairingStatusText.setVisibility(View.VISIBLE);

                greenDotHint1Text.setVisibility(View.VISIBLE);
                greenDotHint2Text.setVisibility(View.VISIBLE);
                greenDotHint3Text.setVisibility(View.VISIBLE);
                greenDotIcon.setVisibility(View.VISIBLE);

                // immediately show the pair success icon
                sensorPressStatusImage.setVisibility(View.VISIBLE);
                // get handle to ActivityMain from which to post a task
                ActivityMain activityMain = ActivityMain.requireActivityMain();
                if (activityMain != null && imageBlinker != null) {
                    // Removing before posting restarts the 3-second window on repeated presses
                    // instead of queuing several hides; this works because imageBlinker is a
                    // single instance.
                    activityMain.mainHandler.removeCallbacks(imageBlinker);
                    activityMain.mainHandler.postDelayed(imageBlinker, 3000);
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled by touch or the back key, so the waiting state always ends
     * through its Yes or No button in onClick.
     */
    private void showAlreadyPairedDialog() {
        alreadyPairedDialog = new Dialog(getContext());
        alreadyPairedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        alreadyPairedDialog.setContentView(R.layout.dialog_notify_sensor_already_paired);
        alreadyPairedDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        alreadyPairedDialog.findViewById(R.id.dialogNotifyButtonNo).setOnClickListener(this);
        alreadyPairedDialog.findViewById(R.id.dialogNotifyButtonYes).setOnClickListener(this);

        alreadyPairedDialog.setCanceledOnTouchOutside(false);
        alreadyPairedDialog.setCancelable(false);

        alreadyPairedDialog.show();
    }

    /**
     * Clearing the reference makes a repeated dismiss a no-op.
     */
    private void dismissAlreadyPairedDialog() {
        if (alreadyPairedDialog != null) {
            alreadyPairedDialog.dismiss();
            alreadyPairedDialog = null;
        }
    }

    /**
     * Only outside touches are blocked, so the back key can still cancel this dialog; that leaves
     * the sensor paired and the field still set until the next show replaces it.
     */
    private void showUnpairDialog() {
        unpairDialog = new Dialog(getContext());
        unpairDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        unpairDialog.setContentView(R.layout.dialog_confirmation_unpair_sensor);
        unpairDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        unpairDialog.findViewById(R.id.dialogConfirmationButtonYes).setOnClickListener(this);
        unpairDialog.findViewById(R.id.dialogConfirmationButtonNo).setOnClickListener(this);

        unpairDialog.setCanceledOnTouchOutside(false);

        unpairDialog.show();
    }

    private void dismissUnpairDialog() {
        if (unpairDialog != null) {
            unpairDialog.dismiss();
            unpairDialog = null;
        }
    }

    /**
     * Handles the local broadcasts for this screen. It reaches the fragment through a weak
     * reference and returns early once the fragment has been collected.
     */
    private static class SensorPairingReceiver extends BroadcastReceiver {
        private WeakReference<ZoneSensorPairingFragment> activityRef;

        public SensorPairingReceiver(ZoneSensorPairingFragment activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ZoneSensorPairingFragment fragment = activityRef.get();
            // the referenced fragment may already be gone
            if (fragment == null) return;

            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.renrilin.advantage.systemDataUpdate":
                        Log.d(TAG, "systemData changed");
                        break;
                    case "com.renrilin.advantage.zoneDataUpdate":
                        Log.d(TAG, "zoneData changed");
                        break;
                    case "com.renrilin.advantage.zoneSensorPairingMessageReceived":
                        String airconUID = intent.getStringExtra("airconUid");
                        String sensorUID = intent.getStringExtra("sensorUid");
                        // The revision defaults to 0 when the extra is missing; only the two uids
                        // are required for the message to be used.
                        int sensorMajorRev = intent.getIntExtra("sensorMajorRev", 0);
                        if (airconUID != null && sensorUID != null) {
                            Log.d(TAG, "Zone sensor pairing message received, airconUID: " + airconUID + ", sensorUID: " + sensorUID + ", sensor major rev: " + sensorMajorRev);
                            synchronized (MasterStore.class) {
                                MasterStore store = MasterStore.getInstance();
                                AirconData aircon = store.getCurrentAircon();
                                // Broadcasts naming a different aircon, or arriving when no
                                // current aircon exists, are ignored.
                                if (aircon != null && aircon.info.uid.equals(airconUID)) {
                                    // found matching aircon
                                    if (fragment.awaitingSensorPairing) {
                                        // packet could have come from any zone's sensor
                                        fragment.awaitingSensorPairing = false;
                                        // The loop scans every zone, including the one being
                                        // edited, so a sensor already on this zone also leads to
                                        // the already-paired dialog.
                                        Boolean sensorAlreadyPairedWithAnotherZone = false;
                                        for (String zoneKey : aircon.zones.keySet()) {
                                            ZoneData existingZone = aircon.zones.get(zoneKey);
                                            if (sensorUID.equals(existingZone.sensorUid)) {
                                                sensorAlreadyPairedWithAnotherZone = true;
                                            }
                                        }

                                        // Stored before branching so the dialog's Yes button can
                                        // call completePairing later with these values.
                                        fragment.pendingAirconUid = airconUID;
                                        fragment.pendingSensorUid = sensorUID;
                                        fragment.pendingSensorMajorRev = sensorMajorRev;

                                        // Waiting is cleared above before either branch, so a
                                        // second broadcast during the dialog is treated as a plain
                                        // sensor press.
                                        if (sensorAlreadyPairedWithAnotherZone) {
                                            // sensor is already paired with another zone
                                            fragment.showAlreadyPairedDialog();
                                        } else {
                                            // sensor not paired yet, pair it with the current zone
                                            fragment.completePairing();
                                        }
                                    } else {
                                        // Received sensor pairing message & not looking to pair
                                        // If for current zone, briefly show the green dot

                                        // packet could have come from another zone's sensor, ignore if not current zone
                                        if (sensorUID.equals(ZoneControl.getSensorUid(fragment.zoneNumber))) {
                                            fragment.sensorPressStatusImage.setVisibility(View.VISIBLE);
                                            // get handle to ActivityMain from which to post a task
                                            ActivityMain activityMain = ActivityMain.requireActivityMain();
                                            if (activityMain != null && fragment.imageBlinker != null) {
                                                activityMain.mainHandler.removeCallbacks(fragment.imageBlinker);
                                                // Same 3-second show-then-hide as after pairing,
                                                // restarted on each press.
                                                activityMain.mainHandler.postDelayed(fragment.imageBlinker, 3000);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            Log.d(TAG, "Error - received incomplete/invalid sensor pairing message");
                        }
                        break;
                }
            } else {
                Log.d(TAG, "Warning null intent.getAction");
            }
        }
    }

    // *** CLASS TO HIDE FEEDBACK IMAGE VIA MAIN THREAD ********************************************/

    private static class ImageBlinkTask implements Runnable {
        /**
         * Weak reference so a delayed post does not keep the view alive; if the view has been
         * collected, run does nothing.
         */
        private WeakReference<ImageView> imageRef;

        ImageBlinkTask(ImageView imageView) {
            imageRef = new WeakReference<>(imageView);
        }

        @Override
        public void run() {
            // Runs on the main handler's thread, where the view can be changed directly.
            ImageView imageView = imageRef.get();
            if (imageView != null) imageView.setVisibility(View.INVISIBLE);
        }
    }
}
