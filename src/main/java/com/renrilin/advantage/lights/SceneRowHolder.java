/*
 * Shows one lighting scene slot in a list, with its name, the weekdays and start time of its timer
 * and a favourite star, or an empty slot when no scene sits at the position. Taps are passed on by
 * adapter position to a SceneActionListener for play, edit or favourite, and the star is first
 * toggled in AppPrefs. updateScene is the one redraw path: bindPosition, registerBroadcasts, the
 * scene broadcast receiver and onClick all call it under a lock on MasterStore.class. Layout
 * depends on HardwareDetector: devices that are not service devices get a phone layout with a
 * separate scene button and no edit controls, and an empty slot there is hidden.
 */
package com.renrilin.advantage.lights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrilin.advantage.AppPrefs;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.data.LightScene;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;

class SceneRowHolder extends LightBaseViewHolder {
    /**
     * Callbacks receive the holder's adapter position rather than a scene id.
     */
    interface SceneActionListener {
        void onPlayClicked(int position);
        void onEditClicked(int position);
        void onFavouriteClicked(int position);
    }

    private final static String TAG = "SceneRowHolder";
    private final ImageView sceneImage;
    private final Button sceneButton;
    /**
     * Kept so updateScene can restore the button background that showEmptySlot removes.
     */
    private final Drawable sceneButtonBackground;
    private final Button phoneSceneButton;
    private ImageView editPencil;
    private Button editButton;
    private ImageView ecoSceneImage;
    /**
     * favouriteIcon and favouriteToggle are found by the same id, so both name one view: the first
     * is used for its visibility, the second for the star image and clicks.
     */
    private final ImageView favouriteIcon;
    private ImageView favouriteToggle;
    private LinearLayout rootLayout;
    private int sceneType;
    private int activeDayColor;
    private int inactiveDayColor;
    /**
     * Id of the shown scene, or null while an empty slot is shown; onClick and registerBroadcasts
     * look the scene up by it.
     */
    private String sceneId = null;
    private final SceneUpdateReceiver receiver = new SceneUpdateReceiver(this);
    /**
     * Set only by the service-device branch of showEmptySlot; while true, the scene buttons open
     * the editor instead of playing.
     */
    private boolean emptySlotShown = false;
    private SceneActionListener listener;
    private View phoneSpacer;
    private final Button fullSceneButton;
    private final LinearLayout daysLayout;
    private final TextView mondayLabel;
    private final TextView tuesdayLabel;
    private final TextView wednesdayLabel;
    private final TextView thursdayLabel;
    private final TextView fridayLabel;
    private final TextView saturdayLabel;
    private final TextView sundayLabel;
    private final TextView timeLabel;
    private final TextView disabledOverlay;

