/*
 * Does the same routing as the string receiver, but the payload arrives as a byte array extra and
 * is run through MessageDecoder before use. Messages are ignored on demo builds and where
 * isAaConfigDevice holds. While ActivityMain is not created, a message triggers an app launch and
 * is dropped. Otherwise it is decoded and dispatched by command on one background thread.
 */
package com.renrilin.advantage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renrilin.advantage.lighting.MessageDecoder;
import com.renrilin.advantage.lighting.SettingsStore;
import com.renrilin.advantage.lighting.SystemInfoStore;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import io.fabric.sdk.android.Fabric;

public class ReceiverDataUartForNoPermissionBroadcast extends BroadcastReceiver {

    private static final String TAG = ReceiverDataUartForNoPermissionBroadcast.class.getSimpleName();
    /**
     * This executor is separate from the other receivers' executors, so ordering holds only among
     * this receiver's messages.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(Context context, final Intent intent) {

        final Fabric crashReporting = null;
        if (!crashReporting.isInitialized()) {
            CrashlyticsCore core = new CrashlyticsCore.Builder().disabled(false).build();
            crashReporting.with(context, new Crashlytics.Builder().core(core).build());
        }

        if (HardwareDetector.isDemoBuild(context)) return;
        if (HardwareDetector.isAaConfigDevice(context)) return;

        // If ActivityMain is not running start it now..

        synchronized (ActivityMain.created) {
            if (!ActivityMain.created.get()) {
                // getLaunchIntentForPackage can return null; then nothing starts, but the message
                // is still dropped.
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

        // onReceive returns right after queuing, so decoding and store updates happen after the
        // broadcast has been delivered.
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String cmd = intent.getStringExtra("com.renrilin.advantage.GET_DATA_REQUEST");
                if (cmd == null) {
                    Log.w(TAG, "Warning empty get_data_request from aaService received");
                    return;
                }
                byte[] messageBytes = intent.getByteArrayExtra("com.renrilin.advantage.MESSAGE_TO_CB_NO_PERMISSION_BROADCAST");
                // A null or zero-length array stops the task before decoding, so MessageDecoder
                // never gets empty input from here.
                if (messageBytes == null || messageBytes.length == 0) {
                    Log.w(TAG, "Warning empty message from aaService received");
                    return;
                }

                // Decode the incoming message before processing starts

                MessageDecoder decoder = new MessageDecoder();
                byte[] bytesDecoded = decoder.decode(messageBytes);
                // A null result is reported as a non-fatal error and the message is dropped; an
                // empty non-null result is still converted and dispatched.
                if (bytesDecoded == null) {
                    Messages.logNonFatal(new RuntimeException("ReceiverDataUartForNoPermissionBroadcast - error decoding incoming uart message - decodedBytes is null or length is 0"));
                    return;
                }

                // The conversion uses the platform default charset, which on Android is UTF-8.
                String message = new String(bytesDecoded);

                // The commands are the same three as in the string receiver, and anything else is
                // ignored.
                switch (cmd) {
                    case "aaServiceInfo": {
                        Log.v(TAG,"aaServiceInfo received message " + message);
                        SystemInfoStore store = SystemInfoStore.getInstance(context);
                        store.handleServiceInfo(context,message);
                        break;
                    }
                    case "backupMessage": {
                        Log.v(TAG,"backupMessage received message " + message);
                        SystemInfoStore store = SystemInfoStore.getInstance(context);
                        store.handleBackupMessage(context,message);
                        break;
                    }
                    case "rawCan":
                        SettingsStore store = SettingsStore.getInstance();
                        store.handleRawCan(context,message);
                        break;
                }
            }
        });


    }


}
