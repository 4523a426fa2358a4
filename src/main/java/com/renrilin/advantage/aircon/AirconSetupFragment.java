/*
 * Builds the aircon setup screen, with buttons that open other screens through
 * Messages.showMainMessage, a status text and a dealer logo, and keeps the status current while
 * the fragment is resumed. onCreateView wires the buttons and picks labels and visibility by
 * device type. onResume selects an aircon, fills the status once, then registers a local receiver
 * whose broadcasts call refreshStatus again until onPause unregisters it. The technician button
 * posts a runnable that copies system and zone values into a CommissioningData and starts the
 * password activity, retrying on the handler until the zone names are filled; onDestroy cancels
 * any pending retry.
 */
package com.renrilin.advantage.aircon;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppPrefs;
import com.renrilin.advantage.BaseAirFragment;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.RemoteSystemStore;
import com.renrilin.advantage.config.ActivityTSPassword;
import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.mode.CommonFuncs;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

import java.lang.ref.WeakReference;

public class AirconSetupFragment extends BaseAirFragment implements View.OnClickListener {
// ------------------------------------------------------
// Static fields
// ------------------------------------------------------
    private static final String TAG = "AirconSetupFragment";
    /**
     * Confirm dialog for clearing stored systems; it is set back to null when dismissed, so the
     * button handlers act at most once per dialog.
     */
    protected Dialog dialog;;

    /**
     * Listens for the local data-update broadcasts and passes each one to its fragment; it is
     * static so that it holds no implicit reference to the fragment.
     */
    private static class DataUpdateReceiver  extends BroadcastReceiver {

        /**
         * The fragment is held weakly, so a receiver still registered with LocalBroadcastManager
         * does not keep a collected fragment reachable.
         */
        private WeakReference<AirconSetupFragment> ownerRef;

        public DataUpdateReceiver(AirconSetupFragment owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        // ------------------------------------------------------
        // Implemented
        // ------------------------------------------------------
        @SuppressWarnings("MethodDoesntCallSuperMethod")
        @Override
        public void onReceive(Context context, Intent intent) {
            // If the fragment has been collected, the broadcast is ignored.
            AirconSetupFragment owner = ownerRef.get();
            if (owner == null) {
                return;
            }

            String action = intent.getAction();
            if (action != null) {

                // All three actions lead to the same full refresh; the two case groups differ only
                // in their log text, and any other action is ignored.
                switch (action) {
                    case "com.renrilin.advantage.zoneDataUpdate":
                        Log.d(TAG, "zoneData changed - updating");
                        owner.refreshStatus();
                        break;
                    case "com.renrilin.advantage.systemDataUpdate":
                    case "com.renrilin.advantage.numberOfAirconsUpdate":
                        Log.d(TAG, "dataSystemData changed - updating");
                        owner.refreshStatus();
                        break;
                }
            } else {
                Log.d(TAG, "Warning null intent.getAction");
            }
        }
    }

// ------------------------------------------------------
// Fields
// ------------------------------------------------------
    private final Handler handler = new Handler();
    /**
     * Created once per fragment and reused, so the instance unregistered in onPause is the one
     * registered in onResume.
     */
    private final DataUpdateReceiver dataUpdateReceiver = new DataUpdateReceiver(this);
    private TextView airconNameView;
    private TextView statusDescription;
    /**
     * Help sentence picked by orientation when the view is built and appended by refreshStatus
     * when the user is sent to the dealer for help.
     */
    private String helpActionText;
    private ImageView warningIcon;
    private ImageView dealerLogo;
    /**
     * Created lazily by the tech-screen runnable and kept between its retries, so each retry fills
     * the same object.
     */
    private CommissioningData commissioningData;

// -------------------------------------------------------
// Lifecycle overrides
// -------------------------------------------------------
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_aircon_setup, container, false);

    airconNameView = v.findViewById(R.id.txtAirconName);