    // constructor
    SceneRowHolder(View itemView, int type, int activeColor, int inactiveColor, SceneActionListener sceneActionListener) {
        super(itemView);
        // The item view must be a LinearLayout, or this cast throws ClassCastException.
        rootLayout = (LinearLayout) itemView;
        sceneType = type;
        activeDayColor = activeColor;
        inactiveDayColor = inactiveColor;
        View spacerView = itemView.findViewById(R.id.image_pencil);
        int spacerVisible = View.GONE;
        spacerView.setVisibility(spacerVisible);
        spacerView = itemView.findViewById(R.id.button_edit_scene);
        spacerVisible = View.GONE;
        spacerView.setVisibility(spacerVisible);
        phoneSpacer = itemView.findViewById(R.id.phone_dummy_spacing);
        sceneImage = itemView.findViewById(R.id.light_scene_image);
        sceneButton = itemView.findViewById(R.id.light_scene_button);
        sceneButton.setOnClickListener(this);
        sceneButtonBackground = sceneButton.getBackground();
        phoneSceneButton = itemView.findViewById(R.id.light_scene_button_for_phone);
        phoneSceneButton.setOnClickListener(this);
        fullSceneButton = itemView.findViewById(R.id.full_light_scene_button);
        fullSceneButton.setOnClickListener(this);
        editPencil = itemView.findViewById(R.id.image_pencil);
        editPencil.setVisibility(View.VISIBLE);
        editButton = itemView.findViewById(R.id.button_edit_scene);
        editButton.setVisibility(View.VISIBLE);
        editButton.setOnClickListener(this);
        ecoSceneImage = itemView.findViewById(R.id.my_eco_scene_image);
        favouriteIcon = itemView.findViewById(R.id.favourite_image);
        this.daysLayout = itemView.findViewById(R.id.daysAndTimeLayout);
        this.mondayLabel = itemView.findViewById(R.id.Monday);
        this.tuesdayLabel = itemView.findViewById(R.id.Tuesday);
        this.wednesdayLabel = itemView.findViewById(R.id.Wednesday);
        this.thursdayLabel = itemView.findViewById(R.id.Thursday);
        this.fridayLabel = itemView.findViewById(R.id.Friday);
        this.saturdayLabel = itemView.findViewById(R.id.Saturday);
        this.sundayLabel = itemView.findViewById(R.id.Sunday);
        this.timeLabel = itemView.findViewById(R.id.txtProgramTime);
        this.disabledOverlay = itemView.findViewById(R.id.disableLayout);
        favouriteToggle = itemView.findViewById(R.id.favourite_image);
        favouriteToggle.setOnClickListener(this);
        listener = sceneActionListener;
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick");
        synchronized (MasterStore.class) {
            // The scene is null for an empty slot; edit and scene-button taps are still passed on,
            // while star taps are ignored.
            LightScene scene = MasterStore.getInstance().lightStores.lightScenes.getScene(sceneId);
            boolean isNullScene = false;
            if (scene == null) isNullScene = true;    // we should still check the main click buttons
            switch (v.getId()) {
                case R.id.favourite_image:
                    if (!isNullScene) {
                        // AppPrefs flips the stored favourite, and the listener is told only when
                        // toggleSceneFavourite returns false.
                        if (!AppPrefs.toggleSceneFavourite(v.getContext(), sceneId)) {
                            listener.onFavouriteClicked(getAdapterPosition());
                        }
                    }
                    break;
                case R.id.button_edit_scene:
                    Log.d(TAG, "edit scene button pressed");
                    listener.onEditClicked(getAdapterPosition());
                    break;
                case R.id.light_scene_button:
                case R.id.light_scene_button_for_phone:
                case R.id.full_light_scene_button:
                    Log.d(TAG, "light scene button pressed");
                    // An empty slot routes the tap to the editor; a filled slot is played.
                    if (emptySlotShown) listener.onEditClicked(getAdapterPosition());
                    else listener.onPlayClicked(getAdapterPosition());
                    break;
                default:
                    break;

            }
            // Redraws with the scene's own id, which also refreshes the star after a favourite
            // toggle.
            if (!isNullScene) updateScene(scene, scene.id);
        }
    }

    @Override
    public void bindPosition(int position) {
        @SuppressWarnings("UnusedAssignment")
        LightScene scene = null;
        synchronized (MasterStore.class) {
            scene = MasterStore.getInstance().lightStores.lightScenes.getSceneAtPosition(position);
            if (scene != null) {
                // sceneId is set before updateScene so that its id check matches and the row is
                // redrawn.
                sceneId = scene.id;
                updateScene(scene, sceneId);
            } else {
                // A position without a scene becomes an empty slot, and because no id is passed
                // the star stays as it was.
                updateScene(null, null);
            }
        }
    }

    // add a broadcast receiver for actions that involve changes to my own data
    // and run initial update
    void registerBroadcasts() {
        unregisterBroadcasts();
        Log.d(TAG, "registerBroadcasts");
        Context context = sceneImage.getContext();
        if (context != null) {
            // intent filter for scene update broadcasts
            IntentFilter filter = new IntentFilter("com.renrilin.advantage.lightSceneUpdate");
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        }
        synchronized (MasterStore.class) {
            LightScene scene = MasterStore.getInstance().lightStores.lightScenes.getScene(sceneId);
            // Passing null skips the id check, so the scene is redrawn without comparing ids, and
            // the star is left untouched; a null scene shows the empty slot.
            updateScene(scene, null);
        }
    }

