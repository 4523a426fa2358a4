/*
 * Runs the wall's per-minute automation and keeps its location settings. processScenes and
 * processAlarms read light scenes and alarms under the SettingsRepository lock, collect the ids
 * due now, then run them through LightController. processSchedules reads aircon plans under the
 * MasterStore lock and then sends one setAircon message per aircon. applySettings recomputes
 * sunset from the saved coordinates and, when either the stored time or the sunset scene's start
 * differs, calls updateSystem to write them in. The location comes from SharedPreferences, read
 * once per process by loadState, so every path that needs it calls loadState first.
 */
package com.renrilin.advantage.lighting;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.renrilin.advantage.Messages;
import com.renrilin.advantage.data.AirSystem;
import com.renrilin.advantage.data.AirconData;
import com.renrilin.advantage.data.Alarm;
import com.renrilin.advantage.data.LightScene;
import com.renrilin.advantage.data.Program;
import com.renrilin.advantage.data.SystemInfo;
import com.renrilin.advantage.mode.ToggleState;
import com.renrilin.advantage.model.MasterStore;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import static com.renrilin.advantage.data.SceneIds.SCENE_MY_SUNSET;

/**
 * The wall's scheduler and system settings: each minute it runs the scenes, alarms and aircon plans that are due
 * and keeps the sunset scene on today's sunset; it also holds the sunset location and pushes
 * system info and the IP address into the wall's system.
 */
public class ConfigStore {
    private static final String TAG = "ConfigStore";
    private static final String PREFS = "lighting_location";
    private static ConfigStore instance;

    public final RampController rampController = new RampController();
    public final LightTimers lightTimers = new LightTimers();

    /**
     * Set by the first loadState call and never cleared, so preferences are read once; after that,
     * only saveLocation changes the fields.
     */
    private boolean stateLoaded = false;
    private String postCode;
    private String country;
    private Double latitude;
    private Double longitude;
    /**
     * Not stored in preferences: after a restart it stays null until saveLocation sets it or
     * applySettings computes it.
     */
    private String sunsetTime;

    private ConfigStore() {
    }

    public static synchronized ConfigStore getInstance() {
        if (instance == null) {
            instance = new ConfigStore();
        }
        return instance;
    }

    /** Steps the lights that ramp; no light in the data model carries a ramp, so none does. */
    public static class RampController {
        public boolean updateRamping(Context context) {
            return false;
        }
    }

    /** When each light was last set by a request, in uptime seconds. */
    public static class LightTimers {
        /**
         * Keyed by light id; each reset replaces that light's previous time.
         */
        private final Map<String, Long> lastSet = new HashMap<>();

        public synchronized void reset(String lightId) {
            lastSet.put(lightId, com.renrilin.advantage.mode.CommonFuncs.uptimeSeconds());
        }
    }

    public boolean hasRampingLights(Context context) {
        return false;
    }

    /** The wall's own frames asking for bus status; the light modules are polled by LightController. */
    public String getStatusRequest() {
        return "";
    }

    /** The wall's own data frames for the bus; the lights send theirs through LightController. */
    public String getCurrentData() {
        return "";
    }

    /** Merges the non-null fields of info into the system; true when something changed. */
    public boolean updateSystemInfo(Context context, AirSystem system, SystemInfo info) {
        return system.system.update(info);
    }

    public void updateIpAddress(Context context, String ipAddress) {
        // Takes the lock itself, so callers must not rely on holding it.
        synchronized (SettingsRepository.class) {
            AirSystem system = SettingsRepository.load(context);
            // A null address, or the one already stored, causes no save and no notification.
            if (ipAddress == null || ipAddress.equals(system.wifiIpAddress)) {
                return;
            }
            system.wifiIpAddress = ipAddress;
            String json = JsonStore.getInstance().saveToJson(context, system);
            StateNotifier.getInstance(context).notifyChange(system, json);
        }
    }

