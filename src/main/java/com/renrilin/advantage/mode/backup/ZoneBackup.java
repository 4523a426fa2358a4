/*
 * Gson-mapped saved state of one zone: name, value, set temperature and damper state.
 */
package com.renrilin.advantage.mode.backup;

import com.renrilin.advantage.mode.DamperState;
import com.google.gson.annotations.SerializedName;

public class ZoneBackup {
	@SerializedName("name")
    public String name;
	@SerializedName("value")
    public Integer value;
	@SerializedName("setTemp")
	 public Float setTemp;
	@SerializedName("state")
	 public DamperState state;
}
