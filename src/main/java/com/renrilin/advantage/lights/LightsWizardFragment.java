/*
 * Wizard step that waits for the user to pick a light on the hardware. While resumed it unblocks
 * light updates and listens for light state broadcasts. When the light named in a broadcast has
 * type 2 or 3, it asks the main activity to open the rename screen for that light. In builds whose
 * package name contains "demo", tapping a hand image opens the rename screen for a fixed light id
 * instead. The back button returns to the lights setup screen.
 */
package com.renrilin.advantage.lights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.BaseAirFragment;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.data.Light;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

import java.lang.ref.WeakReference;

public class LightsWizardFragment extends BaseAirFragment implements View.OnClickListener {

    private static final String logTag = "LightsWizardFragment";

    /**
     * The receiver holds this fragment only weakly, so keeping it registered does not keep a
     * destroyed fragment in memory.
     */
    private final WizardUpdateReceiver receiver = new WizardUpdateReceiver(this);

    private static class WizardUpdateReceiver extends BroadcastReceiver {

        private final WeakReference<LightsWizardFragment> fragmentRef;

        WizardUpdateReceiver(LightsWizardFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A collected fragment means there is no screen left to open, so the broadcast is
            // dropped.
            LightsWizardFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            String action = intent.getAction();

            if (action == null) {
                Log.d(logTag, "Warning null intent.getAction");
            } else {
                switch (action) {
                    case "com.renrilin.advantage.lightStateUpdate":
                        // The light to check is named by the roomId extra, and getStringExtra
                        // returns null when that extra is absent.
                        String roomId = intent.getStringExtra("roomId");
                        synchronized (MasterStore.class) {
                            MasterStore master = MasterStore.getInstance();
                            if (master.lightStores.lightStore.getLight(roomId) == null) {
                                Log.d(logTag, "null dataLight:" + roomId);
                            } else {
                                // The type is worked out first when it is missing, so the type
                                // check below reads a value from the light.
                                if (master.lightStores.lightStore.getLight(roomId).type == null) {
                                    master.lightStores.lightStore.getLight(roomId).workOutType();
                                }
                                // Only types 2 and 3 open the rename screen; a light of any other
                                // type changes nothing.
                                if ((master.lightStores.lightStore.getLight(roomId).type == 2)
                                        || (master.lightStores.lightStore.getLight(roomId).type == 3)) {
                                    Log.d(logTag, "Showing rename screen for " + roomId);
                                    fragment.openRenameScreen(roomId);
                                }
                            }
                        }

                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_lights_wizard, container, false);

        // A NullPointerException from the package name or a missing view is logged as non-fatal.
        // If it happens in the demo branch, the back button below is not wired.
        try {
            if (ActivityMain.packageName.get().contains("demo")) {
                View hand = view.findViewById(R.id.light_wizard_hand);
                hand.setClickable(true);

                hand.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        synchronized (MasterStore.class) {
                            // The demo path looks up a fixed light id and opens its rename screen
                            // only if that light exists in the store.
                            Light light = MasterStore.getInstance().lightStores.lightStore.getLight("4f00006");
                            if (light != null)
                                Messages.showMainMessageWithExtra(getActivity(),
                                        "FragmentLightsRenameLight",
                                        0, light.id);
                        }
                    }
                });
            }
            view.findViewById(R.id.btnBack).setOnClickListener(this);
        } catch (NullPointerException e) {
            Messages.logNonFatal(e);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            // Light updates are unblocked each time this step comes to the front.
            master.lightStores.lightStore.setBlockLightUpdates(getContext(), false);
        }

        IntentFilter filter = new IntentFilter("com.renrilin.advantage.lightStateUpdate");
        // Registered with the activity context, and onPause unregisters with the same context.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // onPause() undoes the registration made in onResume(). A failure is logged, not thrown.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Messages.logError(e);
        }
    }

    /**
     * Sends the rename request with the light id as the extra, which is also how the demo hand
     * opens its rename screen.
     */
    private void openRenameScreen(String id) {
        Messages.showMainMessageWithExtra(getActivity(), "FragmentLightsRenameLight",
                0, id);
    }

    @Override
    public void onClick(@SuppressWarnings("UnusedParameters") View v) {
        Messages.showMainMessage(getActivity(), "FragmentLightsSetup", 0);
    }
}
