/*
 * Shows the lights in a grid RecyclerView driven by ExpandedLightsAdapter, with a column count
 * read from resources for the current orientation. onResume and onPause are a pair: resume
 * registers the adapter's listener and unpauses and unblocks light updates in the shared store,
 * pause marks lights paused and unregisters the listener.
 */
package com.renrilin.advantage.lights;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilin.advantage.BaseAirFragment;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

public class LightsFragment extends BaseAirFragment {
	
	private final static String logTag = "LightsFragment";
    private ExpandedLightsAdapter adapter;

    @Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		Log.d(logTag,"onCreateView");
    	
		// Inflate the layout for this fragment
		View view = 
				inflater.inflate(R.layout.fragment_lights, container, false);

	    LightsRecyclerView recyclerView = view.findViewById(R.id.recycler_view_lights_group);
	    // Fixed size tells the RecyclerView that item changes will not resize the view itself.
	    recyclerView.setHasFixedSize(true);

        // Column count depends on orientation
        int config = getResources().getConfiguration().orientation;
        GridLayoutManager layoutManager;
        // Landscape and portrait each take their column count from a separate integer resource.
        if (config == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager = new GridLayoutManager(container.getContext(),
                    getResources().getInteger(R.integer.number_lights_horizontal));
        } else {
            layoutManager = new GridLayoutManager(container.getContext(),
                    getResources().getInteger(R.integer.number_lights_portrait));
        }
        recyclerView.setLayoutManager(layoutManager);
	    // The adapter is given the layout manager and is only created here, so onResume and
	    // onPause depend on onCreateView having run.
	    adapter = new ExpandedLightsAdapter(layoutManager);
	    recyclerView.setAdapter(adapter);

		return view;
    }

    @Override
    public void onResume() {
    	super.onResume();

    	// Register for broadcast events from the adapter
        adapter.registerListener();

        synchronized (MasterStore.class) {
	        MasterStore globalStore = MasterStore.getInstance();
	        globalStore.lightStores.lightStore.setBlockLightUpdates(getContext(), false);
			// The store is changed under the MasterStore.class lock, as elsewhere in the app.
			globalStore.lightStores.lightStore.setLightsPaused(false);
		}

    }

    @Override
    public void onPause() {
    	super.onPause();

        synchronized (MasterStore.class) {
	        MasterStore globalStore = MasterStore.getInstance();
			// Lights are marked paused before the adapter stops listening.
			globalStore.lightStores.lightStore.setLightsPaused(true);
		}

        // Unregister from broadcast events
        adapter.unregisterListener();
    }

}
