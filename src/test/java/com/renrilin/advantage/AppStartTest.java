/*
 * Robolectric tests that start the app from ActivityMain against StandInController and check the
 * screens, the MasterStore contents and the requests the controller received. Inherited helpers do
 * the driving: startApp and startAndAdopt launch the app, runUntil waits up to a limit in
 * milliseconds for a condition and reports whether it held, and screen names the current fragment.
 * A test makes the controller report a given state by editing its JSON document through
 * StandInController, then waits for the app to act on it. MasterStore is read under its class
 * lock, as the app does. Some tests change process-wide statics such as AppVersionChecker's fields
 * or FirebaseComms.remoteId.
 */
package com.renrilin.advantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renrilin.advantage.data.ApiRequest;
import com.renrilin.advantage.data.SystemInfo;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;
import com.renrilin.advantage.standin.StandInController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/** The phone's jobs from ActivityMain's start, on the stand-in controller (and cloud). */
public class AppStartTest extends AppTestBase {

    /**
     * String.valueOf of a floating setTemp 19 yields "19.0", which is the form the tests compare
     * against.
     */
    private static String setTemp(String airconKey) {
        synchronized (MasterStore.class) {
            return String.valueOf(MasterStore.getInstance().masterData.aircons.get(airconKey).info.setTemp);
        }
    }

    /** The code the loading screen shows once its help part is visible, else "". */
    private String errorCode() {
        View help = activity.findViewById(R.id.layout_need_help);
        TextView code = activity.findViewById(R.id.aa_error_string);
        // An absent or hidden help layout gives "". runUntil then keeps waiting instead of reading
        // a code the screen does not show.
        return help != null && help.getVisibility() == View.VISIBLE ? code.getText().toString() : "";
    }

    private static void editController(String aircon, String field, String value) {
        // Reads the controller's whole document, changes one field under aircons, then the given
        // aircon's info, and writes the document back. The app sees the change only through its
        // later reads.
        JsonObject document = StandInController.document();
        document.getAsJsonObject("aircons").getAsJsonObject(aircon).getAsJsonObject("info").addProperty(field, value);
        StandInController.setDocument(document);
    }

