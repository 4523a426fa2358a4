/*
 * Gson-mapped aircon modes, each serialized by its lowercase name and carrying a number from cool
 * 1 to dry 5.
 */
package com.renrilin.advantage.mode;

import com.google.gson.annotations.SerializedName;

public enum AcMode {
	@SerializedName(value = "cool") cool(1),
	@SerializedName(value = "heat") heat(2),
	@SerializedName(value = "vent") vent(3),
	@SerializedName(value = "auto") auto(4),
	@SerializedName(value = "dry") dry(5);

	private int value;

	AcMode(int value){
	this.value = value;
	}

	public int getValue() {
		return value;
	}
}
