/*
 * Drives the header row of a light group in the scene-edit list, working like the alarm-edit
 * header but backed by the scene-edit collection and carrying an include-in-scene checkbox.
 * bindPosition finds the group by adapter position and stores its id in selectedLightId, which
 * later clicks, registerBroadcasts and the receiver use to fetch the group again. Toggling the
 * checkbox, directly or through the separate touch area, copies the new state to the group and to
 * each light in it, then notifies the store once per light. Group on/off taps raise the store's
 * block-updates flag and schedule BlockUpdatesReset, and all store access holds the MasterStore
 * class lock.
 */
package com.renrilin.advantage.lights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilin.advantage.AppPrefs;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.data.Light;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class SceneGroupHeaderViewHolder extends LightBaseViewHolder {

    private static final String TAG = "SceneGroupHeaderViewHolder";
    private final TextView nameView;
    private View dividerView;
    /**
     * Id of the group found by bindPosition; it stays null until a binding finds a light, and
     * every later lookup in this class uses it.
     */
    private String selectedLightId;
    /**
     * Created once per holder, so registering and unregistering always act on the same receiver
     * instance.
     */
    private final LightDataReceiver receiver = new LightDataReceiver(this);
    /**
     * One reused instance, so removeCallbacks can cancel a reset that an earlier on/off tap
     * posted.
     */
    private BlockUpdatesReset resetTask;
    private ImageButton starButton;
    private Boolean lastExpanded = null;
    private Boolean lastStarred = null;

    private ImageView expandArrow;

    private CheckBox checkBox;
    private ImageView touchArea;

    SceneGroupHeaderViewHolder(View listItem, int lightsPerRow) {
        super(listItem);
        nameView = listItem.findViewById(R.id.light_group_name);
        nameView.setOnClickListener(this);

        // The divider is only looked up for one-light-per-row layouts; otherwise dividerView stays
        // null and bindPosition skips it.
        if (lightsPerRow == 1) {
            dividerView =  listItem.findViewById(R.id.light_group_divider);
        }

        // The touch area and the checkbox both send clicks to this holder, and onClick treats a
        // tap on the area as a checkbox toggle.
        touchArea = listItem.findViewById(R.id.dummy_touch_area);
        touchArea.setOnClickListener(this);

        checkBox = listItem.findViewById(R.id.light_checkbox_image);
        // Starts checked; updateLight only overrides this when the group's enableInScene is
        // non-null.
        checkBox.setChecked(true);
        checkBox.setOnClickListener(this);

        resetTask = new BlockUpdatesReset(itemView.getContext());

    }

    @Override
    public void onClick(View view) {
        // The group is fetched again on each click, so if the scene-edit collection no longer has
        // it the tap does nothing, not even a refresh.
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            Light light = masterStore.lightStores.lightStore.getLightForSceneEdit(selectedLightId);
            if (light == null) {
                return;
            }
            switch (view.getId()) {
                // There is no break here: the area flips the checkbox itself, then falls through,
                // so both click sources share the group update below.
                case R.id.dummy_touch_area:
                    checkBox.setChecked(!checkBox.isChecked());
                // On a direct checkbox click the widget has already toggled itself before onClick
                // runs, so isChecked gives the new state.
                case R.id.light_checkbox_image:
                    // all lights in group should be enabled or disabled
                    light.enableInScene = checkBox.isChecked();
                    Log.d(TAG, "DBG DB collecting lights");
                    // For example, unchecking a group of three lights sets enableInScene to false
                    // on the group and on each of the three, with one notify call per light id.
                    ArrayList<Light> lightsInGroup = masterStore.lightStores.lightStore.getLightsInGroupFromEditSceneCollection(light.id);
                    Log.d(TAG, "DBG DB notifying lights");
                    for (Light item: lightsInGroup) {
                        item.enableInScene = light.enableInScene;
                        masterStore.lightStores.lightStore.notifyLightInEditSceneUpdateListener(item.id);
                    }
                    Log.d(TAG, "DBG DB finished");
                    break;
                case R.id.light_group_all_on:
                    // The block flag is raised before the group state is sent, so it is already
                    // set when the command goes out.
                    blockLightUpdates();
                    masterStore.lightStores.lightStore.setGroupState(view.getContext(), light.id, 3);
                    break;
                case R.id.light_group_all_off:
                    blockLightUpdates();
                    masterStore.lightStores.lightStore.setGroupState(view.getContext(), light.id, 4);
                    break;
                case R.id.light_group_star:
                    // toggle star/pin state
                    AppPrefs prefs = AppPrefs.getInstance();
                    prefs.toggleGroupPinned(view.getContext(), light.id);
                    break;
                default:
                    break;
            }

            // The refresh also writes enableInScene back to the checkbox, so after a toggle it
            // shows the group value just set.
            updateLight(light, masterStore);
        }
    }

    @Override
    public void bindPosition(int position) {
        if (dividerView != null) {
            // INVISIBLE, unlike GONE, keeps the divider's space, so the first header keeps the
            // same height as the others.
            if (position == 0) {
                dividerView.setVisibility(View.INVISIBLE);
            } else {
                dividerView.setVisibility(View.VISIBLE);
            }
        }

        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            Light light = masterStore.lightStores.lightStore.getLightAtPositionForSceneEdit(position);
            // If no light exists at this position, selectedLightId keeps the id from the earlier
            // binding.
            if (light != null) {
                selectedLightId = light.id;
            }
        }
    }

    /**
     * Temporarily block background updates, call via show all on/off only
     */
    private void blockLightUpdates() {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            // The flag is set here with a null context; the delayed reset passes a real one.
            masterStore.lightStores.lightStore.setBlockLightUpdates(null, true);
        }
        // Cancelling before reposting makes repeated taps extend the window, since postDelayed
        // counts milliseconds: taps at 0 s and 3 s clear the flag at 7 s, not at 4 s.
        itemView.getHandler().removeCallbacks(resetTask);
        itemView.getHandler().postDelayed(resetTask, 4000);

    }

    /**
     * Redraws the name and, when the group has a value, the checkbox; callers pass the store
     * together with a light they fetched while holding the MasterStore lock.
     */
    private void updateLight(Light light, MasterStore masterStore) {

        Log.d(TAG, "Updating " + selectedLightId);
        if (starButton != null && expandArrow != null) {
            if (masterStore.lightStores.lightStore.isGroupExpanded(light.id) ) {
                expandArrow.animate().rotation(90);
            } else {
                expandArrow.animate().rotation(0);
            }

            Boolean starred = AppPrefs.getInstance().isGroupPinned(starButton.getContext(), light.id);
            if (!starred.equals(lastStarred)) {
                lastStarred = starred;
                if (starred) {
                    starButton.setImageResource(R.drawable.light_star_full);
                } else {
                    starButton.setImageResource(R.drawable.light_star_empty);
                }
            }
        }

        nameView.setText(light.name);

        // A null enableInScene leaves the checkbox as it was, which is checked until something
        // changes it.
        if (light.enableInScene != null) {
            checkBox.setChecked(light.enableInScene);
        }
    }

    void unregisterBroadcasts() {
        if (itemView != null) {
            // An IllegalArgumentException from unregistering is logged through Messages instead of
            // reaching the caller.
            try {
                Log.d(TAG, "unregisterBroadcasts " + selectedLightId);
                LocalBroadcastManager.getInstance(itemView.getContext()).unregisterReceiver(receiver);
                // getHandler returns null when the view is not attached to a window, so a pending
                // reset is only cancelled when a handler exists.
                if (itemView.getHandler() != null) itemView.getHandler().removeCallbacks(resetTask);
            } catch (IllegalArgumentException e) {
                Messages.logError(e);
            }
        }
    }

    void registerBroadcasts() {
        // Unregistering first keeps the receiver from being registered twice when this is called
        // again.
        unregisterBroadcasts(); // just in case
        if (itemView != null) {
            Log.d(TAG, "registerBroadcasts " + selectedLightId);
            IntentFilter filter = new IntentFilter("com.renrilin.advantage.lightDataUpdate");
            LocalBroadcastManager.getInstance(itemView.getContext()).registerReceiver(receiver, filter);
        }

        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            Light light = masterStore.lightStores.lightStore.getLightForSceneEdit(selectedLightId);
            if (light != null) {
                // Refreshes at once, so the name and checkbox show current data without waiting
                // for the next broadcast.
                updateLight(light, masterStore);
            }
        }
    }


    /**
     * Custom BroadcastReceiver to receive data update broadcasts
     * Note this class holds a weak reference to the ViewHolder.
     */
    private static class LightDataReceiver extends BroadcastReceiver {
        /**
         * The weak reference lets the holder be collected while the receiver is still registered
         * with the app-wide LocalBroadcastManager; once it is cleared, onReceive returns at once.
         */
        private WeakReference<SceneGroupHeaderViewHolder> viewHolderRef;

        LightDataReceiver(SceneGroupHeaderViewHolder viewHolder) {
            viewHolderRef = new WeakReference<>(viewHolder);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            SceneGroupHeaderViewHolder viewHolder = viewHolderRef.get();
            if (viewHolder == null) {
                return;
            }
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.renrilin.advantage.lightDataUpdate":
                        String roomId = intent.getStringExtra("roomId");
                        // The broadcast's roomId extra is compared with the group id; broadcasts
                        // for other groups, or without the extra, are ignored.
                        if (roomId != null && roomId.equals(viewHolder.selectedLightId)) {

                            Log.d(TAG, "Updating group info " + viewHolder.selectedLightId);
                            synchronized (MasterStore.class) {
                                MasterStore masterStore = MasterStore.getInstance();
                                Light light = masterStore.lightStores.lightStore.getLightForSceneEdit(viewHolder.selectedLightId);
                                if (light != null) {
                                    viewHolder.updateLight(light, masterStore);
                                }
                            }

                        }
                        break;
                    default:
                        break;
                }
            } else {
                Log.d(TAG, "Warning null intent.getAction");
            }
        }
    }

    /**
     * Runnable to reset block light background updates flag
     */
    private static class BlockUpdatesReset implements Runnable {
        /**
         * Weak, so a pending reset does not keep the Context alive; if the Context has been
         * collected, run leaves the flag set.
         */
        final WeakReference<Context> contextRef;

        BlockUpdatesReset(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void run() {
            Context context = contextRef.get();
            if (context != null) {
                synchronized (MasterStore.class) {
                    MasterStore masterStore = MasterStore.getInstance();
                    masterStore.lightStores.lightStore.setBlockLightUpdates(context, false);
                }
            }
        }
    }
}
