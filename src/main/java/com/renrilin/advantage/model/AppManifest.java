/*
 * Gson model of a manifest whose apps map keys to AppVersion entries; the map starts empty.
 */
package com.renrilin.advantage.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class AppManifest {
	@SerializedName(value = "apps")
	public HashMap<String,AppVersion> apps = new HashMap<String, AppVersion>();
}
