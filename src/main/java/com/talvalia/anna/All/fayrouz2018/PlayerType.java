/*
 * Two choices; PodcastPreferences returns STREAM until another is stored.
 */
package com.talvalia.anna.All.fayrouz2018;

/**
 * How the screens play their tracks: STREAM plays them from where they are, PODCAST keeps them in
 * the download cache.
 */
public enum PlayerType {
    STREAM,
    PODCAST
}
