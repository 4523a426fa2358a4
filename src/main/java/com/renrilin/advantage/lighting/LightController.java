/*
 * Manages the lights, light groups, scenes and alarms stored in an AirSystem, and keeps that
 * stored state in step with a light module over CAN. Each entry point parses JSON or a key/value
 * map, takes the SettingsRepository.class lock, loads the system, changes it, sends hex commands
 * through SettingsStore and persists through saveLightsToJson, which also tells StateNotifier.
 * Scenes and alarms store their commands as one space-separated string built by buildLightCommand.
 * Running one resends each command and feeds toRelayMessage's echo of it into handleCanMessage, so
 * the stored light state follows what was sent. handleCanMessage also adds and removes lights from
 * module status messages, and removeExpiredLights drops lights whose status refreshes have
 * stopped.
 */
package com.renrilin.advantage.lighting;

import android.content.Context;
import android.util.Log;

import com.renrilin.advantage.Messages;
import com.renrilin.advantage.data.AirSystem;
import com.renrilin.advantage.data.Alarm;
import com.renrilin.advantage.data.Light;
import com.renrilin.advantage.data.LightGroup;
import com.renrilin.advantage.data.LightScene;
import com.renrilin.advantage.data.SceneIds;
import com.renrilin.advantage.data.SystemInfo;
import com.renrilin.advantage.mode.CommonFuncs;
import com.renrilin.advantage.mode.OnOffState;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static com.renrilin.advantage.data.SceneIds.SCENE_MY_ECO;
import static com.renrilin.advantage.data.SceneIds.SCENE_MY_GOODBYE;
import static com.renrilin.advantage.data.SceneIds.SCENE_MY_SUNSET;
import static com.renrilin.advantage.data.SceneIds.SCENE_MY_UNDO;
import static com.renrilin.advantage.data.SceneIds.SCENE_MY_WELCOME;

/**
 * Lazily created singleton. hasFieldValue, readUid, readIntField, readHexField and roomSuffix are
 * not declared or statically imported here, so they come from BaseController. Every method that
 * touches stored data does so inside synchronized (SettingsRepository.class). Nested calls such as
 * runLightScene calling handleCanMessage re-enter that monitor, which Java allows.
 */
public class LightController extends BaseController {
    private static final String TAG = "LightController";
    private static LightController instance;
    /**
     * State given to lights that setLightRelayMode restores from a backup or creates for a newly
     * reported room.
     */
    private static final OnOffState DEFAULT_STATE = OnOffState.off;
    /**
     * A name of exactly 12 characters is accepted and 13 is rejected. The field is not final, but
     * nothing here reassigns it.
     */
    private static int MAX_NAME_LENGTH = 12;  // for group, light, alarm and scene names

    /**
     * One Gson instance is shared by all the JSON entry points (scene, alarm, group, light and
     * light-map requests).
     */
    private Gson gson = new Gson();

    private LightController() {
    }

    /**
     * Double-checked creation. The outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each creating one.
     */
    public static LightController getInstance() {
        if (instance == null) {
            synchronized (LightController.class) {
                if (instance == null) {
                    instance = new LightController();
                }
            }
        }
        return instance;
    }

    /**
     * With a non-null context the stored system is loaded and expired lights are swept under the
     * shared lock. The returned string is built only from fixed text, so it is the same whatever
     * the stored state. A null context skips the sweep and still returns that string.
     */
    public String refreshAndGetStatus(Context context) {
        if (context != null) {
            synchronized (SettingsRepository.class) {
                AirSystem system = SettingsRepository.load(context);
                removeExpiredLights(context, system);
            }
        }
        String message = "02" + "01"; //02-device type
        message += "000000000360000000000";
        message += " " + "02" + "01" + "00000" + "02" + "36" + "000000000000";
        return message;
    }

    /**
     * Puts the fixed prefix "0201" and a fixed suffix around str. handleCanMessage uses it to
     * reply to a module with its uid after a newer-style status message.
     */
    private String wrapInMessage(String str) {
        return  "0201"  + str + "0300000000000000";
    }

    /**
     * Expiry is measured in CommonFuncs.uptimeSeconds. A light with no expiryTime or 0 is not removed on
     * this sweep; it is set to 1, which is already past on the next sweep. It is removed then,
     * unless a setup message has moved its expiry forward in setLightRelayMode.
     */
    private void removeExpiredLights(Context context, AirSystem system) {
        // Uptime seconds, the same clock setLightRelayMode uses when it sets expiryTime to now +
        // 70.
        Long now = CommonFuncs.uptimeSeconds();
        // Ids are collected first and removed after the loop, so the lights map is not changed
        // while its values are being iterated.
        ArrayList<String> expiredLights = new ArrayList<>();

        for (Light light : system.myLights.lights.values()) {
            if (light.expiryTime == null || light.expiryTime == 0) {
                light.expiryTime = 1L;
            } else if (light.expiryTime < now) {
                Log.d(TAG, "Light expired - " + light.id);
                expiredLights.add(light.id);
            }
        }

        for (String id : expiredLights) {
            backupAndRemoveLight(system, id);
        }
        // Only actual removals trigger a save. Setting an unset expiry to 1 does not cause a save
        // on its own.
        if (expiredLights.size() > 0) {
            //save the system
            saveLightsToJson(context, system);
        }
    }

    /**
     * Returns null in three cases: the key is missing, the text is not an integer, or the value is
     * outside the inclusive range min..max. Only the first two are logged. With min 1 and max 100,
     * "100" returns 100, "0" returns null and "abc" logs a parse error and returns null.
     */
    private Integer parseBoundedInt(String logTag, String key, Map<String, String> data, int min, int max) {
        String valueStr = data.get(key);
        if (valueStr == null) {
            Log.d(TAG, logTag + " problem finding " + key);
            return null;
        }
        try {
            final int value = Integer.valueOf(valueStr);
            if (value < min || value > max) {
                return null;
            }
            return value;
        } catch (final NumberFormatException ex) {
            Messages.logErrorMessage(ex, logTag + " problem parsing value of " + valueStr);
        }

        return null;
    }

    /**
     * Accepts only ids of exactly seven lowercase hex characters, because matches() must cover the
     * whole string. "abc1201" passes, while "ABC1201" and "abc120" are rejected with a log line.
     * buildLightCommand relies on this length when it splits the id.
     */
    private String parseValidId(String logTag, Map<String, String> data) {
        String id = data.get("id");
        if (id == null) {
            Log.d(TAG, logTag + " id is corrupt or not present");
            return null;
        }
        if (id.length() != 7) {
            Log.d(TAG, logTag + " id is corrupt - wrong length " + id);
            return null;
        }
        if (!id.matches("[0-9a-f]+$")) {  // check for hexadecimal
            Log.d(TAG, logTag + " id contains invalid characters " + id);
            return null;
        }
        return id;
    }

