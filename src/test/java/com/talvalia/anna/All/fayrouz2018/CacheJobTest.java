/*
 * Runs the podcast player's caching end to end, once per listed screen, against the local test
 * server. Each step is a user action through Host, and wait polls the screen until a text shows.
 * The test checks the downloaded file on disk and the media player's data source, then destroys
 * the cache service, waits for its save broadcast and starts the app again to see the cached state
 * read back.
 */
package com.talvalia.anna.All.fayrouz2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import localserver.LocalServer;

/**
 * From the start with the podcast player, which caches: download and play a remote track, delete its file,
 * cancel a download under way, a file the server doesn't have, download another only; the cache map is read back on
 * the next start.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheJobTest {
    private static final String TRACK1 = "http://127.0.0.1:8642/track1.mp3";
    private static final String TRACK2 = "http://127.0.0.1:8642/track2.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final String screen;

    public CacheJobTest(String screen) {
        this.screen = screen;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() throws Exception {
        return Screens.listed();
    }

    @Test
    public void downloadPlayDeleteCancelAndReadBack() throws Exception {
        LocalServer server = LocalServer.start();
        // The player type is stored before the app starts, so the podcast player is the one shown.
        app.getSharedPreferences(PodcastPreferences.PREFS_NAME, 0).edit()
                .putString(PodcastPreferences.PLAYER_TYPE, PlayerType.PODCAST.name()).commit();
        Host host = start();
        // The cache file path the map derives for the first track.
        File file1 = new File(new AudioCacheMap().getName(TRACK1));

        host.step("long:Remote Track");
        String shown = wait(host, "Play and download", "Downloaded");
        assertTrue(shown, file1.exists());
        MediaPlayer player = ReflectionHelpers.getField(host.service(AudioService.class), "player");
        // Playback uses the local file, not the remote address.
        assertEquals(DataSource.toDataSource(file1.getPath()), shadowOf(player).getDataSource());

        host.step("long:Remote Track");
        shown = host.step("Delete file");
        assertFalse(shown, shown.contains("Downloaded") || file1.exists());

        // The server sends this file slowly, so the download is still under way when it is cancelled.
        server.addHandler("/track1.mp3", exchange -> {
            // 100 writes of 100 bytes, 20 ms apart, take about two seconds in all.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    out.write(new byte[100]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (InterruptedException e) {
                // Sets the interrupt flag again so the interrupt is not lost.
                Thread.currentThread().interrupt();
            }
        });
        host.step("long:Remote Track");
        wait(host, "Download", "Downloading");
        host.step("long:Remote Track");
        shown = wait(host, "Cancel download", "Cancelled");
        assertFalse(shown, file1.exists());

        // A file the server doesn't have.
        File served = new File(server.getFolder(), "track2.mp3");
        File away = new File(server.getFolder(), "track2.away");
        // Renamed away so the server has no file at that path; it is renamed back afterwards for
        // the next download.
        assertTrue(served.renameTo(away));
        host.step("long:Second Remote Track");
        shown = wait(host, "Download", "toast: Unable to download " + TRACK2);
        assertTrue(shown, shown.contains("Download failed"));
        assertTrue(away.renameTo(served));

        host.step("long:Second Remote Track");
        wait(host, "Download", "Downloaded");
        // Download only: the player stays on the file it had.
        assertEquals(DataSource.toDataSource(file1.getPath()), shadowOf(player).getDataSource());

        // The app ends: the cache service goes with its last client and saves the map.
        host.step("back");
        // Save broadcasts seen so far; the loop below waits up to 200 × 100 ms for one more.
        int saves = saves();
        host.service(AudioCacheService.class).onDestroy();
        for (int i = 0; i < 200 && saves() == saves; i++) {
            host.step("wait:100");
        }
        // A fresh start must show the second track as downloaded, read from the saved map.
        shown = wait(start(), null, "Downloaded");
        assertTrue(shown, new File(new AudioCacheMap().getName(TRACK2)).exists());
    }

    private Host start() {
        Host host = Host.start();
        host.step(Screens.title(screen));
        // The list is ready once the second remote track shows.
        wait(host, null, "Second Remote Track");
        return host;
    }

    private int saves() {
        int saves = 0;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            // Counts every recorded broadcast, so the number only grows.
            saves += broadcast.getAction().endsWith("AudioCacheSaver.broadcast.SAVED") ? 1 : 0;
        }
        return saves;
    }

    /** Taps the step (when given) and waits until the screen shows the text. */
    private static String wait(Host host, String step, String text) {
        String shown = step != null ? host.step(step) : host.screen();
        // Appends the screen after each wait, so a text shown only briefly still counts; after at
        // most 200 waits of 100 ms the assertion prints all that was shown.
        for (int i = 0; i < 200 && !shown.contains(text); i++) {
            shown += host.step("wait:100");
        }
        assertTrue(shown, shown.contains(text));
        return shown;
    }
}
