/*
 * Maps schedule JSON onto public fields through Gson and turns the result into a Program via
 * getSnapshot, which copies each scalar field and converts every aircon entry with getDataAircon.
 */
package com.renrilin.advantage.data;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * Gson model of a schedule.
 */
public class Schedule {
	@SerializedName("snapshotId") public String  		snapshotId;
	@SerializedName("activeDays") public Integer 		activeDays;
	@SerializedName("startTime")  public Integer 		startTime;
	@SerializedName("stopTime")   public Integer 		stopTime;
	@SerializedName("name")  	  public String  		name;
	@SerializedName("enabled")    public Boolean 		enabled;
	@SerializedName("summary")    public String  		summary;
	@SerializedName("runNow")	  public Boolean 		runNow;
	@SerializedName("delete")	  public Boolean 		delete;
	
	/**
	 * When the JSON lacks this key, Gson keeps this empty map, so getSnapshot's loop runs zero
	 * times.
	 */
	@SerializedName("aircons")    public HashMap<String, Aircon>  					aircons     = new HashMap<>();

	/**
	 * Copies this schedule into a new Program snapshot.
	 */
	public Program getSnapshot() {

		Program p 		= new Program();
		p.snapshotId 	= snapshotId;
		p.name       	= name;
		p.enabled    	= enabled;
		p.activeDays 	= activeDays;
		p.startTime  	= startTime;
		p.stopTime   	= stopTime;
		p.runNow     	= runNow;
		p.delete     	= delete;
		
		// Keys carry over unchanged and each value becomes its getDataAircon form.
		for (String key : aircons.keySet())  {
			p.aircons.put(key, aircons.get(key).getDataAircon()); 
		}
		
		p.summary 		= summary;

		return p;
	}
}
