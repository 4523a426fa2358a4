/*
 * A RecyclerView that turns the shared light store's update blocking on while the user drags the
 * list and off once scrolling comes to rest, so light updates are held back during a drag.
 */
package com.renrilin.advantage.lights;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;

import com.renrilin.advantage.model.MasterStore;

public class LightsInSceneEditRecyclerView extends RecyclerView {
    private static final String TAG = LightsInSceneEditRecyclerView.class.getSimpleName();

    public LightsInSceneEditRecyclerView(Context context) {
        super(context);
    }

    public LightsInSceneEditRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LightsInSceneEditRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        Log.d(TAG, "Scrollstate " + state);
        // Holds the MasterStore class monitor while changing the flag, so the change cannot
        // interleave with any other block that locks on that class.
        synchronized (MasterStore.class) {

            Context context = getContext();
            MasterStore store = MasterStore.getInstance();

            // SCROLL_STATE_SETTLING leaves the flag alone, so blocking set by a drag lasts through
            // a fling until the list goes idle.
            if (state == RecyclerView.SCROLL_STATE_DRAGGING)
                store.lightStores.lightStore.setBlockLightUpdates(context, true);
            else if (state == RecyclerView.SCROLL_STATE_IDLE)
                store.lightStores.lightStore.setBlockLightUpdates(context, false);
        }
    }
}