    v.findViewById(R.id.buttonAdvInfo).setOnClickListener(this);

    final Button zoneSetupButton = v.findViewById(R.id.buttonZoneSetup);
    zoneSetupButton.setOnClickListener(this);

    // The label with the sensor wording is used only when the new firmware check passes and the
    // device is a service device; any other case keeps the plain zone setup label.
    if (AirconHelper.isNewCbFirmware() && HardwareDetector.isAaServiceDevice(getContext())) {
        zoneSetupButton.setText(R.string.zoneSetupButtonStringWithSysIdSensor);
    } else {
        zoneSetupButton.setText(R.string.zoneSetupString);
    }

    statusDescription = v.findViewById(R.id.txt_status_description);
    warningIcon = v.findViewById(R.id.warningExclamation);

    dealerLogo = v.findViewById(R.id.dealer_logo);

    final Button remoteAccessButton = v.findViewById(R.id.remote_access);
    if (remoteAccessButton != null) {
        remoteAccessButton.setOnClickListener(this);
    }

    Button advancedSetupButton = v.findViewById(R.id.buttonAdvancedSetup);
    // Advanced setup works on service devices and in any package whose name lacks "zone10";
    // otherwise it is made INVISIBLE, which keeps its space in the layout.
    if (HardwareDetector.isAaServiceDevice(getContext()) || !ActivityMain.packageName.get().contains("zone10")) {
        advancedSetupButton.setOnClickListener(this);
    } else {
        advancedSetupButton.setVisibility(View.INVISIBLE);
    }

    Button closeAppButton = v.findViewById(R.id.closeAppButton);
    if (closeAppButton != null) {
        // Starts the home screen rather than finishing the activity, so the app only moves to the
        // background.
        closeAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    // On non-service devices the technician button is removed and the remote access button is
    // relabelled to clear stored systems, matching the branch taken for it in onClick.
    if (!HardwareDetector.isAaServiceDevice(getActivity())) {
        // remove the technician button
        View view = v.findViewById(R.id.buttonTechSetup);
        view.setVisibility(View.GONE);

        if (remoteAccessButton != null) {
            remoteAccessButton.setText("Clear\nstored systems");
        }
    } else {
        // add click for technician button
        View view = v.findViewById(R.id.buttonTechSetup);
        view.setOnClickListener(this);

        if (remoteAccessButton != null) {
            remoteAccessButton.setText("Remote Access");
        }
    }

    // get different version of help text depending on orientation
    Configuration configuration = getResources().getConfiguration();
    // onCreateView runs again when the view is rebuilt, so the help text follows the orientation
    // it is built in.
    if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        helpActionText = getResources().getString(R.string.helpFromAAActionString);
    } else {
        helpActionText = getResources().getString(R.string.helpFromAAActionStringPortrait);
    }