    /** Runs the scenes whose timer starts at this minute of today. */
    public void processScenes(Context context) {
        // Day and minute are read once, so every scene is tested against the same instant even if
        // the loop runs past a minute boundary; 18:47 gives 18*60+47 = 1127.
        Calendar now = Calendar.getInstance();
        int day = now.get(Calendar.DAY_OF_WEEK);
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        List<String> due = new ArrayList<>();
        // Ids are collected while the lock is held and the scenes run after it is released, so
        // runLightScene is never called from inside this block.
        synchronized (SettingsRepository.class) {
            for (LightScene scene : SettingsRepository.load(context).myLights.scenes.values()) {
                // Only startTimeIsScheduled triggers a run; any other schedule state of the scene
                // is skipped.
                if (LightScene.sceneIsScheduledAtGivenTime(scene, day, minutes) == Program.ScheduleState.startTimeIsScheduled) {
                    due.add(scene.id);
                }
            }
        }
        for (String id : due) {
            try {
                // Passes the same JSON form a runLightScene request carries: an object holding
                // only the id.
                LightController.getInstance().runLightScene(context, "{\"id\":\"" + id + "\"}");
            } catch (LightException e) {
                Log.d(TAG, "processScenes " + id + ": " + e.getMessage());
            }
        }
    }

    /** Runs the alarms whose timer starts at this minute of today, by the scenes' rule. */
    public void processAlarms(Context context) {
        Calendar now = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so dayBit is 1 on Sunday and 64 on
        // Saturday, one bit of activeDays per day.
        int dayBit = 1 << (now.get(Calendar.DAY_OF_WEEK) - 1);
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        List<String> due = new ArrayList<>();
        synchronized (SettingsRepository.class) {
            for (Alarm alarm : SettingsRepository.load(context).myLights.alarms.values()) {
                // All conditions must hold: an id, timerEnabled exactly true (null counts as off),
                // startTime equal to this minute and today's bit set in activeDays. For example,
                // startTime 420 with bit 2 set fires on Monday at 07:00.
                if (alarm.id != null && Boolean.TRUE.equals(alarm.timerEnabled) && alarm.startTime != null
                        && alarm.startTime == minutes && alarm.activeDays != null && (alarm.activeDays & dayBit) != 0) {
                    due.add(alarm.id);
                }
            }
        }
        for (String id : due) {
            try {
                LightController.getInstance().runLightAlarm(context, "{\"id\":\"" + id + "\"}");
            } catch (LightException e) {
                Log.d(TAG, "processAlarms " + id + ": " + e.getMessage());
            }
        }
    }

    /** Light timers hold no length in the data model, so none runs out. */
    public void processTimers(Context context) {
    }

    /**
     * Runs the controller's aircon plans that start or stop at this minute of today: at
     * the start each of the plan's aircons gets the settings the plan holds, at the stop it is
     * switched off.
     */
    public void processSchedules(Context context) {
        Calendar now = Calendar.getInstance();
        int dayBit = 1 << (now.get(Calendar.DAY_OF_WEEK) - 1);
        // Boxed so it can be compared with equals against the nullable plan times; a plan whose
        // startTime or stopTime is null never matches that branch.
        Integer minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // Keyed by aircon key in first-seen order; when two plans act on one aircon in the same
        // minute, the later plan's value replaces the earlier one.
        Map<String, AirconData> settings = new LinkedHashMap<>();
        synchronized (MasterStore.class) {
            for (Program plan : MasterStore.getInstance().masterData.snapshots.values()) {
                // A plan must be enabled exactly true and have today's bit set in activeDays.
                if (!Boolean.TRUE.equals(plan.enabled) || plan.activeDays == null || (plan.activeDays & dayBit) == 0) {
                    continue;
                }
                for (Map.Entry<String, AirconData> aircon : plan.aircons.entrySet()) {
                    // When startTime and stopTime are the same minute, the start branch wins and
                    // no off is sent.
                    if (minutes.equals(plan.startTime)) {
                        settings.put(aircon.getKey(), aircon.getValue());
                    } else if (minutes.equals(plan.stopTime)) {
                        // A new AirconData whose info state is set to off, sent in place of the
                        // plan's settings.
                        AirconData off = new AirconData();
                        off.info.state = ToggleState.off;
                        settings.put(aircon.getKey(), off);
                    }
                }
            }
        }
        // Sent after the MasterStore lock is released: one setAircon message per aircon, each a
        // JSON map with a single key.
        for (Map.Entry<String, AirconData> aircon : settings.entrySet()) {
            Map<String, AirconData> message = new HashMap<>();
            message.put(aircon.getKey(), aircon.getValue());
            Messages.sendMessage(context, "setAircon", "json=" + AirconData.gsonForSendingExternally.toJson(message));
        }
    }

