package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * UI playlist management operations:
 * - playlist loading
 * - playlist expanding (initializing)
 * - playlist saving
 */
public class Audio239080_PlaylistManager  extends IntentService {
    // Singleton reference to current playlist
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand() and onDestroy() write these on the main thread while
     * onHandleIntent() reads them on the IntentService worker thread.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Constructor. Required by Android framework.
     */
    public Audio239080_PlaylistManager() {
        // The name is given to the IntentService worker thread that runs onHandleIntent().
        super("Audio239080_PlaylistManager");
    }

    /**
     * Load playlist. Returns null if the playlist cannot be fetched
     * from a local file or if the saved playlist is too old.
     *
     * @param   filename            Name of the saved playlist file; required
     * @param   maxAgeMillisecs     Maximum age of saved playlist to be considered "fresh"; 0 or less for no limit
     * @return                      Loaded playlist; null if not loaded successfully
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // Taken before the load, so the age is measured from when loading started.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if ( ! store.isCancelled() && ! store.hasFailed()) {
                    long age = now - store.timestamp;
                    // Negative age (file time in the future) is also stale. Example with the
                    // default 86,400,000 ms: a file saved 25 hours ago has age 90,000,000, so it
                    // is STALE and null is returned.
                    if (maxAgeMillisecs > 0 && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Reached when maxAgeMillisecs is 0 or less, or when the age is within
                        // range.
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // No saved file
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Get the most recent update status.
     *
     * @param   context     For {@link SharedPreferences}
     * @return              Always returns a non-null object
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must use the same preferences name and key as setStatus().
        SharedPreferences preferences = context.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio239080.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // The stored name must match a PlaylistStatus constant, or valueOf() throws.
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    /**
     * Get the current playlist.
     *
     * @return  Null if the playlist has not been initialized
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Initialize the current playlist.
     *
     * @param playlist        New current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Is something currently expanding a newly created playlist?
     *
     * @return  True if currently expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, which holds the last value written by any run of the
        // service.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is something currently loading a previously saved playlist or expanding
     * a newly created playlist?
     *
     * @return  True if currently loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is something currently saving a playlist or expanding a newly
     * created playlist?
     *
     * @return  True if currently saving or expanding a playlist
     */
     static boolean isSavingOrExpanding(ContextWrapper context) {
         PlaylistStatus status = getStatus(context);
         return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Called by the Android framework when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called by the Android framework when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // Cancel operations that are unimportant to finish
        if (status != PlaylistStatus.SAVING) {
            // A save in progress is left running so the file write can complete.
            if (store != null && (store.isRunning() || store.isPending())) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, including during a save.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle intent to start service requests:
     * - load playlist from a previously saved file
     * - expand/initialize a newly created playlist
     * - save the current playlist
     *
     * @param   intent      If null, nothing is done
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Operations run one at a time in arrival order on the worker thread. CANCEL never
            // waits in this queue because onStartCommand() acts on it first.
            if ("com.talvalia.anna.All.fayrouz2018.Audio239080.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // A saved playlist older than this many millisecs is treated as stale
                String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                // Default is 24 hours (24 * 60 * 60 * 1000 = 86,400,000 ms).
                long maxAgeInMs = intent.getLongExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L*60L*60L*1000L);

                // Try to load the playlist from local device storage
                Playlist playlist = null;
                // A null or empty filename fails with ERROR_LOADING before storage is touched.
                if (filename != null && ! "".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeInMs);

                    // Broadcast the result unless cancelled
                    boolean isStoreCancelled = (store != null && store.isCancelled());
                    boolean isExpanderCancelled = (expander != null && expander.isCancelled());
                    // Any of these flags gives CANCELLED_LOADING, even when a playlist was read,
                    // and currentPlaylist is then left unchanged.
                    if (cancelled || isStoreCancelled || isExpanderCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent sendIntent = new Intent();
                                sendIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio239080.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Initialize the current playlist singleton
                                currentPlaylist = playlist;

                                // Announce the loaded playlist
                                sendIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
                                // Sent after currentPlaylist is replaced, so a receiver calling
                                // getCurrentPlaylist() sees the new playlist.
                                sendBroadcast(sendIntent);
                            }
                        } else {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio239080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist() left, such as STALE or NOT_FOUND,
                            // so receivers can tell why nothing was loaded.
                            sendIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());
                            sendIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(sendIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio239080.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Set expander data to use for initializing the playlist
                Playlist _playlist = currentPlaylist;
                if (_playlist != null) {
                    // Captured before expansion so the error broadcasts name the source playlist.
                    String playlistId = _playlist.id;
                    // All four resource IDs default to 0. getStringArray() needs a valid ID, so
                    // callers must supply each one.
                    int filesResId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename still reads the flag,
                    // and savePlaylist() then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            ? intent.getBooleanExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
                            : false;

                    // Read the current playlist and create the new expanded one
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, _playlist.id);
                        return;
                    } else {
                        if (_playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Start the playlist expander task
                                expander = new Playlist.PlaylistExpander(_playlist.id, _playlist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.description = _playlist.description;
                                    expander.image = _playlist.image;
                                    expander.title = _playlist.title;
                                    expander.category = _playlist.category;

                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Report cancellation, success or error
                    if (expander != null  && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio239080.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Initialize the current playlist singleton
                            currentPlaylist = playlist;

                            // Announce the expanded playlist
                            sendIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            // Sent after currentPlaylist is replaced, so receivers see the
                            // expanded playlist.
                            sendBroadcast(sendIntent);
                        }

                        // Save the expanded playlist if requested
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast. The status then moves on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio239080.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                // A null currentPlaylist or filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio239080.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Called by the Android framework for each start request.
     *
     * @param   intent      Set to the cancel action to cancel running operations
     * @param   flags       Passed on to the superclass
     * @param   startId     Passed on to the superclass
     * @return              Result of the superclass method
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent() may be busy on the worker thread,
        // which lets a running operation see the cancel.
        if (intent != null && "com.talvalia.anna.All.fayrouz2018.Audio239080.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Set flag so that the load and expand operations can report the cancellation
            cancelled = true;

            // Cancel store and expander tasks
            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Stops the service. onDestroy() then cancels unfinished work other than a save.
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued, where onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Save a playlist to the specified file and broadcast the result.
     * On failure, the status is set to ERROR_SAVING and an error is broadcast.
     *
     * @param   playlist    Can be null (in which case error status is broadcast)
     * @param   filename    Can be null (in which case error status is broadcast)
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null playlist, null filename or empty filename all fall through to the error path below.
        if (playlist == null || filename == null || "".equals(filename)) {
            // Error saving
        } else {
            // Set before writing so onDestroy() does not cancel the store mid-write.
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio239080.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(sendIntent);
                    // Success returns here. Every other path reaches the ERROR_SAVING broadcast.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Error saving
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set the status of an update operation (load, expand, save).
     *
     * @param   status  Update status
     */
    private void setStatus(PlaylistStatus status) {
        // Also persisted so other components can query the status through getStatus() without a
        // reference to this service.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio239080.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() rather than apply() so a getStatus() call made right after sees the new
                // value.
                editor.commit();             // synchronous write
            }
        }
    }

    /**
     * Broadcast the current status as an error.
     *
     * @param   filename        Optional filename
     * @param   playlistId      Optional playlist ID
     */
    private void broadcastError(String filename, String playlistId) {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio239080.PlaylistManager.broadcast.ERROR");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call setStatus() before this.
        sendIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            sendIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            sendIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(sendIntent);
    }
}
