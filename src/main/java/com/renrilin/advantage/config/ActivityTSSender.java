/*
 * Final commissioning step that sends the collected CommissioningData to the aircon on a
 * background AsyncTask and then waits before moving on. onCreate starts SendTask at once. Its
 * worker half, sendData, starts the scans, builds and sends AirconData messages for the operation
 * type while holding the MasterStore class lock, and then polls. Progress values flow through
 * showProgress to the progress bar on the UI thread. handleResult stops the scans and then either
 * opens the screen for the operation type or replaces the progress bar with a Failed button that
 * returns to the main activity.
 */
package com.renrilin.advantage.config;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.BaseScanActivity;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.aircon.AirconHelper;
import com.renrilin.advantage.data.AirconData;
import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.data.ZoneData;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

/**
 * Sends the commissioning data to the aircon and waits for confirmation.
 */
public class ActivityTSSender extends BaseScanActivity implements View.OnClickListener
{
    /**
     * Set from the intent in onCreate and reassigned by sendData from the task argument, which is
     * that same object; handleResult and the Failed button read it afterwards.
     */
    private CommissioningData commissioningData;
    private Button failedButton;
    private ProgressBar progressBar;


    @Override
    public void onBackPressed() {
        // Back is ignored while sending.
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tssender);
        Intent intent = getIntent();
        commissioningData = intent.getParcelableExtra("com.renrilin.advantage.COMMISSIONING_DATA");

        failedButton = findViewById(R.id.buttonFailed);
        failedButton.setOnClickListener(this);
        // Stays hidden until handleResult reports failure.
        failedButton.setVisibility(View.INVISIBLE);

        progressBar = findViewById(R.id.progressBar);