    /**
     * Called each minute under the SettingsRepository lock: keeps the sunset time and the sunset
     * scene's start on today's sunset at the saved location.
     */
    public void applySettings(Context context, SettingsRepository repository) {
        // Reads the saved location on first use; without both latitude and longitude nothing is
        // computed or saved.
        loadState(context);
        if (latitude == null || longitude == null) {
            return;
        }
        // Null when there is no sunset at that place today; the stored time and the scene are then
        // left as they are.
        String sunset = getSunsetTime(latitude, longitude);
        if (sunset == null) {
            return;
        }
        AirSystem system = SettingsRepository.getAirSystem(context);
        LightScene scene = system.myLights.getScene(SCENE_MY_SUNSET.id);
        Integer minutes = toMinutes(sunset);
        // Writes only when the stored sunset text differs or the scene's start minute no longer
        // matches. For example, stored "06:45 PM" and computed "06:47 PM" move the scene to 1127;
        // an unchanged day writes nothing.
        if (!sunset.equals(system.myLights.system.sunsetTime)
                || (scene != null && minutes != null && !minutes.equals(scene.startTime))) {
            // Must be set before updateSystem, which copies this field, not the local value, into
            // the system.
            sunsetTime = sunset;
            updateSystem(context, system);
        }
    }

    /**
     * Called each minute: persists the wall's system with what changed in it since the last save
     * (such as the expiry stamps and echoed light states) and shows it on the wall's own screens.
     */
    public void saveState(Context context) {
        // Takes the lock itself and writes the cached system as it stands, so every change made
        // since the last save is stored together.
        synchronized (SettingsRepository.class) {
            AirSystem system = SettingsRepository.load(context);
            String json = JsonStore.getInstance().saveToJson(context, system);
            StateNotifier.getInstance(context).notifyChange(system, json);
        }
    }

    /**
     * Synchronized so two concurrent first calls cannot both read preferences and race on the
     * fields.
     */
    private synchronized void loadState(Context context) {
        if (stateLoaded) {
            return;
        }
        stateLoaded = true;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        postCode = prefs.getString("postCode", null);
        country = prefs.getString("country", null);
        String lat = prefs.getString("latitude", null);
        String lng = prefs.getString("longitude", null);
        // Coordinates are stored as strings; Double.valueOf throws NumberFormatException on a
        // stored value that is not a number.
        latitude = lat == null ? null : Double.valueOf(lat);
        longitude = lng == null ? null : Double.valueOf(lng);
    }

    public void saveLocation(Context context, String postCode, String country, Double latitude, Double longitude, String sunsetTime) {
        // Called first so that a later first loadState cannot overwrite these new values with the
        // stored ones.
        loadState(context);
        this.postCode = postCode;
        this.country = country;
        this.latitude = latitude;
        this.longitude = longitude;
        // Kept in memory only; the system itself changes on the next updateSystem, which
        // applySettings calls when the values differ.
        this.sunsetTime = sunsetTime;
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.putString("postCode", postCode);
        editor.putString("country", country);
        // A null value passed to putString removes the key, so loadState later reads the
        // coordinate back as null.
        editor.putString("latitude", latitude == null ? null : latitude.toString());
        editor.putString("longitude", longitude == null ? null : longitude.toString());
        // apply writes in the background; the fields already hold the new values, so this process
        // sees them at once.
        editor.apply();
    }

