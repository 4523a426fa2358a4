/*
 * Checks whether the companion apps this build depends on are installed at a high enough version,
 * and raises those required versions from a JSON manifest fetched once per process. getInstance
 * creates the single instance, and its constructor starts the thread unless the build is a demo.
 * run() builds a URL from the saved server setting and the package name, then enqueues an OkHttp
 * call whose callback passes the body to updateVersions. The per-app minimums are static atomics,
 * written on that callback thread and read by the is...Installed and is...Available checks, which
 * hand them to CommonFuncs.needsUpdate.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renrilin.advantage.data.AirSystem;
import com.renrilin.advantage.mode.CommonFuncs;
import com.renrilin.advantage.model.AppManifest;
import com.renrilin.advantage.model.AppVersion;
import com.renrilin.advantage.myair4.R;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AppVersionChecker extends Thread {
    private static final String TAG = "AppVersionChecker";
    /** The setting that holds the manifest server's base address (default: the string version_server). */
    public static final String VERSION_SERVER_SETTING = "versionServer";
    /**
     * Holds the application context from getInstance, weakly, so run() returns early once it has
     * been collected.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Set once under the class lock and never reset, so every later getInstance call returns the
     * same, already started, checker.
     */
    private static AppVersionChecker instance = null;
    private final Gson gson = new Gson();
    /**
     * When set, isAppAvailable reports false whatever is installed.
     */
    AtomicBoolean disabled = new AtomicBoolean(false);
    /**
     * Set false when the manifest request fails, and true as soon as any response arrives,
     * successful or not.
     */
    public static final AtomicBoolean checking = new AtomicBoolean(false);
    /**
     * Fixed thresholds for isMyAppInstalled and isAaServiceAnyInstalled; unlike the atomics
     * further down, the manifest never changes them.
     */
    private final static Integer myAppMinVersion = 1008;
    /**
     * Lowest major part of the controller's myAppRev that isMyAppVersionSupported accepts.
     */
    private final static Integer minMajorVersion = 15;
    private final static Integer aaServiceVersion = 4048;

    /**
     * One shared helper for every package lookup: all version comparisons go through its
     * needsUpdate and getVersionCode.
     */
    private static final CommonFuncs packageChecker = new CommonFuncs();

    /**
     * Runs at most once per process, from getInstance. A demo build gets an instance whose thread
     * is never started, so no manifest is fetched and the built-in minimums stay.
     */
    private AppVersionChecker(Context context) {
        this.contextRef = new WeakReference<>(context);
        // Do not check version if built as a demo mode
        if (!HardwareDetector.isDemoBuild(context))
            start();
    }

    /**
     * Double-checked creation: the outer test skips the lock after the first call, and the inner
     * test stops two racing callers from each building an instance. The application context is
     * stored rather than the caller's own context.
     */
    public static AppVersionChecker getInstance(Context context) {
        if(instance == null) {
            synchronized (AppVersionChecker.class) {
                if(instance == null) {
                    instance = new AppVersionChecker(context.getApplicationContext());
                }
            }
        }
        //once created, always return previous one, ensuring its a single shot
        return instance;
    }

    /**
     * Compares against aaServiceV1Version, which the manifest can raise, not the fixed
     * aaServiceVersion.
     */
    private static boolean isAaServiceInstalled(Context context){
        return packageChecker.needsUpdate(context, "com.renrilin.advantage.aaservice",  aaServiceV1Version.get());
    }

    private static boolean isAaService2Installed(Context context){
        return packageChecker.needsUpdate(context, "com.renrilin.advantage.aaservice2",  aaServiceV2Version.get());
    }

    /**
     * Picks the zone app by substring of the running package name, testing myair4, ezone, zone10,
     * then myair5. A name holding two of these is checked only against the first, and a name
     * holding none gives false. Unlike the aaservice and waca checks, no device test comes first.
     */
    static boolean isAnyZoneAppInstalled(Context context){
        if (ActivityMain.packageName.get().contains("myair4")){
            return packageChecker.needsUpdate(context, "com.renrilin.advantage.myair4",  myair4Version.get());
        }
        if (ActivityMain.packageName.get().contains("ezone")){
            return packageChecker.needsUpdate(context, "com.renrilin.advantage.ezone",  ezoneVersion.get());
        }
        if (ActivityMain.packageName.get().contains("zone10")){
            return packageChecker.needsUpdate(context, "com.renrilin.advantage.zone10",  zone10Version.get());
        }
        if (ActivityMain.packageName.get().contains("myair5")){
            return packageChecker.needsUpdate(context, "com.renrilin.advantage.myair5",  myair5Version.get());
        }
        return false;
    }

    /**
     * The Play Store app is on this device, so an update can be fetched from it.
     */
    static boolean isPlayStoreAvailable(Context context) {
        return packageChecker.getVersionCode(context, "com.android.vending") > 0;
    }

    /**
     * Passes if either the v2 or the v1 package passes its own manifest-raisable minimum; v2 is
     * tested first, and the || skips v1 when v2 passes.
     */
    private static boolean isWacaInstalled(Context context){
        return packageChecker.needsUpdate(context, "com.advantage.air.aamyapp2",  wacaV2Version.get()) ||
                packageChecker.needsUpdate(context, "com.advantage.air.aamyapp",  wacaV1Version.get());
    }

    private static boolean isWacaV1Installed(Context context){
        return packageChecker.needsUpdate(context, "com.advantage.air.aamyapp",  wacaV1Version.get());
    }

    private static boolean isWacaV2Installed(Context context){
        return packageChecker.needsUpdate(context, "com.advantage.air.aamyapp2",  wacaV2Version.get());
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isAaServiceAvailable(Context context) {
        return HardwareDetector.isAaServiceDevice(context) && isAaServiceInstalled(context);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isAaService2Available(Context context) {
        return HardwareDetector.isAaServiceDevice(context) && isAaService2Installed(context);
    }

    private boolean isWacaAvailable(Context context) {
        return HardwareDetector.isAaServiceDevice(context) && isWacaInstalled(context);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean isWacaV1Available(Context context) {
        return HardwareDetector.isAaServiceDevice(context) && isWacaV1Installed(context);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean isWacaV2Available(Context context) {
        return HardwareDetector.isAaServiceDevice(context) && isWacaV2Installed(context);
    }

    public boolean isAppAvailable(Context context) {
        // disabled is tested first, so a disabled checker does no package lookups.
        return !disabled.get() && isAnyAppInstalled(context);
    }

    boolean isMyAppInstalled(Context context){
        // Uses the fixed myAppMinVersion for both package names, so manifest changes to the waca
        // minimums do not affect this check.
        return packageChecker.needsUpdate(context, "com.advantage.air.aamyapp",  myAppMinVersion) ||
                packageChecker.needsUpdate(context, "com.advantage.air.aamyapp2",  myAppMinVersion);
    }

    boolean isAaServiceAnyInstalled(Context context){
        return packageChecker.needsUpdate(context, "com.renrilin.advantage.aaservice",  aaServiceVersion) ||
                packageChecker.needsUpdate(context, "com.renrilin.advantage.aaservice2",  aaServiceVersion);
    }

    /**
     * Tries the aaservice apps, then this build's zone app, then the waca apps, and returns at the
     * first that passes.
     */
    public boolean isAnyAppInstalled(Context context) {

        if(isAaServiceAvailable(context) || isAaService2Available(context)) {
            return true;
        }

        if(isAnyZoneAppInstalled(context)){
            return true;
        }

        return isWacaAvailable(context);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean isMyAppVersionSupported(Context context, AirSystem airSystem) {
        // return true if device is aastring
        if (HardwareDetector.isAaServiceDevice(context)) {
            return true;
        }

        if(airSystem != null && airSystem.system.myAppRev != null) {
            // split takes a regex, so the dot is escaped; an unescaped "." would match every
            // character.
            String versionParts[] = airSystem.system.myAppRev.split("\\.");

            if(versionParts.length == 2) {
                try {
                    Integer majorVersion = Integer.valueOf(Integer.parseInt(versionParts[0]));
                    return majorVersion >= minMajorVersion;
                }
                catch(NumberFormatException ex) {
                    Messages.logErrorMessage(ex, "Warning exception caught! Cannot parse myAppRev version string!");
                }
            }
            else {
                Log.d(TAG, "Warning! myAppRev contains incorrect version string format");
            }
        }
        else {
            Log.d(TAG, "Warning! Null DataSystem or myAppRev!");
        }
        // Fail open - If something fails here and we cannot parse it, still allow the app to run
        return true;
    }

    /**
     * Returns without a request when the context is gone or getVersionUrl finds no matching
     * package. Only the enqueue happens on this thread, so updateVersions runs on OkHttp's
     * callback thread and writes the shared atomics from there.
     */
    public void run() {
        if (contextRef.get() == null) {
            return;
        }

        // getVersionUrl reads the context without a null check, so the test above must come first.
        if(getVersionUrl().isEmpty()) {
            return;
        }

        Request request = new Request.Builder().url(getVersionUrl()).build();

        ActivityMain.sharedLock.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                checking.set(false);
                exception.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Set before the status is checked, so an error status or empty body still leaves
                // it true.
                checking.set(true);
                // Replies outside the 2xx range are ignored, and the built-in minimums stay as
                // they are.
                if(response.isSuccessful()) {
                    ResponseBody responseBody = response.body();

                    if(responseBody == null)
                        return;

                    String responseStr = null;
                    // string() reads the whole body; if it throws, the error is logged and
                    // responseStr stays null, so nothing is updated.
                    try {
                        responseStr = responseBody.string();
                    }
                    catch (IOException e) {
                        Messages.logError(e);
                    }

                    if(responseStr != null) {
                        Log.d(TAG, "getVersionString : " + responseStr);
                        updateVersions(responseStr);
                    }
                }
            }
        });
    }

    /**
     * Builds the server address plus a per-app path. The server comes from the versionServer
     * preference, falling back to the version_server string resource. myair5 is tested first, then
     * ezone, myair4 and zone10. Example: a package containing "ezone" with server S gives
     * S/versionAndroidEzone. A package matching none returns the empty string, and run() stops.
     */
    private String getVersionUrl() {
        String versionUrl = "";
        Context context = contextRef.get();
        String server = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(VERSION_SERVER_SETTING, context.getString(R.string.version_server));
        if(ActivityMain.packageName != null){
            if (ActivityMain.packageName.get().contains("myair5")){
                return server + "/versionAndroidMyAir5";
            }
            if (ActivityMain.packageName.get().contains("ezone")){
                return server + "/versionAndroidEzone";
            }
            if (ActivityMain.packageName.get().contains("myair4")){
                return server + "/versionAndroidMyAir4";
            }
            if (ActivityMain.packageName.get().contains("zone10")){
                return server + "/versionAndroidZone10";
            }
        }
        return versionUrl;
    }

    /**
     * Current minimum version per package, passed to needsUpdate. They start at built-in values,
     * and updateVersions can only raise them; being private and unstored, they last only for the
     * process.
     */
    private static final AtomicInteger myair5Version = new AtomicInteger(2120);
    private static final AtomicInteger myair4Version = new AtomicInteger(7042);
    private static final AtomicInteger ezoneVersion = new AtomicInteger(7044);
    private static final AtomicInteger zone10Version = new AtomicInteger(7042);
    private static final AtomicInteger aaServiceV1Version = new AtomicInteger(4048);
    private static final AtomicInteger aaServiceV2Version = new AtomicInteger(4048);
    private static final AtomicInteger wacaV1Version = new AtomicInteger(1008);
    private static final AtomicInteger wacaV2Version = new AtomicInteger(1008);
    /**
     * Force-update flags; each is set to the manifest's value, true or false, whenever the
     * manifest gives one.
     */
    private static final AtomicBoolean myPlaceForceUpdate = new AtomicBoolean(false);
    private static final AtomicBoolean ezoneForceUpdate = new AtomicBoolean(false);
    private static final AtomicBoolean myair4ForceUpdate = new AtomicBoolean(false);
    private static final AtomicBoolean zone10ForceUpdate = new AtomicBoolean(false);
    private static final AtomicBoolean aaServiceV1ForceUpdate = new AtomicBoolean(false);
    private static final AtomicBoolean aaServiceV2ForceUpdate = new AtomicBoolean(false);
    private static final AtomicBoolean wacaV1ForceUpdate = new AtomicBoolean(false);
    private static final AtomicBoolean wacaV2ForceUpdate = new AtomicBoolean(false);

    /**
     * Parses the manifest and merges each known app entry into the fields above. A parse error is
     * logged and changes nothing, as does an empty body, for which Gson returns null. A version is
     * taken only if present and higher: with myair5Version at 2120, a "myplace" version of 2100 is
     * ignored and 2130 replaces it. Missing entries or null fields keep the current values.
     */
    private void updateVersions(String responseStr) {
        if (responseStr == null) return;
        // Gson returns null for empty input, which the null check below treats as no update.
        AppManifest manifest;
        try {
            manifest = gson.fromJson(responseStr, AppManifest.class);
        } catch (JsonParseException e) {
            Log.w(TAG, "Version manifest could not be parsed", e);
            return;
        }
        if (manifest == null) return;

        // The manifest calls the myair5 app "myplace", so that key feeds myair5Version and
        // myPlaceForceUpdate.
        AppVersion myPlace = manifest.apps.get("myplace");
        if (myPlace != null) {
            if (myPlace.version != null && myPlace.version > myair5Version.get()) {
                myair5Version.set(myPlace.version);
            }
            if (myPlace.forceUpdate != null) {
                myPlaceForceUpdate.set(myPlace.forceUpdate);
            }
        }
        AppVersion ezone = manifest.apps.get("ezone");
        if (ezone != null) {
            if (ezone.version != null && ezone.version > ezoneVersion.get()) {
                ezoneVersion.set(ezone.version);
            }
            if (ezone.forceUpdate != null) {
                ezoneForceUpdate.set(ezone.forceUpdate);
            }
        }
        AppVersion myair4 = manifest.apps.get("myair4");
        if (myair4 != null) {
            if (myair4.version != null && myair4.version > myair4Version.get()) {
                myair4Version.set(myair4.version);
            }
            if (myair4.forceUpdate != null) {
                myair4ForceUpdate.set(myair4.forceUpdate);
            }
        }
        AppVersion zone10 = manifest.apps.get("zone10");
        if (zone10 != null) {
            if (zone10.version != null && zone10.version > zone10Version.get()) {
                zone10Version.set(zone10.version);
            }
            if (zone10.forceUpdate != null) {
                zone10ForceUpdate.set(zone10.forceUpdate);
            }
        }
        AppVersion aaservicev1 = manifest.apps.get("aaservicev1");
        if (aaservicev1 != null) {
            if (aaservicev1.version != null && aaservicev1.version > aaServiceV1Version.get()) {
                aaServiceV1Version.set(aaservicev1.version);
            }
            if (aaservicev1.forceUpdate != null) {
                aaServiceV1ForceUpdate.set(aaservicev1.forceUpdate);
            }
        }

        AppVersion aaservicev2 = manifest.apps.get("aaservicev2");
        if (aaservicev2 != null) {
            if (aaservicev2.version != null && aaservicev2.version > aaServiceV2Version.get()) {
                aaServiceV2Version.set(aaservicev2.version);
            }
            if (aaservicev2.forceUpdate != null) {
                aaServiceV2ForceUpdate.set(aaservicev2.forceUpdate);
            }
        }
        AppVersion wacav1 = manifest.apps.get("wacav1");
        if (wacav1 != null) {
            if (wacav1.version != null && wacav1.version > wacaV1Version.get()) {
                wacaV1Version.set(wacav1.version);
            }
            if (wacav1.forceUpdate != null) {
                wacaV1ForceUpdate.set(wacav1.forceUpdate);
            }
        }
        AppVersion wacav2 = manifest.apps.get("wacav2");
        if (wacav2 != null) {
            if (wacav2.version != null && wacav2.version > wacaV2Version.get()) {
                wacaV2Version.set(wacav2.version);
            }
            if (wacav2.forceUpdate != null) {
                wacaV2ForceUpdate.set(wacav2.forceUpdate);
            }
        }
    }
}
