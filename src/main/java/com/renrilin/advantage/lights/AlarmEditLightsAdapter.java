/*
 * Backs the alarm-edit grid of lights. The row count is the size of the list given to the
 * constructor, but each row's type is read from the shared light store's alarm-edit ordering, so
 * both must describe the same positions. The type picks one of three layouts and a span size, and
 * group headers fill a whole row. Holders are bound by position and listen for broadcasts only
 * while attached to the window. After registerListener, store changes arrive through the
 * LightChangeListener callbacks and become targeted notify calls, with a posted full refresh when
 * RecyclerView rejects an update mid-layout.
 */
package com.renrilin.advantage.lights;

import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.data.Light;
import com.renrilin.advantage.data.LightStore;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

import java.util.ArrayList;

class AlarmEditLightsAdapter extends RecyclerView.Adapter implements
        LightStore.LightChangeListener
{
    private static final String logTag = "AlarmEditLightsAdapter";

    /**
     * Supplied by the caller; in this class only its size is read, to give the item count.
     */
    private ArrayList<Light> lights;

    /**
     * Kept so requestScrollToPosition, a store callback, can scroll the grid.
     */
    private GridLayoutManager layoutManager;

    AlarmEditLightsAdapter(GridLayoutManager layout, ArrayList<Light> selectedLights)
    {
        // Type 1 rows take the full span count and every other row takes one cell. With a span
        // count of 4, a header at position 0 fills the first row and the next four lights share
        // the second.
        GridLayoutManager.SpanSizeLookup lookup = new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // light groups span the whole row
                if (getItemViewType(position)==1){
                    return layout.getSpanCount();
                }
                return 1;
            }
        };

        // Installed on the grid here; without it the grid's default gives every row a span of one,
        // so headers would not fill a row.
        layout.setSpanSizeLookup(lookup);

        this.lights = selectedLights;
        this.layoutManager = layout;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public @NonNull RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                               int viewType)
    {
        final View view;

        // Type 1 is a group header and type 3 a relay; any other type, including unexpected
        // values, gets the plain light layout.
        if (viewType==1){
            // light group header
            view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.layout_light_group_header_in_alarm_edit, parent, false);
            return new AlarmGroupHeaderViewHolder(view, viewType);
        }
        else if (viewType == 3) {
            // relay
            view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.layout_light_relay_in_alarm_edit, parent, false);
            return new AlarmLightViewHolder(view, viewType);
        }
        else{
            view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.layout_light_in_alarm_edit, parent, false);
            return new AlarmLightViewHolder(view, viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                 int position)
    {
        // Dispatches on holder class, which onCreateViewHolder has already derived from the view
        // type.
        if (holder instanceof AlarmLightViewHolder)
            ((AlarmLightViewHolder) holder).bindPosition(position);
        else if (holder instanceof AlarmGroupHeaderViewHolder)
            ((AlarmGroupHeaderViewHolder)holder).bindPosition(position);
    }

    @Override
    public int getItemCount() {
        return lights.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Locks MasterStore.class, the same monitor registerListener uses, while reading the
        // store. The span lookup also calls this for every position it sizes.
        synchronized (MasterStore.class) {
            Light light =
                    MasterStore.getInstance().lightStores.lightStore.
                            getLightAtPositionForAlarmEdit(position);
            return light.type;
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        // Broadcast registration follows window attachment, so only on-screen holders receive
        // updates; each registration here is undone in onViewDetachedFromWindow.
        if (holder instanceof AlarmLightViewHolder)
            ((AlarmLightViewHolder) holder).registerBroadcasts();
        else if (holder instanceof AlarmGroupHeaderViewHolder)
            ((AlarmGroupHeaderViewHolder) holder).registerBroadcasts();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof AlarmLightViewHolder)
            ((AlarmLightViewHolder) holder).unregisterBroadcasts();
        else if (holder instanceof AlarmGroupHeaderViewHolder)
            ((AlarmGroupHeaderViewHolder) holder).unregisterBroadcasts();
    }

    // region LightChangeListener callbacks

    @Override
    public void onLightsRemoved(String changeMessage, int fromPosition, int removeCount)
    {
        // A zero count returns before logging or notifying.
        if (removeCount==0)
            return;
        Log.d(logTag, "Removing " + changeMessage + " from position " + fromPosition +
                " number removed " + removeCount);
        // RecyclerView throws IllegalStateException if notified while it is computing a layout or
        // scrolling; the change is then covered by the deferred full refresh instead.
        try {
            notifyItemRangeRemoved(fromPosition, removeCount);
        }
        catch (IllegalStateException e)
        {
            postponeUpdate();
        }
    }

    @Override
    public void onLightsAdded(String changeMessage, int toPosition, int addCount)
    {
        if (addCount==0)
            return;
        Log.d(logTag, "Adding " + changeMessage + " to position " + toPosition +
                " number added " + addCount);
        try {
            notifyItemRangeInserted(toPosition, addCount);
        }
        catch (IllegalStateException e)
        {
            postponeUpdate();
        }
    }

    @Override
    public void onLightMoved(String changeMessage, int fromPosition, int toPosition)
    {
        // Equal positions are not a move, so nothing is logged or notified.
        if (fromPosition != toPosition) {
            Log.d(logTag, "Moving " + changeMessage + " from " + fromPosition + " to " +
                    toPosition);
            try {
                notifyItemMoved(fromPosition, toPosition);
            }
            catch (IllegalStateException e)
            {
                postponeUpdate();
            }
        }
    }

    @Override
    public void onLightUpdated(int position)
    {
        // Unlike removals and additions there is no guard here; every update notifies its single
        // position.
        try {
            notifyItemChanged(position);
        }
        catch (IllegalStateException e)
        {
            postponeUpdate();
        }
    }

    private void postponeUpdate()
    {
        // Posts notifyDataSetChanged to the main activity's handler so it runs after the current
        // pass, rebinding every row instead of the precise range. When requireActivityMain returns
        // null, no refresh is scheduled.
        Log.d(logTag, "Postponing data ");
        ActivityMain main = ActivityMain.requireActivityMain();
        if (main!=null) {
            Runnable endRunnable = new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            };
            main.mainHandler.post(endRunnable);
        }
    }

    @Override
    public void requestScrollToPosition(int position) {
        // Jumps to the position without animation, then asks for a fresh layout pass.
        layoutManager.scrollToPosition(position);
        layoutManager.requestLayout();
    }

    // endregion

    void registerListener()
    {
        // Makes this adapter the light store's change listener under the shared lock; pair each
        // call with unregisterListener.
        synchronized (MasterStore.class) {
            MasterStore.getInstance().lightStores.lightStore.setOnLightChangeListener(this);
        }
    }

    void unregisterListener()
    {
        // Sets the store's listener to null, so later store changes no longer reach this adapter.
        synchronized (MasterStore.class) {
            MasterStore.getInstance().lightStores.lightStore.setOnLightChangeListener(null);
        }
    }
}
