/*
 * Sends light, group, scene and alarm changes out as messages and applies light name, state and
 * value changes to the local Light objects. Each send turns an object into JSON with one shared
 * Gson instance, builds a body of the form json=<object>, and passes it to Messages.sendMessage
 * under a command name such as setLight or runLightScene. On devices where isAaServiceDevice is
 * true it also logs the command and JSON through FirebaseComms when an instance exists. The name
 * and state setters change the local Light, send a trimmed copy of it and then call its doUpdate.
 * One instance is shared through getInstance.
 */
package com.renrilin.advantage.lights;

import android.content.Context;
import android.util.Log;

import com.renrilin.advantage.FirebaseComms;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.mode.OnOffState;
import com.renrilin.advantage.mode.CommonFuncs;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.data.Alarm;
import com.renrilin.advantage.data.DataStores;
import com.renrilin.advantage.data.Light;
import com.renrilin.advantage.data.LightGroup;
import com.renrilin.advantage.data.LightScene;
import com.google.gson.Gson;

public class LightController {
    /**
     * Created lazily by getInstance; the outer null check avoids taking the lock once the instance
     * exists.
     */
    private static LightController instance = null;
    private static final String tag = LightController.class.getSimpleName();

    /**
     * Gson leaves null fields out of its output by default, so fields set to null below are left
     * out of the sent JSON.
     */
    private Gson gson = new Gson();

    private LightController() {
    }

    public static LightController getInstance() {
        if (null == instance) {
            synchronized (LightController.class) {
                if (instance == null) {
                    instance = new LightController();
                }
            }
        }
        return instance;
    }

    // Returns the prefix plus a random suffix that no light uses yet
    String generateUniqueId(String prefix) {
        String uniqueId = "";
        boolean found = false;
        while (!found) {
            // Each try appends CommonFuncs.randomHex(5) to the prefix and looks the result up in
            // the light store; the MasterStore lock is held only for each lookup and is released
            // between tries.
            uniqueId = prefix + CommonFuncs.randomHex(5);
            synchronized (MasterStore.class) {
                MasterStore masterStore = MasterStore.getInstance();
                DataStores lightStores = masterStore.lightStores;
                if (masterStore.lightStores.lightStore.getLight(uniqueId) == null) {
                    found = true;
                }
            }
        }
        return uniqueId;
    }

    void setLightName(Context context, Light light) {
        synchronized (MasterStore.class) {
            Log.d(tag, "setLightName " + light.id + " " + light.name);
            // The off passed to the constructor is discarded: with state and type nulled they are
            // left out of the JSON, so the message carries a name change, not a state change.
            Light lightUpdate = new Light(light.id, light.name, OnOffState.off);
            lightUpdate.state = null;
            lightUpdate.type = null;
            sendLightIfNotNull(context, lightUpdate);
            light.doUpdate(context);
        }
    }

    /**
     * Returns true only when state differs from the light's current state; an equal state changes
     * nothing, sends nothing and skips doUpdate. sendMessage controls whether a setLight message
     * goes out, and updateGroupState controls whether the store re-checks the group state for this
     * light. state must not be null, since equals is called on it.
     */
    public boolean setLightState(Context context, MasterStore masterStore, Light light, OnOffState state, boolean sendMessage, boolean updateGroupState) {
        Log.d(tag, "setLightState " + light.id + " isOn " + light.state + " sendMessage " + sendMessage);
        boolean stateChanged = false;
        if (!state.equals(light.state)) {
            light.state = state;
            stateChanged = true;
            if (updateGroupState){
                // Lights of type 1 and 4 are left out of the group-state check.
                if (light.type != 1 && light.type != 4) {
                    masterStore.lightStores.lightStore.checkGroupState(context, masterStore, light.id);
                }
            }
            if (sendMessage) {
                Light lightUpdate = new Light();
                // Copies the light into a fresh object, then clears name and type so Gson omits
                // them and the message carries the state.
                lightUpdate.update(null, light, null);
                lightUpdate.name = null;
                lightUpdate.type = null;
                sendLightIfNotNull(context, lightUpdate);
            }
            light.doUpdate(context);
        }
        return stateChanged;
    }

    /**
     * A null light is dropped without sending anything.
     */
    private void sendLightIfNotNull(Context activity, Light light) {
        if (light != null) {
            postLight(activity, light);
        }
    }

    private void postLight(Context context, final Light light) {
        String sendString;

        // convert java object to JSON format and
        // return as JSON formatted string
        String json = gson.toJson(light);
        sendString = "json=" + json;
        Log.d(tag, "DBG Sending setLight," + sendString);
        Messages.sendMessage(context, "setLight", sendString);
        // The extra Firebase log happens only on isAaServiceDevice devices, and only if
        // FirebaseComms.getInstance returns an instance.
        if (HardwareDetector.isAaServiceDevice(context)) {
            FirebaseComms fbc = FirebaseComms.getInstance();
            if (fbc != null) {
                fbc.logRemoteMessage("setLight" + json, "T");
            }
        }
    }

