/*
 * Draws one light row in a list used for editing a scene or showing favourites, and turns taps on
 * its name, power, plus, minus and checkbox into changes to the shared light store, always under a
 * lock on MasterStore.class. A tap first blocks incoming light updates in the store for four
 * seconds, then edits the light record and redraws the row through bindLightData.
 * registerBroadcasts attaches a receiver whose light-data broadcasts redraw the row when their
 * roomId extra matches lightId, and it draws the row once with animation; unregisterBroadcasts
 * detaches that receiver again.
 */
package com.renrilin.advantage.lights;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.renrilin.advantage.AutoSizeTextView;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.data.Light;
import com.renrilin.advantage.mode.OnOffState;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

import java.lang.ref.WeakReference;

/**
 * View types 2 and 5 show full brightness controls, and types 3 and 6 hide plus and minus; on
 * click, types 2 and 3 take their light from the scene-edit list and any other type from the
 * favourites list.
 */
class LightRowHolder extends LightBaseViewHolder {
    private final static String TAG = "LightRowHolder";
    /**
     * Id of the light this row shows: it keys the store lookups in adjustBrightness and
     * registerBroadcasts and is matched against the roomId extra of broadcasts. It stays empty
     * until bindPosition or registerBroadcasts finds a light.
     */
    public String lightId = "";
    /**
     * Holds the row only weakly, so a registered receiver does not keep a discarded row alive.
     */
    private final LightUpdateReceiver receiver = new LightUpdateReceiver(this);
    private final AutoSizeTextView nameView;
    private final ViewLightInEditSceneBackground backgroundView;
    private Button minusButton;
    private Button plusButton;
    private Button powerButton;
    private CheckBox enabledCheckBox;
    private int pendingValue = 0;
    private ImageView minusImage;
    private ImageView plusImage;
    private View backgroundImage;
    private View dummyBackground;
    private Boolean lightOn = null;
    private final int viewType;
    private String lastLightName;
    /**
     * Static, so one task is shared by all rows, and each new holder replaces it with a task bound
     * to its own item view's context.
     */
    private static DelayedUnblockTask blockUpdateTask;
    private final ValueAnimator animator = new ValueAnimator();

    // constructor
    LightRowHolder(View itemView, int type) {
        super(itemView);
        backgroundImage = itemView.findViewById(R.id.background_image);
        dummyBackground = itemView.findViewById(R.id.dummy_background);
        viewType = type;
        backgroundView = itemView.findViewById(R.id.light_name_background);
        nameView = itemView.findViewById(R.id.light_name);
        nameView.setOnClickListener(this);
        // Types 2 and 5 route plus, minus and power taps to onClick.
        if (viewType == 2 || viewType == 5) {
            minusImage = itemView.findViewById(R.id.light_minus_image);
            minusButton = itemView.findViewById(R.id.light_minus);
            itemView.findViewById(R.id.light_minus).setOnClickListener(this);
            plusButton = itemView.findViewById(R.id.light_plus);
            plusImage = itemView.findViewById(R.id.light_plus_image);
            itemView.findViewById(R.id.light_plus).setOnClickListener(this);
            powerButton = itemView.findViewById(R.id.light_power);
            itemView.findViewById(R.id.light_power).setOnClickListener(this);
        } else if (viewType == 3 || viewType == 6) {
            // hide the brightness controls for favourites
            minusButton = itemView.findViewById(R.id.light_minus);
            minusButton.setVisibility(View.INVISIBLE);
            minusImage = itemView.findViewById(R.id.light_minus_image);
            minusImage.setVisibility(View.INVISIBLE);
            plusButton = itemView.findViewById(R.id.light_plus);
            plusButton.setVisibility(View.INVISIBLE);
            plusImage = itemView.findViewById(R.id.light_plus_image);
            plusImage.setVisibility(View.INVISIBLE);
            powerButton = itemView.findViewById(R.id.light_power);
            powerButton.setOnClickListener(this);
        }
        enabledCheckBox = itemView.findViewById(R.id.light_checkbox_image);
        // Rows start included in the scene; bindLightData changes this only when the light's
        // enableInScene is set.
        enabledCheckBox.setChecked(true);
        enabledCheckBox.setOnClickListener(this);
        // Each new row replaces the shared unblock task, so a later blockLightUpdates cancels and
        // reposts the newest instance.
        blockUpdateTask = new DelayedUnblockTask(itemView.getContext());
    }

    /**
     * An excluded light is dimmed to 30 percent and its brightness background is hidden
     * completely, while an included one is drawn fully opaque.
     */
    private void setActiveAppearance(boolean active) {
        if (active) {
            backgroundImage.setAlpha((float) 1.0);
            backgroundView.setAlpha((float) 1.0);
            nameView.setAlpha((float) 1.0);
            minusImage.setAlpha((float) 1.0);
            plusImage.setAlpha((float) 1.0);
            dummyBackground.setAlpha((float) 1.0);
        } else {
            backgroundImage.setAlpha((float) 0.3);
            backgroundView.setAlpha((float) 0.0);
            nameView.setAlpha((float) 0.3);
            minusImage.setAlpha((float) 0.3);
            plusImage.setAlpha((float) 0.3);
            dummyBackground.setAlpha((float) 0.3);
        }
        setButtonsEnabled(active);
    }

