/*
 * Helpers used across the app: random hex strings, uptime in seconds, id format checks,
 * Crashlytics error reports, list reordering, installed-package queries, drawable lookup and
 * query-string decoding. The package queries build on getVersionCode, whose negative status codes
 * let needsUpdate, isPackageInstalled and runningOnAAServiceV1 tell a usable version from a
 * missing or disabled package with one comparison. parseQuery runs every key and value through
 * urlDecode. The first few helpers are static; the list, package and parsing helpers need an
 * instance.
 */
package com.renrilin.advantage.mode;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

public class CommonFuncs {
    /**
     * Two search prefixes for a JSON rid key, one preceded by a comma and one without.
     */
    private static final String[] RID_PREFIXES = {",\"rid\":\"", "\"rid\":\""};

    /**
     * Builds a string of length lowercase hex digits, each picked independently from the 16
     * symbols 0-9 then a-f using java.util.Random; e.g. length 4 might give "3fa0", and length 0
     * gives an empty string.
     */
    public static String randomHex(int length) {
        StringBuilder tmp = new StringBuilder();
        for (char ch = '0'; ch <= '9'; ++ch)
            tmp.append(ch);
        for (char ch = 'a'; ch <= 'f'; ++ch)
            tmp.append(ch);
        char[] symbols = tmp.toString().toCharArray();
        Random random = new Random();

        char[] buf = new char[length];

        for (int idx = 0; idx < buf.length; ++idx)
            buf[idx] = symbols[random.nextInt(symbols.length)];
        return new String(buf);
    }

    /**
     * Whole seconds since boot, not counting deep sleep, as SystemClock.uptimeMillis measures it;
     * the division truncates, e.g. 61999 ms gives 61.
     */
    public static long uptimeSeconds() {
        return SystemClock.uptimeMillis() / 1000;
    }

    /**
     * True only for a non-null id of exactly 28 ASCII letters or digits; any other character or
     * length gives false.
     */
    public static boolean isValidId(String id) {
        return (id != null && (id.length() == 28) && id.matches("[A-Za-z0-9]+"));
    }

    /**
     * Reports with an empty message; both overloads go through reportError.
     */
    public static void logException(Exception e) {
        logException(e, "");
    }

    public static void logException(Exception e, String errorMessage) {
        reportError(e, errorMessage, false);
    }

    /**
     * Rejects null arguments with a NullPointerException before anything is sent, then attaches
     * the message as the errorMessage custom key so it appears alongside the exception recorded
     * next.
     */
    private static void reportError(Exception e, String errorMessage, boolean logCat) {
        if (e == null) {
            throw new NullPointerException("exception is null");
        }
        if (errorMessage == null) {
            throw new NullPointerException("errorMessage is null");
        }

        Crashlytics.setString("errorMessage", errorMessage);
        Crashlytics.logException(e);
    }

    /**
     * Moves one element from fromIndex to toIndex, shifting the elements in between by one, by
     * rotating the sub-list that spans both indexes. With [A,B,C,D], moving 1 to 3 rotates [B,C,D]
     * left to give [A,C,D,B]; moving 3 to 1 rotates it right to give [A,D,B,C]. Indexes out of
     * range make subList throw.
     */
    public void moveItem(List<?> list, int fromIndex, int toIndex) {
        if (fromIndex == toIndex) {
            return;
        }

        if (fromIndex < toIndex) {
            Collections.rotate(list.subList(fromIndex, toIndex + 1), -1);
        } else {
            Collections.rotate(list.subList(toIndex, fromIndex + 1), 1);
        }
    }

    public boolean needsUpdate(Context context, String pkgName, int revision) {
        boolean needsUpdate = false;

        int curVersion = getVersionCode(context, pkgName);
        // A status code or a version of 0 means no update is reported, so a missing or disabled
        // package never needs one.
        if (curVersion <= 0) {
            Log.d("CommonFuncs", "Does not need updating");
        } else {
            // An update is needed only when the wanted revision is strictly newer: installed 12
            // with revision 13 gives true, and revision 12 gives false.
            if (revision > curVersion) {
                Log.d("CommonFuncs", pkgName + " needs updating " + curVersion + " " + revision);
                needsUpdate = true;
            } else {
                Log.d("CommonFuncs", "Does not need updating");
            }
        }
        return needsUpdate;
    }

    /**
     * Negative codes that getVersionCode returns in place of a version, so a single check for > 0
     * separates them from real versions.
     */
    public static final int PACKAGE_NOTFOUND = -1;
    public static final int PACKAGE_DISABLED = -2;
    public static final int PACKAGE_DISABLED_USER = -3;
    public static final int PACKAGE_NOTFOUND_NEW = -4; // enabled state could not be read

