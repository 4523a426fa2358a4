// Stand-in for Fabric (crash reporting and analytics, a retired outside service): it keeps the kits it is
// given in this process and sends nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Keeps the given kits in memory only; with starts nothing and isInitialized just reports whether
 * with has run.
 */
public class Fabric {
    private static volatile List<Kit> kits;

    public abstract static class Kit {
    }

    public static boolean isInitialized() {
        return kits != null;
    }

    public static void with(Context context, Kit... given) {
        kits = Arrays.asList(given);
    }
}
