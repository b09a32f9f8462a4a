/*
 * Runs over each Audio screen that the launcher lists. Before every case it starts a fresh
 * LocalServer, refuses write-settings access and opens the screen until its list shows Live Radio.
 * The cases drive the Placeholder, Remote Track and Live Radio items through their context menu:
 * track info from asset tags and from the live stream's status page, setting a sound through the
 * write-settings and storage-permission steps, and sharing. Background work is awaited by stepping
 * the host with wait:100 until the expected text or broadcast count appears.
 */
package com.talvalia.anna.All.fayrouz2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import localserver.LocalServer;

/** Track info, ringtone and share from the start on each screen that the launcher lists. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String screen;
    private LocalServer server;
    private Host host;
    /**
     * Counts the BROADCAST_RINGTONE_SET broadcasts that the case expects so far; the shadow
     * application keeps every broadcast, so each assertSet waits for one more than the last.
     */
    private int ringtonesSet;

    public TrackInfoTest(String screen) {
        this.screen = screen;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() throws Exception {
        return Screens.listed();
    }

    @Before
    public void openScreen() throws Exception {
        // A fresh server, so the live stream's counts start from nothing.
        LocalServer.start().stop();
        server = LocalServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Writing system settings isn't allowed until the user allows it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        host = Host.start();
        host.step(Screens.title(screen));
        // Starting from an empty text, waitFor steps the host until Live Radio is shown, so each
        // case begins with the playlist loaded.
        waitFor("", "Live Radio");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void assetTrackInfoShowsItsTags() throws Exception {
        // The media decoder's part: the tags in the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = app.getAssets().openFd("placeholder.mp3");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Fairuz");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Ya Rayeh");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1971");

        // long:Placeholder opens the item's context menu, from which Track info is picked next.
        host.step("long:Placeholder");
        // waitFor starts from the step's own output, so a result that is shown at once also
        // counts.
        String shown = waitFor(host.step("Track info"), "Description");
        assertTrue(shown, shown.contains("Placeholder\n    Artist\n    Fairuz\n    Album\n    Ya Rayeh\n    Year\n    1971\n"
                + "    Description\n    A track in the app's assets\n"));
    }

    @Test
    public void assetTrackInfoAskedForBeforeTheDeviceTurnsShowsAfterIt() throws Exception {
        // The background worker is busy, so the tags are still to be read when the screen is made again, before
        // its playlist has loaded.
        CountDownLatch busy = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
        });
        host.step("long:Placeholder");
        assertTrue(host.step("Track info").contains("Getting track info"));
        // The screen is rotated while the worker is still held and the worker is released only
        // afterwards, so the result arrives at the remade screen; released earlier, it could be
        // shown before the rotation.
        host.step("rotate");
        busy.countDown();
        String shown = waitFor(host.screen(), "Description");
        assertTrue(shown, shown.contains("    Description\n    A track in the app's assets\n"));
    }

    @Test
    public void liveStreamInfoShowsItsStatusAndABadStatusPageTheError() throws Exception {
        // A listener tunes in.
        try (InputStream in = new URL(server.url("/live/")).openStream()) {
            in.readAllBytes();
        }
        host.step("long:Live Radio");
        String shown = waitFor(host.step("Track info"), "Description");
        assertTrue(shown, shown.contains("Live Radio\n\ntrack1\n    Live stream\n    Online\nListeners: 1 (1 unique)\n"
                + "Peak listeners: 1\nMax listeners: 32\nBitrate: 128 kbit/s\n"));

        // The stream's server now answers with a page that isn't a status page.
        server.addHandler("/live/7.html", exchange -> {
            byte[] page = "<html><body>It works!</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        // Leaves the info screen so that the context menu can be opened again.
        host.step("back");
        host.step("long:Live Radio");
        shown = waitFor(host.step("Track info"), "toast:");
        assertTrue(shown, shown.contains("toast: Unable to get track info"));
        // The progress text must be gone once the error toast shows.
        assertFalse(host.screen(), host.screen().contains("Getting track info"));

        // Its bad page is kept: asked again, the stream shows its own info without fetching.
        host.step("long:Live Radio");
        // No waitFor here: the info must be in this step's own output, which is how the case shows
        // that nothing was fetched.
        shown = host.step("Track info");
        assertTrue(shown, shown.contains("Live Radio\n    Description\n    A live stream\n"));
    }

    @Test
    public void setsTracksAsRingtoneNotificationAndAlarmThroughThePermissionFlow() throws IOException {
        // The device's media store knows the type of an mp3 file by its name.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        host.step("long:Placeholder");
        String shown = host.step("Set as ringtone");
        // Without write-settings access, the first try shows an explanation, which is confirmed
        // with OK.
        assertTrue(shown, shown.contains("allowed to modify system settings"));
        host.step("OK");
        // host.outside holds the intents the app sent outside itself, in order; the settings
        // screen is the first.
        Intent settings = host.outside.get(0);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The user allows it in the settings screen and comes back.
        allowWriteSettings();
        // RESULT_CANCELED is used in both cases. Here access was granted before the return and the
        // flow goes on; in permissionAnswersDeniedAndSettingsReturnedWithoutAccess it was not, and
        // the flow stops. So the app goes by the access mode, not by the result code.
        shadowOf(host.current()).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Answers the storage permission request that follows the settings step.
        host.step("grant");
        assertSet(Settings.System.RINGTONE, Environment.DIRECTORY_RINGTONES, app.getAssets().open("placeholder.mp3"));

        // Access is already allowed now, so these tries need no OK step.
        host.step("long:Remote Track");
        host.step("Set as notification sound");
        // The file that the server serves as track1.mp3.
        assertSet(Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS, remoteTrack());
        host.step("long:Remote Track");
        host.step("Set as alarm sound");
        assertSet(Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS, remoteTrack());

        host.step("long:Live Radio");
        shown = host.step("Set as alarm sound");
        assertTrue(shown, shown.contains("toast: A live stream can't be set as alarm sound"));
    }

    @Test
    public void permissionAnswersDeniedAndSettingsReturnedWithoutAccess() {
        // Settings returned without access: the storage permission isn't asked for.
        host.step("long:Placeholder");
        host.step("Set as alarm sound");
        host.step("OK");
        // Returns from settings with write-settings access still refused, as openScreen set it.
        shadowOf(host.current()).receiveResult(host.outside.get(0), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(host.current()).getLastRequestedPermission());

        // Storage permission denied: nothing is set.
        allowWriteSettings();
        host.step("long:Placeholder");
        host.step("Set as alarm sound");
        host.step("deny");
        // Gives any background work 300 ms of stepped time before the check that nothing was set.
        host.step("wait:300");
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
        assertNull(host.service(SetRingtoneService.class));
    }

    @Test
    public void sharesATrackFromTheContextMenuAndTheActionBar() {
        host.step("long:Remote Track");
        host.step("Share");
        Intent send = host.outside.get(0);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The remote track's share text carries its URL on the local server; the asset track's
        // text below has none.
        assertEquals("Listening to Remote Track http://127.0.0.1:8642/track1.mp3", send.getStringExtra(Intent.EXTRA_TEXT));

        host.step("Placeholder");
        host.step("#share");
        // Index 1, because outside still holds the first share.
        assertEquals("Listening to Placeholder", host.outside.get(1).getStringExtra(Intent.EXTRA_TEXT));
    }

    // Lets background work (fetches, copies) run until the screen shows the text; returns all it showed.
    private String waitFor(String shown, String text) {
        // Runs at most 200 steps of wait:100, about 20 seconds of stepped time. Each step's output
        // is appended, so the result may hold earlier screens too, and a miss returns quietly for
        // the caller's assertion to report.
        for (int i = 0; i < 200 && !shown.contains(text); i++) {
            shown += host.step("wait:100");
        }
        return shown;
    }

    private void allowWriteSettings() {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    // The track's copy in the media store, in the sounds folder of its type, is the default sound.
    private void assertSet(String setting, String folder, InputStream track) throws IOException {
        // For example, on the third call ringtonesSet becomes 3, and the loop waits until 3
        // broadcasts with the action have been sent.
        ringtonesSet++;
        for (int i = 0; i < 200 && answers(SetRingtoneService.BROADCAST_RINGTONE_SET) < ringtonesSet; i++) {
            host.step("wait:100");
        }
        assertEquals(ringtonesSet, answers(SetRingtoneService.BROADCAST_RINGTONE_SET));
        // The setting holds the content Uri of the copy that was made.
        Uri sound = Uri.parse(Settings.System.getString(app.getContentResolver(), setting));
        try (Cursor row = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
             InputStream copy = app.getContentResolver().openInputStream(sound)) {
            assertTrue(row.moveToFirst());
            // For example, the ringtone copy's relative path starts with
            // Environment.DIRECTORY_RINGTONES.
            assertTrue(row.getString(0).startsWith(folder));
            // The copy must equal the source track byte for byte.
            assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
        }
    }

    private InputStream remoteTrack() throws IOException {
        return new FileInputStream(new File(server.getFolder(), "track1.mp3"));
    }

    private int answers(String action) {
        int count = 0;
        // Counts every broadcast that the shadow application recorded in this case with the given
        // action.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            count += action.equals(broadcast.getAction()) ? 1 : 0;
        }
        return count;
    }
}