    /**
     * Builds the command for one light: "02", "01", all of the id except its last two characters,
     * "01", then the last two characters, then the encoded level. For a seven-character id
     * "abc1201" the prefix is "0201abc120101". That puts the uid at offset 4, "01" at offset 9 and
     * the suffix at offset 11, the offsets handleCanMessage reads for a control message.
     * light.state must be non-null and the id at least two characters long.
     */
    private String buildLightCommand(Light light) {
        String value = "02"; //device type
        value += "01"; //data message
        value += light.id.substring(0, light.id.length() - 2); //can id
        value += "01";   //relay id
        value += light.id.substring(light.id.length() - 2);   //aircon id

        //state, value
        char[] stateAndLevel = new char[6];
        Integer lightValue = light.value;
        // a null value (relay) is sent as full brightness
        if (lightValue == null) lightValue = 100;

        // The level is split in two: the whole part goes in the first character and the tenths
        // digit in the second. handleCanMessage decodes the same layout with & 0x7f, & 0x80 and
        // decimal / 10.
        double level = LevelConverter.toLevel(lightValue) ;
        int wholeLevel = (int) level;
        // The on flag is added as 128 (bit 0x80), so the whole level must stay below 128 to stay
        // separate from it. For example, a level of 37.5 with the light on gives 37 + 128 = 165
        // here.
        stateAndLevel[0] = (char) wholeLevel;

        if (light.state.equals(OnOffState.on)) {
            stateAndLevel[0] += 128;
        }

        // The tenths digit is taken from level * 10 minus the whole part * 10. For 37.5 that is
        // 375 - 370 = 5. The remaining four characters of the array stay '\0'.
        stateAndLevel[1] = (char) ((level * 10) - (wholeLevel * 10));
        value += SettingsStore.encode(stateAndLevel, false);      //state, value

        return value;
    }

    /**
     * Builds a throwaway Light so a command can be sent without touching stored data. Callers such
     * as updateLight and applyLightData update the stored light separately through
     * updateLightState.
     */
    private void applyLightState(Context context, String id, OnOffState state, Integer value) {
        // apply state, value to light - does not save to database
        Light dataLight = new Light();
        dataLight.id = id;
        dataLight.state = state;
        dataLight.value = value;
        sendLightCommand(context, dataLight);
    }

    private void sendLightCommand(Context context, Light light) {
        // note that light needs to have correct id, state and value populated before calling
        String message = buildLightCommand(light);
        SettingsStore.getInstance().sendMessage(context, message);
    }

    /**
     * Only the first four characters are replaced, so the id parts and level that
     * buildLightCommand wrote stay at their offsets for handleCanMessage to read back.
     * "0201abc120101…" becomes "0102abc120101…". Messages of four characters or fewer, including
     * the empty string, give null, and callers then skip the echo.
     */
    String toRelayMessage(String message) {
        // convert a CAN message to a relay message (ie the message you would expect to get back
        // from the light module, if you sent message to light module.
        if (message.length() > 4) {
            return "0102" + message.substring(4, message.length());
        }
        return null;
    }

    /**
     * Returns 1 on success, and every failure throws LightException. Unlike setLightScene, a
     * malformed JSON string is not caught here, so Gson's parse exception propagates to the
     * caller.
     */
    public int runLightScene(Context context, String scene) {
        Log.d(TAG, "runLightScene JSON received");
        LightScene dataScene = gson.fromJson(scene, LightScene.class);

        if (dataScene == null) {
            throw new LightException("Invalid json message");
        }

        Log.d(TAG, "runLightScene received");
        String id = dataScene.id;

        if (!isValidSceneId(id)) {
            throw new LightException("setLightScene invalid scene id");
        }

        synchronized (SettingsRepository.class) {
            AirSystem system = SettingsRepository.load(context);

            // The current light state is snapshotted into the undo scene before anything changes,
            // so undo can restore it. Running undo itself skips this, so the snapshot it is about
            // to replay is not overwritten. The snapshot is saved even when the id later proves
            // unknown and the method throws.
            if (!id.equals(SCENE_MY_UNDO.id)) {
                // save the current light state in the undo scene
                saveSceneFromLights(context, system, SCENE_MY_UNDO);
            }

            // A stored scene takes priority. A built-in id such as goodbye that has been saved
            // runs its stored commands, and the defaults below only apply when nothing is stored
            // under that id.
            LightScene myScene = system.myLights.getScene(id);

            if (myScene != null) {
                Log.d(TAG, "runLightScene running " + id + " with " + myScene.canMessages);
                SettingsStore settingsStore = SettingsStore.getInstance();
                // An empty command string splits into one empty string. That is still passed to
                // sendMessage, but toRelayMessage returns null for it, so no echo is handled.
                for (String message : myScene.canMessages.split(" ")) {
                    Log.d(TAG, "runLightScene - sending " + message);
                    settingsStore.sendMessage(context, message);
                    message = toRelayMessage(message);   // convert a CAN message to a relay message (ie the message you would expect to get back
                    if (message != null) {
                        // false means handleCanMessage will not save by itself. The save after the
                        // loop persists the whole scene once.
                        handleCanMessage(context, message, false);
                    }
                }
                saveLightsToJson(context, system);
            } else if (SCENE_MY_GOODBYE.id.equals(id)) {
                // The goodbye default switches off, and the welcome default switches on, only the
                // lights listed in some group's lightsOrder that still exist in the lights map.
                for (LightGroup group : system.myLights.groups.values()) {
                    setGroupLightsState(context, system, group.id, OnOffState.off);
                }
                saveLightsToJson(context, system);
            } else if (SCENE_MY_WELCOME.id.equals(id)) {
                for (LightGroup group : system.myLights.groups.values()) {
                    setGroupLightsState(context, system, group.id, OnOffState.on);
                }
                saveLightsToJson(context, system);
            } else if (SCENE_MY_SUNSET.id.equals(id)) {
                // nothing to do for an unsaved sunset scene
            } else if (SCENE_MY_ECO.id.equals(id)) {
                // limit all lights in your home to 80% of their full brightness.
                for (Light light : system.myLights.lights.values()) {
                    // Relays (null value) and lights at 80 or below are left untouched. A light at
                    // 95 becomes 80 and is resent, while one at 60 is neither changed nor resent.
                    if (light.value != null && light.value > 80) {
                        light.value = 80;
                        sendLightCommand(context, light);
                    }
                }
                saveLightsToJson(context, system);
            } else {
                throw new LightException(("runLightScene? unknown id " + id));
            }
        }

        return 1;
    }

