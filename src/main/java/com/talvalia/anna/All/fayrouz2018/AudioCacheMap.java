/*
 * Keeps one entry per URI in a HashMap plus a directory path. Each mutator creates the entry on
 * first use through put, sets one field, then reports the entry's state to the listener.
 * writeToParcel and CREATOR use one fixed field order, which AudioCacheSaver and AudioCacheLoader
 * rely on to persist the map.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The map behind Cache: one CacheItem per track URI and the directory the files are downloaded to.
 * It is handed between AudioCacheService, AudioCacheSaver and AudioCacheLoader as a Parcelable.
 * Every change is reported to the listener with the entry's state.
 */
public class AudioCacheMap implements Cache, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap(in.readString());
            // Reads directory, then count, then per entry key, state name, downloaded as int, path
            // and position, the order writeToParcel writes; a count of 0 gives an empty map.
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = new CacheItem();
                String key = in.readString();
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.path = in.readString();
                item.position = in.readInt();
                map.items.put(key, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    private final Map<String, CacheItem> items = new HashMap<>();
    private final String directory;
    /**
     * Not written to the Parcel, so a map rebuilt by CREATOR has no listener until setListener is
     * called.
     */
    private Listener listener;

    public AudioCacheMap() {
        // Default directory is the external storage root plus Android/data/, this class's package
        // name and /cache.
        this(new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache").getPath());
    }

    private AudioCacheMap(String directory) {
        this.directory = directory;
    }

    @Override
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key returns CacheItem.empty() without adding an entry, so contains stays
        // false.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getDirectory() {
        return directory;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void putInt(String key, int value) {
        // put creates the entry when absent, so writing any field to an unknown key makes contains
        // return true.
        put(key).position = value;
        changed(key);
    }

    @Override
    public void putIntWithState(String key, int value, CacheItem.CacheState state) {
        CacheItem item = put(key);
        item.position = value;
        item.state = state;
        changed(key);
    }

    @Override
    public void putEntry(String key, CacheItem.CacheState entry) {
        put(key).state = entry;
        changed(key);
    }

    @Override
    public void putString(String key, String value) {
        put(key).path = value;
        changed(key);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        put(key).downloaded = value;
        changed(key);
    }

    @Override
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Whether the entry's file is downloaded; the entry itself stays.
     */
    @Override
    public boolean delete(String key) {
        return getItem(key).downloaded;
    }

    @Override
    public CacheItem.CacheState getItemType(String key) {
        return getItem(key).state;
    }

    @Override
    public String getString(String key) {
        return getItem(key).path;
    }

    @Override
    public String getValue(String key) {
        // Position as decimal text, e.g. 1500 gives "1500".
        return String.valueOf(getItem(key).position);
    }

    /**
     * The path in the cache directory that the file of this URI is downloaded to.
     */
    @Override
    public String getName(String key) {
        String name = Integer.toHexString(key.hashCode()) + "_" + key.substring(key.lastIndexOf('/') + 1);
        return new File(directory, name).getPath();
    }

    /**
     * Lookup and creation share one lock, so two callers for the same new key get one CacheItem.
     */
    private synchronized CacheItem put(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key) {
        if (listener != null) {
            // The state is read back after the write, so the listener sees the value just stored.
            listener.onChange(key, getItemType(key));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeString(directory);
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.state.name());
            // The flag is stored as 1 or 0 and the state by name, which CREATOR turns back with !=
            // 0 and valueOf.
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.path);
            dest.writeInt(item.position);
        }
    }
}
