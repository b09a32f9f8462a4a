/*
 * For each screen the launcher lists, opens it and follows its playlist manager, which works on
 * its own thread. The expanded tracks show on the screen, the expanded list is saved to a file in
 * the app's files directory, and a later visit loads that file. A refresh against a silent server
 * keeps its progress showing until it fails, a copy two days old is expanded again, and a file
 * that holds no playlist is broadcast as ERROR_LOADING. Because the manager works in the
 * background, each check first polls the screen or the saved file through waitFor or waitWhile,
 * each capped at 40 steps of 100 ms.
 */
package com.talvalia.anna.All.fayrouz2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** From the launcher on each screen it lists: its tracks show; its remote playlist is expanded, saved and loaded. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistJobTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final String screen;
    private final String title;

    public PlaylistJobTest(String screen) {
        this.screen = screen;
        // The launcher row's text for this screen; tapping it opens the screen.
        title = Screens.title(screen);
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() throws Exception {
        return Screens.listed();
    }

    /** The screen's own data. */
    private String[] array(String name) {
        // Looks the array up by name: screen "Audio237178" with "_track_titles" gives
        // Audio237178_track_titles; a name with no resource makes getStringArray throw
        // Resources.NotFoundException.
        return app.getResources().getStringArray(app.getResources().getIdentifier(screen + name, "array", app.getPackageName()));
    }

    /** The files in which the screen's playlist manager saved its playlist. */
    private File[] savedCopies() {
        // Matches a file name that starts with the screen's name and contains "playlist" anywhere.
        return app.getFilesDir().listFiles((dir, name) -> name.startsWith(screen) && name.contains("playlist"));
    }

    /** Lets the playlist manager's thread work until the screen shows the text (or not), and returns the screen. */
    private static String waitFor(Host host, String text, boolean shows) {
        // Returns at once if the screen already matches; otherwise it takes at most 40 waits, and
        // it returns the last text either way, so callers assert on that text.
        String shown = host.screen();
        for (int i = 0; i < 40 && shown.contains(text) != shows; i++) {
            shown = host.step("wait:100");
        }
        return shown;
    }

    /** Lets the playlist manager's thread work while the condition holds (4 s at most). */
    private static void waitWhile(Host host, BooleanSupplier condition) {
        for (int i = 0; i < 40 && condition.getAsBoolean(); i++) {
            host.step("wait:100");
        }
    }

    @Test
    public void theScreenShowsItsTracksTitlesAndDescriptions() throws Exception {
        Host host = Host.start();
        host.step(title);
        // "Second Remote Track" comes only from the remote playlist, so its appearing means the
        // expansion has finished.
        String shown = waitFor(host, "Second Remote Track", true);
        String[] titles = array("_track_titles");
        String[] descriptions = array("_track_descriptions");
        String[] types = array("_track_types");
        for (int i = 0; i < titles.length; i++) {
            // A playlist entry shows the tracks it was expanded into instead.
            assertEquals(shown, !types[i].equals("playlist"), shown.contains(titles[i]) && shown.contains(descriptions[i]));
        }
        assertTrue(shown, shown.contains("From the remote playlist"));
    }

    @Test
    public void theRemotePlaylistIsExpandedSavedLoadedFreshAndRefreshed() throws Exception {
        // Started before the screen opens so that the first expansion can reach it.
        LocalServer server = LocalServer.start();
        Host host = Host.start();
        host.step(title);
        waitFor(host, "Second Remote Track", true);
        // The manager saves the expanded list just after it shows.
        waitWhile(host, () -> savedCopies().length == 0);
        File[] files = savedCopies();
        // Exactly one saved file for this screen.
        assertEquals(1, files.length);
        File saved = files[0];

        // The next visit loads the saved copy: no server needed.
        host.step("back");
        // Stopped after leaving and before returning, so the track can only come from the saved
        // copy.
        server.stop();
        host.step(title);
        assertTrue(waitFor(host, "Second Remote Track", true).contains("Second Remote Track"));

        // Refresh while the server takes the request and doesn't answer: the progress shows until its error.
        Activity shown = host.current();
        // Binding the server's port with a backlog of 5 and never accepting makes the connection
        // queue with no answer; closing it at the end of the try lets the refresh fail.
        try (ServerSocket silent = new ServerSocket(LocalServer.DEFAULT_PORT, 5, InetAddress.getByName("127.0.0.1"))) {
            host.step("#refresh");
            // Reads the screen captured before the refresh, so the check looks at that screen's
            // own menu.
            assertTrue(refreshing(shown));
        }
        waitWhile(host, () -> refreshing(shown));
        assertFalse(refreshing(shown));

        // Two days later the saved copy (saved again on leaving) is stale: it is expanded again, which fails
        // without the server.
        long before = saved.lastModified();
        host.step("back");
        waitWhile(host, () -> saved.lastModified() == before);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // Sets the timestamp to two days ago (2 × 86400000 ms); the copy then counts as stale, and
        // with the server stopped the new expansion fails, so the track must stay absent.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
        host.step(title);
        assertFalse(waitFor(host, "Second Remote Track", false).contains("Second Remote Track"));
    }

    @Test
    public void aSavedCopyThatIsNoPlaylistIsReportedAsALoadingErrorAndExpandedAgain() throws Exception {
        Host host = Host.start();
        host.step(title);
        waitFor(host, "Second Remote Track", true);
        waitWhile(host, () -> savedCopies().length == 0);
        File saved = savedCopies()[0];
        long before = saved.lastModified();
        host.step("back");
        waitWhile(host, () -> saved.lastModified() == before);
        // Written only after the leave's own save has finished, so that save cannot overwrite the
        // bad content before the next visit.
        Files.write(saved.toPath(), "not a playlist".getBytes("UTF-8"));

        host.step(title);
        assertTrue(waitFor(host, "Second Remote Track", true).contains("Second Remote Track"));
        List<Object> statuses = new ArrayList<>();
        // Gathers every extra value of each PLAYLIST_NOT_LOADED broadcast; the check compares them
        // with strings, so the status must travel as its name.
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (broadcast.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                for (String key : broadcast.getExtras().keySet()) {
                    statuses.add(broadcast.getExtras().get(key));
                }
            }
        }
        // Exactly the failed load is reported; a plain LOADING status must not appear among them.
        assertTrue(statuses.toString(), statuses.contains("ERROR_LOADING") && !statuses.contains("LOADING"));
    }

    private static boolean refreshing(Activity screen) {
        // An expanded action view on the refresh item is what counts as the progress showing.
        return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded();
    }
}
