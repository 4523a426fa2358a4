/*
 * Shows one light alarm row in a RecyclerView list and keeps it in step with the shared
 * MasterStore. bindPosition picks the alarm for a list position and records its id. Later
 * refreshes look the alarm up again by that id under the MasterStore class lock and redraw it
 * through updateAlarm; these come from clicks, from registerBroadcasts and from local
 * lightAlarmUpdate broadcasts. A row with no alarm becomes a placeholder whose look depends on
 * isAaServiceDevice. registerBroadcasts unregisters the receiver before registering it, so
 * repeated calls leave a single registration.
 */
package com.renrilin.advantage.lights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.data.Alarm;
import com.renrilin.advantage.data.DataStores;
import com.renrilin.advantage.myair4.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;

class AlarmViewHolder extends LightBaseViewHolder {
    private static final String TAG = "AlarmViewHolder";

    private final ImageView sceneImage;
    private final ImageView sceneButton;
    private final TextView alarmName;
    private final TextView alarmStatus;
    private final ImageView clockImage;
    private final TextView mondayText;
    private final TextView tuesdayText;
    private final TextView wednesdayText;
    private final TextView thursdayText;
    private final TextView fridayText;
    private final TextView saturdayText;
    private final TextView sundayText;
    /**
     * Kept for the holder's whole life so the same receiver instance can later be unregistered; it
     * refers back to this holder only weakly.
     */
    private final AlarmUpdateReceiver receiver = new AlarmUpdateReceiver(this);

    private final TextView programTimeText;
    /**
     * Id of the alarm bound to this row: null until bound and whenever the bound alarm is missing.
     * updateAlarm only draws an alarm whose id matches it.
     */
    private String alarmId = null;
    private PositionListener listener;
    private View rootView;
    private int colorOn;
    private int colorActive;
    private int colorInactive;

