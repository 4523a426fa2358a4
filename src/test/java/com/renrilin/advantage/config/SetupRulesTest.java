/*
 * Drives the commissioning screens under Robolectric with prepared CommissioningData and checks
 * how each screen reacts to taps and typed text. Each test builds data with data(), opens a screen
 * with open() and acts on its views. It then calls handedOn() to assert which screen starts next
 * and to read the data handed on. Some screens change the passed object in place, so assertions
 * read either that object or the one handed on.
 */
package com.renrilin.advantage.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.renrilin.advantage.data.AirconData;
import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.myair4.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules of the commissioning screens: password, zone and constant-zone limits, dealer PIN. */
@RunWith(RobolectricTestRunner.class)
public class SetupRulesTest {

    /**
     * Fills zone slots 1 to 10 with a name and a damper maximum of 100 and leaves slot 0 alone, so
     * the arrays are indexed from 1 and need at least 11 entries.
     */
    static CommissioningData data(String systemType, AirconData.FreshAirState freshAir, int zones, int constants) {
        CommissioningData data = new CommissioningData();
        data.systemType = systemType;
        data.freshAirState = freshAir;
        data.numZonesWanted = zones;
        data.numConstantZonesWanted = constants;
        for (int i = 1; i <= 10; i++) {
            data.zoneNames[i] = "ZONE " + i;
            data.zoneMaxDamper[i] = 100;
        }
        return data;
    }

    static <T extends Activity> T open(Class<T> screen, CommissioningData data) {
        // The screen reads its data from this extra, so every screen under test must be opened
        // through this helper or an equivalent intent.
        Intent intent = new Intent().putExtra(BaseCommissioningActivity.DATA_IDENTIFIER, data);
        // setup() runs the activity through create, start and resume, so any trimming a screen
        // does on opening has already happened when this returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen the activity started, and the data it handed on. */
    static CommissioningData handedOn(Activity from, Class<?> expectedScreen) {
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call sees
        // the next start; with nothing started it returns null and the following line fails with a
        // NullPointerException.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expectedScreen.getName(), next.getComponent().getClassName());
        return next.getParcelableExtra(BaseCommissioningActivity.DATA_IDENTIFIER);
    }

    @Test
    public void dealerPasswordOpensTheLaunchScreenOnlyWhenItMatches() {
        // A fresh-air state of none and four zones keep the zone rules out of this test.
        ActivityTSPassword screen = open(ActivityTSPassword.class, data("MyAir4", AirconData.FreshAirState.none, 4, 0));
        EditText password = screen.findViewById(R.id.dealerPassword);

        // A wrong five-digit entry is cleared at once and starts nothing, so the screen reacts
        // while text is typed and has no button to press.
        password.setText("12345");
        assertEquals("", password.getText().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Only the matching value opens the launch screen.
        password.setText("22369");
        handedOn(screen, ActivityTSLaunch.class);
    }

    @Test
    public void freshAirLimitsTheZonesToEight() {
        // Ten zones are wanted, but a fresh-air state of off limits the count to eight.
        CommissioningData data = data("MyAir4", AirconData.FreshAirState.off, 10, 0);
        ActivityTSNumZones screen = open(ActivityTSNumZones.class, data);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.button9Zones).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.button10Zones).getVisibility());
        // The eight-zone button is shown selected, so the wanted count has already been lowered
        // from 10.
        assertTrue(screen.findViewById(R.id.button8Zones).isSelected());
        screen.findViewById(R.id.buttonDoneNext).performClick();
        // The lowered count of 8 is what reaches the constant-zones count screen.
        assertEquals(8, handedOn(screen, ActivityTSNumConstants.class).numZonesWanted);

        // With a fresh-air state of none the ten-zone button stays visible and the wanted 10 is
        // kept.
        screen = open(ActivityTSNumZones.class, data("MyAir4", AirconData.FreshAirState.none, 10, 0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button10Zones).getVisibility());
        assertTrue(screen.findViewById(R.id.button10Zones).isSelected());

