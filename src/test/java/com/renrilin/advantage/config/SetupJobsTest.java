/*
 * Robolectric tests of the setup paths, each run from the app's start against StandInController.
 * They cover the dealer wizard chained across activities, tech setup waiting for a missing zone,
 * activation, the upgrade screens, advanced setup and info, and Google Home pairing through the
 * cloud. Flows that span activities are walked by hand: next builds whichever activity the
 * previous one started, and click taps buttons and then does the same. Most results are read from
 * the controller's JSON document inside runUntil, because the app sends its changes
 * asynchronously. AppVersionChecker's static instance is cleared after every test.
 */
package com.renrilin.advantage.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renrilin.advantage.AppTestBase;
import com.renrilin.advantage.AppVersionChecker;
import com.renrilin.advantage.FirebaseComms;
import com.renrilin.advantage.aircon.ZoneControl;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;
import com.renrilin.advantage.standin.ServiceAppStandIn;
import com.renrilin.advantage.standin.StandInController;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The setup jobs from the app's start: the commissioning wizard, activation, upgrade, advanced
 * setup and info, Google Home pairing.
 */
public class SetupJobsTest extends AppTestBase {

    /** The version checker is process-wide, and "later" on the upgrade screen disables it. */
    @After
    public void forgetVersionCheck() {
        // Also called at the start of the upgrade test, so that test begins with no checker left
        // from an earlier one.
        ReflectionHelpers.setStaticField(AppVersionChecker.class, "instance", null);
    }

    private static JsonObject info(String aircon) {
        // Reads the document afresh on each call, so repeated calls inside runUntil see later
        // writes.
        return StandInController.document().getAsJsonObject("aircons").getAsJsonObject(aircon).getAsJsonObject("info");
    }

    /** The wall touch screen, where the tech setup and the activation code entry are. */
    private void startOnTheWall() throws Exception {
        // The argument is 0 here and 4000 for the upgrade screens. It is used as it stands.
        onTheWall(0);
        startApp();
        // Waits for guiState 3 and for the loading screen to be gone.
        assertTrue(runUntil(() -> MasterStore.guiState.get() == 3 && !screen().equals("FragmentLoading"), 15000));
    }

