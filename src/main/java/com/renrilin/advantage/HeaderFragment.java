/*
 * Draws the app's shared header and keeps its tabs, toggles, logos, upgrade bar and snack bar in
 * step with the fragment currently shown. Clicks on tabs and toggles go through onClick to
 * Messages.showMainMessage with a fragment name and a slide animation. onResume registers a local
 * receiver and calls selectTab, which calls updateHeaderVisibility; that method reads the
 * MasterStore system flags and aircon count under a lock on MasterStore.class to choose which tabs
 * and header variant show. onPause unregisters the receiver and cancels any pending snack bar
 * hide. In demo builds, long presses on the logo or tabs step through demo system states and then
 * refresh the header.
 */
package com.renrilin.advantage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renrilin.advantage.mode.ActivationChecker;
import com.renrilin.advantage.aircon.AirconHelper;
import com.renrilin.advantage.aircon.ProgramsFragment;
import com.renrilin.advantage.data.AirconData;
import com.renrilin.advantage.data.LightScene;
import com.renrilin.advantage.lights.DemoSystemLoader;
import com.renrilin.advantage.lights.LightController;
import com.renrilin.advantage.myair4.R;
import com.renrilin.advantage.model.MasterStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

/**
 * A fragment containing the common header for the application
 *
 */