        // turning fresh air on caps a wanted count above eight at once
        ActivityTSFreshAir freshAir = open(ActivityTSFreshAir.class, data("MyAir4", AirconData.FreshAirState.none, 10, 0));
        // Enabling fresh air on the fresh-air screen sends the data to the sender screen rather
        // than on through the setup screens.
        freshAir.findViewById(R.id.buttonFreshAirEnable).performClick();
        freshAir.findViewById(R.id.buttonDoneNext).performClick();
        CommissioningData sent = handedOn(freshAir, ActivityTSSender.class);
        assertEquals(8, sent.numZonesWanted);
        // After enabling, the handed-on state is off, not none, with the zone count already cut to
        // 8.
        assertEquals(AirconData.FreshAirState.off, sent.freshAirState);
        assertEquals(CommissioningData.OperationType.TS_FRESHAIR_STATE, sent.operationType);
    }

    @Test
    public void constantZonesAreLimitedByTheZonesAndFilledWithFreeZones() {
        // Three constants are wanted with only two zones, and slot 3 already holds zone 2.
        CommissioningData data = data("MyAir4", AirconData.FreshAirState.none, 2, 3);
        data.constantZones[3] = 2;
        ActivityTSNumConstants constants = open(ActivityTSNumConstants.class, data);
        // Opening the screen cuts the wanted constants down to the zone count, from 3 to 2, on the
        // object passed in.
        assertEquals(2, data.numConstantZonesWanted);
        assertEquals(View.INVISIBLE, constants.findViewById(R.id.button3Constants).getVisibility());
        assertTrue(constants.findViewById(R.id.button2Constants).isSelected());

        // Choosing one constant clears every slot above it, so the zone stored in slot 3 is
        // dropped along with slot 2.
        constants.findViewById(R.id.button1Constants).performClick();
        constants.findViewById(R.id.buttonDoneNext).performClick();
        data = handedOn(constants, ActivityTSConstantZones.class);
        assertEquals(0, (int) data.constantZones[2]);
        assertEquals(0, (int) data.constantZones[3]);

        // slot 1 takes the lowest zone no other slot holds; with no constants the slots are cleared
        ActivityTSConstantZones zones = open(ActivityTSConstantZones.class, data);
        // Opening the constant-zones screen fills slot 1 at once; with slots 2 and 3 cleared, zone
        // 1 is the lowest free zone.
        assertEquals(1, (int) data.constantZones[1]);
        zones.findViewById(R.id.button2Zones).performClick();
        zones.findViewById(R.id.buttonDoneNext).performClick();
        // Pressing the zone-2 button puts zone 2 in slot 1, and the dealer PIN screen follows.
        assertEquals(2, (int) handedOn(zones, ActivityTSDealerPIN.class).constantZones[1]);

        constants = open(ActivityTSNumConstants.class, data);
        // With zero constants the constant-zones screen is skipped and the dealer PIN screen comes
        // next.
        constants.findViewById(R.id.button0Constants).performClick();
        constants.findViewById(R.id.buttonDoneNext).performClick();
        assertEquals(0, (int) handedOn(constants, ActivityTSDealerPIN.class).constantZones[1]);
    }

    @Test
    public void aDealerPinShorterThanFourDigitsBecomesTheDefault() {
        ActivityTSDealerPIN screen = open(ActivityTSDealerPIN.class, data("MyAir4", AirconData.FreshAirState.none, 4, 0));
        EditText pin = screen.findViewById(R.id.dealerPIN);
        // A two-digit PIN is too short.
        pin.setText("12");
        screen.findViewById(R.id.buttonDoneNext).performClick();
        // The default of 1234 is handed on in dealerLogoNumber, the field the PIN is stored in.
        assertEquals("1234", handedOn(screen, ActivityTSDealerPhone.class).dealerLogoNumber);

        screen = open(ActivityTSDealerPIN.class, data("MyAir4", AirconData.FreshAirState.none, 4, 0));
        ((EditText) screen.findViewById(R.id.dealerPIN)).setText("5678");
        screen.findViewById(R.id.buttonDoneNext).performClick();
        // A four-digit PIN is passed through unchanged.
        assertEquals("5678", handedOn(screen, ActivityTSDealerPhone.class).dealerLogoNumber);
    }
}
