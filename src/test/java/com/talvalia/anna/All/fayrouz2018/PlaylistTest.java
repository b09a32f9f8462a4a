/*
 * Exercises Playlist and Audio237178_PlaylistManager directly, without the launcher: first
 * Playlist's advance and previous under each repeat mode and under shuffle, then the manager's
 * load, save and expand actions. Each action runs synchronously on the test thread through
 * onHandleIntent and is read back through getStatus. The test and the manager exchange the
 * playlist through the static setCurrentPlaylist, which holds what a save writes or an expand
 * fills, and getCurrentPlaylist, which returns what a load or expand produced. Saves go to the
 * file named by FILE, and the remote playlist comes from LocalServer.
 */
package com.talvalia.anna.All.fayrouz2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

/** The playlist's rules: play order under shuffle and repeat, the manager's load, save and expand outcomes. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String FILE = "test_playlist.json";

    private static Playlist threeTracks() {
        String[] files = {"a.mp3", "b.mp3", "c.mp3"};
        String[] types = {"asset", "asset", "asset"};
        // The same names serve as files, titles and descriptions, all of asset type; the playlist
        // starts at index 0.
        return new Playlist.PlaylistExpander("id", "title").expand(files, files, files, types).build();
    }

    @Test
    public void sequentialOrderFollowsTheRepeatMode() {
        Playlist p = threeTracks();
        // Away from the end, MANUAL and AUTOMATIC both step forward: 0 to 1, then 1 to 2.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertTrue(p.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.advance(Playlist.AdvanceReason.AUTOMATIC)); // the end, repeat off
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.AdvanceReason.AUTOMATIC)); // the ended track again
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS a manual advance from the last index wraps to 0, and previous from 0
        // wraps back to 2.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleOrderPlaysEachTrackOnceFromTheCurrentOne() {
        Playlist p = threeTracks();
        p.setCurrentIndex(1);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The current index is set to 1 before shuffling, so that track is counted as played
        // first.
        p.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(p.getCurrentIndex());
        while (p.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            // add returns false for an index already seen, so a repeated track fails here;
            // reaching three distinct indices means each track played exactly once before advance
            // returned false.
            assertTrue(played.add(p.getCurrentIndex()));
        }
        assertEquals(3, played.size());
    }

    private static Audio237178_PlaylistManager manager() {
        // Only created, never started, so each action runs when onHandleIntent is called directly
        // below.
        return Robolectric.buildService(Audio237178_PlaylistManager.class).create().get();
    }

    private static PlaylistStatus load(Audio237178_PlaylistManager manager, long maxAge) {
        // maxAge is in milliseconds; the outcome is read back from the manager's status.
        manager.onHandleIntent(new Intent(Audio237178_PlaylistManager.ACTION_LOAD)
                .putExtra(Audio237178_PlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(Audio237178_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge));
        return Audio237178_PlaylistManager.getStatus(manager);
    }

    @Test
    public void loadIsNotFoundFreshOrStaleAndReadsBackWhatWasSaved() throws Exception {
        Audio237178_PlaylistManager manager = manager();
        // Nothing has been saved under FILE yet.
        assertEquals(PlaylistStatus.NOT_FOUND, load(manager, 1000));

        Playlist saved = threeTracks();
        saved.description = "about";
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.setCurrentIndex(2);
        Audio237178_PlaylistManager.setCurrentPlaylist(saved);
        manager.onHandleIntent(new Intent(Audio237178_PlaylistManager.ACTION_SAVE)
                .putExtra(Audio237178_PlaylistManager.EXTRA_FILENAME, FILE));
        assertEquals(PlaylistStatus.SAVED, Audio237178_PlaylistManager.getStatus(manager));

        // Cleared so that what is read back can only come from the file.
        Audio237178_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(PlaylistStatus.FRESH, load(manager, 60000));
        Playlist read = Audio237178_PlaylistManager.getCurrentPlaylist();
        assertEquals("id title about ALL_TRACKS 2 3",
                read.id + " " + read.title + " " + read.description + " " + read.repeatMode + " "
                        + read.getCurrentIndex() + " " + read.size());
        for (int i = 0; i < 3; i++) {
            assertTrue(AudioItem.areSame(saved.getItem(i), read.getItem(i)));
            assertEquals(saved.getItem(i).type, read.getItem(i).type);
        }

        // Sleeping 5 ms makes the copy older than a 1 ms limit; a limit of 0 means no limit, so
        // the same copy is FRESH.
        Thread.sleep(5);
        assertEquals(PlaylistStatus.STALE, load(manager, 1));
        assertEquals(PlaylistStatus.FRESH, load(manager, 0)); // no age limit
    }

    private static PlaylistStatus expand(Audio237178_PlaylistManager manager) {
        // Starts from an empty playlist each time, which the expand action fills from the
        // Audio237178 resource arrays.
        Audio237178_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", "title").build());
        manager.onHandleIntent(new Intent(Audio237178_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audio237178_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio237178_track_files)
                .putExtra(Audio237178_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio237178_track_titles)
                .putExtra(Audio237178_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio237178_track_descriptions)
                .putExtra(Audio237178_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio237178_track_types));
        return Audio237178_PlaylistManager.getStatus(manager);
    }

    @Test
    public void expandingTakesTheRemotePlaylistsTracksOrReportsItsServer() throws Exception {
        LocalServer server = LocalServer.start();
        assertEquals(PlaylistStatus.EXPANDED, expand(manager()));
        Playlist expanded = Audio237178_PlaylistManager.getCurrentPlaylist();
        // Four entries after expansion; index 3 is the remote playlist's second track, addressed
        // on the local server.
        assertEquals(4, expanded.size());
        assertEquals(server.url("/track2.mp3"), expanded.getUri(3));
        assertEquals("Second Remote Track", expanded.getItem(3).title);

        server.stop(); // nobody answers
        // With the server stopped the connection fails, and the status reports the failed
        // expansion.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, expand(manager()));

        // A server that takes the request and never answers: a cancel stops the expansion.
        try (ServerSocket silent = new ServerSocket(LocalServer.DEFAULT_PORT, 5, InetAddress.getByName("127.0.0.1"))) {
            Audio237178_PlaylistManager manager = manager();
            // The expansion runs on a worker thread because, against the silent socket, it waits
            // for an answer that never comes.
            Thread worker = new Thread(() -> expand(manager));
            worker.start();
            Thread.sleep(300);
            // The cancel arrives through onStartCommand on this thread while the worker is still
            // inside onHandleIntent; after 300 ms the expansion is expected to be waiting.
            manager.onStartCommand(new Intent(Audio237178_PlaylistManager.ACTION_CANCEL), 0, 2);
            // Waits up to 5 s; the worker must have ended and the status must show the cancel, not
            // an error.
            worker.join(5000);
            assertFalse(worker.isAlive());
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio237178_PlaylistManager.getStatus(manager));
        }
    }
}