    return v;
}

    @Override
    public void onResume() {
        super.onResume();

        // Runs before refreshStatus so that the status is built with an aircon selected.
        AirconHelper.ensureSelectedAircon();
        refreshStatus();

        // The receiver is registered only after the first refresh, and the filter must list every
        // action handled in DataUpdateReceiver.onReceive.
        IntentFilter intentFilter = new IntentFilter("com.renrilin.advantage.systemDataUpdate");
        intentFilter.addAction("com.renrilin.advantage.zoneDataUpdate");
        intentFilter.addAction("com.renrilin.advantage.numberOfAirconsUpdate");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dataUpdateReceiver, intentFilter);
        // Clears the start-with-aircon preference each time this screen resumes.
        AppPrefs.setAppStartWithAircon(getActivity(), false);
    }

    /**
     * Rebuilds the aircon name row, warning icon, dealer logo and status text from AirconHelper
     * and Messages. The status is an optional problem sentence followed by one closing sentence: a
     * service line, the dealer help line, or the general help text. hasError records whether that
     * problem should send the user to the help text instead of the dealer number.
     */
    private void refreshStatus() {
        boolean hasError = false;
        String statusMessage = "";

        // check if we have more than one aircon and set AC name if so
        synchronized (MasterStore.class) {
            // Set the height of the aircon name TextView
            int height = 0;
            // The MasterStore class lock is held while the aircon list is read, the same lock the
            // tech-screen runnable takes. With two or more aircons the name row gets a button
            // height and shows the name; with one or none it shrinks to the shadow padding and is
            // cleared.
            if (MasterStore.getInstance().masterData.aircons.size() > 1) {
                height = getResources().getDimensionPixelSize(R.dimen.button_height);
                airconNameView.setText(AirconHelper.getAirconName());
            } else {
                height = getResources().getDimensionPixelSize(R.dimen.button_shadow_padding);
                airconNameView.setText("");
            }
            airconNameView.getLayoutParams().height = height;
        }

        // check if there are any aircon errors
        if (!AirconHelper.getAirconErrorCode().isEmpty()) {
            warningIcon.setVisibility(View.VISIBLE);
            String msg;
            // Codes starting with "AA" count as errors and get the "Status " prefix; other codes
            // use the unit error string and leave hasError false, so a dealer phone can still be
            // offered below.
            if (AirconHelper.getAirconErrorCode().startsWith("AA")) {
                hasError = true;
                msg = "";
                msg += "Status ";
            } else {
                msg = getResources().getString(R.string.unitErrorString);
                msg += " ";
            }
            statusMessage += msg;
            statusMessage += AirconHelper.getAirconErrorCode() + ".\n\n";
        } else if (!Messages.getErrorCode(getContext()).isEmpty()) {
            hasError = true;
            warningIcon.setVisibility(View.VISIBLE);
            statusMessage += "Status ";
            statusMessage += Messages.getErrorCode(getContext()) + ".\n\n";
        } else {
            warningIcon.setVisibility(View.GONE);
            // The zone one sensor case is checked before the general zone case; its prefix depends
            // on whether this is a service device.
            if (AirconHelper.hasZoneOneError()) {
                String msg = "";
                if (HardwareDetector.isAaServiceDevice(getContext())) {
                    msg += "Error AA83 - ";
                } else {
                    msg += "Error AA82 - ";
                }
                msg += getResources().getString(R.string.tempSensorNotConfiguredString) + "\n\n";
                statusMessage += msg;
                hasError = true;
            } else if (AirconHelper.hasZoneError()) {
                statusMessage += getResources().getString(R.string.zoneWarningsActionString) + "\n\n";
                hasError = true;
            }
        }

        // The logo is shown only on service or config devices, with no error, and with a non-empty
        // logo pin; a resource id of 0 means no logo matched the pin and the logo is hidden.
        String logoId = AirconHelper.getLogoPin();
        if ((HardwareDetector.isAaServiceDevice(getContext()) || HardwareDetector.isAaConfigDevice(getContext()))
                && !hasError && !logoId.isEmpty()) {
            int resourceId = new CommonFuncs().getLogoResourceId(getContext(), logoId);
            if (resourceId != 0) {
                try {
                    Drawable drawable = ResourcesCompat.getDrawable(getResources(), resourceId, null);
                    if (drawable != null) {
                        // mutate gives this drawable its own state, so setting full alpha does not
                        // change other users of the same resource.
                        drawable.mutate().setAlpha(0xFF);
                        dealerLogo.setImageDrawable(drawable);
                        dealerLogo.setVisibility(View.VISIBLE);
                    }
                } catch (Resources.NotFoundException nfe) {
                    Log.d(TAG, "Cannot find the requested dealer logo.");

                    String msg = "error getting dealer logo: " + logoId;
                    Messages.logErrorMessage(nfe, msg);
                }
            } else {
                dealerLogo.setVisibility(View.INVISIBLE);
            }
        } else {
            dealerLogo.setVisibility(View.INVISIBLE);
        }

        // Formats the dealer number for display only; later checks on emptiness read the raw
        // number again. A ten-digit number starting "04" splits 4-3-3, so "0412345678" becomes
        // "0412 345 678"; other ten-digit numbers split 2-4-4, so "0298765432" becomes "02 9876
        // 5432".
        String dealerPhone = AirconHelper.getDealerPhoneNumber();
        if (dealerPhone.length() != 0) {
            if (dealerPhone.length() == 10) {
                if (dealerPhone.substring(0,2).equals("04")) {
                    dealerPhone = AirconHelper.getDealerPhoneNumber().substring(0,4) +
                                  " " + AirconHelper.getDealerPhoneNumber().substring(4,7) +
                                  " " + AirconHelper.getDealerPhoneNumber().substring(7,10);
                } else {
                    dealerPhone = AirconHelper.getDealerPhoneNumber().substring(0,2) +
                                  " " + AirconHelper.getDealerPhoneNumber().substring(2,6) +
                                  " " + AirconHelper.getDealerPhoneNumber().substring(6,10);
                }
            }
            // Reached only with an unformatted number, because a formatted ten-digit number is
            // twelve characters long; "12345678" becomes "1234 5678", and other lengths are shown
            // as stored.
            if (dealerPhone.length() == 8) {
                dealerPhone = AirconHelper.getDealerPhoneNumber().substring(0,4) +
                              " " + AirconHelper.getDealerPhoneNumber().substring(4,8);
            }
        }

        // Chooses the closing sentence. With no number, an empty status gets the service line and
        // a non-empty one gets the help text. With a number, an empty status gets the service line
        // plus the number.
        if (AirconHelper.getDealerPhoneNumber().length() == 0) {
            // if there's no phone number to call
            if (statusMessage.length() == 0) {
                // and no issues, just display a normal service message
                statusMessage += getResources().getString(R.string.serviceActionString) + ".";
            } else {
                // otherwise, encourage user to get help from dealer
                // because they can't call them ...
                statusMessage += helpActionText;
            }
        } else {
            // have a phone number to call
            if (statusMessage.length() == 0) {
                // no issues, system is running normally. Don't encourage user to get help from dealer
                statusMessage += getResources().getString(R.string.serviceActionString) + ": " + dealerPhone;
            } else {
                // A problem flagged as an error always gets the help text; an unflagged problem,
                // such as a non-"AA" unit code or a zone one sensor notice, shows the dealer
                // number unless that number is all zeros.
                if (hasError) {
                    // there's an error with a message to display that prevents system operating normally.
                    // need user to get help from dealer.
                    statusMessage += helpActionText;
                } else {
                    if (dealerPhone.matches("[0]+")) {
                        // a number made only of zeros is not a real dealer number
                        statusMessage += helpActionText;
                    }
                    else {
                        // show the dealer number to call for help
                        statusMessage += getResources().getString(R.string.helpDealerActionString) + ": " + dealerPhone;
                    }
                }
            }
        }

        // Linkify turns any web address in the status strings into a clickable link.
        statusDescription.setText(statusMessage);
        Linkify.addLinks(statusDescription, Linkify.WEB_URLS);
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // Paired with the registration in onResume; an IllegalArgumentException from
            // unregistering is logged instead of thrown.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dataUpdateReceiver);
        } catch (IllegalArgumentException ie) {
            Messages.logError(ie);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes a tech-screen retry that may still be queued, so the runnable does not run after
        // the fragment is destroyed.
        handler.removeCallbacks(openTechScreenRunnable);
    }