    /** Opens the screen that this one started, as Android would. */
    private static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Resolves the started screen's class by name, so any screen in a chain can be built from
        // the intent that started it, extras included.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Activity click(Activity screen, int... buttons) throws Exception {
        // Buttons are clicked in the given order, so a chosen option goes before Done/Next.
        for (int button : buttons) {
            screen.findViewById(button).performClick();
        }
        return next(screen);
    }

    @Test
    public void wizardSendsTheChosenZonesConstantsAndDealerToTheController() throws Exception {
        startOnTheWall();
        synchronized (MasterStore.class) {
            // Makes ac1 the aircon that tech setup works on.
            MasterStore.getInstance().setCurrentAirconKey("ac1");
        }
        show("FragmentAirconsSetup").findViewById(R.id.buttonTechSetup).performClick();
        // The password screen is started from the application context, so its intent is read there
        // and not from the activity.
        assertTrue(runUntil(() -> shadowOf(context()).peekNextStartedActivity() != null, 5000));
        Activity screen = Robolectric.buildActivity(ActivityTSPassword.class, shadowOf(context()).getNextStartedActivity()).setup().get();

        ((EditText) screen.findViewById(R.id.dealerPassword)).setText("22369");
        // next is called without a click, so the password screen has already started the next
        // screen once the password is typed.
        screen = click(next(screen), R.id.buttonRunWizard);
        screen = click(screen, R.id.button2Zones, R.id.buttonDoneNext);
        screen = click(screen, R.id.button1Constants, R.id.buttonDoneNext);
        // This third screen reuses the button2Zones id. Its choice ends up as constant1 = 2, as
        // the checks below show.
        screen = click(screen, R.id.button2Zones, R.id.buttonDoneNext);
        ((EditText) screen.findViewById(R.id.dealerPIN)).setText("5678");
        screen = click(screen, R.id.buttonDoneNext);
        ((EditText) screen.findViewById(R.id.dealerPhoneNumber)).setText("0400111222");
        Activity sender = click(screen, R.id.buttonDoneNext);
        assertTrue(sender instanceof ActivityTSSender);

        // Waits on noOfZones first, since the sender delivers the values asynchronously. The other
        // fields are read once it holds 2.
        assertTrue(runUntil(() -> info("ac1").get("noOfZones").getAsInt() == 2, 15000));
        assertEquals(1, info("ac1").get("noOfConstants").getAsInt());
        assertEquals(2, info("ac1").get("constant1").getAsInt());
        assertEquals(0, info("ac1").get("constant2").getAsInt());
        assertEquals(0, info("ac1").get("myZone").getAsInt());   // zone 3 is gone
        assertTrue(runUntil(() -> "5678".equals(StandInController.document().getAsJsonObject("system").get("logoPIN").getAsString()), 5000));
        assertEquals("0400111222", StandInController.document().getAsJsonObject("system").get("dealerPhoneNumber").getAsString());
        // done: back to the launch screen
        assertTrue(runUntil(() -> shadowOf(sender).peekNextStartedActivity() != null, 5000));
        assertEquals(ActivityTSLaunch.class.getName(), shadowOf(sender).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void techSetupWaitingForAMissingZoneStopsWhenItsScreenIsDestroyed() throws Exception {
        onTheWall(0);
        JsonObject document = StandInController.document();
        // Nine zones are reported while the document's zones stop at z08, so tech setup has zone 9
        // to wait for.
        document.getAsJsonObject("aircons").getAsJsonObject("ac1").getAsJsonObject("info").addProperty("noOfZones", 9);
        StandInController.setDocument(document);
        startApp();
        assertTrue(runUntil(() -> MasterStore.guiState.get() == 3 && !screen().equals("FragmentLoading"), 15000));
        synchronized (MasterStore.class) {
            MasterStore.getInstance().setCurrentAirconKey("ac1");
        }
        show("FragmentAirconsSetup").findViewById(R.id.buttonTechSetup).performClick();
        // Half a second with no started activity shows that tech setup is still waiting.
        runUntil(() -> false, 500);
        assertNull(shadowOf(context()).peekNextStartedActivity());
        // turned while it waits for zone 9; the zone then arrives
        app.recreate();
        JsonObject zones = document.getAsJsonObject("aircons").getAsJsonObject("ac1").getAsJsonObject("zones");
        // A deep copy, so z08 itself keeps number 8.
        JsonObject zone9 = zones.getAsJsonObject("z08").deepCopy();
        zone9.addProperty("number", 9);
        zones.add("z09", zone9);
        StandInController.setDocument(document);
        // Asks for all the data at once rather than waiting for the next read.
        context().sendBroadcast(new Intent(ServiceAppStandIn.GET_ALL_DATA));
        assertTrue(runUntil(() -> !ZoneControl.isZoneMissing(9), 5000));
        // Even with zone 9 present, no activity may start, because the screen that was waiting
        // went away with recreate.
        runUntil(() -> false, 500);
        assertNull(shadowOf(context()).peekNextStartedActivity());
    }

    @Test
    public void anActivationCodeTheControllerRefusesLeavesTheActivationScreen() throws Exception {
        onTheWall(0);
        JsonObject document = StandInController.document();
        document.getAsJsonObject("aircons").getAsJsonObject("ac1").getAsJsonObject("info").addProperty("activationCodeStatus", "expired");
        StandInController.setDocument(document);
        startApp();
        // The failure message is the current screen name, which shows where the app stopped.
        assertTrue(screen(), runUntil(() -> screen().equals("FragmentActivation") && view("FragmentActivation") != null, 10000));

        View page = view("FragmentActivation");
        ((EditText) page.findViewById(R.id.editActivation)).setText("1234");
        page.findViewById(R.id.imgSaveBtn).performClick();
        assertTrue(runUntil(() -> StandInController.lastRequest("setActivation") != null, 5000));
        // The controller still reports expired after the setActivation for 1234.
        assertEquals("expired", info("ac1").get("activationCodeStatus").getAsString());
        // the app leaves for the aircon screen; when it next asks for all the data (as on each
        // resume), the controller still reports the code expired and the activation screen is back
        app.pause().resume();
        assertTrue(screen(), runUntil(() -> screen().equals("FragmentActivation"), 5000));
        // Holds for a further second, so the activation screen has to stay and not be replaced
        // again.
        runUntil(() -> false, 1000);
        assertEquals("FragmentActivation", screen());
    }

    @Test
    public void advancedSetupMeasuredTemperatureToggleReachesTheController() {
        startAndAdopt();
        View page = show("FragmentAdvancedSetup");
        View toggle = page.findViewById(R.id.btnToggleActualTemps);
        assertEquals(View.VISIBLE, page.findViewById(R.id.layoutActualTemps).getVisibility());
        // Down and up are delivered 50 ms apart, straight to the toggle's onTouchEvent.
        toggle.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        toggle.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(runUntil(() -> StandInController.document().getAsJsonObject("system").get("showMeasuredTemp").getAsBoolean(), 10000));
    }

    @Test
    public void upgradeScreensOfferTheStoreAndLetTheUserGoOn() throws Exception {
        // the wall screen with an older service app: its store link, then "later"
        forgetVersionCheck();
        // The checker was cleared just above, so this start runs a fresh version check.
        onTheWall(4000);
        startApp();
        assertTrue(screen(), runUntil(() -> screen().equals("FragmentUpdateScreen") && view("FragmentUpdateScreen") != null, 15000));
        View row = view("FragmentUpdateScreen").findViewById(R.id.upgrade_myplace);
        assertEquals(View.VISIBLE, row.findViewById(R.id.upgrade_play_store).getVisibility());
        row.findViewById(R.id.upgrade_play_store).performClick();
        // Only the intent's data string is compared, so no store app is needed to run the test.
        assertEquals("market://details?id=com.renrilin.advantage.aaservice", shadowOf(activity).getNextStartedActivity().getDataString());

        view("FragmentUpdateScreen").findViewById(R.id.upgrade_later).performClick();
        // the system has lights, which need the update: a warning first
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonUpdateLaterLightsDialogWarning).performClick();
        assertTrue(screen(), runUntil(() -> screen().equals("FragmentAircon"), 5000));
    }

    @Test
    public void anOlderWallScreenIsReportedWithItsCode() throws Exception {
        JsonObject document = StandInController.document();
        // needsUpdate on the system is what sends the app to FragmentUpdateWallScreen.
        document.getAsJsonObject("system").addProperty("needsUpdate", true);
        StandInController.setDocument(document);
        startApp();
        assertTrue(screen(), runUntil(() -> screen().equals("FragmentUpdateWallScreen") && view("FragmentUpdateWallScreen") != null, 15000));
        View page = view("FragmentUpdateWallScreen");
        // The page must show exactly this code string.
        assertEquals("AA116", ((TextView) page.findViewById(R.id.preloading_message_aa_code_string)).getText().toString());
        page.findViewById(R.id.preloading_ok_button).performClick();
        assertTrue(screen(), runUntil(() -> screen().equals("FragmentAircon"), 5000));
    }

    @Test
    public void advancedInfoReportsTheSystemAndMailsItToSupport() {
        startAndAdopt();
        View page = show("FragmentAdvanced");
        String report = ((TextView) page.findViewById(R.id.txtDesc2)).getText().toString();
        // The assertion message is the whole report, so a failure shows what the page held.
        assertTrue(report, report.contains("master UID: 001ec0d38259"));
        page.findViewById(R.id.emailUsButton).performClick();
        // The mail intent is wrapped in a chooser, so it is read from EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Remote access logs"));
    }

    @Test
    public void googleHomePairsWithThePinItHandedOut() throws Exception {
        // The cloud must be running before the app starts, so the link can connect later.
        startCloud();
        startAndAdopt();
        FirebaseComms comms = startCloudLink();
        // advanced setup asks the cloud for the paired accounts, then the pairing screen
        show("FragmentAdvancedSetup");
        // Pairing needs the cloud connection, so this waits until it is up after advanced setup
        // has been shown.
        assertTrue(runUntil(comms::isConnected, 5000));
        View page = show("FragmentGoogleHome");
        EditText pin = page.findViewById(R.id.editPin);
        String given = cloud.requestPin("kitchen@home");
        // Whichever of 0000 and 0001 differs from the PIN that was handed out is used, so the
        // first try always has a wrong PIN.
        pin.setText("0000".equals(given) ? "0001" : "0000");
        page.findViewById(R.id.btnStartPair).performClick();
        TextView status = page.findViewById(R.id.statusText);
        assertTrue(status.getText().toString(), runUntil(() -> status.getText().toString().equals(activity.getString(R.string.google_home_pin_not_found_string)), 5000));
        pin.setText(given);
        page.findViewById(R.id.btnStartPair).performClick();
        assertTrue(runUntil(() -> page.findViewById(R.id.btnDone).getVisibility() == View.VISIBLE, 5000));
        // Exactly one account must end up paired to the system's rid.
        assertEquals(1, cloud.pairedAccounts("standin-rid-0001"));
    }
}
