/*
 * Callback through which the track-tag reading tasks hand back a TrackInfo.
 */
package com.talvalia.anna.All.fayrouz2018;

/**
 * Receives the tags that AssetTrackInfoTask and FileInfoTask read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
