/*
 * Receives the wall's light-request broadcasts and runs each on one background thread. onReceive
 * pulls the request name and query-string parameters from the intent and queues the work.
 * handleRequest parses the parameters and dispatches by name to LightController: most handlers
 * take only the json parameter, while the group ones take the whole map. A LightException thrown
 * by a handler is logged, and the request is dropped.
 */
package com.renrilin.advantage.lighting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renrilin.advantage.mode.CommonFuncs;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Delivers the wall screen's own light requests (local broadcast sendJsonMessageRequest, extras
 * messageRequest and messageParams) to LightController's handler of the same name, off the main
 * thread.
 */
public class LightRequestReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.renrilin.advantage.sendJsonMessageRequest";
    private static final String TAG = "LightRequestReceiver";
    /**
     * A single thread, so requests are handled one at a time in the order they arrive.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The application context is captured so the queued task holds no reference to the
        // receiver's context.
        final Context appContext = context.getApplicationContext();
        final String request = intent.getStringExtra("messageRequest");
        final String params = intent.getStringExtra("messageParams");
        // A broadcast without a request name is ignored; params may still be null and are passed
        // on as they are.
        if (request == null) {
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handleRequest(appContext, request, params);
                } catch (LightException e) {
                    Log.d(TAG, request + " rejected: " + e.getMessage());
                }
            }
        });
    }

    /** Returns the handler's result, or 0 for a request that is not a light request. */
    static int handleRequest(Context context, String request, String params) {
        // Parameters arrive as a query string; handlers read the json value from the parsed map.
        Map<String, String> data = new CommonFuncs().parseQuery(params);
        LightController controller = LightController.getInstance();
        switch (request) {
            case "setLight":
                return controller.setLight(context, data.get("json"), true);
            case "setLightsFromJson":
                return controller.setLightsFromJson(context, data.get("json"));
            case "setLightGroup":
                return controller.setLightGroup(context, data.get("json"));
            case "setLightScene":
                return controller.setLightScene(context, data.get("json"));
            case "runLightScene":
                return controller.runLightScene(context, data.get("json"));
            case "setLightAlarm":
                return controller.setLightAlarm(context, data.get("json"));
            case "runLightAlarm":
                return controller.runLightAlarm(context, data.get("json"));
            // The four group requests take the whole parsed map, since they need more than one
            // parameter.
            case "setLightGroupName":
                return controller.setLightGroupName(context, data);
            case "setLightNewGroupName":
                return controller.setLightNewGroupName(context, data);
            case "setLightToGroup":
                return controller.setLightToGroup(context, data);
            case "setLightToNewGroup":
                return controller.setLightToNewGroup(context, data);
            default:
                // An unknown request name is not an error; it returns 0 without calling the
                // controller.
                return 0;
        }
    }
}
