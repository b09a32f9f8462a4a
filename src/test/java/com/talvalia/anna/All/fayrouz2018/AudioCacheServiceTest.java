/*
 * Drives AudioCacheService on its own. Started services are only recorded and never run, so each
 * test reads the intent the service sent to its downloader, saver or loader and then fakes that
 * helper's reply as a broadcast. started and reply wrap those two halves.
 */
package com.talvalia.anna.All.fayrouz2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

/**
 * The rules of AudioCacheService: how the replies of its downloader, saver and loader change the map.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name the tests send and read; it must match the one the
     * service uses, or the replies never reach it.
     */
    private static final String APP = "com.example.app.All.fayrouz2018.";
    private static final String URI = "http://127.0.0.1:8642/track1.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioCacheService service;

    @Before
    public void setUp() {
        // Storage is reported mounted before the service is set up, so the service is created
        // seeing it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = Robolectric.setupService(AudioCacheService.class);
    }

    @Test
    public void downloaderRepliesSetTheEntryState() {
        assertTrue(service.download(URI, false, false));
        assertEquals(CacheItem.CacheState.QUEUED, service.getItemType(URI));
        Intent request = started(FileDownloader.class, "FROM_URI", URI);
        // The download target path is the same name the service reports for the URI.
        assertEquals(service.getName(URI), request.getStringExtra(APP + "extra.TO_PATH"));

        reply("FileDownloader.broadcast.DOWNLOADING", "FROM_URI", URI, null);
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getItemType(URI));
        reply("FileDownloader.broadcast.DOWNLOADED", "FROM_URI", URI, null);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItemType(URI));
        assertTrue(service.getItem(URI).downloaded);
        // The state follows the latest reply, whatever came before: a cancel after a finished
        // download still sets CANCELLED.
        reply("FileDownloader.broadcast.CANCELLED", "FROM_URI", URI, null);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItemType(URI));
        reply("FileDownloader.broadcast.ERROR", "FROM_URI", URI, "no such file");
        assertEquals(CacheItem.CacheState.ERROR, service.getItemType(URI));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The service passes on the downloader's error as its own broadcast, the last one sent,
        // with the message unchanged.
        Intent error = sent.get(sent.size() - 1);
        assertEquals(APP + "AudioCache.broadcast.ERROR", error.getAction());
        assertEquals("no such file", error.getStringExtra(APP + "extra.ERROR_MESSAGE"));

        // A reply about a file the map doesn't hold is dropped.
        String other = "http://127.0.0.1:8642/track2.mp3";
        reply("FileDownloader.broadcast.DOWNLOADED", "FROM_URI", other, null);
        assertFalse(service.contains(other));
    }

    @Test
    public void queuedLoadStartsWhenTheLoadedFileIsSaved() {
        service.queueLoad("a.dat");
        started(AudioCacheLoader.class, "FILENAME", "a.dat");
        // The loader's reply carries an empty map as the loaded cache.
        reply("AudioCacheLoader.broadcast.LOADED", "FILENAME", "a.dat", new AudioCacheMap());

        service.queueLoad("b.dat");
        // Asking for a second file first saves the loaded one; b.dat is loaded only once the save
        // of a.dat is confirmed.
        started(AudioCacheSaver.class, "FILENAME", "a.dat");
        // The reply for another file's save doesn't end the pending one.
        reply("AudioCacheSaver.broadcast.SAVED", "FILENAME", "c.dat", null);
        assertNull(shadowOf(app).getNextStartedService());
        reply("AudioCacheSaver.broadcast.SAVED", "FILENAME", "a.dat", null);
        started(AudioCacheLoader.class, "FILENAME", "b.dat");
    }

    /**
     * Takes the next recorded started-service intent, so calls must follow the order in which the
     * service sent them, and checks its target class and one extra.
     */
    private Intent started(Class<?> type, String extra, String value) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(value, intent.getStringExtra(APP + "extra." + extra));
        return intent;
    }

    /**
     * A String is sent as the error message; any other non-null value must be Parcelable and is
     * sent as the cache map. The main looper is idled afterwards so the service's receiver has
     * acted before the next assertion.
     */
    private void reply(String action, String extra, String value, Object more) {
        Intent intent = new Intent(APP + action).putExtra(APP + "extra." + extra, value);
        if (more instanceof String) {
            intent.putExtra(APP + "extra.ERROR_MESSAGE", (String) more);
        } else if (more != null) {
            intent.putExtra(APP + "extra.AUDIO_CACHE", (Parcelable) more);
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