    /**
     * Checks the enabled setting first and reads versionCode only for a package that is not
     * disabled. The enabled-setting query throws for a package the PackageManager does not know,
     * which lands in the outer catch as PACKAGE_NOTFOUND_NEW; a failure in getPackageInfo gives
     * PACKAGE_NOTFOUND instead.
     */
    public int getVersionCode(Context context, String pkgName) {
        int ret = PACKAGE_DISABLED;

        try {
            switch (context.getPackageManager().getApplicationEnabledSetting(pkgName)) {
                case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                    // Package is disabled
                    Log.d("CommonFuncs", "package disabled: " + pkgName);
                    ret = PACKAGE_DISABLED;
                    break;
                case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
                    // Package is disabled by user
                    Log.d("CommonFuncs", "package disabled by user: " + pkgName);
                    ret = PACKAGE_DISABLED_USER;
                    break;
                default:
                    // Package is enabled
                    try {
                        ret = context.getPackageManager().getPackageInfo(pkgName, 0).versionCode;
                    } catch (Exception e) {
                        Log.d("CommonFuncs", "package not found : " + pkgName);
                        ret = PACKAGE_NOTFOUND;
                    }
            }
        } catch (Exception e) {
            Log.d("CommonFuncs", "package not found : " + pkgName);
            ret = PACKAGE_NOTFOUND_NEW;
        }
        return ret;
    }

    /**
     * Only the two not-found codes count as absent, so a disabled package still returns true.
     */
    public boolean isPackageInstalled(Context context, String pkgName) {
        int code = getVersionCode(context, pkgName);
        return !(code == PACKAGE_NOTFOUND_NEW || code == PACKAGE_NOTFOUND);
    }

    /**
     * Any exception while reading the package info leaves the empty string as the result.
     */
    public String getVersionName(Context context, String pkgName) {
        String ret = "";
        try {
            // Request information about package
            ret = context.getPackageManager().getPackageInfo(pkgName, 0).versionName;
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Turns a getVersionCode result into text: both not-found codes read as "none", and any other
     * number, such as a real version 12, is printed as "12".
     */
    public String describeStatus(int status) {
        String ret = "";
        switch (status) {
            case PACKAGE_DISABLED:
                ret = "package disabled";
                break;
            case PACKAGE_DISABLED_USER:
                ret = "package disabled by user";
                break;
            case PACKAGE_NOTFOUND:
                ret = "none";
                break;
            case PACKAGE_NOTFOUND_NEW:
                ret = "none";
                break;
            default:
                ret = String.valueOf(status);
        }
        return ret;
    }

    // true if the AA service v1 package is installed and enabled and the v2 package is not
    public boolean runningOnAAServiceV1(Context context) {
        boolean ret = false;
        try {
            // A package disabled by this setting returns false at once; a user-disabled one falls
            // through and is rejected by its negative version code.
            if (context.getPackageManager().getApplicationEnabledSetting("com.renrilin.advantage.aaservice") == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                Log.d("CommonFuncs", "runningOnAAServiceV1 aaservicev1 disabled");
                return false;
            }

            if (getVersionCode(context, "com.renrilin.advantage.aaservice") > 0) {
                if (getVersionCode(context, "com.renrilin.advantage.aaservice2") <= 0) {
                    ret = true;
                }
            }
        } catch (Exception e) {
            // The first query throws when that package is not installed, so the result stays
            // false.
            Log.d("CommonFuncs", "runningOnAAServiceV1 no aaservicev1");
        }
        return ret;
    }

    /**
     * Looks up a drawable in this app's package named dealer_ plus pRes, e.g. "abc" gives
     * dealer_abc; 0 means no such drawable, whether getIdentifier finds none or the lookup throws.
     */
    public int getLogoResourceId(Context pContext, String pRes) {
        String drawableName = "dealer_" + pRes;
        try {
            return pContext.getResources().getIdentifier(drawableName, "drawable", pContext.getPackageName());
        } catch (Exception e) {
            Log.e("CommonFuncs", "getLogoResourceID exception");
        }
        return 0;
    }

    @SuppressWarnings("CharsetObjectCanBeUsed")
    public HashMap<String, String> parseQuery(String queryString) {
        HashMap<String, String> pairs = new HashMap<>();

        // A null query yields an empty map rather than null.
        if (queryString == null)
            return pairs;

        //handle json a little differently
        if (queryString.startsWith("json=")) {
            // Everything after the json= prefix becomes one value, so an & or = inside the JSON
            // does not split it.
            pairs.put("json", urlDecode(queryString.substring(5, queryString.length())));
        } else {
            // StringTokenizer skips empty pieces, such as the one between &&, and a repeated key
            // keeps its last value. For example, a=1&b&c=x%20y maps a to 1, b to an empty string
            // and c to "x y".
            StringTokenizer st = new StringTokenizer(queryString, "&");
            while (st.hasMoreTokens()) {
                String pair = st.nextToken();
                int pos = pair.indexOf('=');
                if (pos >= 0) {
                    // The split is at the first =, so a=b=c maps a to b=c; only the key is
                    // trimmed, and the value keeps its spaces.
                    pairs.put(urlDecode(pair.substring(0, pos)).trim(), urlDecode(pair.substring(pos + 1)));
                } else {
                    pairs.put(urlDecode(pair).trim(), "");
                }
            }
        }
        return pairs;
    }

    // returns the input unchanged if decoding produced replacement characters
    @SuppressWarnings("CharsetObjectCanBeUsed")
    public String urlDecode(String pParam) {
        // Stays null when Uri.decode throws, and null is then returned.
        String ret = null;
        try {
            ret = Uri.decode(pParam);
        } catch (Exception e) {
            Log.d("CommonFuncs", "Error decoding", e);
        }
        if (ret != null) {
            if (ret.contains("\ufffd")) return pParam;
        }
        return ret;
    }
}