    /**
     * The name field selects the action. An empty name deletes the scene and returns 2 if it is
     * not found. A name of 1 to 12 characters saves the scene from the lights given in the
     * request, and may run it. A null name re-snapshots goodbye, welcome or sunset from the
     * current lights. Any other case throws. 1 means success and 2 means the delete or add was
     * refused.
     */
    public int setLightScene(Context context, String scene) {
        Log.d(TAG, "setLightScene JSON received");
        LightScene dataScene = null;
        try {
            dataScene = gson.fromJson(scene, LightScene.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        }

        if (dataScene == null) {
            throw new LightException("Invalid json message");
        }

        Log.d(TAG, "setLightScene received");
        String id = dataScene.id;
        if (!isValidSceneId(id)) {
            throw new LightException("Invalid scene id");
        }

        synchronized (SettingsRepository.class) {
            AirSystem system = SettingsRepository.load(context);
            String name = dataScene.name;

            if (name != null && name.length() <= MAX_NAME_LENGTH) {
                if (name.isEmpty()) {
                    Log.d(TAG, "setLightScene - ID : " + id + " deleting.");
                    if (!deleteScene(context, system, id)) {
                        return 2;
                    }
                } else {
                    Log.d(TAG, "setLightScene - ID : " + id + " Name : " + name);
                    // The goodbye, welcome, sunset and custom branches all perform the same steps.
                    // Eco and undo ids with a non-empty name take the last branch and are stored
                    // like custom scenes.
                    if (id.equals(SCENE_MY_GOODBYE.id)) {
                        LightScene myScene = new LightScene(id, name, "");
                        myScene.update(null, dataScene, null);
                        if (!saveAndRunScene(context, system, myScene, dataScene.runNow))
                            return 2;
                    } else if (id.equals(SCENE_MY_WELCOME.id)) {
                        LightScene myScene = new LightScene(id, name, "");
                        myScene.update(null, dataScene, null);
                        if (!saveAndRunScene(context, system, myScene, dataScene.runNow))
                            return 2;
                    } else if (id.equals(SCENE_MY_SUNSET.id)) {
                        LightScene myScene = new LightScene(id, name, "");
                        myScene.update(null, dataScene, null);
                        if (!saveAndRunScene(context, system, myScene, dataScene.runNow))
                            return 2;
                    } else {  //custom
                        LightScene myScene = new LightScene(id, name, "");
                        myScene.update(null, dataScene, null);
                        if (!saveAndRunScene(context, system, myScene, dataScene.runNow))
                            return 2;
                    }
                }

                // Saves again after the save inside deleteScene or saveAndRunScene. This one
                // recomputes group states, writes scenesOrder after a delete, and notifies
                // listeners.
                saveLightsToJson(context, system);
            } else {
                if (name != null && name.length() > MAX_NAME_LENGTH) {
                    throw new LightException("name too long");
                } else {
                    // With a null name, eco and undo are refused and the other three built-ins are
                    // rebuilt from the current stored lights. A custom id with a null name throws.
                    if (id.equals(SCENE_MY_ECO.id) || id.equals(SCENE_MY_UNDO.id)) {
                        throw new LightException("Cannot rename these scenes");
                    } else if (id.equals(SCENE_MY_GOODBYE.id)) {
                        saveSceneFromLights(context, system, SCENE_MY_GOODBYE);
                    } else if (id.equals(SCENE_MY_WELCOME.id)) {
                        saveSceneFromLights(context, system, SCENE_MY_WELCOME);
                    } else if (id.equals(SCENE_MY_SUNSET.id)) {
                        saveSceneFromLights(context, system, SCENE_MY_SUNSET);
                    } else {
                        throw new LightException("problem with name");
                    }
                }
            }
        }

        return 1;
    }

    /**
     * Deletes scene with given id from the scenes list
     *
     * @return true is scene was found and successfully deleted
     */
    private boolean deleteScene(Context context, AirSystem system, String id) {
        if (system.myLights.removeScene(id)) {
            JsonStore.getInstance().saveToJson(context, system);
            LightScene scene = new LightScene();
            scene.id = id;
            if (!system.myLights.scenesOrder.remove(id)) {
                Log.d(TAG, "Failed to delete scene from the order, scene ID possibly not found");
            }
            return true;
        }

        return false;
    }

    /**
     * Captures every stored light's current state as commands. The passed scene object has its
     * canMessages overwritten, including when it is one of the SceneIds constants. With no lights
     * the string is empty. If addScene refuses the scene, nothing is saved and false is returned.
     */
    private boolean saveSceneFromLights(Context context, AirSystem system, LightScene scene) {
        // get current state of each light and save it in the scene
        StringBuilder sb = new StringBuilder();
        for (Light light : system.myLights.lights.values()) {
            String message = buildLightCommand(light);
            sb.append(" ").append(message);
        }

        // Each command is appended with a leading space, so trim drops only the first separator: "
        // A B" becomes "A B".
        StringBuilder scenes = new StringBuilder(sb.toString().trim());
        Log.d(TAG, "setLightScene - " + scenes);
        scene.canMessages = scenes.toString();

        if (system.myLights.addScene(scene)) {
            Log.d(TAG, "setLightScene - success - saving - " + scene.id);

            //save the system
            JsonStore.getInstance().saveToJson(context, system);
            return true;
        }

        return false;
    }

    /**
     * Same as saveSceneFromLights, but the commands come from the lights carried in the scene
     * (from the request) rather than the stored lights. A null runNow counts as false. The scene
     * is saved before it is run, so a stored scene exists even if a send fails.
     */
    private boolean saveAndRunScene(Context context, AirSystem system, LightScene scene, Boolean runNow) {
        // build the scene's messages from the lights it contains
        StringBuilder sb = new StringBuilder();
        for (Light light : scene.lights.values()) {
            Log.d(TAG, "setLightScene2 - light id: " + light.id);
            String message = buildLightCommand(light);
            sb.append(" ").append(message);
        }

        StringBuilder scenes = new StringBuilder(sb.toString().trim());
        Log.d(TAG, "setLightScene2 - " + scenes);
        scene.canMessages = scenes.toString();

        if (system.myLights.addScene(scene)) {
            Log.d(TAG, "setLightScene2 - success - saving - " + scene.id);

            //save the system
            JsonStore.getInstance().saveToJson(context, system);

            if (runNow != null && runNow) {
                for (String message : scene.canMessages.split(" ")) {
                    Log.d(TAG, "setLightScene2 - sending " + message);
                    SettingsStore.getInstance().sendMessage(context, message);
                    message = toRelayMessage(message);   // convert a CAN message to a relay message (ie the message you would expect to get back
                    if (message != null) {
                        handleCanMessage(context, message, false);
                    }
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Package-private. Returns 1 unless the JSON or id is bad, and a malformed JSON string
     * propagates Gson's exception. An unknown alarm id is only logged.
     */
    int runLightAlarm(Context context, String alarm) {
        Log.d(TAG, "runLightAlarm JSON received");
        Alarm dataAlarm = gson.fromJson(alarm, Alarm.class);

        if (dataAlarm == null) {
            throw new LightException("Invalid json received");
        }

        Log.d(TAG, "runLightAlarm received");
        String id = dataAlarm.id;

        if (!isValidAlarmId(id)) {
            throw new LightException("Invalid alarm id");
        }

        synchronized (SettingsRepository.class) {
            AirSystem system = SettingsRepository.load(context);

            Alarm myAlarm = system.myLights.getAlarm(id);
            if (myAlarm != null) {
                Log.d(TAG, "runLightAlarm running " + id + " with " + myAlarm.canMessages);
                SettingsStore settingsStore = SettingsStore.getInstance();
                for (String message : myAlarm.canMessages.split(" ")) {
                    Log.d(TAG, "runLightAlarm - sending " + message);
                    settingsStore.sendMessage(context, message);
                    message = toRelayMessage(message);   // convert a CAN message to a relay message (ie the message you would expect to get back
                    if (message != null) {
                        handleCanMessage(context, message, false);
                    }
                }
                saveLightsToJson(context, system);
            } else {
                Log.d(TAG, "runLightAlarm? unknown id " + id);
            }

            // Runs in both branches, so a found alarm is saved twice and an unknown id still
            // triggers a save and notification.
            saveLightsToJson(context, system);
        }

        return 1;
    }

    /**
     * Unlike setLightScene, a null name always throws here, because alarms have no built-in
     * entries to re-snapshot. deleteAlarm throws for an unknown id rather than returning false.
     */
    public int setLightAlarm(Context context, String alarm) {
        Log.d(TAG, "setLightAlarm JSON received");
        Alarm dataAlarm = null;
        try {
            dataAlarm = gson.fromJson(alarm, Alarm.class);
        } catch (JsonParseException e) {
            Messages.logError(e);
        }

        if (dataAlarm == null || dataAlarm.id == null) {
            throw new LightException("Invalid json received");
        }

        Log.d(TAG, "setLightAlarm received");
        String id = dataAlarm.id;
        if (!isValidAlarmId(id)) {
            throw new LightException("Invalid alarm id");
        }

        synchronized (SettingsRepository.class) {
            AirSystem system = SettingsRepository.load(context);
            String name = dataAlarm.name;

            if (name != null && name.length() <= MAX_NAME_LENGTH) {
                if (name.isEmpty()) {
                    Log.d(TAG, "setLightAlarm - ID : " + id + " deleting.");
                    if (!deleteAlarm(context, system, id)) {
                        return 2;
                    }
                } else {
                    Log.d(TAG, "setLightAlarm - ID : " + id + " Name : " + name);
                    Alarm myAlarm = new Alarm(id, name, "");
                    myAlarm.update(null, dataAlarm, null);
                    if (!saveAndRunAlarm(context, system, myAlarm, dataAlarm.runNow))
                        return 2;
                }
                saveLightsToJson(context, system);
            } else {
                if (name != null && name.length() > MAX_NAME_LENGTH) {
                    throw new LightException("setLightAlarm - name too long");
                } else {
                    throw new LightException("setLightAlarm - problem with name");
                }
            }
        }

        return 1;
    }

    /**
     * Delete alarm for given id
     *
     * @return true if alarm was found and successfully deleted
     */
    private boolean deleteAlarm(Context context, AirSystem system, String id) {
        if (!system.myLights.removeAlarm(id)) {
            throw new LightException("Alarm with id " + id + " not found, so can't be deleted");
        }

        //save the system
        JsonStore.getInstance().saveToJson(context, system);

        Alarm alarm = new Alarm();
        alarm.id = id;
        if (!system.myLights.alarmsOrder.remove(id)) {
            Log.d(TAG, "Failed to delete alarm from the order, alarm ID possibly not found");
        }

        return true;
    }

    /**
     * Every light carried by the alarm is forced on, and lights whose type is 2 are set to 100
     * before their commands are built. Each light's type must be non-null for the equals call.
     */
    private boolean saveAndRunAlarm(Context context, AirSystem system, Alarm alarm, Boolean runNow) {
        // build the alarm's messages from its lights, all switched on
        StringBuilder sb = new StringBuilder();
        for (Light light : alarm.lights.values()) {
            light.state = OnOffState.on;
            if (light.type.equals(2)) {
                light.value = 100;
            }
            Log.d(TAG, "setLightAlarm2 - light id: " + light.id);
            String message = buildLightCommand(light);
            sb.append(" ").append(message);
        }

        Log.d(TAG, "setLightAlarm2 - " + sb);
        alarm.canMessages = sb.toString().trim();
        // activeDays is set to 127 whatever the request contained.
        alarm.activeDays = 127;

        if (system.myLights.addAlarm(alarm)) {
            Log.d(TAG, "setLightAlarm2 - success - saving - " + alarm.id);

            //save the system
            JsonStore.getInstance().saveToJson(context, system);

            if (runNow != null && runNow) {
                for (String message : alarm.canMessages.split(" ")) {
                    Log.d(TAG, "setLightAlarm2 - sending " + message);
                    SettingsStore.getInstance().sendMessage(context, message);
                    message = toRelayMessage(message);   // convert a CAN message to a relay message (ie the message you would expect to get back
                    if (message != null) {
                        handleCanMessage(context, message, false);
                    }
                }
            }
            return true;
        }

        return false;
    }


    /**
     * Returns 1 or throws. The group id is only checked for null. A null name leaves the name
     * alone and only applies a state if one is given. An empty name deletes the group. Any other
     * name creates the group, or renames it if it exists, and makeNewGroup throws once ten groups
     * exist.
     */
    public int setLightGroup(Context context, String dataGroups) {
        Log.d(TAG, "setLight JSON received");
        LightGroup dataGroup = null;
        try {
            dataGroup = gson.fromJson(dataGroups, LightGroup.class);
        } catch (JsonParseException e) {
            Messages.logError(e);
        }

        if (dataGroup == null) {
            throw new LightException("setLightGroup - invalid message.");
        }

        if (dataGroup.id == null) {
            throw new LightException("setLightGroup - invalid id.");
        }

        // A requested state counts as a change even when no name is given, so state-only requests
        // still reach setGroupLightsState and the save.
        boolean changed = (dataGroup.state != null);

        synchronized (SettingsRepository.class) {
            AirSystem system = SettingsRepository.load(context);

            if (dataGroup.name != null) {
                if (dataGroup.name.length() > MAX_NAME_LENGTH) {
                    throw new LightException("setLightGroup - name too long");
                } else if (dataGroup.name.isEmpty()) {
                    Log.d(TAG, "setLightGroupName - deleting group " + dataGroup.id);
                    // Deleting g0 is silently skipped by removeGroup but still saved. If a state
                    // was also given, setGroupLightsState afterwards finds no group, so no
                    // commands are sent.
                    LightGroup myGroup = system.myLights.getDataGroup(dataGroup.id);
                    if (myGroup == null) {
                        throw new LightException("setLightGroup - group id doesn't exist");
                    }
                    removeGroup(system, myGroup);
                    saveLightsToJson(context, system);
                } else {
                    // add new group or rename existing group
                    boolean newGroup = makeNewGroup(system, dataGroup.id, dataGroup.name);
                    if (newGroup) {
                        changed = true;
                    } else {
                        Log.d(TAG, "setLightGroup - too many groups or groups already exists");
                    }
                    String id = renameGroup(system, dataGroup.id, dataGroup.name);
                    if (id != null) {
                        changed = true;
                    }
                }
            }

            if (changed) {
                if (dataGroup.state != null) {
                    setGroupLightsState(context, system, dataGroup.id, dataGroup.state);
                }

                saveLightsToJson(context, system);
            }
        }

        return 1;
    }

    /**
     * Sets the state of each light in the group's lightsOrder that still exists and sends it with
     * its stored value. It neither saves nor counts user clicks, and an unknown group id does
     * nothing.
     */
    private void setGroupLightsState(Context context, AirSystem system, String groupId, OnOffState state) {
        // turn the lights on or off

        LightGroup group = system.myLights.getDataGroup(groupId);
        if (group != null) {
            for (String id : group.lightsOrder) {
                Light light = system.myLights.getLightData(id);
                if (light != null) {
                    light.state = state;
                    sendLightCommand(context, light);
                }
            }
        }
    }

    /**
     * An empty name deletes an existing group. Otherwise the group is renamed, and an unknown id
     * is a silent no-op that is still saved. A null or over-long name returns 2 rather than
     * throwing, unlike the other name setters.
     */
    public int setLightGroupName(Context context, Map<String, String> data) {
        Log.d(TAG, "setLightGroupName received");
        String id = data.get("id");
        if (!isValidGroupId(id)) {
            throw new LightException("setLightGroupName? invalid id");
        }

        synchronized (SettingsRepository.class) {
            AirSystem system = SettingsRepository.load(context);
            String name = data.get("name");

            if (name != null && name.length() <= MAX_NAME_LENGTH) {
                Log.d(TAG, "setLightGroupName - ID : " + id + " Name : " + name);

                if (name.isEmpty()) {
                    Log.d(TAG, "setLightGroupName - deleting group " + id);
                    LightGroup group = system.myLights.getDataGroup(id);
                    if (group != null) {
                        removeGroup(system, group);
                    }
                } else {
                    renameGroup(system, id, name);
                }

                saveLightsToJson(context, system);
            } else {
                if (name != null && name.length() > MAX_NAME_LENGTH) {
                    Log.d(TAG, "setLightGroupName - name too long");
                } else {
                    Log.d(TAG, "setLightGroupName - problem with name");
                }

                return 2;
            }
        }

        return 1;
    }

    /**
     * Requires a non-empty name. An existing id is renamed instead of duplicated, and the
     * ten-group limit in makeNewGroup surfaces as a LightException.
     */
    int setLightNewGroupName(Context context, Map<String, String> data) {
        Log.d(TAG, "setLightNewGroupName received");
        String id = data.get("id");
        if (!isValidGroupId(id)) {
            throw new LightException("setLightNewGroupName? invalid id");
        }

        synchronized (SettingsRepository.class) {
            AirSystem system = SettingsRepository.load(context);
            String name = data.get("name");

            if (name != null && !name.isEmpty() && name.length() <= MAX_NAME_LENGTH) {
                Log.d(TAG, "setLightNewGroupName - ID : " + id + " Name : " + name);
                if (makeNewGroup(system, id, name)) {
                    saveLightsToJson(context, system);
                } else {
                    return 2;
                }
            } else {
                if (name != null && name.length() > MAX_NAME_LENGTH) {
                    throw new LightException("setLightNewGroupName - name too long");
                } else {
                    throw new LightException("setLightNewGroupName - problem with name");
                }
            }
        }

        return 1;

    }

    /**
     * "g0" is accepted outright. Otherwise the id must start with "g" and contain exactly five
     * lowercase hex characters. Length is not checked and other characters are not counted, so
     * "g12ab3" passes and so does "g1x2a3b", while "g12ab" fails.
     */
    private boolean isValidGroupId(String id) {
        if (id == null || id.isEmpty()) {
            return false;
        } else if (id.equals("g0")) {
            return true;
        } else if (!id.startsWith("g")) {
            return false;
        } else if (countHexChars(id) == 5) {
            return true;
        }

        return false;
    }

    /**
     * The five built-in ids are tested only after the "s" prefix check, so they pass only if they
     * also start with "s". A custom id needs exactly five lowercase hex characters after the
     * prefix; "s" itself is not a hex digit and is not counted.
     */
    private boolean isValidSceneId(String id) {
        if (id == null || id.isEmpty()) {
            return false;
        } else if (!id.startsWith("s")) {
            return false;
        } else if (id.equals(SCENE_MY_UNDO.id) || id.equals(SCENE_MY_GOODBYE.id) || id.equals(SCENE_MY_WELCOME.id)
                || id.equals(SCENE_MY_SUNSET.id) || id.equals(SCENE_MY_ECO.id)) {
            return true;
        } else if (countHexChars(id) == 5) {
            return true;
        }

        return false;
    }

    /**
     * Same rule as a custom scene id, with prefix "t": "t1a2b3" passes and "t1a2b" fails.
     */
    private boolean isValidAlarmId(String id) {
        if (id == null || id.isEmpty()) {
            return false;
        } else if (!id.startsWith("t")) {
            return false;
        } else if (countHexChars(id) == 5) {
            return true;
        }

        return false;
    }

    /**
     * split("") breaks the id into one-character strings. Each one that is a lowercase hex digit
     * adds one, wherever it appears.
     */
    private int countHexChars(String id) {
        String[] ids = id.split("");
        int count = 0;
        for (String s : ids) {
            if (s.matches("[0-9a-f]+$")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the id when the group exists and was renamed, or null when no group has that id.
     * setLightGroup uses the result to decide whether anything changed.
     */
    private String renameGroup(AirSystem system, String id, String name) {
        LightGroup group = system.myLights.getDataGroup(id);
        if (group != null) {
            group.name = name;
            return id;
        }

        return null;
    }

    private void removeGroup(AirSystem system, LightGroup group) {
        if (group == null) {
            return;
        }

        // g0 collects the lights of removed groups, so removing it would leave those lights in no
        // group.
        if (group.id.equals("g0")) {
            // the ungrouped group is never removed
            return;
        }

        // Lights are appended to the end of g0 in their existing order and taken out of the
        // removed group through the iterator. g0 must exist whenever the group being removed still
        // holds lights.
        LightGroup ungroupedGroup = system.myLights.getDataGroup("g0");
        Iterator<String> lightsIterator = group.lightsOrder.iterator();
        String lightId;
        while (lightsIterator.hasNext()) {
            lightId = lightsIterator.next();
            ungroupedGroup.lightsOrder.add(ungroupedGroup.lightsOrder.size(), lightId);
            lightsIterator.remove();
        }

        // delete group
        system.myLights.groups.remove(group.id);

        boolean removed = system.myLights.groupsOrder.remove(group.id);
        if (!removed) {
            Log.d(TAG, "Group was not found during removing process");
        }
    }

    /**
     * The group id is only checked for null. An id matching no group makes addLightToGroup fall
     * back to g0, or create it when there are no groups. A position outside 1..100 throws inside
     * the lock.
     */
    public int setLightToGroup(Context context, Map<String, String> data) {
        Log.d(TAG, "setLightToGroup received");
        String id = parseValidId("setLightToGroup", data);
        if (id == null) {
            throw new LightException("setLightToGroup - invalid light id");
        }

        String groupId = data.get("groupId");
        if (groupId == null) {
            throw new LightException("setLightToGroup - invalid id group id");
        }

        // note: front end uses 1 as the first position not zero as computers do.
        Integer position = parseBoundedInt("setLightToGroup", "position", data, 1, 100);

        synchronized (SettingsRepository.class) {
            AirSystem system = SettingsRepository.load(context);

            if (position == null) {
                throw new LightException("setLightToGroup - invalid light position");
            }

            // correct for 1 position.
            position = position - 1;

            Log.d(TAG, "setLightToGroup - ID : " + id + " Group id : " + groupId + " Position : " + position);

            Light dataLight = system.myLights.getLightData(id);
            if (dataLight == null) {
                throw new LightException("setLightToGroup - invalid light id");
            }

            addLightToGroup(system, groupId, dataLight, position);
            saveLightsToJson(context, system);
        }

        return 1;
    }

    /**
     * An existing group id is renamed rather than refused. The light is then added at zero-based
     * index 1, which a new, empty group clamps to 0, and an existing group makes the second slot.
     * A null or over-long name returns 2.
     */
    public int setLightToNewGroup(Context context, Map<String, String> data) {
        Log.d(TAG, "setLightToNewGroup received");
        String id = parseValidId("setLightToNewGroup", data);
        if (id == null) {
            throw new LightException("Invalid light id");
        }

        String groupId = data.get("groupId");
        if (!isValidGroupId(groupId)) {
            throw new LightException("Invalid group groupId");
        }

        String groupName = data.get("groupName");
        synchronized (SettingsRepository.class) {
            AirSystem system = SettingsRepository.load(context);

            if (groupName != null && groupName.length() <= MAX_NAME_LENGTH) {
                if (!makeNewGroup(system, groupId, groupName)) {
                    throw new LightException("Failed to create new group");
                }

                Log.d(TAG, "setLightToNewGroup - ID : " + id + " Group id : " + groupId + " Name : " + groupName);
                Light dataLight = system.myLights.getLightData(id);
                if (dataLight == null) {
                    throw new LightException("Can't find light");
                }

                addLightToGroup(system, groupId, dataLight, 1);
                saveLightsToJson(context, system);
            } else {
                Log.d(TAG, "setLightToNewGroup - problem with groupName");

                return 2;
            }
        }

        return 1;
    }

    /**
     * Only JsonSyntaxException is caught. Any change that updateLight reports triggers a single
     * save. updateTimer is passed through to choose whether the light's timer is reset.
     */
    public int setLight(Context context, String data, boolean updateTimer) {
        Log.d(TAG, "setLight JSON received");
        Light dataLight = null;
        try {
            dataLight = gson.fromJson(data, Light.class);
        } catch (JsonSyntaxException e) {
            Messages.logError(e);
        }

        if (dataLight == null || dataLight.id == null) {
            throw new LightException("Invalid json received");
        }

        synchronized (SettingsRepository.class) {
            AirSystem system = SettingsRepository.load(context);
            boolean changed = updateLight(context, system, dataLight, updateTimer);
            if (changed) {
                saveLightsToJson(context, system);
            }
        }

        return 1;
    }

    /**
     * Missing state or value in the request is filled in from the stored light, so dataLight is
     * changed in place. A command is sent only when the request carried a state or a value. A new
     * name is stored and copied onto every alarm that contains this light. Returns whether
     * anything stored changed. An unknown light id throws.
     */
    private boolean updateLight(Context context, AirSystem system, Light dataLight, boolean updateTimer) {
        boolean changed = false;
        Light myLight = system.myLights.getLightData(dataLight.id);
        if (myLight == null) {
            throw new LightException("Invalid light id received");
        }

        boolean sendCommand = false;
        if (dataLight.state == null) {
            dataLight.state = myLight.state;
        } else {
            sendCommand = true;
        }
        if (dataLight.value == null) {
            dataLight.value = myLight.value;
        } else {
            sendCommand = true;
        }

        if (dataLight.name != null) {
            if (dataLight.name.length() > MAX_NAME_LENGTH) {
                if (dataLight.name.length() > MAX_NAME_LENGTH) {
                    throw new LightException("setLightName - name too long");
                } else {
                    throw new LightException("setLightName - problem with name");
                }
            } else {
                //rename
                Log.d(TAG, "setLightName - ID : " + dataLight.id + " Name : " + dataLight.name);

                if (system.myLights.updateLightName(dataLight.id, dataLight.name)) {
                    //also update any alarms that include this light
                    for (Alarm alarm : system.myLights.alarms.values()) {
                        for (Light light : alarm.lights.values()) {
                            if (light.id.equals(dataLight.id)) {
                                alarm.name = dataLight.name;
                            }
                        }
                    }

                    changed = true;
                }
            }
        }

        if (sendCommand) {
            if (updateTimer) {
                //reset timer
                ConfigStore.getInstance().lightTimers.reset(dataLight.id);
            }

            applyLightState(context, dataLight.id, dataLight.state, dataLight.value);
            // updateLightState sits on the left of || so it always runs, even when a rename
            // already set changed. The same ordering is used for save in setLightsFromJson and for
            // changed in handleCanMessage.
            changed = updateLightState(system, dataLight.id, dataLight.state, dataLight.value, true) || changed;
        }

        return changed;
    }

    /**
     * Does nothing unless id, state and value are all present. The command goes out before the
     * lock is taken, and the stored light is updated as a user command and saved only when it
     * changed.
     */
    void applyLightData(Context context, Light data) {
        Log.d(TAG, "setLight received");
        if (data == null || data.id == null || data.state == null || data.value == null) {
            return;
        }

        applyLightState(context, data.id, data.state, data.value);

        synchronized (SettingsRepository.class) {
            AirSystem system = SettingsRepository.load(context);
            boolean changed = updateLightState(system, data.id, data.state, data.value, true);
            if (changed) {
                saveLightsToJson(context, system);
            }
        }
    }

    /**
     * Each map key becomes the light's id, overriding any id in the value. Lights are updated one
     * at a time, and a LightException for one light is collected rather than stopping the rest.
     * The successful updates are saved first, then the collected messages are thrown together. An
     * empty or null map throws.
     */
    int setLightsFromJson(Context context, String data) {
        // map of light id to light data
        Log.d(TAG, "setLight JSON received");
        Type mapType = new TypeToken<HashMap<String,Light>>(){}.getType();
        HashMap<String, Light> lights = null;
        try {
            lights = gson.fromJson(data, mapType);
        } catch (JsonParseException ex) {
            ex.printStackTrace();
            throw new LightException("Invalid json received");
        }

        if (lights == null || lights.size() == 0) {
            throw new LightException("Invalid json received");
        }

        List<String> errors = new ArrayList<>();
        synchronized (SettingsRepository.class) {
            AirSystem system = SettingsRepository.load(context);
            boolean save = false;
            for (String key : lights.keySet()) {
                Light value = lights.get(key);
                value.id = key;

                try {
                    save = updateLight(context, system, value, true) || save;
                } catch (LightException ex) {
                    errors.add(ex.getMessage());
                    Messages.logError(ex);
                }
            }

            if (save) {
                saveLightsToJson(context, system);
            }
            if (errors.size() > 0) {
                throw new LightException(errors.toString());
            }
        }

        return 1;
    }

    /**
     * Group states are recomputed before writing, so the saved JSON and the notification carry
     * derived group state consistent with the lights. A null JSON result is logged as an error,
     * nothing is notified, and null is returned to the caller.
     */
    public String saveLightsToJson(Context context, AirSystem system) {
        Log.d(TAG, "updateLightJson");
        system.myLights.updateGroupStates();

        Log.d(TAG, "updateLightJson save to DB");
        String json = JsonStore.getInstance().saveToJson(context, system);
        if (json != null) {
            Log.v(TAG, "json updateLightJson:" + json);
            StateNotifier.getInstance(context).notifyChange(system, json);
        } else {
            Log.d(TAG, "Warning saveLightToDatabase generate a null json string");
            Messages.logError(new NullPointerException("Warning saveLightsToDatabase generate a null json string"));
        }

        return json;
    }

    /**
     * The field at offset 9 picks the message kind: "00" is an older module status, "02" a newer
     * status with firmware version and relay bits, "01" a light's state report. Status messages
     * add or remove one light per room, and state reports update the stored light. Any early
     * rejection returns before the hasLights update, while an unknown type still reaches it. A
     * save happens only for user commands that changed something.
     */
    public void handleCanMessage(Context context, String message, boolean commandByUser) {
        if (!hasFieldValue(message, 2, "02")) {
            Log.d(TAG, "Rejected can message - incorrect device type " + message);
            return;
        }
        synchronized (SettingsRepository.class) {
            AirSystem system = SettingsRepository.load(context);

            boolean changed = false;
            if (hasFieldValue(message, 9, "00")) {
                String uid = readUid(message, 4);
                if (uid == null) {
                    Log.d(TAG, "Rejected LM status message - invalid UID " + message);
                    return;
                }

                Integer roomsExist = readIntField(message, 13);
                // roomsExist and validRooms must be 63 or less, one bit per room. validRooms is
                // checked and logged but does not decide anything.
                if (roomsExist == null || roomsExist > 63) {
                    Log.d(TAG, "Rejected LM status message - invalid roomsExist " + message);
                    return;
                }
                Integer validRooms = readIntField(message, 15);
                if (validRooms == null || validRooms > 63) {
                    Log.d(TAG, "Rejected LM status message - invalid validRooms " + message);
                    return;
                }

                Integer lightModuleVersion = readIntField(message, 17);
                if (lightModuleVersion == null) {
                    Log.d(TAG, "Rejected LM status message - invalid lightModuleVersion");
                    return;
                }
                Log.d(TAG, "Valid LM setup message old. UID - " + uid + " roomsExist - " + roomsExist + " validRooms - " + validRooms + " version - " + lightModuleVersion);

                // toBinaryString has no leading zeros, so rooms[length - i] is bit i-1. Positions
                // beyond the string's length count as 0. For roomsExist = 5 ("101"), rooms 1 and 3
                // are kept or added, and rooms 2 and 4 to 6 are backed up and removed.
                char[] rooms = Integer.toBinaryString(roomsExist).toCharArray();
                for (int i = 1; i <= 6; i++) {        // for each of 6 possible rooms
                    if ((rooms.length - i) >= 0 && rooms[rooms.length - i] != '0') {
                        // Existing lights get a fresh 70-second expiry here, which is what keeps
                        // them out of removeExpiredLights.
                        boolean added = setLightRelayMode(system, uid + roomSuffix(i), false);
                        if (added) {
                            Log.d(TAG, "Enabled room " + i);
                        }
                        changed = added || changed;
                    } else {
                        boolean removed = backupAndRemoveLight(system, uid + roomSuffix(i));
                        if (removed) {
                            Log.d(TAG, "Disabled room " + i);
                        }
                        changed = removed || changed;
                    }
                }
            } else if (hasFieldValue(message, 9, "02")) {
                String uid = readUid(message, 4);
                if (uid == null) {
                    Log.d(TAG, "Rejected LM status message - invalid UID " + message);
                    return;
                }
                Integer majorFirmwareVersion = readIntField(message, 11);
                if (majorFirmwareVersion == null) {
                    Log.d(TAG, "Rejected LM status message - invalid major firmware version");
                    return;
                }
                Integer minorFirmwareVersion = readIntField(message, 13);
                if (minorFirmwareVersion == null) {
                    Log.d(TAG, "Rejected LM status message - invalid major firmware version");
                    return;
                }
                Integer roomsExist = readIntField(message, 15);
                if (roomsExist == null || roomsExist > 63) {
                    Log.d(TAG, "Rejected LM status message - invalid roomsExist " + message);
                    return;
                }
                Integer validRooms = readIntField(message, 17);
                if (validRooms == null || validRooms > 63) {
                    Log.d(TAG, "Rejected LM status message - invalid validRooms " + message);
                    return;
                }
                Integer physicalRelay = readIntField(message, 19);
                if (physicalRelay == null || physicalRelay > 63) {
                    Log.d(TAG, "Rejected LM status message - invalid relayRooms " + message);
                    return;
                }

                Log.d(TAG, "Valid LM setup message JZ4. UID - " + uid + " roomsExist - " + roomsExist + " validRooms - " + validRooms
                        + " relayRooms - " + physicalRelay + " version - " + majorFirmwareVersion + "." + minorFirmwareVersion);

                char[] rooms = Integer.toBinaryString(roomsExist).toCharArray();
                char[] physicalRelays = Integer.toBinaryString(physicalRelay).toCharArray();

                for (int i = 1; i <= 6; i++) {        // for each of 6 possible rooms
                    if ((rooms.length - i) >= 0 && rooms[rooms.length - i] != '0') {
                        // Reads the same bit position from physicalRelay. For physicalRelay = 2
                        // ("10"), room 2 becomes a relay and room 1 stays dimmable.
                        boolean isRelay = physicalRelays.length >= i && physicalRelays[physicalRelays.length - i] == '1';

                        boolean added = setLightRelayMode(system, uid + roomSuffix(i), isRelay);
                        if (added) {
                            Log.d(TAG, "Enabled room " + i);
                        }
                        changed = added || changed;
                    } else {
                        boolean removed = backupAndRemoveLight(system, uid + roomSuffix(i));
                        if (removed) {
                            Log.d(TAG, "Disabled room " + i);
                        }
                        changed = removed || changed;
                    }
                }

                // Only the newer status message gets a reply, which is the module's uid wrapped by
                // wrapInMessage.
                String relayMessage = wrapInMessage(uid);
                Log.d(TAG, relayMessage);
                SettingsStore.getInstance().sendMessage(context, relayMessage);
            } else if (hasFieldValue(message, 9, "01")) {
                String uid = readUid(message, 4);
                if (uid == null) {
                    Log.d(TAG, "Rejected LM control message - invalid UID");
                    return;
                }

                // The room is read twice, as a number for the 1 to 6 range check and as raw hex
                // text that becomes the id suffix. This matches the last two characters
                // buildLightCommand writes.
                Integer roomInteger = readIntField(message, 11);
                String roomString = readHexField(message, 11);
                if (roomInteger == null || roomInteger < 1 || roomInteger > 6) {
                    Log.d(TAG, "Rejected LM control message - invalid room number");
                    return;
                }

                Integer stateAndValue = readIntField(message, 13);
                if (stateAndValue == null) {
                    Log.d(TAG, "Rejected LM control message - invalid state and value");
                    return;
                }
                OnOffState state = OnOffState.off;
                // Bit 0x80 carries the on flag, and the low seven bits plus the tenths byte carry
                // the level. This mirrors buildLightCommand: 165 with decimal 5 decodes as on,
                // level 37.5.
                if ((stateAndValue & 0x80) == 128) { // state value (128)
                    state = OnOffState.on;
                }

                Integer decimalValue = readIntField(message, 15);
                if (decimalValue == null) {
                    Log.d(TAG, "Rejected LM control message - invalid decimal value");
                    return;
                }

                int value = LevelConverter.toPercent((stateAndValue & 0x7f) + ((double) decimalValue / 10));
                if (value == 0) {
                    // a level of 0 is resent as the minimum value 5
                    Log.d(TAG, "Received a value 0 message");
                    // The corrected level is sent to the module and stored, so this path never
                    // stores 0.
                    applyLightState(context, uid + roomString, state, 5);
                    value = 5;
                }

                // The Light object only carries the id; updateLightState works on the stored
                // light.
                Light light = new Light();
                light.id = uid + roomString;
                changed = updateLightState(system, light.id, state, value, commandByUser) || changed;
            } else {
                Log.d(TAG, "Rejected can message - incorrect message type");
            }

            // Any message that passed the device-type and field checks marks the system as having
            // lights. Listeners are notified only when ConfigStore reports the flag changed.
            SystemInfo info = new SystemInfo();
            info.hasLights = true;
            if (ConfigStore.getInstance().updateSystemInfo(context, system, info)) {
                Log.d(TAG, "haslights changed to true");
                StateNotifier.getInstance(context).notifyChange(system, "handlerLights");
            }

            if (commandByUser && changed) {
                saveLightsToJson(context, system);
            }

        }
    }

    /**
     * Returns whether anything changed, and false for an unknown id. A light with a null stored
     * value is a relay: the incoming value is ignored and only the relay flag is set. A dimmable
     * light takes the new value and loses any relay flag. A state change made by a user also
     * increments numberClicks (starting from 0 when unset) and records the light as last used.
     */
    private boolean updateLightState(AirSystem system, String id, OnOffState state, Integer value, boolean userCommand) {
        boolean changed = false;
        Light light = system.myLights.getLightData(id);
        if (light != null) {
            if (light.value == null) {
                Log.d(TAG, "updateLight - not updating relay value for " + id);
                if (light.relay == null || !light.relay) {
                    light.relay = true;
                    changed = true;
                }
            } else if (!light.value.equals(value)) {
                light.value = value;
                if (light.relay != null && light.relay) {
                    light.relay = null;
                }
                changed = true;
            }

            if (light.state == null || !light.state.equals(state)) {
                light.state = state;
                if (userCommand) {
                    if (system.myLights.system.numberClicks == null) {
                        system.myLights.system.numberClicks = 0L;
                    }
                    system.myLights.system.numberClicks++;
                    system.myLights.system.lastUsedLightId = id;
                }
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Copies information about the light into a backupLights list of parameter system
     * and removes the light from the main list
     *
     * @param id of light to delete
     * @return true if successfully removed, false otherwise
     */
    private boolean backupAndRemoveLight(AirSystem system, String id) {
        Light light = system.myLights.getLightData(id);
        if (light == null) {
            return false;
        }

        SceneIds.BackupLight bLight = null;
        boolean newBackupLight = false;

        // An existing backup with the same id is reused, so there is at most one backup per id.
        // Its name and group are refreshed from the light being removed. setLightRelayMode uses
        // the recorded group when the room comes back.
        for (SceneIds.BackupLight b : system.myLights.backupLights) {
            if (b.id.equals(id)) {
                bLight = b;
                break;
            }
        }

        if (bLight == null) {
            bLight = new SceneIds.BackupLight();
            newBackupLight = true;
        }

        bLight.id = id;
        bLight.name = light.name;
        bLight.groupId = system.myLights.getGroupId(id);

        if (newBackupLight) {
            system.myLights.backupLights.add(bLight);
        }

        system.myLights.removeLight(id);
        return true;
    }

    /**
     * For a light that exists, only a switch between relay and dimmable (default 80) counts as a
     * change. The expiry refresh to now + 70 seconds happens either way but is not reported. A
     * missing light is rebuilt from its backup, or created when there is no backup, and true is
     * returned. A created light has no expiryTime, so removeExpiredLights sets it to 1 and removes
     * it on the sweep after, unless a status message refreshes it first.
     */
    private boolean setLightRelayMode(AirSystem system, String id, boolean isRelay) {
        Light light = system.myLights.getLightData(id);
        boolean changed = false;

        if (light != null) {
            if (isRelay && light.value != null) {
                Log.d(TAG, "Converting from a light to a relay");
                light.value = null;
                light.relay = true;
                changed = true;
            } else if (!isRelay && light.value == null) {
                Log.d(TAG, "Converting from a relay to a light");
                light.value = 80;
                light.relay = null;
                changed = true;
            }
            light.expiryTime = CommonFuncs.uptimeSeconds() + 70;
            return changed;
        }

        light = new Light();
        light.id = id;
        boolean lightFound = false;
        Iterator<SceneIds.BackupLight> iterator = system.myLights.backupLights.iterator();
        while (iterator.hasNext()) {
            SceneIds.BackupLight b = iterator.next();
            if (b.id.equals(id)) {
                light.name = b.name;
                light.state = DEFAULT_STATE;
                if (isRelay) {
                    light.value = null;
                    light.relay = true;
                } else {
                    light.value = 80;
                    light.relay = null;
                }

                // Position 99 is clamped to the group's size, so the restored light is appended to
                // the end of its old group, or to the fallback group if that group is gone.
                addLightToGroup(system, b.groupId, light, 99);
                iterator.remove();
                lightFound = true;
                break;
            }
        }

        if (!lightFound) {
            // The number counts both current and backed-up lights, so with 3 lights and 1 backup
            // the new light is "Light 5". The relay flag stays unset here, and updateLightState
            // sets it the first time it updates this light.
            light.name = "Light " + (system.myLights.numberLights() + 1 +  system.myLights.backupLights.size());
            light.state = DEFAULT_STATE;
            if (isRelay) {
                light.value = null;
            } else {
                light.value = 80;
            }

            // An empty group id is passed so that, when no group has that id, addLightToGroup's
            // fallback chooses the group.
            addLightToGroup(system, "", light, 99);
        }

        return true;
    }

    /**
     * Moves or inserts the light in the target group and registers it in the lights map. It does
     * not save. The position is clamped to the group's size, so 99 appends. If no groups exist, a
     * g0 named "Living" is created. If groups exist but g0 does not, the light is not placed and
     * only a log line records it.
     */
    private void addLightToGroup(AirSystem system, String groupId, Light light, int position) {
        // If the group doesn't exist, create the first group when there are none,
        // otherwise fall back to the ungrouped group.

        String lightGroupId = system.myLights.getGroupId(light.id);    // see if this light has already been assigned to a group

        LightGroup group = system.myLights.getDataGroup(groupId);
        if (group == null) {
            //check to see if there are any other groups before deciding which group to use
            if (system.myLights.numberGroups() == 0) {
                group = new LightGroup("g0");
                group.name = "Living";
                system.myLights.groups.put(group.id, group);
                system.myLights.groupsOrder.add(system.myLights.groupsOrder.size(), group.id);
            } else {
                //use ungrouped group
                group = system.myLights.getDataGroup("g0");
            }
        }

        if (group != null) {
            if (position >= group.lightsOrder.size()) {
                position = group.lightsOrder.size();
            }

            // Moving within the same group needs an index of an existing slot, so the position is
            // clamped again to size - 1. In a three-light group, position 99 becomes 3 and then 2,
            // the last slot.
            if (group.id.equals(lightGroupId)) {
                //light already in this group, so move it to the nominated spot
                int currentPosition = system.myLights.getLightPosition(light.id);
                if (position >= group.lightsOrder.size()) {
                    position = group.lightsOrder.size() - 1;
                }

                if (position < 0) {
                    Log.d(TAG, "addToGroup something has gone wrong with moving");
                } else {
                    CommonFuncs cf = new CommonFuncs();
                    cf.moveItem(group.lightsOrder, currentPosition, position);
                }
            } else {
                // The light is inserted before it is removed from its old group. This is safe
                // because the two groups differ on this branch. The put stores the passed Light
                // object under the id, replacing any stored one.
                group.lightsOrder.add(position, light.id);
                system.myLights.lights.put(light.id, light);

                if (lightGroupId != null) {
                    //remove from old group
                    LightGroup oldGroup = system.myLights.getDataGroup(lightGroupId);
                    if (oldGroup != null) {
                        oldGroup.lightsOrder.remove(light.id);
                    }
                }
            }
        } else {
            Log.d(TAG, "Problem with addToGroup - no group with id " + groupId);
        }
    }

    /**
     * Returns true in every non-throwing case. An existing id is simply renamed. A new group is
     * refused by exception once ten groups exist, counting g0. New groups are appended to the end
     * of groupsOrder.
     */
    private boolean makeNewGroup(AirSystem system, String id, String name) {
        LightGroup group = system.myLights.getDataGroup(id);

        if (group != null) {    // already exists
            group.name = name;
            return true;
        }

        if (system.myLights.groups.size() >= 10) {
            throw new LightException("makeNewGroup - to many light groups");
        }

        group = new LightGroup(id);
        group.name = name;
        system.myLights.groups.put(group.id, group);
        system.myLights.groupsOrder.add(system.myLights.groupsOrder.size(), group.id);

        return true;
    }
}
