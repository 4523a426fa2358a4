/*
 * Shows one light group row, either in the expandable group list or in the favourites list, and
 * lets the user switch every light in the group on or off, expand or collapse it, and pin it.
 * Binding only records the group id. Drawing happens in updateGroup, which reads the group from
 * the shared MasterStore under its class lock. updateGroup runs after each click, after
 * registerBroadcasts, and when a lightDataUpdate broadcast names this group. All-on and all-off
 * commands first tell the store to block light updates, and a runnable shared by all rows lifts
 * the block four seconds after the last such click.
 */
package com.renrilin.advantage.lights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrilin.advantage.AppPrefs;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.mode.OnOffState;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.data.DataStores;
import com.renrilin.advantage.data.Light;
import com.renrilin.advantage.myair4.R;

import java.lang.ref.WeakReference;

class LightGroupViewHolder extends LightBaseViewHolder {
    private static final String TAG = "LightGroupViewHolder";
    /**
     * One receiver per holder so the same instance can be unregistered; it holds the holder only
     * weakly.
     */
    private final GroupUpdateReceiver receiver = new GroupUpdateReceiver(this);
    /**
     * Static and replaced by every new holder, so every row posts and removes the same runnable,
     * the one made by the most recently built holder.
     */
    private static UnblockRunnable unblockRunnable;
    private final TextView groupName;
    private String groupId;
    private RelativeLayout onOffBackground;
    private ImageButton starButton;
    private ImageView arrow;
    private View backgroundImage;
    /**
     * Last drawn on/off and pin states; both are null until the first draw, so the first
     * comparison in updateGroup fails and the row is drawn.
     */
    private OnOffState lastState = null;
    private Boolean lastStarState = null;
    private View divider;

    /**
     * viewType 1 is the full layout with arrow, star, divider and coloured background. viewType 4
     * has the all-on and all-off buttons and a background image. Any other type only reacts to
     * taps on the name. Views belonging to the other layout stay null, and later code checks for
     * them.
     */
    LightGroupViewHolder(View groupView, int viewType) {
        super(groupView);
        groupName = groupView.findViewById(R.id.light_group_name);
        groupName.setOnClickListener(this);
        if (viewType == 1) {
            groupView.findViewById(R.id.light_group_all_off).setOnClickListener(this);
            groupView.findViewById(R.id.light_group_all_on).setOnClickListener(this);
            arrow = groupView.findViewById(R.id.light_group_arrow);
            arrow.setOnClickListener(this);
            starButton = groupView.findViewById(R.id.light_group_star);
            starButton.setOnClickListener(this);
            onOffBackground = groupView.findViewById(R.id.light_group_on_off_background);
            divider = groupView.findViewById(R.id.light_group_divider);
        } else if (viewType == 4) {
            groupView.findViewById(R.id.light_group_all_off).setOnClickListener(this);
            groupView.findViewById(R.id.light_group_all_on).setOnClickListener(this);
            backgroundImage = groupView.findViewById(R.id.group_background_image_all_on);
        }
        unblockRunnable = new UnblockRunnable(itemView.getContext());
    }

