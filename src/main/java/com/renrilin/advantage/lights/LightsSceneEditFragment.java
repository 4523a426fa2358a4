/*
 * Edits one light scene held in the shared MasterStore as lightStore.editSceneData: its name,
 * start time, active days, timer on or off, and which lights take part. onCreateView wires the
 * views and posts InitLightsTask to prepare the shared light list that the grid adapter shows.
 * onResume loads the scene into the views and registers for sunset-time broadcasts, and onPause
 * writes the picker time back and unregisters. Continue and Run Now copy the form into the scene,
 * rebuild its light map, stop when no light is selected, send the scene through LightController
 * and add it to LightSceneStore or update it there. Scenes with ids of three characters or fewer
 * get a locked name and locked timer toggles, and the sunset scene shows the last sunset time in
 * place of the time and day pickers. Each MasterStore access here holds the MasterStore.class
 * lock, which the broadcast receiver and the delayed task also take.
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
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppPrefs;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.data.Light;
import com.renrilin.advantage.data.LightScene;
import com.renrilin.advantage.data.LightSceneStore;
import com.renrilin.advantage.data.LightStore;
import com.renrilin.advantage.myair4.R;
import com.renrilin.advantage.model.MasterStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import static com.renrilin.advantage.data.SceneIds.SCENE_MY_SUNSET;

/**
 * One onClick handles the location, help, back, continue, name field, delete, run-now and day
 * buttons, chosen by view id; the enable and disable toggles have their own listeners.
 */
