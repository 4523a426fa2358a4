package com.renrilin.advantage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.renrilin.advantage.lighting.ConfigStore;
import com.renrilin.advantage.lighting.SettingsRepository;
import com.renrilin.advantage.lights.SetLocationFragment;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.standin.StandInController;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.renrilin.advantage.standin.CloudStandIn;
import com.renrilin.advantage.standin.ServiceAppStandIn;
import com.renrilin.advantage.standin.WebServicesStandIn;

/**
 * Starts the stand-in controller, puts the phone's Wi-Fi on 127.0.0.5 (so the LAN scan stays on
 * loopback), gives the host Play services and starts ActivityMain, which finds and adopts the
 * controller. Every connection to a host that is not loopback goes to a closed loopback port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowRealSleep.class})
public abstract class AppTestBase {
    // Set only by startApp; stopAll uses null to tell whether an activity lifecycle must be
    // unwound.
    protected ActivityController<ActivityMain> app;
    protected ActivityMain activity;
    // Each of these stays null unless the test called its start helper, and stopAll stops only the
    // non-null ones.
    protected ServiceController<FirebaseComms> cloudLink;
    protected CloudStandIn cloud;
    protected WebServicesStandIn web;

    /** HTTP to anything but 127.x goes to a proxy on a closed loopback port, so it fails here. */
    private static final ProxySelector LOOPBACK_ONLY = new ProxySelector() {
        @Override
        public List<Proxy> select(URI uri) {
            // A prefix test on the host text: any host beginning "127." goes direct, while a URI
            // with no host falls through to the proxy.
            if (uri.getHost() != null && uri.getHost().startsWith("127.")) {
                return Collections.singletonList(Proxy.NO_PROXY);
            }
            return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
        }

        // Nothing is done on failure, so the caller simply gets its own connection error.
        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }
    };

    @Before
    public void startStandIns() throws Exception {
        ProxySelector.setDefault(LOOPBACK_ONLY);
        // Robolectric keeps one JVM across tests, so statics are cleared before the controller
        // starts and before any activity is built.
        resetStatics();
        StandInController.start();
        setWifi("127.0.0.5");
    }

    @After
    public void stopAll() {
        if (app != null) {
            app.pause().stop().destroy();
            waitForCommsThreads();
        }
        if (cloudLink != null) {
            cloudLink.destroy();
        }
        if (cloud != null) {
            cloud.stop();
        }
        if (web != null) {
            web.stop();
        }
        // Stopped last, after everything that might still send to it.
        StandInController.stop();
    }

    protected static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Wi-Fi connected with this (loopback) address. */
    protected static void setWifi(String ip) throws IOException {
        WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // InetAddress.getByName turns a literal IP into an address without a name lookup.
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    /** The active network, e.g. ConnectivityManager.TYPE_MOBILE for a phone away from home. */
    protected static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is reported as connected and available, with subtype 0.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * The wall touch screen: the on-wall service app (its stand-in, registered here) is installed in
     * the given version, and the wall's own system starts empty.
     */
    protected static ServiceAppStandIn onTheWall(int serviceVersion) throws Exception {
        // Both cached systems are dropped, so the wall screen starts with no system.
        setStatic(SettingsRepository.class, "airSystem", null);
        setStatic(ConfigStore.class, "instance", null);
        PackageInfo service = new PackageInfo();
        service.packageName = "com.renrilin.advantage.aaservice";
        service.versionCode = serviceVersion;
        shadowOf(context().getPackageManager()).installPackage(service);
        // The detection caches are cleared after the install, so the next detection reads the
        // package manager again and sees this version.
        setStatic(HardwareDetector.class, "cachedAaServiceDevice", null);
        setStatic(HardwareDetector.class, "cachedAaConfigDevice", null);
        return ServiceAppStandIn.register(context());
    }

    protected void startApp() {
        // setup() runs create, start, postCreate, resume and visible, so the activity is fully
        // shown on return.
        app = Robolectric.buildActivity(ActivityMain.class).setup();
        activity = app.get();
    }

    /** Starts the app and waits until it has adopted the stand-in controller. */
    protected void startAndAdopt() {
        startApp();
        // Fails the test unless guiState reaches 1 and the screen has left FragmentLoading within
        // 15 s.
        assertTrue("adopted the controller", runUntil(() -> MasterStore.guiState.get() == 1
                && !screen().equals("FragmentLoading"), 15000));
    }

    /** Shows a screen as the app's navigation does and returns its view. */
    protected View show(String tag) {
        // Both the recorded tag and a created view are required, because the fragment can be found
        // before its view exists.
        activity.navigateTo(tag, 0);
        assertTrue(tag, runUntil(() -> screen().equals(tag) && view(tag) != null, 5000));
        return view(tag);
    }

    protected View view(String tag) {
        android.support.v4.app.Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Null both when no fragment carries this tag and when its view is not yet created.
        return fragment == null ? null : fragment.getView();
    }

    /** The tag of the screen shown. */
    protected static String screen() {
        return BaseScanActivity.wifiName.get();
    }

    /** Runs the main looper (its clock 100 ms a step) until the condition holds or time is up. */
    protected static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        // The deadline is wall-clock time, while each pass advances looper time by 100 ms and
        // sleeps 20 ms of real time. With 15000 ms that is at most about 750 passes, so the looper
        // may run up to 75 s ahead.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
        return false;
    }

    /** The cloud stand-in, set as the address remote access uses, bridged to the stand-in controller. */
    protected CloudStandIn startCloud() throws IOException {
        cloud = new CloudStandIn(0);
        // commit() writes synchronously, so the setting is in place before the app reads it.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString(FirebaseComms.SERVER_SETTING, cloud.url()).commit();
        cloud.bridge("http://127.0.0.1:" + com.renrilin.advantage.data.ApiRequest.PORT);
        return cloud;
    }

    /** The geocoding and version manifest stand-in, set as the addresses the app uses. */
    protected WebServicesStandIn startWebServices() throws IOException {
        web = new WebServicesStandIn(0);
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString(SetLocationFragment.GEOCODING_SETTING, web.geocodingUrl())
                .putString(AppVersionChecker.VERSION_SERVER_SETTING, web.versionUrl()).commit();
        return web;
    }

    /** Android starts the FirebaseComms service the app asked for (Robolectric only records it). */
    protected FirebaseComms startCloudLink() {
        Intent intent;
        // getNextStartedService removes each recorded intent as it is read, so services started
        // before FirebaseComms are consumed and dropped.
        while ((intent = shadowOf(context()).getNextStartedService()) != null) {
            if (FirebaseComms.class.getName().equals(intent.getComponent().getClassName())) {
                // The service is created and given one start command with flags 0 and start id 1.
                cloudLink = Robolectric.buildService(FirebaseComms.class, intent).create().startCommand(0, 1);
                return cloudLink.get();
            }
        }
        // Reached only when the recorded intents run out without a FirebaseComms one.
        throw new AssertionError("FirebaseComms was not started");
    }

    /** The paused app's scan, poll and send threads end, so none reports into the next test. */
    private static void waitForCommsThreads() {
        // Polls every 50 ms for up to 15 s and returns quietly on timeout, so a lingering thread
        // does not fail teardown.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            boolean running = false;
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement frame : stack) {
                    // Any frame in any thread counts, and the trailing ".*" also matches nested
                    // and anonymous classes of these four.
                    running |= frame.getClassName().matches(
                            "com\\.renrilin\\.advantage\\.(LocalScanner|HttpRequestTask|PollingThread|MessageSendThread).*");
                }
            }
            if (!running) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Process-wide state that a new Android process would start without. */
    private static void resetStatics() throws Exception {
        // Nulling these singletons makes the next getInstance build a fresh one.
        setStatic(MasterStore.class, "instance", null);
        // Dropping the LocalBroadcastManager instance also drops receivers that earlier tests
        // registered, such as those from listen.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        for (String field : new String[] {"cachedAaServiceDevice", "cachedAaConfigDevice", "cachedDemoBuild"}) {
            setStatic(HardwareDetector.class, field, null);
        }
        RemoteSystemStore.getInstance(context()).clearSystems(context());
        MasterStore.guiState.set(0);
        BaseScanActivity.wifiName.set("");
        FirebaseComms.remoteId.set("");
        FirebaseComms.logLines.clear();
        ActivityMain.aa4ErrorShown.set(false);
    }

    // getDeclaredField searches only the given class, not its superclasses. A null target works
    // only for static fields, and a wrong name throws NoSuchFieldException, which fails the test.
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
