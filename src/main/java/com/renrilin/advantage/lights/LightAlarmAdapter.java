/*
 * Supplies AlarmViewHolder rows for the light alarms and takes the count from lightAlarms under
 * the MasterStore.class lock. Each row binds itself by position and registers its own broadcasts
 * only while attached to the window. The adapter's context comes from the RecyclerView it is
 * attached to, so registerListener and unregisterListener do nothing before that.
 */
package com.renrilin.advantage.lights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

/**
 * Adapter for the MyTime (alarm) list of the light summary: the alarms, then one empty slot for a
 * new alarm while there are fewer than four (ids t10001 to t10004). The list is redrawn when the
 * number of alarms changes, while the listener is registered.
 */
class LightAlarmAdapter extends RecyclerView.Adapter {

    private static final int MAX_NO_OF_ALARMS = 4;

    private final int colorOn;
    private final int colorActive;
    private final int colorInactive;
    private final AlarmViewHolder.PositionListener listener;
    private Context context;

    /**
     * Any numberOfLightAlarmUpdate broadcast redraws the whole list, because the count, and with
     * it the empty slot, may have changed.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    LightAlarmAdapter(int colorOn, int colorActive, int colorInactive,
                      AlarmViewHolder.PositionListener listener) {
        this.colorOn = colorOn;
        this.colorActive = colorActive;
        this.colorInactive = colorInactive;
        this.listener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The only place context is set; the listener methods need it.
        context = recyclerView.getContext();
    }

    @Override
    public @NonNull RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_light_alarm, parent, false);
        return new AlarmViewHolder(view, colorOn, colorActive, colorInactive, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((AlarmViewHolder) holder).bindPosition(position);
    }

    /**
     * Rows listen for their own updates only while on screen; onViewDetachedFromWindow undoes
     * this.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        ((AlarmViewHolder) holder).registerBroadcasts();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        ((AlarmViewHolder) holder).unregisterBroadcasts();
    }

    @Override
    public int getItemCount() {
        synchronized (MasterStore.class) {
            int count = MasterStore.getInstance().lightStores.lightAlarms.numberOfRealAlarms();
            // One extra row for a new alarm while under the limit: 0 alarms give 1 row, 2 give 3,
            // and 4 give 4.
            return count < MAX_NO_OF_ALARMS ? count + 1 : count;
        }
    }

    void registerListener() {
        // Called before the adapter is attached, this registers nothing, and a later
        // unregisterListener has nothing to remove.
        if (context != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                    new IntentFilter("com.renrilin.advantage.numberOfLightAlarmUpdate"));
        }
    }

    void unregisterListener() {
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }
}
