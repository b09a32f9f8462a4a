/*
 * IntentService that reloads the persisted AudioCacheMap. It reads the whole named file from the
 * app's files directory and unmarshalls the bytes into a Parcel. It then rebuilds the map with
 * AudioCacheMap.CREATOR and broadcasts it, or broadcasts an error message instead.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to FILENAME and answers with LOADED and the
 * map; a file not written yet loads as an empty map. A file that can't be read answers ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FILENAME");
        Intent broadcastIntent = new Intent();
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is echoed back in every broadcast, success or error, so a receiver can
        // match the answer to its request.
        broadcastIntent.putExtra("com.example.app.All.fayrouz2018.extra.FILENAME", fileName);
        // getFileStreamPath resolves the name in the same private files directory that
        // openFileOutput writes to in AudioCacheSaver.
        File file = getFileStreamPath(fileName);
        Parcel parcel = Parcel.obtain();
        try {
            AudioCacheMap map;
            if (file.exists()) {
                byte[] data = Files.readAllBytes(file.toPath());
                parcel.unmarshall(data, 0, data.length);
                // Rewinds after unmarshall so createFromParcel starts at the first field, the
                // directory string.
                parcel.setDataPosition(0);
                map = AudioCacheMap.CREATOR.createFromParcel(parcel);
            } else {
                map = new AudioCacheMap();
            }
            broadcastIntent.setAction("com.example.app.All.fayrouz2018.AudioCacheLoader.broadcast.LOADED");
            broadcastIntent.putExtra("com.example.app.All.fayrouz2018.extra.AUDIO_CACHE", map);
        } catch (IOException | RuntimeException e) {
            broadcastIntent.setAction("com.example.app.All.fayrouz2018.AudioCacheLoader.broadcast.ERROR");
            broadcastIntent.putExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE", e.getMessage());
        } finally {
            // The Parcel is recycled on every path, after the map has been fully read from it.
            parcel.recycle();
        }
        sendBroadcast(broadcastIntent);
    }
}
