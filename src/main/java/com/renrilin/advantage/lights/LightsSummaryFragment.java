/*
 * Shows the lights summary screen: a two-column grid of favourite lights, up to four favourite
 * scene buttons with a live sunset tile, a list of timed alarms, and help texts that appear when
 * these lists are empty or short. onCreateView inflates the layout, binds the scene buttons once
 * and sets up both adapters. onResume registers the adapter listeners and a local broadcast
 * receiver, then unblocks light updates and resumes favourites. onPause undoes each of those
 * steps. Broadcasts reach the fragment through UpdateReceiver, which refreshes the sunset tile or
 * the alarm help. Every read or write of the MasterStore singleton happens inside
 * synchronized(MasterStore.class). Tapping a scene runs it, and tapping an alarm loads the store's
 * edit data and opens the time editor.
 */
package com.renrilin.advantage.lights;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.percent.PercentLayoutHelper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilin.advantage.BaseAirFragment;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.data.Alarm;
import com.renrilin.advantage.data.AlarmList;
import com.renrilin.advantage.data.DataConstants;
import com.renrilin.advantage.data.LightScene;
import com.renrilin.advantage.data.SceneIds;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

public class LightsSummaryFragment extends BaseAirFragment {

    private static final String logTag = "LightsSummaryFragment";

    /**
     * The no-argument Handler binds to the looper of the thread that loads this class.
     */
    private static final Handler handler = new Handler();
    /**
     * Static, so it is shared by every instance of this fragment. onPause() dismisses it and sets it
     * back to null.
     */
    private static Snackbar snackbar;

    private LightFavouritesAdapter summaryAdapter;
    private LightAlarmAdapter alarmsAdapter;

    /**
     * The receiver holds this fragment only weakly, so keeping it registered does not keep a
     * destroyed fragment in memory.
     */
    private final UpdateReceiver receiver = new UpdateReceiver(this);
    private final SnackbarDismisser dismisser = new SnackbarDismisser();

    /**
     * Slots 0 to 3 hold light_scene_1 to light_scene_4 in that order, and the index is the scene's
     * place in the favourites list.
     */
    private final ArrayList<View> sceneViews = new ArrayList<>();
    /**
     * These sunset views stay null unless the sunset scene is a favourite, and updateSunsetScene
     * returns early while they are null.
     */
    private ViewScaledSunsetSceneTime sunsetTimeView;
    private ViewScaledSceneNoLocation sunsetNoLocationView;
    private ImageView sunsetImage, sunsetNoLocationImage;

    private TextView favouriteScenesHelp;
    private TextView favouriteLightsHelp;
    private TextView mytimeHelp;
    private TextView mytimeHelpForTsp;

    /**
     * Despite its name, this sets the top margin of a PercentLayout child as a fraction of the
     * parent: 0.52f places the view 52% down. The view's layout params must be
     * PercentLayoutParams, or the cast throws ClassCastException.
     */
    public static void setPercentHeight(View tv, float percentage) {
        PercentLayoutHelper.PercentLayoutParams c = (PercentLayoutHelper.PercentLayoutParams) tv.getLayoutParams();
        c.getPercentLayoutInfo().topMarginPercent = (percentage);
    }

