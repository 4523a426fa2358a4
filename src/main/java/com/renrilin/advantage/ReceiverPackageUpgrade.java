/*
 * Listens for package replacement broadcasts. When the replaced package is com.google.android.gms,
 * it sends the in-process broadcast com.renrilin.advantage.closeApp. Any other package or action,
 * or a missing intent, action or data, is ignored.
 */
package com.renrilin.advantage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class ReceiverPackageUpgrade extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ReceiverPackageUpgrade", "onReceive");

        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("android.intent.action.PACKAGE_REPLACED")) {
                    Uri uri = intent.getData();
                    if (uri != null) {
                        String dat = uri.toString();
                        if (dat != null) {
                            // The data URI must match the whole string exactly, scheme included.
                            switch (dat) {
                                case "package:com.google.android.gms":
                                    Log.d("ReceiverPackageUpgrade", "com.google.android.gms is upgraded");
                                    Intent intentClose = new Intent("com.renrilin.advantage.closeApp");
                                    // LocalBroadcastManager delivers only to receivers registered
                                    // through it in this process, so nothing outside the app sees
                                    // this close request.
                                    android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intentClose);
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }
}