    @Override
    public void onClick(View view) {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            Light light = masterStore.lightStores.lightStore.getLight(groupId);
            // Clicks before a group is bound, or on a group that is no longer in the store, do
            // nothing.
            if (light == null) return;
            // Group state 3 turns all lights on, 4 turns them all off
            switch (view.getId()) {
                case R.id.light_group_name:
                    toggleExpanded();
                    break;
                case R.id.light_group_all_on:
                    blockLightUpdates();
                    masterStore.lightStores.lightStore.setGroupState(view.getContext(), light.id, 3);
                    break;
                case R.id.light_group_all_off:
                    blockLightUpdates();
                    masterStore.lightStores.lightStore.setGroupState(view.getContext(), light.id, 4);
                    break;
                case R.id.light_group_arrow:
                    toggleExpanded();
                    break;
                case R.id.light_group_star:
                    AppPrefs.getInstance().toggleGroupPinned(view.getContext(), light.id);
                    break;
                case R.id.light_power:
                    blockLightUpdates();
                    // The power button picks the opposite of the group's current state: on sends
                    // 4, and any other state sends 3.
                    if (light.state.equals(OnOffState.on)) {
                        masterStore.lightStores.lightStore.setGroupState(view.getContext(), light.id, 4);
                    } else {
                        masterStore.lightStores.lightStore.setGroupState(view.getContext(), light.id, 3);
                    }
                    break;
            }
            // Redraws straight from the store instead of waiting for a broadcast.
            updateGroup(masterStore.lightStores, light.id);
        }
    }

    @Override
    public void bindPosition(int position) {
        if (divider != null) {
            // The first row hides its divider; other positions must set it back to visible because
            // holders are recycled.
            if (position == 0){
                divider.setVisibility(View.INVISIBLE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }
        }
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            Light group = masterStore.lightStores.lightStore.getExpandedLightByPosition(position);
            // When no group is at this position, groupId keeps whatever value it held before.
            if (group != null) {
                groupId = group.id;
            }
        }
    }

    void bindFavourite(int position) {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            // Looks the group up by position in the favourites list rather than the expanded list;
            // drawing still happens only in updateGroup.
            Light lightGroup = masterStore.lightStores.lightFavourites.getLightFavourite(position);
            if (lightGroup != null) {
                groupId = lightGroup.id;
            }
        }
    }

    // Blocks light updates and lifts the block again after 4 seconds
    private void blockLightUpdates() {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            // The block is set with a null context; the runnable later lifts it with one.
            masterStore.lightStores.lightStore.setBlockLightUpdates(null, true);
        }
        // Removing before posting restarts the delay: taps at 0 s and 3 s lift the block at 7 s,
        // not at 4 s.
        itemView.getHandler().removeCallbacks(unblockRunnable);
        itemView.getHandler().postDelayed(unblockRunnable, 4000L);
    }

    private void updateGroup(DataStores lightStores, String lightId) {
        Light group = lightStores.lightStore.getLight(lightId);
        if (group == null) return;
        Log.d(TAG, "Updating " + groupId);
        // The arrow and star exist only in the viewType 1 layout.
        if (starButton != null && arrow != null) {
            if (lightStores.lightStore.isGroupExpanded(group.id)) {
                arrow.animate().rotation(90f);
            } else {
                arrow.animate().rotation(0f);
            }
            starButton.setVisibility(View.VISIBLE);
            // The star image is changed only when the pinned state differs from the last one
            // drawn.
            Boolean starState = AppPrefs.getInstance().isGroupPinned(starButton.getContext(), group.id);
            if (!starState.equals(lastStarState)) {
                lastStarState = starState;
                if (starState) {
                    starButton.setImageResource(R.drawable.light_star_full);
                } else {
                    starButton.setImageResource(R.drawable.light_star_empty);
                }
            }
        }
        groupName.setText(group.name);
        // The background changes only when getLightState differs from lastState. In that case a
        // group whose state is on gets the orange background, or the background image in the
        // viewType 4 layout, and any other state clears it. lastState is then set from
        // group.state, while the comparison uses getLightState.
        if (group.state.equals(OnOffState.on) && !group.getLightState().equals(lastState)) {
            if (backgroundImage != null)
                backgroundImage.setVisibility(View.VISIBLE);
            else
                Messages.setViewBackground(onOffBackground, R.drawable.light_orange_background_shape);
        } else if (!group.getLightState().equals(lastState)) {
            if (backgroundImage != null)
                backgroundImage.setVisibility(View.INVISIBLE);
            else
                Messages.setViewBackground(onOffBackground, R.color.transparent);
        }
        lastState = group.state;
    }

    void unregisterBroadcasts() {
        if (itemView != null) {
            try {
                Log.d(TAG, "unregisterBroadcasts " + groupId);
                LocalBroadcastManager.getInstance(itemView.getContext()).unregisterReceiver(receiver);
                // A pending unblock is left to run: all group rows share it, and it only lifts
                // the block.
            } catch (IllegalArgumentException e) {
                Messages.logError(e);
            }
        }
    }

    void registerBroadcasts() {
        // Unregistering first keeps a single registration however often this is called.
        unregisterBroadcasts();
        if (itemView != null) {
            Log.d(TAG, "registerBroadcasts " + groupId);
            IntentFilter intentFilter = new IntentFilter("com.renrilin.advantage.lightDataUpdate");
            LocalBroadcastManager.getInstance(itemView.getContext()).registerReceiver(receiver,
                    intentFilter);
        }
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            // Draws from the store at once, so changes made while the receiver was not registered
            // still show.
            updateGroup(masterStore.lightStores, groupId);
        }
    }

    private void toggleExpanded() {
        // Rows without an arrow ignore expand taps.
        if (arrow != null) {
            synchronized (MasterStore.class) {
                MasterStore masterStore = MasterStore.getInstance();
                // A result of 1 rotates the arrow to 90 degrees, as updateGroup does for an
                // expanded group; any other result returns it to 0.
                if (masterStore.lightStores.lightStore.toggleExpandedGroup(groupId) == 1) {
                    arrow.animate().rotation(90f);
                } else {
                    arrow.animate().rotation(0f);
                }
            }
        }
    }



    static class UnblockRunnable implements Runnable {

        /**
         * Weak so the static runnable does not keep a context alive.
         */
        final WeakReference<Context> contextRef;

        UnblockRunnable(Context context){
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void run() {
            Context context = contextRef.get();
            // If the context has been collected, this run does not lift the block.
            if (context != null) {
                synchronized (MasterStore.class) {
                    MasterStore masterStore = MasterStore.getInstance();
                    masterStore.lightStores.lightStore.setBlockLightUpdates(context, false);
                }
            }
        }
    }

    private static class GroupUpdateReceiver extends BroadcastReceiver {
        /**
         * Weak so that a registered receiver does not keep a discarded row alive.
         */
        private WeakReference<LightGroupViewHolder> groupRef;
        GroupUpdateReceiver(LightGroupViewHolder viewHolder) {
            groupRef = new WeakReference<>(viewHolder);
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            LightGroupViewHolder viewHolder = groupRef.get();
            if (viewHolder == null) return;

            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "com.renrilin.advantage.lightDataUpdate":
                        String roomId = intent.getStringExtra("roomId");
                        // Only broadcasts whose roomId extra equals this row's group id trigger a
                        // redraw.
                        if (roomId != null && roomId.equals(viewHolder.groupId)) {
                                Log.d(TAG, "Updating group info " + viewHolder.groupId);
                                synchronized (MasterStore.class) {
                                    MasterStore masterStore = MasterStore.getInstance();
                                    viewHolder.updateGroup(masterStore.lightStores, viewHolder.groupId);
                                }
                            }
                        break;
                }
            } else {
                Log.d(TAG, "Warning null intent.getAction");
            }
        }
    }
}
