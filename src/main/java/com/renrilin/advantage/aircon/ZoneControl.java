/*
 * Reads and edits the zones of the current aircon held by the MasterStore singleton. It can toggle
 * a damper open or closed, switch the motion config, step a zone's target up or down, and read
 * per-zone fields with fallbacks when a field is null. Every method synchronizes on
 * MasterStore.class, and Java monitors are reentrant, so decreaseTarget can call toggleZone and
 * the getters while already holding the lock. Edits change the shared ZoneData object first, then
 * pass the new value to a MasterStore setter together with the Context. Most getters look the zone
 * up and dereference it directly, so they expect a current aircon that has that zone;
 * isZoneMissing answers that question first.
 */
package com.renrilin.advantage.aircon;

import android.content.Context;
import android.util.Log;

import com.renrilin.advantage.Messages;
import com.renrilin.advantage.data.AirconData;
import com.renrilin.advantage.data.ZoneData;
import com.renrilin.advantage.mode.DamperState;
import com.renrilin.advantage.model.MasterStore;

public class ZoneControl {
	/**
	 * Log tag for the debug and error lines written by the target methods.
	 */
	private static final String tag = "ZoneControl";

	// toggles a zone between open and closed
	static void toggleZone(Context context, Integer zoneNo) {
		synchronized (MasterStore.class) {
			MasterStore ms = MasterStore.getInstance();
			ZoneData mZone = ms.getZone(zoneNo);
			if (mZone != null) {
				// A null state counts as open here, so an unknown zone is closed on its first
				// toggle; isZoneOpen, by contrast, reports a null state as not open.
				if (mZone.state == null || mZone.state.equals(DamperState.open)) {
					mZone.state = DamperState.close;
				} else {
					mZone.state = DamperState.open;
				}

				// Only reached when the zone exists; the new state is already on the shared
				// ZoneData before it is passed to the store.
				ms.setZoneState(context, zoneNo, mZone.state);
			}
		}
	}

	/**
	 * Open only when the zone exists and its state is exactly open; a missing zone or a null state
	 * gives false.
	 */
	static boolean isZoneOpen(Integer zoneNo) {
		synchronized (MasterStore.class) {
			MasterStore ms = MasterStore.getInstance();
			ZoneData mZone = ms.getZone(zoneNo);
			if ((mZone != null) && (mZone.state != null))
				return (mZone.state.equals(DamperState.open));
			else
				return false;
		}
	}

	/**
	 * Returns the stored name, or an empty string when the zone or its name is missing, so callers
	 * never get null.
	 */
	public static String getZoneName(Integer zoneNo) {
		synchronized (MasterStore.class) {
			MasterStore ms = MasterStore.getInstance();
			ZoneData mZone = ms.getZone(zoneNo);
			if (mZone != null)
				if (mZone.name != null)
					return mZone.name;
			return "";
		}
	}

	static void toggleZoneMode(Context context, Integer zoneNo) {
		synchronized (MasterStore.class) {
			MasterStore ms = MasterStore.getInstance();
			// Motion config 1 becomes 2, and any other value becomes 1, including the ZoneData
			// default that getMotionConfig returns when none is stored.
			if(!getMotionConfig(zoneNo).equals(1))
				ms.setZoneMotionConfig(context, zoneNo, 1);
			else
				ms.setZoneMotionConfig(context, zoneNo, 2);
		}
	}

	/**
	 * Steps a zone one notch down and returns the new target: a degree zone drops by 1 with a
	 * floor of 16, and a percent zone drops by 5 with a floor of 0. For example, "24°" on a degree
	 * zone gives 23, "16°" stays 16, and "7%" on a percent zone gives 2. A missing zone returns 16
	 * and changes nothing; text that fails to parse is logged and returns 0.
	 */
	static int decreaseTarget(Context context, Integer zoneNo, String temp) {
		synchronized (MasterStore.class) {
			MasterStore ms = MasterStore.getInstance();
			// Returned as is only when the zone is missing; it is also the lowest degree target
			// allowed.
			Integer target = 16;
			ZoneData mZone = ms.getZone(zoneNo);
			if (mZone != null) {
				// current value is read from its display text, dropping the trailing unit character
				try {
					target = Integer.parseInt(temp.substring(0, temp.length() - 1));
				} catch (NumberFormatException nfe) {
					Log.d(tag, "NumberFormatException", nfe);
					Messages.logError(nfe);
					return 0;
				}
				if (getZoneType(zoneNo).equals(2)) {
					Log.d(tag, "DBG temp--");
					target--;
					if (target < 16) target = 16;
					mZone.setTemp = target.floatValue();
					ms.setZoneSetTemp(context, zoneNo, mZone.setTemp);
				} else if (getZoneType(zoneNo).equals(1)) {
					Log.d(tag, "DBG value--");
					target = Math.max(0, target - 5);
					mZone.value = target;
					// When a percent zone reaches 0 it is handed to toggleZone instead of sending
					// a value of 0; toggleZone takes the same lock again, which Java allows for
					// the thread that holds it.
					if (mZone.value.equals(0)) {
						toggleZone(context, zoneNo);
					} else {
						ms.setZoneValue(context, null, zoneNo, mZone.value);
					}
				}
			}
			return target;
		}
	}

