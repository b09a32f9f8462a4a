/*
 * Handles each request on the IntentService worker thread. It reads the track, its folder and the
 * sound type from the intent, inserts a media-store row for the copy and writes the track's bytes
 * into that row's file. It then makes the copy the default sound of that type and broadcasts the
 * outcome. A broadcast is sent for every request.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it to the device's
 * storage, adds the copy to the media store and makes it the default sound of its type. Answers
 * with RINGTONE_SET, or ERROR when it can't (a live stream can't be copied).
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = "com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra, the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Starts as ERROR and is replaced only once every step has succeeded, so each failure path
        // answers ERROR.
        Intent answer = new Intent(BROADCAST_ERROR);
        if (item != null && !item.type.isLiveStream()) {
            // Any type other than alarm or notification goes to the ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The file name is the uri's last segment: "sounds/bell.mp3" gives "bell.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The flags follow the type alone, so the copy is marked as exactly one kind of sound
            // and as not music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // Where the copy goes: the sounds folder of its type on the shared storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                values.put(MediaStore.MediaColumns.DATA,
                        new File(Environment.getExternalStoragePublicDirectory(directory), name).getPath());
            }
            try {
                // The row is inserted before any bytes are written; openOutputStream then writes
                // into the file the new row refers to.
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("Could not add the track to the media store");
                }
                copy(item, folder, getContentResolver().openOutputStream(uri));
                // Set only after the copy has finished, so the default points to a complete file.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                answer = new Intent(BROADCAST_RINGTONE_SET);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        sendBroadcast(answer);
    }

    // Copies the track, an asset in the playlist's folder or a remote file.
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        // With the folder "tracks", the asset "a.mp3" opens as "tracks/a.mp3"; with no folder or
        // an empty one, the uri is the asset path itself.
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Both streams are closed here, the output stream included, so the caller doesn't
            // close it.
            in.close();
            out.close();
        }
    }
}
