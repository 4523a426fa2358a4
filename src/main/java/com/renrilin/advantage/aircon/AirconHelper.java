/*
 * Gives the screens one static entry point to the MasterStore singleton for reading and changing
 * an aircon. Getters read the current aircon or the shared system data and return 0, "", false or
 * a default constant when a value is missing. Setters pass the application context on to
 * MasterStore, which applies the change. Every read or write of MasterStore state locks
 * MasterStore.class, and because Java monitors are reentrant, helpers that call other locked
 * helpers nest without blocking. The target temperature and MyZone name are cached on the aircon,
 * so refreshTargetTemperature must run after a set point or MyZone change. The remaining methods
 * build countdown label text and the plain-text support report.
 */
package com.renrilin.advantage.aircon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AutoSizeTextView;
import com.renrilin.advantage.FirebaseComms;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.RemoteSystemStore;
import com.renrilin.advantage.data.AirconData;
import com.renrilin.advantage.data.Program;
import com.renrilin.advantage.data.SystemErrorCode;
import com.renrilin.advantage.data.SystemInfo;
import com.renrilin.advantage.data.ZoneData;
import com.renrilin.advantage.mode.AcMode;
import com.renrilin.advantage.mode.CommonFuncs;
import com.renrilin.advantage.mode.FanSpeed;
import com.renrilin.advantage.mode.ToggleState;
import com.renrilin.advantage.model.MasterStore;

/**
 * Holds no instance state: every method is static and works on the shared MasterStore, so all
 * callers see the same current aircon.
 */
public class AirconHelper {
    private static final String TAG = AirconHelper.class.getSimpleName();

    /**
     * Returns the name of the aircon MasterStore treats as current. It returns an empty string
     * when there is no current aircon or it has no name, so callers can concatenate the result
     * without a null check.
     */
    public static String getAirconName() {
        synchronized (MasterStore.class) {
            AirconData aircon = MasterStore.getInstance().getCurrentAircon();
            if (aircon != null && aircon.info.name != null) {
                return aircon.info.name;
            }
            Log.w(TAG, "DBG null aircon name aircon");
        }
        return "";
    }

