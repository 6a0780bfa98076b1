package com.mivorio.dev453956.app919610;

// Lookup of cached items by id.
public interface CacheLookup {
    // Listener interface for completion of load operations.
    public interface CacheLoadListener {
        // Load has completed for the given id.
        public void onItemLoaded(String id, CacheItem.CacheState item);
    }

    // Index of the item with the given id.
    public int getIndex(String id);

    // Item with the given id.
    public CacheItem.CacheState getItem(String id);
}