        // kick the update off
        new SendTask().execute(commissioningData);
    }

    /**
     * doInBackground runs sendData on a worker thread. publishProgress values reach showProgress,
     * and the Boolean result reaches handleResult, both on the UI thread.
     */
    private class SendTask extends AsyncTask<CommissioningData, Integer, Boolean>
    {
        /**
         * @param commissioningDataMsg - message to send
         * @return true if the data was sent and confirmed
         */
        protected Boolean sendData(CommissioningData... commissioningDataMsg)
        {
            boolean demoMode = false;
            commissioningData = commissioningDataMsg[0];
            // 50 passes at 500 ms each allow about 25 seconds of polling before the send is
            // reported as failed.
            int loopMax = 50;
            int intervalMS = 500;

            publishProgress(1);

            startLocalScan();
            startLocalScan();
            // Service devices skip the system scan here and skip the polling loop further down.
            if (!HardwareDetector.isAaServiceDevice(getBaseContext()))
                startSystemScan(ActivityTSSender.this);
            publishProgress(5);

            // Holding the MasterStore class lock stops other code that synchronizes on the same
            // class from interleaving while the current aircon is read and the messages are sent;
            // each early return releases it.
            synchronized (MasterStore.class)
            {
                MasterStore masterStore = MasterStore.getInstance();
                AirconData currentAircon = masterStore.getCurrentAircon();
                // With no current aircon nothing is sent and the task fails at once.
                if (currentAircon == null) return false;
                String aircon_uid = currentAircon.info.uid;
                switch (commissioningData.operationType)
                {
                    case TS_WIZARD:
                    case TS_ZONE_BALANCING:
                    {
                        if (aircon_uid == null)
                            return false;
                        AirconData airconData = new AirconData(aircon_uid);

                        airconData.info.noOfZones = commissioningData.numZonesWanted;
                        airconData.info.noOfConstants = commissioningData.numConstantZonesWanted;
                        // Constant slots beyond the chosen count are sent as 0. For example, 1
                        // constant sends constant1 from constantZones[1] and 0 for constant2 and
                        // constant3.
                        if (commissioningData.numConstantZonesWanted >= 1)
                        {
                            airconData.info.constant1 = commissioningData.constantZones[1];
                        }
                        else
                        {
                            airconData.info.constant1 = 0;
                        }
                        if (commissioningData.numConstantZonesWanted >= 2)
                        {
                            airconData.info.constant2 = commissioningData.constantZones[2];
                        }
                        else
                        {
                            airconData.info.constant2 = 0;
                        }
                        if (commissioningData.numConstantZonesWanted >= 3)
                        {
                            airconData.info.constant3 = commissioningData.constantZones[3];
                        }
                        else
                        {
                            airconData.info.constant3 = 0;
                        }
                        masterStore.setLogoAndDealerPhone(getApplicationContext(), commissioningData.dealerLogoNumber, commissioningData.dealerPhoneNumber);
                        // A my-zone number above the new zone count is reset: myZoneNumber 7 with
                        // 5 zones sends myZone 0.
                        if (commissioningData.numZonesWanted < commissioningData.myZoneNumber)
                            airconData.info.myZone = 0;
                        if (isCancelled())
                            return false;
                        // The aircon settings go first, then the system message, then a local
                        // broadcast so that listeners for systemDataUpdate refresh.
                        masterStore.sendAircon(getActivity(), airconData);
                        masterStore.sendSystem(getActivity());
                        // Tell the system to update the display
                        Intent intent = new Intent("com.renrilin.advantage.systemDataUpdate");
                        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                        publishProgress(10);
                        if (isCancelled())
                            return false;
                        publishProgress(25);
                        if (isCancelled())
                            return false;
                        // Sends one message per zone, numbered from 1, carrying that zone's max
                        // and min damper from the 1-based arrays; progress runs from 41 to 50 for
                        // up to 10 zones.
                        for (Integer i = 1; i <= commissioningData.numZonesWanted; i++)
                        {
                            if (aircon_uid == null)
                                return false;
                            AirconData zoneData = new AirconData(aircon_uid);                        // put it all together in a new AirconData
	                        ZoneData zone = new ZoneData(i);
	                        zone.maxDamper = commissioningData.zoneMaxDamper[i];
	                        zone.minDamper = commissioningData.zoneMinDamper[i];
	                        zoneData.zones.put(zone.getZoneKey(), zone);
                            masterStore.sendAircon(getActivity(), zoneData);
                            publishProgress(40 + i);
                            if (isCancelled())
                                return false;
                        }
                        break;
                    }
                    case TS_ACTIVATION:
                    {
                        if (isCancelled())
                            return false;
                        AirconHelper.sendActivationCode(getActivity(), commissioningData.activationCode1, AirconData.ActivationCode.setNewCode);
                        break;
                    }
                    case TS_FRESHAIR_STATE:
                    {
                        if (aircon_uid == null)
                            return false;
                        AirconData airconData = new AirconData(aircon_uid);
                        // none and off map straight across; any other state is sent as on.
                        switch (commissioningData.freshAirState)
                        {
                            case none:
                                airconData.info.freshAirStatus = AirconData.FreshAirState.none;
                                break;
                            case off:
                                airconData.info.freshAirStatus = AirconData.FreshAirState.off;
                                break;
                            default:
                                airconData.info.freshAirStatus = AirconData.FreshAirState.on;
                                break;
                        }
                        masterStore.sendAircon(getActivity(), airconData);
                        break;
                    }
                }
            }

            // Wait until confirmation, or timeout
            publishProgress(50);
            // assume demo mode will succeed
            if (commissioningData.demoMode)
                demoMode = true;

            // In demo mode or on a service device, the first pass shows 100, pauses 500 ms and
            // returns true. Otherwise each pass sleeps 500 ms, shows loop + 50 (50 to 99) and
            // requests getSystemData; that path leaves only after loopMax passes, and the task
            // then returns false.
            Integer loop = 0;
            while (loop < loopMax)
            {
                if (!demoMode && !HardwareDetector.isAaServiceDevice(getActivity()))
                {
                    if (isCancelled())
                        return false;
                    SystemClock.sleep(intervalMS);
                    publishProgress(loop + 50);
                    Messages.sendMessage(getBaseContext(), "getSystemData", "");
                    loop++;
                    continue;
                }
                if (isCancelled())
                    return false;
                publishProgress(100);
                SystemClock.sleep(500);
                return true;
            }
            publishProgress(100);
            return false;
        }

        /**
         * Updates the progress percentage.
         *
         * @param values - number to show as a percentage
         */
        protected void showProgress(Integer... values)
        {
            super.onProgressUpdate(values);
            // Only the first value is shown; the values sent run from 1 to 100.
            progressBar.setProgress(values[0]);
        }

        protected void handleResult(final Boolean succeeded)
        {
            // Stop the scans.
            stopLocalScanAndSystemScan();
            // The scans are stopped before any branch, so they end whatever the outcome.
            Class    returnFormClass;

            if (succeeded)
            {
                switch (commissioningData.operationType)
                {
                    case TS_WIZARD:
                        // return to launch dialog
                        returnFormClass = ActivityTSLaunch.class;
                        break;
                    case TS_ZONE_BALANCING:
                    {
                        // return to the advanced menu
                        returnFormClass = ActivityTSAdvancedMenu.class;
                        break;
                    }
                    case TS_ACTIVATION:
                    {
                        // return to the advanced menu
                        returnFormClass = ActivityTSAdvancedMenu.class;
                        break;
                    }
                    case TS_FRESHAIR_STATE:
                    {
                        // return to the advanced menu
                        returnFormClass = ActivityTSAdvancedMenu.class;
                        break;
                    }
                    // An operation type with no case here leaves the screen as it is, with no
                    // navigation and no Failed button.
                    default:
                        return;
                }
                // Wizard runs return to the launch screen; zone balancing, activation and
                // fresh-air changes return to the advanced menu.
                BaseCommissioningActivity.launch(getActivity(), returnFormClass, commissioningData);
            }
            else
            {
                // Stop showing the progress bar and put up a back button.
                progressBar.setVisibility(View.GONE);
                // The Failed button is the only way off this screen, since Back is ignored.
                failedButton.setVisibility(View.VISIBLE);
            }

        }

        protected Boolean doInBackground(CommissioningData... commissioningDataMsg)
        {
            return sendData(commissioningDataMsg);
        }

        protected void onPostExecute(Boolean result)
        {
            handleResult(result);
        }

        protected void onProgressUpdate(Integer... progress)
        {
            showProgress(progress);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.buttonFailed)
        {
            // Opens the main activity with the same commissioning data.
            BaseCommissioningActivity.launch(this, ActivityMain.class, commissioningData);
        }
    }


    /**
     * returns our activity
     *
     * @return "this" reference as an Activity
     */
    private Activity getActivity()
    {
        // Lets code inside SendTask pass the outer activity wherever an Activity or Context is
        // needed.
        return this;
    }



}