    /**
     * Unlike the aircon getters, this one expects masterData.system to exist and only guards the
     * name field itself.
     */
    public static String getSystemName() {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            if (masterStore.masterData.system.name != null) {
                return masterStore.masterData.system.name;
            }
            Log.d(TAG, "DBG null system name");
            return "";
        }
    }

    /**
     * Returns the zone count of the current aircon, or 0 when it is unknown. hasZoneError uses the
     * same field as its loop bound.
     */
    public static Integer getNoOfZones() {
        synchronized (MasterStore.class) {
            AirconData aircon = MasterStore.getInstance().getCurrentAircon();
            if (aircon != null && aircon.info.noOfZones != null) {
                return aircon.info.noOfZones;
            }
            Log.w(TAG, "DBG null aircon noOfZones for aircon ");
            return 0;
        }
    }

    /**
     * Falls back to AirconData.DEFAULT_MODE rather than null, so callers get an AcMode even before
     * any aircon data has arrived.
     */
    public static AcMode getAirconMode() {
        synchronized (MasterStore.class) {
            AirconData aircon = MasterStore.getInstance().getCurrentAircon();
            if (aircon != null && aircon.info.mode != null) {
                return aircon.info.mode;
            }
        }
        Log.w(TAG, "DBG null aircon mode for aircon ");
        return AirconData.DEFAULT_MODE;
    }
    /**
     * True only when both firmware numbers are present, the major revision is 9 or more, and the
     * package name does not contain zone10. For example, 9.0 and 12.3 pass and 8.9 fails, and
     * every version fails in a zone10 build.
     */
    public static Boolean isNewCbFirmware() {
        synchronized (MasterStore.class) {
            AirconData aircon = MasterStore.getInstance().getCurrentAircon();
            Boolean result;

            if (aircon != null && aircon.info.cbFWRevMajor != null
                    && aircon.info.cbFWRevMinor != null
                    && aircon.info.cbFWRevMajor >= 9
                    && aircon.info.cbFWRevMinor >= 0
                    && !ActivityMain.packageName.get().contains("zone10")
                ) {
                result = true;
            } else {
                result = false;
            }
            return result;
        }
    }

    /**
     * Returns the raw aircon error code, or an empty string when it is missing. getServiceInfo
     * prints this value unless it is empty or 0000.
     */
    public static String getAirconErrorCode() {
        synchronized (MasterStore.class) {
            AirconData aircon = MasterStore.getInstance().getCurrentAircon();
            if (aircon != null && aircon.info.airconErrorCode != null) {
                return aircon.info.airconErrorCode;
            }
            Log.w(TAG, "DBG null aircon error for aircon");
            return "";
        }
    }

    /**
     * Tests bit 2 (mask 4) of zone 1's error field. An error of 5 (binary 101) gives true and 3
     * (binary 011) gives false. A missing current aircon, zone 1 or error value is logged and
     * gives false.
     */
    static Boolean hasZoneOneError() {
        synchronized (MasterStore.class) {
            Boolean result = false;
            AirconData aircon = MasterStore.getInstance().getCurrentAircon();
            if (aircon != null && aircon.zones.get(ZoneData.getZoneKey(1)) != null) {
                if (aircon.zones.get(ZoneData.getZoneKey(1)).error != null) {
                    int mask = 1 << 2;
                    if ((aircon.zones.get(ZoneData.getZoneKey(1)).error & mask) != 0) {
                        result = true;
                    }
                } else {
                    Log.w(TAG, "DBG null aircon zone 1 error for aircon " + aircon.info.uid);
                }
            } else {
                Log.w(TAG, "DBG null aircon zone 1 for aircon");
            }
            return result;
        }
    }

    /**
     * Looks up zones 1 through noOfZones by zone key and returns at the first one whose error is
     * set and non-zero. Zones absent from the map are skipped. A missing aircon or zone count
     * gives false, and with noOfZones 0 the loop never runs.
     */
    static Boolean hasZoneError() {
        synchronized (MasterStore.class) {
            Boolean result = false;
            AirconData aircon = MasterStore.getInstance().getCurrentAircon();
            if (aircon != null && aircon.info.noOfZones != null) {
                for (int i = 1; i <= aircon.info.noOfZones; i++) {
                    ZoneData zone = aircon.zones.get(ZoneData.getZoneKey(i));
                    if (zone != null) {
                        if (zone.error != null && !zone.error.equals(0)) {
                            return true;
                        }
                    }
                }
            }
            return result;
        }
    }

    /**
     * Any one of three sources is enough: the zone 1 error bit from hasZoneOneError, an aircon
     * error code that is non-empty and neither 0000 nor 00000, or a system TSP error code other
     * than SystemErrorCode.noError. Without a current aircon the result is false, even if the TSP
     * reports an error.
     */
    static boolean hasSystemError() {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            AirconData aircon = masterStore.getCurrentAircon();
            return aircon != null && (hasZoneOneError()
                    || (aircon.info.airconErrorCode != null
                    && !aircon.info.airconErrorCode.isEmpty()
                    && !aircon.info.airconErrorCode.equals("0000")
                    && !aircon.info.airconErrorCode.equals("00000"))
                    || (masterStore.masterData.system.tspErrorCode != null
                    && masterStore.masterData.system.tspErrorCode != SystemErrorCode.noError));

        }
    }
    /**
     * A warning is reported only for a filterCleanStatus of exactly 1; any other value, or none,
     * gives false.
     */
    static Boolean isFilterWarning() {
        synchronized (MasterStore.class) {
            AirconData aircon = MasterStore.getInstance().getCurrentAircon();
            if (aircon != null && aircon.info.filterCleanStatus != null) {
                return aircon.info.filterCleanStatus.equals(1);
            }
            Log.w(TAG, "DBG null aircon filter warning for aircon ");
            return false;
        }
    }

    /**
     * Returns the dealer number from system data, or an empty string when it is not set.
     */
    public static String getDealerPhoneNumber() {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            if (masterStore.masterData.system.dealerPhoneNumber != null) {
                return masterStore.masterData.system.dealerPhoneNumber;
            }
            Log.w(TAG, "DBG null master data system");
            return "";
        }
    }

    /**
     * Reduces the activation status of every aircon to the one with the highest getValue, starting
     * from noCode, so a single aircon can decide the result for the whole system. Aircons without
     * a status are logged and skipped. An empty aircon map, or one holding only lower values,
     * returns noCode, and on equal values the first one met is kept.
     */
    public static AirconData.AirconStatus getActivationCodeStatus() {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            AirconData.AirconStatus ret = AirconData.AirconStatus.noCode;
            for (AirconData aircon : masterStore.masterData.aircons.values()) {
                if (aircon.info.activationCodeStatus != null) {
                    if (aircon.info.activationCodeStatus.getValue() > ret.getValue()) {
                        ret = aircon.info.activationCodeStatus;
                    }
                } else {
                    Log.w(TAG, "DBG null aircon activationCodeStatus for aircon " + aircon.info.uid);
                }
            }
            return ret;
        }
    }

    /**
     * Passes null as MasterStore's second argument, the same call shape that setFreshAirStatus,
     * setAirconMode, setFanSpeed, setMyZone and setAirconPower use. Only the activity's
     * application context is handed on.
     */
    static void setAirconName(Activity currentActivity, String value) {
        synchronized (MasterStore.class) {
            MasterStore.getInstance()
                    .setAirconName(currentActivity.getApplicationContext(), null, value);
        }
    }

    /**
     * Skips the store call when the name is unchanged, so repeated saves of the same text never
     * reach MasterStore.setSystemName. The local copy is written first, so locked readers see the
     * new name at once.
     */
    public static void setSystemName(Context context, String name) {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            if (masterStore.masterData.system.name == null || !masterStore.masterData.system.name.equals(name)) {
                masterStore.masterData.system.name = name;
                masterStore.setSystemName(context, name);
            }
        }
    }

    /**
     * Returns the device address from Messages.getIpAddress(true); only getDeviceInfo uses it.
     */
    private static String getDeviceIp() {
        return Messages.getIpAddress(true);
    }

    /**
     * Returns the TSP address for the support report, or an empty string when system data has
     * none.
     */
    private static String getTspIp() {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            if (masterStore.masterData.system.tspIp != null) {
                return masterStore.masterData.system.tspIp;
            } else {
                Log.v(TAG, "Null masterdata or tspIp");
            }
        }
        return "";
    }

    public static Boolean isMyAppRevSupported() {
        synchronized (MasterStore.class) {
            SystemInfo systemInfo = MasterStore.getInstance().masterData.system;
            if (systemInfo.myAppRev == null) {
                return false;
            }
            // The revision must be exactly two dot-separated integers, checked against 15.316 with
            // the major first. So "15.316" and "16.0" pass, while "15.315" and "15.316.1" do not. A part that
            // is not a number is logged and gives false.
            String[] verStrIngs = systemInfo.myAppRev.split("\\.");
            if (verStrIngs.length == 2) {
                try {
                    Integer num1 = Integer.parseInt(verStrIngs[0]);
                    Integer num2 = Integer.parseInt(verStrIngs[1]);
                    if (num1 > 15 || (num1 == 15 && num2 >= 316)) {
                        return true;
                    }
                } catch (NumberFormatException e) {
                    Messages.logErrorMessage(e, "Warning exception caught! Cannot parse myAppRev version string!");
                }
            } else {
                Log.d(TAG, "Warning! myAppRev contains incorrect version string format");
            }
            return false;
        }
    }

    public static Boolean isDemo() {
        return Messages.isDemo();
    }

    /**
     * Returns FreshAirState.none instead of null when the status is unknown, so callers always
     * receive an enum value to compare.
     */
    public static AirconData.FreshAirState getFreshAirStatus() {
        synchronized (MasterStore.class) {
            AirconData aircon = MasterStore.getInstance().getCurrentAircon();
            if (aircon != null && aircon.info.freshAirStatus != null) {
                return aircon.info.freshAirStatus;
            }
            Log.w(TAG, "DBG null aircon freshAirStatus for aircon ");
            return AirconData.FreshAirState.none;
        }
    }

    /**
     * Writes the new set point, then recomputes the cached target and MyZone name and broadcasts a
     * system data update. The refresh and the broadcast run after the lock is released, and
     * refreshTargetTemperature takes the lock again itself. Without a current aircon nothing is
     * written and nothing is broadcast.
     */
    static void setTargetTemperature(Context context, Integer value) {
        synchronized (MasterStore.class) {
            final MasterStore masterStore = MasterStore.getInstance();
            AirconData aircon = masterStore.getCurrentAircon();
            if (aircon == null) {
                return;
            }
            // A MyZone of 0, none yet or above 10 writes the unit set point; otherwise the set point
            // goes to the MyZone zone. isMyZoneInRange uses the matching 1 to 10 range.
            if (aircon.info.myZone == null || aircon.info.myZone == 0 || aircon.info.myZone > 10) {
                masterStore.setSetTemp(context, null, value);
            } else {
                // The zone set point takes a float, so an int value of 24 is passed as 24.0.
                masterStore.setZoneSetTemp(context, aircon.info.myZone, (float) value);
            }
        }
        refreshTargetTemperature();
        MasterStore.broadcastSystemDataUpdate(context);
    }

    /**
     * A missing flag counts as false.
     */
    public static Boolean getShowMeasuredTemp() {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            if (masterStore.masterData.system.showMeasuredTemp != null) {
                return masterStore.masterData.system.showMeasuredTemp;
            } else {
                Log.v(TAG, "Null masterdata or showMeasuredTemp!");
            }
        }
        return false;
    }

    /**
     * Returns the number of constant zones on the current aircon, or 0 when it is unknown.
     */
    public static Integer getNoOfConstants() {
        synchronized (MasterStore.class) {
            AirconData aircon = MasterStore.getInstance().getCurrentAircon();
            if (aircon != null && aircon.info.noOfConstants != null) {
                return aircon.info.noOfConstants;
            }
            Log.w(TAG, "DBG null aircon noOfConstants for aircon ");
            return 0;
        }
    }

    public static String getLogoPin() {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            if(masterStore.masterData.system.logoPIN != null){
                return masterStore.masterData.system.logoPIN;
            }
            return "";
        }
    }

    /**
     * Returns the RF system id of the current aircon. getAllAirconsInfo prints it as RFID for each
     * aircon in turn, after making that aircon current.
     */
    public static Integer getRfSysId() {
        synchronized (MasterStore.class) {
            AirconData aircon = MasterStore.getInstance().getCurrentAircon();
            if (aircon != null && aircon.info.rfSysID != null) {
                return aircon.info.rfSysID;
            }
            Log.w(TAG, "DBG null aircon rfSysID for aircon ");
            return 0;
        }
    }
    /**
     * Each of the three constant getters returns 0 when its value is missing, the same default
     * used for a missing zone count.
     */
    public static Integer getConstant1() {
        synchronized (MasterStore.class) {
            AirconData aircon = MasterStore.getInstance().getCurrentAircon();
            if (aircon != null && aircon.info.constant1 != null) {
                return aircon.info.constant1;
            }
            Log.w(TAG, "DBG null aircon constant1 for aircon ");
            return 0;
        }
    }

    public static Integer getConstant2() {
        synchronized (MasterStore.class) {
            AirconData aircon = MasterStore.getInstance().getCurrentAircon();
            if (aircon != null && aircon.info.constant2 != null) {
                return aircon.info.constant2;
            }
            Log.w(TAG, "DBG null aircon constant2 for aircon ");
            return 0;
        }
    }

    public static Integer getConstant3() {
        synchronized (MasterStore.class) {
            AirconData aircon = MasterStore.getInstance().getCurrentAircon();
            if (aircon != null && aircon.info.constant3 != null) {
                return aircon.info.constant3;
            }
            Log.w(TAG, "DBG null aircon constant3 for aircon ");
            return 0;
        }
    }

    /**
     * Returns 0 for a missing MyZone, the same value that setTargetTemperature and
     * isTemperatureControlAvailable treat as having no MyZone.
     */
    public static Integer getMyZone() {
        synchronized (MasterStore.class) {
            AirconData aircon = MasterStore.getInstance().getCurrentAircon();
            if (aircon != null && aircon.info.myZone != null) {
                return aircon.info.myZone;
            }
            Log.w(TAG, "DBG null aircon unitControlTempSetting for aircon ");
            return 0;
        }
    }
    /**
     * Marks a snapshot for deletion by giving MasterStore a new Program that carries only the id
     * and the delete flag. A null id does nothing.
     */
    static void deleteSnapshot(Activity currentActivity, String snapshotId) {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            if (snapshotId != null) {
                Program snapshot = new Program();
                snapshot.snapshotId = snapshotId;
                snapshot.delete = true;
                masterStore.updateSnapshot(
                        currentActivity.getApplicationContext(),
                        snapshot
                );
            }
        }
    }

    /**
     * Hands MasterStore a new Program filled from the given one by Program.update, not the
     * caller's own object. A null snapshot does nothing.
     */
    static void updateSnapshot(Context context, Program snapshot) {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            if (snapshot != null) {
                Program snapshyt = new Program();
                snapshyt.update(snapshot);
                masterStore.updateSnapshot(context, snapshyt);
            }
        }
    }

    /**
     * Builds a new AirconData under a fixed id and sets only the activation fields, with an
     * activation time of 0. It serialises the object with gsonForSendingExternally and sends it as
     * a json= parameter to the setActivation message. It never touches MasterStore, so it takes no
     * lock.
     */
    public static void sendActivationCode(Activity currentActivity, String unlockCode, AirconData.ActivationCode setActivationCode) {
        String dummyAirconId = "00000";
        AirconData aircon = new AirconData(dummyAirconId);
        aircon.info.setActivationCode = setActivationCode;
        aircon.info.unlockCode = unlockCode;
        aircon.info.setActivationTime = 0;
        String json = aircon.gsonForSendingExternally.toJson(aircon);
        String params = "json=" + json;
        Log.d(TAG, "DBG DB sending activation json");
        Messages.sendMessage(currentActivity, "setActivation", params);
    }

    static void setFreshAirStatus(Activity currentActivity, AirconData.FreshAirState freshAirStatus) {
        synchronized (MasterStore.class) {
            MasterStore.getInstance()
                    .setFreshAirStatus(currentActivity.getApplicationContext(), null, freshAirStatus);
        }
    }

    /**
     * The parameter can be any Activity; only its application context is used.
     */
    static void setAirconMode(Activity appCompatActivity, AcMode value) {
        synchronized (MasterStore.class) {
            MasterStore.getInstance()
                    .setAirconMode(appCompatActivity.getApplicationContext(), null, value);
        }
    }

    /**
     * Returns a fixed value of 16, independent of the current aircon.
     */
    static float getDefaultTemperature() {
        return 16;
    }

    /**
     * Recomputes the target temperature and MyZone zone name from the aircon's own getters and
     * stores them in info.myAirTargetTemperature and info.myZoneName, the fields that
     * getTargetTemperature and getMyZoneName read. It returns true only if either value changed,
     * and setMyZone uses that to decide whether to broadcast. It also returns false when there is
     * no current aircon.
     */
    static boolean refreshTargetTemperature() {
        boolean retVal = false;
        synchronized (MasterStore.class) {
            AirconData aircon = MasterStore.getInstance().getCurrentAircon();
            if (aircon == null) {
                return false;
            }
            Float value = aircon.getTargetTemperature();
            String zoneName = aircon.getMyZoneZoneName();
            // Each cached field is compared before it is written, so a refresh that changes
            // nothing returns false. A null cached value always counts as a change.
            if (aircon.info.myZoneName == null || !aircon.info.myZoneName.equals(zoneName)) {
                aircon.info.myZoneName = zoneName;
                retVal = true;
            }
            if (aircon.info.myAirTargetTemperature == null
                    || !aircon.info.myAirTargetTemperature.equals(value)) {
                aircon.info.myAirTargetTemperature = value;
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Reads the cached target and truncates it toward zero, so a stored 23.5 comes back as 23. The
     * value is only as fresh as the last refreshTargetTemperature call, and it is 0 when nothing
     * is cached.
     */
    static int getTargetTemperature() {
        synchronized (MasterStore.class) {
            AirconData aircon = MasterStore.getInstance().getCurrentAircon();
            if (aircon != null && aircon.info.myAirTargetTemperature != null) {
                return aircon.info.myAirTargetTemperature.intValue();
            }
            Log.w(TAG, "DBG null myAirTargetTemperature for aircon ");
            return 0;
        }
    }

    static boolean isTemperatureControlAvailable() {
        synchronized (MasterStore.class) {
            AirconData aircon = MasterStore.getInstance().getCurrentAircon();
            if (aircon == null) {
                return false;
            }
            // A MyZone of 0, or none yet, falls back to whether temperature control in dry mode is available.
            // Any other MyZone allows temperature control.
            if (aircon.info.myZone == null || aircon.info.myZone == 0) {
                return aircon.isTemperatureControlInDryAvailable();
            } else {
                return true;
            }
        }
    }

    static void setFanSpeed(Activity currentActivity, FanSpeed fanSpeed) {
        synchronized (MasterStore.class) {
            MasterStore.getInstance().setFanSpeed(currentActivity.getApplicationContext(), null, fanSpeed);
        }
    }

    /**
     * Delegates to AirconData.isZoneConstant. With no current aircon, every zone counts as not
     * constant.
     */
    static boolean isZoneConstant(int zone) {
        synchronized (MasterStore.class) {
            AirconData aircon = MasterStore.getInstance().getCurrentAircon();
            if (aircon == null) {
                return false;
            } else {
                return aircon.isZoneConstant(zone);
            }
        }
    }

    /**
     * Without a current aircon, dry mode is reported as unavailable.
     */
    static boolean isDryModeAvailable() {
        synchronized (MasterStore.class) {
            AirconData aircon = MasterStore.getInstance().getCurrentAircon();
            if (aircon == null) {
                return false;
            } else {
                return aircon.isDryModeAvailable();
            }
        }
    }

    /**
     * Without a current aircon, auto fan is reported as unavailable.
     */
    static boolean isAutoFanAvailable() {
        synchronized (MasterStore.class) {
            AirconData aircon = MasterStore.getInstance().getCurrentAircon();
            if (aircon == null) {
                return false;
            } else {
                return aircon.isAutoFanAvailable();
            }
        }
    }

    /**
     * Sets MyZone, then refreshes the cached target and zone name. Only if either changed does it
     * send a local systemDataUpdate broadcast through the application context. Unlike
     * setTargetTemperature, the broadcast here is sent while the lock is still held.
     */
    static void setMyZone(Activity currentActivity, Integer value) {
        synchronized (MasterStore.class) {
            MasterStore.getInstance().setMyZone(currentActivity.getApplicationContext(), null, value);
            if (refreshTargetTemperature()) {
                Intent localIntent = new Intent("com.renrilin.advantage.systemDataUpdate");
                LocalBroadcastManager.getInstance(currentActivity.getApplicationContext())
                        .sendBroadcast(localIntent);
            }
        }
    }

    /**
     * True only for a state of ToggleState.on. A missing aircon or state counts as off.
     */
    static boolean isAirconOn() {
        synchronized (MasterStore.class) {
            AirconData aircon = MasterStore.getInstance().getCurrentAircon();
            Boolean retVal = false;
            if (aircon != null && aircon.info.state != null) {
                if (aircon.info.state == ToggleState.on) {
                    retVal = true;
                }
            } else {
                Log.w(TAG, "DBG null aircon state for aircon ");
            }
            return retVal;
        }
    }

    static void setAirconPower(Activity currentActivity, boolean on) {
        synchronized (MasterStore.class) {
            MasterStore.getInstance()
                    .setAirconPower(currentActivity.getApplicationContext(), null, on);
        }
    }


    /**
     * Returns the cached MyZone zone name written by refreshTargetTemperature, or an empty string
     * when nothing is cached.
     */
    static String getMyZoneName() {
        synchronized (MasterStore.class) {
            AirconData aircon = MasterStore.getInstance().getCurrentAircon();
            if (aircon != null && aircon.info.myZoneName != null) {
                return aircon.info.myZoneName;
            }
            Log.w(TAG, "DBG null aircon myzone name for aircon ");
            return "";
        }
    }


    /**
     * When no aircon is current, picks one: the stored default key first, otherwise the first key
     * in the aircon map's iteration order, and records the choice as current. Returns the key in
     * use, or null when there is no current key, no default and no aircons.
     */
    public static String ensureSelectedAircon() {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            String airconId = masterStore.getCurrentAirconKey();
            if (airconId == null) {
                airconId = masterStore.getDefaultAirconKey();
                if (airconId == null && masterStore.masterData.aircons.size() > 0) {
                    // if last used aircon isnt set
                    // just select first one
                    airconId = masterStore.masterData.aircons.entrySet().iterator().next().getKey();
                }
                if (airconId != null) {
                    masterStore.setCurrentAirconKey(airconId);
                }
            }
            return airconId;
        }
    }

    /**
     * Its callers fetch the aircon under the lock, so this helper takes no lock itself. A missing
     * value becomes 0, which showCountDown treats as no countdown.
     */
    private static Integer getCountDownToOn(AirconData aircon) {
        if (aircon != null && aircon.info.countDownToOn != null) {
            return aircon.info.countDownToOn;
        } else {
            Log.w(TAG, "DBG null aircon countDownToOn for aircon ");
        }
        return 0;
    }

    private static Integer getCountDownToOff(AirconData aircon) {
        if (aircon != null && aircon.info.countDownToOff != null) {
            return aircon.info.countDownToOff;
        }
        Log.w(TAG, "DBG null aircon countDownToOff for aircon ");
        return 0;
    }

    /**
     * True when the package name contains zone10 and the aircon's unit type is 26. getUnitType
     * turns a null aircon into unit type 0, so a null aircon gives false.
     */
    public static Boolean isZone10WithUnitType26(AirconData aircon) {
        Boolean result = false;
        if (ActivityMain.packageName.get().contains("zone10") && getUnitType(aircon).equals(26)) {
            result = true;
        }
        return result;
    }

    /**
     * A zone10 aircon of unit type 26 shows no power button, so it has to be on for its zones to
     * work.
     */
    public static boolean needsTurningOn(AirconData aircon) {
        // The && short-circuits, so a null aircon is never dereferenced: isZone10WithUnitType26 is
        // already false for it.
        return isZone10WithUnitType26(aircon) && aircon.info.state != ToggleState.on;
    }

    /**
     * Applies the same package test with the unit-type test reversed. In a zone10 build, a null
     * aircon reads as unit type 0 and therefore gives true.
     */
    public static Boolean isZone10WithoutUnitType26(AirconData aircon) {
        Boolean result = false;
        if (ActivityMain.packageName.get().contains("zone10") && !getUnitType(aircon).equals(26)) {
            result = true;
        }
        return result;
    }

    /**
     * Falls back to AirconData.DEFAULT_FAN when there is no current aircon or fan value.
     */
    static FanSpeed getFanSpeed() {
        synchronized (MasterStore.class) {
            AirconData aircon = MasterStore.getInstance().getCurrentAircon();
            if (aircon != null && aircon.info.fan != null) {
                return aircon.info.fan;
            } else {
                Log.w(TAG, "DBG null aircon fan for aircon ");
            }
            return AirconData.DEFAULT_FAN;
        }
    }

    /**
     * True only for a MyZone from 1 to 10 inclusive, the range in which setTargetTemperature
     * writes a zone set point. A MyZone of 0, 11 or none gives false.
     */
    static boolean isMyZoneInRange() {
        boolean retVal = false;
        synchronized (MasterStore.class) {
            AirconData aircon = MasterStore.getInstance().getCurrentAircon();
            if (aircon != null && aircon.info.myZone != null) {
                retVal = aircon.info.myZone >= 1 && aircon.info.myZone <= 10;
            } else {
                Log.w(TAG, "DBG null aircon unitControlTempSetting for aircon ");
            }
            return retVal;
        }
    }

    /**
     * Steps one countdown by one interval and clears the other, so at most one of on or off is
     * pending after the call. A call from the clock dialog steps the off timer and zeroes the on
     * timer; any other call does the reverse. A non-null selectedAircon first becomes the current
     * aircon. For example, a stored on countdown of 90 becomes 120 and off becomes 0, and both go
     * to MasterStore before the label is redrawn.
     */
    static void updateCountDown(Context context, boolean fromClockDialog, String selectedAircon, AutoSizeTextView mainNoACLabel, View scheduleNoAcIcon) {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            if (selectedAircon != null) {
                masterStore.setCurrentAirconKey(selectedAircon);
            }
            AirconData aircon = masterStore.getCurrentAircon();
            Integer toOff = getCountDownToOff(aircon);
            Integer toOn = getCountDownToOn(aircon);
            if (!fromClockDialog) {
                toOn = roundUpMinutes(toOn);
                if (toOn > 12 * 60) {
                    toOn = 12 * 60; // max value
                }
                toOff = 0;
            } else {
                toOff = roundUpMinutes(toOff);
                if (toOff > 12 * 60) {
                    toOff = 12 * 60; // max value
                }
                toOn = 0;
            }
            masterStore.setCountdownTimers(context, null, toOn, toOff);
            showCountDown(null, mainNoACLabel, scheduleNoAcIcon);
            return;
        }
    }

    /**
     * The on countdown takes priority when both are set. A positive value writes a two-line label
     * and hides the schedule icon. With neither set, the icon is shown and the label text is left
     * as it was.
     */
    static void showCountDown(String selectedAircon, AutoSizeTextView mainNoACLabel, View scheduleNoAcIcon) {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            if (selectedAircon != null) {
                masterStore.setCurrentAirconKey(selectedAircon);
            }
            AirconData aircon = masterStore.getCurrentAircon();
            Integer toOn = getCountDownToOn(aircon);
            Integer toOff = getCountDownToOff(aircon);
            if (toOn > 0) {
                mainNoACLabel.setText("On in\n" + Messages.formatDuration(toOn));
                scheduleNoAcIcon.setVisibility(View.INVISIBLE);
            } else if (toOff > 0) {
                mainNoACLabel.setText("Off in\n" + Messages.formatDuration(toOff));
                scheduleNoAcIcon.setVisibility(View.INVISIBLE);
            } else {
                scheduleNoAcIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Zeroes both timers for the selected or current aircon, then redraws the label and icon from
     * whatever MasterStore now holds.
     */
    static void cancelCountDown(Context context, String selectedAircon, AutoSizeTextView mainNoACLabel, View scheduleNoAcIcon) {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            if (selectedAircon != null) {
                masterStore.setCurrentAirconKey(selectedAircon);
            }
            masterStore.setCountdownTimers(context, null, 0, 0);
            showCountDown(null, mainNoACLabel, scheduleNoAcIcon);
            return;
        }
    }

    // steps the countdown up by one interval (30 minutes, or 60 from 3 hours on), capped at 12 hours
    private static int roundUpMinutes(int value) {
        int accuracy = 30; //minutes
        int rounded;
        // Below 180 minutes the value goes up by 30 and down to a multiple of 30, so 0 gives 30
        // and 45 gives 60. From 180 on it goes up by 60 and then down to a multiple of 30, so 180
        // and 200 both give 240. An input of 700 would give 750, which is capped to 720.
        if (value >= accuracy * 6) {
            rounded = (value + accuracy * 2) / accuracy * accuracy;
        } else {
            rounded = (value + accuracy) / accuracy * accuracy;
        }
        if (rounded > 12 * 60) {
            return 12 * 60;
        }
        return rounded;
    }

    /**
     * Returns an empty string when the aircon or its uid is missing.
     */
    private static String getAirconUid(AirconData aircon) {
        String uid = "";
        if (aircon != null && aircon.info.uid != null) {
            uid = aircon.info.uid;
        }
        return uid;
    }

    /**
     * Joins the two numbers as major.minor, so 9 and 2 give 9.2 and 9 and 12 give 9.12. Returns
     * 0.0 when either number is missing.
     */
    private static String getFirmwareVersion(AirconData aircon) {
        if (aircon != null &&
                aircon.info.cbFWRevMajor != null && aircon.info.cbFWRevMinor != null) {
            return aircon.info.cbFWRevMajor + "." + aircon.info.cbFWRevMinor;
        } else {
            Log.w(TAG, "DBG null aircon firmware version for aircon ");
            return "0.0";
        }
    }

    /**
     * Returns 0 for an unknown unit type, which never equals 26 in the zone10 checks.
     */
    private static Integer getUnitType(AirconData aircon) {
        if (aircon != null && aircon.info.unitType != null) {
            return aircon.info.unitType;
        }
        Log.w(TAG, "DBG null aircon zoneStationHasUnitControl for aircon ");
        return 0;
    }

    /**
     * Maps cbType 1 to CB and 2 to CBZ; any other value, or none, gives an empty string.
     */
    private static String getCbType(AirconData aircon) {
        if (aircon != null && aircon.info.cbType != null) {
            if (aircon.info.cbType.equals(1)) {
                return "CB";
            } else if (aircon.info.cbType.equals(2)) {
                return "CBZ";
            }
            return "";
        } else {
            Log.w(TAG, "DBG null aircon cb type for aircon ");
            return "";
        }
    }

    private static String getMyAppRev(MasterStore masterStore) {
        if (masterStore.masterData.system.myAppRev != null) {
            return masterStore.masterData.system.myAppRev;
        } else {
            Log.d(TAG, "DBG null myAppRev");
            return "";
        }
    }

    private static String getSystemRid(MasterStore masterStore) {
        if (masterStore.masterData.system.rid != null) {
            return masterStore.masterData.system.rid;
        } else {
            Log.d(TAG, "DBG null system rid");
            return "";
        }
    }

    /**
     * Returns the SSID only when the Wi-Fi supplicant state is COMPLETED, meaning the device is
     * fully associated. Otherwise, or when there is no WifiManager, it returns an empty string.
     */
    private static String getSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "";
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
            return wifiInfo.getSSID();
        }
        return "";
    }

    /**
     * Builds the support email text: a blank form for the user, then installed app versions,
     * device details and one block per aircon. The lock covers getAllAirconsInfo, which switches
     * the current aircon while it runs.
     */
    public static String getSupportEmailBody(Context context) {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            return "Please write your name and phone number below:\n\n"
                    + "Name: \nPhone: \nMessage: \n\n\n\n\n\n"
                    + "------------------------------------------------------------\n"
                    + "The information below is to help us help you.\n\n"
                    + getInstalledAppsInfo(context) + "\n"
                    + getDeviceInfo(context) + "\n"
                    + getAllAirconsInfo(context, masterStore);
        }
    }

    /**
     * Joins the service details and system details for the current aircon with a newline.
     * getAllAirconsInfo calls it once per aircon after making each one current.
     */
    public static String getAirconInfo(Context context) {
        return getServiceInfo(context) + "\n" + getSystemDetails(context);
    }

    /**
     * Builds a newline-separated device report. The manufacturer is left out when it contains
     * adair (case-sensitive) or advantage (any case). The network, stored-system and device id
     * lines appear only when HardwareDetector says this is not an AAService device, and the same
     * test decides whether the MAC line is labelled phone or TSP.
     */
    public static String getDeviceInfo(Context context) {
        String info = "Android Version: " + Build.VERSION.RELEASE;

        String manufacturer = Build.MANUFACTURER + " ";
        info += "\ndevice: " +
                (manufacturer.contains("adair") || (manufacturer.toLowerCase().contains("advantage")) ?
                        "" : manufacturer)
                + " " + Build.MODEL;

        info += "\nApp Version: 15.436";
        try {
            // Parses the fixed version text to find its minor part. For 15.436, (0.436 × 100) is
            // about 43.6 and rounds to 44; that is even, so the version code is not appended.
            double version = Double.valueOf("15.436");
            int major = (int) version;
            if (((int) Math.round(((version - major) * 100))) % 2 != 0)
                // odd minor version: append the version code
                info += "(7436)";
        } catch (NumberFormatException e) {
            Messages.logError(e);
        }
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            info += "\nAAService Version: " + masterStore.getAaServiceRev();
            info += "\nTSP Model: " + masterStore.getTspModel();
        }

        if (!HardwareDetector.isAaServiceDevice(context)) {
            info += "\nWifi connected: ";
            if (!ActivityMain.localIp.get().isEmpty()) {
                info += "yes";
            } else {
                info += "no";
            }
            info += "\nmobile connected: ";
            if (ActivityMain.mobileData) {
                info += "yes";
            } else {
                info += "no";
            }
            info += "\ninternet found: ??";
        }
        if (!HardwareDetector.isAaServiceDevice(context)) {
            info += "\nconnected via: ";
            // A guiState of 5 is reported as Internet; any other value is reported as WiFi.
            if (MasterStore.guiState.get() == 5) {
                info += "Internet";
            } else {
                info += "WiFi";
            }
            info += "\n\n# stored systems: " +
                    RemoteSystemStore.getInstance(context)
                            .getSystemCount();
            info += "\ndevice id: " + FirebaseComms.userId.get();
        }

        info += "\ndevice ip: " + getDeviceIp();
        if (!HardwareDetector.isAaServiceDevice(context)) {
            info += "\nphone mac: " + Messages.getMacAddress();
        } else {
            info += "\nTSP mac: " + Messages.getMacAddress();
        }
        info += "\nSSid: " + getSsid(context);
        return info;
    }

    /**
     * Lists seven related packages, one per line, each with its version name and CommonFuncs'
     * description of its version code status. The v1 line is added only when CommonFuncs finds
     * that service running.
     */
    private static String getInstalledAppsInfo(Context context) {
        CommonFuncs cf = new CommonFuncs();
        String info = "";
        int aaServiceStatus = cf.getVersionCode(context, "com.renrilin.advantage.aaservice");
        info += "AAService: " + cf.getVersionName(context, "com.renrilin.advantage.aaservice")
                + " (" + cf.describeStatus(aaServiceStatus) + ")\n";
        if (cf.runningOnAAServiceV1(context)) {
            info += "AAService v1 is running\n";
        }

        int aaService2Status = cf.getVersionCode(context, "com.renrilin.advantage.aaservice2");
        info += "AAService2: " + cf.getVersionName(context, "com.renrilin.advantage.aaservice2")
                + " (" + cf.describeStatus(aaService2Status) + ")\n";

        int wacaStatus = cf.getVersionCode(context, "com.advantage.air.aamyapp");
        info += "WACA: " + cf.getVersionName(context, "com.advantage.air.aamyapp")
                + " (" + cf.describeStatus(wacaStatus) + ")\n";

        int waca2Status = cf.getVersionCode(context, "com.advantage.air.aamyapp2");
        info += "WACA2: " + cf.getVersionName(context, "com.advantage.air.aamyapp2")
                + " (" + cf.describeStatus(waca2Status) + ")\n";

        int aaConfigStatus = cf.getVersionCode(context, "com.renrilin.advantage.aaconfig");
        info += "AAConfig: " + cf.getVersionName(context, "com.renrilin.advantage.aaconfig")
                + " (" + cf.describeStatus(aaConfigStatus) + ")\n";

        int aaConfig2Status = cf.getVersionCode(context, "com.renrilin.advantage.aaconfig2");
        info += "AAConfig2: " + cf.getVersionName(context, "com.renrilin.advantage.aaconfig2")
                + " (" + cf.describeStatus(aaConfig2Status) + ")\n";

        int wakeupStatus = cf.getVersionCode(context, "com.renrilin.advantage.aawakeupscreen");
        info += "TapTapToWake: " + cf.getVersionName(context, "com.renrilin.advantage.aawakeupscreen")
                + " (" + cf.describeStatus(wakeupStatus) + ")\n";

        return info;
    }

    /**
     * Chooses the label from the first package-name fragment that matches, tested in the order
     * written, so a name containing several fragments uses the earliest. With no match the label
     * is empty, which leaves a double space before the model.
     */
    public static String getInfoCaptureTitle() {
        String system;
        if (ActivityMain.packageName.get().contains("myair5")) {
            system = "MyPlace";
        } else if (ActivityMain.packageName.get().contains("ezone")) {
            system = "e-zone";
        } else if (ActivityMain.packageName.get().contains("zone10")) {
            system = "zone10e";
        } else if (ActivityMain.packageName.get().contains("myair4")) {
            system = "MyAir4";
        } else {
            system = "";
        }

        return "Advanced Info capture for " + system + " " + Build.MODEL;
    }

    /**
     * Makes each aircon current in turn so the current-aircon getters report on it, appending its
     * service info, system details and RF id. It then restores the key that was current before. It
     * relies on the caller holding the MasterStore lock, so other locked readers never see the
     * switched key. With no aircons, the whole text becomes No Aircon found.
     */
    private static String getAllAirconsInfo(Context context, MasterStore masterStore) {
        StringBuilder myInfo = new StringBuilder("\n");
        String origAircon = masterStore.getCurrentAirconKey();
        boolean empty = true;
        for (String airconId : masterStore.masterData.aircons.keySet()) {
            masterStore.setCurrentAirconKey(airconId);
            myInfo.append(AirconHelper.getAirconInfo(context)).append("\n");
            myInfo.append("RFID: ").append(AirconHelper.getRfSysId()).append("\n\n");
            empty = false;
        }
        if (empty) {
            myInfo = new StringBuilder("No Aircon found\n");
        }
        masterStore.setCurrentAirconKey(origAircon);
        return myInfo.toString();
    }

    /**
     * Reports on the current aircon, first choosing one through ensureSelectedAircon when none is
     * current. The aircon name line appears only when the system has more than one aircon. An
     * aircon error code that is empty or 0000 prints as None, as does a TSP error code from
     * Messages.getErrorCode that is empty or equal to SystemErrorCode.noError. In demo mode the
     * firmware line shows a fixed demo label instead of the CB version.
     */
    public static String getServiceInfo(Context context) {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            ensureSelectedAircon();
            AirconData aircon = masterStore.getCurrentAircon();
            String serviceInfo = "";

            if (masterStore.masterData.system.noOfAircons != null &&
                    masterStore.masterData.system.noOfAircons > 1) {
                serviceInfo += "aircon name: " + getAirconName() + "\n";
            }

            serviceInfo += "AC error code: ";
            if (!getAirconErrorCode().isEmpty() && !getAirconErrorCode().equals("0000")) {
                serviceInfo += getAirconErrorCode();
            } else {
                serviceInfo += "None";
            }
            serviceInfo += "\nTSP error code: ";
            if (!Messages.getErrorCode(context).isEmpty() &&
                    !Messages.getErrorCode(context).equals(SystemErrorCode.noError)) {
                serviceInfo += Messages.getErrorCode(context);
            } else {
                serviceInfo += "None";
            }

            serviceInfo += "\nCB Type: " + getCbType(aircon);
            serviceInfo += "\nsystem ver: " + getMyAppRev(masterStore);
            serviceInfo += "\nsystem CB ver: ";

            if (isDemo()) {
                serviceInfo += "VERSION: SALES DEMO";
            } else {
                serviceInfo += getFirmwareVersion(aircon);
            }
            if (masterStore.masterData.system.mid != null) {
                serviceInfo += "\nmaster UID: " + masterStore.masterData.system.mid;
            }
            serviceInfo += "\naircon UID: " + getAirconUid(aircon);
            serviceInfo += "\nMyZone is: " + AirconHelper.getMyZone();
            String systemType = masterStore.getSystemType();
            if (aircon != null && systemType != null) {
                // A system type of MyAir5 is printed with the same label getInfoCaptureTitle uses
                // for myair5 packages. Other types print as they are, and nothing is printed when
                // there is no current aircon or no type.
                if (systemType.equals("MyAir5")) {
                    serviceInfo += "\nsystem type: MyPlace";
                } else {
                    serviceInfo += " \nsystem type: " + systemType;
                }
            }

            return serviceInfo;
        }
    }

    /**
     * Reports the unit type, the aircon and lights flags, the TSP address, the update flag and the
     * TSP id. A yes/no flag that is missing leaves its label with no value rather than printing
     * no.
     */
    public static String getSystemDetails(Context context) {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            String info = "unit control level: " + getUnitType(masterStore.getCurrentAircon());
            info += "\nAC info: " ;

            info += "\nhasAircon: ";
            if (masterStore.masterData.system.hasAircons != null) {
                if (masterStore.masterData.system.hasAircons) {
                    info += "yes";
                } else {
                    info += "no";
                }
            }
            info += "\nhasLights: ";
            if (masterStore.masterData.system.hasLights != null) {
                if (masterStore.masterData.system.hasLights) {
                    info += "yes";
                } else {
                    info += "no";
                }
            }
            info += "\nTSP ip: " + getTspIp();
            info += "\nTSP update needed: ";
            if (masterStore.masterData.system.needsUpdate != null) {
                if (masterStore.masterData.system.needsUpdate) {
                    info += "yes";
                } else {
                    info += "no";
                }
            }
            info += "\nTSP id: " + getSystemRid(masterStore);

            return info;
        }
    }
}
