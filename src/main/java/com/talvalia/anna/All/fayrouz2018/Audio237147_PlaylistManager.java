/*
 * Loads, expands and saves one playlist in the background, handling one intent at a time on the
 * IntentService worker thread. onHandleIntent dispatches on the action: LOAD goes through
 * loadPlaylist, EXPAND builds a new playlist from the current one plus string-array resources, and
 * SAVE goes through savePlaylist. The current playlist lives in a static field, so EXPAND and SAVE
 * depend on an earlier LOAD, EXPAND or setCurrentPlaylist. Every step records its status with
 * persistStatus, both in a volatile field and in shared preferences, where readStatus and the
 * is... helpers read it. Results go out as broadcasts, and a CANCEL intent is caught early in
 * onStartCommand.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs in the background and saves and restores playlists
 * to/from files.<br />
 * This IntentService recognizes these actions:<br />
 * - LOAD loads a playlist from the file named by the FILENAME extra,
 * unless the file is older than the MAX_AGE_MILLISECS extra
 * (default one day; zero or less means no limit).<br />
 * Success triggers PLAYLIST_LOADED, a missing playlist triggers PLAYLIST_NOT_LOADED
 * and an invalid file name or cancellation triggers ERROR.
 * The STATUS extra holds the status at the time of failure.<br />
 * - EXPAND expands the current playlist (set during loading) with the string arrays
 * whose resource ids are given in the FILES_RES_ID, TITLES_RES_ID,
 * DESCRIPTIONS_RES_ID and TRACK_TYPES_RES_ID extras.<br />
 * SAVE_AFTER_EXPANDING instructs the service to also save the playlist after expansion
 * to the file named by FILENAME. Default value: false.<br />
 * - SAVE saves the current playlist to the file named by FILENAME.<br />
 * <br />
 * In addition, CANCEL can be used to cancel running work
 * on a best effort basis (cancellation may not occur, or may come too late to be useful).
 */
public class Audio237147_PlaylistManager extends IntentService {

