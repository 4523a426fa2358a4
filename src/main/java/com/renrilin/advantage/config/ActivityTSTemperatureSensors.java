/*
 * Shows the temperature sensor status of each commissioned zone as a styled button, along with an
 * image for the system RF id. onCreate fills the buttons from the CommissioningData carried in the
 * launching intent. While the activity is resumed, a local broadcast receiver rebuilds single zone
 * buttons from ZoneControl and refreshes the id image from AirconHelper. onResume registers that
 * receiver and starts the local scan, and onPause undoes both. The initial fill and the live
 * updates both end in setZoneButton, which formats the button text.
 */
package com.renrilin.advantage.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilin.advantage.BaseScanActivity;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.aircon.AirconHelper;
import com.renrilin.advantage.aircon.ZoneControl;
import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.myair4.R;

import java.lang.ref.WeakReference;

public class ActivityTSTemperatureSensors extends BaseScanActivity implements View.OnClickListener
{
    private final static String LOG_TAG = "ActivityTSTemperatureSensors";
    /**
     * Class-level, so each onCreate replaces the value seen by every instance; setZoneButton and
     * updateZoneButton read its devMode and numZonesWanted.
     */
    private static CommissioningData commissioningData;
    /**
     * Indexed by zone number, so slots 1 to 10 hold buttons and slot 0 stays null; callers must
     * keep zone numbers within 1 to 10.
     */
    private final Button[] zoneButtons = new Button[11];
    private Integer systemRfid;
    private ImageView systemIdImage;
    private final SensorDataReceiver dataReceiver = new SensorDataReceiver(this);

    /**
     * Holds the activity only through a weak reference, so a registered receiver does not keep the
     * activity reachable; once it has been collected, broadcasts are silently dropped.
     */
    private static class SensorDataReceiver extends BroadcastReceiver {
        private final WeakReference<ActivityTSTemperatureSensors> sensorsRef;