    /**
     * Unlike lights, scenes and alarms, a group is posted directly without a null check.
     */
    public void sendLightGroup(Context context, LightGroup group) {
        String json = gson.toJson(group);
        String sendString = "json=" + json;
        Log.d(tag, "DBG Sending setLightGroup," + sendString);
        Messages.sendMessage(context, "setLightGroup", sendString);
        if (HardwareDetector.isAaServiceDevice(context)) {
            FirebaseComms fbc = FirebaseComms.getInstance();
            if (fbc != null) {
                fbc.logRemoteMessage("setLightGroup" + json, "T");
            }
        }
    }

    private void sendLightSceneIfNotNull(Context activity, LightScene scene) {
        if (scene != null) {
            postLightScene(activity, scene);
        }
    }

    private void sendLightAlarmIfNotNull(Context activity, Alarm alarm) {
        if (alarm != null) {
            postLightAlarm(activity, alarm);
        }
    }


    private void postLightScene(Context context, LightScene scene) {
        String sendString;
        // convert java object to JSON format and
        // return as JSON formatted string
        String json = gson.toJson(scene);
        sendString = "json=" + json;
        Log.d(tag, "DBG Sending setLightScene," + sendString);
        Messages.sendMessage(context, "setLightScene", sendString);

        if (HardwareDetector.isAaServiceDevice(context)) {
            FirebaseComms fbc = FirebaseComms.getInstance();
            if (fbc != null) {
                fbc.logRemoteMessage("setLightScene" + json, "T");
            }
        }
    }


    private void postLightAlarm(Context context, Alarm alarm) {
        String sendString;
        // convert java object to JSON format and
        // return as JSON formatted string
        String json = gson.toJson(alarm);
        sendString = "json=" + json;
        Log.d(tag, "DBG Sending setLightAlarm," + sendString);
        Messages.sendMessage(context, "setLightAlarm", sendString);

        if (HardwareDetector.isAaServiceDevice(context)) {
            FirebaseComms fbc = FirebaseComms.getInstance();
            if (fbc != null) {
                fbc.logRemoteMessage("setLightAlarm" + json, "T");
            }
        }
    }

    private void requestRunLightScene(Context context, LightScene scene) {
        if (scene != null) {
            postRunLightScene(context, scene);
        }
    }

    /**
     * Uses the same scene JSON as postLightScene; only the command name runLightScene differs.
     */
    private void postRunLightScene(Context context, LightScene scene) {
        String sendString;
        // convert java object to JSON format and
        // return as JSON formatted string
        String json = gson.toJson(scene);
        sendString = "json=" + json;
        Log.d(tag, "DBG Sending runLightScene," + sendString);
        Messages.sendMessage(context, "runLightScene", sendString);

        if (HardwareDetector.isAaServiceDevice(context)) {
            FirebaseComms fbc = FirebaseComms.getInstance();
            if (fbc != null) {
                fbc.logRemoteMessage("runLightScene" + json, "T");
            }
        }
    }


    // Flips the on/off state of lights of type 2 or 3; other types are left alone
    void toggleLight(Context context, MasterStore masterStore, Light light) {

        // Any state that is not on becomes on; the change is always sent, and the group state is
        // always re-checked.
        if (light.type == 2 || light.type == 3) {
            if (light.state.equals(OnOffState.on)) {
                setLightState(context, masterStore, light, OnOffState.off, true, true);
            } else {
                setLightState(context, masterStore, light, OnOffState.on, true, true);
            }
        }
    }

    void setLightValue(Context context, Light light, int value) {
        // Sends by default.
        setLightValue(context, light, value, true);
    }

    void setLightValue(Context context, Light light, int value, boolean sendFlag) {
        synchronized (MasterStore.class) {
            // Nothing happens when value equals the current value. Unlike the state and name
            // setters, the full light object is sent rather than a trimmed copy, and doUpdate is
            // not called; with sendFlag false only the local value changes.
            if (light.value != value) {
                light.value = value;
                if (sendFlag) {
                    sendLightIfNotNull(context, light);
                }
            }
        }
    }

    /**
     * Sends runLightScene for the scene; a null scene is ignored.
     */
    public void runLightScene(Context context, LightScene scene) {
        requestRunLightScene(context, scene);
    }

    // Send scene if it is not null
    void sendLightScene(Context activity, LightScene scene) {
        sendLightSceneIfNotNull(activity, scene);
    }

    void sendLightAlarm(Context activity, Alarm alarm) {
        // A null alarm is ignored.
        sendLightAlarmIfNotNull(activity, alarm);
    }

}
