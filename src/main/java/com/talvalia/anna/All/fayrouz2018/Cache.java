/*
 * Describes a keyed store holding CacheItem entries, each with a CacheItem.CacheState. It offers
 * typed setters and lookups, and a Listener whose onChange receives a key with a state.
 */
package com.talvalia.anna.All.fayrouz2018;

public interface Cache {
    CacheItem getItem(String key);

    String getDirectory();

    void setListener(Listener listenerRef);

    void putInt(String key, int value);

    /**
     * Stores the int value together with an explicit state, unlike putInt, which takes none.
     */
    void putIntWithState(String key, int value, CacheItem.CacheState state);

    void putEntry(String key, CacheItem.CacheState entry);

    void putString(String key, String value);

    void putBoolean(String key, boolean value);

    boolean contains(String key);

    boolean delete(String key);

    CacheItem.CacheState getItemType(String key);

    String getString(String key);

    String getValue(String key);

    String getName(String key);

    interface Listener {
        void onChange(String key, CacheItem.CacheState state);
    }
}
