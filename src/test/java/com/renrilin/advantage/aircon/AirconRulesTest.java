/*
 * Checks AirconHelper and ZoneControl without starting the app, against one aircon placed in
 * MasterStore. setUp rebuilds ac1 before each test: it is on, has no MyZone and a setTemp of 24,
 * and its two zones are open at 24 degrees and 50. Zone 1 has type 1 and behaves as a temperature
 * zone; zone 2 has type 0 and behaves as a percent zone. The tests cover the countdown steps, the
 * zone step limits and where a target temperature is stored.
 */
package com.renrilin.advantage.aircon;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import com.renrilin.advantage.data.AirconData;
import com.renrilin.advantage.data.ZoneData;
import com.renrilin.advantage.mode.DamperState;
import com.renrilin.advantage.mode.ToggleState;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the aircon screens rest on, run on MasterStore's current aircon.
 */
@RunWith(RobolectricTestRunner.class)
public class AirconRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private AirconData aircon;

    @Before
    public void setUp() {
        aircon = new AirconData("ac1");
        aircon.info.state = ToggleState.on;
        aircon.info.myZone = 0;
        aircon.info.setTemp = 24f;
        aircon.zones.put(ZoneData.getZoneKey(1), zone(1, 1, DamperState.open));
        aircon.zones.put(ZoneData.getZoneKey(2), zone(2, 0, DamperState.open));
        // Clears the store and sets ac1 as current under the class lock, so each test starts from
        // this one aircon whatever an earlier test left.
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            store.masterData.aircons.clear();
            store.masterData.aircons.put("ac1", aircon);
            store.setCurrentAirconKey("ac1");
        }
    }

    private static ZoneData zone(int number, int type, DamperState state) {
        ZoneData zone = new ZoneData(number);
        zone.type = type;
        zone.state = state;
        zone.setTemp = 24f;
        zone.value = 50;
        return zone;
    }

    @Test
    public void countdownStepsHalfHoursThenHoursUpToTwelveHoursAndCancels() {
        ViewScaledTimerToggleButtonText label = new ViewScaledTimerToggleButtonText(context);
        View icon = new View(context);
        // Sixteen presses: 30-minute steps up to 180, then hourly steps to 720, and the last press
        // stays at the 720 cap.
        int[] expected = {30, 60, 90, 120, 150, 180, 240, 300, 360, 420, 480, 540, 600, 660, 720, 720};
        for (int minutes : expected) {
            // an aircon that is on counts down to off
            AirconHelper.updateCountDown(context, true, null, label, icon);
            assertEquals(minutes, (int) aircon.info.countDownToOff);
            assertEquals(0, (int) aircon.info.countDownToOn);
        }
        assertEquals("Off in\n12 hours", label.getText().toString());
        // The icon is hidden while a countdown runs.
        assertEquals(View.INVISIBLE, icon.getVisibility());

        // An aircon that is off counts up to on instead: it starts at 30 and clears the countdown
        // to off.
        AirconHelper.updateCountDown(context, false, null, label, icon);
        assertEquals(30, (int) aircon.info.countDownToOn);
        assertEquals(0, (int) aircon.info.countDownToOff);
        assertEquals("On in\n30 min", label.getText().toString());

        // Cancel clears both countdowns and shows the icon again.
        AirconHelper.cancelCountDown(context, null, label, icon);
        assertEquals(0, (int) aircon.info.countDownToOn);
        assertEquals(0, (int) aircon.info.countDownToOff);
        assertEquals(View.VISIBLE, icon.getVisibility());
    }

    @Test
    public void zoneStepsStayWithinLimitsAndZeroPercentClosesTheZone() {
        String degree = context.getString(R.string.setToTempUnitDegree);
        String percent = context.getString(R.string.percentString);
        // temperature zone: 1 degree steps within 16 to 32
        assertEquals(32, ZoneControl.increaseTarget(context, 1, "32" + degree));
        assertEquals(16, ZoneControl.decreaseTarget(context, 1, "16" + degree));
        assertEquals(17, ZoneControl.increaseTarget(context, 1, "16" + degree));
        assertEquals(17f, aircon.zones.get("z01").setTemp, 0f);
        // percent zone: 5 % steps within 0 to 100
        assertEquals(100, ZoneControl.increaseTarget(context, 2, "100" + percent));
        // From 100, one step down gives 95 and the zone stays open; from 5, one step down gives 0
        // and closes it.
        assertEquals(95, ZoneControl.decreaseTarget(context, 2, "100" + percent));
        assertEquals(95, (int) aircon.zones.get("z02").value);
        assertEquals(DamperState.open, aircon.zones.get("z02").state);
        // stepping a percent zone down to 0 closes it
        assertEquals(0, ZoneControl.decreaseTarget(context, 2, "5" + percent));
        assertEquals(DamperState.close, aircon.zones.get("z02").state);
    }

    @Test
    public void targetTemperatureGoesToTheMyZoneOnlyWhenOneOfTheTenZonesIsChosen() {
        // myZone 0 means no MyZone, so the aircon's own setTemp takes the value.
        AirconHelper.setTargetTemperature(context, 22);
        assertEquals(22f, aircon.info.setTemp, 0f);
        assertEquals(22, AirconHelper.getTargetTemperature());

        // With zone 2 as MyZone the value goes to that zone, the aircon keeps 22, and
        // getTargetTemperature reads the zone.
        aircon.info.myZone = 2;
        AirconHelper.setTargetTemperature(context, 26);
        assertEquals(26f, aircon.zones.get("z02").setTemp, 0f);
        assertEquals(22f, aircon.info.setTemp, 0f);
        assertEquals(26, AirconHelper.getTargetTemperature());

        // 11 is outside zones 1 to 10, so the aircon's setTemp is used again and zone 2 keeps 26.
        aircon.info.myZone = 11;
        AirconHelper.setTargetTemperature(context, 19);
        assertEquals(19f, aircon.info.setTemp, 0f);
        assertEquals(26f, aircon.zones.get("z02").setTemp, 0f);
    }
}
