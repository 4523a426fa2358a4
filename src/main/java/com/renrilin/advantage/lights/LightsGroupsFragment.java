/*
 * Shows a grid of light groups and refreshes it when a local "lightGroupUpdate" broadcast that
 * carries a groupId arrives. The receiver is registered in onResume and unregistered in onPause,
 * so updates are handled only while the fragment is resumed. Resuming also redraws the grid and
 * turns off blocking of light updates in the light store.
 */
package com.renrilin.advantage.lights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilin.advantage.BaseAirFragment;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

import java.lang.ref.WeakReference;

public class LightsGroupsFragment extends BaseAirFragment implements View.OnClickListener {

    private static final String logTag = "LightsGroupsFragment";
    private RecyclerView recyclerView;
    private final GroupUpdateReceiver groupUpdateReceiver = new GroupUpdateReceiver(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_lights_manage_groups, container, false);
        // A NullPointerException during setup is logged as non-fatal, which can leave recyclerView
        // null; onResume checks for that.
        try {
            recyclerView = layout.findViewById(R.id.my_recycler_view);
            recyclerView.setHasFixedSize(true);
            final GridLayoutManager _layoutManager;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape and portrait take their column counts from different integer
                // resources.
                _layoutManager = new GridLayoutManager(container.getContext(), getResources().getInteger(R.integer.number_lights_horizontal));
            } else {
                _layoutManager = new GridLayoutManager(container.getContext(), getResources().getInteger(R.integer.number_group_edit_portrait));
            }
            recyclerView.setLayoutManager(_layoutManager);
            LightGroupsAdapter adapter = new LightGroupsAdapter();
            recyclerView.setAdapter(adapter);

            layout.findViewById(R.id.btnBack).setOnClickListener(this);
        } catch (NullPointerException ex) {
            Messages.logNonFatal(ex);
        }
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws every item, picking up group changes made while paused.
        if (recyclerView != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        synchronized (MasterStore.class) {
            MasterStore.getInstance().lightStores.lightStore.setBlockLightUpdates(getContext(), false);
        }

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renrilin.advantage.lightGroupUpdate");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(groupUpdateReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(groupUpdateReceiver);
        } catch (IllegalArgumentException ex) {
            Messages.logError(ex);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the back button has this listener, so every click goes to the lights setup screen
        // with a slide-out animation.
        Messages.showMainMessage(getActivity(), "FragmentLightsSetup", R.anim.slide_out_right);
    }

    private static class GroupUpdateReceiver extends BroadcastReceiver {
        /**
         * A weak reference, so the receiver does not keep a destroyed fragment alive; a cleared
         * reference makes onReceive return at once.
         */
        private final WeakReference<LightsGroupsFragment> fragmentRef;

        GroupUpdateReceiver(LightsGroupsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final LightsGroupsFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            final String action = intent.getAction();
            if (action != null) {
                  switch (action) {
                      case "com.renrilin.advantage.lightGroupUpdate":
                          // Broadcasts without a groupId extra are ignored; any groupId redraws
                          // the whole grid.
                          if (intent.getStringExtra("groupId") != null) {
                              fragment.recyclerView.getAdapter().notifyDataSetChanged();
                          }
                          break;
                      default:
                          break;
                }
            } else {
                Log.d(logTag, "Warning null intent.getAction");
            }
        }
    }
}
