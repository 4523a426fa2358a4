/*
 * Lists light scenes with one row per scene in the store, building every row holder from the same
 * room, group and scene numbers and click listener given to the adapter. Rows register for
 * broadcasts while attached. After registerSceneListener, the scene store's add, remove and update
 * callbacks become RecyclerView change notifications; unregisterSceneListener sets the store's
 * listener back to null.
 */
package com.renrilin.advantage.lights;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilin.advantage.data.LightSceneStore;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

class SceneListAdapter extends RecyclerView.Adapter implements LightSceneStore.SceneChangeListener {

    private static final String TAG = "SceneListAdapter";

    /**
     * Fixed at construction and passed unchanged to every row holder this adapter creates.
     */
    private int roomNumber;
    private int groupNumber;
    private int sceneNumber;
    private SceneRowHolder.SceneActionListener clickListener;

    public SceneListAdapter(int roomNumber, int groupNumber, int sceneNumber,
                            SceneRowHolder.SceneActionListener clickListener) {
        this.roomNumber = roomNumber;
        this.groupNumber = groupNumber;
        this.sceneNumber = sceneNumber;
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.layout_light_scene, parent, false);
        return new SceneRowHolder(itemView, roomNumber, groupNumber, sceneNumber, clickListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SceneRowHolder) {
            SceneRowHolder sceneRowHolder = (SceneRowHolder) holder;
            sceneRowHolder.bindPosition(position);
        }
    }

    /**
     * A row listens for scene updates while it is on screen, as in LightGroupsAdapter.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof SceneRowHolder) {
            SceneRowHolder sceneRowHolder = (SceneRowHolder) holder;
            sceneRowHolder.registerBroadcasts();
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof SceneRowHolder) {
            SceneRowHolder sceneRowHolder = (SceneRowHolder) holder;
            sceneRowHolder.unregisterBroadcasts();
        }
    }

    @Override
    public int getItemCount() {
        synchronized (MasterStore.class) {
            // The count is read under the MasterStore lock, like all store access in these
            // adapters.
            return MasterStore.getInstance().lightStores.lightScenes.numberOfScenes();
        }
    }

    @Override
    public void onSceneRemoved(String sceneId, int groupPos, int scenePos) {
        Log.d(TAG, "Removing scene " + sceneId + " from " + groupPos);
        notifyItemRangeRemoved(groupPos, scenePos);
    }

    @Override
    public void onSceneAdded(String sceneId, int groupPos, int scenePos) {
        Log.d(TAG, "Scene added " + sceneId + " at " + groupPos);
        notifyItemRangeInserted(groupPos, scenePos);
    }

    @Override
    public void onSceneUpdated(String sceneId, int groupPos) {
        Log.d(TAG, "Scene updated " + sceneId + " at " + groupPos);
        // The row is refreshed by position alone; the scene id is only logged.
        notifyItemChanged(groupPos);
    }

    /**
     * Until this is called, the store's scene callbacks do not reach this adapter, so added,
     * removed or updated scenes are not shown.
     */
    void registerSceneListener() {
        synchronized (MasterStore.class) {
            MasterStore.getInstance().lightStores.lightScenes.setOnSceneChangeListener(this);
        }
    }

    void unregisterSceneListener() {
        synchronized (MasterStore.class) {
            MasterStore.getInstance().lightStores.lightScenes.setOnSceneChangeListener(null);
        }
    }
}
