/*
 * Gson model of one app's version number and forceUpdate flag; the flag is initialized to false.
 */
package com.renrilin.advantage.model;

import com.google.gson.annotations.SerializedName;

public class AppVersion {
	@SerializedName(value = "version")
	public Integer version;
	@SerializedName(value = "forceUpdate")
	public Boolean forceUpdate = false;
}
