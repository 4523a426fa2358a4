/*
 * Stores app settings in the default Android SharedPreferences through static getters and setters,
 * each reading or writing one key and saving with apply(), so writes are asynchronous. Screen
 * names passed to saveLastViewedFragment are sorted into an aircon group and a lights group, kept
 * in static in-memory fields, and persisted under one key that getStartFragment later reads and
 * adjusts against the system flags held by MasterStore. Scene favourites live in a separate
 * preferences file as a comma-separated string cached in a static field. A lazily created
 * singleton keeps light click counts and pinned groups as Gson-encoded JSON, loading each from
 * preferences on first use.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renrilin.advantage.data.DataConstants;
import com.renrilin.advantage.model.MasterStore;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Convenience class for accessing simple variables that can be stored in
 * the Android SharedPreferences service
 */

public class AppPrefs {

    /**
     * Keys in the default preferences file; changing any of these strings orphans values already
     * saved under the old key.
     */
    private static final String LAST_VIEWED_FRAGMENT_KEY = "LastViewedFragment";
    private static final String START_ON_LIGHTS_KEY_SETTING = "AppStartWithLightsSetting";
    private static final String START_ON_AIRCON_KEY_SETTING = "AppStartWithAirconSetting";

	private static final String DEMO_MODE_STATE_SETTING = "DemoModeState";

	private static final String REMOTE_ENABLED_SETTING = "RemoteEnabled";

	private static final String GOOGLE_HOME_ENABLED_SETTING = "GoogleHomeEnabledKey";

	/**
	 * Screen names matched as exact strings in saveLastViewedFragment; getStartFragment also tests
	 * for the substring FragmentLights, which each lights name here contains.
	 */
	private static final String LIGHTS_SETUP_FRAGMENT = "FragmentLightsSetup";
	private static final String LIGHTS_FRAGMENT = "FragmentLights";
	private static final String LIGHTS_SUMMARY_FRAGMENT = "FragmentLightsSummary";
	private static final String AIRCON_SETUP_FRAGMENT = "FragmentAirconsSetup";
	private static final String AIRCON_FRAGMENT = "FragmentAircon";
	private static final String ZONES_FRAGMENT = "FragmentZones";
	private static final String PROGRAMS_FRAGMENT = "FragmentPrograms";
	private static final String PROGRAM_EDITOR_FRAGMENT = "FragmentProgramSetTime";
    private static final String MULTIPLE_AIRCON_FRAGMENT = "FragmentMultipleAircon";
	private static final String ONE_TIME_SHOW_PRELOADING_SCREEN_KEY = "OneTimeShowPreLoadingScreenKey";
	private static final String LAST_AIRCON_KEY = "LastAirconKey";
	private static final String BACKUP_HAS_RUN_KEY = "backupHasRun";
	private static final String TAG = "AppPrefs";

	/**
	 * When nothing is stored, the default depends on the package name and the first matching
	 * substring check wins, so a package containing both substrings gets 0; any other package gets
	 * 5. A stored value always overrides these defaults.
	 */
	static int getDemoModeState(Context con)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
		int demoModeState;
		if (ActivityMain.packageName.get().contains("myair5"))
		{
			demoModeState = prefs.getInt(DEMO_MODE_STATE_SETTING, 0);
		}
		else if (ActivityMain.packageName.get().contains("zone10"))
		{
			demoModeState = prefs.getInt(DEMO_MODE_STATE_SETTING, 6);
		}
		else
		{
			demoModeState = prefs.getInt(DEMO_MODE_STATE_SETTING, 5);
		}

