/*
 * Lets the user reorder light items in a RecyclerView by long-press dragging them in any
 * direction, while group header holders stay fixed and swiping is off. While a light is dragged,
 * each move step marks that light in the shared MasterStore, reports the target adapter position
 * to the listener and locks SwipeView. onChildDraw enlarges and raises the item on the first frame
 * of the drag. clearView undoes all of this when the drag ends. The elevated flag links
 * onChildDraw to clearView, so each drag gets exactly one lift and one reset.
 */
package com.renrilin.advantage.lights;

import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;

import com.renrilin.advantage.SwipeView;
import com.renrilin.advantage.model.MasterStore;

class ItemDragCallback extends ItemTouchHelper.Callback {

    /**
     * Receives every move step of a drag, so it may be called many times before the drag ends.
     */
    private final ItemMoveListener moveListener;
    private static final String logTag = "ItemDragCallback";
    /**
     * Makes sure the lift values are applied once per drag. Reset in clearView() so the next drag lifts
     * again.
     */
    private boolean elevated = false;

    /**
     * Implemented by the owner of the list to reorder its data; position is the adapter position
     * of the holder the dragged item is over.
     */
    interface ItemMoveListener {
        void onItemMoved(LightViewHolder target, int position);
    }

    ItemDragCallback(ItemMoveListener moveListener) {
        this.moveListener = moveListener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder) {
        // Returning no flags means ItemTouchHelper never starts a drag on a group header.
        if (viewHolder instanceof LightGroupViewHolder) {
            return 0; // cant drag header items
        } else {
            // All four drag directions suit a grid, and the swipe flags are 0, so onSwiped has
            // nothing to handle.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN |
                    ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        }
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // A long press on any holder that has movement flags starts the drag without calling
        // startDrag().
        return true;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        // Each move records the dragged light id in the store, reports the target position to the
        // listener, and locks swiping. clearView() undoes the lock and the record.
        if (source instanceof LightViewHolder) {
            LightViewHolder item = (LightViewHolder) source;
            // The store is shared with other screens, so it is only touched while holding the
            // MasterStore class lock.
            synchronized (MasterStore.class) {
                MasterStore.getInstance().lightStores.lightStore.lightBeingMoved(source.itemView.getContext(), true, ((LightViewHolder) source).lightId);
            }
            moveListener.onItemMoved(item, target.getAdapterPosition());
            SwipeView.setSwipeLocked(true);
        }
        // Reports the move as done even when the source is not a light, so ItemTouchHelper keeps
        // tracking the drag.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder,
                       int swipeDir) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder,
                                         int actionState) {
        // The super call keeps ItemTouchHelper's default handling; the branches below only log the
        // new state.
        super.onSelectedChanged(viewHolder, actionState);

        if (viewHolder instanceof LightViewHolder) {
            if(actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                Log.d(logTag, "onSelectedChanged " + ((LightViewHolder) viewHolder).lightId + " idle");
            } else if(actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                Log.d(logTag, "onSelectedChanged " + ((LightViewHolder) viewHolder).lightId + " drag");
            } else {
                Log.d(logTag, "onSelectedChanged " + ((LightViewHolder) viewHolder).lightId +" " + actionState);
            }
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The super call resets ItemTouchHelper's own translation of the view before the extra
        // properties are reset.
        super.clearView(recyclerView, viewHolder);

        synchronized (MasterStore.class) {
            // Passing an empty id in place of a light id clears the record that onMove set.
            MasterStore.getInstance().lightStores.lightStore.lightBeingMoved(viewHolder.itemView.getContext(), true, "");
        }

        SwipeView.setSwipeLocked(false);
        // Resets the three values that onChildDraw() set to 1.05f, 1.05f and 10.0f when the item was lifted.
        ViewCompat.setScaleX(viewHolder.itemView, 1.0f);
        ViewCompat.setScaleY(viewHolder.itemView, 1.0f);
        ViewCompat.setElevation(viewHolder.itemView, 0.0f);
        elevated = false;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        // onChildDraw runs on every frame of the drag, and isCurrentlyActive is false while the
        // item animates back after release.
        if (isCurrentlyActive && !elevated) {
            ViewCompat.setScaleX(viewHolder.itemView, 1.05f);
            ViewCompat.setScaleY(viewHolder.itemView, 1.05f);
            ViewCompat.setElevation(viewHolder.itemView, 10.0f);
            elevated = true;
        }
    }
}
