/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist and checks its
 * age, EXPAND builds a larger playlist from the current one plus string-array resources and can
 * then save it, and SAVE writes the current playlist to a file. The current playlist lives in a
 * static field that these steps and the static getters share. Each step records its progress as a
 * PlaylistStatus, both in a volatile field and in private SharedPreferences, so other components
 * can query it through the static is... helpers. Outcomes are announced by broadcasts carrying the
 * filename, status or playlist ID. A CANCEL intent is acted on in onStartCommand, which runs on
 * the main thread, so it can flag and stop work while onHandleIntent is still busy with an earlier
 * intent.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio237040_PlaylistManager extends IntentService {

    /**
     * Loader of the latest load or save. It is replaced by each call to loadPlaylist or
     * savePlaylist, and onStartCommand or onDestroy mark it CANCELLED from the main thread, hence
     * volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Expander of the latest EXPAND request; cancel() may be called on it from the main thread
     * while the worker thread is still expanding.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Last value passed to setStatus. The same value is mirrored in shared preferences, and
     * broadcasts read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand and never reset, so it stays true for the rest
     * of this service instance's life.
     */
    private volatile boolean cancelled;
    // Current playlist.
    private static Playlist currentPlaylist;



    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio237040_PlaylistManager() {
        super("Audio237040_PlaylistManager");
    }


    /**
     * Static, so other components see the playlist from the last successful LOAD or EXPAND, or
     * whatever setCurrentPlaylist stored; it is null until one of these happens.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Returns the playlist only when the load finished, did not fail and is no older than maxAge;
     * otherwise it returns null and leaves the reason in the status. A maxAge of zero or less
     * turns the age check off. Example: with maxAge 86400000, a file saved 90000000 ms ago gives
     * age > maxAge, so the status becomes STALE and null is returned; a file saved 3600000 ms ago
     * is FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist output = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so the age is measured from when loading began.
                long time = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A load that is cancelled leaves the status unchanged, normally LOADING; one that
                // fails without an exception gives ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // A negative age means the saved timestamp lies in the future
                    long age = time - playlistLoader.timestamp;
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        output = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return output;
    }


    /**
     * Reads the status stored by setStatus, so it works from any context even when no service
     * instance exists, and gives UNKNOWN when nothing is stored. The preference file name must
     * match the one used in setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus output = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio237040.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            output = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return output;
    }


    /**
     * Replaces the shared playlist that later EXPAND and SAVE requests start from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Writes the playlist through a loader that wraps it, then broadcasts PLAYLIST_SAVED with the
     * filename, or broadcasts ERROR with ERROR_SAVING on an IOException. A null playlist, or a
     * null or empty filename, fails at once with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set here as well as by the SAVE action because the EXPAND path calls this method
        // directly; while the status is SAVING, onDestroy leaves the loader running.
        setStatus(PlaylistStatus.SAVING);
        // Kept in the shared field so that a CANCEL intent or onDestroy can reach it.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction("com.talvalia.anna.All.fayrouz2018.Audio237040.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(i);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * The field is set first, then the name is persisted with commit(), which blocks until
     * written. Every caller runs on the worker thread, so the blocking write doesn't stall the UI.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio237040.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    /**
     * The STATUS extra comes from the status field, so callers must call setStatus before this.
     * The filename and playlist ID extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.talvalia.anna.All.fayrouz2018.Audio237040.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(i);
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // The stored status is read once, so both comparisons test the same value.
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * After an EXPAND that saves, the status moves from EXPANDED to SAVING, so this still reports
     * true during that save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // If playlist is not being saved at this time
        if (status != PlaylistStatus.SAVING) {
            // If the loader is still running, try to stop it
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Unlike the loader, a running or pending expander is cancelled whatever the status.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Runs on the worker thread, one intent at a time in arrival order, and dispatches on the
     * action string; a null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.talvalia.anna.All.fayrouz2018.Audio237040.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                // The maximum age defaults to 86400000 ms, one day, when the extra is absent.
                long maxAge = intent.getLongExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                // A missing or empty filename fails before any loader is created, so no later
                // cancel check applies.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // If a cancel request arrived, stop the current operation
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Because cancelled is never reset, any LOAD this instance handles after a
                        // CANCEL ends here, even when the playlist was read.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent i = new Intent();
                        i.setAction("com.talvalia.anna.All.fayrouz2018.Audio237040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is NOT_FOUND, STALE or ERROR_LOADING.
                        i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    } else if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction("com.talvalia.anna.All.fayrouz2018.Audio237040.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast is sent, so receivers
                        // can fetch it through getCurrentPlaylist.
                        setCurrentPlaylist(playlist);
                        i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    }
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237040.PlaylistManager.action.EXPAND".equals(action)) {
                // Stored first, so isExpanding reports true while the resources are being read.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist currentPlaylist = getCurrentPlaylist();
                boolean savePlaylist = false;
                String playlistId = null;
                String filename = null;
                if (currentPlaylist != null ) {
                    playlistId = currentPlaylist.id;
                    // Each of the four IDs must name a string-array resource. An absent extra
                    // gives 0, which getStringArray rejects with Resources.NotFoundException, and
                    // that exception is not caught here.
                    int filesArrayId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                    // Saving afterwards needs SAVE_AFTER_EXPANDING and a non-empty filename. A
                    // null filename passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    savePlaylist = (!"".equals(filename) && intent.getBooleanExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // If a cancel request arrived, stop and broadcast message
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } // Else, if the current playlist is not null, load its arrays and try to expand it
                    else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and title, and
                            // the four fields set below copy the rest of its metadata into the
                            // result.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null) {
                                String[] newFiles = resources.getStringArray(filesArrayId);
                                String[] newTitles = resources.getStringArray(titlesArrayId);
                                String[] newDescriptions = resources.getStringArray(descriptionsArrayId);
                                String[] newTrackTypes = resources.getStringArray(trackTypesArrayId);
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.category = currentPlaylist.category;
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.image = currentPlaylist.image;
                                playlist = playlistExpander.expand(newFiles, newTitles, newDescriptions, newTrackTypes).build();
                            }
                        }
                    }
                }
                // Outcomes are checked in order: no current playlist, expander cancelled (for
                // example by a CANCEL that arrived during expansion), no result, success.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Broadcast the expanded playlist's ID
                    Intent i = new Intent();
                    i.setAction("com.talvalia.anna.All.fayrouz2018.Audio237040.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Made current before the broadcast, as with LOAD. It is saved afterwards only
                    // when requested, so the file then holds the expanded playlist.
                    setCurrentPlaylist(playlist);
                    i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    sendBroadcast(i);
                    if (savePlaylist) {
                        savePlaylist(playlist, filename);
                    }
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237040.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename turns this into ERROR_SAVING with
                // an ERROR broadcast.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME"));
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237040.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }


    /**
     * Runs on the main thread when the intent arrives, before it is queued, so a CANCEL takes
     * effect while an earlier request is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (intent != null && "com.talvalia.anna.All.fayrouz2018.Audio237040.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                // Unlike onDestroy, this cancels the loader even while a save is running.
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is passed on and queued for onHandleIntent, where CANCEL
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
