/*
 * Shows the expanded list of lights in a grid, taking both the row count and each row's type from
 * the shared light store under the MasterStore.class lock. A static span lookup holding weak
 * references gives group headers, type 1, a whole row and every other row one cell. After
 * registerListener, store changes arrive through the LightChangeListener callbacks and become
 * targeted notify calls, or a posted full refresh when RecyclerView is mid-layout. On devices that
 * HardwareDetector accepts, an ItemTouchHelper lets the user drag rows, and onItemMoved writes the
 * new position into the store before moving the row on screen.
 */
package com.renrilin.advantage.lights;

import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.data.Light;
import com.renrilin.advantage.data.LightStore;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

import java.lang.ref.WeakReference;

class ExpandedLightsAdapter extends RecyclerView.Adapter implements
        LightStore.LightChangeListener, ItemDragCallback.ItemMoveListener
{
    private static final String logTag = "ExpandedLightsAdapter";

    /**
     * One lookup per adapter, wired to this adapter and its grid in the constructor.
     */
    private final ExpandedSpanSizeLookup spanLookup = new ExpandedSpanSizeLookup();

    private GridLayoutManager layoutManager;

    ExpandedLightsAdapter(GridLayoutManager gridLayout)
    {
        // init must run before the lookup is handed to the grid; otherwise getSpanSize would take
        // the null-reference branch and log an error for every row.
        spanLookup.init(gridLayout, this);
        gridLayout.setSpanSizeLookup(spanLookup);

        layoutManager = gridLayout;
    }

    /**
     * Static and holding only weak references, so the lookup, which the layout manager keeps, does
     * not hold the adapter or the layout manager strongly.
     */
    private static class ExpandedSpanSizeLookup extends GridLayoutManager.SpanSizeLookup
    {
        private WeakReference<GridLayoutManager> layoutManagerRef;
        private WeakReference<ExpandedLightsAdapter> adapterRef;

        void init(GridLayoutManager gridLayout, ExpandedLightsAdapter adapter)
        {
            layoutManagerRef = new WeakReference<>(gridLayout);
            adapterRef = new WeakReference<>(adapter);
        }

        @Override
        public int getSpanSize(int position)
        {
            // Both references are null only if init was never called; then each call logs an error
            // and the row gets one cell.
            if (layoutManagerRef != null && adapterRef != null)
            {
                GridLayoutManager gridLayoutManager = layoutManagerRef.get();

                ExpandedLightsAdapter adapter = adapterRef.get();
                // With a span count of 3, a type 1 group header returns 3 and takes the whole row;
                // any other type falls through to 1.
                if (adapter.getItemViewType(position)==1)
                {
                    // is a light group - return span size for whole span
                    return gridLayoutManager.getSpanCount();
                }
            }
            else
            {
                if (layoutManagerRef == null)
                {
                    Messages.logErrorMessage(new RuntimeException(),
                        "null gridLayoutManagerWeakReference");
                }
                if (adapterRef == null)
                {
                    Messages.logErrorMessage(new RuntimeException(),
                        "null adapterLightsWeakReference");
                }
            }
            return 1;
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The drag helper is attached only when isAaServiceDevice returns true, so elsewhere this
        // adapter never receives onItemMoved from dragging. A new helper is created on each
        // attach.
        if (HardwareDetector.isAaServiceDevice(recyclerView.getContext())) {
            // drag to reorder lights is only enabled on supported devices
            ItemDragCallback lightSwipeCallback = new ItemDragCallback(this);
            ItemTouchHelper touchHelper = new ItemTouchHelper(lightSwipeCallback);
            touchHelper.attachToRecyclerView(recyclerView);
        }
    }

    @Override
    public @NonNull RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                               int viewType)
    {
        final View view;

        // Type 1 is a group header and type 3 a relay; every other type uses the regular light
        // layout.
        if (viewType==1){
            // light group header
            view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.layout_light_group_header, parent, false);
            return new LightGroupViewHolder(view, viewType);
        }
        else if (viewType == 3) {
            // relay
            view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.layout_light_relay, parent, false);
            return new LightViewHolder(view, viewType);
        }
        else{
            view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.layout_light, parent, false);
            return new LightViewHolder(view, viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                 int position)
    {
        if (holder instanceof LightViewHolder)
            ((LightViewHolder) holder).bindPosition(position);
        else if (holder instanceof LightGroupViewHolder)
            ((LightGroupViewHolder)holder).bindPosition(position);
    }

    @Override
    public int getItemCount() {
        // The count comes from the store's expanded-light view, the same view getItemViewType
        // reads, under the same lock.
        synchronized (MasterStore.class) {
            return MasterStore.getInstance().lightStores.lightStore.numberOfExpandedLightsToShow();
        }
    }

    @Override
    public int getItemViewType(int position) {
        synchronized (MasterStore.class) {
            // Positions here are expanded-list positions, matching those the change callbacks and
            // onItemMoved pass to notify calls.
            Light light =
                    MasterStore.getInstance().lightStores.lightStore.
                            getExpandedLightByPosition(position);
            return light.type;
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        // Broadcasts are registered only while a holder is on screen; onViewDetachedFromWindow
        // undoes each registration.
        if (holder instanceof LightViewHolder)
            ((LightViewHolder) holder).registerBroadcasts();
        else if (holder instanceof LightGroupViewHolder)
            ((LightGroupViewHolder) holder).registerBroadcasts();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof LightViewHolder)
            ((LightViewHolder) holder).unregisterBroadcasts();
        else if (holder instanceof LightGroupViewHolder)
            ((LightGroupViewHolder) holder).unregisterBroadcasts();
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
        // RecyclerView throws IllegalStateException if notified during a layout or scroll; the
        // change then falls back to the deferred full refresh.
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
        // No count check here; each update notifies its single position.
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
        // Defers a full notifyDataSetChanged to the main activity's handler so it runs after the
        // current pass and rebinds every row. If requireActivityMain returns null, no refresh is
        // scheduled.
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
        // Jumps to the position without animation, then requests a new layout pass.
        layoutManager.scrollToPosition(position);
        layoutManager.requestLayout();
    }

    @Override
    public void onItemMoved(LightViewHolder itemMoved, int toPosition) {
        // The whole move runs under the store lock, so looking up the light, reading its position
        // and reordering see one state of the store.
        synchronized (MasterStore.class) {
            final MasterStore masterStore = MasterStore.getInstance();
            final Light movedLight = masterStore.lightStores.lightStore.getLight(itemMoved.lightId);
            // A holder whose light id is not in the store is ignored.
            if (movedLight==null)
                return;

            // A drop at position 0 or below returns before the store changes, so no light can be
            // moved into the first slot.
            boolean firstLight = toPosition <= 0;

            if (firstLight)
                return;

            // Blocks updates for this holder's light before the store is reordered.
            itemMoved.blockLightUpdates();
            // The current position is read from the store by light id rather than from the holder;
            // a negative result means the light is not in the expanded list, and the move stops.
            int fromPosition = masterStore.lightStores.lightStore.
                    getExpandedLightPosition(itemMoved.lightId);
                if (fromPosition < 0) {
                    Log.d(logTag, "Moving light failed - no fromPosition");
                    return;
                }
                Log.d(logTag, "Moving light " + itemMoved.lightId +
                        " to position " + toPosition);
                // The store is reordered before notifying, so rebinding after notifyItemMoved
                // reads the new order. Example: dragging from 4 to 2 updates the store, then calls
                // notifyItemMoved(4, 2).
                masterStore.lightStores.lightStore.updatePosition(
                        itemMoved.itemView.getContext(),
                        itemMoved.lightId, toPosition);
                notifyItemMoved(fromPosition, toPosition);
        }
    }

    void registerListener()
    {
        synchronized (MasterStore.class) {
            // Makes this adapter the light store's change listener under the shared lock; pair it
            // with unregisterListener.
            MasterStore.getInstance().lightStores.lightStore.setOnLightChangeListener(this);
        }
    }

    void unregisterListener()
    {
        synchronized (MasterStore.class) {
            // Sets the store's listener to null so later changes no longer reach this adapter.
            MasterStore.getInstance().lightStores.lightStore.setOnLightChangeListener(null);
        }
    }
}