    /**
     * Hides all four slots, then walks the store's favourite scene ids in order. The built-in My
     * scenes get fixed images, and any other id is looked up in lightScenes. This needs
     * favouriteScenesHelp to be assigned already, which onCreateView does just before calling it.
     */
    public void bindFavouriteScenes(@SuppressWarnings("UnusedParameters") android.support.v4.app.Fragment fragment, View view) {

        View v1 = view.findViewById(R.id.light_scene_1);
        v1.setVisibility(View.INVISIBLE);
        sceneViews.add(0, v1);

        View v2 = view.findViewById(R.id.light_scene_2);
        v2.setVisibility(View.INVISIBLE);
        sceneViews.add(1, v2);

        View v3 = view.findViewById(R.id.light_scene_3);
        v3.setVisibility(View.INVISIBLE);
        sceneViews.add(2, v3);

        View v4 = view.findViewById(R.id.light_scene_4);
        v4.setVisibility(View.INVISIBLE);
        sceneViews.add(3, v4);

        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            int position = 0;

            // The favourites list is initialised before favScenes is read in the loop below.
            master.lightStores.lightStore.initFavouritesScenes(getContext());
            for (String id : master.lightStores.lightStore.favScenes) {
                LightScene scene;
                int imageId = 0;
                if (id.equals(SceneIds.SCENE_MY_WELCOME.id)) {
                    //noinspection SpellCheckingInspection
                    imageId = R.drawable.welcome;
                    scene = SceneIds.SCENE_MY_WELCOME;
                } else if (id.equals(SceneIds.SCENE_MY_GOODBYE.id)) {
                    imageId = R.drawable.goodbye;
                    scene = SceneIds.SCENE_MY_GOODBYE;
                } else if (id.equals(SceneIds.SCENE_MY_ECO.id)) {
                    imageId = R.drawable.myeco;
                    scene = SceneIds.SCENE_MY_ECO;
                } else if (id.equals(SceneIds.SCENE_MY_SUNSET.id)) {
                    imageId = R.drawable.sunset_icon;
                    scene = SceneIds.SCENE_MY_SUNSET;
                } else {
                    // getScene may return null for an id with no stored scene, and that slot then
                    // stays invisible.
                    scene = master.lightStores.lightScenes.getScene(id);
                }

                if (scene != null) {
                    // Ids past the scene limit are still counted but get no slot, so a fifth
                    // favourite is never shown.
                    if (position < DataConstants.MAX_NO_OF_FAVOURITE_SCENES.intValue()) {
                        bindSceneButton(id, scene.name, imageId, sceneViews.get(position));
                        sceneViews.get(position).setVisibility(View.VISIBLE);
                    }
                }
                // position advances even when the scene was not found, so an unknown id leaves a
                // hidden gap and later scenes do not move up.
                position++;
            }

            // After the loop, position equals the number of favourite ids. In landscape the help
            // text moves down as scenes fill the row: 0 ids gives 0.43f, 1 gives 0.52f and 2 gives
            // 0.61f, 9 points per scene. In portrait with no favourites the first slot is GONE, so
            // it takes no space.
            if (position == 0) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    LightsSummaryFragment.setPercentHeight(favouriteScenesHelp, 0.43f);
                } else {
                    sceneViews.get(0).setVisibility(View.GONE);
                }
            } else if (position == 1) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    LightsSummaryFragment.setPercentHeight(favouriteScenesHelp, 0.52f);
                }

            } else if (position == 2) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    LightsSummaryFragment.setPercentHeight(favouriteScenesHelp, 0.61f);
                }
            }

            // This uses the same count as position, so the help is shown for 0, 1 or 2 favourites
            // and hidden for 3 or more.
            if (master.lightStores.lightStore.favScenes.size() <= 2) {
                favouriteScenesHelp.setVisibility(View.VISIBLE);
            } else {
                favouriteScenesHelp.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only one of the two help views is managed, chosen by device type. On other devices
     * mytimeHelp shows only when there are no real alarms. On service devices mytimeHelpForTsp
     * shows for 0 or 1 alarm, with a landscape top margin of 0.52f or 0.61f. Callers hold the
     * MasterStore lock.
     */
    private void updateMyTimeHelp(MasterStore master) {
        if (!HardwareDetector.isAaServiceDevice(getContext())) {
            if (master.lightStores.lightAlarms.numberOfRealAlarms() == 0) {
                mytimeHelp.setVisibility(View.VISIBLE);
            } else {
                mytimeHelp.setVisibility(View.GONE);
            }
        } else {
            if (master.lightStores.lightAlarms.numberOfRealAlarms() == 0) {
                mytimeHelpForTsp.setVisibility(View.VISIBLE);

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    LightsSummaryFragment.setPercentHeight(mytimeHelpForTsp, 0.52f);
                }
            } else if (master.lightStores.lightAlarms.numberOfRealAlarms() == 1) {
                mytimeHelpForTsp.setVisibility(View.VISIBLE);

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    LightsSummaryFragment.setPercentHeight(mytimeHelpForTsp, 0.61f);
                }
            } else {
                mytimeHelpForTsp.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Wires one scene slot: the click runs the scene, and the label or image is picked from the
     * length of the id.
     */
    private void bindSceneButton(String id, String name, int imageId, View view) {
        Button button = view.findViewById(R.id.light_scene_button);
        button.setOnClickListener(new SceneClickListener(getActivity(), getContext(), id, name));

        Button textButton = view.findViewById(R.id.light_scene_name);
        // A four-character id takes this branch and shows the scene name as text; an id of three
        // characters or fewer shows an image.
        if (id.length() > 3) {
            textButton.setText(name);
            textButton.setVisibility(View.VISIBLE);
            ((ImageView) view.findViewById(R.id.light_scene_image)).setImageResource(0); // clear the image
        } else {
            textButton.setText("");
            textButton.setVisibility(View.INVISIBLE);

            if (id.equals(SceneIds.SCENE_MY_SUNSET.id)) {
                // hide the normal image, show the sunset time image instead
                view.findViewById(R.id.light_scene_image).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.light_sunset_scene_image).setVisibility(View.VISIBLE);

                // remember the views, and update their content
                sunsetImage = view.findViewById(R.id.light_sunset_scene_image);
                sunsetTimeView = view.findViewById(R.id.light_sunset_scene_time);
                sunsetTimeView.setVisibility(View.VISIBLE);

                sunsetNoLocationView = view.findViewById(R.id.light_sunset_scene_no_location);
                sunsetNoLocationImage = (ImageView) view.findViewById(R.id.light_sunset_scene_no_location_image);

                // This is normally reached from bindFavouriteScenes, which already holds this
                // lock; Java monitors are reentrant, so taking it again does not deadlock.
                synchronized (MasterStore.class) {
                    updateSunsetScene(MasterStore.getInstance());
                }
            } else {
                ((ImageView) view.findViewById(R.id.light_scene_image)).setImageResource(imageId);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_lights_summary, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.my_recycler_view);
        // improve performance if you know that changes in content
        // do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a Grid layout manager
        RecyclerView.LayoutManager layoutManager;
        // Both branches give the favourites grid two columns. The alarm grid below uses one column
        // in landscape and two in portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager = new GridLayoutManager(container.getContext(), 2);
        } else {
            layoutManager = new GridLayoutManager(container.getContext(), 2);
        }
        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        summaryAdapter = new LightFavouritesAdapter();
        recyclerView.setAdapter(summaryAdapter);

        // These lookups must come before bindFavouriteScenes, which sets favouriteScenesHelp's
        // visibility and margin.
        favouriteScenesHelp = view.findViewById(R.id.favourite_scenes_help);
        favouriteLightsHelp = view.findViewById(R.id.favourite_lights_help);
        mytimeHelp = view.findViewById(R.id.mytime_help);
        mytimeHelpForTsp = view.findViewById(R.id.mytime_help_for_tsp);

        bindFavouriteScenes(this, view);

        /* alarms display */
        RecyclerView alarmsRecyclerView = view.findViewById(R.id.recycler_view_lights_alarms);
        RecyclerView.LayoutManager alarmsLayoutManager;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            alarmsLayoutManager = new GridLayoutManager(container.getContext(), 1);
        } else {
            alarmsLayoutManager = new GridLayoutManager(container.getContext(), 2);
        }
        alarmsRecyclerView.setLayoutManager(alarmsLayoutManager);

        // The alarm holder reports its position, and openAlarmEditor ignores negative values.
        AlarmViewHolder.PositionListener listener = new AlarmViewHolder.PositionListener() {
            @Override
            public void onPosition(int position) {
                openAlarmEditor(position);
            }
        };
        alarmsAdapter = new LightAlarmAdapter(getResources().getColor(R.color.white), getResources().getColor(R.color.darkgrey), getResources().getColor(R.color.lightgrey), listener);
        alarmsRecyclerView.setAdapter(alarmsAdapter);

        return view;
    }


    /**
     * Puts the sunset tile into one of three states. A missing scene or a timer that is off or
     * null shows a dimmed icon (alpha 0.4) with the disabled text. An enabled timer with no known
     * sunset time shows the no-location image and text, dimmed. Otherwise the icon and the time
     * are shown at full alpha. The two no-location views are not null-checked; they are assigned
     * together with sunsetImage in bindSceneButton.
     */
    private void updateSunsetScene(MasterStore master) {
        LightScene scene = master.lightStores.lightScenes.getMasterScene(SceneIds.SCENE_MY_SUNSET.id);
        String todaysSunsetTime = master.lastSunsetTime;
        // Returns before touching any view until bindSceneButton has bound the sunset slot.
        if (sunsetImage == null) {
            return;
        }

        if (sunsetTimeView == null) {
            return;
        }

        if (scene == null || scene.timerEnabled == null || !scene.timerEnabled) {
            sunsetImage.setImageResource(R.drawable.sunset_icon);
            sunsetImage.setVisibility(View.VISIBLE);
            sunsetImage.setAlpha(0.4f);

            sunsetNoLocationImage.setImageResource(R.drawable.no_loc);
            sunsetNoLocationImage.setVisibility(View.GONE);

            sunsetTimeView.setText(R.string.sunset_disabled_time_text);
            sunsetTimeView.setVisibility(View.VISIBLE);
            sunsetTimeView.setAlpha(0.4f);

            sunsetNoLocationView.setVisibility(View.GONE);
            return;
        }

        if (todaysSunsetTime == null || todaysSunsetTime.isEmpty()) {
            sunsetImage.setImageResource(R.drawable.sunset_icon);
            sunsetImage.setVisibility(View.GONE);

            sunsetNoLocationImage.setImageResource(R.drawable.no_loc);
            sunsetNoLocationImage.setVisibility(View.VISIBLE);

            sunsetTimeView.setVisibility(View.GONE);
            sunsetNoLocationView.setVisibility(View.VISIBLE);
            sunsetNoLocationView.setAlpha(0.4f);

            return;
        }

        sunsetImage.setImageResource(R.drawable.sunset_icon);
        sunsetImage.setVisibility(View.VISIBLE);
        sunsetImage.setAlpha(1.0f);

        sunsetNoLocationImage.setImageResource(R.drawable.no_loc);
        sunsetNoLocationImage.setVisibility(View.GONE);

        sunsetTimeView.setText(todaysSunsetTime);
        sunsetTimeView.setVisibility(View.VISIBLE);
        sunsetTimeView.setAlpha(1.0f);

        sunsetNoLocationView.setVisibility(View.GONE);
    }

    /**
     * Acts on the static snackbar, so it dismisses whichever one is current, even one shown by
     * another instance.
     */
    private static class SnackbarDismisser implements Runnable {
        @Override
        public void run() {
            if (snackbar != null) {
                snackbar.dismiss();
            }
        }
    }

    /**
     * Runs under the MasterStore lock and handles only the actions it knows; lightDataUpdate is
     * registered in onResume but falls to the default case.
     */
    private static class UpdateReceiver extends BroadcastReceiver {

        private WeakReference<LightsSummaryFragment> fragmentRef;

        @SuppressWarnings("SameParameterValue")
        public UpdateReceiver(LightsSummaryFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LightsSummaryFragment fragment = fragmentRef.get();
            // The fragment may already have been collected, and then the broadcast is ignored.
            if (fragment == null) {
                return;
            }
            synchronized (MasterStore.class) {
                MasterStore master = MasterStore.getInstance();

                String action = intent.getAction();

                if (action == null) {
                    Log.d(logTag, "Warning null intent.getAction");
                } else {
                    switch (action) {
                        case "com.renrilin.advantage.lightGroupUpdate":
                            Log.d(logTag, "Redraw");
                            // redraw the whole screen
                            master.lightStores.lightFavourites.setFavouritesPaused(context, true);
                            master.lightStores.lightFavourites.setFavouritesPaused(context, false);
                            break;
                        // This action is received but needs no work in this fragment.
                        case "com.renrilin.advantage.lightAlarmUpdate":
                            break;
                        case "com.renrilin.advantage.lightSunsetTimeUpdate":
                            Log.d(logTag, "sunset :" + master.lastSunsetTime);
                            fragment.updateSunsetScene(master);
                            break;
                        case "com.renrilin.advantage.numberOfLightAlarmUpdate":
                            fragment.updateMyTimeHelp(master);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Prepares the store's shared edit data and then opens the editor. A slot with no alarm is
     * treated as a new alarm; an existing alarm has its null fields defaulted and is copied in.
     */
    private void openAlarmEditor(int position) {
        // show an alarm time editor.
        if (position < 0) {
            return;
        }
        Log.d(logTag, "ProcessEditingAlarmRequest: custom scene pos:" + position);
        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            Alarm alarm;
            final AlarmList list = master.lightStores.lightAlarms;
            alarm = list.getAlarmAtPosition(position);

            if (alarm == null) { // record not found, so assume it is new ALARM
                master.lightStores.lightStore.newAlarm = true;
                master.lightStores.lightStore.editAlarmData.name = "";
                boolean foundNewId = false;
                // Searches for the first free id from t10001 upward: if t10001 and t10002 are
                // taken, the new alarm gets t10003.
                int id = 10001;
                while (!foundNewId) {
                    master.lightStores.lightStore.editAlarmData.id = "t" + String.valueOf(id);
                    if (list.getAlarm(master.lightStores.lightStore.editAlarmData.id) == null) {
                        foundNewId = true;
                    } else {
                        id++;
                        // Past t10004 each further step logs a non-fatal error, but the search
                        // keeps going until a free id is found.
                        if (id > 10004) {
                            Messages.logNonFatal(new NullPointerException("MyTime ID overflow"));
                        }
                    }
                }

                // The start time is in minutes since midnight, so 14:30 gives 14 * 60 + 30 = 870.
                master.lightStores.lightStore.editAlarmData.startTime = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE);
                master.lightStores.lightStore.editAlarmData.activeDays = 0;
                master.lightStores.lightStore.editAlarmData.timerEnabled = true;
            } else {
                // The defaults are written onto the alarm object returned by the list before it is
                // copied into the edit data.
                if (alarm.timerEnabled == null) {
                    alarm.timerEnabled = false;
                }
                if (alarm.startTime == null) {
                    alarm.startTime = Calendar
                            .getInstance().get(Calendar.HOUR_OF_DAY)
                            * 60 + Calendar.getInstance().get(Calendar.MINUTE);
                }
                if (alarm.activeDays == null) {
                    alarm.activeDays = 0;
                }

                master.lightStores.lightStore.newAlarm = false;
                master.lightStores.lightStore.editAlarmData.update(null, alarm, null);
            }
        }
        // The editor is requested after the lock is released, once the edit data is complete.
        Messages.showMainMessage(getActivity(), "FragmentLightsAlarmSetTime", 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every registration here has a matching unregister in onPause().
        summaryAdapter.registerListener();
        alarmsAdapter.registerListener();

        // Five actions are registered; UpdateReceiver acts on three of them.
        IntentFilter filter = new IntentFilter("com.renrilin.advantage.lightGroupUpdate");
        filter.addAction("com.renrilin.advantage.lightDataUpdate");
        filter.addAction("com.renrilin.advantage.lightAlarmUpdate");
        filter.addAction("com.renrilin.advantage.numberOfLightAlarmUpdate");
        filter.addAction("com.renrilin.advantage.lightSunsetTimeUpdate");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);

        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();

            // Updates are unblocked and favourites resumed here. onPause() pauses favourites again.
            master.lightStores.lightStore.setBlockLightUpdates(getContext(), false);
            master.lightStores.lightFavourites.setFavouritesPaused(getContext(), false);

            // The favourite lights help is shown only when there are no favourites at all.
            if (master.lightStores.lightFavourites.numberOfFavourites() == 0) {
                favouriteLightsHelp.setVisibility(View.VISIBLE);
            } else {
                favouriteLightsHelp.setVisibility(View.GONE);
            }

            updateMyTimeHelp(master);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Because the snackbar is static, clearing it here stops a later instance from dismissing
        // a stale one.
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }

        // Unregistering a receiver that is not registered throws IllegalArgumentException, and
        // that case is logged rather than thrown.
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Messages.logError(e);
        }

        synchronized (MasterStore.class) {
            // This pause matches the resume in onResume, so favourites are paused only while this
            // screen is not in front.
            MasterStore.getInstance().lightStores.lightFavourites.setFavouritesPaused(getContext(), true);
        }
        summaryAdapter.unregisterListener();
        alarmsAdapter.unregisterListener();
    }

    /**
     * The context and activity are held through weak references. If one has been cleared by
     * click time, get() gives null, and that value is passed on as is. The scene id and name are
     * held as they are, so a store reload can't clear them.
     */
    private static class SceneClickListener implements View.OnClickListener {
        private final String sceneId;
        private final String sceneName;
        private WeakReference<Context> contextRef;
        private WeakReference<Activity> activityRef;

        SceneClickListener(Activity activity, Context context, String id, String name) {
            this.contextRef = new WeakReference<>(context);
            this.sceneId = id;
            this.sceneName = name;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(View v) {
            // The references are set in the constructor, but get() below may still return null
            // once the context or activity is gone.
            if (activityRef == null || contextRef == null) {
                return;
            }
            Context context = contextRef.get();
            Activity activity = activityRef.get();

            // The scene is rebuilt from the stored id and name, not fetched from the store, and
            // the third argument is null.
            LightScene scene = new LightScene(sceneId, sceneName, null);
            LightController.getInstance().runLightScene(context, scene);
            // Other devices get an extra line that points editing to the wall touch screen;
            // service devices get the short message.
            if (!HardwareDetector.isAaServiceDevice(context)) {
                Messages.showMainText(activity, "Running scene - " + sceneName + "\n" +
                        "To edit scene use your wall mounted touch screen");
            } else {
                Messages.showMainText(activity, "Running scene - " + sceneName);
            }
        }
    }
}
