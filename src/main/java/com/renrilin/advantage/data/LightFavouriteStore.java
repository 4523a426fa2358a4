/*
 * Keeps the ordered list of favourite rows for the light summary and reports its changes to one
 * listener. The list starts paused and empty, and is rebuilt only when it goes from paused to
 * running, by reading the light store out of MasterStore and the pin flags and click counts from
 * AppPrefs. A rebuild is always reported as a whole-list replacement: every old row is removed and
 * then every new row is added, with no per-item moves or updates.
 */
package com.renrilin.advantage.data;

import android.content.Context;

import com.renrilin.advantage.AppPrefs;
import com.renrilin.advantage.model.MasterStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The favourites of the light summary: the pinned groups (starred in the lights grid) in group
 * order, then the lights that have been used, most used first. Their view types are 4 (group), 5
 * (dimmable light) and 6 (relay). The list is built from the light store when the summary resumes
 * (setFavouritesPaused with false); pausing and resuming rebuilds it. Callers hold the MasterStore
 * class lock.
 */
public class LightFavouriteStore {

    /**
     * Callbacks for the summary's adapter, with positions as indices into the favourites list;
     * within this class only the removed and added callbacks are made, both with the message
     * "favourites".
     */
    public interface FavouriteChangeListener {
        void onFavouriteRemoved(String changeMessage, int fromPosition, int removeCount);

        void onFavouriteAdded(String changeMessage, int toPosition, int addCount);

        void onFavouriteMoved(int fromPosition, int toPosition);

        void onFavouriteUpdated(String changeMessage, int position);
    }

    private final ArrayList<Light> favourites = new ArrayList<>();
    private FavouriteChangeListener favouriteChangeListener;
    /**
     * Starts true so that the first setFavouritesPaused with false counts as a resume and performs
     * the first build.
     */
    private boolean favouritesPaused = true;

    public int numberOfFavourites() {
        return favourites.size();
    }

    public Light getLightFavourite(int position) {
        if (position < 0 || position >= favourites.size()) return null;
        return favourites.get(position);
    }

    /**
     * Maps the light type to the row's view type: 1 gives 4, 3 gives 6, and anything else gives 5,
     * including a missing type or an out-of-range position (position 9 of a three-row list gives
     * 5).
     */
    public int getFavouriteType(int position) {
        Light light = getLightFavourite(position);
        if (light == null || light.type == null) return 5;
        switch (light.type) {
            case 1:
                return 4;
            case 3:
                return 6;
            default:
                return 5;
        }
    }

    public void setFavouritesPaused(Context context, boolean paused) {
        // Only a paused-to-running edge rebuilds, so calling with false twice rebuilds once; a
        // null context skips the rebuild but still marks the list as running, so nothing rebuilds
        // until it is paused again.
        boolean resumed = favouritesPaused && !paused;
        favouritesPaused = paused;
        if (resumed && context != null) {
            rebuild(context);
        }
    }

    /**
     * Empties the list without telling the listener.
     */
    public void clear() {
        favourites.clear();
    }

    public void setOnFavouriteChangeListener(FavouriteChangeListener listener) {
        favouriteChangeListener = listener;
    }

    private void rebuild(final Context context) {
        LightStore lightStore;
        // Only the light store lookup is inside this block; the reads that follow rely on the
        // caller holding the same lock.
        synchronized (MasterStore.class) {
            lightStore = MasterStore.getInstance().lightStores.lightStore;
        }
        final AppPrefs prefs = AppPrefs.getInstance();
        // The row count the listener currently shows, so that the removal notice covers all of it.
        int oldCount = favourites.size();
        favourites.clear();
        // Pinned groups come first, in the light store's group order.
        for (int i = 0; i < lightStore.numberOfGroups(); i++) {
            Light group = lightStore.getGroupByNumber(i);
            if (prefs.isGroupPinned(context, group.id)) {
                favourites.add(group);
            }
        }
        ArrayList<Light> used = new ArrayList<>();
        // getLightList walks the groups in order and each group's lights in member order, so used
        // lights are in grid order before the sort.
        for (String id : lightStore.getLightList()) {
            if (prefs.getLightClickCount(context, id) > 0) {
                used.add(lightStore.getLight(id));
            }
        }
        // stable sort: equally used lights keep the grid order
        Collections.sort(used, new Comparator<Light>() {
            @Override
            public int compare(Light a, Light b) {
                // Sorts by click count, highest first: for a with 7 clicks and b with 2, the
                // result is 2 - 7 = -5, so a goes first.
                return prefs.getLightClickCount(context, b.id) - prefs.getLightClickCount(context, a.id);
            }
        });
        favourites.addAll(used);
        // When both the old and the new list are empty, nothing is sent.
        if (favouriteChangeListener != null) {
            if (oldCount > 0) favouriteChangeListener.onFavouriteRemoved("favourites", 0, oldCount);
            if (!favourites.isEmpty()) {
                favouriteChangeListener.onFavouriteAdded("favourites", 0, favourites.size());
            }
        }
    }
}