    // unregister this object's broadcast receivers
    void unregisterBroadcasts() {
        Log.d(TAG, "unregisterBroadcasts");
        Context context = sceneImage.getContext();
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from unregistering is logged instead of thrown.
            Messages.logError(e);
        }
    }

    private static class SceneUpdateReceiver extends BroadcastReceiver {
        private WeakReference<SceneRowHolder> rowRef;
        SceneUpdateReceiver(SceneRowHolder row) {
            rowRef = new WeakReference<>(row);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            SceneRowHolder row = rowRef.get();
            if (row == null) return;
            LightScene scene;
            String intentString = intent.getAction();
            if (intentString == null) {
                Log.d(TAG, "Warning null intent.getAction");
                return;
            }
            switch (intentString) {
                case "com.renrilin.advantage.lightSceneUpdate":
                    String sceneID = intent.getStringExtra("sceneID");
                    // Broadcasts without a sceneID extra, or with an empty one, are dropped.
                    if (sceneID == null || sceneID.isEmpty()) return;
                    synchronized (MasterStore.class) {
                        scene = MasterStore.getInstance().lightStores.lightScenes.getScene(sceneID);
                        if (scene != null) {
                            // updateScene redraws the content only when this sceneID equals the
                            // row's sceneId.
                            row.updateScene(scene, sceneID);
                        }
                    }
                    break;
            }
        }
    }


    /**
     * A null scene always shows the empty slot and clears sceneId. Otherwise the content is
     * redrawn only when possibleSceneID is null or equals sceneId, and a non-null possibleSceneID
     * also picks the star image from its favourite state.
     */
    private void updateScene(LightScene scene, String possibleSceneID) {
        if (scene == null) {
            showEmptySlot();
            sceneId = null;
        } else {
            if (possibleSceneID == null || possibleSceneID.equals(sceneId)) {
                Log.d(TAG, "Updating scene " + scene.id);
                // The scene image is cleared, and the scene name fills both the tablet and phone
                // buttons.
                this.sceneImage.setImageDrawable(null);
                this.sceneButton.setText(scene.name);
                this.phoneSceneButton.setText(scene.name);
                sceneId = scene.id;
                // Undoes what showEmptySlot changed, for a holder that showed an empty slot before.
                emptySlotShown = false;
                rootLayout.setVisibility(View.VISIBLE);
                ecoSceneImage.setImageDrawable(null);
                sceneButton.setBackground(sceneButtonBackground);
                editPencil.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.VISIBLE);
                favouriteIcon.setVisibility(View.VISIBLE);
                fullSceneButton.setVisibility(View.GONE);
                // activeDays is a bitmask with Sunday in bit 1 and Monday to Saturday in bits 2 to
                // 64; for example 62 = 2+4+8+16+32 colours Monday to Friday active and Saturday
                // and Sunday inactive. A null mask leaves the colours from the previous bind.
                if (scene.activeDays != null) {
                    if ((scene.activeDays & 2) == 2) {
                        this.mondayLabel.setTextColor(activeDayColor);
                    } else {
                        this.mondayLabel.setTextColor(inactiveDayColor);
                    }

                    if ((scene.activeDays & 4) == 4) {
                        this.tuesdayLabel.setTextColor(activeDayColor);
                    } else {
                        this.tuesdayLabel.setTextColor(inactiveDayColor);
                    }

                    if ((scene.activeDays & 8) == 8) {
                        this.wednesdayLabel.setTextColor(activeDayColor);
                    } else {
                        this.wednesdayLabel.setTextColor(inactiveDayColor);
                    }

                    if ((scene.activeDays & 16) == 16) {
                        this.thursdayLabel.setTextColor(activeDayColor);
                    } else {
                        this.thursdayLabel.setTextColor(inactiveDayColor);
                    }

                    if ((scene.activeDays & 32) == 32) {
                        this.fridayLabel.setTextColor(activeDayColor);
                    } else {
                        this.fridayLabel.setTextColor(inactiveDayColor);
                    }
                    if ((scene.activeDays & 64) == 64) {
                        this.saturdayLabel.setTextColor(activeDayColor);
                    } else {
                        this.saturdayLabel.setTextColor(inactiveDayColor);
                    }
                    if ((scene.activeDays & 1) == 1) {
                        this.sundayLabel.setTextColor(activeDayColor);
                    } else {
                        this.sundayLabel.setTextColor(inactiveDayColor);
                    }
                }

                // A null or false timerEnabled hides the time and days as INVISIBLE, so they still
                // take up their space.
                if (scene.timerEnabled != null && scene.timerEnabled) {
                    this.timeLabel.setVisibility(View.VISIBLE);
                    this.daysLayout.setVisibility(View.VISIBLE);
                } else {
                    this.timeLabel.setVisibility(View.INVISIBLE);
                    this.daysLayout.setVisibility(View.INVISIBLE);
                }
                // startTime counts minutes from midnight: 870 gives hour 14 and minute 30, shown
                // as 02:30 PM. A null value leaves the previous text.
                if( scene.startTime != null ){
                    int hour = scene.startTime/60;
                    int minutes = scene.startTime%60;
                    this.timeLabel.setText(formatTime(hour,minutes));
                }

                Context context = sceneImage.getContext();
                // Devices that are not service devices override the timer-based visibility of the
                // days row: it is INVISIBLE on config devices in landscape and GONE otherwise.
                if (!HardwareDetector.isAaServiceDevice(context)) {
                    // we are using phone size scene display
                    if (HardwareDetector.isAaConfigDevice(context) && (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                        this.daysLayout.setVisibility(View.INVISIBLE);
                    } else {
                        this.daysLayout.setVisibility(View.GONE);
                    }
                    editPencil.setVisibility(View.GONE);
                    editButton.setVisibility(View.GONE);
                    // sceneButton becomes INVISIBLE rather than GONE, and the phone button takes
                    // over the tap.
                    sceneButton.setVisibility(View.INVISIBLE);
                    phoneSceneButton.setVisibility(View.VISIBLE);
                    if (phoneSpacer != null) phoneSpacer.setVisibility(View.VISIBLE);
                }
            }
        }
        // Runs for empty and filled scenes alike whenever an id is given.
        if (possibleSceneID != null) {
            if (AppPrefs.isSceneFavourite(favouriteToggle.getContext(), possibleSceneID)) {
                Log.d(TAG, "star on for id " + possibleSceneID);
                favouriteToggle.setImageResource(R.drawable.light_star_full);
            } else {
                Log.d(TAG, "star off for id " + possibleSceneID);
                favouriteToggle.setImageResource(R.drawable.light_star_empty);
            }
        }
    }



    /**
     * Builds today's date with the given hour and minute and formats it on a 12-hour clock in the
     * default locale, so hour 0 shows as 12 with AM. The other Calendar fields keep the current
     * date and seconds, which the pattern does not show.
     */
    private String formatTime(int hour, int minute){
        String Time = "";
        final Calendar c = Calendar.getInstance();
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        Time  = timeFormat.format(c.getTime());
        return Time;
    }

    // draw the slot as empty; on phones the slot is hidden
    private void showEmptySlot() {
        // Phones hide the whole row as INVISIBLE, which keeps its space, and return before
        // emptySlotShown is set.
        if (!HardwareDetector.isAaServiceDevice(sceneImage.getContext())) {
            rootLayout.setVisibility(View.INVISIBLE);
            daysLayout.setVisibility(View.GONE);
            if (phoneSpacer != null) phoneSpacer.setVisibility(View.GONE);
            return;
        }
        // Service devices show a plus image, blank buttons without a background, and a full-width
        // button that onClick sends to the editor.
        ecoSceneImage.setImageResource(R.drawable.plus);
        sceneButton.setText("");
        sceneButton.setBackground(null);
        phoneSceneButton.setText("");
        editPencil.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        emptySlotShown = true;
        // The disabled overlay is hidden here, and updateScene does not change it.
        disabledOverlay.setVisibility(View.GONE);
        daysLayout.setVisibility(View.INVISIBLE);
        favouriteIcon.setVisibility(View.INVISIBLE);
        fullSceneButton.setVisibility(View.VISIBLE);
    }
}
