/*
 * Draws one program snapshot slot in a list: the program name, which weekdays are active, and its
 * start time or start–stop range, or a "+" placeholder when the store has no program at this
 * holder's adapter position. Data comes from the MasterStore singleton, looked up by adapter
 * position while holding a lock on the MasterStore class. registerBroadcasts attaches a local
 * receiver for schedule updates and draws the current state at once, and unregisterBroadcasts
 * detaches it. The static SnapshotReceiver holds the holder weakly and redraws only when the
 * broadcast's snapshot id matches the program at this position. A click or a long press on the
 * name reports the adapter position to the listener.
 */
package com.renrilin.advantage.aircon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrilin.advantage.Messages;
import com.renrilin.advantage.data.Program;
import com.renrilin.advantage.lights.LightBaseViewHolder;
import com.renrilin.advantage.myair4.R;
import com.renrilin.advantage.model.MasterStore;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;

// View holder for a program snapshot
public class ProgramSnapshotViewHolder extends LightBaseViewHolder implements View.OnLongClickListener {

    private static final String logTag = "ProgramSnapshotViewHolder";
    private final TextView nameText;
    private final LinearLayout nameLayout;
    private final LinearLayout daysLayout;
    private final TextView mondayText;
    private final TextView tuesdayText;
    private final TextView wednesdayText;
    private final TextView thursdayText;
    private final TextView fridayText;
    private final TextView saturdayText;
    private final TextView sundayText;
    private final TextView timeText;
    private final TextView disabledLabel;
    /**
     * Receives the adapter position from both onClick and onLongClick on the name text.
     */
    private OnSnapshotSelectedListener listener;


    /**
     * One receiver per holder, so registerBroadcasts and unregisterBroadcasts always work on the
     * same instance.
     */
    private final SnapshotReceiver snapshotReceiver = new SnapshotReceiver(this);

    /**
     * "hh" is a 12-hour clock with an AM/PM marker, so 13:30 prints as "01:30 PM" in an English
     * locale.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
    /**
     * Both calendars are reused for every redraw. Only hour and minute are set, so the date they
     * carry does not affect the formatted text.
     */
    private Calendar startCalendar = Calendar.getInstance();
    private Calendar stopCalendar = Calendar.getInstance();

    private int enabledTextColor;
    private int activeDayColor;
    private int inactiveDayColor;

    /**
     * textColor is used for the name of an enabled program. activeDayColor colours active days and
     * also the name of a disabled program or an empty slot.
     */
    ProgramSnapshotViewHolder(View itemView, int textColor, int activeDayColor
            , int inactiveDayColor, OnSnapshotSelectedListener listener) {
        super(itemView);
        this.enabledTextColor = textColor;
        this.activeDayColor = activeDayColor;
        this.inactiveDayColor = inactiveDayColor;

        nameText = itemView.findViewById(R.id.txtProgramName);
        // The name text is the only view wired to this holder's click and long-click handlers.
        nameText.setOnClickListener(this);
        nameText.setOnLongClickListener(this);
        nameLayout = itemView.findViewById(R.id.layoutprogramname);
        daysLayout = itemView.findViewById(R.id.daysAndTimeLayout);
        mondayText = itemView.findViewById(R.id.Monday);
        tuesdayText = itemView.findViewById(R.id.Tuesday);
        wednesdayText = itemView.findViewById(R.id.Wednesday);
        thursdayText = itemView.findViewById(R.id.Thursday);
        fridayText = itemView.findViewById(R.id.Friday);
        saturdayText = itemView.findViewById(R.id.Saturday);
        sundayText = itemView.findViewById(R.id.Sunday);
        timeText = itemView.findViewById(R.id.txtProgramTime);
        disabledLabel = itemView.findViewById(R.id.disableLayout);
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
            // The listener is given getAdapterPosition(), the same value used to look up the snapshot.
            listener.onSnapshotSelected(getAdapterPosition());
    }

    void registerBroadcasts() {

        // Unregistering first means calling this twice does not register the receiver twice.
        unregisterBroadcasts();
        Log.d(logTag, "DBG DB registerBroadcasts for ViewHolderSnapShot");
        Context context = nameText.getContext();
        if (context != null) {
            IntentFilter filter = new IntentFilter("com.renrilin.advantage.scheduleDataUpdate");
            LocalBroadcastManager.getInstance(context).registerReceiver(snapshotReceiver, filter);
        }

        synchronized (MasterStore.class) {
            // A null snapshot id makes updateSnapshot redraw unconditionally, whatever program
            // sits at this position.
            updateSnapshot(MasterStore.getInstance(), null);
        }

    }

