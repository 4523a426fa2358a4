/*
 * Hosts the app's screens: each screen is a fragment swapped by string tag into one container, and
 * wifiName records the tag on show. navigateTo and navigateToWithMessage post the switch through a
 * handler task, so requests made in quick succession collapse into the last one. Startup runs
 * onCreate, which registers receivers and starts services. Then onResumeFragments resets state,
 * restarts the ramping timer and picks a start screen, and StartupTask scans and arms
 * ChooseDevicesTask until useDevice loads a system into MasterStore and chooseNextFragment routes
 * to a screen. Receivers feed new data, connectivity changes and a per-minute tick into
 * MasterStore, ConfigStore and guiState, and static nested tasks reach the live activity only
 * through the weak activityRef.
 */
package com.renrilin.advantage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.text.emoji.EmojiCompat;
import android.support.text.emoji.bundled.BundledEmojiCompatConfig;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.renrilin.advantage.aircon.AirconHelper;
import com.renrilin.advantage.data.AirSystem;
import com.renrilin.advantage.data.AirconData;
import com.renrilin.advantage.lighting.ConfigStore;
import com.renrilin.advantage.lighting.LightController;
import com.renrilin.advantage.lighting.LightRequestReceiver;
import com.renrilin.advantage.lighting.RampSettings;
import com.renrilin.advantage.lighting.SettingsRepository;
import com.renrilin.advantage.lighting.SettingsStore;
import com.renrilin.advantage.lighting.SystemBackup;
import com.renrilin.advantage.lights.DemoSystemLoader;
import com.renrilin.advantage.mode.AcMode;
import com.renrilin.advantage.mode.ActivationChecker;
import com.renrilin.advantage.mode.CommonFuncs;
import com.renrilin.advantage.mode.ServiceUpdateChecker;
import com.renrilin.advantage.mode.ToggleState;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;
import com.renrilin.advantage.network.TcpClient;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implements View.OnClickListener for the upgrade button wired in setupViews, and FragmentListener
 * through onFinished, which ends the preloading screen and picks the start screen.
 */
public class ActivityMain extends BaseScanActivity implements View.OnClickListener, ListenerFragment.FragmentListener {
    private final static String TAG = ActivityMain.class.getSimpleName();


    /**
     * Each task is a single shared instance so that mainHandler.removeCallbacks can find and
     * cancel a pending post of it before it is posted again; a new instance per post could not be
     * cancelled this way.
     */
    private final StartupTask startupTask = new StartupTask();
    private final ChooseDevicesTask chooseDevicesTask = new ChooseDevicesTask();
    private final ClearTransitionTask clearTransitionTask = new ClearTransitionTask();
    /**
     * One switch task serves every navigation: configure overwrites its destination, so if a
     * switch is still pending only the newest destination is shown.
     */
    private final ActivityMain.FragmentSwitchTask fragmentSwitchTask = new ActivityMain.FragmentSwitchTask();
    /**
     * Receivers are kept as fields so the same objects can be passed to unregisterReceiver in
     * onPause and onDestroy.
     */
    private final MinuteTickReceiver minuteTickReceiver = new MinuteTickReceiver();
    private final CloseAppReceiver closeAppReceiver = new CloseAppReceiver();
    private final DataReceiver dataReceiver = new DataReceiver();
    private final LightRequestReceiver lightRequestReceiver = new LightRequestReceiver();
    private final SwipeHandler swipeHandler = new SwipeHandler();


    /**
     * Replaced with a new instance on every onResumeFragments, after the old one's pending run is
     * removed; it stays null until the first onResumeFragments.
     */
    private LightsRampingTask rampingTask;

    private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    private final ReceiverDataUart uartReceiver = new ReceiverDataUart();
    private final ReceiverDataUartOld uartOldReceiver = new ReceiverDataUartOld();
    private final ReceiverDataUartForNoPermissionBroadcast uartNoPermissionReceiver = new ReceiverDataUartForNoPermissionBroadcast();
    private final ReceiverPackageUpgrade packageUpgradeReceiver = new ReceiverPackageUpgrade();

    //------------------------------------------------------------------

    public final Handler mainHandler = new Handler();    //create a handler on the main thread


    /**
     * Goes false each time a switch is scheduled and back to true when ClearTransitionTask runs
     * 100 ms later; while false, a new switch waits 100 ms instead of running on the next handler
     * turn.
     */
    private boolean readyToSwitch = true;
    /**
     * Set by setupViews after the back stack is emptied, so the next replaceFragment redraws even
     * when asked for the tag already in wifiName; replaceFragment clears it again.
     */
    private boolean fragmentStale = false;

    /**
     * Static and true from class load; only onResumeFragments clears it, while
     * onSaveInstanceState, onPause and onDestroy set it. While it is true, replaceFragment and
     * setupViews commit no fragment transaction and ChooseDevicesTask exits.
     */
    public static boolean stateSaved = true;
    /**
     * True only after localClient.connect returned without an IOException, so connectLocalClient
     * does not connect twice; after a failure it stays false and the next resume tries again.
     */
    private boolean clientStarted = false;     //tcp client
    private TcpClient localClient;

    /**
     * Set in onCreate and nulled in onDestroy; the static nested tasks and receivers reach the
     * activity only through findActivityMain, so a destroyed or collected activity is seen as
     * null.
     */
    public static WeakReference<ActivityMain> activityRef;

    /**
     * A single static intent, sent as a broadcast on resume, in useDevice and in StartupTask.
     */
    private static final Intent hideUiIntent = new Intent("com.renrilin.advantage.HIDE_UI");


    static final okhttp3.OkHttpClient sharedLock = new okhttp3.OkHttpClient();
    /**
     * scheduleFragmentChange clears each of these three flags whenever navigation targets any
     * screen other than its own; this class only ever sets them to false.
     */
    public static final AtomicBoolean multipleAirconPending = new AtomicBoolean(false);
    public static final AtomicBoolean alarmSetTimePending = new AtomicBoolean(false);
    public static final AtomicBoolean sceneSetTimePending = new AtomicBoolean(false);
    /**
     * Filled from getPackageName in onCreate; substring checks for zone10, ezone, myair4 and
     * myair5 pick per-app behaviour throughout this class.
     */
    public static final AtomicReference<String> packageName = new AtomicReference<>("");
    /**
     * Set once DataReceiver has shown the AA4 screen, so that screen is shown at most once while
     * this class is the only writer.
     */
    public static final AtomicBoolean aa4ErrorShown = new AtomicBoolean(false);
    /**
     * Set or cleared on every call to navigateTo or navigateToWithMessage.
     */
    public static final AtomicReference<String> snackBarMessage = new AtomicReference<>("");
    /**
     * True from the start of onCreate until the end of onDestroy.
     */
    public static final AtomicBoolean created = new AtomicBoolean(false);



    /**
     * Returns null in two cases: no reference exists (never created, or cleared by onDestroy), or
     * the reference was cleared by the garbage collector. When logIfMissing is set, each case is
     * reported as a separate non-fatal NullPointerException.
     */
    public static ActivityMain findActivityMain(boolean logIfMissing) {

        if (ActivityMain.activityRef == null) {
            if (logIfMissing) {
                Messages.logNonFatal(new NullPointerException("activityMainWeakReference is null"));
            }
            return null;
        }

        ActivityMain activityMain = ActivityMain.activityRef.get();
        if (activityMain == null && logIfMissing) {
            Messages.logNonFatal(new NullPointerException("activityMain is null"));
        }
        return activityMain;
    }

    /**
     * Still returns null when no activity is live and only adds non-fatal logging, so every caller
     * in this class checks the result for null.
     */
    public static ActivityMain requireActivityMain() {
        return findActivityMain(true);
    }

    /**
     * Stores the message for the destination screen; navigateTo clears it, so a message is not
     * shown again on a later switch.
     */
    public void navigateToWithMessage(String destination, int transition, String message) {
        snackBarMessage.set(message);
        scheduleFragmentChange(destination, transition);
    }

    public void navigateTo(String destination, int transition) {
        snackBarMessage.set("");
        scheduleFragmentChange(destination, transition);
    }

    public void showHeaderSnackBar(final String message) {
        // The header is added under this tag by setupViews; before that, or if it has been
        // removed, the message is only logged.
        HeaderFragment h = (HeaderFragment) getSupportFragmentManager().findFragmentByTag("FragmentHeader");
        if (h != null) {
            h.showSnackbar(message);
        } else {
            Log.d(TAG, "FragmentHeader is null in displayCustomSnackBar");
        }
    }

