/*
 * Wraps the current track's MediaPlayer and answers whether it can seek, which only a track that
 * is not live can. AudioService makes a new one for each track.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.media.MediaPlayer;

/**
 * The player of the current track and what it can do: a live stream cannot seek.
 */
public final class MediaControl {
    public enum Action {
        SEEK_TO
    }

    final MediaPlayer player;
    private final boolean live;

    MediaControl(MediaPlayer player, boolean live) {
        this.player = player;
        this.live = live;
    }

    public boolean supportsAction(Action action) {
        // SEEK_TO is the only action, and it is allowed only for tracks that are not live.
        return action == Action.SEEK_TO && !live;
    }

    public void seekTo(int millis) {
        player.seekTo(millis);
    }
}