    /**
     * colorActive and colorInactive tint the clock image and status text for enabled and disabled
     * alarms. Scene button clicks are routed to onClick through this holder.
     */
    AlarmViewHolder(View view, int colorOn, int colorActive, int colorInactive, PositionListener listener) {
        super(view);
        rootView = view;
        this.colorOn = colorOn;
        this.colorActive = colorActive;
        this.colorInactive = colorInactive;
        sceneImage = view.findViewById(R.id.light_scene_image);

        sceneButton = view.findViewById(R.id.light_scene_button);
        sceneButton.setOnClickListener(this);
        alarmName = view.findViewById(R.id.alarm_name);
        alarmStatus = view.findViewById(R.id.alarm_status);
        clockImage = view.findViewById(R.id.clock_image);

        mondayText = view.findViewById(R.id.Monday);
        tuesdayText = view.findViewById(R.id.Tuesday);
        wednesdayText = view.findViewById(R.id.Wednesday);
        thursdayText = view.findViewById(R.id.Thursday);
        fridayText = view.findViewById(R.id.Friday);
        saturdayText = view.findViewById(R.id.Saturday);
        sundayText = view.findViewById(R.id.Sunday);
        programTimeText = view.findViewById(R.id.txtProgramTime);
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick");
        // Every read of the alarm store in this class happens under the MasterStore class lock,
        // which the receiver takes too.
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            DataStores lightStores = masterStore.lightStores;
            Alarm alarm = lightStores.lightAlarms.getAlarm(alarmId);
            boolean noAlarm = alarm == null;
            if (v.getId() == R.id.light_scene_button) {
                Log.d(TAG, "light alarm button pressed");
                // Reports the holder's current layout position rather than the position it was
                // bound with, so the listener gets where the row sits now.
                listener.onPosition(getLayoutPosition());
            }
            // Redraws from the store's current copy; when the lookup by alarmId gives null, the
            // row is left as it is.
            if (!noAlarm) {
                updateAlarm(alarm);
            }
        }
    }


    @Override
    public void bindPosition(int position) {
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            DataStores lightStores = masterStore.lightStores;
            Alarm alarm = lightStores.lightAlarms.getAlarmAtPosition(position);
            // When no alarm is at the position, the placeholder is shown and alarmId is cleared.
            if (alarm != null) {
                // alarmId must be set before updateAlarm, because updateAlarm ignores an alarm
                // whose id differs from alarmId; a recycled holder would otherwise keep its old id
                // and draw nothing.
                alarmId = alarm.id;
            }
            updateAlarm(alarm);
        }
    }

    void registerBroadcasts() {
        // Removing first means a second call does not add the receiver twice, so one broadcast
        // causes one redraw.
        unregisterBroadcasts();
        Log.d(TAG, "registerBroadcasts");
        Context context = sceneImage.getContext();
        if (context != null) {
            IntentFilter intentFilter = new IntentFilter("com.renrilin.advantage.lightAlarmUpdate");
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                    intentFilter);
        }
        // Redraws at once from the store, so changes made while the receiver was not registered
        // still show.
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            DataStores lightStores = masterStore.lightStores;
            Alarm alarm = lightStores.lightAlarms.getAlarm(alarmId);
            updateAlarm(alarm);
        }
    }

    void unregisterBroadcasts() {
        Log.d(TAG, "unregisterBroadcasts");
        Context context = sceneImage.getContext();
        // An IllegalArgumentException from unregistering is logged and swallowed, so callers carry
        // on.
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Messages.logError(e);
        }
    }

    // Shows the alarm only when it is the one bound to this holder
    private void updateAlarm(Alarm alarm) {
        if (alarm == null) {
            showPlaceholder();
            alarmId = null;
        } else if (alarm.id.equals(alarmId)) {
            Log.d(TAG, "Updating alarm " + alarm.id);
            // Visibility and the scene image are reset on every draw because a recycled holder may
            // still show the placeholder from an earlier binding.
            rootView.setVisibility(View.VISIBLE);
            sceneImage.setImageDrawable(null);
            alarmId = alarm.id;
            alarmName.setVisibility(View.VISIBLE);
            alarmStatus.setVisibility(View.VISIBLE);
            clockImage.setVisibility(View.VISIBLE);
            // timerEnabled is a nullable Boolean, so it is null-checked before unboxing; a missing
            // start time also counts as disabled.
            if (alarm.timerEnabled != null && alarm.timerEnabled
                    && alarm.startTime != null) {
                // startTime is split as minutes since midnight: 450 gives hours 7 and minutes 30,
                // shown in 12-hour form as 07:30 AM.
                alarmStatus.setText(formatTime(alarm.startTime / 60, alarm.startTime % 60));
                clockImage.setColorFilter(colorActive);
                alarmStatus.setTextColor(colorActive);
            } else {
                alarmStatus.setText("DISABLED");
                alarmStatus.setTextColor(colorInactive);
                clockImage.setColorFilter(colorInactive);
            }
            // A null name leaves the previous text in place.
            if (alarm.name != null){
                alarmName.setText(alarm.name);
            }
        }
    }

    /**
     * Takes the current date from Calendar and replaces only hour and minute; the pattern prints a
     * 12-hour clock with the locale's AM/PM marker, so 22 and 10 give 10:10 PM. Calendar is
     * lenient by default, so an hour of 25 rolls into the next day and prints as 01 AM.
     */
    private String formatTime(int hours, int minutes){
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);
        return sdf.format(cal.getTime());
    }

    private void showPlaceholder() {
        // When isAaServiceDevice is false the whole row is made INVISIBLE, which keeps its space
        // in the list; otherwise a plus image is shown and the text and clock are hidden.
        if (!HardwareDetector.isAaServiceDevice(sceneImage.getContext())){
            rootView.setVisibility(View.INVISIBLE);
        } else {
            sceneImage.setImageResource(R.drawable.plus);
            alarmName.setVisibility(View.INVISIBLE);
            alarmStatus.setVisibility(View.INVISIBLE);
            clockImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Receives the layout position of a row whose scene button was pressed.
     */
    interface PositionListener {
        void onPosition(int position);
    }

    private static class AlarmUpdateReceiver extends BroadcastReceiver {
        /**
         * Weak so that a registered receiver does not keep a discarded holder alive; once it is
         * cleared, broadcasts are ignored.
         */
        private WeakReference<AlarmViewHolder> viewRef;
        AlarmUpdateReceiver(AlarmViewHolder viewHolder) {
            viewRef = new WeakReference<>(viewHolder);
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            AlarmViewHolder viewHolder = viewRef.get();
            if (viewHolder == null) return;

            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "com.renrilin.advantage.lightAlarmUpdate":
                        String alarmId = intent.getStringExtra("alarmID");
                        // Only broadcasts whose alarmID extra matches this row's alarm cause a
                        // redraw; null or empty ids are dropped before the comparison.
                        if (alarmId != null && !alarmId.isEmpty() && alarmId.equals(viewHolder.alarmId)) {
                            synchronized (MasterStore.class) {
                                MasterStore masterStore = MasterStore.getInstance();
                                DataStores lightStores = masterStore.lightStores;
                                Alarm alarm = lightStores.lightAlarms.getAlarm(alarmId);
                                // A null lookup result turns the row into a placeholder and clears
                                // alarmId.
                                viewHolder.updateAlarm(alarm);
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
