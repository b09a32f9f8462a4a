/*
 * Holds one snapshot of a stream server's listener counts, on-air status, bitrate and current song
 * as immutable values; empty() gives the shared all-zero snapshot.
 */
package com.talvalia.anna.All.fayrouz2018;

/**
 * A live stream's status, as its server's status page gives it (see MetadataFetchTask).
 */
public final class TrackInfo2 {

    /**
     * All counts and the status are zero, so this reads as a stream off the air with no listeners.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    // Non-zero while the stream is on the air.
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    // In kbit/s.
    public final int bitrate;
    private final String songTitle;

    /**
     * Package-private, so only code in this package builds snapshots; values are stored as given,
     * without checks.
     */
    TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one instance without a status, so callers can compare with it by reference.
     */
    public static TrackInfo2 empty() {
        return EMPTY;
    }

    // The song on the air; empty when the server names none.
    public String getSongTitle() {
        return songTitle;
    }
}