public class HeaderFragment extends BaseAirFragment 
    implements View.OnClickListener, View.OnLongClickListener
{
    /**
     * Log tag used by the receiver's null-action warning and by the demo-state change in
     * onLongClick.
     */
    private final static String TAG = "HeaderFragment";

    /**
     * One receiver per fragment instance, held only through a weak reference; the same object is
     * registered in onResume and unregistered in onPause, which needs an identical instance both
     * times.
     */
    private final AirconUpdateReceiver airconUpdateReceiver = new AirconUpdateReceiver(this);
    /**
     * Refilled in onCreateView; updateTabLogos sets the same image on every entry, so the tab
     * views must be ImageViews.
     */
    private ArrayList<ImageView> tabLogoViews = new ArrayList<>();

    // UI Components
    private View myairTab;
    /**
     * Shown instead of the myair toggles when the summary tab is shown on multi-aircon systems.
     */
    private TextView systemPlanTitle;
    /**
     * Found through findAndListen, so it navigates to the multi-aircon summary; hidden whenever
     * exactly one aircon exists or the system is a supported zone.
     */
    private View summaryView;
    /**
     * Image chosen by updateLogo; also a long-press target for the demo cycle.
     */
    private ImageView productLogo;
    private ToggleButton airconToggle;
    private ToggleButton zonesToggle;
    private ToggleButton programsToggle;
    private ToggleButton setUpToggle;
    private ToggleButton helpToggle;
    private ToggleButton lightsSummaryToggle;
    private ToggleButton lightsDetailToggle;
    private ToggleButton lightsScenesToggle;
    private ToggleButton lightsSetupToggle;
    private ToggleButton lightsHelpToggle;
    /**
     * The lights and myair tabs are each shown or hidden by updateHeaderVisibility from the
     * hasAircons and hasLights flags.
     */
    private View lightsTab;
    /**
     * Placeholder tab with no listener; only its visibility changes, INVISIBLE keeping its space
     * in landscape for single-type systems.
     */
    private View blankTab;
    /**
     * Shown in landscape when both tab types exist, and always when only one type exists.
     */
    private LinearLayout headerBlurbLayout;
    /**
     * Four header variants; in most branches of updateHeaderVisibility exactly one is VISIBLE and
     * the other three are GONE.
     */
    private View airconHeader;
    private View lightsHeader;
    private View airconNoButtonsHeader;
    private View lightsNoButtonsHeader;
    /**
     * The upgrade and snack bar views belong to the container's parent, not to this header layout.
     */
    private View upgradeBar;
    private TextView upgradeText;
    private Button upgradeButton;
    private View snackBar;
    private TextView snackbarText;
    /**
     * Kept as a single instance so removeCallbacks in onClick, onPause and showSnackbar can cancel
     * the exact Runnable that was posted.
     */
    private HideSnackbarTask hideSnackbarTask;

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        View myView = inflater.inflate(R.layout.header, container, false);
        // Created before any snack bar can be shown; onPause still null-checks it in case pause
        // comes before the view is built.
        hideSnackbarTask = new HideSnackbarTask(this);

        // myair tab buttons
        summaryView = findAndListen(myView, R.id.Summary);
        // The casts require these ids to be ToggleButtons in the layout; each one also gets this
        // fragment as its click listener.
        airconToggle = (ToggleButton) findAndListen(myView, R.id.Aircon);
        zonesToggle = (ToggleButton) findAndListen(myView, R.id.Zones);
        programsToggle = (ToggleButton) findAndListen(myView, R.id.Programs);
        setUpToggle = (ToggleButton) findAndListen(myView, R.id.SetUp);
        helpToggle = (ToggleButton) findAndListen(myView, R.id.Help);

        // lights tab buttons
        lightsSummaryToggle = (ToggleButton) findAndListen(myView, R.id.lights_summary);
        lightsDetailToggle = (ToggleButton) findAndListen(myView, R.id.lights_detail);
        lightsScenesToggle = (ToggleButton) findAndListen(myView, R.id.lights_scenes);
        lightsSetupToggle = (ToggleButton) findAndListen(myView, R.id.lights_setup);
        lightsHelpToggle = (ToggleButton) findAndListen(myView, R.id.lights_help);

        // Hide the combined header for supported zone systems
        View headerBoth = myView.findViewById(R.id.header_both);
        // Supported zone systems hide the combined header; the null check lets a layout without
        // header_both pass.
        if (Messages.isSupportedZone()) {
            if (headerBoth != null) {
                headerBoth.setVisibility(View.GONE);
            }
        }

        // My Air has long click as well
        myairTab = findAndListen(myView, R.id.tab_myair);
        // Tab long presses go to onLongClick, which acts only in demo builds.
        myairTab.setOnLongClickListener(this);

        lightsTab = findAndListen(myView, R.id.tab_lights);
        // Same demo long-press handling as the myair tab.
        lightsTab.setOnLongClickListener(this);

        blankTab = myView.findViewById(R.id.tab_blank);

        headerBlurbLayout = myView.findViewById(R.id.header_blurb_layout);
        // onLongClick has no case for this id, so a long press here is consumed with no further
        // action.
        headerBlurbLayout.setOnLongClickListener(this);

        productLogo = myView.findViewById(R.id.product_logo);
        // Supported zone systems show the product logo in place of the summary tab.
        if (Messages.isSupportedZone()) {
            productLogo.setVisibility(View.VISIBLE);
            summaryView.setVisibility(View.GONE);
        }

        airconHeader = myView.findViewById(R.id.header_aircon);
        lightsHeader = myView.findViewById(R.id.header_lights);
        airconNoButtonsHeader = myView.findViewById(R.id.header_aircon_no_buttons);
        // Only the aircon header with buttons starts visible; selectTab later picks the right
        // variant for the current fragment.
        lightsHeader.setVisibility(View.GONE);
        airconNoButtonsHeader.setVisibility(View.GONE);
        lightsNoButtonsHeader = myView.findViewById(R.id.header_lights_no_buttons);
        lightsNoButtonsHeader.setVisibility(View.GONE);

        systemPlanTitle = myView.findViewById(R.id.txtSystemPlanTitle);

        // Cleared first because the fragment instance, and this list, outlive its view, so a
        // repeated onCreateView would otherwise keep views from an older layout.
        tabLogoViews.clear();
        // tab_myair is both a clickable tab and the only tab logo, so it must be an ImageView.
        tabLogoViews.add((ImageView) myView.findViewById(R.id.tab_myair));

        // Find the upgrade or install bar view so button can be processed. This component is not
        // in the header layout, so find it via the container's parent.
        upgradeBar = ((View) container.getParent()).findViewById(R.id.upgrade_bar);
        upgradeText = (TextView) ((View) container.getParent()).findViewById(R.id.upgrade_text);
        upgradeButton = ((Button) ((View) container.getParent()).findViewById(R.id.upgrade_aaservice));

        // Find the snack bar view, used to show messages and offer undo option.
        snackBar = ((View) container.getParent()).findViewById(R.id.snack_bar);

        // Undo button and hide snackbar button for the snack bar.
        Button undoButton = (Button)((View) container.getParent()).findViewById(R.id.undo_button);
        // Undo and hide both go to onClick, where undo runs a scene and then falls through to the
        // hide code.
        undoButton.setOnClickListener(this);
        Button hideSnackbarButton = (Button)((View) container.getParent()).findViewById(R.id.hide_snackbar_button);
        hideSnackbarButton.setOnClickListener(this);

        // Snack bar message - select appropriate view based on device type.
        if (!HardwareDetector.isAaServiceDevice(getContext()) || HardwareDetector.isAaConfigDevice(getContext())) {
            snackbarText = (TextView) ((View) container.getParent()).findViewById(R.id.snackbar_text_long_message);
        }
        else {
            snackbarText = (TextView) ((View) container.getParent()).findViewById(R.id.snackbar_text);
        }
        snackbarText.setVisibility(View.VISIBLE);

        // Add listener to support demo mode changes
        View logoView = myView.findViewById(R.id.product_logo);
        // Same view as productLogo; the long press starts the demo-mode cycle in onLongClick.
        logoView.setOnLongClickListener(this);
        return myView;
    }

    /**
     * Listen for click on button and return it
     */
    private View findAndListen(View myView, int button) {
        // A missing id gives a null result and the listener call fails, so every id passed here
        // must exist in the header layout.
        View result = myView.findViewById(button);
        result.setOnClickListener(this);
        return result;
    }

    /**
     * Navigate to the required fragment
     */
    private void navigate(final String fragment, final int animationId) {
        // Every tab click passes through here so the activity and animation go to
        // Messages.showMainMessage together.
        Messages.showMainMessage(getActivity(), fragment, animationId);
    }

    /**
     * Respond to clicks in the listener
     */
    @Override
    public void onClick(final View v) {
        // Slide direction follows tab order Aircon, Zones, Programs, SetUp: coming from a tab
        // further left uses slide_out_left, otherwise slide_out_right; e.g. Aircon to Programs
        // slides left, Help to Programs slides right.
        switch (v.getId()) {
            case R.id.Summary:
                navigate("FragmentMultipleAircon", 0);
                break;
            case R.id.Aircon:
                // A ToggleButton flips its own state on each click, so tapping an already checked
                // tab would uncheck it; forcing true keeps the selected tab highlighted.
                airconToggle.setChecked(true); // override any radio behaviour
                navigate("FragmentAircon", R.anim.slide_out_right);
                break;
            case R.id.Zones:
                zonesToggle.setChecked(true); // override any radio behaviour
                // ActivityMain.wifiName holds the name these checks compare against the current
                // fragment; only Aircon sits left of Zones, so only that origin slides left.
                if (ActivityMain.wifiName.get().equals("FragmentAircon")) {
                    navigate("FragmentZones", R.anim.slide_out_left);
                } else {
                    navigate("FragmentZones", R.anim.slide_out_right);
                }
                break;
            case R.id.Programs:
                programsToggle.setChecked(true); // override any radio behaviour
                // Zones and Aircon both sit left of Programs, so either origin slides left.
                if (ActivityMain.wifiName.get().equals("FragmentZones") || ActivityMain.wifiName.get().equals("FragmentAircon")) {
                    navigate("FragmentPrograms", R.anim.slide_out_left);
                } else {
                    navigate("FragmentPrograms", R.anim.slide_out_right);
                }
                break;
            case R.id.SetUp:
                setUpToggle.setChecked(true); // override any radio behaviour
                // FragmentLights also counts as an origin to the left of setup, so moving from the
                // lights detail screen slides left.
                if (ActivityMain.wifiName.get().equals("FragmentZones")
                        || ActivityMain.wifiName.get().equals("FragmentAircon")
                        || ActivityMain.wifiName.get().equals("FragmentPrograms")
                        || ActivityMain.wifiName.get().equals("FragmentLights")) {
                    navigate("FragmentAirconsSetup", R.anim.slide_out_left);
                } else {
                    navigate("FragmentAirconsSetup", R.anim.slide_out_right);
                }
                break;
            case R.id.Help:
                // When help is already showing, a second tap returns to the aircon screen stored
                // in AppPrefs instead of reloading help.
                String localAircon = ActivityMain.wifiName.get();
                switch(localAircon) {
                    case "FragmentAirconHelp":
                        // Already on help - need to change aircon fragment to be same
                        String airconFragment = AppPrefs.getAirconFragment();
                        // ProgramsFragment.restoreDialog is set before the programs screen is
                        // shown again from help.
                        if (airconFragment.equals("FragmentPrograms")) ProgramsFragment.restoreDialog = true;
                        Messages.showMainMessage(getActivity(), airconFragment, 0);
                        break;
                    default:
                        navigate("FragmentAirconHelp", 0);
                }
                break;
            case R.id.tab_myair:
                // Same lock as every other MasterStore read in this class, so the size check and
                // key selection see one consistent map.
                synchronized (MasterStore.class) {
                    MasterStore masterStore = MasterStore.getInstance();
                    // Equivalent to size() == 1; with a single aircon its key becomes current and
                    // the detail screen opens directly, while zero or several aircons open the
                    // summary.
                    if (Integer.valueOf(masterStore.masterData.aircons.size()).equals(1)) {
                        // The loop exits after the first entry, which with size 1 is the only key.
                        for (Map.Entry<String, AirconData> entry : masterStore.masterData.aircons.entrySet()) {
                            masterStore.setCurrentAirconKey(entry.getKey());
                            break;
                        }
                        navigate("FragmentAircon", R.anim.slide_out_right);
                    } else {
                        navigate("FragmentMultipleAircon", R.anim.slide_out_right);
                    }
                }
                break;
            case R.id.tab_lights:
               // With any AaService version installed, the lights tab opens the update screen
               // instead of a lights page.
               if (AppVersionChecker.getInstance(getContext()).isAaServiceAnyInstalled(getContext())) {
                   navigate("FragmentUpdateScreen", 0);
               } else {
                   // Reopens the lights screen last stored in AppPrefs rather than a fixed page.
                   navigate(AppPrefs.getLightsFragment(), R.anim.slide_out_right);
               }
                break;
            case R.id.lights_summary:
                lightsSummaryToggle.setChecked(true); // override any radio behaviour
                navigate("FragmentLightsSummary", R.anim.slide_out_right);
                break;
            case R.id.lights_detail:
                lightsDetailToggle.setChecked(true); // override any radio behaviour
                // Lights tab order is Summary, Detail, Scenes, Setup, Help; only Summary sits left
                // of Detail.
                if (ActivityMain.wifiName.get().equals("FragmentLightsSummary")) {
                    navigate("FragmentLights", R.anim.slide_out_left);
                } else {
                    navigate("FragmentLights", R.anim.slide_out_right);
                }
                break;
            case R.id.lights_scenes:
                lightsScenesToggle.setChecked(true); // override any radio behaviour
                // Setup and Help sit right of Scenes and slide right; every other origin slides
                // left.
                if (ActivityMain.wifiName.get().equals("FragmentLightsSetup") || ActivityMain.wifiName.get().equals("FragmentLightsHelp")) {
                    navigate("FragmentLightsScenes", R.anim.slide_out_right);
                } else {
                    navigate("FragmentLightsScenes", R.anim.slide_out_left);
                }
                break;
            case R.id.lights_setup:
                lightsSetupToggle.setChecked(true); // override any radio behaviour
                // Setup is treated as always reached from the left, whatever the origin.
                navigate("FragmentLightsSetup", R.anim.slide_out_left);
                break;
            case R.id.lights_help:
                String localLight = ActivityMain.wifiName.get();
                switch(localLight) {
                    // Mirrors aircon help: a second tap returns to the lights screen stored in
                    // AppPrefs.
                    case "FragmentLightsHelp":
                        // Already on help - need to change lights fragment to be same
                        String lightsFragment = AppPrefs.getLightsFragment();
                        Messages.showMainMessage(getActivity(), lightsFragment, 0);
                        break;
                    default:
                        navigate("FragmentLightsHelp", 0);
                }
                break;
            case R.id.undo_button:
                // Builds a LightScene from the fixed arguments shown and runs it through
                // LightController; there is no break, so execution continues into the hide case
                // below.
                LightScene undoScene = new LightScene("s0", "undo", null);
                LightController.getInstance().runLightScene(v.getContext(), undoScene);
                // Falls through to hide the snackbar.
            case R.id.hide_snackbar_button:
                // The snack bar is hidden even when no ActivityMain is available; only the cancel
                // of the scheduled hide needs the activity's handler.
                ActivityMain activityMain = ActivityMain.requireActivityMain();
                if (activityMain != null) {
                    // Remove any prior scheduled hide.
                    activityMain.mainHandler.removeCallbacks(hideSnackbarTask);
                }
                // Hiding right away and removing the pending task means the delayed hide never
                // runs on a bar shown later.
                snackBar.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Unregister broadcast receivers
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            // Any IllegalArgumentException from unregistering is logged and swallowed so the rest
            // of onPause still runs.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(airconUpdateReceiver);
        }
        catch (IllegalArgumentException e) {
            // Report but ignore.
            Messages.logError(e);
        }
        // Cancelling here means a snack bar visible at pause keeps its state instead of being
        // hidden while the fragment is paused.
        if (hideSnackbarTask != null) {
            ActivityMain activityMain = ActivityMain.requireActivityMain();
            if (activityMain != null) {
                // Remove any prior scheduled hide.
                activityMain.mainHandler.removeCallbacks(hideSnackbarTask);
            }
        }
    }

    /**
     * Register broadcast receivers
     */
    @Override
    public void onResume() {
        super.onResume();

        // Both actions are the ones AirconUpdateReceiver handles; registering here limits updates
        // to when the fragment is resumed.
        IntentFilter filter = new IntentFilter("com.renrilin.advantage.numberOfAirconsUpdate");
        filter.addAction("com.renrilin.advantage.systemDataUpdate");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(airconUpdateReceiver, filter);
        synchronized (MasterStore.class) {
            // Logos use the aircon count read under the MasterStore lock.
            updateTabLogos(MasterStore.getInstance().masterData.aircons.size());
        }

        // Select the currently active fragment
        String currentFragment = ActivityMain.wifiName.get();
        // selectTab switches on the string, so a null name must not reach it.
        if (currentFragment != null) {
            selectTab(currentFragment);
        }

        // Runs before updateLogo, which reads the current aircon from MasterStore.
        AirconHelper.ensureSelectedAircon();
        updateLogo();
    }

    /**
     * Posted on the activity's main handler with a delay; the weak reference keeps a pending task
     * from holding the fragment in memory.
     */
    private static class HideSnackbarTask implements Runnable {

        private WeakReference<HeaderFragment> owner;
        HideSnackbarTask(HeaderFragment owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void run() {
            HeaderFragment owner = this.owner.get();
            // The fragment may have been collected before the delay ends; in that case there is
            // nothing to hide.
            if (owner == null) return;

            // snackBar is null until onCreateView has run.
            if( owner.snackBar != null) {
                owner.snackBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A local broadcast receiver to respond to number of aircons and system data changes
     */
    private static class AirconUpdateReceiver extends BroadcastReceiver {

        /**
         * Weak so registration with LocalBroadcastManager does not keep the fragment alive.
         */
        private final WeakReference<HeaderFragment> owner;
        AirconUpdateReceiver(HeaderFragment owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            HeaderFragment owner = this.owner.get();
            if (owner == null) return;

            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                case "com.renrilin.advantage.numberOfAirconsUpdate":
                    // A missing extra defaults to 1, which shows the single-aircon logo.
                    int numberAircons = intent.getIntExtra("noOfAircons", 1);
                    owner.updateTabLogos(numberAircons);
                    // The aircon count changes which tabs updateHeaderVisibility shows, summary or
                    // programs, so tabs are re-selected after the logo update.
                    owner.selectTab(ActivityMain.wifiName.get());
                    break;
                case "com.renrilin.advantage.systemDataUpdate":
                    // System has been changed re-position tab buttons
                    owner.updateUpgradeBar();
                    owner.selectTab(ActivityMain.wifiName.get());
                    // Update the logo to reflect potential change in aircon type
                    owner.updateLogo();
                    break;
                }
            }
            else {
                // Broadcasts with no action are only logged; no header state changes.
                Log.d(TAG, "Warning null intent.getAction");
            }
        }
    }

    /** Update visibility of tabs and headers according to fragment and system capability. */
    private void updateHeaderVisibility(View myView, boolean show, String fragmentName) {
        // Hiding the header also hides the upgrade bar, and the method returns before touching any
        // tabs.
        if (show) {
            myView.setVisibility(View.VISIBLE);
        } else {
            // If not showing header, hide this view and the upgrade bar.
            myView.setVisibility(View.GONE);
            upgradeBar.setVisibility(View.GONE);
            return;
        }

        // Do not update the headers if the system data is not identified.
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            // The flags are Boolean objects; while either is unknown the header stays visible but
            // tabs and header variants keep their previous state, and no null is unboxed below.
            if (masterStore.masterData.system.hasAircons == null || masterStore.masterData.system.hasLights == null) return;

            // Some changes are specific to portrait mode
            int orientation = this.getResources().getConfiguration().orientation;

            // Select the tabs to show according to whether the system has aircons and/or lights.
            if (masterStore.masterData.system.hasAircons && masterStore.masterData.system.hasLights) {
                myairTab.setVisibility(View.VISIBLE);
                lightsTab.setVisibility(View.VISIBLE);
                blankTab.setVisibility(View.GONE);
                // With both tabs on screen, only show blurb in landscape.
                if( orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                    headerBlurbLayout.setVisibility(View.VISIBLE);
                }
                else {
                    headerBlurbLayout.setVisibility(View.GONE);
                }
            } else {
                if( masterStore.masterData.system.hasLights ) {
                    myairTab.setVisibility(View.GONE);
                    lightsTab.setVisibility(View.VISIBLE);
                    headerBlurbLayout.setVisibility(View.VISIBLE);
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        blankTab.setVisibility(View.INVISIBLE);
                    } else {
                        blankTab.setVisibility(View.GONE);
                    }
                } else {
                    myairTab.setVisibility(View.VISIBLE);
                    lightsTab.setVisibility(View.GONE);
                    headerBlurbLayout.setVisibility(View.VISIBLE);
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        blankTab.setVisibility(View.INVISIBLE);
                    } else {
                        blankTab.setVisibility(View.GONE);
                    }
                }
            }

            // Order is lights, shared setup, summary, aircon - to show menu items for detail fragments that relate to
            // aircon or lights.
            String setupFragment = AppPrefs.getSetupFragment();
            if (fragmentName.contains("FragmentLights")) {
                airconHeader.setVisibility(View.GONE);
                airconNoButtonsHeader.setVisibility(View.GONE);
                lightsHeader.setVisibility(View.VISIBLE);
                lightsNoButtonsHeader.setVisibility(View.GONE);
                // Hide the menu icons for lights detail fragments that do not use them.
                if (fragmentName.contains("FragmentLightsSceneSetTime")
                        || fragmentName.contains("FragmentLightsAlarmSetTime")
                        || fragmentName.contains("FragmentLightsSetLocation")) {
                    lightsHeader.setVisibility(View.GONE);
                    lightsNoButtonsHeader.setVisibility(View.VISIBLE);
                }
            }
            // Possible shared Advanced and Rename System fragments dependent on setup fragment selected.
            else if ((fragmentName.equals("FragmentRemoteAccess")
                    || fragmentName.equals(("FragmentAdvanced"))
                    || fragmentName.equals(("FragmentRenameSystem"))
                    || fragmentName.equals(("FragmentRenameAircon"))) && setupFragment.equals("FragmentLightsSetup")) {
                airconHeader.setVisibility(View.GONE);
                airconNoButtonsHeader.setVisibility(View.GONE);
                lightsHeader.setVisibility(View.VISIBLE);
                lightsNoButtonsHeader.setVisibility(View.GONE);
            } else if (fragmentName.equals("FragmentMultipleAircon")) {
                // Aircon selection - hide menu icons
                airconHeader.setVisibility(View.GONE);
                airconNoButtonsHeader.setVisibility(View.VISIBLE);
                lightsHeader.setVisibility(View.GONE);
                lightsNoButtonsHeader.setVisibility(View.GONE);
            } else if ((fragmentName.equals("FragmentPrograms")) || (fragmentName.equals("FragmentProgramSetTime")) || (fragmentName.equals("FragmentProgramSetDays"))) {
                airconHeader.setVisibility(View.VISIBLE);
                airconNoButtonsHeader.setVisibility(View.GONE);
                lightsHeader.setVisibility(View.GONE);
                lightsNoButtonsHeader.setVisibility(View.GONE);
                if (masterStore.masterData.aircons.size() == 1) {
                    summaryView.setVisibility(View.GONE);
                    programsToggle.setVisibility(View.VISIBLE);
                    programsToggle.setChecked(true);
                    airconToggle.setVisibility(View.VISIBLE);
                    zonesToggle.setVisibility(View.VISIBLE);
                    setUpToggle.setVisibility(View.VISIBLE);
                    systemPlanTitle.setVisibility(View.GONE);
                } else if (Messages.isSupportedZone()) {
                    summaryView.setVisibility(View.GONE);
                    programsToggle.setVisibility(View.VISIBLE);
                    programsToggle.setChecked(true);
                    systemPlanTitle.setVisibility(View.GONE);
                    // Make aircon and zones visible - even if no programs.
                    airconToggle.setVisibility(View.VISIBLE);
                    zonesToggle.setVisibility(View.VISIBLE);
                    setUpToggle.setVisibility(View.VISIBLE);
                } else {
                    summaryView.setVisibility(View.VISIBLE);
                    programsToggle.setVisibility(View.GONE);
                    systemPlanTitle.setVisibility(View.VISIBLE);
                    // Hide myair while summary tab is visible
                    airconToggle.setVisibility(View.GONE);
                    zonesToggle.setVisibility(View.GONE);
                    setUpToggle.setVisibility(View.GONE);
                }
                // When packageName contains "zone10", the aircon toggle is hidden and zones
                // becomes the leftmost button, so it takes the left_button background; otherwise
                // the middle_button one.
                if (ActivityMain.packageName.get().contains("zone10")) {
                    airconToggle.setVisibility(View.GONE);
                    zonesToggle.setBackgroundResource(R.drawable.left_button);
                } else {
                    airconToggle.setVisibility(View.VISIBLE);
                    zonesToggle.setBackgroundResource(R.drawable.middle_button);
                }
            }  else if (fragmentName.equals("FragmentAirconHelp")) {
                // Special case. Change set of tabs visible. Special case is only applicable to whatever fragment was shown prior
                // to Help.
                boolean multiUnitSystem = masterStore.masterData.aircons.size() == 1 || Messages.isSupportedZone();
                if (multiUnitSystem) {
                    summaryView.setVisibility(View.GONE);
                    programsToggle.setVisibility(View.VISIBLE);
                } else {
                    summaryView.setVisibility(View.VISIBLE);
                    programsToggle.setVisibility(View.GONE);
                }
                // Programs and program set time underline programs tab.
                String airconFragment = AppPrefs.getAirconFragment();
                // This branch leaves the four header variants as they were; only program-related
                // stored fragments change toggles here, any other value leaves them untouched.
                switch (airconFragment) {
                    case "FragmentPrograms":
                    case "FragmentProgramSetTime":
                        if (multiUnitSystem) {
                            programsToggle.setChecked(true);
                            // Make aircon and zones visible - even if no programs.
                            if (ActivityMain.packageName.get().contains("zone10")) {
                                airconToggle.setVisibility(View.GONE);
                            } else {
                                airconToggle.setVisibility(View.VISIBLE);
                            }
                            zonesToggle.setVisibility(View.VISIBLE);
                            setUpToggle.setVisibility(View.VISIBLE);
                            systemPlanTitle.setVisibility(View.GONE);
                        } else {
                            airconToggle.setVisibility(View.GONE);
                            zonesToggle.setVisibility(View.GONE);
                            setUpToggle.setVisibility(View.GONE);
                            systemPlanTitle.setVisibility(View.VISIBLE);
                        }
                        break;

                }
            } else {
                // Every other aircon screen: header with buttons, zones and setup shown, then the
                // same one-aircon or supported-zone test picks programs or summary.
                airconHeader.setVisibility(View.VISIBLE);
                airconNoButtonsHeader.setVisibility(View.GONE);
                lightsHeader.setVisibility(View.GONE);
                lightsNoButtonsHeader.setVisibility(View.GONE);
                // Show the myair tabs
                zonesToggle.setVisibility(View.VISIBLE);
                setUpToggle.setVisibility(View.VISIBLE);
                systemPlanTitle.setVisibility(View.GONE);
                if (masterStore.masterData.aircons.size() == 1) {
                    // If just ONE aircon - hide the summary tab. Display programs and myair tabs
                    summaryView.setVisibility(View.GONE);
                    programsToggle.setVisibility(View.VISIBLE);
                } else if (Messages.isSupportedZone()) {
                    summaryView.setVisibility(View.GONE);
                    programsToggle.setVisibility(View.VISIBLE);
                } else {
                    // Show summary tab - hide programs tab
                    summaryView.setVisibility(View.VISIBLE);
                    programsToggle.setVisibility(View.GONE);
                }
                if (ActivityMain.packageName.get().contains("zone10")) {
                    airconToggle.setVisibility(View.GONE);
                    zonesToggle.setBackgroundResource(R.drawable.left_button);
                } else {
                    airconToggle.setVisibility(View.VISIBLE);
                    zonesToggle.setBackgroundResource(R.drawable.middle_button);
                }
            }
        }
    }

    /** Update the "upgrade to new app version" */
    private void updateUpgradeBar() {
        // Some changes are specific to portrait mode
        int orientation = this.getResources().getConfiguration().orientation;
        // Activated installs and AaService devices leave the bar in whatever state it already has.
        if( ActivationChecker.isActivated(getContext()) ) {
            // Leave message in its current state - do nothing.
        } else if( HardwareDetector.isAaServiceDevice(getContext()) ) {
            // Always leave message in its current state - do nothing
        } else {
            // Check whether this device should be upgraded
            AppVersionChecker appVersionChecker = AppVersionChecker.getInstance(getContext());
            // Only when AppVersionChecker reports the app as available is the bar shown with the
            // store button text; otherwise it is hidden.
            boolean isShouldUpgrade = appVersionChecker.isAppAvailable(getContext());
            if (isShouldUpgrade) {
                // Show the message
                upgradeBar.setVisibility(View.VISIBLE);
                upgradeButton.setText(R.string.playStoreString);
                if( orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                    upgradeText.setText(getString(R.string.upgrade_myplace_phone));
                }
                else {
                    upgradeText.setText(getString(R.string.upgrade_myplace_phone_port));
                }
            } else {
                // Hide the message - upgrade not available
                upgradeBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Call this to show the snackbar. It will auto-hide after 10 seconds.
     */
    public void showSnackbar(String message) {
        // Needs onCreateView to have run, since snackBar and snackbarText come from it.
        snackBar.setVisibility((View.VISIBLE));
        snackbarText.setText(message);
        ActivityMain activityMain = ActivityMain.requireActivityMain();
        // Without an ActivityMain the message shows but is never hidden automatically; it stays
        // until the hide or undo button is pressed.
        if(activityMain != null) {
            // Remove any prior scheduled hide.
            activityMain.mainHandler.removeCallbacks(hideSnackbarTask);
            // Now, ten seconds from now hide the message again. Use the Handler and Runnable
            // so that a pending hide can be cancelled.
            activityMain.mainHandler.postDelayed(hideSnackbarTask, 10000);
        }
    }


    /**
     * Highlight the tab for the currently selected fragment. NOTE - if the active fragment is the same as the
     * help fragment, select the tab dependent on the related fragment.
     */
    public void selectTab(String currentFragment) {
        // Looks up the header through the activity; if header_layout is absent, nothing is
        // changed.
        View myView = this.getActivity().findViewById(R.id.header_layout);
        if (myView == null) {
            return;
        }
        // Special case of loading and related screens, including the empty string. Hide the tabs and headers.
        switch (currentFragment) {
            case "FragmentLoading":
            case "FragmentPreloading":
            case "FragmentLoadingNoMyUsb":
            case "FragmentActivation":
            case "FragmentInCompatible":
            case "FragmentMultipleSystems":
            case "FragmentAA4Error":
            case "FragmentStatusInfo":
            case "FragmentUpgradeInstructions":
            case "FragmentUpdateScreen":
            case "FragmentUpdateWallScreen":

            case "":
                updateHeaderVisibility(myView, false, currentFragment);
                break;
            default:
                updateHeaderVisibility(myView, true, currentFragment);
                break;
        }

        // General. Deselect the previously selected tab - tabs are also sometimes deselected below.
        if (currentFragment.equals("FragmentZones")) {
            zonesToggle.setChecked(true);
        } else {
            zonesToggle.setChecked(false);
        }

        switch (currentFragment) {
            case "FragmentPrograms":
            case "FragmentProgramSetTime":
            case "FragmentProgramSetDays":
                programsToggle.setChecked(true);
                break;
            default:
                programsToggle.setChecked(false);
                break;
        }

        if (currentFragment.equals("FragmentAircon")) {
            airconToggle.setChecked(true);
        } else {
            airconToggle.setChecked(false);
        }

        // Setup and submenus
        switch (currentFragment) {
            // Setup and its sub-screens check the setup toggle; the following switch hides help on
            // the same set of screens.
            case "FragmentAirconsSetup":
            case "FragmentZoneSetup":
            case "FragmentRenameSystem":
            case "FragmentRenameAircon":
            case "FragmentAdvanced":
            case "FragmentRemoteAccess":
            case "FragmentRemoteAccessLog":
            case "FragmentGoogleHome":
            case "FragmentAdvancedSetup":
            case "FragmentZoneRenameAndSetupSensor":
                setUpToggle.setChecked(true);
                break;
            default:
                setUpToggle.setChecked(false);
                break;
        }

        switch (currentFragment) {
            case "FragmentAirconsSetup":
            case "FragmentZoneSetup":
            case "FragmentAdvanced":
            case "FragmentRenameAircon":
            case "FragmentRenameSystem":
            case "FragmentRemoteAccess":
            case "FragmentRemoteAccessLog":
            case "FragmentGoogleHome":
            case "FragmentAdvancedSetup":
            case "FragmentZoneRenameAndSetupSensor":
                // INVISIBLE keeps help's space, so the other toggles do not shift.
                helpToggle.setVisibility(View.INVISIBLE);
                break;
            default:
                helpToggle.setVisibility(View.VISIBLE);
                break;
        }

        // Handle aircon help.
        if (currentFragment.equals("FragmentAirconHelp")) {
            helpToggle.setChecked(true);
            String airconFragment = AppPrefs.getAirconFragment();
            switch (airconFragment) {
                case "FragmentAircon":
                    airconToggle.setChecked(true);
                    break;
                case "FragmentZones":
                    zonesToggle.setChecked(true);
                    break;
                case "FragmentPrograms":
                case "FragmentProgramSetTime":
                    programsToggle.setChecked(true);
                    break;
                case "FragmentAirconsSetup":
                    setUpToggle.setChecked(true);
                    break;
            }
        } else {
            helpToggle.setChecked(false);
        }

        // The alarm time screen belongs under the lights summary tab.
        if (currentFragment.equals("FragmentLightsSummary")
        ||  currentFragment.equals("FragmentLightsAlarmSetTime")) {
            lightsSummaryToggle.setChecked(true);
        } else {
            lightsSummaryToggle.setChecked(false);
        }


        if (currentFragment.equals("FragmentLights")) {
            lightsDetailToggle.setChecked(true);
        } else {
            lightsDetailToggle.setChecked(false);
        }


        // The scene time screen belongs under the scenes tab.
        if (currentFragment.equals("FragmentLightsScenes")
                ||  currentFragment.equals("FragmentLightsSceneSetTime")) {
            lightsScenesToggle.setChecked(true);
        } else {
            lightsScenesToggle.setChecked(false);
        }

        // Advanced, RenameSystem, RemoteAccess and GoogleHome also check the setup toggle above;
        // both toggles end up checked, and updateHeaderVisibility decides which header is visible.
        switch (currentFragment) {
            case  "FragmentLightsSetup":
            case  "FragmentLightsGroupsRename":
            case  "FragmentLightsRenameLight":
            case  "FragmentLightsWizard":
            case  "FragmentAdvanced":
            case  "FragmentRenameSystem":
            case "FragmentRemoteAccess":
            case "FragmentGoogleHome":
                lightsSetupToggle.setChecked(true);
                break;
            default:
                lightsSetupToggle.setChecked(false);
                break;
        }

        // Mirrors aircon help: the lights tab stored in AppPrefs is re-checked along with help.
        if (currentFragment.equals("FragmentLightsHelp")) {
             lightsHelpToggle.setChecked(true);
            String lightsFragment = AppPrefs.getLightsFragment();
            switch (lightsFragment) {
                case "FragmentLightsSummary":
                    lightsSummaryToggle.setChecked(true);
                    break;
                case "FragmentLights":
                    lightsDetailToggle.setChecked(true);
                    break;
                case "FragmentLightsScenes":
                    lightsScenesToggle.setChecked(true);
                    break;
                case "FragmentLightsSetup":
                    lightsSetupToggle.setChecked(true);
                    break;
            }
        } else {
            lightsHelpToggle.setChecked(false);
        }
    }

    /**
     * The zone10e plus logo is used when AirconHelper's check on the current aircon passes,
     * otherwise the standard aircon logo; the read is under the MasterStore lock.
     */
    private void updateLogo() {
        synchronized (MasterStore.class) {
            if (AirconHelper.isZone10WithoutUnitType26(MasterStore.getInstance().getCurrentAircon())) {
                productLogo.setImageResource(R.drawable.zone10e_plus_logo);
            } else {
                productLogo.setImageResource(R.drawable.aircon_tab_logo);
            }
        }
    }

    /**
     * Updates the tab logos to reflect the numberAircons.
     * @param numberAircons is the number of Aircons.
     */
    private void updateTabLogos(int numberAircons) {
        // Supported zone systems and single-aircon systems get the aircon logo; any other count,
        // including 0, gets the myair plus logo; e.g. 3 aircons show the plus logo.
        if (Messages.isSupportedZone()) {
            for (ImageView logo : tabLogoViews) {
                logo.setImageResource(R.drawable.aircon_tab_logo);
            }
        } else if (numberAircons == 1) {
            for (ImageView logo : tabLogoViews) {
                logo.setImageResource(R.drawable.aircon_tab_logo);
            }
        } else {
            for (ImageView logo : tabLogoViews) {
                logo.setImageResource(R.drawable.myair_plus_logo);
            }
        }
    }

    /** Long-click handler for demo support */
    @Override
    public boolean onLongClick(View v) {
        // Returns true for every id, so a long press never also fires a click.
        switch (v.getId()) {
            case R.id.product_logo:
            case R.id.tab_myair:
            case R.id.tab_lights:
                // Outside demo builds the press is consumed and nothing changes.
                if (HardwareDetector.isDemoBuild(getContext()) == false) {
                    // Changing modes is only allowed in the demo build
                    return true;
                }
                synchronized (MasterStore.class) {
                    MasterStore masterStore = MasterStore.getInstance();
                    // Requires the hosting activity to be an ActivityMain, since navigateTo is
                    // called on it.
                    ActivityMain activityMain = (ActivityMain) getActivity();

                    Log.d(TAG, "Changing demo state");
                    // States cycle 0, 1, then with a myair5 package 2, 3, 4, back to 0; other
                    // packages go 1, 5, 1. States 6 and 7 swap with each other. Each step stores
                    // the next state, loads demo data, then sets hasAircons and hasLights, which
                    // updateHeaderVisibility reads to choose the tabs.
                    switch (AppPrefs.getDemoModeState(this.getContext())) {
                        case 0:
                            AppPrefs.setDemoModeState(this.getContext(), 1);
                            DemoSystemLoader.loadDemoSystem(getContext(), false, false);
                            masterStore.masterData.system.hasAircons = true;
                            masterStore.masterData.system.hasLights = false;
                            // Only jump to aircon screen if there is only one aircon. Otherwise jump to multi-aircon screen
                            if (masterStore.masterData.aircons.size() > 1) {
                                activityMain.navigateTo("FragmentMultipleAircon", 0);
                            } else {
                                activityMain.navigateTo("FragmentAircon", 0);
                            }
                            break;
                        case 1:
                            if (ActivityMain.packageName.get().contains("myair5")) {
                                AppPrefs.setDemoModeState(this.getContext(), 2);
                                DemoSystemLoader.loadDemoSystem(getContext(), false, false);
                                masterStore.masterData.system.hasAircons = false;
                                masterStore.masterData.system.hasLights = true;
                                activityMain.navigateTo("FragmentLightsSummary", 0);
                            } else {
                                //skip lights only
                                AppPrefs.setDemoModeState(this.getContext(), 5);
                                DemoSystemLoader.loadDemoSystem(getContext(), false, true);
                                masterStore.masterData.system.hasAircons = true;
                                masterStore.masterData.system.hasLights = false;
                                activityMain.navigateTo("FragmentAircon", 0);
                            }
                            break;
                        case 2:
                            AppPrefs.setDemoModeState(this.getContext(), 3);
                            DemoSystemLoader.loadDemoSystem(getContext(), true, false);
                            masterStore.masterData.system.hasAircons = true;
                            masterStore.masterData.system.hasLights = true;
                            activityMain.navigateTo("FragmentMultipleAircon", 0);
                            break;
                        case 3:
                            AppPrefs.setDemoModeState(this.getContext(), 4);
                            DemoSystemLoader.loadDemoSystem(getContext(), true, false);
                            masterStore.masterData.system.hasAircons = true;
                            masterStore.masterData.system.hasLights = false;
                            activityMain.navigateTo("FragmentMultipleAircon", 0);
                            break;
                        case 4:
                            AppPrefs.setDemoModeState(this.getContext(), 0);
                            DemoSystemLoader.loadDemoSystem(getContext(), false, false);
                            masterStore.masterData.system.hasAircons = true;
                            masterStore.masterData.system.hasLights = true;
                            activityMain.navigateTo("FragmentAircon", 0);
                            break;
                        case 5:
                            AppPrefs.setDemoModeState(this.getContext(), 1);
                            DemoSystemLoader.loadDemoSystem(getContext(), false, false);
                            masterStore.masterData.system.hasAircons = true;
                            masterStore.masterData.system.hasLights = false;
                            activityMain.navigateTo("FragmentAircon", 0);
                            break;
                        case 6:
                            AppPrefs.setDemoModeState(this.getContext(), 7);
                            // Zone demo states load a zone system and stay on the zones screen.
                            DemoSystemLoader.loadDemoZoneSystem(getContext(), false);
                            masterStore.masterData.system.hasAircons = true;
                            masterStore.masterData.system.hasLights = false;
                            activityMain.navigateTo("FragmentZones", 0);
                            break;
                        case 7:
                            AppPrefs.setDemoModeState(this.getContext(), 6);
                            DemoSystemLoader.loadDemoZoneSystem(getContext(), true);
                            masterStore.masterData.system.hasAircons = true;
                            masterStore.masterData.system.hasLights = false;
                            // Stay on zones screen
                            activityMain.navigateTo("FragmentZones", 0);
                            break;
                    }
                    // After any press, including an unknown state where nothing was loaded, logos
                    // and tabs are refreshed from the store still under the lock.
                    updateTabLogos(masterStore.masterData.aircons.size());
                    updateLogo();
                    selectTab(ActivityMain.wifiName.get());
                }
                break;
            default:
                break;
        }
        return true;
    }
}
