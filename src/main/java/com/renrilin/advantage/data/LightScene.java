package com.renrilin.advantage.data;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.HashMap;

/**
 * canMessages is marked not readable through FieldFlags.
 */
public class LightScene {
	private static final String LOG_TAG = "LightScene";
	@com.google.gson.annotations.SerializedName("id")
    public String id;
	@com.google.gson.annotations.SerializedName("name")
    public String name;
	@com.renrilin.advantage.mode.FieldFlags(readable = false)
	@com.google.gson.annotations.SerializedName("canMessages")
    public String canMessages;
	@com.google.gson.annotations.SerializedName("lights")
    public HashMap<String, Light> lights;
	
	@com.google.gson.annotations.SerializedName("runNow")
    public Boolean runNow;
	@com.google.gson.annotations.SerializedName("timerEnabled")
    public Boolean timerEnabled;
	@com.google.gson.annotations.SerializedName("activeDays")
	public Integer activeDays;
	@com.google.gson.annotations.SerializedName("startTime")
	public Integer startTime;
	

    public LightScene() {
    }
	
    /**
     * canMessages is stored trimmed; null is kept as null.
     */
    public LightScene(String id, String name, String canMessages)
    {        
		this.id = id;
        this.name = name;
        if (canMessages != null){
			this.canMessages = canMessages.trim();
		}
    }
	
		/**
     * Check if the scene is scheduled to start at the given day and time.
     * 
     * @param newscene
     * @param dayOfWeek
     * @param timeInMinutes
     * @return startTimeIsScheduled if the scene's timer starts at the given time on the given day, otherwise notScheduled
     */
	public static Program.ScheduleState sceneIsScheduledAtGivenTime(LightScene newscene, int dayOfWeek, int timeInMinutes) {
		
		// A scene without an id, such as one after sanitiseData, is never scheduled.
		if (newscene == null || newscene.id == null)
			return Program.ScheduleState.notScheduled;
		
		
		// Timer is not enabled so it cannot be scheduled
		if (newscene.timerEnabled == null || newscene.activeDays == null || newscene.startTime == null || !newscene.timerEnabled || newscene.activeDays.equals(0))
			return Program.ScheduleState.notScheduled;

		int activeDays = newscene.activeDays;
		int startTime = newscene.startTime;
		
		// startTime must equal timeInMinutes exactly. activeDays is a bitmask where day 1 is bit
		// 0: activeDays 5 (binary 101) is active on days 1 and 3 only.
		if (startTime < 0 || startTime != timeInMinutes || (activeDays & (1 << dayOfWeek-1)) == 0 ) {
        	return Program.ScheduleState.notScheduled;
        }
        
        return Program.ScheduleState.startTimeIsScheduled;
        

	}
    
	/**
	 * Locked on this scene so concurrent merges do not interleave. Null fields in newScene leave
	 * values unchanged, except lights, where null clears the stored lights. An id change is not
	 * written to changeLog.
	 */
	public boolean update(Context context, LightScene newScene, ChangeLog changeLog)
    {
        synchronized (this) {
			boolean dataChanged = false;
	    	
			
	    	if (newScene.id != null && (this.id == null || !this.id.equals(newScene.id)))
	    	{
		        this.id = newScene.id;
		
				dataChanged = true;
	    	}
	    	
	    	
	    	if (newScene.name != null && (this.name == null || !this.name.equals(newScene.name)))
	    	{
		        this.name = newScene.name;
	    		if (changeLog != null) changeLog.add("name", newScene.name);
				dataChanged = true;
	    	}
			
			if (newScene.timerEnabled != null && (this.timerEnabled == null || !this.timerEnabled.equals(newScene.timerEnabled))) {
		        this.timerEnabled = newScene.timerEnabled;
				if (changeLog != null) changeLog.add("timerEnabled", newScene.timerEnabled);
				dataChanged = true;
			}
	        if (newScene.startTime != null && ((this.startTime == null || !this.startTime.equals(newScene.startTime)))) {
		        this.startTime = newScene.startTime;
				if (changeLog != null) changeLog.add("startTime", newScene.startTime);
				dataChanged = true;
	        }
	        if (newScene.activeDays != null && (this.activeDays == null || !this.activeDays.equals(newScene.activeDays))) {
		        this.activeDays = newScene.activeDays;
				if (changeLog != null) changeLog.add("activeDays", newScene.activeDays);
				dataChanged = true;
	        }
			
	        

	        
	        // The new map replaces the old one only when it differs in size or ids, or in state or
	        // value for a matching id.
	        if (newScene.lights != null) {
		        // check if the lights differ for the purpose of the scene
		        if (this.lights == null || !isLightsCollectionEqualForScenePurpose(newScene.lights)) {
			        this.lights = newScene.lights;
			        if (changeLog != null) changeLog.addSetValue("lights", newScene.lights);
			        dataChanged = true;
			        
		        }
	        } else if (this.lights != null) {
		        this.lights = newScene.lights;
		        if (changeLog != null) changeLog.add("lights", newScene.lights);
		        dataChanged = true;
	        }
	        
	        // The broadcast is sent only when something changed and a context is given, so callers
	        // without a Context can still merge.
	        if(dataChanged && context != null){
	            doUpdate(context);
			}
			return dataChanged;
		}
    }
	
	/**
	 * Compares the given lights with the lights of this scene.
	 * They differ if
	 * - the number of lights is different
	 * - or a light of the new map is not in this scene
	 * - or a light with the same id has a different state
	 * - or a light with the same id has a new value that differs from the old one
	 * @param newLights
	 * @return true if none of the above differences is found
	 */
	private boolean isLightsCollectionEqualForScenePurpose(HashMap<String, Light> newLights) {
		// if the number of lights is different, they are different
		if (this.lights.size() != newLights.size()) return false;
		// we have the same number of lights in each
		// check for any that are different
		for (Light newLight: newLights.values()) {
			if (!this.lights.containsKey(newLight.id)) return false;
		}
		for (Light currentLight: this.lights.values()) {
			for (Light newLight: newLights.values()) {
				if (currentLight.id.equals(newLight.id)) {
					// now check the state and value
					if (!currentLight.state.equals(newLight.state)) {
						return false;
					}
					// A null new value is not treated as a difference.
					if (newLight.value != null && (currentLight.value == null || !currentLight.value.equals(newLight.value))) {
						return false;
					}

				}
			}
		}
		return true;

	}
	
	private void doUpdate(Context context)
    {
        Log.d(LOG_TAG, "data has been updated for LightScene " + id + " " + name);

        // Sent through LocalBroadcastManager, so only receivers in this app process get it; they
        // find the scene by the sceneID extra.
        Intent intent = new Intent("com.renrilin.advantage.lightSceneUpdate");
     	intent.putExtra("sceneID", id);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
	
	public void sanitiseData() {
		id = null;
		
	}

	
}