	/**
	 * Mirror of decreaseTarget: a degree zone rises by 1 capped at 32, and a percent zone rises by
	 * 5 capped at 100. For example, "31°" gives 32, "32°" stays 32 and "98%" gives 100. Unlike
	 * decreaseTarget, a percent zone is always sent through setZoneValue, with no toggle at the
	 * cap.
	 */
	static int increaseTarget(Context context, Integer zoneNo, String temp) {
		synchronized (MasterStore.class) {
			MasterStore ms = MasterStore.getInstance();
			// Returned as is only when the zone is missing; it is also the highest degree target
			// allowed.
			Integer target = 32;
			ZoneData mZone = ms.getZone(zoneNo);
			if (mZone != null) {
				// current value is read from its display text, dropping the trailing unit character
				try {
					target = Integer.parseInt(temp.substring(0, temp.length() - 1));
				} catch (NumberFormatException nfe) {
					Log.d(tag, "NumberFormatException", nfe);
					Messages.logError(nfe);
					return 0;
				}
				if (getZoneType(zoneNo).equals(2)) {
					Log.d(tag, "DBG temp++");
					target++;
					if (target > 32) target = 32;
					mZone.setTemp = target.floatValue();
					ms.setZoneSetTemp(context, zoneNo, mZone.setTemp);
				} else if (getZoneType(zoneNo).equals(1)) {
					Log.d(tag, "DBG value++");
					target = Math.min(100, target + 5);
					mZone.value = target;
					ms.setZoneValue(context, null, zoneNo, mZone.value);
				}
			}
			return target;
		}
	}

	/**
	 * Maps the stored zone type to 1 for percent or 2 for degrees: a null or 0 type gives 1, and
	 * any other type, e.g. 3, gives 2. The target methods branch on this result.
	 */
	public static Integer getZoneType(Integer zoneNo) {
		synchronized (MasterStore.class) {
			AirconData mAirCon = MasterStore.getInstance().getCurrentAircon();
			String key = ZoneData.getZoneKey(zoneNo);
			Integer type = mAirCon.zones.get(key).type;
			if (type != null) {
				if (type.equals(0)) {
					return 1;// percent
				} else {
					return 2;// degrees
				}
			} else
				return 1;// percent
		}
	}

	/**
	 * Returns the set temperature truncated to an int, e.g. 22.5 gives 22, or the ZoneData default
	 * when none is stored.
	 */
	public static Integer getSetTemp(Integer zoneNo) {
		synchronized (MasterStore.class) {
			AirconData mAirCon = MasterStore.getInstance().getCurrentAircon();
			if (mAirCon.zones.get(ZoneData.getZoneKey(zoneNo)).setTemp != null)
				return mAirCon.zones.get(ZoneData.getZoneKey(zoneNo)).setTemp.intValue();
			else return ZoneData.DEFAULT_SETTEMP.intValue();
		}
	}

	/**
	 * Returns 0.0 when no measured temperature is stored.
	 */
	public static Float getMeasuredTemp(Integer zoneNo) {
		synchronized (MasterStore.class) {
			AirconData mAirCon = MasterStore.getInstance().getCurrentAircon();
			if (mAirCon.zones.get(ZoneData.getZoneKey(zoneNo)).measuredTemp != null)
				return mAirCon.zones.get(ZoneData.getZoneKey(zoneNo)).measuredTemp;
			else return 0.0f;
		}
	}