public class LightsSceneEditFragment extends  com.renrilin.advantage.BaseAirFragment
        implements View.OnClickListener {

    private static final String TAG = "LightsSceneEditFragment";

    /**
     * Created with the fragment but registered only between onResume() and onPause(), so sunset
     * updates reach the views only while the screen is resumed.
     */
    private final SunsetReceiver sunsetReceiver = new SunsetReceiver(this);

    /**
     * Static and holding only a weak reference, so the receiver keeps no strong link to the
     * fragment; a broadcast that arrives after the fragment is collected is dropped.
     */
    private static class SunsetReceiver extends BroadcastReceiver {

        private WeakReference<LightsSceneEditFragment> fragmentRef;

        public SunsetReceiver(LightsSceneEditFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LightsSceneEditFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return; // Fragment reference is no longer valid
            }

            // Takes the same lock as every other MasterStore access here, so the edited scene
            // cannot change between the id check and the UI update.
            synchronized (MasterStore.class) {
                MasterStore masterStore = MasterStore.getInstance();

                String action = intent.getAction();
                if (action == null) {
                    Log.d(TAG,"Warning null intent.getAction");
                    return;
                }
                switch (action) {
                    case "com.renrilin.advantage.lightSunsetTimeUpdate":
                        Log.d(TAG, "sunset :" + masterStore.lastSunsetTime);
                        // Only the sunset scene shows a sunset time, so for any other edited scene
                        // the broadcast is ignored.
                        if (masterStore.lightStores.lightStore.editSceneData.id.equals(SCENE_MY_SUNSET.id))
                            fragment.updateSunsetUi(masterStore);
                        break;
                }
            }
        }
    }
    private ToggleButton enableToggle;
    private ToggleButton disableToggle;
    private LinearLayout timerLayout;
    private LinearLayout daysLayout;
    private LinearLayout noLocationLayout;
    private LinearLayout sunsetLayout;
    private WebView helpWebView;
    private ToggleButton helpToggle;
    private TimePicker timePicker;
    private EditText nameEdit;
    private ToggleButton[] dayToggles;
    private SceneEditLightsAdapter adapter;
    /**
     * Becomes the store's own lightsAndGroupsForScene list in onCreateView, so the adapter,
     * InitLightsTask and fillLightsIntoScene all work on the same list object.
     */
    private ArrayList<Light> lightsInScene = new ArrayList<>();
    private TextView setTheTimeText;
    private TextView sunsetTimeText;
    private LinearLayout setTimeLayout;
    private View deleteButtonLayout;
    private View deleteButtonSpace;
    /**
     * Holds whichever dialog is open, either the no-lights error or the delete confirmation;
     * dismissDialog() and the error dialog's OK button clear it, and onPause() only dismisses it.
     */
    private Dialog dialog;
    /**
     * The order here, Monday to Sunday, sets each toggle's index and its tag (index + 1). The day
     * bit maths in onResume() and onClick relies on it.
     */
    private static final int dayButtonIds[] = {R.id.btnMonday, R.id.btnTuesday,
            R.id.btnWednesday, R.id.btnThursday,
            R.id.btnFriday, R.id.btnSaturday,
            R.id.btnSunday};
    private static Snackbar snackbar;
    private final InitLightsTask initTask = new InitLightsTask();

    // Creates the scene edit view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_scene_times, container, false);

        LightsInSceneEditRecyclerView recyclerView = view.findViewById(R.id.recycler_view_in_scence_edit_lights_group);
        recyclerView.setHasFixedSize(true);

        GridLayoutManager layoutManager;
        // The column count comes from an integer resource chosen by orientation, so the landscape
        // and portrait grids can differ.
        if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int tot = getResources().getInteger(R.integer.number_lights_horizontal_edit_scene);
            layoutManager = new GridLayoutManager(container.getContext(),tot);
        } else {
            layoutManager = new GridLayoutManager(container.getContext(), getResources().getInteger(R.integer.number_lights_portrait));
        }
        recyclerView.setLayoutManager(layoutManager);

        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            // The store's list is taken, not copied, so the clear() below empties the store's list
            // as well before InitLightsTask calls initLightsAndGroupsForScene().
            lightsInScene = masterStore.lightStores.lightStore.lightsAndGroupsForScene;
            lightsInScene.clear();
        }
        adapter = new SceneEditLightsAdapter(layoutManager,lightsInScene);
        // The handler is static and shared by all instances, so this drops any task still pending
        // from an earlier view. The posted task runs later on the handler's looper, after this
        // method has attached the adapter.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(initTask, 10);
        recyclerView.setAdapter(adapter);

        deleteButtonLayout = view.findViewById(R.id.delete_button_layout);
        deleteButtonSpace = view.findViewById(R.id.delete_button_space);

        setTheTimeText = view.findViewById(R.id.set_the_time_text);
        setTimeLayout = view.findViewById(R.id.set_time_layout);
        Button setLocationButton = view.findViewById(R.id.btnSetLocation);
        setLocationButton.setOnClickListener(this);
        ImageView noLocationFoundImage = view.findViewById(R.id.no_location_found_image);

        helpToggle = view.findViewById(R.id.Help);
        helpToggle.setOnClickListener(this);

        helpWebView = view.findViewById(R.id.help_webview);

        timePicker = view.findViewById(R.id.tpStart);

        nameEdit = view.findViewById(R.id.ProgramNameEditView);
        nameEdit.setOnClickListener(this);

        // Pressing Done copies a non-blank typed name into the edited scene straight away;
        // returning false leaves the editor's default Done handling to run as well.
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    synchronized (MasterStore.class) {
                        MasterStore masterStore = MasterStore.getInstance();
                        syncNameField(masterStore.lightStores.lightStore.editSceneData);
                    }
                }
                return false;
            }
        });

        // A touch anywhere on the root view hides the keyboard while the name field is visible;
        // returning false leaves the touch unconsumed.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (nameEdit.getVisibility() == View.VISIBLE) {
                    InputMethodManager imm = (InputMethodManager)
                            getActivity()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                }
                return false;
            }
        });

        timerLayout = view.findViewById(R.id.layout_plan_timer_picker);
        daysLayout = view.findViewById(R.id.layout_plan_days);
        sunsetLayout = view.findViewById(R.id.layout_sunset_time);

        sunsetTimeText = view.findViewById(R.id.sunset_time_text);

        // Each toggle's tag is its 1-based day number. onClick reads it back to pick both the
        // toggle and the activeDays bit.
        dayToggles = new ToggleButton[dayButtonIds.length];
        for (int i = 0; i < dayButtonIds.length; i++) {
            dayToggles[i] = (ToggleButton) view.findViewById(dayButtonIds[i]);
            dayToggles[i].setTag(i + 1);

            dayToggles[i].setOnClickListener(this);
        }
        TextView planSummaryText = view.findViewById(R.id.plan_summary_text);
        noLocationLayout = view.findViewById(R.id.no_location_layout);


        view.findViewById(R.id.btnBack).setOnClickListener(this);
        view.findViewById(R.id.btnRunNow).setOnClickListener(this);
        view.findViewById(R.id.btnDelete).setOnClickListener(this);
        view.findViewById(R.id.btnContinue).setOnClickListener(this);

        Messages.setupMinutePicker(timePicker);

        enableToggle = view.findViewById(R.id.btnEnable);
        enableToggle.setChecked(true);
        // The two toggles act as a radio pair: each click checks the pressed one and unchecks the
        // other, so pressing the one already checked changes nothing. This writes
        // snapshotBuffer.enabled, while the scene's timerEnabled is read from enableToggle only at
        // save time or when the location screen opens.
        enableToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (MasterStore.class) {
                    MasterStore masterStore = MasterStore.getInstance();
                    masterStore.snapshotBuffer.enabled = true;
                    enableToggle.setChecked(true);
                    disableToggle.setChecked(!enableToggle.isChecked());
                    applyEnabledState(masterStore.lightStores.lightStore.editSceneData, enableToggle.isChecked());
                }
            }
        });
        disableToggle = view.findViewById(R.id.btnDisable);
        disableToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (MasterStore.class) {
                    MasterStore masterStore = MasterStore.getInstance();
                    masterStore.snapshotBuffer.enabled = false;
                    disableToggle.setChecked(true);
                    enableToggle.setChecked(!disableToggle.isChecked());
                    applyEnabledState(masterStore.lightStores.lightStore.editSceneData, enableToggle.isChecked());
                }
            }
        });

        // Set on the activity's window, so it stays in force for the whole activity after this
        // fragment is gone; nothing here puts back the earlier mode.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return view;
    }

    /**
     * Converts the picker to minutes since midnight, taking the picker's minute value as a
     * quarter-hour index, as onResume() sets it. Example: hour 19 and minute value 2 give 19 * 60
     * + 2 * 15 = 1170. The % 4 folds any value above 3 back into 0 to 45 minutes.
     */
    private void updateStartTime(LightScene scene) {
        int hours = timePicker.getCurrentHour();
        int minute = timePicker.getCurrentMinute();
        int minutes = (hours * 60) + ((minute % 4) * 15);
        scene.startTime = minutes;
    }

    /**
     * Static, so one handler is shared across instances and lives as long as the class;
     * onCreateView removes all of its callbacks before posting.
     */
    private final static Handler handler = new Handler();

    /**
     * For the sunset scene, enabling does not restore the timer and day layouts; onResume() hides them
     * for that scene anyway. Disabling always dims and disables both layouts.
     */
    private void applyEnabledState(LightScene editSceneData, boolean enabled) {
        if (enabled) {
            if (!editSceneData.id.equals(SCENE_MY_SUNSET.id)) {
                timerLayout.setAlpha(1);
                daysLayout.setAlpha(1);
            }
        } else {
            timerLayout.setAlpha(0.3f);
            daysLayout.setAlpha(0.3f);
        }
        if (enabled) {
            if (!editSceneData.id.equals(SCENE_MY_SUNSET.id)) {
                setChildrenEnabled(true, timerLayout);
                setChildrenEnabled(true, daysLayout);
            }
        } else {
            setChildrenEnabled(false, timerLayout);
            setChildrenEnabled(false, daysLayout);
        }
    }

    /**
     * Walks the tree depth first and sets both enabled and clickable on every descendant, so a
     * disabled layout ignores taps even on nested toggles. Earlier states are not remembered:
     * enabling makes every child enabled and clickable again.
     */
    private void setChildrenEnabled(boolean enabled, ViewGroup vg) {
        vg.setEnabled(enabled);

        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            child.setEnabled(enabled);
            child.setClickable(enabled);
            if (child instanceof ViewGroup) {
                setChildrenEnabled(enabled, (ViewGroup) child);
            }
        }
    }


    // Registers for updates and loads the edited scene into the views
    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregisterListener() in onPause().
        adapter.registerListener();

        IntentFilter filter = new IntentFilter("com.renrilin.advantage.lightSunsetTimeUpdate");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(sunsetReceiver, filter); // register

        // Moves the picker off its current hour and minute. Scenes with ids of three characters or
        // fewer skip the block below that loads the stored time, so they keep these values.
        if (timePicker.getCurrentHour() == 0)
            timePicker.setCurrentHour(1);
        else
            timePicker.setCurrentHour(0);

        if (timePicker.getCurrentMinute() == 0)
            timePicker.setCurrentMinute(1);
        else
            timePicker.setCurrentMinute(0);

        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();

            LightStore lightStore = masterStore.lightStores.lightStore;

            if (lightStore.editSceneData.id.length() > 3) // for a real scene, not the master declared ones with 3 char ids
            {
                // start time
                timePicker.setCurrentHour(lightStore.editSceneData.startTime.intValue() / 60);
                // Reverse of updateStartTime(): minutes past the hour become a quarter-hour index.
                // Example: startTime 1170 gives hour 1170 / 60 = 19 and index (1170 % 60) / 15 =
                // 2.
                timePicker.setCurrentMinute((lightStore.editSceneData.startTime.intValue() % 60) / 15);


                // days
                for (int i = 0; i < 7; i++) {
                    // Index 0 is Monday, so Monday to Saturday use bits 1 to 6 and Sunday wraps to
                    // bit 0. Example: activeDays 65 has bits 0 and 6 set, which checks only Sunday
                    // and Saturday.
                    int COMPENSATE_FOR_DAY_OFFSET = (i + 1) % 7;
                    if ((lightStore.editSceneData.activeDays.intValue() & (1 << COMPENSATE_FOR_DAY_OFFSET)) != 0)
                        dayToggles[i].setChecked(true);
                    else
                        dayToggles[i].setChecked(false);
                }

                // A null timerEnabled is shown as disabled.
                if ((lightStore.editSceneData.timerEnabled != null) &&
                        lightStore.editSceneData.timerEnabled) {
                    enableToggle.setChecked(true);
                    disableToggle.setChecked(false);
                } else {
                    enableToggle.setChecked(false);
                    disableToggle.setChecked(true);
                }

                enableToggle.setEnabled(true);
                disableToggle.setEnabled(true);
                nameEdit.setEnabled(true);

                enableToggle.setAlpha(1);
                disableToggle.setAlpha(1);
                nameEdit.setAlpha(1);

                // Must come after the toggles are set from timerEnabled, since the checked state
                // of enableToggle decides whether the time and day layouts are dimmed or restored.
                applyEnabledState(masterStore.lightStores.lightStore.editSceneData, enableToggle.isChecked());

                deleteButtonLayout.setVisibility(View.VISIBLE);
                if (deleteButtonSpace != null) {
                    deleteButtonSpace.setVisibility(View.VISIBLE);
                }
            } else {
                // Master scenes start with the timer shown as disabled and both toggles locked;
                // applyEnabledState() below is then called with false, which dims and disables the
                // time and day layouts.
                enableToggle.setChecked(false);
                disableToggle.setChecked(true);

                nameEdit.setEnabled(false); // dont allow editing of automatic scene name
                enableToggle.setEnabled(false);
                disableToggle.setEnabled(false);

                enableToggle.setAlpha(.3f);
                disableToggle.setAlpha(.3f);
                nameEdit.setAlpha(1);
                nameEdit.setBackgroundResource(R.drawable.greybuttonnoshadow);

                applyEnabledState(masterStore.lightStores.lightStore.editSceneData, enableToggle.isChecked());

                if (!masterStore.lightStores.lightStore.editSceneData.id.equals(SCENE_MY_SUNSET.id)) {
                    setTheTimeText.setVisibility(View.INVISIBLE);
                    setTimeLayout.setVisibility(View.INVISIBLE);
                }
                deleteButtonLayout.setVisibility(View.GONE);
                if (deleteButtonSpace != null) {
                    deleteButtonSpace.setVisibility(View.GONE);
                }
                // The sunset scene gets its stored timer state back and swaps the time and day
                // layouts for the sunset layout; updateSunsetUi() unlocks the toggles again when a
                // sunset time is known.
                if (lightStore.editSceneData.id.equals(SCENE_MY_SUNSET.id)) {
                    if ((lightStore.editSceneData.timerEnabled != null) &&
                            lightStore.editSceneData.timerEnabled) {
                        enableToggle.setChecked(true);
                        disableToggle.setChecked(false);
                    } else {
                        enableToggle.setChecked(false);
                        disableToggle.setChecked(true);
                    }
                    timerLayout.setVisibility(View.GONE);
                    daysLayout.setVisibility(View.GONE);
                    sunsetLayout.setVisibility(View.VISIBLE);
                    updateSunsetUi(masterStore);
                }
            }


            // The page loads even while help is hidden, so it is in place when showHelp() makes
            // the view visible.
            if (masterStore.lightStores.lightStore.editSceneData.id.equals(SCENE_MY_SUNSET.id)) {
                helpWebView.loadUrl("file:///android_asset/light_help_set_sunset_scene.html");
            }
            else
            {
                helpWebView.loadUrl("file:///android_asset/light_help_set_scenes.html");
            }

            // sceneSetTimePending carries the help state across pauses: onPause() unchecks the
            // toggle but leaves the flag as it was, so it is restored here.
            helpToggle.setChecked(ActivityMain.sceneSetTimePending.get());
            showHelp(helpToggle.isChecked(), masterStore.lightStores.lightStore.editSceneData.id.equals(SCENE_MY_SUNSET.id));

            nameEdit.setText(lightStore.editSceneData.name);
            nameEdit.requestFocus();
            nameEdit.setSelectAllOnFocus(true);
        }

    }


    /**
     * Sets a plain WebViewClient and reloads the page each time help is shown, so pages load
     * inside the WebView rather than being handed to another app.
     */
    private void showHelp(boolean show, boolean sunset) {
        if (show) {
            if (sunset) {
                Log.d(TAG, "file:///android_asset/light_help_set_sunset_scene.html");
                helpWebView.setWebViewClient(new WebViewClient());
                helpWebView.loadUrl("file:///android_asset/light_help_set_sunset_scene.html");
            } else {
                Log.d(TAG, "file:///android_asset/light_help_set_scenes.html");
                helpWebView.setWebViewClient(new WebViewClient());
                helpWebView.loadUrl("file:///android_asset/light_help_set_scenes.html");
            }
            helpWebView.setVisibility(View.VISIBLE);
        } else {
            helpWebView.setVisibility(View.GONE);
        }
    }

    /**
     * A null or empty lastSunsetTime counts as no known location: the no-location prompt shows and
     * the toggles are locked. Otherwise the time is shown and the toggles are unlocked. Its
     * callers here, onResume() and the receiver, hold the MasterStore lock while calling it.
     */
    private void updateSunsetUi(MasterStore masterStore) {

        if (masterStore.lastSunsetTime != null &&
                (masterStore.lastSunsetTime.isEmpty() == false)) {
            noLocationLayout.setVisibility(View.GONE);
            sunsetTimeText.setVisibility(View.VISIBLE);
            sunsetTimeText.setText(masterStore.lastSunsetTime);
            enableToggle.setEnabled(true);
            disableToggle.setEnabled(true);
            enableToggle.setAlpha(1);
            disableToggle.setAlpha(1);
        } else {
            noLocationLayout.setVisibility(View.VISIBLE);
            sunsetTimeText.setVisibility(View.GONE);
            enableToggle.setEnabled(false);
            disableToggle.setEnabled(false);
            enableToggle.setAlpha(.3f);
            disableToggle.setAlpha(.3f);
        }

    }


    /**
     * Sends the scene with a blank name through the same path as a save, then clears its favourite
     * mark if it has one and removes it from LightSceneStore. The lock is reentrant, so calling
     * this from the delete handler, which already holds MasterStore.class, does not block.
     */
    private void deleteScene(LightScene scene) {

        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();

            scene.name = "";
            saveScene(scene);

            LightSceneStore lightSceneStore = masterStore.lightStores.lightScenes;

            // finally delete from our local store
            if (AppPrefs.isSceneFavourite(getContext(),scene.id ))
                AppPrefs.toggleSceneFavourite(getContext(),scene.id );
            lightSceneStore.deleteScene(getContext(),scene.id);
        }

    }

    // Stores the edited start time, closes dialogs and unregisters
    @Override
    public void onPause() {
        super.onPause();
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            adapter.unregisterListener();
            // The picker time is written into the edited scene on every pause, so it survives a
            // trip to another screen, such as the location one, and back.
            updateStartTime(masterStore.lightStores.lightStore.editSceneData);
        }

        // The dialog is dismissed here but the field keeps its reference until dismissDialog() or
        // the OK button clears it.
        if (dialog != null) {
            dialog.dismiss();
        }

        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
        helpToggle.setChecked(false);

        // An unregister failure is logged instead of thrown, so the pause always completes.
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(sunsetReceiver); // de-register
        } catch (IllegalArgumentException e) {
            Messages.logError(e);
        }
    }

    /**
     * Rebuilds the scene's light map from nothing on each call, so lights unticked since the last
     * call drop out. Only entries with enableInScene set and type 2 or 3 are copied, keyed by id,
     * so a later entry with the same id replaces an earlier one. An empty map is what
     * validateSceneLights() rejects.
     */
    private void fillLightsIntoScene(LightStore lightStore) {

        lightStore.editSceneData.lights = new HashMap<String, Light>();
        for (final Light light : lightsInScene)  {

            if (light.enableInScene  && (light.type.equals(2) || (light.type.equals(3)))) {

                Light inSceneLight = new Light();
                inSceneLight.updateLightDataForScene(light);
                lightStore.editSceneData.lights.put(inSceneLight.id,inSceneLight);
            }
        }
        Log.d(TAG,"DBG SC total lights to be sent:" +lightStore.editSceneData.lights.size());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Stores the timer choice and the current light selection in the edited scene before
            // switching screens, without sending it, so both are in place on return.
            case R.id.btnSetLocation: {
                synchronized (MasterStore.class) {
                    MasterStore masterStore = MasterStore.getInstance();
                    masterStore.lightStores.lightStore.editSceneData.timerEnabled = enableToggle.isChecked();
                    fillLightsIntoScene(masterStore.lightStores.lightStore);
                }
                Messages.showMainMessage(getActivity(), "FragmentLightsSetLocation", 0);
                break;
            }

            case R.id.Help: {
                ActivityMain.sceneSetTimePending.set (helpToggle.isChecked() );
                synchronized (MasterStore.class) {
                    MasterStore masterStore = MasterStore.getInstance();
                    showHelp(helpToggle.isChecked(),  masterStore.lightStores.lightStore.editSceneData.id.equals(SCENE_MY_SUNSET.id));
                }
                break;
            }

            // Leaves without sending or storing the scene, and clears newScene.
            case R.id.btnBack: {
                synchronized (MasterStore.class) {
                    MasterStore.getInstance().lightStores.lightStore.newScene = false;
                }
                Messages.showMainMessage(getActivity(), "FragmentLightsScenes", 0);
                break;
            }
            case R.id.btnContinue: {
                // A blank or whitespace-only name keeps the scene's current name. runNow is
                // cleared here, while Run Now sets it to true.
                if (nameEdit.getText() != null) {
                    synchronized (MasterStore.class) {
                        MasterStore masterStore = MasterStore.getInstance();
                        LightSceneStore lightSceneStore = masterStore.lightStores.lightScenes;

                        String name = nameEdit.getText().toString().trim();
                        if (!name.isEmpty())
                            masterStore.lightStores.lightStore.editSceneData.name = name;
                        updateStartTime(masterStore.lightStores.lightStore.editSceneData);

                        masterStore.lightStores.lightStore.editSceneData.timerEnabled = enableToggle.isChecked();
                        masterStore.lightStores.lightStore.editSceneData.runNow = null;

                        fillLightsIntoScene(masterStore.lightStores.lightStore);

                        // With no lights selected this shows an error dialog and returns before
                        // the send and the screen change, so the user stays here to fix the
                        // selection.
                        if (!validateSceneLights(v, masterStore.lightStores.lightStore.editSceneData))
                            return;

                        // The scene goes to LightController before the local store is updated.
                        saveScene(masterStore.lightStores.lightStore.editSceneData);

                        if (!masterStore.lightStores.lightStore.newScene) {
                            LightScene originalScene;

                            if (masterStore.lightStores.lightStore.editSceneData.id.length() > 3) //  real scenes have longer ids than the 3 char master scenes
                                originalScene = lightSceneStore.getScene(masterStore.lightStores.lightStore.editSceneData.id);
                            else
                                originalScene = lightSceneStore.getMasterScene(masterStore.lightStores.lightStore.editSceneData.id);

                            // An existing scene that is missing from the store is only logged, and
                            // the screen still returns to the scene list.
                            if (originalScene != null)
                                originalScene.update(getContext(),masterStore.lightStores.lightStore.editSceneData, null);
                            else
                                Log.d(TAG, "Trying to edit null scene");
                        } else {
                            // A new scene is added at index numberOfRealScenes(), and newScene is
                            // cleared so a second press updates it instead of adding it again.
                            lightSceneStore.addScene(getContext(),masterStore.lightStores.lightStore.editSceneData, lightSceneStore.numberOfRealScenes());
                            masterStore.lightStores.lightStore.newScene = false;
                        }
                    }
                }

                Messages.showMainMessage(getActivity(), "FragmentLightsScenes", 0);

                break;
            }
            case R.id.ProgramNameEditView: {
                nameEdit.clearFocus();
                nameEdit.requestFocus();
                break;
            }
            case R.id.btnDelete: {
                showDeleteDialog();
                break;
            }
            // Unlike Continue, this stays on the screen, marks runNow true and, for an existing
            // scene, does not update LightSceneStore; a new scene is still added to the store
            // here.
            case R.id.btnRunNow: {
                Log.d(TAG, "run now pressed");
                synchronized (MasterStore.class) {
                    MasterStore masterStore = MasterStore.getInstance();

                    updateStartTime(masterStore.lightStores.lightStore.editSceneData);

                    masterStore.lightStores.lightStore.editSceneData.timerEnabled = enableToggle.isChecked();
                    masterStore.lightStores.lightStore.editSceneData.runNow = true;

                    String runName = nameEdit.getText().toString().trim();
                    if (!runName.isEmpty())
                        masterStore.lightStores.lightStore.editSceneData.name = runName;


                    fillLightsIntoScene(masterStore.lightStores.lightStore);

                    if (!validateSceneLights(v, masterStore.lightStores.lightStore.editSceneData))
                        return;

                    saveScene(masterStore.lightStores.lightStore.editSceneData);
                    if (masterStore.lightStores.lightStore.newScene) {
                        LightSceneStore lightSceneStore = masterStore.lightStores.lightScenes;
                        lightSceneStore.addScene(getContext(), masterStore.lightStores.lightStore.editSceneData, lightSceneStore.numberOfRealScenes());
                    }
                    masterStore.lightStores.lightStore.newScene = false;
                }
                Messages.showMainText(getActivity(), "Running scene");
                break;
            }
            case R.id.btnSunday:
            case R.id.btnSaturday:
            case R.id.btnFriday:
            case R.id.btnThursday:
            case R.id.btnWednesday:
            case R.id.btnTuesday:
            case R.id.btnMonday: {
                // A missing tag or one outside 1 to 7 is ignored.
                Integer day = (Integer) v.getTag();
                if ((day != null) && (day > 0) && (day < 8)) {
                    synchronized (MasterStore.class) {
                        MasterStore masterStore = MasterStore.getInstance();

                        // The tag is 1 for Monday to 7 for Sunday, so day % 7 gives the same bit
                        // layout as onResume(): Sunday is 7 % 7 = 0. The stored bit decides the new
                        // state, not the toggle's own checked state, and the toggle is then set to
                        // match it.
                        if ((masterStore.lightStores.lightStore.editSceneData.activeDays & (1 << (day % 7))) != 0) {
                            dayToggles[day - 1].setChecked(false);
                            // Example: with activeDays 65, the Saturday toggle (tag 6) tests bit
                            // 64, which is set, so the toggle unchecks and activeDays becomes 1.
                            masterStore.lightStores.lightStore.editSceneData.activeDays = masterStore.lightStores.lightStore.editSceneData.activeDays & (~(1 << (day % 7)));
                        } else {
                            dayToggles[day - 1].setChecked(true);
                            masterStore.lightStores.lightStore.editSceneData.activeDays = masterStore.lightStores.lightStore.editSceneData.activeDays | (1 << (day % 7));
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns true when the scene has at least one light. Otherwise it shows an error dialog,
     * stored in the dialog field, and returns false; a dialog already held in that field is not
     * dismissed first.
     */
    private boolean validateSceneLights(View v, LightScene editSceneData) {
        if (editSceneData.lights.size() == 0) {
            dialog = new Dialog(v.getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.program_clash_dialog_layout);
            ((TextView) dialog.findViewById(R.id.Message)).setText("Scene error");
            ((TextView) dialog.findViewById(R.id.renameDescription)).setText(R.string.noLightsControlledInSceneString);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            ((Button) dialog.findViewById(R.id.buttonOK))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            dialog = null;
                        }
                    });

            dialog.getWindow().getAttributes().gravity = Gravity.CENTER_HORIZONTAL;
            // The window is kept not focusable while it is shown and copies the activity's system
            // UI visibility flags, then the flag is cleared so the OK button can take input.
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.show();
            dialog.getWindow().getDecorView().setSystemUiVisibility(getActivity()
                    .getWindow().getDecorView().getSystemUiVisibility());
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.setCanceledOnTouchOutside(false);
            return false;
        }
        return true;
    }

    /**
     * Saving, running and deleting all send the scene through this one call to LightController.
     */
    private void saveScene(LightScene editSceneData) {
        LightController.getInstance().sendLightScene(getActivity(), editSceneData);
    }

    private void showDeleteDialog() {

        // Any dialog already held is dismissed first, so the field refers only to the new one.
        dismissDialog();
        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_snapshot_edit);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        ((TextView) dialog.findViewById(R.id.dialog_title)).setText("delete scene");

        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();

            // Without an edited scene the delete button is not wired, so only Cancel acts.
            if (masterStore.lightStores.lightStore.editSceneData != null) {
                Button deleteButton = dialog.findViewById(R.id.btnDelete);
                deleteButton.setVisibility(View.VISIBLE);
                Button editButton = dialog.findViewById(R.id.btnEditProgram);
                editButton.setVisibility(View.GONE);
                ((TextView) dialog.findViewById(R.id.renameDescription)).setText("are you sure?");

                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDeleteDialog();
                        synchronized (MasterStore.class) {
                            MasterStore masterStore = MasterStore.getInstance();

                            // The scene is deleted only if its id is a key in the master data's
                            // scene map; the screen returns to the scene list either way.
                            if (masterStore.masterData.myLights.scenes.containsKey(masterStore.lightStores.lightStore.editSceneData.id))
                                deleteScene(masterStore.lightStores.lightStore.editSceneData);
                        }

                        Messages.showMainMessage(getActivity(), "FragmentLightsScenes", 0);
                    }
                });
            }
        }

        dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDeleteDialog();
            }
        });


        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void dismissDeleteDialog() {
        dismissDialog();
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }


    /**
     * Keeps the current name when the field is blank, then writes the chosen name back into the
     * field and places the cursor at its end.
     */
    private void syncNameField(LightScene editSceneData) {
        if (nameEdit.getText() != null) {
            String name = nameEdit.getText().toString();

            if ((name.trim().length() != 0) && !name.equals(""))
                editSceneData.name = name;
        }

        nameEdit.setText(editSceneData.name);
        nameEdit.setSelection(editSceneData.name.length());
    }

    /**
     * Static, with no fragment reference, so a pending post keeps no fragment alive. It rebuilds
     * lightsAndGroupsForScene under the lock and then passes each entry to
     * checkAndUpdateGroupIncludedStateInEditSceneForALight.
     */
    private static class InitLightsTask implements Runnable
    {
        @Override
        public void run()
        {
            synchronized (MasterStore.class) {
                MasterStore masterStore = MasterStore.getInstance();
                masterStore.lightStores.lightStore.initLightsAndGroupsForScene();
                for (Light light:masterStore.lightStores.lightStore.lightsAndGroupsForScene)
                {
                    masterStore.lightStores.lightStore.checkAndUpdateGroupIncludedStateInEditSceneForALight(light);
                }
            }
        }
    } // private static class InitLightsTask


}