		Log.d(TAG,"Demo Mode "+demoModeState);
		return demoModeState;
	}

	static void setDemoModeState(Context con,int demoModeState)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(con);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(DEMO_MODE_STATE_SETTING, demoModeState);
		editor.apply();
	}


	static void setRemoteEnabled(Context con,boolean remoteEnabled)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(con);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(REMOTE_ENABLED_SETTING, remoteEnabled);
		editor.apply();
	}

	/**
	 * Reads as true when the key has never been written.
	 */
	static boolean isRemoteEnabled(Context con)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
		return prefs.getBoolean(REMOTE_ENABLED_SETTING, true);
	}

	static void setGoogleHomeEnabled(Context con,boolean enabled)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(con);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(GOOGLE_HOME_ENABLED_SETTING, enabled);
		editor.apply();
	}

	/**
	 * Also reads as true until something stores false.
	 */
	static boolean isGoogleHomeEnabled(Context con)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
		return prefs.getBoolean(GOOGLE_HOME_ENABLED_SETTING, true);
	}

	static void setOneTimeShowPreLoadingScreen(Context con,int state)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(con);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(ONE_TIME_SHOW_PRELOADING_SCREEN_KEY, state);
		editor.apply();
	}

	/**
	 * Reads as 0 when the flag was never set.
	 */
	static int getOneTimeShowPreLoadingScreen(Context con)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
		return prefs.getInt(ONE_TIME_SHOW_PRELOADING_SCREEN_KEY, 0);
	}

	/**
	 * A null or empty key is ignored and the previously stored key stays; apply() still runs on
	 * the unchanged editor.
	 */
	static void setLastAirconKey(Context con,String key) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(con);
		SharedPreferences.Editor editor = settings.edit();
		if (key !=null && !key.isEmpty()) {
			editor.putString(LAST_AIRCON_KEY, key);
		}
		editor.apply();
	}

	static void setAppStartWithLights(Context con,boolean value)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(con);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(START_ON_LIGHTS_KEY_SETTING, value);
		editor.apply();
	}

	/**
	 * Both start-with flags read as false until set.
	 */
	static boolean isAppStartWithLights(Context con)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
		return prefs.getBoolean(START_ON_LIGHTS_KEY_SETTING, false);
	}

	public static void setAppStartWithAircon(Context con,boolean value)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(con);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(START_ON_AIRCON_KEY_SETTING, value);
		editor.apply();
	}

	static boolean isAppStartWithAircon(Context con)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
		return prefs.getBoolean(START_ON_AIRCON_KEY_SETTING, false);
	}

	/**
	 * Returns an empty string when no key was ever stored, since setLastAirconKey never stores an
	 * empty one.
	 */
	static String getLastAirconKey(Context con)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
		return prefs.getString(LAST_AIRCON_KEY, "");
	}

	/**
	 * In-memory only, so these are empty again on each process start; the getters below then fall
	 * back to defaults, and getSetupFragment returns an empty string.
	 */
	private static String lastAirconFragment = "";
	private static String lastLightsFragment = "";
	private static String lastSetupFragment = "";

	/**
	 * Aircon-group names update lastAirconFragment and lights-group names update
	 * lastLightsFragment. Both groups persist the name as the start screen, except that a setup
	 * screen is persisted as its main screen and also remembered in lastSetupFragment. E.g.
	 * FragmentAirconsSetup puts FragmentAircon on disk while lastAirconFragment becomes
	 * FragmentAirconsSetup. Unknown names change nothing. value must not be null, because a switch
	 * on a null String throws NullPointerException.
	 */
	static void saveLastViewedFragment(Context con, String value)
	{
		switch (value) {
			case AIRCON_FRAGMENT:
			case ZONES_FRAGMENT:
			case PROGRAMS_FRAGMENT:
			case AIRCON_SETUP_FRAGMENT:
			case PROGRAM_EDITOR_FRAGMENT:
            case MULTIPLE_AIRCON_FRAGMENT:
                Log.d(TAG, "Saving aircon fragment " + value);
                lastAirconFragment = value;
                if (value.equals(AIRCON_SETUP_FRAGMENT)) {
                    // store the main aircon fragment instead of the setup fragment
                    saveString(con, LAST_VIEWED_FRAGMENT_KEY, AIRCON_FRAGMENT);
                    setSetupFragment(value);
                } else {
                    saveString(con, LAST_VIEWED_FRAGMENT_KEY, value);
                }
				break;
			case LIGHTS_SUMMARY_FRAGMENT:
			case LIGHTS_FRAGMENT:
            case "FragmentLightsScenes":
			case LIGHTS_SETUP_FRAGMENT:
                Log.d(TAG, "Saving light fragment " + value);
                lastLightsFragment = value;
                if (value.equals(LIGHTS_SETUP_FRAGMENT)) {
                    // store the main lights fragment instead of the setup fragment
                    saveString(con, LAST_VIEWED_FRAGMENT_KEY, LIGHTS_FRAGMENT);
                    setSetupFragment(value);
                } else {
                    saveString(con, LAST_VIEWED_FRAGMENT_KEY, value);
                }
				break;
			default:
                Log.d(TAG, "Not saving fragment " + value);
				break;
		}
	}

	private static void setSetupFragment(String value) {
        lastSetupFragment = value;
	}

	private static void saveString(Context con,String key,String value)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(key, value);
		edit.apply();
	}

	/**
	 * Falls back to FragmentAircon when no start screen has ever been saved.
	 */
	private static String readLastFragment(Context con,String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
		String result = prefs.getString(key, AppPrefs.AIRCON_FRAGMENT);
        Log.d(TAG, "Last fragment " + result);
        return result;
	}
	
	/**
	 * Adjusts the saved screen to what the system has, holding the MasterStore class lock while
	 * reading its data. If the system reports no lights but a lights screen was saved, it returns
	 * the multiple-aircon screen when there is more than one aircon, else zones for zone10e, else
	 * the aircon screen. If it reports no aircons and a non-lights screen was saved, it returns
	 * the lights summary. A null flag skips its check.
	 */
	static String getStartFragment(Context con) {
		String result = readLastFragment(con,AppPrefs.LAST_VIEWED_FRAGMENT_KEY);
		
		synchronized (MasterStore.class) {
			MasterStore ms = MasterStore.getInstance();

			String systemType = ms.getSystemType();
			
			if (ms.masterData.system.hasLights!=null && 
					! ms.masterData.system.hasLights && 
					result.contains("FragmentLights")) {
                // The aircon count is only looked at when hasAircons is true.
                if (ms.masterData.system.hasAircons != null &&
                        ms.masterData.system.hasAircons &&
                        ms.masterData.aircons.size() > 1) {
                    return "FragmentMultipleAircon";
                }
                if ((systemType != null) && systemType.equals("zone10e")) {
                    // Zone10e systems show the zones fragment
                    return "FragmentZones";
                }
                return "FragmentAircon";
			} else if (ms.masterData.system.hasAircons != null && 
					! ms.masterData.system.hasAircons &&
                !result.contains("FragmentLights")) {
                return "FragmentLightsSummary";
			}
			// Reached only when neither fallback returned. E.g. a saved FragmentAircon becomes
			// FragmentZones on zone10e, while FragmentMultipleAircon and FragmentPrograms stay,
			// because neither contains the substring FragmentAircon.
			if((systemType != null) && systemType.equals("zone10e") && result.contains("FragmentAircon")) {				
				result = "FragmentZones";
			} 
		}		
		return result;
	}

    /**
     * Returns the last aircon-group screen seen in this process, or FragmentAircon if there is
     * none yet; unlike getStartFragment, this can be a setup screen.
     */
    public static String getAirconFragment() {
        if (lastAirconFragment.isEmpty()) {
            return "FragmentAircon";
        } else {
            return lastAirconFragment;
        }
	}

	/**
	 * Same pattern for lights, defaulting to the summary screen.
	 */
	public static String getLightsFragment() {
		if (lastLightsFragment.isEmpty()) {
			return "FragmentLightsSummary";
		} else {
			return lastLightsFragment;
		}
	}

	static String getSetupFragment() {
		return lastSetupFragment;
	}

    /**
     * Cache of the favourites string. It is loaded once from its own preferences file and kept in
     * step by saveScenesFavourites, so later reads come from the cache and not the file.
     */
    private static String scenesFavourites;
    /**
     * With nothing stored, the favourites are the two codes s1 and s2.
     */
    public static String getScenesFavourites(Context context) {
        if (scenesFavourites == null) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "ScenesFavouritesActivity", Context.MODE_PRIVATE);
            scenesFavourites = preferences.getString("ScenesFav", "s1,s2" );
        }
        Log.d(TAG, "scenes favs " + scenesFavourites);
        return scenesFavourites;
    }

    /**
     * Returns true when the code was removed or added, and false only when adding would reach past
     * DataConstants.MAX_NO_OF_FAVOURITE_SCENES. The string is split on commas with surrounding
     * whitespace dropped and empty pieces skipped, then joined again with commas. E.g. "s1, s2"
     * with code s2 saves "s1"; removing the last code saves "", which later splits to no
     * favourites.
     */
    public static boolean toggleSceneFavourite(Context context, String code) {
        List<String> favourites = Arrays.asList(getScenesFavourites(context).split("\\s*,\\s*" ));
        ArrayList<String> scenesFavouritesList = new ArrayList<>();
        for (String s: favourites) {
            if (!s.isEmpty()) {
                scenesFavouritesList.add(s);
            }
        }
        if (scenesFavouritesList.contains((code))) {
            scenesFavouritesList.remove(code);
            StringBuilder builder = new StringBuilder();
            // hasString guards the trailing-comma trim, because an empty builder has no character
            // to cut.
            Boolean hasString = false;
            for (String s: scenesFavouritesList) {
                builder.append(s).append(",");
                hasString = true;
            }
            if (hasString) {
                builder = new StringBuilder(builder.substring(0, builder.length() - 1));
            }
            saveScenesFavourites(context, builder.toString());
        } else {
            if (scenesFavouritesList.size() >= DataConstants.MAX_NO_OF_FAVOURITE_SCENES.intValue()) {
                return false;
            }
            scenesFavouritesList.add(code);
            StringBuilder builder = new StringBuilder();
            for (String s: scenesFavouritesList) {
                builder.append(s).append(",");
            }
            // The list holds at least the new code here, so the builder always ends with a comma
            // to cut.
            builder = new StringBuilder(builder.substring(0, builder.length() - 1));

            saveScenesFavourites(context, builder.toString());
        }
        return true;
    }

    /**
     * Updates the cache as well as the file, so the next getScenesFavourites call sees the new
     * value without rereading.
     */
    private static void saveScenesFavourites(Context context, String value) {
        SharedPreferences settings =
                context.getSharedPreferences("ScenesFavouritesActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("ScenesFav", value);
        editor.apply();

        scenesFavourites = value;
    }

    /**
     * Uses the same split and filter as toggleSceneFavourite, so a code matches only when it
     * equals a trimmed entry exactly.
     */
    public static boolean isSceneFavourite(Context context, String code) {
        List<String> favourites = Arrays.asList(getScenesFavourites(context).split("\\s*,\\s*" ));
        ArrayList<String> scenesFavouritesList = new ArrayList<>();
        for (String s: favourites) {
            if (!s.isEmpty()) {
                scenesFavouritesList.add(s);
            }
        }
        return scenesFavouritesList.contains(code);
    }

    /**
     * The fields below belong to the singleton from getInstance; both collections start null and
     * are filled on first read.
     */
    private static AppPrefs instance;
    private ArrayList<String> pinnedGroups;
    private HashMap<String, Integer> lightClickCounts;

    /**
     * Gson needs these TypeToken types to decode the generic collections with their element types.
     */
    private final Type stringListType = new com.google.gson.reflect.TypeToken<ArrayList<String>>() {
    }.getType();
    private final Type clickCountsType = new com.google.gson.reflect.TypeToken<HashMap<String, Integer>>() {
    }.getType();
    private com.google.gson.Gson gson = new com.google.gson.Gson();

    private AppPrefs() {
    }

    /**
     * Creates the instance on first call; the second null check inside the class lock stops two
     * threads that both saw null from each constructing one.
     */
    public static AppPrefs getInstance() {
        if (instance == null) {
            synchronized (AppPrefs.class) {
                if (instance == null) {
                    instance = new AppPrefs();
                }
            }
        }
        return instance;
    }

    public static void setBackupHasRun(Context context, boolean run) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences (context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(BACKUP_HAS_RUN_KEY, run);
        editor.apply();
    }

    /**
     * Reads as false until setBackupHasRun stores true.
     */
    static boolean hasBackupRun(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences (context);
        return sharedPref.getBoolean(BACKUP_HAS_RUN_KEY, false);
    }

    /**
     * getLightClickCount runs first so that the counts map is loaded from preferences before it is
     * read or written. The whole map is then encoded again and saved under LightsActivity. E.g. a
     * stored count of 3 becomes 4.
     */
    public void incrementLightClick(Context context, String lightKey) {
        int latestCount = getLightClickCount(context, lightKey);
        if (lightClickCounts.containsKey(lightKey)) {
            latestCount = lightClickCounts.get(lightKey);
        }
        lightClickCounts.put(lightKey, latestCount + 1);
        String json = gson.toJson(lightClickCounts);
        writeJson(context, "LightsActivity", json);
    }

    /**
     * Loads the map once per instance: empty or unparsable JSON gives an empty map, and a parse
     * error is logged. A key never counted reads as 0.
     */
    public int getLightClickCount(Context context, String lightKey) {
        if (lightClickCounts == null) {
            String json = readJson(context, "LightsActivity");
            if (json.isEmpty()) {
                lightClickCounts = new HashMap<>();
            } else {
                try {
                    lightClickCounts = gson.fromJson(json, clickCountsType);
                } catch (com.google.gson.JsonSyntaxException e) {
                    Messages.logErrorMessage(e, "Failed to parse lightClick json from preference");
                    lightClickCounts = new HashMap<>();
                }
            }
        }
        if (lightClickCounts.containsKey(lightKey)) {
            return lightClickCounts.get(lightKey);
        }
        return 0;
    }

    /**
     * isGroupPinned runs first, which also loads pinnedGroups, so the list is present before it is
     * changed. Adding skips keys already there and removing skips absent ones. The full list is
     * rewritten under GroupsPinned every time.
     */
    private void updatePinnedGroup(Context context, String groupKey, boolean value) {
        if (value) {
            if (!isGroupPinned(context, groupKey)) {
                pinnedGroups.add(groupKey);
            }
        } else {
            if (isGroupPinned(context, groupKey)) {
                pinnedGroups.remove(groupKey);
            }
        }
        String json = gson.toJson(pinnedGroups);
        instance.writeJson(context, "GroupsPinned", json);
    }

    /**
     * readJsonList can return null for a missing or bad value, so the second check replaces that
     * with an empty list.
     */
    public boolean isGroupPinned(Context context, String groupKey) {
        if (pinnedGroups == null) {
            pinnedGroups = readJsonList(context, "GroupsPinned");
        }
        if (pinnedGroups == null) {
            pinnedGroups = new ArrayList<String>();
        }
        return pinnedGroups.contains(groupKey);
    }

    public void toggleGroupPinned(Context context, String groupKey) {
        updatePinnedGroup(context, groupKey, !isGroupPinned(context, groupKey));
    }

    /**
     * A missing key reads as an empty string.
     */
    public String readJson(Context context, String key) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences (context);
        String json = sharedPref.getString(key, "");
        Log.v(TAG, "Got json - " + json);
        return json;
    }

    /**
     * A null string removes the key instead of storing anything.
     */
    public void writeJson(Context context, String key, String jsonString) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences (context);
        if (jsonString == null) {
            sharedPref.edit().remove(key).apply();
            Log.v(TAG, "Deleted json - " + key);
        } else {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(key, jsonString).apply();
            Log.v(TAG, "Saved json - " + jsonString);
        }
    }

    /**
     * Returns null when parsing fails, and also when the stored value is empty, since Gson decodes
     * an empty string to null; callers must handle null.
     */
    public ArrayList<String> readJsonList(Context context, String key) {

        String json = readJson(context, key);
        ArrayList<String> groupsPinnedList = null;

        try {
            groupsPinnedList = gson.fromJson(json, stringListType);
        } catch (com.google.gson.JsonSyntaxException e) {
            Messages.logErrorMessage(e, "Failed to parse json string from preference - key: " + key);
        }
        return groupsPinnedList;
    }
}
