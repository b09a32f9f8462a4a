/*
 * Takes download and cancel requests as start intents. A single worker thread runs the downloads
 * in the order they arrive. The main thread records cancels in a shared set, and the worker checks
 * it after each chunk. Each download broadcasts DOWNLOADING, then ends with DOWNLOADED, CANCELLED
 * or ERROR, and the partial file is deleted on every path except success.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one file at a time, and answers with the DOWNLOADING,
 * DOWNLOADED, CANCELLED and ERROR broadcasts that AudioCacheService listens for. The CANCEL action
 * stops the download of its FROM_URI. The file is written beside TO_PATH and renamed to it when
 * complete, so a file at TO_PATH is always whole.
 */
public class FileDownloader extends Service {
    /**
     * One thread, so a second request waits until the first download ends.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Synchronized because the main thread adds to it and the worker removes from it.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String fromUri = intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI");
        if ("com.example.app.All.fayrouz2018.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A cancel for a uri that is not downloading stays in the set until the next request
            // for that uri clears it.
            cancelled.add(fromUri);
        } else {
            // Clears any old cancel so that a new request is not stopped after its first chunk.
            cancelled.remove(fromUri);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent, fromUri);
                }
            });
        }
        return START_NOT_STICKY;
    }

    private void download(Intent request, String fromUri) {
        String toPath = request.getStringExtra("com.example.app.All.fayrouz2018.extra.TO_PATH");
        boolean autoplay = request.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false);
        ArrayList<String> unacceptable = request.getStringArrayListExtra("com.example.app.All.fayrouz2018.extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(toPath);
        File part = new File(toPath + ".part");
        // An existing file counts as done unless OVERWRITE is set.
        if (file.exists() && !request.getBooleanExtra("com.example.app.All.fayrouz2018.extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
            return;
        }
        broadcast("DOWNLOADING", fromUri, toPath, autoplay, null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra("com.example.app.All.fayrouz2018.extra.ACCEPT_HEADER"));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            // Keeps the bare media type; for example, "audio/mpeg; charset=x" becomes
            // "audio/mpeg", and a missing type becomes "null".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException(type);
            }
            //noinspection ResultOfMethodCallIgnored
            file.getParentFile().mkdirs();
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel is checked after each 8 KB write; remove both reads and clears the
                // mark, so it applies only once.
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    stopped = cancelled.remove(fromUri);
                }
            }
            if (stopped) {
                //noinspection ResultOfMethodCallIgnored
                part.delete();
                broadcast("CANCELLED", fromUri, toPath, autoplay, null);
            } else if (part.renameTo(file)) {
                broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
            } else {
                throw new IOException(toPath);
            }
        } catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored
            part.delete();
            // The message carries the uri and the exception text, such as the HTTP status line or
            // the rejected type.
            broadcast("ERROR", fromUri, toPath, autoplay, getString(R.string.unable_to_download_file, fromUri, e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(String name, String fromUri, String toPath, boolean autoplay, String errorMessage) {
        Intent broadcastIntent = new Intent("com.example.app.All.fayrouz2018.FileDownloader.broadcast." + name);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.All.fayrouz2018.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.app.All.fayrouz2018.extra.TO_PATH", toPath);
        broadcastIntent.putExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", autoplay);
        // Null for every broadcast except ERROR.
        broadcastIntent.putExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(broadcastIntent);
    }
}
