/*
 * Gson-mapped named group with an id; lights holds further LightGroup objects, so groups can nest.
 */
package com.renrilin.advantage.mode.backup;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class LightGroup {
	@SerializedName("name")
	public String name;
	@SerializedName("id")
	public String id;
	@SerializedName("lights")
	public ArrayList<LightGroup> lights;
}
