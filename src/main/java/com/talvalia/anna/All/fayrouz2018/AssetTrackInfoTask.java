/*
 * Reads track metadata from an asset file descriptor on a background thread and hands the
 * resulting TrackInfo to a listener on the main thread. The task delivers nothing once it is
 * cancelled. Any read failure yields an empty TrackInfo rather than an exception.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class AssetTrackInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo>
        implements Loadable {

    /**
     * Set to null on cancel, so a cancelled task drops its reference to the listener.
     */
    private TrackInfoListener callback;

    public AssetTrackInfoTask(TrackInfoListener callback) {
        this.callback = callback;
    }

    /**
     * Only the first descriptor is read; a null first descriptor or any runtime failure while
     * reading returns TrackInfo.empty().
     */
    private static TrackInfo extractMetadata(AssetFileDescriptor... fds) {
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        if (fds[0] != null) {
            try {
                // An asset descriptor can point into a larger file, so the start offset and length
                // limit reading to the asset's own bytes.
                metaRetriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(),
                        fds[0].getLength());
                // Artist falls back to album artist when the artist key is null; the other fields
                // pass through whatever the retriever returns, null included.
                TrackInfo.Builder builder = new TrackInfo.Builder();

           /* 1 -> ALBUM
            2 -> ARTIST
            7 -> TITLE
            13 -> ALBUM_ARTIST
            6 -> GENRE
            9 -> DURATION
            8 -> YEAR
            */

                builder.setTitle(
                        metaRetriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_TITLE)).setArtist(
                        (metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                                != null) ? metaRetriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_ARTIST)
                                : metaRetriever.extractMetadata(
                                        MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)).setAlbum(
                        metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .setYear(
                                metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .setDuration(metaRetriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .setGenre(
                                metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));

                // The finally block still releases the retriever after this return.
                return builder.build();
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            } finally {
                // Release runs on success and failure alike, so the native retriever is freed on
                // every path.
                try {
                    metaRetriever.release();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return TrackInfo.empty();
    }

    @Override
    protected final TrackInfo doInBackground(AssetFileDescriptor[] params) {
        // Runs off the main thread; the result goes to onPostExecute.
        return extractMetadata(params);
    }

    @Override
    protected final void onCancelled() {
        callback = null;
    }

    @Override
    protected final void onPostExecute(TrackInfo result) {
        // Nothing is delivered if the task was cancelled or no listener is held.
        if(!isCancelled() && callback != null)
        callback.onTrackInfo(result);
    }
}
