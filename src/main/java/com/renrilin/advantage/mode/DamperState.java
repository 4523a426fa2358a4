/*
 * Gson-mapped damper states, close as 0 and open as 1, each serialized by its name.
 */
package com.renrilin.advantage.mode;

import com.google.gson.annotations.SerializedName;

public enum DamperState {
	@SerializedName(value = "close") close(0),
	@SerializedName(value = "open") open(1);

	private final int value;

	DamperState(int value){
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