    /**
     * Static, so a playlist loaded by one service instance outlives that instance and is what
     * EXPAND, SAVE and getCurrentPlaylist see; null until a LOAD or EXPAND succeeds or
     * setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist = null;

    public Audio237147_PlaylistManager() {
        super("Audio237147_PlaylistManager");
    }

    /**
     * In-memory mirror of the last persisted status, which broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read; volatile because onStartCommand and onDestroy run on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader for a LOAD and also the one savePlaylist creates for a save, so cancelling
     * it affects whichever operation set it last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand and not cleared in this class, so later LOAD and
     * EXPAND intents handled by the same instance take their cancelled paths.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }


    /**
     * Reads the status of this service as persisted in the shared preferences.
     *
     * @param context Context for reading the shared preferences where status is stored
     * @return PlaylistStatus value for current status of the service
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file name and the "STATUS" key must match those written in
        // persistStatus.
        SharedPreferences sp = context.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio237147.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            String statusValue = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(statusValue);
        }
        return status;
    }
    /**
     * Each of these helpers reads preferences afresh, so it reflects the status written by the
     * most recent persistStatus, even from another instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING so a save in progress is not marked cancelled; a
        // pending or running load is.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.talvalia.anna.All.fayrouz2018.Audio237147.PlaylistManager.action.LOAD".equals(action)) {
                persistStatus(PlaylistStatus.LOADING);
                String playlistFile = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                // The default is 86400000 ms, or 24 hours; loadPlaylist treats zero or a negative
                // value as no age limit.
                long maxAge = intent.getLongExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty name fails at once with ERROR_LOADING; broadcastError then
                // omits FILENAME because it is null.
                if (playlistFile == null || "".equals(playlistFile)) {
                    persistStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                }
                Playlist playlist = loadPlaylist(playlistFile, maxAge);
                // A cancelled expander left from an earlier EXPAND in this instance also counts,
                // and in that case a loaded playlist is dropped and the current playlist stays
                // unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    persistStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFile, null);
                }
                else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio237147.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status was already set to FRESH inside loadPlaylist, so it is
                            // not persisted again here.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", playlistFile);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        Intent result = new Intent();
                        result.setAction("com.talvalia.anna.All.fayrouz2018.Audio237147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS holds whatever loadPlaylist persisted, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        result.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());
                        result.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", playlistFile);
                        sendBroadcast(result);
                    }
                }
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio237147.PlaylistManager.action.EXPAND".equals(action)) {
                persistStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                if (playlist == null) {
                    persistStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String expandedPlaylistId = playlist.id;
                // A missing extra yields 0, which is not a valid resource id, so getStringArray
                // would throw Resources.NotFoundException.
                int filesResId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFileName = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                // A null file name passes the empty-string test, so the flag can still be true;
                // savePlaylist then rejects the null name and reports ERROR_SAVING.
                boolean saveExpandedPlaylist = !"".equals(saveFileName) && intent.getBooleanExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // This only catches a CANCEL that arrived before this point; a later one is seen
                // through expander.isCancelled below.
                if (cancelled) {
                    persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder copies id, title, description, author, category and image, so
                        // the expanded playlist keeps the identity of the current one.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] types = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.image = playlist.image;
                            // expand can be interrupted by expander.cancel() from onStartCommand
                            // or onDestroy on the main thread, and the check after this block
                            // picks that up.
                            expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }
                // Error broadcasts use the id captured before expansion, so they name the playlist
                // even when no expanded playlist was built.
                if (expander != null && expander.isCancelled()) {
                    persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                } else {
                    if (expandedPlaylist != null) {
                        persistStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio237147.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist get the expanded one.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the PLAYLIST_EXPANDED broadcast, so the status moves
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, saveFileName);
                        }
                    }
                    else {
                        persistStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                }
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio237147.PlaylistManager.action.SAVE".equals(action)) {
                // If no playlist is current or the file name is missing, savePlaylist ends in
                // ERROR_SAVING and an ERROR broadcast.
                persistStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = getCurrentPlaylist();
                String playlistFile = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, playlistFile);
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio237147.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // the running loader or expander while the worker thread is still busy; the CANCEL intent
        // itself is still queued and later does nothing in onHandleIntent.
        if (intent != null && "com.talvalia.anna.All.fayrouz2018.Audio237147.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The superclass queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }


    private Playlist loadPlaylist(String playlistFile, long maxAge) {
        try {
            Playlist playlist = null;
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFile);
                // If the loader was cancelled without failing, no status is written here and null
                // is returned; onHandleIntent then records CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long date = loader.timestamp;
                    long age = now - date;
                    // Example: with maxAge 86400000, a timestamp 2 hours old gives age 7200000,
                    // which is FRESH; one 30 hours old is STALE; a timestamp in the future gives a
                    // negative age, which is STALE unless maxAge is zero or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // Playlist is recent enough
                        playlist = loader.getPlaylist(this);
                        persistStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        persistStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    persistStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            return playlist;
        } catch (FileNotFoundException e) {
            persistStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            // Any other IOException is printed and then falls through to the ERROR_LOADING tail.
            e.printStackTrace();
        }
        persistStatus(PlaylistStatus.ERROR_LOADING);
        return null;
    }
    private void savePlaylist(Playlist playlist, String playlistFile) {
        // A null playlist or a null or empty name skips saving and goes straight to the error
        // tail.
        if (playlist != null && playlistFile != null && !"".equals(playlistFile)) {
            persistStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a CANCEL arriving now targets the save loader,
            // while onDestroy skips it because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, playlistFile);
                persistStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio237147.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", playlistFile);
                sendBroadcast(broadcastIntent);
                // The return skips the ERROR_SAVING tail that the failure paths reach.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        persistStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFile, null);
    }
    private void persistStatus(PlaylistStatus status) {
        // The field is set first, so broadcastError sees the new status even if preferences are
        // unavailable; commit writes synchronously, so readStatus elsewhere sees the value once
        // this returns.
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio237147.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", status.name());
                spe.commit();
            }
        }
    }
    private void broadcastError(String playlistFile, String playlistId) {
        Intent result = new Intent();
        result.setAction("com.talvalia.anna.All.fayrouz2018.Audio237147.PlaylistManager.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so every caller persists its failure status before
        // calling this.
        result.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());
        if (playlistFile != null) result.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", playlistFile);
        if (playlistId != null)   result.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(result);
    }

}
