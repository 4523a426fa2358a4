/*
 * Gson-mapped snapshot of one aircon's settings. Its zones live in a TreeMap keyed by string, so
 * they iterate in string order: "10" sorts before "2".
 */
package com.renrilin.advantage.mode.backup;

import com.renrilin.advantage.mode.AcMode;
import com.renrilin.advantage.mode.FanSpeed;
import com.renrilin.advantage.mode.ToggleState;
import com.google.gson.annotations.SerializedName;

import java.util.TreeMap;

public class AirconBackup {
	@SerializedName("setTemp")
	 public Float setTemp;
	@SerializedName("fan")
	 public FanSpeed fan;
	@SerializedName("airconName")
	 public String airconName;
	@SerializedName("myZone")
	 public Integer myZone;
	@SerializedName("state")
	 public ToggleState state;
	@SerializedName("mode")
	 public AcMode mode;
	@SerializedName("freshAir")
	 public Integer freshAir;
	@SerializedName("zonesBackup")
	 public TreeMap<String, ZoneBackup> zonesBackup;
}
