/*
 * Shows up to ten selectable air systems in a fixed grid of slots and switches the app to the one
 * the user taps. onCreateView binds the slots, and onResume takes the remote system map and fills
 * the grid. A local broadcast receiver, registered in onResume and removed in onPause, refills the
 * grid whenever a system is discovered. Remote systems come first, unless this is a config device,
 * then local ones not already shown, all read under the MasterStore class lock. A tap either
 * connects through FirebaseComms by remote id or hands the local system to ActivityMain.
 */
package com.renrilin.advantage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilin.advantage.data.AirSystem;
import com.renrilin.advantage.data.DeviceEntry;
import com.renrilin.advantage.data.LocalSystemStore;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class FragmentChooseSystem extends Fragment implements View.OnClickListener {
    private static final String TAG = "FragmentChooseSystem";

    /**
     * Slot numbers 1 to 10 key these arrays and slotSources; a name view's tag holds its slot
     * number and a description view's tag holds the slot's system id.
     */
    private final SparseArray<View> slotViews = new SparseArray<>(10);
    private final SparseArray<TextView> slotDescriptions = new SparseArray<>(10);
    private final SparseArray<TextView> slotNames = new SparseArray<>(10);
    /**
     * Holds the fragment only weakly, so the registration kept by LocalBroadcastManager does not
     * keep a destroyed fragment reachable.
     */
    private final SystemDiscoveredReceiver discoveryReceiver = new SystemDiscoveredReceiver(this);
    private View systemListView;
    /**
     * Taken from RemoteSystemStore in onResume and only reassigned there; refreshSystemList lists
     * its keys and onClick reads a tapped system's remote id from it.
     */
    private HashMap<String, DeviceEntry> systems;
    /**
     * Per slot: 1 means the system is known only remotely, 2 means it is in the local systems
     * store.
     */
    private SparseIntArray slotSources = new SparseIntArray();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_choose_system, container, false);

        // Cleared first because bindSlot appends, and a recreated view must not leave the old slot
        // views in place.
        slotViews.clear();
        slotNames.clear();
        slotDescriptions.clear();
        bindSlot(contentView, 1, R.id.system_select_1);
        bindSlot(contentView, 2, R.id.system_select_2);
        bindSlot(contentView, 3, R.id.system_select_3);
        bindSlot(contentView, 4, R.id.system_select_4);
        bindSlot(contentView, 5, R.id.system_select_5);
        bindSlot(contentView, 6, R.id.system_select_6);
        bindSlot(contentView, 7, R.id.system_select_7);
        bindSlot(contentView, 8, R.id.system_select_8);
        bindSlot(contentView, 9, R.id.system_select_9);
        bindSlot(contentView, 10, R.id.system_select_10);

        TextView text = contentView.findViewById(R.id.aa_version_text);
        text.setText("v15.436 ");

        systemListView = contentView.findViewById(R.id.system_list);
        systemListView.requestLayout();

        ImageView logoImage = contentView.findViewById(R.id.myplace_logo);
        Drawable pic = logoImage.getDrawable();
        if (pic instanceof Animatable) {
            ((Animatable) pic).start();
        }
        return contentView;
    }

    /**
     * The name view is the click target and carries slot i as its tag, while the description view
     * stays hidden and only carries the system id tag set by refreshSystemList.
     */
    private void bindSlot(View v, int i, int id) {
        View slot = v.findViewById(id);
        slotViews.append(i, slot);
        TextView name = slot.findViewById(R.id.txtSystemName);
        name.setOnClickListener(this);
        name.setTag(i);
        slotNames.append(i, name);

        TextView desc = slot.findViewById(R.id.txtSystemDesc);
        slotDescriptions.append(i, desc);
        desc.setVisibility(View.GONE);

    }

    @Override
    public void onResume() {
        super.onResume();

        systems = RemoteSystemStore.getInstance(getContext()).copySystems();
        refreshSystemList();

        // Registered after the first fill, and onPause unregisters it, so discoveries are handled
        // only while the fragment is resumed.
        IntentFilter intentFilter = new IntentFilter("com.renrilin.advantage.systemDiscovered");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                discoveryReceiver, intentFilter);
    }

    /**
     * Fills slots from 1 upward and then hides the unused ones. This runs under the MasterStore
     * lock because it reads the local systems store.
     */
    private void refreshSystemList() {
        // Ids already given a slot, so the local pass below does not show the same system twice.
        ArrayList<String> displayed = new ArrayList<>();
        int ix = 1;
        synchronized (MasterStore.class) {
            LocalSystemStore ls = MasterStore.getInstance().localSystems;
            // On a config device the remote list is skipped and only local systems are shown.
            if (!HardwareDetector.isAaConfigDevice(getContext())) {
                if (systems != null) {
                    for (String systemId : systems.keySet()) {
                        Log.d(TAG, "Testing " + systemId);
                        displayed.add(systemId);
                        // A remote system also found in the local store is labelled with its local
                        // name and marked as source 2, so onClick treats it as local.
                        AirSystem airSystem = ls.get(systemId);
                        if (airSystem == null) {
                            slotNames.get(ix).setText(systems.get(systemId).name);
                            slotDescriptions.get(ix).setTag(systemId);
                            slotSources.append(ix, 1);
                        } else {
                            Log.d(TAG, "Local found " + systemId);
                            slotNames.get(ix).setText(airSystem.system.name);
                            slotDescriptions.get(ix).setTag(systemId);
                            slotSources.append(ix, 2);
                        }
                        slotViews.get(ix).setVisibility(View.VISIBLE);
                        ix++;
                        // Stops after slot 10, which leaves ix at 11 so the local pass adds
                        // nothing.
                        if (ix > 10)
                            break;
                    }
                }
            }
            for (String systemId : ls.keySet()) {
                if (displayed.contains(systemId)) {
                    continue;
                }
                if (ix >= 11) {
                    break;
                }
                AirSystem airSystem = ls.get(systemId);
                Log.d(TAG, "Local found " + systemId);
                slotNames.get(ix).setText(airSystem.system.name);
                slotDescriptions.get(ix).setTag(systemId);
                slotSources.append(ix, 2);
                slotViews.get(ix).setVisibility(View.VISIBLE);
                ix++;
            }
            // Slots ix to 10 are unused: those in the last filled row or the first row stay
            // INVISIBLE to keep the grid spacing, the rest become GONE. With 5 systems in
            // landscape, lastRow = 4 / 4 = 1, slots 6 to 8 are INVISIBLE and slots 9 and 10 are
            // GONE.
            int totalSystems = ix - 1;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int lastRow = (totalSystems - 1) / 4;
                for (; ix <= 10; ix++) {
                    if ((((ix - 1) / 4) == lastRow) || (ix <= 4)) {
                        slotViews.get(ix).setVisibility(View.INVISIBLE);
                    } else {
                        slotViews.get(ix).setVisibility(View.GONE);
                    }
                }
            } else {
                // Portrait has two slots per row and always keeps the first three rows. With 3
                // systems, lastRow = 1, so slot 4 is INVISIBLE in row 1, slots 5 and 6 are
                // INVISIBLE through ix <= 6, and slots 7 to 10 are GONE.
                int lastRow = (totalSystems - 1) / 2;
                for (; ix <= 10; ix++) {
                    if ((((ix - 1) / 2) == lastRow) || (ix <= 6)) {
                        slotViews.get(ix).setVisibility(View.INVISIBLE);
                    } else {
                        slotViews.get(ix).setVisibility(View.GONE);
                    }
                }
            }
        }
        systemListView.requestLayout();
    }

    @Override
    public void onPause() {
        super.onPause();
        // An IllegalArgumentException from unregistering is logged rather than rethrown.
        try {
            LocalBroadcastManager.getInstance(getContext())
                    .unregisterReceiver(discoveryReceiver);
        } catch (IllegalArgumentException e) {
            Messages.logError(e);
        }
    }

    @Override
    public void onClick(View v) {
        // Only slot name views use this listener, and their tag is the slot number set in
        // bindSlot.
        Integer position = (Integer) v.getTag();
        if (position == null) {
            return;
        }
        FragmentActivity activity = getActivity();
        String newSystemId = (String) slotDescriptions.get(position).getTag();
        DeviceEntry device = systems.get(newSystemId);
        // Stays null when the tapped id is not in systems. The remote branch below needs slot
        // source 1 plus a non-empty remote id; every other tap, including a remote-only system
        // without an id, takes the local branch.
        String newRemoteId = null;
        if (device != null) {
            newRemoteId = device.rid;
        }

        // slot source 1: remote system only
        if ((slotSources.get(position) == 1) && (device != null) && (newRemoteId != null) && (!newRemoteId.isEmpty())) {
            // Polling stops before the light stores are cleared under the MasterStore lock, and
            // the new remote id is stored before connectToRemoteId is called.
            PollingThread.stopPolling();
            synchronized (MasterStore.class) {
                MasterStore ms = MasterStore.getInstance();
                ms.lightStores.clearAllDataStores();
            }

            FirebaseComms fc = FirebaseComms.getInstance();
            // Without a FirebaseComms instance the remote id, GUI state and shown screen stay
            // unchanged, though polling has already stopped.
            if (fc != null) {
                FirebaseComms.remoteId.set(newRemoteId);
                fc.connectToRemoteId();
                MasterStore.guiState.set(4);
                Messages.showMainMessage(activity, "FragmentLoading", 0);
            }


        } else {
            // Any remote connection is dropped first. A system found in the local store then goes
            // to ActivityMain.useDevice, while one not found only passes FragmentLoading to
            // Messages.showMainMessage. Nothing happens unless the host activity is ActivityMain.
            if (newSystemId != null)
                synchronized (MasterStore.class) {
                    MasterStore ms = MasterStore.getInstance();
                    AirSystem as = ms.localSystems.get(newSystemId);
                    if (activity instanceof ActivityMain) {
                        ActivityMain activityMain = (ActivityMain) activity;
                        FirebaseComms fc = FirebaseComms.getInstance();
                        if (fc != null) {
                            fc.disconnect(true);
                        }
                        MasterStore.guiState.set(1);
                        if (as != null)
                            activityMain.useDevice(as);
                        else {
                            Messages.showMainMessage(activity, "FragmentLoading", 0);
                        }

                    }

                }
        }
    }

    /**
     * Runs refreshSystemList on each systemDiscovered broadcast, doing nothing if the fragment has
     * been collected or the intent has no action.
     */
    private static class SystemDiscoveredReceiver extends BroadcastReceiver {

        private final WeakReference<FragmentChooseSystem> owner;

        SystemDiscoveredReceiver(FragmentChooseSystem owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            FragmentChooseSystem fragment = owner.get();
            if (fragment == null) {
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                Log.d(TAG, "Warning null intent.getAction");
                return;
            }

            switch (intent.getAction()) {
                case "com.renrilin.advantage.systemDiscovered":
                    Log.d(TAG, "systemDiscovered");
                    fragment.refreshSystemList();
                    break;
            }

        }

    }

}
