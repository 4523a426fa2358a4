/*
 * Gson-mapped fan speeds, each serialized by its name, numbered from off 0 through low, medium,
 * high and auto to autoAA 5.
 */
package com.renrilin.advantage.mode;

import com.google.gson.annotations.SerializedName;

public enum FanSpeed {
	@SerializedName(value = "off") off(0),
	@SerializedName(value = "low") low(1),
	@SerializedName(value = "medium") medium(2),
	@SerializedName(value = "high") high(3),
	@SerializedName(value = "auto") auto(4),
	@SerializedName(value = "autoAA") autoAA(5);

	private int value;

	FanSpeed(int value){
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
