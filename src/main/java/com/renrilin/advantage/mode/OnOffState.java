/*
 * Gson-mapped on/off state, off as 0 and on as 1, each serialized by its name.
 */
package com.renrilin.advantage.mode;

import com.google.gson.annotations.SerializedName;

public enum OnOffState {
	@SerializedName(value = "off") off(0),
	@SerializedName(value = "on") on(1);

	private int value;

	OnOffState(int value){
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
