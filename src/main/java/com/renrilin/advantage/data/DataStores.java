/*
 * Creates and owns the four light data stores, one instance each, and empties them all together.
 */
package com.renrilin.advantage.data;

public class DataStores {
		public final LightSceneStore lightScenes;
		public final LightStore lightStore;
		public final AlarmList lightAlarms;
		public final LightFavouriteStore lightFavourites;

	public DataStores() {
		lightScenes = new LightSceneStore();
		lightStore = new LightStore();
		lightAlarms = new AlarmList();
		lightFavourites = new LightFavouriteStore();
	}

	/**
	 * Clears each store in place; the final references stay the same.
	 */
	public void clearAllDataStores(){
			lightScenes.clear();
			lightStore.clear();
			lightAlarms.clear();
			lightFavourites.clear();
    }
    
}