    void unregisterBroadcasts() {
        Log.d(logTag, "unregisterBroadcasts");

        Context context = nameText.getContext();
        // An IllegalArgumentException from unregistering is logged rather than propagated, so
        // callers may call this freely.
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(snapshotReceiver);
        }catch(IllegalArgumentException e) {
            Messages.logError(e);
        }
    }

    /**
     * Looks the program up by adapter position, not by id; snapshotId only filters. A missing
     * program gives the empty slot. A null id, or an id equal to the program's, gives a full
     * redraw. Any other id leaves the views untouched, because that broadcast is about another
     * snapshot.
     */
    private void updateSnapshot(MasterStore store, String snapshotId) {
        Log.d(logTag, "DBG DB ViewHolderSnapshot.update:" + snapshotId);
        Program program = store.getSnapshot( getAdapterPosition());
        String NewLabelText;
        if (program == null) {
            showEmptySlot();
        } else if (snapshotId == null || snapshotId.equals(program.snapshotId)) {
            Log.d(logTag, "DBG DB Updating snapshot " + program.snapshotId);
            nameText.setText(program.name);

            // activeDays is a bitmask with Sunday = 1 and Monday = 2 up to Saturday = 64; e.g. 62
            // marks Monday to Friday and 65 marks the weekend. A plan without days shows none.
            int activeDays = program.activeDays != null ? program.activeDays : 0;
            if ((activeDays & 2) == 2) {
                mondayText.setTextColor(activeDayColor);
            } else mondayText.setTextColor(inactiveDayColor);

            if ((activeDays & 4) == 4) {
                tuesdayText.setTextColor(activeDayColor);
            } else tuesdayText.setTextColor(inactiveDayColor);

            if ((activeDays & 8) == 8) {
                wednesdayText.setTextColor(activeDayColor);
            } else wednesdayText.setTextColor(inactiveDayColor);

            if ((activeDays & 16) == 16) {
                thursdayText.setTextColor(activeDayColor);
            } else thursdayText.setTextColor(inactiveDayColor);

            if ((activeDays & 32) == 32) {
                fridayText.setTextColor(activeDayColor);
            } else fridayText.setTextColor(inactiveDayColor);

            if ((activeDays & 64) == 64) {
                saturdayText.setTextColor(activeDayColor);
            } else saturdayText.setTextColor(inactiveDayColor);

            if ((activeDays & 1) == 1) {
                sundayText.setTextColor(activeDayColor);
            } else sundayText.setTextColor(inactiveDayColor);

            // showEmptySlot hides this layout, so a reused holder must make it visible again when
            // it shows a real program.
            if(daysLayout.getVisibility()!=View.VISIBLE)daysLayout.setVisibility(View.VISIBLE);

            // A null enabled flag is treated the same as false: grey background, disabled label
            // shown, time hidden.
            if (program.enabled != null && program.enabled) {
                nameLayout.setBackgroundResource(R.drawable.blue_button_snapshot);
                nameText.setTextColor(enabledTextColor);
                disabledLabel.setVisibility(View.GONE);
                timeText.setVisibility(View.VISIBLE);
            } else {
                nameLayout.setBackgroundResource(R.drawable.round_button_normal_snapshot);
                nameText.setTextColor(activeDayColor);
                disabledLabel.setVisibility(View.VISIBLE);
                timeText.setVisibility(View.GONE);
            }

            // show either the start time alone or the start - stop range, depending on the aircon

            AirconControl.is24HourFormat();
            // startTime and stopTime are minutes since midnight. For example, 450 splits into hour
            // 7 and minute 30. On this aircon type only the start time is shown, centred.
            if (AirconHelper.isZone10WithUnitType26(store.getCurrentAircon())) {
                // add the hours and minutes to a calendar
                startCalendar.set(Calendar.HOUR_OF_DAY, program.startTime / 60);
                startCalendar.set(Calendar.MINUTE, program.startTime % 60);
                // convert the calendar to proper format by the time formatter.
                NewLabelText = timeFormat.format(startCalendar.getTime());
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)timeText.getLayoutParams();
                // Gravity is set in both branches because holders are reused, and the other branch
                // may have left a different value.
                params.gravity= Gravity.CENTER;
                timeText.setLayoutParams(params);
                timeText.setText(NewLabelText);

            } else {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)timeText.getLayoutParams();
                params.gravity = Gravity.NO_GRAVITY;
                timeText.setLayoutParams(params);
                // For example, startTime 450 and stopTime 1080 give 7:30 and 18:00, shown as
                // "07:30 AM - 06:00 PM".
                NewLabelText = formatTimeRange(program.startTime / 60, program.startTime % 60,
                        program.stopTime / 60, program.stopTime % 60);
                timeText.setText(NewLabelText);
            }
        }
    }

    /**
     * Uses INVISIBLE rather than GONE for the days row, so an empty slot keeps the same height as
     * a filled one.
     */
    private void showEmptySlot() {
        nameLayout.setBackgroundResource(R.drawable.round_button_normal_snapshot);
        nameText.setTextColor(activeDayColor);
        nameText.setText("+");
        disabledLabel.setVisibility(View.GONE);
        daysLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Format times consistently
     *
     * @param startHours   start hours as per 24 hour clock
     * @param startMinutes start minutes
     * @param stopHours    stop hours as per 24 hour clock
     * @param stopMinutes  stop minute
     */
    private String formatTimeRange(int startHours, int startMinutes, int stopHours, int stopMinutes) {

        // add the hours and minutes to a calendar
        startCalendar.set(Calendar.HOUR_OF_DAY, startHours);
        startCalendar.set(Calendar.MINUTE, startMinutes);

        // A separate calendar is needed for the stop time because both times are formatted in the
        // same return expression.
        stopCalendar.set(Calendar.HOUR_OF_DAY, stopHours);
        stopCalendar.set(Calendar.MINUTE, stopMinutes);

        return timeFormat.format(startCalendar.getTime()) + " - " + timeFormat.format(stopCalendar.getTime());
    }

    /**
     * Left empty; this class draws its content in updateSnapshot, which registerBroadcasts and the
     * receiver call.
     */
    @Override
    public void bindPosition(int position) {

    }


    @Override
    public boolean onLongClick(View v) {

        listener.onSnapshotSelected( getAdapterPosition());
        // Returning true consumes the long press, so the view's own click handling does not
        // run after it.
        return true;
    }

     /**
      * The int passed is the holder's adapter position, not a snapshot id.
      */
     interface OnSnapshotSelectedListener {
        void onSnapshotSelected(int snapshot);
    }

    /* Static, holding the view holder weakly */
    private static class SnapshotReceiver extends BroadcastReceiver {

        /**
         * The weak reference lets the holder be collected while the receiver is still registered;
         * broadcasts then do nothing.
         */
        private WeakReference<ProgramSnapshotViewHolder> holderRef;

        SnapshotReceiver(ProgramSnapshotViewHolder holder) {
            holderRef = new WeakReference<>(holder);

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ProgramSnapshotViewHolder holder = holderRef.get();
            if (holder == null) {
                return;
            }

            Log.d(logTag, "DBG DB ViewHolderSnapshot.onReceive broadcast of "+holder.getAdapterPosition()) ;


            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.renrilin.advantage.scheduleDataUpdate":

                        String scheduleId = intent.getStringExtra("snapshotId");
                        Log.d(logTag, "DBG DB receiving scheduleDataUpdate broadcast");
                        // A missing or empty snapshotId is ignored, so a broadcast without an id
                        // never triggers the unconditional redraw used by registerBroadcasts.
                        if (scheduleId != null && !scheduleId.isEmpty()) {
                            Log.d(logTag, "DBG DB receiving scheduleDataUpdate broadcast for "+ scheduleId);
                            // Locks on the same class as registerBroadcasts, so store reads for a
                            // redraw do not interleave with other holders of that lock.
                            synchronized (MasterStore.class) {
                                holder.updateSnapshot(MasterStore.getInstance(), scheduleId);
                            }
                        }
                }
            } else {
                Log.d(logTag, "Warning null intent.getAction");
            }
        }
    }


}