	/**
	 * Tests bit 0 of the zone's error field: error 1 or 3 gives true, 2 gives false, and a null
	 * field gives false.
	 */
	public static Boolean hasError(Integer zoneNo) {
		synchronized (MasterStore.class) {
			AirconData mAirCon = MasterStore.getInstance().getCurrentAircon();
			if (mAirCon.zones.get(ZoneData.getZoneKey(zoneNo)).error != null)
				return ( (mAirCon.zones.get(ZoneData.getZoneKey(zoneNo)).error  & (1 << 0))!= 0 );
			else return false;
		}
	}

	/**
	 * Tests bit 1 of the same field: error 2 or 3 gives true, and 1 gives false.
	 */
	public static Boolean hasSecondError(Integer zoneNo) {
		synchronized (MasterStore.class) {
			AirconData mAirCon = MasterStore.getInstance().getCurrentAircon();
			if (mAirCon.zones.get(ZoneData.getZoneKey(zoneNo)).error != null)
				return ( (mAirCon.zones.get(ZoneData.getZoneKey(zoneNo)).error  & (1 << 1))!= 0 );
			else return false;
		}
	}

	/**
	 * Falls back to the ZoneData default minimum when the zone has none; getMaxDamper does the
	 * same for the maximum.
	 */
	public static Integer getMinDamper(Integer zoneNo) {
		synchronized (MasterStore.class) {
			AirconData mAirCon = MasterStore.getInstance().getCurrentAircon();
			if (mAirCon.zones.get(ZoneData.getZoneKey(zoneNo)).minDamper != null)
				return mAirCon.zones.get(ZoneData.getZoneKey(zoneNo)).minDamper;
			else return ZoneData.DEFAULT_MINDAMPER;
		}
	}

	public static Integer getMaxDamper(Integer zoneNo) {
		synchronized (MasterStore.class) {
			AirconData mAirCon = MasterStore.getInstance().getCurrentAircon();
			if (mAirCon.zones.get(ZoneData.getZoneKey(zoneNo)).maxDamper != null)
				return mAirCon.zones.get(ZoneData.getZoneKey(zoneNo)).maxDamper;
			else return ZoneData.DEFAULT_MAXDAMPER;
		}
	}

	/**
	 * Returns 0 when the zone holds no signal strength value.
	 */
	public static Integer getRssi(Integer zoneNo) {
		synchronized (MasterStore.class) {
			AirconData mAirCon = MasterStore.getInstance().getCurrentAircon();
			if (mAirCon.zones.get(ZoneData.getZoneKey(zoneNo)).rssi != null)
				return mAirCon.zones.get(ZoneData.getZoneKey(zoneNo)).rssi;
			else return 0;
		}
	}

	/**
	 * The zone's damper value, or 0 when unset; the target methods parse their starting value from
	 * display text instead of reading this.
	 */
	static Integer getZoneValue(Integer zoneNo) {
		synchronized (MasterStore.class) {
			AirconData mAirCon = MasterStore.getInstance().getCurrentAircon();
			if (mAirCon.zones.get(ZoneData.getZoneKey(zoneNo)).value != null)
				return mAirCon.zones.get(ZoneData.getZoneKey(zoneNo)).value;
			else return 0;
		}
	}

	/**
	 * Returns the stored motion config, or the ZoneData default when none is stored;
	 * toggleZoneMode reads it to choose the next value.
	 */
	public static Integer getMotionConfig(Integer zoneNo) {
		synchronized (MasterStore.class) {
			AirconData mAirCon = MasterStore.getInstance().getCurrentAircon();
			String key = ZoneData.getZoneKey(zoneNo);
			Integer motion = mAirCon.zones.get(key).motion;
			if (motion != null)
				return motion;
			else return ZoneData.DEFAULT_SETMOTIONCFG;
		}
	}

	/**
	 * The only method here that tolerates a missing current aircon; it returns true for that case
	 * as well as for an absent zone key.
	 */
	public static Boolean isZoneMissing(Integer zoneNo) {
		synchronized (MasterStore.class) {
			AirconData mAirCon = MasterStore.getInstance().getCurrentAircon();
			// Handle no current aircon scenario
			if (mAirCon == null) return true;
			return mAirCon.zones.get(ZoneData.getZoneKey(zoneNo)) == null;
		}
	}

	/**
	 * Returns the sensor UID as stored, which may be null.
	 */
	public static String getSensorUid(Integer zoneNo) {
		synchronized (MasterStore.class) {
			AirconData mAirCon = MasterStore.getInstance().getCurrentAircon();
			String key = ZoneData.getZoneKey(zoneNo);
			return mAirCon.zones.get(key).sensorUid;
		}
	}
}
