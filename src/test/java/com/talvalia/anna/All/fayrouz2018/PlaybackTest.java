/*
 * Runs once per screen that Screens.listed() returns. Each run opens that screen from the launcher
 * and drives its AudioService through the screen's buttons, its seek bar and the context menus of
 * its rows. The assertions read both the text that host.step returns, toasts included, and the
 * service's own state. openScreen must run first in every test because it sets host and service;
 * after it, the rows "Placeholder" (shown as 1:00 long) and "Remote Track" are listed in that
 * order.
 */
package com.talvalia.anna.All.fayrouz2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;

/** Playback from the start on each screen that the launcher lists. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * aTrackThatCannotPlayShowsWhy registers its failure on a data source built from this exact
     * string, so it must match the remote track's address.
     */
    private static final String REMOTE = "http://127.0.0.1:8642/track1.mp3";
    private final Context app = RuntimeEnvironment.getApplication();
    private final String screen;
    private Host host;
    private AudioService service;

    /**
     * One screen name per run; the runner names each run after it through the "{0}" pattern.
     */
    public PlaybackTest(String screen) {
        this.screen = screen;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() throws Exception {
        return Screens.listed();
    }

    /**
     * Replaces host and service on every call, so calling it again, as the shuffle test does,
     * starts a new Host and reads the new service.
     */
    private void openScreen() throws IOException {
        host = Host.start();
        host.step(Screens.title(screen));
        service = host.service(AudioService.class);
        // The list comes from the playlist manager's thread.
        for (int i = 0; i < 100 && !host.screen().contains("Placeholder"); i++) {
            host.settle(1);
        }
    }

    private String title() {
        return service.getCurrentItem().title;
    }

    @Test
    public void playPauseNextPreviousSeekAndStop() throws IOException {
        openScreen();
        // Tapping the row starts it, and 1:00 is the duration that shows once it plays.
        assertTrue(host.step("Placeholder").contains("1:00"));
        assertTrue(service.isPlaying());

        host.step("#pause");
        assertTrue(service.isPaused());
        // Taken once, so the checks after the wait and after play read the same view.
        View time = host.current().findViewById(R.id.time_current);
        host.step("wait:600");
        assertEquals(View.INVISIBLE, time.getVisibility());
        host.step("#play");
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());

        host.step("#next");
        assertEquals("Remote Track", title());
        host.step("#prev");
        assertEquals("Placeholder", title());
        // Seeking the bar to 30000 ms shows 0:30; the position may already be past 30000 because
        // playback goes on after the seek.
        assertTrue(host.step("seek:#seekbar=30000").contains("0:30"));
        assertTrue(service.getPosition() >= 30000);
        host.step("#stop");
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatCannotPlayShowsWhy() throws IOException {
        openScreen();
        // Registered after the screen opened and before the tap, so only the remote track's
        // attempt to play fails, and the message names its address.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException());
        assertTrue(host.step("Remote Track").contains("Unable to play " + REMOTE));
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatAreKeptAndFollowed() throws IOException {
        openScreen();
        // A single tap switches to repeating the current song, as the toast states.
        assertTrue(host.step("#indicator_repeat").contains("toast: Repeating the current song"));
        host.step("#shuffle_mode_on");

        // The track that ends plays again.
        host.step("Placeholder");
        // 59900 ms is 100 ms before the 1:00 track ends; waiting 200 ms lets it end, and with
        // repeat-one the same track starts again from under 1000 ms.
        host.step("seek:#seekbar=59900");
        host.step("wait:200");
        assertEquals("Placeholder", title());
        assertTrue(service.isPlaying() && service.getPosition() < 1000);

        // The next start reads the modes back and hands them to a new service.
        openScreen();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void goToCurrentTrackWithAndWithoutATrack() throws IOException {
        openScreen();
        // The toast appears both with nothing played and right after a row is tapped.
        assertTrue(host.step("#goto_current_track").contains("toast: No current track"));
        host.step("Placeholder");
        assertTrue(host.step("#goto_current_track").contains("toast: No current track"));
    }

    @Test
    public void podcastItemsPlayPauseStopAndResetPosition() throws IOException {
        // Written before the screen opens so it starts in podcast mode, whose row menus hold the
        // items used below; commit writes synchronously, so the value is in place first.
        app.getSharedPreferences(PodcastPreferences.PREFS_NAME, 0).edit()
                .putString(PodcastPreferences.PLAYER_TYPE, PlayerType.PODCAST.name()).commit();
        openScreen();
        contextItem("Remote Track", "Play now");
        assertEquals("Remote Track", title());
        host.step("seek:#seekbar=20000");
        contextItem("Remote Track", "Pause");
        assertTrue(service.isPaused());
        // After the seek to 20000 ms, the reset brings the position to exactly 0.
        contextItem("Remote Track", "Reset position");
        assertEquals(0, service.getPosition());
        contextItem("Placeholder", "Play first");
        assertEquals("Placeholder", title());
        contextItem("Placeholder", "Stop");
        assertTrue(service.isStopped());
    }

    /** A track's context-menu item, from the menu that a long tap on its row opens. */
    private void contextItem(String row, String item) {
        host.step("long:" + row);
        host.step(item);
    }
}
