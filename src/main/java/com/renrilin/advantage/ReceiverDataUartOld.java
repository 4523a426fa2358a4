/*
 * Handles raw byte replies to data requests. JSON system data goes to a shared ResponseHandler.
 * XML replies to system, zone, schedule and clock requests are parsed by ConfigManager against the
 * stored AirSystem. It skips demo builds but, unlike the other two receivers, not isAaConfigDevice
 * ones, and it uses the same launch-and-drop handling while ActivityMain is not created.
 */
package com.renrilin.advantage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renrilin.advantage.data.AirSystem;
import com.renrilin.advantage.lighting.ConfigManager;
import com.renrilin.advantage.lighting.SettingsRepository;
import com.renrilin.advantage.lighting.SystemInfoStore;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import io.fabric.sdk.android.Fabric;

public class ReceiverDataUartOld extends BroadcastReceiver {

    private static final String TAG = ReceiverDataUartOld.class.getSimpleName();
    /**
     * One handler is shared by every message, but it is used only from the single executor thread,
     * so the setData and run of one message never overlap with another's.
     */
    private static final ResponseHandler systemDataUpdater = new ResponseHandler(true);
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(Context context, final Intent intent) {

        final Fabric crashReporting = null;
        if (!crashReporting.isInitialized()) {
            CrashlyticsCore core = new CrashlyticsCore.Builder().disabled(false).build();
            crashReporting.with(context, new Crashlytics.Builder().core(core).build());
        }

        if(HardwareDetector.isDemoBuild(context)) return;

        // If ActivityMain is not running start it now..

        synchronized (ActivityMain.created) {
            if (!ActivityMain.created.get()) {
                Intent intentNew = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (intentNew != null) {
                    intentNew.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intentNew.setPackage(null);
                    context.startActivity(intentNew);
                }
                // And drop the message..
                return;
            }
        }

        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String cmd = intent.getStringExtra("com.renrilin.advantage.GET_DATA_REQUEST");
                if (cmd == null) {
                    Log.w(TAG, "Warning empty get_data_request from aaService received");
                    return;
                }
                // Unlike the string receivers, the payload is kept as raw bytes, and only its
                // first byte is used to choose between JSON and XML handling.
                byte[] message = intent.getByteArrayExtra("com.renrilin.advantage.MESSAGE_FROM_CB");
                if (message == null) {
                    Log.w(TAG, "Warning empty message from aaService received - " + cmd);
                    return;
                }

                switch (cmd) {
                    case "getSystemData": {
                        SystemInfoStore store = SystemInfoStore.getInstance(context);
                        // The first byte picks the format: '{' marks JSON, which sets
                        // jsonSystemData and is applied at once through setData then run; any
                        // other first byte clears the flag.
                        if (message[0] == '{') {
                            store.jsonSystemData.set(true);
                            systemDataUpdater.setData(context,message);
                            systemDataUpdater.run();
                        } else {
                            store.jsonSystemData.set(false);
                        }
                        // Breaking rather than returning sends getSystemData on to the XML check,
                        // so a reply starting with '<' is also handed to processXmlMessage, while
                        // a JSON reply fails that check and stops there.
                        break;
                    }
                    case "getZoneData?zone=1":
                    case "getZoneData?zone=2":
                    case "getZoneData?zone=3":
                    case "getZoneData?zone=4":
                    case "getZoneData?zone=5":
                    case "getZoneData?zone=6":
                    case "getZoneData?zone=7":
                    case "getZoneData?zone=8":
                    case "getZoneData?zone=9":
                    case "getZoneData?zone=10":
                    case "getScheduleData?schedule=1":
                    case "getScheduleData?schedule=2":
                    case "getScheduleData?schedule=3":
                    case "getScheduleData?schedule=4":
                    case "getScheduleData?schedule=5":
                    case "getClock":
                        break;
                    // Only zones 1 to 10, schedules 1 to 5 and getClock reach the XML step; for
                    // example, "getZoneData?zone=11" returns here with nothing processed.
                    default:
                        return;
                }

                // Replies to these commands that are not XML are ignored without a log.
                if (message[0] == '<') {
                    Log.d(TAG, "XML message received " + cmd);
                    // Locking on SettingsRepository.class makes reading the AirSystem and applying
                    // the XML one step with respect to other code that locks on that class.
                    synchronized (SettingsRepository.class) {
                        AirSystem airSystem = SettingsRepository.getAirSystem(context);
                        ConfigManager configManager = ConfigManager.getInstance();
                        configManager.processXmlMessage(context, airSystem, cmd, message);
                    }
                }
            }
        });


    }


}
