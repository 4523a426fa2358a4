/*
 * Parses one response body and applies it to app state. Bodies starting with '{' go as JSON to
 * MasterStore.updateFromJson under the MasterStore class lock; all others are treated as XML,
 * checked for a root tag and dispatched on their request element. Login replies start a follow-up
 * scan request, and getSystemData replies, by system type, open a screen, launch another package,
 * or go to ConfigManager.processSystemData. HttpRequestTask creates it with the request and the
 * bytes, while the boolean constructor plus setData lets a caller run a forced JSON update that
 * has no request.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.renrilin.advantage.data.AirSystem;
import com.renrilin.advantage.data.ApiRequest;
import com.renrilin.advantage.lighting.ConfigManager;
import com.renrilin.advantage.lighting.SettingsRepository;
import com.renrilin.advantage.mode.FileLogger;
import com.renrilin.advantage.model.MasterStore;

import java.lang.ref.WeakReference;

@SuppressWarnings({"MagicNumber"})
public class ResponseHandler implements Runnable {

    private static final String TAG = "ResponseHandler";
    // Static and filled lazily from ConfigManager.getInstance in every path that sets data.
    private static ConfigManager appSettings = null;
    private boolean forceUpdate = false;
    // Set when a scan hit arrives after scanning was cancelled, and passed through to
    // updateFromJson.
    private boolean fromScan = false;
    // values from whoever created the handler
    private WeakReference<Context> contextRef;
    private ApiRequest request;
    private byte[] payload;

    /**
     * @param context    - context used while processing the data
     * @param bytes      - raw returned data bytes
     * @param request    - the original request
     */
    ResponseHandler(Context context, byte[] bytes, ApiRequest request) {
        this.contextRef = new WeakReference<>(context);
        this.payload = bytes;
        this.request = request;
        if (appSettings == null) {
            appSettings = ConfigManager.getInstance();
        }
    }

    // Leaves context, payload and request null; setData must be called before run, or run stops at
    // the payload check.
    public ResponseHandler(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    @SuppressWarnings("SameParameterValue")
    ResponseHandler(Context context, byte[] byteArray, ApiRequest request, boolean fromScan) {
        this(context, byteArray, request);
        this.fromScan = fromScan;
        if (appSettings == null) {
            appSettings = ConfigManager.getInstance();
        }
    }

    public void setData(Context context, byte[] response) {
        this.contextRef = new WeakReference<>(context);
        this.payload = response;
        // With no request, the JSON path passes a null ip address to updateFromJson.
        this.request = null;
        if (appSettings == null) {
            appSettings = ConfigManager.getInstance();
        }
    }

    /**
     * Parse the byte array as JSON or as an xml structure
     */
    @Override
    public void run() {
        String requestString = null;
        XmlTagReader xmlTagReader = null;
        Integer authenticated;

        // Bodies of two bytes or fewer are rejected, which includes an empty JSON object {}.
        if (payload == null || payload.length <= 2) {
            Log.e(TAG, "Invalid string received");
            return;
        }
        Log.v(TAG, "RunnableParseData running.");

        xmlTagReader = new XmlTagReader();

        boolean broadcastSent;

        // The JSON update and the broadcastSent read happen under the MasterStore class lock; XML
        // parsing below runs without it, using the snapshot taken here.
        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();

            // Only the first byte is checked, so a body with leading whitespace is treated as XML.
            if (payload[0] == '{') {
                String ipAddress = null;
                if (request != null) {
                    ipAddress = request.ipAddress;
                }
                String payloadAsString = new String(payload);
                try {
                    master.updateFromJson(contextRef.get(), payloadAsString, ipAddress, fromScan, forceUpdate);
                } catch(ClassCastException e) {
                    Messages.logErrorMessage(e, payloadAsString);
                }

                return;
            }
            //Check to see if it is a CAN response (used for debugging)
            if (xmlTagReader.indexOfCommand(payload) != -1) {
                Log.v(TAG, "DBG rxed CAN=" + new String(payload) + ".");
                return;
            }
            // Snapshot used later to decide whether a getSystemData reply is still acted on.
            broadcastSent = master.broadcastSent;
        }

        // Bodies without the tag are written to the app_error file log and dropped.
        if (!xmlTagReader.hasTag(payload, "iZS10.3".getBytes())) {
            Log.d(TAG, "XML failed - no start and stop tags " + new String(payload));
            FileLogger.getInstance().log("app_error", new String(payload));
            return;
        }
        try {
            requestString = xmlTagReader.getString(payload, "request".getBytes());
        } catch (IllegalArgumentException e) {
            Messages.logErrorMessage(e, "XML failed - no request string");
        }
        // Null when the request element is missing or getString threw.
        if (requestString == null) {
            Log.d(TAG, "XML failed - no request string");
            FileLogger.getInstance().log("app_error", new String(payload));
            return;
        }
        FileLogger.getInstance().log("app", new String(payload));

        String macAddress = null;
        try {
            macAddress = xmlTagReader.getString(payload, "mac".getBytes());
        } catch (IllegalArgumentException e) {
            Messages.logNonFatalMessage(e, "RunnableParseData - XML - failed to parse mac");
        }

        // Null means the element was missing or unparsable; only an explicit 0 ends processing
        // below.
        authenticated = null;
        try {
            authenticated = xmlTagReader.getInteger(payload, "authenticated".getBytes());
        } catch (IllegalArgumentException e) {
            Messages.logNonFatalMessage(e, "RunnableParseData - XML - failed to parse mac");
        }
        // authenticated 0 stops here; when no mac was found, the request's ip address is recorded
        // as its macAddress.
        if (authenticated != null && authenticated == 0) {
            if (macAddress == null) {
                Log.d(TAG, "XML failed - no mac address - most probably a myair1");
                request.macAddress = request.ipAddress;
            }

            return;
        }

        if (requestString.contains("login")) {
            // Only authenticated 1 starts a new default scan request to the same host on port 80,
            // on its own thread with a 4500 ms timeout.
            if (authenticated != null && authenticated == 1) {
                Log.d(TAG, "Got login authentication, sending getSystemData request to " + request.ipAddress);
                ApiRequest apiRequest = ApiRequest.dataHttpRequestScan(request.ipAddress);
                apiRequest.port = "80";
                Context context = contextRef.get();
                if (context == null) return;
                HttpRequestTask httpRequestTask = new HttpRequestTask(context, apiRequest, 4500, false);
                Thread threadMessageSend = new Thread(httpRequestTask);
                threadMessageSend.start();
            }

        } else if (requestString.contains("getSystemData") && !broadcastSent) {

            // getSystemData replies are acted on only when broadcastSent was false in the snapshot
            // above.
            Log.d(TAG, "Received getSystemData XML: " + new String(payload));

            Integer systemType = null;
            try {
                systemType = xmlTagReader.getInteger(payload, "type".getBytes());
            } catch (IllegalArgumentException e) {
                Messages.logErrorMessage(e, "RunnableParseData - XML - Failed to parse system type");
            }

            // Without a parsable type the reply is dropped.
            if (systemType == null) {
                return;
            }

            Context context = contextRef.get();

            if (context == null) {
                return;
            }

            // Types 13 to 18 open the wall-screen update fragment only when the context is an
            // ActivityMain; with any other context nothing happens.
            if (systemType == 13 ||
                    systemType == 14 ||
                    systemType == 15 ||
                    systemType == 16 ||
                    systemType == 17 ||
                    systemType == 18
                    ) {
                //must be wall screen - cast is valid as checked with instanceof
                if (context instanceof ActivityMain) {
                    //We are on ActivityMain
                    Messages.showMainMessageWithExtra((ActivityMain) context, "FragmentUpdateWallScreen", 0, "xml");
                }

            } else if (systemType == 10) {
                //launch the zone10 app if it is installed
                ActivityMain activityMain = ActivityMain.activityRef.get();
                // Uses the static ActivityMain reference rather than contextRef.
                if (activityMain == null) return;
                Intent intent = activityMain.getPackageManager().getLaunchIntentForPackage("com.renrilin.advantage.zone10bw");
                // The other package is launched only when it is installed and this app's own
                // package name contains zone10; the current task is then closed, with
                // finishAndRemoveTask from Lollipop on.
                if (intent != null && ActivityMain.packageName.get().contains("zone10")) {
                    activityMain.startActivity(intent);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        activityMain.finishAndRemoveTask();
                    } else {
                        activityMain.finish();
                    }
                } else {
                    synchronized (MasterStore.class) {
                        MasterStore master = MasterStore.getInstance();
                        // Otherwise sysType is set to zone10 under the MasterStore lock and the
                        // incompatible screen is shown.
                        master.masterData.system.sysType = "zone10";
                    }
                    Messages.showMainMessage(activityMain, "FragmentInCompatible", 0);
                }

            } else {
                // All other types hand the raw payload and request string to processSystemData
                // while holding the SettingsRepository class lock.
                synchronized (SettingsRepository.class) {

                    AirSystem airSystem = SettingsRepository.getAirSystem(context);
                    appSettings.processSystemData(context, airSystem, requestString, payload);
                }
            }
        } else {
            // Unknown request strings, and getSystemData replies after broadcastSent was already
            // set, are only logged.
            Log.d(TAG, "Request : " + requestString + " do not know what to do with it!");
        }
    }
}