    @Test
    public void startFindsAndAdoptsTheController() {
        // Both launches the app and waits until it has adopted the controller found on the LAN,
        // after which the aircon screen is current.
        startAndAdopt();
        assertEquals("FragmentAircon", screen());
        synchronized (MasterStore.class) {
            assertEquals("Home", MasterStore.getInstance().masterData.system.name);
            assertEquals("127.0.0.1", MasterStore.getInstance().ipAddress);
        }
        // remembered, with its remote id
        assertEquals(1, RemoteSystemStore.getInstance(context()).countSystemsWithRid());
        // each resume builds the screen again, with one header
        app.pause().resume();
        // Two cycles, so that a header kept from an earlier build would be counted more than once.
        app.pause().resume();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> "FragmentHeader".equals(fragment.getTag())).count());
    }

    @Test
    public void commandReachesTheControllerAndComesBackInAPoll() {
        startAndAdopt();
        // Sent as the screens send it, a query string with a json parameter. The new temperature
        // must then come back from the controller into MasterStore.
        Messages.sendMessage(activity, "setAircon", "json={\"ac1\":{\"info\":{\"setTemp\":19}}}");
        assertTrue(runUntil(() -> setTemp("ac1").equals("19.0"), 10000));
        // The first parameter name of the last setAircon request must be json.
        assertEquals("json", StandInController.lastRequest("setAircon").params.keySet().iterator().next());
    }

    @Test
    public void noControllerShowsTheErrorScreenWithItsCode() {
        // With the controller stopped nothing answers, so the app stays on the loading screen and
        // its help part shows the code. The longer 20000 ms limit allows for that search to give
        // up.
        StandInController.stop();
        startApp();
        assertTrue(runUntil(() -> errorCode().equals("AA43"), 20000));
        assertEquals("FragmentLoading", screen());
    }

    @Test
    public void twoStoredSystemsOpenTheChooserAndALocalOneIsAdopted() {
        SystemInfo here = new SystemInfo();
        here.mid = "001ec0d38259";
        here.name = "Home";
        here.rid = "standin-rid-0001";
        here.myAppRev = "15.400";
        SystemInfo away = new SystemInfo();
        away.mid = "00aa00bb00cc";
        away.name = "Beach";
        away.rid = "beach-rid";
        away.myAppRev = "15.400";
        // Two stored systems are what send startApp to FragmentMultipleSystems instead of adopting
        // straight away. Only Home is stored at the address where the controller answers.
        RemoteSystemStore.getInstance(context()).addRemoteSystem(context(), "127.0.0.1", here);
        RemoteSystemStore.getInstance(context()).addRemoteSystem(context(), "10.1.1.7", away);
        startApp();
        assertTrue(runUntil(() -> screen().equals("FragmentMultipleSystems"), 5000));
        // the scan finds Home on the LAN; the chooser lists both and Home's slot adopts it
        assertTrue(runUntil(() -> {
            synchronized (MasterStore.class) {
                return MasterStore.getInstance().localSystems.size() == 1;
            }
        }, 10000));
        View homeSlot = null;
        // The test does not fix which slot holds which system, so both slots are searched by their
        // name text.
        for (int id : new int[] {R.id.system_select_1, R.id.system_select_2}) {
            TextView name = activity.findViewById(id).findViewById(R.id.txtSystemName);
            if (name.getText().toString().equals("Home")) {
                homeSlot = name;
            }
        }
        assertNotNull(homeSlot);
        homeSlot.performClick();
        // guiState is checked against 1 here and against 5 in the cloud test below. The numbers
        // are used as they stand.
        assertTrue(runUntil(() -> MasterStore.guiState.get() == 1 && screen().equals("FragmentAircon"), 10000));
    }

    @Test
    public void remoteSystemIsReachedThroughTheCloud() throws Exception {
        startCloud();
        // the controller has seen this phone on its LAN, and the phone remembers the system
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("remoteAccessUserId", "phone-1").commit();
        ((HttpURLConnection) new URL("http://127.0.0.1:" + ApiRequest.PORT + "/getSystemData?uid=phone-1").openConnection()).getResponseCode();
        SystemInfo home = new SystemInfo();
        home.mid = "001ec0d38259";
        home.name = "Home";
        home.rid = "standin-rid-0001";
        home.myAppRev = "15.400";
        RemoteSystemStore.getInstance(context()).addRemoteSystem(context(), "192.168.1.20", home);
        // Makes the device report a mobile connection. The stored LAN address for Home is not the
        // one the controller answers on here.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        startApp();
        // A condition that never holds just lets the app run for 300 ms before the cloud link
        // starts.
        runUntil(() -> false, 300);
        startCloudLink();
        assertTrue(runUntil(() -> MasterStore.guiState.get() == 5 && screen().equals("FragmentAircon"), 10000));
        Messages.sendMessage(activity, "setAircon", "json={\"ac2\":{\"info\":{\"setTemp\":18}}}");
        // This time the command reaches ac2 through the cloud link rather than the LAN.
        assertTrue(runUntil(() -> setTemp("ac2").equals("18.0"), 10000));
    }

    @Test
    public void remoteRefusalShowsItsCode() throws Exception {
        startCloud();
        // Points the cloud link at the system's rid without the getSystemData request the previous
        // test makes, so the controller has no record of this phone.
        FirebaseComms.remoteId.set("standin-rid-0001");
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        startApp();
        runUntil(() -> false, 300);
        startCloudLink().connectToRemoteId();
        // this phone was never seen on the system's LAN
        assertTrue(runUntil(() -> errorCode().equals("AA49"), 10000));
    }

    @Test
    public void backAndSwipeFollowTheirMaps() {
        startAndAdopt();
        activity.navigateTo("FragmentPrograms", 0);
        assertTrue(runUntil(() -> screen().equals("FragmentPrograms"), 3000));
        // Back from Programs leads to Zones according to the back map.
        activity.onBackPressed();
        assertTrue(runUntil(() -> screen().equals("FragmentZones"), 3000));
        SwipeView swipe = activity.findViewById(R.id.swipe_view);
        float width = swipe.getWidth();
        // A down at half the view's width, then moves to 0.4, 0.3 and 0.2 of it at a fixed y, make
        // a leftward drag of 30% of the width.
        swipe.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, width * 0.5f, 10, 0));
        swipe.onTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, width * 0.4f, 10, 0));
        swipe.onTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_MOVE, width * 0.3f, 10, 0));
        swipe.onTouchEvent(android.view.MotionEvent.obtain(0, 30, android.view.MotionEvent.ACTION_MOVE, width * 0.2f, 10, 0));
        // a leftward drag on Zones is "previous": two aircons lead to setup
        assertTrue(runUntil(() -> screen().equals("FragmentAirconsSetup"), 3000));
    }

    @Test
    public void expiredActivationCodeHoldsTheActivationScreen() {
        // Edited before the start, so the first data the app reads already carries the status.
        editController("ac1", "activationCodeStatus", "expired");
        startAndAdopt();
        assertTrue(runUntil(() -> screen().equals("FragmentActivation"), 10000));
        // Changing the status while the app runs shows that the screen follows the controller's
        // later data.
        editController("ac1", "activationCodeStatus", "noCode");
        assertTrue(runUntil(() -> screen().equals("FragmentAirconsSetup"), 10000));
    }

    @Test
    public void noTemperaturesShowsItsNoticeOnceAndOkGoesOn() {
        editController("ac1", "airconErrorCode", "AA4");
        startAndAdopt();
        assertTrue(runUntil(() -> screen().equals("FragmentAA4Error"), 10000));
        activity.findViewById(R.id.imgOKButtton).performClick();
        assertTrue(runUntil(() -> screen().equals("FragmentAircon"), 5000));
        // aa4ErrorShown is static, so it records for the whole process that the notice was shown.
        assertTrue(ActivityMain.aa4ErrorShown.get());
    }

    @Test
    public void aa4DialogOkShowsTheScreenItNames() {
        startAndAdopt();
        // The extra names the fragment that the dialog's OK button is to open.
        Intent named = new Intent(context(), ActivityAA4Dialog.class).putExtra("com.renrilin.advantage.FRAGMENT_NAME", "FragmentZones");
        ActivityAA4Dialog dialog = Robolectric.buildActivity(ActivityAA4Dialog.class, named).setup().get();
        dialog.findViewById(R.id.imgOKButtton).performClick();
        // Robolectric does not start activities by itself, so the intent the dialog started is
        // handed to the running activity by hand.
        app.newIntent(shadowOf(dialog).getNextStartedActivity());
        assertTrue(runUntil(() -> screen().equals("FragmentZones"), 5000));
    }

    /** Starts the app with a new version check, whose manifest the stand-in serves, and waits until it is read. */
    private AtomicInteger startWithManifest(int minimum) throws Exception {
        startWebServices().setManifest("{\"apps\":{\"myair4\":{\"version\":" + minimum + "}}}");
        // Clearing the static instance and the checking flag makes this start run a new version
        // check.
        setStatic(AppVersionChecker.class, "instance", null);
        AppVersionChecker.checking.set(false);
        startAndAdopt();
        // Waits both for the version file to be requested and for the checking flag to be set.
        assertTrue(runUntil(() -> web.served().contains("/versions/versionAndroidMyAir4") && AppVersionChecker.checking.get(), 10000));
        Thread.sleep(300);   // the manifest is parsed just after checking is set
        // Returns the live static counter rather than a copy, so callers see whatever value the
        // manifest left in it.
        return ReflectionHelpers.getStaticField(AppVersionChecker.class, "myair4Version");
    }

    @Test
    public void aManifestMinimumAboveThisVersionShowsTheUpgradeBar() throws Exception {
        AtomicInteger minimum = ReflectionHelpers.getStaticField(AppVersionChecker.class, "myair4Version");
        // The built-in minimum is saved and then restored in finally, because the counter is
        // shared with every later test in the process.
        int builtIn = minimum.get();
        try {
            startWithManifest(9000);
            // the header looks again at the next change of the system's data
            editController("ac1", "name", "Lounge");
            assertTrue(runUntil(() -> activity.findViewById(R.id.upgrade_bar).getVisibility() == View.VISIBLE, 10000));
        } finally {
            minimum.set(builtIn);
        }
    }

    @Test
    public void aManifestMinimumBelowTheBuiltInOneLeavesIt() throws Exception {
        int builtIn = ReflectionHelpers.<AtomicInteger>getStaticField(AppVersionChecker.class, "myair4Version").get();
        // A manifest minimum below the built-in one must leave the built-in number in the counter.
        assertEquals(builtIn, startWithManifest(7000).get());
    }

    @Test
    public void renamedSystemIsSentToTheController() {
        startAndAdopt();
        activity.navigateTo("FragmentAirconsSetup", 0);
        assertTrue(runUntil(() -> screen().equals("FragmentAirconsSetup"), 3000));
        activity.navigateTo("FragmentRenameSystem", 0);
        assertTrue(runUntil(() -> screen().equals("FragmentRenameSystem"), 3000));
        android.widget.EditText name = activity.findViewById(R.id.edtSystemName);
        assertEquals("Home", name.getText().toString());
        name.setText("Beach House");
        // Leaving with back is what sends the new name. The test then waits until the controller's
        // document holds it.
        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(runUntil(() -> screen().equals("FragmentAirconsSetup"), 3000));
        assertTrue(runUntil(() -> StandInController.document().getAsJsonObject("system")
                .get("name").getAsString().equals("Beach House"), 10000));
    }

    @Test
    public void headerSnackbarUndoRunsTheUndoScene() {
        startAndAdopt();
        // Shown directly. Undo must hide the bar at once and then send a runLightScene naming
        // scene s0.
        activity.showHeaderSnackBar("Scene on");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.snack_bar).getVisibility());
        activity.findViewById(R.id.undo_button).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.snack_bar).getVisibility());
        assertTrue(runUntil(() -> StandInController.lastRequest("runLightScene") != null, 10000));
        assertTrue(StandInController.lastRequest("runLightScene").params.get("json").contains("\"id\":\"s0\""));
    }

    @Test
    public void wallScreenRemoteAccessPageSwitchesItAndShowsTheLog() {
        startAndAdopt();
        // A log line is recorded before the page opens, so the log screen has an entry to show,
        // written as status then request.
        startCloudLink().logRemoteMessage("setAircon?json={}", "NR");
        activity.navigateTo("FragmentRemoteAccess", 0);
        assertTrue(runUntil(() -> screen().equals("FragmentRemoteAccess"), 3000));
        // A single click turns remote access off, so the test relies on it starting enabled.
        activity.findViewById(R.id.toggleRemoteAccess).performClick();
        assertTrue(!AppPrefs.isRemoteEnabled(context()));
        activity.findViewById(R.id.btnRemoteAccessLog).performClick();
        assertTrue(runUntil(() -> screen().equals("FragmentRemoteAccessLog"), 3000));
        TextView log = activity.findViewById(R.id.txtRemoteAccessLog);
        assertTrue(log.getText().toString().contains("NR setAircon?json={}"));
    }

    @Test
    public void upgradeButtonWithoutAStoreOpensTheUpgradePage() {
        startAndAdopt();
        // With no store to open, the button leads to the instructions screen and sets
        // snackBarMessage to update3.
        activity.findViewById(R.id.upgrade_aaservice).performClick();
        assertTrue(runUntil(() -> screen().equals("FragmentUpgradeInstructions"), 3000));
        assertEquals("update3", ActivityMain.snackBarMessage.get());
    }

    @Test
    public void widgetTapOpensTheApp() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context()));
        // Creates a widget from LaunchWidgetProvider's layout so that its root view can be clicked
        // like a real tap.
        int id = widgets.createWidget(LaunchWidgetProvider.class, R.layout.widget_layout);
        widgets.getViewFor(id).findViewById(R.id.layout).performClick();
        assertEquals(ActivityMain.class.getName(),
                shadowOf(context()).getNextStartedActivity().getComponent().getClassName());
    }
}
