/*
 * Tells from the installed packages whether the device carries the service app (under either of
 * two package names) or, failing that, the config or wake-up-screen app. It also tells from the
 * app's own package name whether this is a demo build. Each answer is computed on the first call
 * and cached in a static Boolean for the rest of the process, so a package installed or removed
 * later is not seen until the process restarts.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class HardwareDetector {

    private static final String TAG = "HardwareDetector";

    /**
     * Null means not yet checked; otherwise it holds the cached result.
     */
    private static Boolean cachedAaServiceDevice;
    private static Boolean cachedAaConfigDevice;
    private static Boolean cachedDemoBuild;

    public synchronized static boolean isAaServiceDevice(Context mContext) {
        if (cachedAaServiceDevice == null) {
            if (isPackageInstalled(mContext, "com.renrilin.advantage.aaservice")
                    || isPackageInstalled(mContext, "com.renrilin.advantage.aaservice2")) {
                Log.d(TAG, "Found aaservice - on our own hardware");
                cachedAaServiceDevice = true;
            } else {
                Log.d(TAG, "Failed to find aaservice - not on our own hardware");
                cachedAaServiceDevice = false;
            }
        }
        return cachedAaServiceDevice;
    }

    public static boolean isAaConfigDevice(Context mContext) {
        if (cachedAaConfigDevice == null) {
            // A service device is never also reported as a config device, so the two checks
            // exclude each other.
            if (isAaServiceDevice(mContext)) {
                cachedAaConfigDevice = false;
            } else if (isPackageInstalled(mContext, "com.renrilin.advantage.aaconfig")
                    || isPackageInstalled(mContext, "com.renrilin.advantage.aaconfig2")
                    || isPackageInstalled(mContext, "com.renrilin.advantage.aawakeupscreen")) {
                Log.d(TAG, "Found aaconfig or aawakeupscreen - on our own hardware");
                cachedAaConfigDevice = true;
            } else {
                cachedAaConfigDevice = false;
            }
        }
        return cachedAaConfigDevice;
    }

    static boolean isDemoBuild(Context context) {
        if (cachedDemoBuild == null) {
            cachedDemoBuild = (context.getApplicationContext().getPackageName().contains("demo"));
        }
        return cachedDemoBuild;
    }

    private static boolean isPackageInstalled(Context mContext, String packageName) {
        PackageInfo info = null;
        // getPackageInfo throws NameNotFoundException for an absent package, and that path returns
        // false.
        try {
            info = mContext.getApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
            if (info != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

}
