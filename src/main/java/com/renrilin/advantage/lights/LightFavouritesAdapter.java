/*
 * Shows favourite lights as summary rows, reading the count and each row's type from the shared
 * favourites store under the MasterStore.class lock. Type 4 rows get a group holder, type 6 a
 * relay holder, and any other type a plain light holder, each bound by favourite position. Holders
 * listen for broadcasts only while attached to the window. After registerListener, additions and
 * removals in the favourites store become range notifications, while moves and updates are only
 * logged.
 */
package com.renrilin.advantage.lights;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilin.advantage.data.LightFavouriteStore;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

class LightFavouritesAdapter extends RecyclerView.Adapter implements
        LightFavouriteStore.FavouriteChangeListener
{
    private static final String logTag = "LightFavouritesAdapter";

    LightFavouritesAdapter()
    {}

    @Override
    public @NonNull RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                               int viewType)
    {
        final View view;

        // Summary rows have their own types: 4 for a group, 6 for a relay, and any other value for
        // the plain light summary.
        if (viewType == 4){
            // light group summary
            view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.layout_light_group_summary, parent, false);
            return new LightGroupViewHolder(view, viewType);
        }
        else if (viewType == 6) {
            // relay summary
            view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.layout_light_relay_in_summary, parent, false);
            return new LightViewHolder(view, viewType);
        }
        else{
            view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.layout_light_in_summary, parent, false);
            return new LightViewHolder(view, viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                 int position)
    {
        // The group holder is tested first; both bind by favourite position, not by position in
        // the light list.
        if (holder instanceof LightGroupViewHolder)
            ((LightGroupViewHolder)holder).bindFavourite(position);
        else if (holder instanceof LightViewHolder)
            ((LightViewHolder)holder).bindFavourite(position);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        // Broadcast registration follows window attachment; onViewDetachedFromWindow undoes each
        // one.
        if (holder instanceof LightGroupViewHolder)
            ((LightGroupViewHolder) holder).registerBroadcasts();
        else if (holder instanceof LightViewHolder)
            ((LightViewHolder) holder).registerBroadcasts();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof LightGroupViewHolder)
            ((LightGroupViewHolder) holder).unregisterBroadcasts();
        else if (holder instanceof LightViewHolder)
            ((LightViewHolder) holder).unregisterBroadcasts();
    }

    @Override
    public int getItemCount() {
        // Count and type come from the favourites store under the same lock that registerListener
        // takes.
        synchronized (MasterStore.class) {
            return MasterStore.getInstance().lightStores.lightFavourites.numberOfFavourites();
        }
    }

    @Override
    public int getItemViewType(int position) {
        synchronized (MasterStore.class) {
            return MasterStore.getInstance().lightStores.lightFavourites.getFavouriteType(position);
        }
    }

    @Override
    public void onFavouriteRemoved(String changeMessage, int fromPosition, int removeCount) {
        Log.d(logTag, "onFavouriteRemoved");
        // The range goes straight to RecyclerView with no zero-count check and no deferred
        // fallback, so the store must report it while no layout is running.
        notifyItemRangeRemoved(fromPosition, removeCount);
    }

    @Override
    public void onFavouriteAdded(String changeMessage, int toPosition, int addCount) {
        Log.d(logTag, "onFavouriteAdded");
        notifyItemRangeInserted(toPosition, addCount);
    }

    @Override
    public void onFavouriteMoved(int fromPosition, int toPosition) {
        // Only logs; no notify call is made, so RecyclerView is not told about the move.
        Log.d(logTag, "onFavouriteMoved");
    }

    @Override
    public void onFavouriteUpdated(String changeMessage, int position) {
        // Only logs; the row at this position is not rebound by this callback.
        Log.d(logTag, "onFavouriteUpdated");
    }

    void registerListener()
    {
        synchronized (MasterStore.class) {
            // Makes this adapter the favourites store's change listener under the shared lock;
            // pair it with unregisterListener.
            MasterStore.getInstance().lightStores.lightFavourites.setOnFavouriteChangeListener(this);
        }
    }

    void unregisterListener()
    {
        synchronized (MasterStore.class) {
            // Sets the favourites listener to null, so later changes no longer reach this adapter.
            MasterStore.getInstance().lightStores.lightFavourites.setOnFavouriteChangeListener(null);
        }
    }
}