    /**
     * Only minus and power are disabled; plus stays clickable, so tapping it on an excluded light
     * puts the light back into the scene (see onClick).
     */
    private void setButtonsEnabled(boolean enabled) {
        minusButton.setEnabled(enabled);
        minusButton.setClickable(enabled);
        powerButton.setEnabled(enabled);
        powerButton.setClickable(enabled);
    }

    @Override
    // handle click events from an item, which causes the Controller to send commands
    public void onClick(View v) {
        Log.d(TAG, "onClick " + v.toString());
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            Light light;
            // The tapped row is resolved by its adapter position in whichever list the view type
            // selects.
            if (viewType == 2 || viewType == 3) {
                light = masterStore.lightStores.lightStore.getLightAtPositionForSceneEdit(getAdapterPosition());
            } else {
                light = masterStore.lightStores.lightFavourites.getLightFavourite(getAdapterPosition());
            }
            // A light missing at this position is ignored before any update block is set.
            if (light == null) {
                Log.d(TAG, "Warning clicking null light");
                return;
            }

            blockLightUpdates();   // ensure UI status is seen even if being hammered
            switch (v.getId()) {
                case R.id.light_power:
                    // Flips the on or off state in the store record itself and redraws without
                    // animation.
                    if (light.state.equals(OnOffState.on)) light.state = OnOffState.off;
                    else light.state = OnOffState.on;
                    bindLightData(light, false);
                    break;
                case R.id.light_checkbox_image:
                    // The checkbox has already toggled when this runs, so isChecked gives the new
                    // choice; it is copied into enableInScene, and the store then rechecks the
                    // group inclusion for this light.
                    setActiveAppearance(enabledCheckBox.isChecked());
                    light.enableInScene = enabledCheckBox.isChecked();
                    Log.d(TAG, "Light " + light.name + " state in scene is " + light.enableInScene);
                    masterStore.lightStores.lightStore.checkAndUpdateGroupIncludedStateInEditSceneForALight(light);
                    break;
                case R.id.light_minus:
                    adjustBrightness(v.getContext(), -1);
                    break;
                case R.id.light_plus:
                    // On an excluded light the first plus tap only re-includes it; the brightness
                    // changes on the next tap.
                    if (!enabledCheckBox.isChecked()) {
                        enabledCheckBox.setChecked(true);
                        setActiveAppearance(enabledCheckBox.isChecked());
                        light.enableInScene = enabledCheckBox.isChecked();
                        Log.d(TAG, "Light " + light.name + " state in scene is " + light.enableInScene);
                        masterStore.lightStores.lightStore.checkAndUpdateGroupIncludedStateInEditSceneForALight(light);
                    } else {
                        adjustBrightness(v.getContext(), 1);
                    }
                    break;
                default:
                    break;

            }
        }
    }

    void blockLightUpdates() {
        synchronized (MasterStore.class) {
            // The store holds one flag for all lights; it is raised here and lowered by the shared
            // DelayedUnblockTask.
            MasterStore.getInstance().lightStores.lightStore.setBlockLightUpdates(null, true);
        }
        itemView.getHandler().removeCallbacks(blockUpdateTask);         // remove old delayed timer, if any
        // Repeated taps keep pushing the unblock back, so updates resume 4000 ms after the last
        // tap.
        itemView.getHandler().postDelayed(blockUpdateTask, 4000);    // restart timer
    }

    /**
     * Returns true only when a light is found for lightId and the clamped value differs from the
     * one shown.
     */
    private boolean adjustBrightness(Context context, int dir) {
        Light light;
        int newValue;
        // The step starts from the value the background view shows, not from the store record. For
        // example, old 95 with plus gives min(100, 105) = 100, while old 100 with plus or old 10
        // with minus (max(10, 0) = 10) leaves the value unchanged.
        int oldValue = backgroundView.getStoredValue();
        // brightness goes up in steps of 10
        newValue = Math.min(100, Math.max(10, dir*10 + oldValue));
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            light = masterStore.lightStores.lightStore.getLightForSceneEdit(lightId);  // get record
            // An unchanged value returns early, so nothing is sent at either end of the range.
            if (light == null || oldValue == newValue) {
                return false;
            }
            if (light.state.equals(OnOffState.on)) {
                // Redraws at once with the new level, keeping the on or off look, before the
                // controller is asked to set it.
                backgroundView.setState(true, newValue, false);
            } else {
                backgroundView.setState(false, newValue, false);
            }
            LightController lightController = LightController.getInstance();
            lightController.setLightValue(context, light, newValue, false);
        }
        return true;
    }

    @Override
    public void bindPosition(int position) {
        @SuppressWarnings("UnusedAssignment")
        Light light = null;
        synchronized (MasterStore.class) {
            // Always reads the scene-edit list, whatever the view type.
            light = MasterStore.getInstance().lightStores.lightStore.getLightAtPositionForSceneEdit(position);
            if (light != null) {
                // Only the id and name are set here; state, level and checkbox are drawn by
                // bindLightData.
                lightId = light.id;
                if (light.name != null) {
                    nameView.setText(light.name);
                }
            } else {
                Log.d(TAG, "DBG datalight is null");
            }
        }
        Log.d(TAG, "onBind " + lightId);
    }

    private static class LightUpdateReceiver extends BroadcastReceiver {
        private WeakReference<LightRowHolder> rowRef;

        LightUpdateReceiver(LightRowHolder row) {
            rowRef = new WeakReference<>(row);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // If the row has been collected, the broadcast is dropped.
            LightRowHolder row = rowRef.get();
            if (row == null) return;
            String intentString = intent.getAction();
            if (intentString == null) {
                Log.d(TAG, "Warning null intent.getAction");
                return;
            }
            switch (intentString) {
                case "com.renrilin.advantage.lightDataUpdate":
                    String roomId = intent.getStringExtra("roomId");
                    // Broadcasts carry the light id in a roomId extra; one for another light is
                    // ignored, and a missing extra is only logged.
                    if (roomId != null && roomId.equals(row.lightId)) {
                        synchronized (MasterStore.class) {
                            Light light = MasterStore.getInstance().lightStores.lightStore.getLightForSceneEdit(row.lightId);
                            if (light != null) {
                                // Redraws from the store record without animation.
                                row.bindLightData(light, false);
                            } else {
                                Log.d(TAG, "Warning cannot find data for light " + row.lightId);
                            }
                        }
                    } else {
                        if (roomId == null) Log.d(TAG, "Warning - receiving broadcast with null roomID");
                    }
                    break;
            }
        }
    }

    private static class DelayedUnblockTask implements Runnable {
        // static inner class doesn't hold an implicit reference to the outer class
        private final WeakReference<Context> contextRef;

        DelayedUnblockTask(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public void run() {
            // If the context has been collected the run does nothing; otherwise the store's block
            // flag is lowered for all lights.
            Context context = contextRef.get();
            if (context == null) return;
            synchronized (MasterStore.class) {
                MasterStore masterStore = MasterStore.getInstance();
                masterStore.lightStores.lightStore.setBlockLightUpdates(context, false);
            }
        }
    }

    // add a broadcast receiver for actions that involve changes to light data
    // and run initial update
    void registerBroadcasts() {
        // Removing the receiver first keeps repeated calls from registering it twice.
        unregisterBroadcasts();
        Log.d(TAG, "registerBroadcasts " + lightId);
        Context context = itemView.getContext();
        if (context != null) {
            // intent filter for light data update broadcasts
            IntentFilter filter = new IntentFilter("com.renrilin.advantage.lightDataUpdate");
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        }
        synchronized (MasterStore.class) {
            Light light = MasterStore.getInstance().lightStores.lightStore.getLightForSceneEdit(lightId);
            if (light != null) {
                lightId = light.id;
                // This first draw after registering animates, unlike the redraws after taps and
                // broadcasts.
                bindLightData(light, true);
            }
        }
    }

    // unregister this object's broadcast receivers
    void unregisterBroadcasts() {
        Log.d(TAG, "unregisterBroadcasts " + lightId);
        Context context = itemView.getContext();
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            // A pending unblock is left to run: all rows share it, and it only lifts the block.
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from unregistering is logged instead of thrown.
            Messages.logError(e);
        }
    }

    private void bindLightData(Light light, boolean animate) {
        if (light == null) {
            Log.d(TAG, "Warning no data for this light!");
            return;
        }
        Log.d(TAG, "Updating light " + lightId + " " + light.getLightState() + " " + light.value);
        // The name is rewritten only when it changes, and a missing name leaves it as it is.
        // lastLightName starts null, so the first bind of a named light always sets it.
        if (light.name != null && !light.name.equals(lastLightName)) {
            lastLightName = light.name;
            nameView.setText(light.name);
        }
        // A missing value is written back into the record as 100, so the store's light keeps that
        // default afterwards.
        if (light.value == null) light.value = 100;     // in case of missing data
        backgroundView.setState(light.state.equals(OnOffState.on), light.value, animate);
        lightOn = light.state.equals(OnOffState.on);
        // A null enableInScene leaves the checkbox and the dimming as they were.
        if (light.enableInScene != null) {
            enabledCheckBox.setChecked(light.enableInScene);
            setActiveAppearance(enabledCheckBox.isChecked());
        }
    }
}
