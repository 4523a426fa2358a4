/*
 * Binds one light tile to the shared light store and turns taps into controller commands. A bind
 * by grid position or favourite position records lightId. A click looks that id up again, holds
 * back light updates for four seconds, sends a toggle or a brightness step and redraws from the
 * Light it found. registerBroadcasts subscribes to local lightDataUpdate broadcasts, and the
 * receiver redraws only when the broadcast names this tile's light. Each read of the store here is
 * made while holding the MasterStore.class lock.
 */
package com.renrilin.advantage.lights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.renrilin.advantage.AppPrefs;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.data.Light;
import com.renrilin.advantage.mode.OnOffState;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

import java.lang.ref.WeakReference;

/**
 * Tile for one light in the lights grid (types 2 dimmable, 3 relay) and in the favourites (5 and
 * 6). Power and the - and + buttons send the change through LightController; lightDataUpdate
 * broadcasts for this light redraw the tile.
 */
class LightViewHolder extends LightBaseViewHolder {
    private static final String TAG = "LightViewHolder";
    /**
     * Stays at the last bound id when a later bind gets a null light, so the tile keeps showing
     * and acting on the previous light.
     */
    public String lightId = "";
    /**
     * The receiver holds this holder only through a weak reference, so a registered receiver does
     * not by itself keep a discarded holder alive.
     */
    private final LightUpdateReceiver receiver = new LightUpdateReceiver(this);
    private final TextView nameView;
    private final ViewLightInEditSceneBackground backgroundView;
    /**
     * One runnable per holder, so that removeCallbacks in blockLightUpdates can cancel the earlier
     * pending unblock before a new one is posted.
     */
    private final LightGroupViewHolder.UnblockRunnable unblockTask;

    LightViewHolder(View itemView, int viewType) {
        super(itemView);
        nameView = itemView.findViewById(R.id.light_name);
        backgroundView = itemView.findViewById(R.id.light_name_background);
        itemView.findViewById(R.id.light_power).setOnClickListener(this);
        // only dimmable lights have brightness buttons
        if (viewType == 2 || viewType == 5) {
            // Types 3 and 6 get no listener on minus and plus, so from such a tile only
            // light_power reaches onClick.
            itemView.findViewById(R.id.light_minus).setOnClickListener(this);
            itemView.findViewById(R.id.light_plus).setOnClickListener(this);
        }
        unblockTask = new LightGroupViewHolder.UnblockRunnable(itemView.getContext());
    }

    @Override
    public void onClick(View v) {
        // The lookup, the block flag and the redraw all happen under the same lock the receiver
        // takes, so a broadcast cannot redraw the tile halfway through a click.
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            Light light = masterStore.lightStores.lightStore.getLight(lightId);
            if (light == null) {
                Log.d(TAG, "Warning clicking null light");
                return;
            }
            // The block is set before the command is sent, so it is already in place when the new
            // state goes out.
            blockLightUpdates();
            // the most used lights are listed in the favourites
            AppPrefs.getInstance().incrementLightClick(v.getContext(), light.id);
            LightController lightController = LightController.getInstance();
            // brightness goes in steps of 10 between 10 and 100; a missing value counts as 100
            int value = light.value == null ? 100 : light.value;
            switch (v.getId()) {
                case R.id.light_power:
                    lightController.toggleLight(v.getContext(), masterStore, light);
                    break;
                case R.id.light_minus:
                    // Steps down by 10 with a floor of 10: 60 gives 50, 15 gives 10, and 10 stays
                    // 10.
                    lightController.setLightValue(v.getContext(), light, Math.max(10, value - 10));
                    break;
                case R.id.light_plus:
                    // Steps up by 10 with a ceiling of 100: 60 gives 70, 95 gives 100, and 100
                    // stays 100.
                    lightController.setLightValue(v.getContext(), light, Math.min(100, value + 10));
                    break;
                default:
                    break;
            }
            // Redraws at once from the Light just looked up, without waiting for a lightDataUpdate
            // broadcast.
            bindLightData(light);
        }
    }

    @Override
    public void bindPosition(int position) {
        synchronized (MasterStore.class) {
            // A null light from the position lookup leaves lightId and the tile as they were.
            bindLight(MasterStore.getInstance().lightStores.lightStore.getExpandedLightByPosition(position));
        }
    }

    void bindFavourite(int position) {
        synchronized (MasterStore.class) {
            bindLight(MasterStore.getInstance().lightStores.lightFavourites.getLightFavourite(position));
        }
    }

    private void bindLight(Light light) {
        if (light != null) {
            lightId = light.id;
            bindLightData(light);
        }
    }

    private void bindLightData(Light light) {
        nameView.setText(light.name);
        // A missing value is drawn as 100, the same default onClick uses for its steps. The third
        // argument is always false here.
        backgroundView.setState(OnOffState.on.equals(light.state),
                light.value == null ? 100 : light.value, false);
    }

    /**
     * Holds back updates from the controller until 4 s after the last press, so that the state
     * just set is not overwritten by an older one.
     */
    void blockLightUpdates() {
        synchronized (MasterStore.class) {
            MasterStore.getInstance().lightStores.lightStore.setBlockLightUpdates(null, true);
        }
        // Each press restarts the wait. Removing the earlier post first means the unblock runs
        // 4000 ms after the last press, not after the first.
        itemView.getHandler().removeCallbacks(unblockTask);
        itemView.getHandler().postDelayed(unblockTask, 4000);
    }

    void registerBroadcasts() {
        // Unregistering first keeps the receiver registered at most once, so a repeated call does
        // not redraw twice for each broadcast.
        unregisterBroadcasts();
        LocalBroadcastManager.getInstance(itemView.getContext()).registerReceiver(receiver,
                new IntentFilter("com.renrilin.advantage.lightDataUpdate"));
        synchronized (MasterStore.class) {
            // Rebinds from the store so the tile catches up on any broadcasts sent while it was
            // unregistered.
            bindLight(MasterStore.getInstance().lightStores.lightStore.getLight(lightId));
        }
    }

    void unregisterBroadcasts() {
        // Also runs from registerBroadcasts, when the receiver may not be registered yet. An
        // IllegalArgumentException is logged rather than thrown.
        try {
            LocalBroadcastManager.getInstance(itemView.getContext()).unregisterReceiver(receiver);
            // A pending unblock is left to run: it only lifts the block.
        } catch (IllegalArgumentException e) {
            Messages.logError(e);
        }
    }

    private static class LightUpdateReceiver extends BroadcastReceiver {
        private final WeakReference<LightViewHolder> holderRef;

        LightUpdateReceiver(LightViewHolder holder) {
            holderRef = new WeakReference<>(holder);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LightViewHolder holder = holderRef.get();
            // The extra is named roomId but is compared with the light id. A broadcast without it
            // is ignored.
            String roomId = intent.getStringExtra("roomId");
            // holder is null once the holder has been collected. The id check keeps one light's
            // update from redrawing every tile.
            if (holder != null && roomId != null && roomId.equals(holder.lightId)) {
                synchronized (MasterStore.class) {
                    holder.bindLight(MasterStore.getInstance().lightStores.lightStore.getLight(roomId));
                }
            }
        }
    }
}
