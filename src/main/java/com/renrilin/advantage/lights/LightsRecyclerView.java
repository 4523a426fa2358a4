/*
 * A RecyclerView for the light list that blocks light updates in the shared light store from the
 * start of a finger drag until the list is idle again.
 */
package com.renrilin.advantage.lights;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;

import com.renrilin.advantage.model.MasterStore;

public class LightsRecyclerView extends RecyclerView {
    private static final String TAG = LightsRecyclerView.class.getSimpleName();

    public LightsRecyclerView(Context context) {
        super(context);
    }

    public LightsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LightsRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        Log.d(TAG, "Scrollstate " + state);
        // Takes the MasterStore class monitor before touching the store, so this flag change is
        // serialized with other code locking on that class.
        synchronized (MasterStore.class) {

            Context context = getContext();
            MasterStore store = MasterStore.getInstance();

            // Only dragging and idle change the flag; during a fling's settling state updates stay
            // blocked until the list stops.
            if (state == RecyclerView.SCROLL_STATE_DRAGGING)
                store.lightStores.lightStore.setBlockLightUpdates(context, true);
            else if (state == RecyclerView.SCROLL_STATE_IDLE)
                store.lightStores.lightStore.setBlockLightUpdates(context, false);
        }
    }
}
