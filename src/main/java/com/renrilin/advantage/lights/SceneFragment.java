/*
 * Shows the lighting scenes screen: a two-column grid of custom scenes fed by SceneListAdapter,
 * plus four fixed summary tiles (welcome, goodbye, eco, sunset) wired up in bindSummaryViews. Taps
 * and long presses run a scene through LightController, while the edit button and the adapter's
 * edit callback fill the shared editSceneData in MasterStore and then open the set-time screen.
 * MasterStore is read and changed while holding a lock on MasterStore.class. onResume unpauses
 * scenes, redraws the favourite stars and registers a local broadcast receiver for sunset-time,
 * scene and scene-count updates; onPause reverses this, pauses scenes and dismisses any snackbar
 * and dialog.
 */
package com.renrilin.advantage.lights;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilin.advantage.AppPrefs;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseAirFragment;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.data.Light;
import com.renrilin.advantage.data.LightScene;
import com.renrilin.advantage.data.SceneIds;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.mode.OnOffState;
import com.renrilin.advantage.myair4.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Acts as the click listener for the edit, cancel, save and favourite controls, as the keyboard
 * action listener, and as the long-press callback of the scene name views.
 */
public class SceneFragment extends BaseAirFragment implements View.OnClickListener, TextView.OnEditorActionListener,
        ViewScaledSceneName.LongPressCallback  {

    private static final String TAG = "SceneFragment";
    private SceneListAdapter adapter;
    private TextView helpTextView;
    private UnblockSceneUpdatesTask unblockTask;
    private Dialog dialog;
    private EditText editText;
    /**
     * One shared instance, so handler.removeCallbacks can cancel an earlier pending dismissal
     * before a new one is posted.
     */
    private final DismissSnackbarTask clearSnackbarTask = new DismissSnackbarTask();
    /**
     * Static so that the static DismissSnackbarTask can reach it; it is shared by every instance
     * of this fragment.
     */
    private static Snackbar snackbar;
    /**
     * Holds the fragment only weakly, so a queued broadcast cannot keep a destroyed fragment
     * alive.
     */
    private final SceneUpdateReceiver sceneReceiver = new SceneUpdateReceiver(this);

    // sunset scene image
    private ImageView sunsetImage;
    private ImageView noLocationImage;

    private View sunsetSummaryView;
    private ImageButton favouriteWelcomeButton;
    private ImageButton favouriteGoodbyeButton;
    private ImageButton favouriteEcoButton;
    private ImageButton favouriteSunsetButton;
    private ViewScaledSunsetSceneTime sunsetTimeView;
    private ViewScaledSunsetSceneName sunsetNameView;
    private ViewScaledSceneNoLocation sunsetNoLocationView;

    /**
     * Static, and created with the no-argument constructor, so it posts to the looper of the
     * thread that first loads this class.
     */
    private static final Handler handler = new Handler();

    // sets a percentage value in the view's percent layout info
    public static void setLayoutPercent(View v, float percent) {
        ((android.support.percent.PercentLayoutHelper.PercentLayoutParams) v.getLayoutParams()).getPercentLayoutInfo().leftMarginPercent = percent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_lights_scenes, container, false);

        // get recycler view

        RecyclerView rv = view.findViewById(R.id.recycler_view_lights_scenes);

        // modify recycler view properties

        rv.setHasFixedSize(true);

        //noinspection SwitchStatementWithTooFewBranches
        switch (getResources().getConfiguration().orientation) {

            // All three orientation cases build the same two-column grid, so a column count per
            // orientation means changing the matching case.
            case Configuration.ORIENTATION_PORTRAIT:
                GridLayoutManager llm = new GridLayoutManager(container.getContext(), 2);
                rv.setLayoutManager(llm);
                break;
            case  Configuration.ORIENTATION_LANDSCAPE:
                llm = new GridLayoutManager(container.getContext(), 2);
                rv.setLayoutManager(llm);
                break;
            default:
                llm = new GridLayoutManager(container.getContext(), 2);
                rv.setLayoutManager(llm);
                break;
        }

        // The adapter calls this listener for a row's play, edit and favourite actions; it holds
        // the fragment and root view weakly.
        SceneItemListener listener = new SceneItemListener(this, view);

        // specify adapter

        adapter = new SceneListAdapter(getResources().getColor(R.color.white),
                getResources().getColor(R.color.darkgrey), getResources().getColor(R.color.lightgrey), listener);
        // The adapter is given the white, dark grey and light grey colours along with the row
        // listener.
        rv.setAdapter(adapter);

        // Hidden at first; updateNoScenesHelp shows it on resume when there are no real scenes.
        helpTextView = view.findViewById(R.id.custom_scene_help_text);
        if (null != helpTextView) {
            helpTextView.setVisibility(View.GONE);
        }

        // Must run before onResume, which sets star images on the favourite buttons stored here.
        bindSummaryViews(view);

        return view;
    }

    /**
     * The four tiles reuse the same child ids, so each tile is found first and its children are
     * looked up inside it. The sunset tile is kept in sunsetSummaryView so that refreshSunsetTime
     * can hide or show it.
     */
    public void bindSummaryViews(View view) {
        View mywe = view.findViewById(R.id.light_summary_mywelcome);
        favouriteWelcomeButton = mywe.findViewById(R.id.favourite_image);
        setupSceneButton(SceneIds.SCENE_MY_WELCOME.id, R.drawable.welcome, mywe);
        View goodbye = view.findViewById(R.id.light_summary_mygoodbye);
        favouriteGoodbyeButton = goodbye.findViewById(R.id.favourite_image);
        setupSceneButton(SceneIds.SCENE_MY_GOODBYE.id, R.drawable.goodbye, goodbye);
        View eco = view.findViewById(R.id.light_summary_myeco);
        favouriteEcoButton = eco.findViewById(R.id.favourite_image);
        setupSceneButton(SceneIds.SCENE_MY_ECO.id, R.drawable.myeco, eco);
        sunsetSummaryView = view.findViewById(R.id.light_summary_sunset);
        favouriteSunsetButton = sunsetSummaryView.findViewById(R.id.favourite_image);
        setupSceneButton(SceneIds.SCENE_MY_SUNSET.id, R.drawable.sunset_icon, sunsetSummaryView);
    }

    /**
     * Draws one of three sunset states: timer on with text shows the icon and time at full
     * opacity; timer on with null or empty text shows the no-location icon and a dimmed
     * no-location label; timer off or no master scene shows the icon and the disabled-time text at
     * 0.4 alpha. View updates are skipped until sunsetImage and sunsetTimeView are bound.
     */
    private void refreshSunsetTime(String sunsetText) {

        synchronized (MasterStore.class) {
            LightScene scene = MasterStore.getInstance().lightStores.lightScenes.getMasterScene(SceneIds.SCENE_MY_SUNSET.id);

            if (sunsetImage != null && sunsetTimeView != null) {
                // timerEnabled is a Boolean, so null is checked before unboxing and is treated as
                // off.
                if (scene != null && scene.timerEnabled != null && scene.timerEnabled) {
                    // set enabled time
                    if (sunsetText == null || sunsetText.isEmpty()) {
                        // no location
                        sunsetImage.setImageResource(R.drawable.sunset_icon);
                        sunsetImage.setVisibility(View.GONE);
                        noLocationImage.setImageResource(R.drawable.no_loc);
                        noLocationImage.setVisibility(View.VISIBLE);
                        sunsetTimeView.setVisibility(View.GONE);
                        sunsetNoLocationView.setVisibility(View.VISIBLE);
                        sunsetNoLocationView.setAlpha((float) 0.4);
                    } else {
                        // set to location and time
                        sunsetImage.setImageResource(R.drawable.sunset_icon);
                        sunsetImage.setVisibility(View.VISIBLE);
                        sunsetImage.setAlpha((float) 1.0);
                        noLocationImage.setImageResource(R.drawable.no_loc);
                        noLocationImage.setVisibility(View.GONE);

                        sunsetTimeView.setText(sunsetText);
                        sunsetTimeView.setVisibility(View.VISIBLE);
                        sunsetTimeView.setAlpha((float) 1.0);


                        sunsetNoLocationView.setVisibility(View.GONE);
                    }
                } else {
                    // set to disabled time
                    sunsetImage.setImageResource(R.drawable.sunset_icon);
                    sunsetImage.setVisibility(View.VISIBLE);
                    sunsetImage.setAlpha((float) 0.4);
                    noLocationImage.setImageResource(R.drawable.no_loc);
                    noLocationImage.setVisibility(View.GONE);
                    sunsetTimeView.setText(R.string.sunset_disabled_time_text);
                    sunsetTimeView.setVisibility(View.VISIBLE);
                    sunsetTimeView.setAlpha((float) 0.4);
                    sunsetNoLocationView.setVisibility(View.GONE);
                }
            }

            // On devices that are not AA service devices, the whole tile is set INVISIBLE, keeping
            // its space in the layout, when there is no master scene or no sunset text.
            if (!HardwareDetector.isAaServiceDevice(getActivity())) {
                // show sunset summary
                if (scene == null || sunsetText == null || sunsetText.isEmpty()) {
                    // set to invisible but still take up space
                    sunsetSummaryView.setVisibility(View.INVISIBLE);
                } else {
                    // set to visible
                    sunsetSummaryView.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    /**
     * Tags both scene name buttons and the edit button with the scene id, which onClick and onTap
     * read back, and makes this fragment their listener. It then branches on device type and scene
     * id to pick the image view for the icon and to decide which edit controls to hide.
     */
    private void setupSceneButton(String sceneID, int image, View view) {
        // setup global scene button on/off stuff  - Note this button may be invisible for real lights systems
        ViewScaledSceneName button = view.findViewById(R.id.light_scene_button);
        button.setOnClickListener(this);
        button.setCustomOnLongClickListener(this);
        // onTap switches on this tag ("s1" to "s4") to choose the display name.
        button.setTag(sceneID);
        button.setText("");

        // setup scene edit button
        Button editSceneButton = view.findViewById(R.id.button_edit_scene);
        editSceneButton.setOnClickListener(this);
        editSceneButton.setTag(sceneID);
        View layout = view.findViewById(R.id.daysAndTimeLayout);
        // The days-and-time row is hidden on every summary tile.
        layout.setVisibility(View.GONE);

        // setup scene tier on/off stuff
        ViewScaledSceneName fullLightSceneButton = view.findViewById(R.id.full_light_scene_button);
        fullLightSceneButton.setOnClickListener(this);
        fullLightSceneButton.setCustomOnLongClickListener(this);
        fullLightSceneButton.setTag(sceneID);
        fullLightSceneButton.setText("");

        // setup image
        if (!HardwareDetector.isAaServiceDevice(getActivity())) {
            // Sunset tile: binds the views that refreshSunsetTime updates, draws the current
            // sunset state, hides the edit controls and shifts the parts with left-margin
            // percentages.
            if (sceneID.equals(SceneIds.SCENE_MY_SUNSET.id)) {
                // in real systems the sunset scene button is visible
                sunsetImage = view.findViewById(R.id.light_sunset_scene_image);
                sunsetImage.setImageResource(image);
                sunsetImage.setVisibility(View.VISIBLE);
                sunsetNoLocationView = view.findViewById(R.id.light_sunset_scene_no_location);
                noLocationImage = view.findViewById(R.id.light_sunset_scene_no_location_image);
                sunsetNameView = view.findViewById(R.id.light_sunset_scene_name);
                sunsetTimeView = view.findViewById(R.id.light_sunset_scene_time);
                sunsetTimeView.setVisibility(View.VISIBLE);

                // refreshSunsetTime locks MasterStore.class again; Java monitors are reentrant, so
                // the nested lock does not deadlock.
                synchronized (MasterStore.class) {
                    MasterStore masterStore = MasterStore.getInstance();
                    refreshSunsetTime(masterStore.lastSunsetTime);
                }

                // hide edit controls
                view.findViewById(R.id.image_pencil).setVisibility(View.GONE);
                view.findViewById(R.id.button_edit_scene).setVisibility(View.GONE);

                // hide global scene button
                button.setBackground(null);

                // Margins are fractions of the parent's width: 0.35 puts the text 35% in, and 0.05
                // puts the no-location icon 5% in.
                setLayoutPercent(sunsetTimeView, (float)0.35);
                setLayoutPercent(sunsetNameView, (float)0.35);
                setLayoutPercent(sunsetImage, (float)0.15);
                setLayoutPercent(sunsetNoLocationView, (float)0.35);
                setLayoutPercent(noLocationImage, (float)0.05);

            } else {
                // in real systems the other scene buttons are invisible and we are just needing to render an image here
                ImageView imageLayout = view.findViewById(R.id.my_eco_scene_image);
                // On these devices the welcome, goodbye and eco tiles all draw their icon in the
                // my_eco_scene_image view.
                imageLayout.setImageResource(image);

                // hide edit controls
                view.findViewById(R.id.image_pencil).setVisibility(View.GONE);
                view.findViewById(R.id.button_edit_scene).setVisibility(View.GONE);

                // hide global scene button
                button.setBackground(null);
            }
        } else {
            // On AA service devices the sunset tile sets no name view and no margin percentages,
            // and its edit controls stay visible.
            if (sceneID.equals(SceneIds.SCENE_MY_SUNSET.id)) {
                sunsetNoLocationView = view.findViewById(R.id.light_sunset_scene_no_location);
                noLocationImage = view.findViewById(R.id.light_sunset_scene_no_location_image);
                ImageView imageLayout = view.findViewById(R.id.light_sunset_scene_image);
                imageLayout.setImageResource(image);
                imageLayout = view.findViewById(R.id.light_sunset_scene_image);
                imageLayout.setVisibility(View.VISIBLE);
                sunsetImage = view.findViewById(R.id.light_sunset_scene_image);
                sunsetTimeView = view.findViewById(R.id.light_sunset_scene_time);
                sunsetTimeView.setVisibility(View.VISIBLE);

                synchronized (MasterStore.class) {
                    MasterStore masterStore = MasterStore.getInstance();
                    refreshSunsetTime(masterStore.lastSunsetTime);
                }
            } else if (sceneID.equals(SceneIds.SCENE_MY_ECO.id)) {
                // the eco scene button is invisible and we are just needing to render an image here
                ImageView imageLayout = view.findViewById(R.id.my_eco_scene_image);
                // The eco tile shows only an image; editing is blocked in processEditingRequest as
                // well.
                imageLayout.setImageResource(image);

                // hide edit controls
                view.findViewById(R.id.image_pencil).setVisibility(View.GONE);
                view.findViewById(R.id.button_edit_scene).setVisibility(View.GONE);

                // hide global scene button
                button.setBackground(null);
            } else {
                // default to button being visible
                ImageView imageLayout = view.findViewById(R.id.light_scene_image);
                // Welcome and goodbye keep their visible button and edit controls, with the icon
                // in light_scene_image.
                imageLayout.setImageResource(image);
            }
        }

        fullLightSceneButton.setVisibility(View.VISIBLE);

        // favourite image
        ImageView favourite = view.findViewById(R.id.favourite_image);
        // The star carries the scene id so that onClick's favourite case knows which scene to
        // toggle.
        favourite.setTag(sceneID);
        favourite.setOnClickListener(this);

    }

    /**
     * Builds a bare LightScene from the id and name, runs it, and broadcasts a status line; the
     * text on devices that are not AA service devices also points users to the wall screen for
     * editing.
     */
    private void runScene(View view, String sceneName, String gname) {

        // Both callers pass the scene id as sceneName (onTap its tag, onPlayClicked theScene.id);
        // gname is the display name.
        LightScene scene = new LightScene(sceneName, gname, null);

        // run scene
        LightController.getInstance().runLightScene(getContext(), scene);

        if (!HardwareDetector.isAaServiceDevice(getContext())) {
            // tell user whats up
            AppUtils.broadcastAction(getActivity(), "Running scene - " + gname + "\nTo edit scene use your wall mounted touch screen");
        } else {
            AppUtils.broadcastAction(getActivity(), "Running scene - " + gname);
        }
    }

    /**
     * Clearing the field makes repeated calls do nothing after the first.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Uses the window token of editText.
     */
    private void hideKeyboard() {
        InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Opens the set-time screen by name, then cancelEdit closes the dialog, hides the keyboard and
     * unpauses scenes.
     */
    private void openSetTime() {
        AppUtils.showMainMessage(getActivity(), "FragmentLightsSceneSetTime", 0);
        cancelEdit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once per fragment with the current context, which the task holds only weakly.
        unblockTask = new UnblockSceneUpdatesTask(getContext());
    }

    /**
     * Clears the scene-update block if its context is still alive; onPause removes any pending
     * post of it.
     */
    private static class UnblockSceneUpdatesTask implements Runnable {
        final WeakReference<Context> contextRef;

        UnblockSceneUpdatesTask(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public void run() {
            // The weak reference lets the context be collected while the task waits in the handler
            // queue.
            Context c = contextRef.get();
            if (c != null) {
                synchronized (MasterStore.class) {
                    MasterStore masterStore = MasterStore.getInstance();
                    masterStore.lightStores.lightScenes.setBlockSceneUpdates(c, false);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing the static field as well means a pending DismissSnackbarTask finds null and
        // does nothing.
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }

        // Scenes are marked paused while the screen is away, and any update block is lifted at
        // once, which makes a queued unblockTask redundant, so it is removed next.
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            masterStore.lightStores.lightScenes.setScenesPaused(getContext(), true);
            masterStore.lightStores.lightScenes.setBlockSceneUpdates(getContext(), false);
        }
        handler.removeCallbacks(unblockTask);

        adapter.unregisterSceneListener();

        dismissDialog();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; it is caught and logged.
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(sceneReceiver);
        } catch (IllegalArgumentException e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Registers the adapter listener, then under the store lock unpauses and unblocks scenes,
     * redraws the stars, reorders favourites and updates the help text, and finally listens for
     * the three update broadcasts.
     */
    @Override
    public void onResume() {
        super.onResume();

        // register listener
        adapter.registerSceneListener();

        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();

            // Make sure scenes are not paused and refresh if they have become unblocked
            masterStore.lightStores.lightScenes.setScenesPaused(getContext(), false);
            masterStore.lightStores.lightScenes.setBlockSceneUpdates(getContext(), false);

            // Each of the four stars shows full when AppPrefs marks its scene a favourite, and
            // empty otherwise.
            if (AppPrefs.isSceneFavourite(getContext(), SceneIds.SCENE_MY_WELCOME.id)) {
                Log.d(TAG, "MyWelcome is fav");
                favouriteWelcomeButton.setImageResource(R.drawable.light_star_full);
            } else {
                favouriteWelcomeButton.setImageResource(R.drawable.light_star_empty);
            }

            if (AppPrefs.isSceneFavourite(getContext(), SceneIds.SCENE_MY_GOODBYE.id)) {
                Log.d(TAG, "MyGoodbye is fav");
                favouriteGoodbyeButton.setImageResource(R.drawable.light_star_full);
            } else {
                favouriteGoodbyeButton.setImageResource(R.drawable.light_star_empty);
            }

            if (AppPrefs.isSceneFavourite(getContext(), SceneIds.SCENE_MY_ECO.id)) {
                Log.d(TAG, "MyEco is fav");
                favouriteEcoButton.setImageResource(R.drawable.light_star_full);
            } else {
                favouriteEcoButton.setImageResource(R.drawable.light_star_empty);
            }

            if (AppPrefs.isSceneFavourite(getContext(), SceneIds.SCENE_MY_SUNSET.id)) {
                Log.d(TAG, "MySunset is fav");
                favouriteSunsetButton.setImageResource(R.drawable.light_star_full);
            } else {
                favouriteSunsetButton.setImageResource(R.drawable.light_star_empty);
            }

            // make sure scenes list is correct order
            masterStore.lightStores.lightStore.initFavouritesScenes(getContext());

            // set up 'no custom scenes' text
            updateNoScenesHelp(masterStore);
        }

        // register for updates
        final IntentFilter filter = new IntentFilter("com.renrilin.advantage.lightSunsetTimeUpdate");
        // These action strings must match the cases in SceneUpdateReceiver.onReceive.
        filter.addAction("com.renrilin.advantage.lightSceneUpdate");
        filter.addAction("com.renrilin.advantage.numberOfLightSceneUpdate");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(sceneReceiver, filter);
    }

    /**
     * Package-private so that SceneKeyListener can call it when Back is pressed.
     */
    final void cancelEdit() {
        dismissDialog();
        hideKeyboard();
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            masterStore.lightStores.lightScenes.setScenesPaused(getContext(), false);
        }
    }

    @Override
    public boolean onLongPress(View v) {
        return onTap(v);
    }

    /**
     * Rebuilds the scene's light map from every light in the store, keyed by light id: each light
     * is copied, set on or off, raised to value 100 when fullOn, and forced into the scene. For
     * example MySunset passes true, true, so every light is on at 100.
     */
    private void populateLights(LightScene lightScene, MasterStore masterStore, final boolean onState, final boolean fullOn) {
        if (lightScene.lights == null) {
            lightScene.lights = new HashMap<>();
        } else {
            lightScene.lights.clear();
        }

        // go though all lights in store (incl master) and add them to the scene
        for (String item : masterStore.lightStores.lightStore.getLightList()) {
            Light realLight = masterStore.lightStores.lightStore.getLight(item);
            // Null ids in the light list are skipped.
            if (item != null) {
                Light light = new Light();
                light.update(null, realLight, null);
                if (onState) {
                    light.state = OnOffState.on;
                } else {
                    light.state = OnOffState.off;
                }

                if (fullOn) {
                    light.value = 100;
                }
                light.enableInScene = true; // force enable in scene
                lightScene.lights.put(light.id, light);

            }
        }
    }

    /**
     * An empty master_id means the custom scene at position (a negative position returns at once);
     * any other id is a fixed master scene. Both paths fill editSceneData and open the set-time
     * screen, except for MyEco, which returns early.
     */
    private void processEditingRequest(View view, String master_id, int position) {

        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();

            if (master_id == null || master_id.isEmpty()) {
                if (position < 0) {
                    return;
                }
                Log.d(TAG, "ProcessEditingSceneRequest: custom scene pos:" + position);
                LightScene existingScene = masterStore.lightStores.lightScenes.getSceneAtPosition(position);
                // New scene: the name is "Scene N" with the first N from 1 not already in use, so
                // with "Scene 1" and "Scene 2" taken the loop settles on "Scene 3".
                if (existingScene == null) { // scene hasn't been edited yet
                    masterStore.lightStores.lightStore.newScene = true;
                    int errorTest = 1;
                    do {
                        masterStore.lightStores.lightStore.editSceneData.name = "Scene " + errorTest;
                        errorTest++;
                    }
                    while (masterStore.lightStores.lightScenes.checkDuplicateName(masterStore.lightStores.lightStore.editSceneData.name));

                    assignSceneId(masterStore);
                    // The start time is minutes since midnight, so 14:30 gives 14*60+30 = 870; no
                    // days are set, but the timer is on.
                    masterStore.lightStores.lightStore.editSceneData.startTime = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 +
                            Calendar.getInstance().get(Calendar.MINUTE);
                    masterStore.lightStores.lightStore.editSceneData.activeDays = 0;
                    masterStore.lightStores.lightStore.editSceneData.timerEnabled = true;
                } else { // we have existing scene
                    // Null fields of an existing scene get defaults (timer off, start now, no
                    // days), written onto the stored scene before it is copied.
                    if (existingScene.timerEnabled == null) {
                        existingScene.timerEnabled = false;
                    }
                    if (existingScene.startTime == null) {
                        existingScene.startTime = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 +
                                Calendar.getInstance().get(Calendar.MINUTE);
                    }
                    if (existingScene.activeDays == null) {
                        existingScene.activeDays = 0;
                    }
                    masterStore.lightStores.lightStore.newScene = false;
                    masterStore.lightStores.lightStore.editSceneData.update(null, existingScene, null);
                }
            } else {
                Log.d(TAG, "ProcessEditingSceneRequest: master id:" + master_id);
                // MyEco cannot be edited, so a snackbar is shown and the set-time screen is never
                // opened.
                if (master_id.equals(SceneIds.SCENE_MY_ECO.id)) {
                    showMyEcoSnackbar(view);
                    return;
                }
                // A missing master scene is replaced with an empty LightScene so that editing can
                // go on.
                LightScene scene = masterStore.lightStores.lightScenes.getMasterScene(master_id);
                if (scene == null) {
                    scene = new LightScene(); // empty one
                }
                // Lights are filled only when the scene has none: s1 all on, s2 all off, s4 all on
                // at 100; s3 and other ids get no lights.
                switch (master_id) {
                    case "s1":
                        scene.name = "MyWelcome";
                        if (scene.lights == null) {
                            populateLights(scene, masterStore, true, false);
                        }

                        break;
                    case "s2":
                        scene.name = "MyGoodbye";
                        if (scene.lights == null) {
                            populateLights(scene, masterStore, false, false);
                        }
                        break;
                    case "s3":
                        scene.name = "MyEco";
                        break;
                    case "s4":
                        scene.name = getResources().getString(R.string.mySunsetString);
                        if (scene.lights == null) {
                            populateLights(scene, masterStore, true, true);
                        }
                        break;
                    default:
                        scene.name = "Master Scene";
                        break;
                }

                scene.id = master_id;

                // Only the sunset scene keeps its timerEnabled; every master scene gets start time
                // 0 and no active days.
                if (!scene.id.equals(SceneIds.SCENE_MY_SUNSET.id)) {
                    scene.timerEnabled = false;
                }
                scene.startTime = 0;
                scene.activeDays = 0;

                masterStore.lightStores.lightStore.newScene = false;
                masterStore.lightStores.lightStore.editSceneData.update(null, scene, null);
            }

        }
        // show scene times screen
        AppUtils.showMainMessage(getActivity(), "FragmentLightsSceneSetTime", 0);
    }

    // assigns a new id that is not already used
    private void assignSceneId(MasterStore masterStore) {
        // Writes each candidate id, from s10001 upward, into editSceneData until getScene finds no
        // match; with s10001 and s10002 taken the result is s10003. Past 10008 a non-fatal error
        // is logged for each further try, but counting continues.
        int sceneId = 10001;
        boolean found = false;
        while (!found) {
            masterStore.lightStores.lightStore.editSceneData.id = "s" + String.valueOf(sceneId);
            if (masterStore.lightStores.lightScenes.getScene(masterStore.lightStores.lightStore.editSceneData.id) == null) {
                found = true;
            } else {
                sceneId++;
                if (sceneId > 10008) {
                    AppUtils.logNonFatal(new NullPointerException("Scene ID overflow"));
                }
            }
        }

    }

    @Override
    public void onClick(View view) {

        // The tag holds the scene id for tagged controls; the cancel and save cases do not use it.
        String id = (String) view.getTag();

        switch (view.getId()) {
            case R.id.button_edit_scene: {
                Log.d(TAG, "edit scene button pressed");
                Log.d(TAG, "onClick:" + id);
                // Position -1 is ignored on the master path, which is the one a tagged edit button
                // takes.
                processEditingRequest(view, id, -1);
                break;
            }
            case R.id.btnCancel: {
                // dismiss the dialog
                cancelEdit();
                break;
            }
            case R.id.btnSave: {
                openSetTime();
                break;
            }
            case R.id.favourite_image:{
                Log.d(TAG, "star pressed:" + id);
                // toggleSceneFavourite returns false when the change is refused, which shows the
                // limit snackbar; otherwise the star is redrawn from the stored state.
                if (AppPrefs.toggleSceneFavourite(view.getContext(), id)) {
                    if (view instanceof ImageView) {
                        if (AppPrefs.isSceneFavourite(view.getContext(), id)) {
                            Log.d(TAG, "star on");
                            ((ImageView) view).setImageResource(R.drawable.light_star_full);
                        } else {
                            Log.d(TAG, "star off");
                            ((ImageView) view).setImageResource(R.drawable.light_star_empty);
                        }
                    }
                } else {
                    showFavouriteLimitSnackbar(view);
                }
                break;
            }
        }

    }

    /**
     * Maps "s1" to "s4" to their display names; any other id runs with an empty name. Always
     * returns true.
     */
    @Override
    public boolean onTap(View view) {

        String id = (String) view.getTag();


        String gname = "";
        Log.d(TAG, "onClick:" + id);
        switch (id) {
            case "s1": {
                gname = "MyWelcome";
                break;
            }
            case "s2": {
                gname = "MyGoodbye";
                break;
            }
            case "s3": {
                gname = "MyEco";
                break;
            }
            case "s4": {
                gname = getResources().getString(R.string.mySunsetString);
                break;
            }
            default: {
                break;
            }


        }
        runScene(view, id, gname);

        return true;
    }

    /**
     * The snackbar stays until dismissed; OK clears the static field, and clearSnackbarTask is
     * reposted to close it after 8000 ms, with any earlier timer removed first so that only the
     * latest one stands.
     */
    private void showMyEcoSnackbar(View view) {
        snackbar = Snackbar.make(view, "You can't edit MyEco scene", Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbar = null;
                    }
                });
        View snackView = snackbar.getView();
        snackView.setBackgroundColor(getResources().getColor(R.color.snackbar_background));
        snackbar.show();
        handler.removeCallbacks(clearSnackbarTask);
        handler.postDelayed(clearSnackbarTask, 8000);
        // Clears the pressed look on the view that triggered the message.
        view.setPressed(false);

    }

    /**
     * Same flow as showMyEcoSnackbar but with the default snackbar background.
     */
    private void showFavouriteLimitSnackbar(View view) {
        snackbar = Snackbar.make(view, "Maximum number of favourite scenes reached", Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbar = null;
                    }
                });
        snackbar.show();
        handler.removeCallbacks(clearSnackbarTask);
        handler.postDelayed(clearSnackbarTask, 8000);
        view.setPressed(false);

    }

    /**
     * Forwards row actions from the adapter to the fragment; a call goes ahead only when both
     * references were given at construction.
     */
    private static class SceneItemListener implements SceneRowHolder.SceneActionListener {

        private WeakReference<SceneFragment> fragmentRef;
        private WeakReference<View> viewRef;

        SceneItemListener(SceneFragment fragment, View view) {
            if (fragment != null) {
                this.fragmentRef = new WeakReference<>(fragment);
            }

            if (view != null) {
                this.viewRef = new WeakReference<>(view);
            }
        }

        @Override
        public void onPlayClicked(int position) {
            if (fragmentRef != null && viewRef != null) {
                SceneFragment fragment = fragmentRef.get();
                View view = viewRef.get();

                synchronized (MasterStore.class) {
                    MasterStore masterStore = MasterStore.getInstance();
                    // Position indexes the same scene list the adapter shows.
                    LightScene theScene = masterStore.lightStores.lightScenes.getSceneAtPosition(position);
                    if (theScene != null) {
                        fragment.runScene(view, theScene.id, theScene.name);
                    }
                }
            }
        }

        @Override
        public void onEditClicked(int position) {
            if (fragmentRef != null && viewRef != null) {
                SceneFragment fragment = fragmentRef.get();
                View view = viewRef.get();
                // The empty master id selects the custom-scene path of processEditingRequest.
                fragment.processEditingRequest(view, "", position);
            }
        }

        @Override
        public void onFavouriteClicked(int position) {
            if (fragmentRef != null && viewRef != null) {
                SceneFragment fragment = fragmentRef.get();
                View view = viewRef.get();
                // A row's favourite action shows the favourite-limit snackbar.
                fragment.showFavouriteLimitSnackbar(view);
            }
        }
    }

    /**
     * Dismisses the static snackbar without clearing the field; the OK action and onPause clear
     * it.
     */
    private static class DismissSnackbarTask implements Runnable {

        @Override
        public void run() {
            if (snackbar != null) {
                snackbar.dismiss();
            }
        }
    }

    /**
     * Shows the help text only when there are no real scenes, and only on devices that are not AA
     * service devices; on AA service devices it is left as it is.
     */
    private void updateNoScenesHelp(MasterStore masterStore) {
        if (!HardwareDetector.isAaServiceDevice(getContext())) {
            if (masterStore.lightStores.lightScenes.numberOfRealScenes() == 0) {
                if (null != helpTextView) {
                    helpTextView.setVisibility(View.VISIBLE);
                }
            } else if (null != helpTextView) {
                helpTextView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            openSetTime();
        }
        return false;
    }

    /**
     * Drops broadcasts once the fragment is gone or when the action is null. Scene-count updates
     * refresh the help text, while sunset-time updates and updates to the sunset scene redraw the
     * sunset tile from lastSunsetTime.
     */
    private static class SceneUpdateReceiver extends BroadcastReceiver {

        private WeakReference<SceneFragment> fragmentRef;

        public SceneUpdateReceiver(SceneFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            SceneFragment f = fragmentRef.get();
            if (f == null) {
                return;
            }

            String action = intent.getAction();

            if (action == null) {
                Log.d(TAG, "Warning null intent.getAction");
                return;
            }

            switch (action) {
                case "com.renrilin.advantage.numberOfLightSceneUpdate":
                    synchronized (MasterStore.class) {
                        MasterStore masterStore = MasterStore.getInstance();
                        f.updateNoScenesHelp(masterStore);
                    }
                    break;

                case "com.renrilin.advantage.lightSunsetTimeUpdate":
                    synchronized (MasterStore.class) {
                        MasterStore masterStore = MasterStore.getInstance();
                        f.refreshSunsetTime(masterStore.lastSunsetTime);
                    }
                    break;

                case "com.renrilin.advantage.lightSceneUpdate":
                    // Updates without a sceneID extra, or for other scenes, change nothing.
                    String sceneID = intent.getStringExtra("sceneID");
                    if (sceneID == null) {
                        return;
                    }
                    if (sceneID.equals(SceneIds.SCENE_MY_SUNSET.id)) {
                        synchronized (MasterStore.class) {
                            MasterStore masterStore = MasterStore.getInstance();
                            f.refreshSunsetTime(masterStore.lastSunsetTime);
                        }
                    }
                    break;
                default:
                    break;

            }
        }
    }

}
