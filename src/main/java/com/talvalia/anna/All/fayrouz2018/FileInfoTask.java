/*
 * Reads a track's tags on a background thread with MediaMetadataRetriever and hands a TrackInfo to
 * the listener on the main thread. Any runtime failure gives TrackInfo.empty(). The retriever is
 * always released, and a cancelled task never calls back.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that isn't an asset, from its uri (a remote url or a file), as
 * AssetTrackInfoTask does for assets.
 */
public final class FileInfoTask extends AsyncTask<String, Void, TrackInfo> implements Loadable {

    private TrackInfoListener callback;

    public FileInfoTask(TrackInfoListener callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map is empty, so a remote uri is fetched without extra request headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            return new TrackInfo.Builder()
                    .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .setArtist(artist != null ? artist
                            : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                    .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return TrackInfo.empty();
        } finally {
            try {
                // Runs whether or not reading succeeded, so the retriever's native resources are
                // always freed.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Dropping the listener ensures that a cancelled task cannot reach a screen that is gone.
        callback = null;
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        // Checks both, since cancel may come after doInBackground has already finished.
        if (!isCancelled() && callback != null) {
            callback.onTrackInfo(result);
        }
    }
}