        SensorDataReceiver(ActivityTSTemperatureSensors sensors) {
            sensorsRef = new WeakReference<>(sensors);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ActivityTSTemperatureSensors sensors = sensorsRef.get();
            if (sensors == null) return;

            String action = intent.getAction();
            if (action == null) {
                Log.d(LOG_TAG, "Warning null intent.getAction");
                return;
            }
            // A system update reloads the id image, and a zone update rebuilds one zone button;
            // any other action is ignored, though the filter in onResume only admits these two.
            switch (action) {
                case "com.renrilin.advantage.systemDataUpdate":
                    Log.d("zoneDataUpdate", "systemData changed - updating");
                    sensors.refreshSystemId();
                    break;
                case "com.renrilin.advantage.zoneDataUpdate": {
                    Log.d("zoneDataUpdate", "zoneData changed - updating");
                    // A missing extra yields 0, which the range check rejects, as it does any
                    // number outside the 1 to 10 button slots.
                    int zoneNo = intent.getIntExtra("zoneNumber", 0);
                    if ((zoneNo > 0) && (zoneNo <= 10)) {
                        sensors.updateZoneButton(zoneNo);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tstemperature_sensors);

        Button backButton = findViewById(R.id.buttonBack);
        backButton.setOnClickListener(this);
        zoneButtons[1] = findViewById(R.id.button1Zone);
        zoneButtons[2] = findViewById(R.id.button2Zones);
        zoneButtons[3] = findViewById(R.id.button3Zones);
        zoneButtons[4] = findViewById(R.id.button4Zones);
        zoneButtons[5] = findViewById(R.id.button5Zones);
        zoneButtons[6] = findViewById(R.id.button6Zones);
        zoneButtons[7] = findViewById(R.id.button7Zones);
        zoneButtons[8] = findViewById(R.id.button8Zones);
        zoneButtons[9] = findViewById(R.id.button9Zones);
        zoneButtons[10] = findViewById(R.id.button10Zones);
        systemIdImage = findViewById(R.id.ivSystemID);

        // May be null when the intent carries no data; then every button stays hidden and the
        // image is left unset.
        commissioningData = getIntent().getParcelableExtra(BaseCommissioningActivity.DATA_IDENTIFIER);
        // hide all zone buttons
        for (Integer countInt = 1; countInt <= 10; countInt++)
        {
            // Everything starts hidden, so only zones up to numZonesWanted that have a non-empty
            // warning become visible in the loop below.
            zoneButtons[countInt].setVisibility(View.INVISIBLE);
        }

        if (commissioningData != null)
        {
            Log.d(LOG_TAG, "DBG dataTSCommissioning not null");
            for (Integer countInt = 1; countInt <= commissioningData.numZonesWanted; countInt++)
            {
                // An empty warning string leaves that zone's button hidden.
                if (!commissioningData.zoneSensorWarning[countInt].equals(""))
                {
                    setZoneButton(countInt, commissioningData.zoneNames[countInt], commissioningData.zoneSensorWarning[countInt],
                            commissioningData.rfStrength[countInt]);
                }
            }
            systemRfid = commissioningData.systemRFID;
            String uri = "id" + systemRfid;
            // Looks up a drawable named from the id, so systemRfid 7 gives "id7"; getIdentifier
            // returns 0 when no such drawable exists, and the image is then left as it was.
            Integer imageId = getResources().getIdentifier(uri, "drawable", getBaseContext().getPackageName());
            if (imageId != 0)
            {
                systemIdImage.setImageResource(imageId);
            }
        }
        else
        {
            Log.d(LOG_TAG, "DBG dataTSCommissioning null");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter("com.renrilin.advantage.systemDataUpdate");
        intentFilter.addAction("com.renrilin.advantage.zoneDataUpdate");
        // Paired with the unregister in onPause, so updates only reach the activity between resume
        // and pause.
        LocalBroadcastManager.getInstance(this).registerReceiver(dataReceiver, intentFilter);

        startLocalScan();
    }

    /**
     * Makes the zone button visible and sets its text to two lines: "number : name", then the
     * warning. In dev mode " [RF: rssi]" is appended to the first line. For zone 3 named Kitchen
     * with rssi -60 in dev mode, the first line reads "3 : Kitchen [RF: -60]" at 15dip; outside
     * dev mode it reads "3 : Kitchen" at 25dip.
     */
    private void setZoneButton(int zoneNo, String zoneName, String sensorWarning, Integer rssi)
    {
        zoneButtons[zoneNo].setVisibility(View.VISIBLE);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpannableString spannableZoneNoAndName = new SpannableString(zoneNo + " : " + zoneName);
        if (commissioningData.devMode) {
            spannableZoneNoAndName.setSpan(new AbsoluteSizeSpan(15, true), 0, spannableZoneNoAndName.length(), 0);
        }
        else {
            spannableZoneNoAndName.setSpan(new AbsoluteSizeSpan(25, true), 0, spannableZoneNoAndName.length(), 0);
        }
        builder.append(spannableZoneNoAndName);
        if (commissioningData.devMode) {
            SpannableString spannableRfi = new SpannableString(" [RF: " + rssi + "]");
            spannableRfi.setSpan(new AbsoluteSizeSpan(15, true), 0, spannableRfi.length(), 0);
            builder.append(spannableRfi);
        }
        builder.append("\n");
        SpannableString spannableSensorWarningString = new SpannableString(sensorWarning);
        // Warnings longer than 20 characters are drawn at 22dip instead of 25dip.
        if (sensorWarning.length() > 20) {
            spannableSensorWarningString.setSpan(new AbsoluteSizeSpan(22, true), 0, spannableSensorWarningString.length(), 0);
        }
        else {
            spannableSensorWarningString.setSpan(new AbsoluteSizeSpan(25, true), 0, spannableSensorWarningString.length(), 0);
        }
        // Any warning that contains "OK" anywhere is drawn green, including the combined strings
        // built in updateZoneButton; anything else gets the fixed colour parsed below.
        if (sensorWarning.contains("OK")) {
            spannableSensorWarningString.setSpan(new ForegroundColorSpan(Color.GREEN), 0, spannableSensorWarningString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else {
            spannableSensorWarningString.setSpan(new ForegroundColorSpan(Color.parseColor("#FFff6600")), 0, spannableSensorWarningString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        builder.append(spannableSensorWarningString);
        zoneButtons[zoneNo].setText(builder, TextView.BufferType.SPANNABLE);
    }

    /**
     * Called on a system data broadcast. It takes the current id from AirconHelper rather than
     * from the commissioning data and resolves its "id<number>" drawable the same way onCreate
     * does.
     */
    void refreshSystemId() {
        systemRfid = AirconHelper.getRfSysId();
        String uri = "id" + systemRfid;
        Integer imageId = getResources().getIdentifier(uri, "drawable", getBaseContext().getPackageName());
        if (imageId != 0) {
            systemIdImage.setImageResource(imageId);
        }
    }

    /**
     * Rebuilds one zone button from live ZoneControl state. The zone is shown only if its type is
     * 2 and it is either within numZonesWanted or has a second error; otherwise the button is
     * hidden.
     */
    void updateZoneButton(int zoneNo) {
        if (ZoneControl.getZoneType(zoneNo).equals(2)
                && (zoneNo <= commissioningData.numZonesWanted || ZoneControl.hasSecondError(zoneNo))) {
            String sensorWarning;
            // The second error is checked first, so a zone with both errors shows the battery
            // warning.
            if (ZoneControl.hasSecondError(zoneNo)) {
                sensorWarning = this.getResources().getString(R.string.tsCheckBatteryWarning);
            }
            else if (ZoneControl.hasError(zoneNo)) {
                sensorWarning = this.getResources().getString(R.string.tsSensorErrorLong);
            }
            else {
                sensorWarning = this.getResources().getString(R.string.tsSensorOK);
            }
            // Motion codes 1, 20, 21 and 22 append the disabled, detected, stage 1 and stage 2
            // texts in that order; any other code adds nothing.
            Integer zoneMotionStatus = ZoneControl.getMotionConfig(zoneNo);
            if (zoneMotionStatus == 1) {
                sensorWarning += ", " + this.getResources().getString(R.string.zoneMotionDisabledString);
            }
            else if (zoneMotionStatus == 20) {
                sensorWarning += ", " + this.getResources().getString(R.string.zoneMotionDetectedString);
            }
            else if (zoneMotionStatus == 21) {
                sensorWarning += ", " + this.getResources().getString(R.string.zoneMotionStage1String);
            }
            else if (zoneMotionStatus == 22) {
                sensorWarning += ", " + this.getResources().getString(R.string.zoneMotionStage2String);
            }
            if (commissioningData.devMode) {
                // In dev mode the measured temperature and then the set temperature are appended,
                // in the form "<measured> [set<set>]".
                sensorWarning += ", " + ZoneControl.getMeasuredTemp(zoneNo) + " [set" + ZoneControl.getSetTemp(zoneNo) + "]";
            }
            setZoneButton(zoneNo, ZoneControl.getZoneName(zoneNo), sensorWarning, ZoneControl.getRssi(zoneNo));
        } else {
            zoneButtons[zoneNo].setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.buttonBack:
                // Goes to the advanced menu, passing the commissioning data on and finishing this
                // screen.
                BaseCommissioningActivity.launch(this, ActivityTSAdvancedMenu.class, commissioningData);
                break;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // An unregister failure is only logged, so the scans below are still stopped.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(dataReceiver);
        } catch (IllegalArgumentException e) {
            Messages.logError(e);
        }
        stopLocalScanAndSystemScan();
    }
}
