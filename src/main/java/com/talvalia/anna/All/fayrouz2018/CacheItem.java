/*
 * A mutable record of one cached track: its state, its downloaded flag, its file path and its
 * saved position. A new entry starts as NONE with an empty path.
 */
package com.talvalia.anna.All.fayrouz2018;

/**
 * One entry of the audio cache: the state of a track's file and of its playback, whether its file is
 * downloaded, where the file is kept, and the saved play position.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String path = "";
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