    /**
     * Cancels any pending switch and reposts it with the new destination. For example,
     * navigateTo("FragmentZones") followed within 100 ms by navigateTo("FragmentPrograms"): the
     * first posts at 0 ms and sets readyToSwitch false; if it has not run yet the second removes
     * it and posts Programs at 100 ms, so only Programs is shown.
     */
    private void scheduleFragmentChange(String fragmentToReplace, int transition) {

        // A pending-screen flag survives only a navigation to its own screen; navigating anywhere
        // else drops it.
        if (!fragmentToReplace.equals("FragmentMultipleAircon")) {
            multipleAirconPending.set(false);
        }
        if (!fragmentToReplace.equals("FragmentLightsAlarmSetTime")) {
            alarmSetTimePending.set(false);
        }
        if (!fragmentToReplace.equals("FragmentLightsSceneSetTime")) {
            sceneSetTimePending.set(false);
        }

        mainHandler.removeCallbacks(fragmentSwitchTask);
        fragmentSwitchTask.configure(fragmentToReplace, transition);
        if (!readyToSwitch) {
            mainHandler.postDelayed(fragmentSwitchTask, 100);
        } else {
            mainHandler.postDelayed(fragmentSwitchTask, 0);
        }
        // ClearTransitionTask is also reposted, so readyToSwitch returns to true 100 ms after the
        // latest request, not after the first.
        mainHandler.removeCallbacks(clearTransitionTask);
        mainHandler.postDelayed(clearTransitionTask, 100);
        readyToSwitch = false;
    }


    /**
     * Runs one ramping step and reposts itself every rampPeriod / rampSteps milliseconds while
     * steps remain. For example, with a period of 2000 and 20 steps it runs every 100 ms until
     * updateRamping returns false, and then it stops until onResumeFragments or the minute tick
     * posts it again.
     */
    private static class LightsRampingTask implements Runnable   {
        @Override
        public void run() {
            final ActivityMain activityMain = requireActivityMain();

            if (activityMain != null) {
                Log.d(TAG, "DBG timer RunnableLightsRamping");

                // The return value decides whether another step is scheduled.
                final boolean rampNeedsUpdate = ConfigStore.getInstance().rampController.updateRamping(activityMain);
                if (rampNeedsUpdate) {
                    activityMain.mainHandler.postDelayed(this, RampSettings.rampPeriod / RampSettings.rampSteps);
                } else {
                    Log.d(TAG, "DBG RunnableLightsRamping not rescheduled");
                }
            } else {
                Log.d(TAG, "DBG RunnableLightsRamping activityMain is null");
            }
        }
    }


    /**
     * Performs the actual switch on the main thread; navigateTo reaches it through
     * FragmentSwitchTask, while onCreate and chooseStartScreen call it directly. Any still-pending
     * switch is cancelled first, so a direct call wins over a queued one.
     */
    private void replaceFragment(final String fragmentTag, int transition) {
        Crashlytics.setString("screenz", fragmentTag);

        mainHandler.removeCallbacks(fragmentSwitchTask);

        // A request for the tag already shown does nothing unless setupViews has marked the
        // fragments stale.
        if (wifiName.get().equals(fragmentTag) && !fragmentStale) {
            Log.d(TAG, "Have been asked to replace the current active fragment - doing nothing. " + fragmentTag);
            return;
        }
        // For zone10 packages the FragmentAircon screen is never shown; the current screen stays.
        if (fragmentTag.equals("FragmentAircon") && packageName.get().contains("zone10")) {
            Log.d(TAG, "Have been asked to replace current fragment with " + fragmentTag + ", but we are ZONE10E - doing nothing");
            return;
        }
        // Cleared here, so only the first replace after setupViews bypasses the same-tag check.
        fragmentStale = false;
        // Returning here leaves wifiName unchanged, so a later request for this tag is not treated
        // as a duplicate.
        if (stateSaved) {
            Log.d(TAG, "Trying to change a fragment after bundle saved has been called");
            return; // Avoid crash on canCommit()
        }

        Log.d(TAG, "Changing to : " + fragmentTag);
        // A fragment still held by the manager, such as one on the back stack, is reused;
        // otherwise one is created from the tag below.
        Fragment frag = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        // If fragment was removed entirely it will be null, so create a new one
        if (frag == null) {
            // An unknown tag reaches the default case, leaves frag null and changes nothing, not
            // even wifiName.
            switch (fragmentTag) {
                case "FragmentAircon":
                    frag = new com.renrilin.advantage.aircon.AirconFragment();
                    break;
                case "FragmentZones":
                    frag = new com.renrilin.advantage.aircon.ZonesFragment();
                    break;
                case "FragmentPrograms":
                    frag = new com.renrilin.advantage.aircon.ProgramsFragment();
                    break;
                case "FragmentLights":
                    frag = new com.renrilin.advantage.lights.LightsFragment();
                    break;
                case "FragmentLightsSummary":
                    frag = new com.renrilin.advantage.lights.LightsSummaryFragment();
                    break;
                case "FragmentAirconHelp":
                    frag = new com.renrilin.advantage.aircon.AirconHelp();
                    break;
                case "FragmentAirconsSetup":
                    frag = new com.renrilin.advantage.aircon.AirconSetupFragment();
                    break;
                case "FragmentZoneSetup":
                    frag = new com.renrilin.advantage.aircon.ZoneSetupFragment();
                    break;
                case "FragmentZoneRenameAndSetupSensor":
                    frag = new com.renrilin.advantage.aircon.ZoneSensorPairingFragment();
                    break;
                case "FragmentProgramSetTime":
                    frag = new com.renrilin.advantage.aircon.ProgramTimesFragment();
                    break;
                case "FragmentProgramSetDays":
                    frag = new com.renrilin.advantage.aircon.ProgramDaysFragment();
                    break;
                case "FragmentActivation":
                    frag = new ActivationFragment();
                    break;
                case "FragmentLoading":
                    frag = new FragmentLoading();
                    break;
                case "FragmentRenameSystem":
                    frag = new RenameSystemFragment();
                    break;
                case "FragmentRenameAircon":
                    frag = new com.renrilin.advantage.aircon.RenameAirconFragment();
                    break;
                case "FragmentInCompatible":
                    frag = new FragmentIncompatible();
                    break;
                case "FragmentAdvanced":
                    frag = new AdvancedInfoFragment();
                    break;
                case "FragmentLightsWizard":
                    frag = new com.renrilin.advantage.lights.LightsWizardFragment();
                    break;
                case "FragmentLightsSetup":
                    frag = new com.renrilin.advantage.lights.LightsSetupFragment();
                    break;
                case "FragmentLightsScenes":
                    frag = new com.renrilin.advantage.lights.SceneFragment();
                    break;
                case "FragmentLightsGroupsRename":
                    frag = new com.renrilin.advantage.lights.LightsGroupsFragment();
                    break;
                case "FragmentLightsRenameLight":
                    frag = new com.renrilin.advantage.lights.LightRenameFragment();
                    break;
                case "FragmentLightsHelp":
                    frag = new com.renrilin.advantage.lights.LightsHelpFragment();
                    break;
                case "FragmentMultipleSystems":
                    frag = new FragmentChooseSystem();
                    break;
                case "FragmentAA4Error":
                    frag = new NoTemperaturesFragment();
                    break;
                case "FragmentMultipleAircon":
                    frag = new com.renrilin.advantage.aircon.MultiAirconFragment();
                    break;
                case "FragmentStatusInfo":
                    frag = new StatusInfoFragment();
                    break;
                case "FragmentUpgradeInstructions":
                    frag = new WebFragment();
                    break;
                case "FragmentUpdateScreen":
                    frag = new UpgradeFragment();
                    break;
                case "FragmentLightsSceneSetTime":
                    frag = new com.renrilin.advantage.lights.LightsSceneEditFragment();
                    break;
                case "FragmentLightsAlarmSetTime":
                    frag = new com.renrilin.advantage.lights.LightsAlarmFragment();
                    break;
                case "FragmentPreloading":
                    frag = new LoadingFragment();
                    break;
                case "FragmentRemoteAccess":
                    frag = new RemoteAccessFragment();
                    break;
                case "FragmentUpdateWallScreen":
                    frag = new UpgradeTspFragment();
                    break;
                case "FragmentLightsSetLocation":
                    frag = new com.renrilin.advantage.lights.SetLocationFragment();
                    break;
                case "FragmentRemoteAccessLog":
                    frag = new RemoteAccessLogFragment();
                    break;
                case "FragmentGoogleHome":
                    frag = new GoogleHomePairFragment();
                    break;
                case "FragmentAdvancedSetup":
                    frag = new AdvancedSetupFragment();
                    break;
                default:
                    Log.d(TAG, "Trying to go to a fragment that doesn't exist yet - " + fragmentTag);
            }
        }

        if (frag != null) {
            // wifiName and the saved last screen are updated before the commit, since the header
            // tab selection and the back and swipe handlers read wifiName.
            wifiName.set(fragmentTag);
            AppPrefs.saveLastViewedFragment(this, fragmentTag);

            if (stateSaved) return; // Avoid crash on canCommit()

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The first argument 0 gives the incoming fragment no animation; only the outgoing one
            // uses the given transition, and 0 means none at all.
            if (transition != 0) {
                transaction.setCustomAnimations(0, transition);
            }
            transaction.replace(R.id.main_view, frag, fragmentTag);
            // Every switch adds a back-stack entry; setupViews pops them all inclusively when the
            // layout is rebuilt.
            transaction.addToBackStack((String) null);
            transaction.commit();
            // Runs the commit now rather than on a later loop pass, so the header lookup below and
            // any later findFragmentByTag see the new fragment.
            getSupportFragmentManager().executePendingTransactions();


            HeaderFragment h = (HeaderFragment) getSupportFragmentManager().findFragmentByTag("FragmentHeader");
            if (h != null) {
                h.selectTab(fragmentTag);
            } else {
                Log.d(TAG, "FragmentHeader is null in replaceFragment");
            }

            // Each shown screen is logged as a content view, typed as wall tablet or phone by the
            // service-device check.
            if (!stateSaved) {
                if (HardwareDetector.isAaServiceDevice(ActivityMain.this)) {
                    Answers.getInstance().logContentView(new ContentViewEvent()
                            .putContentName("Screen Name")
                            .putContentType("Tablet on Wall")
                            .putContentId(fragmentTag));
                } else {
                    Answers.getInstance().logContentView(new ContentViewEvent()
                            .putContentName("Screen Name")
                            .putContentType("Phone")
                            .putContentId(fragmentTag));
                }
            }


        }
    }

