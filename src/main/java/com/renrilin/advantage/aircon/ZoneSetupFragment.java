/*
 * Shows up to ten zone rows for the current aircon. Each row has a name button, a warning icon, a
 * sensor pairing icon and a sensor button-press indicator. onCreateView binds the views into
 * SparseArrays keyed by zone number 1 to 10. onResume registers a local receiver and refreshes all
 * zones, and onPause unregisters it. The receiver redraws on system and zone updates. On AA
 * service devices it also shows a zone's press indicator for three seconds when a sensor pairing
 * message names that zone's sensor. Tapping a warning icon opens an error dialog. The dialog
 * closes from its OK button, from pause or resume, or from a two-minute timer, and dialogShowing
 * makes sure only one of these dismisses it.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.BaseAirFragment;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.data.AirconData;
import com.renrilin.advantage.data.ZoneData;
import com.renrilin.advantage.model.MasterStore;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

// Zone setup screen: lists the zones with their sensor and warning status
public class ZoneSetupFragment extends BaseAirFragment implements View.OnClickListener {

    private static final String logTag = "ZoneSetupFragment";
    /**
     * Every SparseArray below is keyed by the zone number passed to bindZone, 1 to 10.
     */
    private final SparseArray<ConstraintLayout> zoneLayouts = new SparseArray<>();
    private final SparseArray<Button> zoneButtons = new SparseArray<>();
    private final SparseArray<ImageView> zoneWarningIcons = new SparseArray<>();
    private final SparseArray<ImageView> zonePairingStatusIcons = new SparseArray<>();
    private final SparseArray<ImageView> zonePressStatusIcons = new SparseArray<>();
    /**
     * One HideViewTask per zone, created once, so the same Runnable can be removed from the
     * handler and posted again.
     */
    private final SparseArray<HideViewTask> hideTasks = new SparseArray<>();
    private final ZoneSetupReceiver zoneReceiver = new ZoneSetupReceiver(this);
    private Dialog dialog;
    /**
     * Used only to close the error dialog automatically. A new dialog cancels the previous timer.
     */
    private Timer timer;
    /**
     * Cached so a systemDataUpdate broadcast can tell whether the zone count changed. It is 10
     * until the first refresh.
     */
    private int zoneCount = 10;
    /**
     * True from the moment the dialog is shown until its first dismissal by resume, pause or the
     * timer.
     */
    private boolean dialogShowing = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment's fields outlive its view, so the maps are cleared before views from a
        // newly inflated layout are bound.
        zoneLayouts.clear();
        zoneButtons.clear();
        zoneWarningIcons.clear();
        zonePairingStatusIcons.clear();

        View v = inflater.inflate(com.renrilin.advantage.myair4.R.layout.fragment_zone_setup, container, false); // Inflate fragment layout view
        v.findViewById(com.renrilin.advantage.myair4.R.id.btnBack).setOnClickListener(this);
        TextView txtTitle = v.findViewById(com.renrilin.advantage.myair4.R.id.titleTxt);
        // The title mentions the system id sensor only with new control-board firmware on an AA
        // service device.
        if (AirconHelper.isNewCbFirmware() &&
                HardwareDetector.isAaServiceDevice(getContext()))  txtTitle.setText(com.renrilin.advantage.myair4.R.string.zoneSetupStringWithSysIdSensor);
        else txtTitle.setText(com.renrilin.advantage.myair4.R.string.zoneSetupString);
        // All ten rows are always bound; refreshZones hides those beyond the aircon's zone count.
        bindZone(v, 1, com.renrilin.advantage.myair4.R.id.zone_1);
        bindZone(v, 2, com.renrilin.advantage.myair4.R.id.zone_2);
        bindZone(v, 3, com.renrilin.advantage.myair4.R.id.zone_3);
        bindZone(v, 4, com.renrilin.advantage.myair4.R.id.zone_4);
        bindZone(v, 5, com.renrilin.advantage.myair4.R.id.zone_5);
        bindZone(v, 6, com.renrilin.advantage.myair4.R.id.zone_6);
        bindZone(v, 7, com.renrilin.advantage.myair4.R.id.zone_7);
        bindZone(v, 8, com.renrilin.advantage.myair4.R.id.zone_8);
        bindZone(v, 9, com.renrilin.advantage.myair4.R.id.zone_9);
        bindZone(v, 10, com.renrilin.advantage.myair4.R.id.zone_10);

        return v;
    }

    /* Bind the views for the requested zone */
    private void bindZone(View v, int zone, int zoneId) {

        ConstraintLayout layout = v.findViewById(zoneId);
        // append acts like put when the key is not above the largest key, so binding a zone again
        // replaces its entry.
        zoneLayouts.append(zone, layout);

        Button b = layout.findViewById(com.renrilin.advantage.myair4.R.id.zoneButton);
        // The tag carries the zone number into onClick; the back button has no tag, so its zoneNum
        // is null.
        b.setTag(zone);
        b.setOnClickListener(this);
        zoneButtons.append(zone, b);

        ImageView ivZoneWarning = layout.findViewById(com.renrilin.advantage.myair4.R.id.zoneWarningExclamation);
        ivZoneWarning.setTag(zone);
        ivZoneWarning.setOnClickListener(this);
        zoneWarningIcons.append(zone, ivZoneWarning);

        // The press status icon is tagged but gets no click listener; only the receiver and its
        // HideViewTask change it.
        ImageView ivZonePressStatus = layout.findViewById(com.renrilin.advantage.myair4.R.id.zoneSensorPairButtonPressStatusImage);
        ivZonePressStatus.setTag(zone);
        zonePressStatusIcons.append(zone, ivZonePressStatus);

        ImageView ivZonePairingStatus = layout.findViewById(com.renrilin.advantage.myair4.R.id.zoneSensorPairingStatusImage);
        ivZonePairingStatus.setTag(zone);
        zonePairingStatusIcons.append(zone, ivZonePairingStatus);

        // The task holds the icon weakly, so a pending post does not keep a destroyed view alive.
        HideViewTask tv = new HideViewTask(ivZonePressStatus);
        hideTasks.append(zone, tv);
    }


    @Override
    public void onResume() {
        super.onResume();
        // A dialog left open from before the pause is closed when the screen comes back.
        if(dialogShowing){
            dialogShowing = false;
            dialog.dismiss();
        }
        // The pairing action is added only on AA service devices, so other devices never receive
        // pairing messages here.
        IntentFilter f = new IntentFilter("com.renrilin.advantage.systemDataUpdate");
        f.addAction("com.renrilin.advantage.zoneDataUpdate");
        if (HardwareDetector.isAaServiceDevice(getContext()))
            f.addAction("com.renrilin.advantage.zoneSensorPairingMessageReceived");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(zoneReceiver, f);
        // Runs on every resume, because zone changes made while paused were not received and need
        // to be redrawn.
        refreshZones();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Closing the dialog here means the timer and onResume then see dialogShowing false and do
        // not dismiss it again.
        if(dialogShowing){
            dialogShowing = false;
            dialog.dismiss();
        }
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(zoneReceiver);
        }catch(IllegalArgumentException e) {
            Messages.logError(e);
        }

    }

    /**
     * For example, with 6 zones, rows 1–6 are shown and updated, and rows 7–10 become INVISIBLE,
     * so they keep their space. The loop stops at 10 even if the count is larger.
     */
    private void refreshZones() {
         zoneCount = AirconHelper.getNoOfZones();
        for (int i = 1; i <= 10; i++) {
            if (i <= zoneCount) {
                zoneLayouts.get(i).setVisibility(View.VISIBLE);
                updateZone(i);
            } else zoneLayouts.get(i).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A missing zone is skipped entirely, so its row keeps whatever it showed before.
     */
    private void updateZone(int zoneNum) {
        if (!ZoneControl.isZoneMissing(zoneNum) ) {
            zoneButtons.get(zoneNum).setText(ZoneControl.getZoneName(zoneNum));
            String zoneSensorUid = ZoneControl.getSensorUid(zoneNum);

            // The paired icon needs a non-empty sensor UID. The wired icon needs a null UID (an
            // empty string does not qualify) and zone type 2. Both need new firmware and an AA
            // service device; otherwise the icon is hidden.
            if (zoneSensorUid!= null && !zoneSensorUid.isEmpty() && AirconHelper.isNewCbFirmware() &&
                 HardwareDetector.isAaServiceDevice(getContext())) {
                zonePairingStatusIcons.get(zoneNum).setImageResource(com.renrilin.advantage.myair4.R.drawable.zone_sensor_paired_svg);
                zonePairingStatusIcons.get(zoneNum).setVisibility(View.VISIBLE);
            } else if ( zoneSensorUid == null && AirconHelper.isNewCbFirmware() &&
                    HardwareDetector.isAaServiceDevice(getContext()) &&
                    // zone type 2 has a wired temperature sensor
                    ZoneControl.getZoneType(zoneNum).equals(2)) {
                zonePairingStatusIcons.get(zoneNum).setImageResource(
                        com.renrilin.advantage.myair4.R.drawable.zone_sensor_wired_temp_svg);
                zonePairingStatusIcons.get(zoneNum).setVisibility(View.VISIBLE);
            }
            else zonePairingStatusIcons.get(zoneNum).setVisibility(View.INVISIBLE);

            // A zone-one error comes from AirconHelper, not from this zone, so when set it shows
            // the warning on every visible row.
            if (AirconHelper.hasZoneOneError() || ZoneControl.hasError(zoneNum) || ZoneControl.hasSecondError(zoneNum))
                zoneWarningIcons.get(zoneNum).setVisibility(View.VISIBLE);
            else  zoneWarningIcons.get(zoneNum).setVisibility(View.INVISIBLE);
        }
    }


    /* Handle clicks, taking user to the correct zone settings fragment */
    @Override
    public void onClick(View v) {
        Integer zoneNum = (Integer) v.getTag();
        switch (v.getId()) {
            case com.renrilin.advantage.myair4.R.id.zoneButton:
                if (zoneNum != null) {
                    synchronized (MasterStore.class) {
                        // pendingCount hands the chosen zone number to the rename and sensor setup
                        // screen. It is set under the store lock.
                        MasterStore.getInstance().pendingCount = zoneNum;
                        Messages.showMainMessage(getActivity(), "FragmentZoneRenameAndSetupSensor", 0);
                    }
                }
                break;
            case com.renrilin.advantage.myair4.R.id.btnBack:
                // handle the back button here
                Messages.showMainMessage(getActivity(), "FragmentAirconsSetup", 0);
                break;
            case com.renrilin.advantage.myair4.R.id.zoneWarningExclamation:
                if(zoneNum != null ) {
                    // Checks run in order of priority: a zone-one error goes back to aircon setup;
                    // then a sensor clash; then a low-battery warning. With none of these set, the
                    // method returns without a dialog.
                    if (AirconHelper.hasZoneOneError()) {
                        Messages.showMainMessage(getActivity(), "FragmentAirconsSetup", com.renrilin.advantage.myair4.R.anim.slide_out_left);
                    } else {
                        String headingStr;
                        String messageStr;
                        if (ZoneControl.hasError(zoneNum)) {
                            // The error code shown depends on whether this is an AA service
                            // device, for both the clash and the battery message.
                            String prefix = "Error AA88 - ";
                            if (HardwareDetector.isAaServiceDevice(getContext())) {
                                prefix = "Error AA89 - ";
                            }
                            headingStr  = getResources().getString(com.renrilin.advantage.myair4.R.string.tsTempSensorClash);
                            messageStr = prefix + getResources().getString(com.renrilin.advantage.myair4.R.string.tsSensorErrorLong);
                        } else if (ZoneControl.hasSecondError(zoneNum)) {
                            headingStr  = getResources().getString(com.renrilin.advantage.myair4.R.string.tsLowBatteryWarning);
                            String prefix = "Error AA85 - ";
                            if (HardwareDetector.isAaServiceDevice(getContext())) {
                                prefix = "Error AA86 - ";
                            }
                            messageStr = prefix + getResources().getString(com.renrilin.advantage.myair4.R.string.tsCheckBatteryWarning);

                        } else return;

                        // A new dialog is created on each tap and stored in the field, which the
                        // pause, resume and timer paths dismiss.
                        dialog = new Dialog(v.getContext());

                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(com.renrilin.advantage.myair4.R.layout.program_clash_dialog_layout);

                        Button cancelButton = dialog.findViewById(com.renrilin.advantage.myair4.R.id.buttonOK);

                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                dialog.dismiss();
                            }
                        });
                        // A transparent window background lets the dialog layout's own shape show
                        // instead of the default frame.
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
                        TextView message = dialog.findViewById(com.renrilin.advantage.myair4.R.id.Message);
                        message.setText(headingStr);
                        TextView description = dialog.findViewById(com.renrilin.advantage.myair4.R.id.renameDescription);
                        description.setText(messageStr);
                        wmlp.gravity = Gravity.CENTER_HORIZONTAL;

// Show the dialog while it is not focusable.
                        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                        dialog.show();
// Use the activity's system UI visibility for the dialog.
                        dialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());

//Clear the not focusable flag from the window.
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                        dialog.setCanceledOnTouchOutside(false);
                        // The flag lets onResume(), onPause() and the timer each dismiss the dialog
                        // at most once.
                        dialogShowing = true;
                        // Close the popup if it is still open after 2 minutes

                        if (timer != null) {
                            timer.cancel();
                        }
                        final Timer dialogTimer = new Timer();
                        timer = dialogTimer;
                        // The task runs on the Timer's own thread after 120000 ms (2 * 60 * 1000).
                        // It dismisses the dialog only if nothing else already has.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // this code will be executed after 2 minutes
                                if (dialogShowing) {
                                    dialogShowing = false;
                                    dialog.dismiss();
                                }
                                // Uses the captured local rather than the field, which a later
                                // dialog may have replaced, so the task ends its own Timer thread.
                                dialogTimer.cancel();
                            }
                        }, 2 * 60 * 1000);
                    }
                }
                break;
        }
    }

    /* Static, holding the fragment weakly */
    private static class ZoneSetupReceiver extends BroadcastReceiver {

        /**
         * The weak reference lets the fragment be collected while the receiver is still
         * registered; broadcasts then return early.
         */
        private WeakReference<ZoneSetupFragment> fragmentRef;

        public ZoneSetupReceiver(ZoneSetupFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ZoneSetupFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.renrilin.advantage.systemDataUpdate":
                        Log.d(logTag, "systemData changed - updating");
                        // Rows are rebuilt only when the zone count changed. Per-zone changes
                        // arrive through zoneDataUpdate instead.
                        if (fragment.zoneCount != AirconHelper.getNoOfZones())
                            fragment.refreshZones();
                        break;

                    case "com.renrilin.advantage.zoneDataUpdate":
                        Log.d(logTag, "DBG zoneData changed - updating");
                        // A missing extra gives 0, which fails the 1 to 10 range check, so the
                        // broadcast is ignored.
                        int zoneNum = intent.getIntExtra("zoneNumber", 0);
                        if (zoneNum > 0 && zoneNum <= 10)
                            fragment.updateZone(zoneNum);
                        break;
                    case "com.renrilin.advantage.zoneSensorPairingMessageReceived":
                        String airconUID = intent.getStringExtra("airconUid");
                        String sensorUID = intent.getStringExtra("sensorUid");
                        // The sensor revision is only logged.
                        int sensorRev = intent.getIntExtra("sensorMajorRev", 0);

                        // Both UIDs are needed, because the sensor UID is matched against zones
                        // and the aircon UID is logged.
                        if(airconUID == null || sensorUID == null){
                            Log.d(logTag, "Error - received incomplete/invalid sensor pairing message");
                            break;
                        }

                        Log.d(logTag, "Zone sensor pairing message received, airconUID: "+airconUID+", sensorUID: "+sensorUID+", sensor major rev: "+sensorRev);

                        synchronized (MasterStore.class) {

                            // The first zone whose sensor UID equals the message's UID is taken. A
                            // UID no zone uses leaves associatedZoneNum null, and nothing is
                            // shown.
                            AirconData aircon = MasterStore.getInstance().getCurrentAircon();
                            Integer associatedZoneNum = null;
                            // Show the button press status in the zone that uses this sensor UID
                            for (ZoneData zone : aircon.zones.values()) {
                                if (zone.sensorUid != null && zone.sensorUid.equals(sensorUID)) {
                                    associatedZoneNum = zone.number;
                                    Log.d(logTag, "Sensor UID: "+sensorUID+", is used by zone "+associatedZoneNum);
                                    break;
                                }
                            }

                            // get returns null for a zone number that was never bound, which skips
                            // the indicator.
                            if (associatedZoneNum!=null && fragment.zonePressStatusIcons.get(associatedZoneNum) != null) {
                                fragment.zonePressStatusIcons.get(associatedZoneNum).setVisibility(View.VISIBLE);
                                ActivityMain main = ActivityMain.requireActivityMain();
                                if (main != null) {
                                    // Removing the pending task before posting again restarts the
                                    // three-second window. For example, presses at 0 s and 2 s
                                    // hide the icon at 5 s, not at 3 s.
                                    HideViewTask oldTask = fragment.hideTasks.get(associatedZoneNum);
                                    if (oldTask != null) {
                                        main.mainHandler.removeCallbacks(oldTask);
                                    }
                                    main.mainHandler.postDelayed(oldTask, 3000);
                                }
                            }
                        }
                        break;
                }
            }else{
                Log.d(logTag, "Warning null intent.getAction");
            }
        }
    }

    /* Static, holding the view weakly */
    private static class HideViewTask implements Runnable{
        /**
         * Holds the icon weakly, so a delayed post does not keep a destroyed view alive.
         */
        private WeakReference<ImageView> viewRef;

        HideViewTask(ImageView view){viewRef = new WeakReference<>(view);}

        @Override
        public void run(){
            ImageView imageView = viewRef.get();
            // If the icon has been collected, the task does nothing.
            if (imageView != null)
                imageView.setVisibility(View.INVISIBLE);
        }

    }
}
