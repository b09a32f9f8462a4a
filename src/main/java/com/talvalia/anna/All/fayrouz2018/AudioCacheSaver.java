/*
 * IntentService that persists an AudioCacheMap taken from the intent. It writes the map into a
 * Parcel, marshalls it to bytes and stores them under the given name. It then broadcasts SAVED or
 * ERROR, with the file name attached in both cases.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is given to FILENAME in the app's files and answers with SAVED, or
 * with ERROR when the file can't be written.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.example.app.All.fayrouz2018.extra.AUDIO_CACHE");
        Intent broadcastIntent = new Intent();
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.All.fayrouz2018.extra.FILENAME", fileName);
        Parcel parcel = Parcel.obtain();
        // MODE_PRIVATE replaces any earlier file of that name, and try-with-resources closes the
        // stream before the broadcast is sent.
        try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            map.writeToParcel(parcel, 0);
            // The raw Parcel bytes are written, the same layout AudioCacheLoader unmarshalls.
            out.write(parcel.marshall());
            broadcastIntent.setAction("com.example.app.All.fayrouz2018.AudioCacheSaver.broadcast.SAVED");
        } catch (IOException e) {
            broadcastIntent.setAction("com.example.app.All.fayrouz2018.AudioCacheSaver.broadcast.ERROR");
            broadcastIntent.putExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE", e.getMessage());
        } finally {
            parcel.recycle();
        }
        sendBroadcast(broadcastIntent);
    }
}