// ------------------------------------------------------
// Implemented
// ------------------------------------------------------


    @Override
    public void onClick(View view) {
        // Routes each button to its screen by id; the remote access and technician buttons have
        // their own branches.
        switch (view.getId()) {
            case (R.id.buttonAdvInfo):
                Messages.showMainMessage(getActivity(), "FragmentAdvanced", 0);
                break;
            case (R.id.buttonZoneSetup):
                Messages.showMainMessage(getActivity(), "FragmentZoneSetup", 0);
                break;
            case (R.id.buttonAdvancedSetup):
                // This msg is also assigned in the remote access case, since all switch cases
                // share one scope.
                String msg = "FragmentAdvancedSetup";
                Messages.showMainMessage(getActivity(), msg, 0);
                break;
            // The tech screen is opened by posting to the handler, so the runnable runs after this
            // click returns and can post itself again.
            case (R.id.buttonTechSetup):
                restoreFragmentState();
                handler.post(openTechScreenRunnable);
                break;
            case (R.id.remote_access):
                // If service tablet, show remote access page. Otherwise, give option of deleting stored systems
                if (HardwareDetector.isAaServiceDevice(getContext())) {
                    msg = "FragmentRemoteAccess";
                    Messages.showMainMessage(getActivity(), msg, 0);
                } else {
                    // Non-service devices confirm before clearing; Yes clears the stored remote
                    // systems and dismisses, Cancel only dismisses.
                    String questionStr = "This will remove all stored remote systems.";
                    dialog = Messages.createConfirmDialog(view.getContext(), questionStr );
                    Button yesButton = dialog.findViewById(R.id.deleteYes);
                    yesButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The null check keeps a second tap from acting on a dialog that has
                            // already been dismissed and cleared.
                            if (dialog != null) {
                                RemoteSystemStore.getInstance(getContext()).clearSystems(getContext());
                                dialog.dismiss();
                                dialog = null;
                            }
                        }
                    });

                    Button cancelButton = dialog.findViewById(R.id.deleteCancel);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (dialog != null) {
                                dialog.dismiss();
                                dialog = null;
                            }
                        }
                    });
                }
                break;
        }
    }

    /**
     * Fills commissioningData from MasterStore, AirconHelper and ZoneControl and starts
     * ActivityTSPassword with it as an extra. If the last wanted zone has no name yet, it reposts
     * itself after 100 ms and fills the data again on the next run.
     */
    private final Runnable openTechScreenRunnable = new Runnable() {
        public void run() {
            Log.d(TAG, "DBG runnable openTechScreen");

            // Start the new TS commissioning activities
            if (commissioningData == null) {
                commissioningData = new CommissioningData();
            }

            // System address, id and type are read under the MasterStore class lock, as
            // refreshStatus does.
            synchronized (MasterStore.class) {
                commissioningData.ipAddress = MasterStore.getInstance().ipAddress;
                commissioningData.macAddress = MasterStore.getInstance().masterData.system.mid;
                commissioningData.systemType = MasterStore.getInstance().getSystemType();
            }

            commissioningData.numZonesWanted = AirconHelper.getNoOfZones();
            commissioningData.activationCodeStatus = AirconHelper.getActivationCodeStatus();
            commissioningData.numConstantZonesWanted = AirconHelper.getNoOfConstants();
            commissioningData.dealerPhoneNumber = AirconHelper.getDealerPhoneNumber();
            commissioningData.dealerLogoNumber = AirconHelper.getLogoPin();
            commissioningData.systemRFID = AirconHelper.getRfSysId();
            commissioningData.constantZones[1] = AirconHelper.getConstant1();
            commissioningData.constantZones[2] = AirconHelper.getConstant2();
            commissioningData.constantZones[3] = AirconHelper.getConstant3();
            commissioningData.demoMode = AirconHelper.isDemo();
            commissioningData.myZoneNumber = AirconHelper.getMyZone();
            commissioningData.freshAirState = AirconHelper.getFreshAirStatus();
            commissioningData.showMeasuredTemp = AirconHelper.getShowMeasuredTemp();
            // Zones 1 to numZonesWanted are copied unless ZoneControl reports them missing; a
            // missing zone keeps whatever its slots already held, which may be null.
            for (Integer i = 1; i <= commissioningData.numZonesWanted; i++) {
                if (!ZoneControl.isZoneMissing(i)) {
                    commissioningData.zoneNames[i] = ZoneControl.getZoneName(i);
                    commissioningData.zoneMinDamper[i] = ZoneControl.getMinDamper(i);
                    commissioningData.zoneMaxDamper[i] = ZoneControl.getMaxDamper(i);
                    commissioningData.zoneSensorWarning[i] = "";

                    // Only zone type 2 gets a sensor status and RF strength: a second error shows
                    // the low battery warning, then a plain error, then OK.
                    if (ZoneControl.getZoneType(i) == 2) {
                        if (ZoneControl.hasSecondError(i)) {
                            commissioningData.zoneSensorWarning[i] = getResources().getString(R.string.tsLowBatteryWarning);
                        } else if (ZoneControl.hasError(i)) {
                            commissioningData.zoneSensorWarning[i] = getResources().getString(R.string.tsSensorErrorLong);
                        } else {
                            commissioningData.zoneSensorWarning[i] = getResources().getString(R.string.tsSensorOK);
                        }

                        commissioningData.rfStrength[i] = ZoneControl.getRssi(i);

                        // Motion config 1, 20, 21 and 22 each append their own string after a
                        // comma; any other value appends nothing.
                        if (ZoneControl.getMotionConfig(i).equals(1) ) {
                            commissioningData.zoneSensorWarning[i] += ", " + getResources().getString(R.string.zoneMotionDisabledString);
                        } else if (ZoneControl.getMotionConfig(i).equals(20)) {
                            commissioningData.zoneSensorWarning[i] += ", " + getResources().getString(R.string.zoneMotionDetectedString);
                        } else if (ZoneControl.getMotionConfig(i).equals(21)) {
                            commissioningData.zoneSensorWarning[i] += ", " + getResources().getString(R.string.zoneMotionStage1String);
                        } else if (ZoneControl.getMotionConfig(i).equals(22)) {
                            commissioningData.zoneSensorWarning[i] += ", " + getResources().getString(R.string.zoneMotionStage2String);
                        }

                        // With devMode on, the measured and set temperatures are appended as
                        // "<measured> [set<set>]".
                        if (commissioningData.devMode) { //add measured and set temperature to zoneSensorWarning
                            commissioningData.zoneSensorWarning[i] += ", " + ZoneControl.getMeasuredTemp(i) + " [set" + ZoneControl.getSetTemp(i) + "]";
                        }
                    }
                }
            }

            // Zones after the wanted count, up to 10, get placeholder names and a full 0 to 100
            // damper range; with six zones wanted, zones 7 to 10 become "ZONE 7" to "ZONE 10".
            // Indexes up to 10 are written, so the zone arrays need at least 11 slots.
            for (Integer i = commissioningData.numZonesWanted + 1; i <= 10; i++) {
                commissioningData.zoneNames[i] = "ZONE " + i;
                commissioningData.zoneMinDamper[i] = 0;
                commissioningData.zoneMaxDamper[i] = 100;
                commissioningData.zoneSensorWarning[i] = "";
            }

            // Fixed clock values sent with the data; they are not read from the device clock.
            commissioningData.operationType = CommissioningData.OperationType.TS_WIZARD;

            // set defaults
            commissioningData.dateYear = 2014;
            commissioningData.dateMonth = 10;
            commissioningData.dateDay = 1;
            commissioningData.hours = 12;
            commissioningData.minutes = 30;
            commissioningData.dateDOW = 3;

            // launch correct Tech Setup activity, or retry shortly if the zone data isn't ready
            if (commissioningData.zoneNames[commissioningData.numZonesWanted] != null) {
                Intent pwordIntent = new Intent(getActivity().getBaseContext(), ActivityTSPassword.class);
                pwordIntent.putExtra("com.renrilin.advantage.COMMISSIONING_DATA", commissioningData);
                startActivity(pwordIntent);
            } else {
                handler.postDelayed(openTechScreenRunnable, 100L);
            }


        }
    };
}