    /**
     * Carries the destination between scheduleFragmentChange and the handler run; because it is
     * static it holds no activity and looks the activity up at run time.
     */
    private static class FragmentSwitchTask implements Runnable {
        private String fragmentName;
        private int animation;

        /**
         * Overwrites any destination still pending, so the last configured one wins.
         */
        private void configure(String fragmentName, int animation) {
            this.fragmentName = fragmentName;
            this.animation = animation;
        }

        @Override
        public void run() {
            final ActivityMain activityMain = ActivityMain.requireActivityMain();
            if (activityMain != null) {
                activityMain.replaceFragment(fragmentName, animation);
            }
        }
    }

    /**
     * Ends the 100 ms window that scheduleFragmentChange opens, letting the next switch run at
     * once.
     */
    private static class ClearTransitionTask implements Runnable {
        @Override
        public void run() {
            final ActivityMain activityMain = ActivityMain.requireActivityMain();
            if (activityMain == null) {
                return;
            }
            activityMain.readyToSwitch = true;
        }
    }

    /**
     * Loads demo data chosen by the stored demo mode and routes to a first screen. For example,
     * mode 4 loads with arguments (true, false), sets hasAircons true and hasLights false, and
     * then goes to FragmentMultipleAircon if more than one aircon was loaded, otherwise to
     * FragmentZones for zone10 packages or FragmentAircon for the rest.
     */
    private void configureSystemType() {
        synchronized (MasterStore.class) {
            final MasterStore master = MasterStore.getInstance();
            switch (AppPrefs.getDemoModeState(this)) {
                case 0:
                    DemoSystemLoader.loadDemoSystem(this, false, false);
                    master.masterData.system.hasAircons = true;
                    master.masterData.system.hasLights = true;
                    break;
                case 1:
                    DemoSystemLoader.loadDemoSystem(this, false, false);
                    master.masterData.system.hasAircons = true;
                    master.masterData.system.hasLights = false;
                    break;
                case 2:
                    DemoSystemLoader.loadDemoSystem(this, false, false);
                    master.masterData.system.hasAircons = false;
                    master.masterData.system.hasLights = true;
                    break;
                case 3:
                    DemoSystemLoader.loadDemoSystem(this, true, false);
                    master.masterData.system.hasAircons = true;
                    master.masterData.system.hasLights = true;
                    break;
                case 4:
                    DemoSystemLoader.loadDemoSystem(this, true, false);
                    master.masterData.system.hasAircons = true;
                    master.masterData.system.hasLights = false;
                    break;
                case 5:
                    DemoSystemLoader.loadDemoSystem(this, false, true);
                    master.masterData.system.hasAircons = true;
                    master.masterData.system.hasLights = false;
                    break;
                case 6:
                    DemoSystemLoader.loadDemoZoneSystem(this, false);
                    master.masterData.system.hasAircons = true;
                    master.masterData.system.hasLights = false;
                    break;
                case 7:
                    DemoSystemLoader.loadDemoZoneSystem(this, true);
                    master.masterData.system.hasAircons = true;
                    master.masterData.system.hasLights = false;
                    break;
                // Any other mode loads nothing and routes by whatever flags and aircons
                // MasterStore already holds.
                default:
            }
            // Routing order: several aircons win over everything, a single aircon goes to the
            // aircon screen for this package, and a system with no aircons goes to lights.
            if (master.masterData.system.hasAircons && master.masterData.aircons.size() > 1) {
                navigateTo("FragmentMultipleAircon", 0);
            } else if (master.masterData.system.hasAircons) {
                if (ActivityMain.packageName.get().contains("zone10")) {
                    navigateTo("FragmentZones", 0);
                } else {
                    navigateTo("FragmentAircon", 0);
                }
            } else {
                navigateTo("FragmentLights", 0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Marks the activity as created before any early return below, so created is true even
        // when the Play Services check stops onCreate.
        super.onCreate(savedInstanceState);

        created.set(true);

        // Fabric is set up once per process; a recreated activity finds it initialised and skips
        // this.
        if (!Fabric.isInitialized()) {
            CrashlyticsCore core = new CrashlyticsCore.Builder().disabled(false).build();
            Fabric.with(this, new Crashlytics.Builder().core(core).build(), new Crashlytics(), new Crashlytics());
        }


        Log.d(TAG, "onCreate");

        // Without Play Services on a non-demo build, onCreate stops before the layout, activityRef
        // and every receiver are set up.
        if (!HardwareDetector.isDemoBuild(this)) {
            if (!PlayServicesChecker.checkPlayServices(this)) {
                return;
            }
        }

        EmojiCompat.init(new BundledEmojiCompatConfig(this));

        setContentView(R.layout.activity_main);
        packageName.set(this.getPackageName());
        // While stateSaved is still true, as it is from class load until onResumeFragments, this
        // call returns before committing.
        replaceFragment("FragmentLoading", 0);

        activityRef = new WeakReference<>(this);


        // if we are on an aaservice then kick off the firebase service

        if (HardwareDetector.isAaServiceDevice(this)) {
            // Only service devices that are neither config devices nor demo builds start the
            // Firebase service and get the data, light request, time tick and UART receivers.
            if (!HardwareDetector.isAaConfigDevice(this)) {
                if (!HardwareDetector.isDemoBuild(this)) {
                    Intent firebaseIntent = new Intent(this, FirebaseComms.class);
                    // On API 26 and later the service is started with startForegroundService,
                    // otherwise with startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(firebaseIntent);
                    } else {
                        startService(firebaseIntent);
                    }

                    // The UART and package receivers are registered only on API 26 and later;
                    // onDestroy unregisters them under the same check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        registerReceiver(uartReceiver, new IntentFilter("com.renrilin.advantage.MESSAGE_FROM_CB_SECURE"));
                        registerReceiver(uartOldReceiver, new IntentFilter("com.renrilin.advantage.MESSAGE_FROM_CB"));
                        registerReceiver(uartNoPermissionReceiver, new IntentFilter("com.renrilin.advantage.MESSAGE_TO_CB_NO_PERMISSION_BROADCAST"));

                        // PACKAGE_REPLACED broadcasts carry a package: data URI, so the filter
                        // needs the package scheme to match them.
                        IntentFilter packageIntentFilter = new IntentFilter("android.intent.action.PACKAGE_REPLACED");
                        packageIntentFilter.addDataScheme("package");
                        registerReceiver(packageUpgradeReceiver, packageIntentFilter);

                    }

                    // ACTION_TIME_TICK can only be received by a receiver registered at run time,
                    // as here.
                    registerReceiver(minuteTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));    //runs every minute

                    // dataReceiver is registered here for these devices; other devices register it
                    // in each onResumeFragments instead.
                    IntentFilter filter = new IntentFilter("com.renrilin.advantage.systemDataUpdate");
                    filter.addAction("com.renrilin.advantage.connectionIssue");
                    LocalBroadcastManager.getInstance(this).registerReceiver(dataReceiver, filter);
                    LocalBroadcastManager.getInstance(this).registerReceiver(lightRequestReceiver, new IntentFilter(LightRequestReceiver.ACTION));
                }
            }
        }

        if (HardwareDetector.isAaServiceDevice(this)) {
            if (!HardwareDetector.isAaConfigDevice(this)) {
                // Connectivity changes are watched on service devices that are not config devices,
                // demo builds included.
                registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }

        // Registered on every device, so a local closeApp broadcast finishes the activity from
        // anywhere in the app.
        IntentFilter filter = new IntentFilter("com.renrilin.advantage.closeApp");
        LocalBroadcastManager.getInstance(this).registerReceiver(closeAppReceiver, filter);
    }

    /**
     * Finishes the live activity, if any, when the closeApp local broadcast arrives.
     */
    private static class CloseAppReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final ActivityMain activityMain = ActivityMain.requireActivityMain();
            if (activityMain != null) {
                activityMain.finish();
            }
        }
    }


    /**
     * On any connectivity change, reads the current IP address and passes it to ConfigStore.
     */
    private static class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                String ipAddress = Messages.getIpAddress(true);
                ConfigStore.getInstance().updateIpAddress(context, ipAddress);
            }
        }
    }

    /**
     * Registered only on non-config, non-demo service devices. Once a minute it polls for data,
     * runs the stored scenes, alarms, timers and schedules, re-arms the ramping chain if any light
     * is ramping, applies settings and saves ConfigStore state.
     */
    private static class MinuteTickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "1 minute timer tick");

            final SettingsStore settingsStore = SettingsStore.getInstance();
            final ConfigStore configStore = ConfigStore.getInstance();
            final LightController controller = LightController.getInstance();

            // every minute send a request to the CB for its data

            settingsStore.sendRequest(context, configStore.getStatusRequest());
            // The second request is whatever status request the light controller builds after
            // refreshing.
            settingsStore.sendRequest(context, controller.refreshAndGetStatus(context));


            // In guiState 3 the full data request is skipped; every other state requests all data
            // each minute.
            if (MasterStore.guiState.get() != 3) {
                Messages.requestAllData(context);
            }

            // The four processors run in this order every tick, before ramping is checked, so
            // lights they start ramping are picked up in the same tick.
            configStore.processScenes(context);
            configStore.processAlarms(context);
            configStore.processTimers(context);
            configStore.processSchedules(context);

            // A chain still pending from an earlier tick is removed first, so one chain runs.
            if(configStore.hasRampingLights(context)) {
                final ActivityMain activityMain = ActivityMain.requireActivityMain();
                if(activityMain != null) {
                    // this ensures re-scheduling of ramping activity
                    activityMain.mainHandler.removeCallbacks(activityMain.rampingTask);
                    activityMain.mainHandler.postDelayed(activityMain.rampingTask, RampSettings.rampPeriod / RampSettings.rampSteps);
                }
            }

            // Settings are applied while holding the SettingsRepository class lock, the lock this
            // receiver uses around the repository.
            synchronized (SettingsRepository.class) {
                final SettingsRepository repo = SettingsRepository.getInstance(context);
                configStore.applySettings(context, repo);
            }
            // State is saved last, after every change made in this tick.
            configStore.saveState(context);
        }
    }

    /**
     * Reacts to new system data according to MasterStore.guiState, choosing a system or screen,
     * and then runs the activation and AA4 checks.
     */
    private static class DataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "DataReceiver onReceive");
            final ActivityMain activityMain = ActivityMain.requireActivityMain();
            if (activityMain == null) {
                return;
            }

            // Whenever isDataCurrent reports true the broadcast is ignored completely.
            if (ActivationChecker.isDataCurrent(context)) {
                return;
            }

            String action = intent.getAction();

            if (action == null) {
                Log.d(TAG, "Warning null intent.getAction");
                return;
            }

            switch (action) {
                case "com.renrilin.advantage.systemDataUpdate":
                    Log.v(TAG, "DataReceiver received systemDataUpdate");

                    // In state 2 the first local system, if present, is used and the state becomes
                    // 3; either way the method returns without the checks below.
                    if (MasterStore.guiState.get() == 2) {
                        synchronized (MasterStore.class) {
                            final MasterStore m = MasterStore.getInstance();

                            if (m.localSystems.getFirst() != null) {
                                MasterStore.guiState.set(3);
                                activityMain.useDevice(m.localSystems.getFirst());
                            }
                            return;
                        }

                    } else if (MasterStore.guiState.get() == 0) {
                        // In state 0 with more than one remote system the chooser is shown once;
                        // no return follows, so the activation and AA4 checks below still run.
                        final int numberOfRemoteSystem = RemoteSystemStore.getInstance(context).getSystemCount();

                        if (numberOfRemoteSystem > 1) {
                            if (!wifiName.get().equals("FragmentMultipleSystems")) {
                                Messages.showMainMessage(activityMain, "FragmentMultipleSystems", 0);
                            }
                        } else {
                            synchronized (MasterStore.class) {
                                final MasterStore m = MasterStore.getInstance();

                                // With at least one local system, Firebase is blocked, the state
                                // becomes 1 and the first local system is used.
                                if (m.localSystems.size() > 0) {
                                    final FirebaseComms firebaseComms = FirebaseComms.getInstance();
                                    if (firebaseComms != null) {
                                        firebaseComms.setBlocked(true);
                                    }
                                    MasterStore.guiState.set(1);
                                    activityMain.useDevice(m.localSystems.getFirst());
                                    return;
                                }

                                // With no local system, scanning is marked stopped, the state
                                // becomes 5 and either the update screen or the next start screen
                                // is shown.
                                LocalScanner.scanning.set(false);
                                MasterStore.guiState.set(5);
                                if (m.masterData.system.needsUpdate != null && m.masterData.system.needsUpdate == true) {
                                    Messages.showMainMessageWithExtra(activityMain,
                                            "FragmentUpdateWallScreen", 0, "app");
                                } else {
                                    activityMain.chooseNextFragment();
                                }
                                return;
                            }
                        }

                    } else if (MasterStore.guiState.get() == 4) {
                        // State 4 behaves like the no-local-system path of state 0, except that
                        // after chooseNextFragment it falls through to the checks below.
                        LocalScanner.scanning.set(false);
                        MasterStore.guiState.set(5);

                        synchronized (MasterStore.class) {
                            final MasterStore m = MasterStore.getInstance();

                            if (m.masterData.system.needsUpdate != null && m.masterData.system.needsUpdate == true) {
                                Messages.showMainMessageWithExtra(activityMain,
                                        "FragmentUpdateWallScreen", 0, "app");
                                return;
                            }
                        }

                        activityMain.chooseNextFragment();
                    }
                    // When checkActivation has sent the user to activation, the AA4 screen is not
                    // shown.
                    if (activityMain.checkActivation()) {
                        return;
                    }

                    // The AA4 screen is shown once, on the first update carrying that error code.
                    if (AirconHelper.getAirconErrorCode().equals("AA4") && !aa4ErrorShown.get()) {
                        Log.d(TAG, "dataSystemData changed - AA4 error");
                        activityMain.navigateTo("FragmentAA4Error", 0);
                        aa4ErrorShown.set(true);
                    }
                    break;

                case "com.renrilin.advantage.connectionIssue":
                    // Only logged, and only outside state 0.
                    if (MasterStore.guiState.get() != 0) {
                        Log.d(TAG, "connectionIssue received");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!stateSaved) {
            // setupViews marks the fragments stale, so the reload below is not skipped as a
            // request for the current tag.
            setupViews();
        }
        // Forcing false makes the reload wait 100 ms, for example, so it runs after the header
        // transaction of setupViews.
        readyToSwitch = false;

        navigateTo(wifiName.get(), 0);    //reload the current fragment with the new layout

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Request code 200 is only logged; other codes are ignored.
        if (requestCode == 200) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Can log to disk");
            } else {
                Log.d(TAG, "Cannot log to disk");
            }
        }
    }

    /**
     * Inflates the layout again, so views from the previous layout are dropped, then wires the
     * swipe listener and the upgrade button.
     */
    private void setupViews() {
        EmojiCompat.init(new BundledEmojiCompatConfig(this));
        setContentView(R.layout.activity_main);

        SwipeView swipeView = findViewById(R.id.swipe_view);
        swipeView.setPageChangeListener(swipeHandler);

        FragmentManager manager = this.getSupportFragmentManager();
        if (manager != null && !stateSaved) {
            // Empties the whole back stack, which detaches the old screen fragment; fragmentStale
            // then forces the next switch to redraw even the same tag.
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            HeaderFragment headerFragment = new HeaderFragment();
            manager.beginTransaction().replace(R.id.header, headerFragment, "FragmentHeader").commit();
            manager.executePendingTransactions();
            fragmentStale = true;
        }

        findViewById(R.id.upgrade_aaservice).setOnClickListener(this);
    }

    /**
     * After this, fragment commits would fail, so stateSaved stops them until onResumeFragments.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }


    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        Log.d(TAG, "onResumeFragments");

        // Without Play Services on a non-demo build nothing is reset, and stateSaved stays true so
        // no screen change is committed.
        if (!HardwareDetector.isDemoBuild(this)) {
            if (!PlayServicesChecker.checkPlayServices(this)) {
                return;
            }
        }

        // Cleared before the steps below so setupViews and replaceFragment can commit.
        stateSaved = false;

        // Devices that are not service devices drop all held system data on every resume, so a
        // system is found afresh.
        if (!HardwareDetector.isAaServiceDevice(this)) {
            synchronized (MasterStore.class) {
                final MasterStore m = MasterStore.getInstance();
                m.masterData.clear();
                m.broadcastSent = false;
            }
        }

        // Service, config and tablet devices follow the sensor; everything else is held in sensor
        // portrait.
        if (HardwareDetector.isAaServiceDevice(this) || HardwareDetector.isAaConfigDevice(this)
                || getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            // phones stay in portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        MasterStore.delayingUpdate.set(false);
        sendBroadcast(hideUiIntent);

        // Service devices start in guiState 2 and ask for data now; others start in state 0 and
        // listen for data broadcasts, which onPause stops listening for again.
        if (HardwareDetector.isAaServiceDevice(this)) {
            MasterStore.guiState.set(2);
            Messages.requestAllData(this);
            Messages.sendMessage(this, "setAllZoneSensorData", "");

        } else {
            IntentFilter filter = new IntentFilter("com.renrilin.advantage.systemDataUpdate");
            filter.addAction("com.renrilin.advantage.connectionIssue");
            LocalBroadcastManager.getInstance(this).registerReceiver(dataReceiver, filter);
            MasterStore.guiState.set(0);
        }

        // Any chain left from the previous resume is cancelled before a new task is posted, so
        // only one ramping chain runs.
        if(rampingTask != null) {
            mainHandler.removeCallbacks(rampingTask);
        }
        rampingTask = new LightsRampingTask();
        mainHandler.postDelayed(rampingTask, RampSettings.rampPeriod / RampSettings.rampSteps);

        // The TCP client is used only on non-config, non-demo service devices.
        if (HardwareDetector.isAaServiceDevice(this)) {
            if (!HardwareDetector.isAaConfigDevice(this)) {
                if (!HardwareDetector.isDemoBuild(this)) {
                    connectLocalClient();
                }
            }
        }

        setupViews();


        AppVersionChecker appVersionChecker = AppVersionChecker.getInstance(this);
        // Re-enables the version checker on every resume.
        appVersionChecker.disabled.set(false);

        // The preloading screen is shown only on a non-config, non-demo myair5 service device
        // whose one-time flag is not yet 2; any other case goes straight to the start screen.
        if (HardwareDetector.isAaConfigDevice(this)
                || HardwareDetector.isDemoBuild(this)
                || !HardwareDetector.isAaServiceDevice(this)
                || AppPrefs.getOneTimeShowPreLoadingScreen(this) == 2
                || !packageName.get().contains("myair5")) {
            chooseStartScreen();
        } else {
            navigateTo("FragmentPreloading", 0);
        }
    }

    @Override
    public void onFinished() {
        AppPrefs.setOneTimeShowPreLoadingScreen(this, 2);
        chooseStartScreen();
    }

    /**
     * Demo builds load demo data and return. Other devices show a loading or system-chooser
     * screen, then service devices try a cached system, and if none is found StartupTask is posted
     * to search.
     */
    private void chooseStartScreen() {
        if (HardwareDetector.isDemoBuild(this)) {
            configureSystemType();
            return;
        }

        // The chooser is shown only on phones that know more than one remote system.
        if (HardwareDetector.isAaServiceDevice(this) || RemoteSystemStore.getInstance(this).getSystemCount() <= 1) {
            replaceFragment("FragmentLoading", 0);
        } else {
            replaceFragment("FragmentMultipleSystems", 0);
        }

        if (HardwareDetector.isAaServiceDevice(this)) {
            // A cached system goes straight to useDevice, followed by the activation check, with
            // no search.
            if (tryUseCachedSystem()) {
                checkActivation();
                return;
            }
        }

        mainHandler.post(startupTask);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        // Phones stop listening for data and stop the Firebase service whenever they leave the
        // foreground; service devices keep both until onDestroy.
        if (!HardwareDetector.isAaServiceDevice(this)) {
            if (!HardwareDetector.isDemoBuild(this)) {
                try {
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(dataReceiver);
                } catch (IllegalArgumentException ile) {
                    CommonFuncs.logException(ile);
                }

                Intent firebaseIntent = new Intent(this, FirebaseComms.class);
                stopService(firebaseIntent);
            }
        }

        // Set before the scans stop and tasks are removed, so a task running during teardown sees
        // it and commits nothing.
        stateSaved = true;
        stopAll();
        stopLocalScanAndSystemScan();
        stopSystemScan();
        LocalScanner.scanning.set(false);
        // The ramping task is not removed here, so ramping steps keep running while paused.
        mainHandler.removeCallbacks(fragmentSwitchTask);
        mainHandler.removeCallbacks(clearTransitionTask);
        mainHandler.removeCallbacks(startupTask);
        mainHandler.removeCallbacks(chooseDevicesTask);

        mainHandler.removeCallbacks(localScanner);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        stateSaved = true;
        if (HardwareDetector.isAaServiceDevice(this)) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(dataReceiver);
            } catch (IllegalArgumentException ile) {
                CommonFuncs.logException(ile);
            }
            LocalBroadcastManager.getInstance(this).unregisterReceiver(lightRequestReceiver);
        }
        unregisterNetworkReceiver();
        activityRef = null;
        Intent firebaseIntent = new Intent(this, FirebaseComms.class);
        stopService(firebaseIntent);
        if (localClient != null) {
            localClient.close();
            localClient = null;
        }

        // Each receiver is unregistered separately and IllegalArgumentException, thrown when it
        // was never registered, is logged, so one unregistered receiver does not stop the rest.
        try {
            unregisterReceiver(minuteTickReceiver);
        } catch (IllegalArgumentException ile) {
            CommonFuncs.logException(ile);
        }

        try {
            unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException ile) {
            CommonFuncs.logException(ile);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                unregisterReceiver(uartReceiver);
            } catch (IllegalArgumentException ile) {
                CommonFuncs.logException(ile);
            }

            try {
                unregisterReceiver(uartOldReceiver);
            } catch (IllegalArgumentException ile) {
                CommonFuncs.logException(ile);
            }

            try {
                unregisterReceiver(uartNoPermissionReceiver);
            } catch (IllegalArgumentException ile) {
                CommonFuncs.logException(ile);
            }

            try {
                unregisterReceiver(packageUpgradeReceiver);
            } catch (IllegalArgumentException ile) {
                CommonFuncs.logException(ile);
            }

        }

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(closeAppReceiver);
        } catch (IllegalArgumentException ile) {
            CommonFuncs.logException(ile);
        }

        if (HardwareDetector.isAaServiceDevice(this)) {
            SystemBackup.getInstance(this).stop(this);
        }

        created.set(false);

        // Drops every pending post on this handler, ramping steps and the device chooser included.
        mainHandler.removeCallbacksAndMessages(null);

    }

    /**
     * Uses a known system without scanning, once SystemBackup's hold-off time has passed. Data
     * already broadcast wins; otherwise exactly one local system is used. Returns true when a
     * system was handed to useDevice and false otherwise, for example when there are two local
     * systems.
     */
    private boolean tryUseCachedSystem() {

        if (SystemBackup.holdOffUntil.get() < System.currentTimeMillis()) {
            synchronized (MasterStore.class) {
                final MasterStore masterStore = MasterStore.getInstance();

                if (masterStore.broadcastSent) {
                    useDevice(masterStore.masterData);

                    if (!HardwareDetector.isAaServiceDevice(this)) {
                        startLocalScan();
                    }

                    return true;
                } else if (masterStore.localSystems.size() == 1) {
                    useDevice(masterStore.localSystems.getFirst());
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        switch (wifiName.get()) {
            case "FragmentLightsSummary":
            case "FragmentAircon":
                goHome();
                break;
            case "FragmentZones":
                navigateTo("FragmentAircon", R.anim.slide_out_right);
                break;
            case "FragmentPrograms":
                navigateTo("FragmentZones", R.anim.slide_out_right);
                break;
            case "FragmentProgramSetTime":
                navigateTo("FragmentPrograms", 0);
                break;
            case "FragmentProgramSetDays":
                navigateTo("FragmentProgramSetTime", 0);
                break;
            case "FragmentZoneSetup":
                navigateTo("FragmentAirconsSetup", 0);
                break;
            case "FragmentZoneRenameAndSetupSensor":
                navigateTo("FragmentZoneSetup", 0);
                break;
            case "FragmentAirconsSetup":
                // With a single aircon, back from setup goes to programs; any other count goes to
                // zones.
                synchronized (MasterStore.class) {
                    final MasterStore master = MasterStore.getInstance();
                    if (master.masterData.system.noOfAircons == 1) {
                        navigateTo("FragmentPrograms", R.anim.slide_out_right);
                    } else {
                        navigateTo("FragmentZones", R.anim.slide_out_right);
                    }
                }
                break;
            case "FragmentRenameAircon":
                navigateTo("FragmentAirconsSetup", 0);
                break;
            case "FragmentLights":
                navigateTo("FragmentLightsSummary", R.anim.slide_out_right);
                break;
            case "FragmentLightsScenes":
                navigateTo("FragmentLights", R.anim.slide_out_right);
                break;
            case "FragmentLightsSetup":
                navigateTo("FragmentLightsScenes", R.anim.slide_out_right);
                break;
            case "FragmentAdvanced":
            case "FragmentRenameSystem":
                // The setup subscreens return to whichever setup screen was stored, lights or
                // aircon.
                if (AppPrefs.getSetupFragment().contains("FragmentLights")) {
                    navigateTo("FragmentLightsSetup", 0);
                } else {
                    navigateTo("FragmentAirconsSetup", 0);
                }
                break;
            case "FragmentLightsGroupsRename":
            case "FragmentLightsRenameLight":
            case "FragmentLightsWizard":
                navigateTo("FragmentLightsSetup", R.anim.slide_out_right);
                break;
            default:
                Log.d(TAG, "Back pressed for unknown fragment - " + wifiName);
                break;
        }
    }

    /**
     * Loads the chosen system into MasterStore, sends any start-up aircon commands, checks that
     * the system fits this app and then picks a screen. It returns early for an unsupported app
     * version, the preloading screen, an unknown system type or an incompatible package.
     */
    public void useDevice(final AirSystem airSystem) {

        // Cancels the 30-second chooser so it cannot pick a second system after this one.
        mainHandler.removeCallbacks(chooseDevicesTask);  // this prevents the chooseDevicesTask from running

        Log.d(TAG, "useDevice called");

        synchronized (MasterStore.class) {
            final MasterStore masterStore = MasterStore.getInstance();

            AppVersionChecker appVersionChecker = AppVersionChecker.getInstance(this);

            // Only myair5 packages stop here when the system does not support this app version.
            if (!appVersionChecker.isMyAppVersionSupported(this, airSystem) && packageName.get().contains("myair5")) {
                Messages.showMainMessageWithExtra(this, "FragmentUpdateWallScreen", 0, "json");
                return;
            }

            // The system is backed up once, on the first use since the backup flag was cleared.
            if (!AppPrefs.hasBackupRun(this)) {
                SystemBackup.getInstance(this).backup(this, airSystem);
            }

            Log.d(TAG, "updateLocalStoreAndBroadcast in useDevice");
            masterStore.applyMasterData(this, airSystem, false);

            AirconHelper.ensureSelectedAircon();

            if (airSystem.aircons.size() > 0) {
                final AirconData firstAircon = airSystem.aircons.get(airSystem.aircons.firstKey());
                if (firstAircon != null && firstAircon.info.uid != null) {
                    // zone10 packages always send the first aircon cool mode, and fresh air off
                    // when it was on.
                    if (packageName.get().contains("zone10")) {
                        AirconData data = new AirconData(firstAircon.info.uid);
                        data.info.mode = AcMode.cool;
                        if (firstAircon.info.freshAirStatus != AirconData.FreshAirState.none) {
                            data.info.freshAirStatus = AirconData.FreshAirState.none;
                        }
                        masterStore.sendAircon(this, data);
                    }

                    // An aircon that needs turning on gets a command with only its uid and state
                    // set.
                    if (AirconHelper.needsTurningOn(firstAircon)) {
                        final AirconData airconData = new AirconData(firstAircon.info.uid);
                        airconData.info.state = ToggleState.on;
                        masterStore.sendAircon(this, airconData);
                    }
                }
            }

            // While preloading shows, the data is loaded but no screen is changed; onFinished
            // picks the screen later.
            if (wifiName.get().equals("FragmentPreloading")) {
                Log.d(TAG, "Showing FRAGMENT_TAG_PRELOADING, do not go in now");
                return;
            }

            if (masterStore.getSystemType() == null) {
                Log.d(TAG, "null aircon type in useDevice!!!");
                return;
            }

            // Each package accepts only its own system type; for example a zone10 package given a
            // MyAir5 system shows the incompatible screen.
            if (packageName.get().contains("ezone") && !masterStore.getSystemType().contains("e-zone")) {
                navigateTo("FragmentInCompatible", 0);
                return;
            }

            if (packageName.get().contains("zone10") && !masterStore.getSystemType().contains("zone10")) {
                navigateTo("FragmentInCompatible", 0);
                return;
            }

            if (packageName.get().contains("myair4") && !masterStore.getSystemType().contains("MyAir4")) {
                navigateTo("FragmentInCompatible", 0);
                return;

            }

            if (packageName.get().contains("myair5") && !masterStore.getSystemType().contains("MyAir5")) {
                navigateTo("FragmentInCompatible", 0);
                return;
            }
        }

        // Service devices with data that is not current go to guiState 3; every other case goes to
        // 1.
        if (HardwareDetector.isAaServiceDevice(this) && !ActivationChecker.isDataCurrent(this)) {
            Log.d(TAG, "Old tracking data here");
            MasterStore.guiState.set(3);
        } else {
            MasterStore.guiState.set(1);
        }

        sendBroadcast(hideUiIntent);
        checkActivation();

        // The found-systems list is emptied once one system is in use, so later lookups start from
        // an empty list.
        synchronized (MasterStore.class) {
            MasterStore.getInstance().localSystems.clear();
        }

        // Demo mode stops here, with no scanning or update checks.
        if (Messages.isDemo()) {
            return;
        }

        // Phones stop the local search and start watching the chosen system.
        if (!HardwareDetector.isAaServiceDevice(this)) {
            stopLocalScan();
            startSystemScan(this);
        }

        // On non-config service devices an available app update is shown before any normal screen.
        if (HardwareDetector.isAaServiceDevice(this)) {
            final AppVersionChecker appVersionChecker = AppVersionChecker.getInstance(this);

            if (appVersionChecker.isAppAvailable(this) && !HardwareDetector.isAaConfigDevice(this) && !wifiName.get().equals("FragmentPreloading")) {
                Messages.showMainMessage(this, "FragmentUpdateScreen", 0);
                return;
            }
        } else {
            synchronized (MasterStore.class) {
                final MasterStore m = MasterStore.getInstance();
                if (m.masterData.system.needsUpdate != null && m.masterData.system.needsUpdate == true) {
                    Messages.showMainMessageWithExtra(this, "FragmentUpdateWallScreen", 0, "app");
                    return;
                }
            }
        }

        chooseNextFragment();
    }

    /**
     * Picks the first screen from stored preferences and the aircon type. Start-in-setup flags win
     * first, then type fixes for the stored start screen, and otherwise the stored screen is shown
     * as is.
     */
    void chooseNextFragment() {
        final String fragmentForStartUp = AppPrefs.getStartFragment(this);

        synchronized (MasterStore.class) {
            final MasterStore m = MasterStore.getInstance();

            // Starting in aircon setup also restores the last opened aircon, if one was stored.
            if (AppPrefs.isAppStartWithAircon(this)) {
                final String lastOpenedAircon = AppPrefs.getLastAirconKey(this);
                if ((lastOpenedAircon != null) && !lastOpenedAircon.isEmpty()) {
                    m.setCurrentAirconKey(lastOpenedAircon);
                }
                navigateTo("FragmentAirconsSetup", 0);
                return;
            }
            if (AppPrefs.isAppStartWithLights(this)) {
                navigateTo("FragmentLightsSetup", 0);
                return;
            }
            // A MYAIR_PLUS system without supported zones cannot open a single-aircon screen and
            // goes to the multi-aircon screen instead.
            if ((fragmentForStartUp.equals("FragmentAircon")
                    || fragmentForStartUp.equals("FragmentZones")
                    || fragmentForStartUp.equals("FragmentPrograms")
                    || fragmentForStartUp.equals("FragmentProgramSetTime"))
                    && (m.getMyAirType() == MasterStore.MyAirType.MYAIR_PLUS) && !Messages.isSupportedZone()) {
                navigateTo("FragmentMultipleAircon", 0);
                return;
            }
            if (fragmentForStartUp.equals("FragmentMultipleAircon") && (m.getMyAirType() == MasterStore.MyAirType.SINGLE_MYAIR)) {
                navigateTo("FragmentAircon", 0);
                return;
            }
        }

        // The program time screen is never a start screen; programs is shown instead.
        if (fragmentForStartUp.equals("FragmentProgramSetTime")) {
            navigateTo("FragmentPrograms", 0);
        } else if (fragmentForStartUp.equals("FragmentMultipleAircon") && (Messages.isSupportedZone())) {
            navigateTo("FragmentAircon", 0);
        } else {
            Messages.showMainMessage(this, fragmentForStartUp, 0);
        }
    }


    public void closeAppClick(View v) {
        goHome();
    }

    public void goHome() {
        // Shows the home screen in a new task; the activity is left running.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    /**
     * setIntent makes later getIntent calls return the newest intent, not the one that created the
     * activity. An intent that names a screen (ActivityAA4Dialog's OK) shows that screen.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        Log.d(TAG, "onNewIntent");
        if (newIntent != null) setIntent(newIntent);
        String screen = newIntent == null ? null : newIntent.getStringExtra("com.renrilin.advantage.FRAGMENT_NAME");
        if (screen != null) navigateTo(screen, 0);
    }


    /**
     * Sends the user to the activation screen when the code has expired, and away from it when
     * there is no code. It returns true only on a service device, away from activation, with an
     * expired code; every other case returns false, even when it also navigates to activation.
     */
    private boolean checkActivation() {
        if (HardwareDetector.isAaServiceDevice(this) && !wifiName.get().equals("FragmentActivation")) {
            if (AirconHelper.getActivationCodeStatus() == AirconData.AirconStatus.expired) {
                Log.d(TAG, "Activation code changed");
                if (!wifiName.get().equals("FragmentActivation")) {
                    navigateTo("FragmentActivation", 0);
                }
                return true;
            }
        } else {
            // On other devices, or on the activation screen itself, a missing code leads back to
            // aircon setup.
            if (wifiName.get().equals("FragmentActivation") && AirconHelper.getActivationCodeStatus() == AirconData.AirconStatus.noCode) {
                navigateTo("FragmentAirconsSetup", 0);
            }
        }
        // Any expired code outside the activation screen leads to it, whatever the device.
        if (AirconHelper.getActivationCodeStatus().equals(AirconData.AirconStatus.expired) && !wifiName.get().equals("FragmentActivation")) {
            navigateTo("FragmentActivation", 0);
        }
        return false;
    }


    // local tcp client

    private void connectLocalClient() {
        // Creates the client once for port 2025 and keeps it until onDestroy closes it.
        if (localClient == null) {
            localClient = new TcpClient(this, 2025);
        }

        if (!clientStarted) {
            try {
                localClient.connect(3000, true);
                clientStarted = true;
            } catch (IOException io) {
                clientStarted = false;
                Messages.logNonFatal(io);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.upgrade_aaservice) {
            final AppVersionChecker appVersionChecker = AppVersionChecker.getInstance(this);
            if (HardwareDetector.isAaServiceDevice(this)) {
                if (new ServiceUpdateChecker().isUpdateRequired(this)) {
                    navigateToWithMessage("FragmentUpgradeInstructions", 0, "update4");
                } else if (appVersionChecker.isAppAvailable(this)) {
                    navigateToWithMessage("FragmentUpgradeInstructions", 0, "update3");
                }
            } else if (AppVersionChecker.isPlayStoreAvailable(this)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } else {
                navigateToWithMessage("FragmentUpgradeInstructions", 0, "update3");
            }
        }
    }

    /**
     * Maps left and right swipes on the current tag to neighbouring screens; all swipes go through
     * navigateTo, so they collapse with other pending switches.
     */
    private static class SwipeHandler implements SwipeView.PageChangeListener {

        @Override
        public void onNextPage() {
            final ActivityMain activityMain = ActivityMain.requireActivityMain();

            if (activityMain == null) {
                return;
            }

            switch (BaseScanActivity.wifiName.get()) {
                case "FragmentAircon":
                    activityMain.navigateTo("FragmentAirconsSetup", R.anim.slide_out_right);
                    break;
                case "FragmentZones":
                    synchronized (MasterStore.class) {
                        final MasterStore master = MasterStore.getInstance();
                        String aircon = master.getSystemType();
                        if (aircon != null && aircon.equals("zone10e")) {
                            activityMain.navigateTo("FragmentAirconsSetup", R.anim.slide_out_right);
                        } else {
                            activityMain.navigateTo("FragmentAircon", R.anim.slide_out_right);
                        }
                    }
                    break;
                case "FragmentPrograms":
                    synchronized (MasterStore.class) {
                        final MasterStore master = MasterStore.getInstance();
                        // On programs, a forward swipe moves only with exactly one aircon; any
                        // other count stays put.
                        if (master.masterData.system.noOfAircons == 1) {
                            activityMain.navigateTo("FragmentZones", R.anim.slide_out_right);
                        }
                    }
                    break;
                case "FragmentAirconsSetup":
                    synchronized (MasterStore.class) {
                        final MasterStore master = MasterStore.getInstance();
                        if (master.masterData.system.noOfAircons > 1) {
                            activityMain.navigateTo("FragmentZones", R.anim.slide_out_right);
                        } else {
                            activityMain.navigateTo("FragmentPrograms", R.anim.slide_out_right);
                        }
                    }
                    break;
                case "FragmentLightsSummary":
                    activityMain.navigateTo("FragmentLightsSetup", R.anim.slide_out_right);
                    break;
                case "FragmentLights":
                    activityMain.navigateTo("FragmentLightsSummary", R.anim.slide_out_right);
                    break;
                case "FragmentLightsScenes":
                    activityMain.navigateTo("FragmentLights", R.anim.slide_out_right);
                    break;
                case "FragmentLightsSetup":
                    activityMain.navigateTo("FragmentLightsScenes", R.anim.slide_out_right);
                    break;
                default:
                    handleDefaultSwipe(activityMain);
                    break;
            }
        }


        @Override
        public void onPreviousPage() {
            final ActivityMain activityMain = ActivityMain.requireActivityMain();

            if (activityMain == null) {
                return;
            }

            switch (BaseScanActivity.wifiName.get()) {
                case "FragmentAircon":
                    activityMain.navigateTo("FragmentZones", R.anim.slide_out_left);
                    break;
                case "FragmentZones":
                    synchronized (MasterStore.class) {
                        final MasterStore master = MasterStore.getInstance();
                        if (master.masterData.system.noOfAircons > 1) {
                            activityMain.navigateTo("FragmentAirconsSetup", R.anim.slide_out_left);
                        } else {
                            activityMain.navigateTo("FragmentPrograms", R.anim.slide_out_left);
                        }
                    }

                    break;
                case "FragmentPrograms":
                    synchronized (MasterStore.class) {
                        final MasterStore master = MasterStore.getInstance();
                        // On programs, a backward swipe moves only with exactly one aircon.
                        if (master.masterData.system.noOfAircons == 1) {
                            activityMain.navigateTo("FragmentAirconsSetup", R.anim.slide_out_left);
                        }
                    }
                    break;
                case "FragmentAirconsSetup":
                    synchronized (MasterStore.class) {
                        final MasterStore master = MasterStore.getInstance();
                        String aircon = master.getSystemType();
                        if (aircon != null && aircon.equals("zone10e")) {
                            activityMain.navigateTo("FragmentZones", R.anim.slide_out_left);
                        } else {
                            activityMain.navigateTo("FragmentAircon", R.anim.slide_out_left);
                        }
                    }
                    break;
                case "FragmentLightsSummary":
                    activityMain.navigateTo("FragmentLights", R.anim.slide_out_left);
                    break;
                case "FragmentLights":
                    activityMain.navigateTo("FragmentLightsScenes", R.anim.slide_out_left);
                    break;
                case "FragmentLightsScenes":
                    activityMain.navigateTo("FragmentLightsSetup", R.anim.slide_out_left);
                    break;
                case "FragmentLightsSetup":
                    activityMain.navigateTo("FragmentLightsSummary", R.anim.slide_out_left);
                    break;
                default:
                    handleDefaultSwipe(activityMain);
                    break;
            }
        }

        /**
         * Setup subscreens return to the stored setup screen in either swipe direction; renaming a
         * light returns to the wizard.
         */
        private void handleDefaultSwipe(ActivityMain activityMain) {
            switch (BaseScanActivity.wifiName.get()) {
                case "FragmentLightsRenameLight":
                    activityMain.navigateTo("FragmentLightsWizard", R.anim.slide_out_right);
                    break;
                case "FragmentLightsWizard":
                case "FragmentLightsGroupsRename":
                case "FragmentRenameSystem":
                case "FragmentZoneSetup":
                case "FragmentAdvanced":
                case "FragmentRenameAircon":
                    activityMain.navigateTo(AppPrefs.getSetupFragment(), R.anim.slide_out_right);
                    break;
                default:
                    Log.d(TAG, "Don't know how to swipe " + BaseScanActivity.wifiName.get());
                    break;
            }
        }

    }

    /**
     * Starts the search for a system: starts Firebase on phones or requests data on service
     * devices, starts the local scan, and then either uses a cached system or arms
     * ChooseDevicesTask for 30 seconds later.
     */
    private static class StartupTask implements Runnable {
        @Override
        public void run() {
            final ActivityMain activityMain = ActivityMain.requireActivityMain();
            if (activityMain == null) {
                return;
            }

            activityMain.sendBroadcast(hideUiIntent);

            // Phones that are not config devices start the Firebase service here.
            if (!HardwareDetector.isAaServiceDevice(activityMain)) {
                if (!HardwareDetector.isAaConfigDevice(activityMain)) {
                    Intent firebaseIntent = new Intent(activityMain, FirebaseComms.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activityMain.startForegroundService(firebaseIntent);
                    } else {
                        activityMain.startService(firebaseIntent);
                    }
                }
            } else {
                // Service devices ask for all data and for the same two status requests the minute
                // tick sends.
                Messages.requestAllData(activityMain);

                final SettingsStore settingsStore = SettingsStore.getInstance();
                final ConfigStore configStore = ConfigStore.getInstance();
                final LightController controller = LightController.getInstance();

                settingsStore.sendRequest(activityMain, configStore.getStatusRequest());
                settingsStore.sendRequest(activityMain, controller.refreshAndGetStatus(activityMain));
            }

            activityMain.startLocalScan();

            // go searching for controllers using http

            if (HardwareDetector.isAaServiceDevice(activityMain)) {
                // A cached system on a service device ends the startup here, without arming the
                // chooser.
                if (activityMain.tryUseCachedSystem()) {
                    return;
                }
            } else {
                Log.d(TAG, "Searching for http clients");
                // Phones refresh network info, reset the scanning flag and run the HTTP scan on
                // its own thread, off the main thread.
                BaseScanActivity.updateNetworkInfo(activityMain);
                LocalScanner.scanning.set(false);
                new Thread(activityMain.localScanner).start();
            }

            // if no controllers are found this task will run after 30 seconds
            activityMain.mainHandler.removeCallbacks(activityMain.chooseDevicesTask);  //remove it, then set it to run in 30 seconds
            // If useDevice runs first, it removes this post.
            activityMain.mainHandler.postDelayed(activityMain.chooseDevicesTask, 30000);
        }
    }

    /**
     * Runs every 30 seconds until a system is chosen. It stops for good on a blocked state, the
     * system chooser, guiState 5, or a mix of systems that is not exactly one local and one
     * remote.
     */
    private static class ChooseDevicesTask implements Runnable {
        @Override
        public void run() {
            final ActivityMain activityMain = ActivityMain.requireActivityMain();
            if (activityMain == null) {
                return;
            }

            // Removes any other pending post of itself, so each run leaves at most the one post it
            // adds.
            activityMain.mainHandler.removeCallbacks(activityMain.chooseDevicesTask);

            // While the activity is paused or saved it stops without rescheduling; the next
            // onResumeFragments starts over.
            if (stateSaved) {
                return;
            }

            // Service devices ask for data again and use a cached system if one is ready.
            if (HardwareDetector.isAaServiceDevice(activityMain)) {
                Messages.requestAllData(activityMain);
                if (activityMain.tryUseCachedSystem()) {
                    return;
                }
            } else {
                // Phones without a connection check again 30 seconds later.
                if (!connected) {
                    activityMain.mainHandler.postDelayed(activityMain.chooseDevicesTask, 30000);
                    return;
                }
            }

            // The user is choosing a system, so automatic choosing stops.
            if (BaseScanActivity.wifiName.get().equals("FragmentMultipleSystems")) {
                return;
            }

            // The status screen delays choosing; it is checked again 30 seconds later.
            if (BaseScanActivity.wifiName.get().equals("FragmentStatusInfo")) {
                activityMain.mainHandler.postDelayed(activityMain.chooseDevicesTask, 30000);
                return;
            }

            if (MasterStore.guiState.get() == 5) {
                return;    //if we are in the choose next fragment state we dont want to do anything - exit now
            }

            int numberOfLocalSystems;
            int numberOfRemoteSystems;

            synchronized (MasterStore.class) {
                numberOfLocalSystems = MasterStore.getInstance().localSystems.size();

            }


            numberOfRemoteSystems = RemoteSystemStore.getInstance(activityMain).getSystemCount();

            Log.d(TAG, "Choose Devices - number of systems " + numberOfLocalSystems);

            // With no local system it retries in 30 seconds. With one local and one remote system
            // that system is used. Any other mix, such as two local systems, ends the chain with
            // no further post.
            if (numberOfLocalSystems == 0) {
                if (LocalScanner.scanning.get()) {
                    Log.d(TAG, "Choose Devices - Still looking for local systems");
                }
                activityMain.mainHandler.postDelayed(activityMain.chooseDevicesTask, 30000); //reset this

            } else if (numberOfLocalSystems == 1 && numberOfRemoteSystems == 1) {

                synchronized (MasterStore.class) {
                    activityMain.useDevice(MasterStore.getInstance().localSystems.getFirst());    //use it if there is one in the system controller array
                }
            }
        }
    }
}