    /**
     * Writes the saved location and sunset time into the system and starts the sunset scene at
     * sunset every day, then saves and shows it. Callers hold the SettingsRepository lock.
     */
    public void updateSystem(Context context, AirSystem system) {
        loadState(context);
        system.system.postCode = postCode;
        system.system.country = country;
        system.myLights.system.sunsetTime = sunsetTime;
        // The scene start moves only when the sunset text parses and the scene exists; the
        // location fields are written in any case.
        LightScene scene = system.myLights.getScene(SCENE_MY_SUNSET.id);
        Integer minutes = toMinutes(sunsetTime);
        if (scene != null && minutes != null) {
            scene.startTime = minutes;
            // Filled in only when unset, so days already chosen for the scene are kept.
            if (scene.activeDays == null) {
                // 127 sets all seven bits, one for each DAY_OF_WEEK value from 1 to 7, so the
                // scene runs every day.
                scene.activeDays = 127;
            }
        }
        LightController.getInstance().saveLightsToJson(context, system);
    }

    /** The place of a postcode in a country, from the device geocoder, or null. */
    public Address getAddress(Context context, String postCode, String country) {
        try {
            // Asks for at most one match: postCode "3000" and country "Australia" form the query
            // "3000, Australia".
            List<Address> addresses = new Geocoder(context).getFromLocationName(postCode + ", " + country, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0);
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.d(TAG, "getAddress: " + e);
        }
        return null;
    }

    /**
     * Today's sunset at the place, in local time as "hh:mm a" (e.g. "06:47 PM"), or null when the
     * sun does not set there today. The almanac sunset: zenith 90.833 degrees.
     */
    public String getSunsetTime(double latitude, double longitude) {
        // The device's current date gives both the day of year and the calendar date of the
        // result.
        Calendar today = Calendar.getInstance();
        int dayOfYear = today.get(Calendar.DAY_OF_YEAR);
        // Longitude in hours at 15 degrees per hour, so 150 degrees east gives 10.
        double lngHour = longitude / 15;
        double t = dayOfYear + ((18 - lngHour) / 24);
        double meanAnomaly = (0.9856 * t) - 3.289;
        double trueLongitude = normalise(meanAnomaly + 1.916 * sin(meanAnomaly) + 0.020 * sin(2 * meanAnomaly) + 282.634, 360);
        double rightAscension = normalise(Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(trueLongitude)))), 360);
        rightAscension += Math.floor(trueLongitude / 90) * 90 - Math.floor(rightAscension / 90) * 90;
        rightAscension /= 15;
        double sinDeclination = 0.39782 * sin(trueLongitude);
        double cosDeclination = Math.cos(Math.asin(sinDeclination));
        double cosHour = (Math.cos(Math.toRadians(90.833)) - sinDeclination * sin(latitude)) / (cosDeclination * Math.cos(Math.toRadians(latitude)));
        // Outside -1..1, acos has no value, so the sun does not set that day and the result is
        // null.
        if (cosHour < -1 || cosHour > 1) {
            return null;
        }
        double hourAngle = Math.toDegrees(Math.acos(cosHour)) / 15;
        // Sunset in UTC hours, wrapped into 0..24.
        double universalTime = normalise(hourAngle + rightAscension - (0.06571 * t) - 6.622 - lngHour, 24);

        // Starts at midnight UTC of the local calendar date and adds the UTC hours as seconds; 8.5
        // hours adds 30600 seconds.
        Calendar sunset = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        sunset.clear();
        sunset.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        sunset.add(Calendar.SECOND, (int) Math.round(universalTime * 3600));
        // The formatter uses the device's default time zone, so the UTC instant is printed as
        // local time.
        return new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(sunset.getTime());
    }

    private static double sin(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    private static double normalise(double value, double range) {
        // Java's % keeps the sign of the dividend, so negative values are shifted up:
        // normalise(-30, 360) gives 330.
        double result = value % range;
        return result < 0 ? result + range : result;
    }

    /** Minutes after midnight of an "hh:mm a" time, or null. */
    private static Integer toMinutes(String time) {
        if (time == null) {
            return null;
        }
        try {
            Calendar calendar = Calendar.getInstance();
            // The parsed time falls on the epoch date in the default zone, and only its hour and
            // minute are used, so "06:47 PM" gives 1127.
            calendar.setTime(new SimpleDateFormat("hh:mm a", Locale.ENGLISH).parse(time));
            return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        } catch (ParseException e) {
            return null;
        }
    }
}
