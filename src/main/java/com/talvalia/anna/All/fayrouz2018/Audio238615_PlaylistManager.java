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
 * IntentService handles queued intents one at a time on a single worker thread. The status is kept
 * both in a field and in shared preferences, so other components can read it through getStatus
 * without binding to the service.
 */
public class Audio238615_PlaylistManager
        extends IntentService {

    // Constants

    /**
     * Action to load a selected playlist from private internal storage
     */
    public static final String ACTION_LOAD = "com.talvalia.anna.All.fayrouz2018.Audio238615.PlaylistManager.action.LOAD";
    /**
     * Action to create a copy of the current playlist, expand playlist entries with
     * placeholders to actual track info and optionally save it to private internal storage
     */
    public static final String ACTION_EXPAND = "com.talvalia.anna.All.fayrouz2018.Audio238615.PlaylistManager.action.EXPAND";
    /**
     * Action to save the current playlist to private internal storage
     */
    public static final String ACTION_SAVE = "com.talvalia.anna.All.fayrouz2018.Audio238615.PlaylistManager.action.SAVE";
    /**
     * Action to cancel the current task
     */
    public static final String ACTION_CANCEL = "com.talvalia.anna.All.fayrouz2018.Audio238615.PlaylistManager.action.CANCEL";

    // Broadcast actions (parameters)

    /**
     * Broadcast action for the intent to announce that a playlist has been
     * loaded into the current playlist
     * Parameters: FILENAME
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio238615.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast action for the intent to announce that a playlist could not be
     * loaded
     * Parameters: STATUS, FILENAME
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio238615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast action for the intent to announce that a playlist
     * has been saved to private internal storage
     * Parameter: FILENAME
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.talvalia.anna.All.fayrouz2018.Audio238615.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast action to announce that a playlist has been expanded
     * (ACTION_EXPAND)
     * Parameter: PLAYLIST_ID
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.talvalia.anna.All.fayrouz2018.Audio238615.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast action to announce that an error has been encountered
     * Parameters: STATUS, FILENAME, PLAYLIST_ID
     */
    public static final String BROADCAST_ERROR = "com.talvalia.anna.All.fayrouz2018.Audio238615.PlaylistManager.broadcast.ERROR";

    /**
     * Intent extra parameter with name of the file that is read (ACTION_LOAD)
     * or written (ACTION_SAVE, ACTION_EXPAND when auto-saving)
     */
    public static final String EXTRA_FILENAME = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME";
    /**
     * Intent extra parameter in BROADCAST_ERROR and BROADCAST_PLAYLIST_EXPANDED
     * with the ID of the playlist
     */
    public static final String EXTRA_PLAYLIST_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Intent extra parameter with resource IDs for files in ACTION_EXPAND
     */
    public static final String EXTRA_FILES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Intent extra parameter with resource IDs for track names in ACTION_EXPAND
     */
    public static final String EXTRA_TITLES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Intent extra parameter with resource IDs for description in ACTION_EXPAND
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Intent extra parameter with resource IDs for track types in ACTION_EXPAND
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Intent extra parameter in ACTION_EXPAND to directly save the result (optional)
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Intent extra parameter in ACTION_LOAD with the maximum age in milliseconds that a playlist can have
     * for it to be loaded (defaults to 24 hours)
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Intent extra parameter with the status of the task (part of broadcast parameters)
     */
    public static final String EXTRA_STATUS = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS";

    /**
     * Name of the shared preferences holding the status
     */
    private static final String SHARED_PREFERENCES_NAME = "com.talvalia.anna.All.fayrouz2018.Audio238615.PlaylistManager";
    /**
     * Preference key of the status
     */
    private static final String PREF_STATUS = "STATUS";
    /**
     * Default maximum age of a playlist to load (24 hours)
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    // Variables

    /**
     * Worker for LOAD and SAVE operations
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Worker for EXPAND operation
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Status of the last playlist task
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Current playlist being handled
     */
    private static Playlist currentPlaylist;
    /**
     * If service is requested to stop by intent request
     */
    private volatile boolean cancelled;

    // Constructor

    public Audio238615_PlaylistManager() {
        // The name given to super names the worker thread.
        super("Audio238615_PlaylistManager");
    }

    // Static access

    /**
     * Returns current playlist
     *
     * @return current playlist (can be null)
     */
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives the service instance; it is written from the worker
        // thread when a load or expand succeeds.
        return currentPlaylist;
    }

    /**
     * Sets current playlist
     *
     * @param playlist Current playlist (can be null)
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Status of background task used to load, expand or save a playlist
     *
     * @param contextProvider Context-related component
     * @return Current status, never null
     */
    static PlaylistStatus getStatus(ContextWrapper contextProvider) {
        // UNKNOWN is returned when no status has been stored yet. The stored string must be a
        // PlaylistStatus constant name, as updateStatus writes it; valueOf throws on any other
        // string.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Get status from preferences
        SharedPreferences preferences = contextProvider.getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(
                    preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * @param contextProvider Context-related component
     * @return If a playlist is being expanded at the moment
     */
    static boolean isExpanding(ContextWrapper contextProvider) {
        return getStatus(contextProvider) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param contextProvider Context-related component
     * @return If a playlist is being loaded or expanded at the moment
     */
    static boolean isLoading(ContextWrapper contextProvider) {
        PlaylistStatus status = getStatus(contextProvider);

        // EXPANDING counts as loading because the expanded result replaces the current playlist.
        return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
    }

    /**
     * @param contextProvider Context-related component
     * @return If a playlist is being saved or expanded at the moment
     */
    static boolean isSaving(ContextWrapper contextProvider) {
        PlaylistStatus status = getStatus(contextProvider);

        // EXPANDING counts as saving because it may save the result when
        // EXTRA_SAVE_AFTER_EXPANDING is set.
        return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
    }

    // Lifecycle

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A loader that is saving is left running so the file is completely written. The expander is
     * always cancelled.
     */
    @Override
    public void onDestroy() {
        // If current playlistStore is still running or pending, cancel it
        // Won't be triggered when saving to allow task to finish
        if (status != PlaylistStatus.SAVING) {
            // Copy the volatile field once so the null check and the cancel act on the same
            // loader.
            Playlist.PlaylistLoader loader = playlistStore;

            if (loader!=null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // If playlistExpander is still running or pending, cancel it
        Playlist.PlaylistExpander pe = playlistExpander;
        if (pe!=null && (pe.isRunning() || pe.isPending())) {
            pe.cancel();
        }

        super.onDestroy();
    }

    /**
     * Loads a playlist from private internal storage, creates an
     * expanded new version from a predefined set of resources or saves it
     * IMPORTANT: THIS METHOD IS RUNNING ON ITS OWN THREAD!!!
     *
     * @param intent Action, additional details
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent != null) {
            final String action = intent.getAction();

            /* LOAD: load playlist from internal storage
             When successfully loaded it will be notified to the calling activity
             by means of a broadcast message */
            if (ACTION_LOAD.equals(action)) {
                // Status is stored before any work, so isLoading reports true for the whole load.
                updateStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours (24 * 60 * 60 * 1000 = 86400000 ms). Zero or less turns the
                // age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;

                // A null or empty filename goes straight to ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);

                    // If cancelled, not issue intent for actual loading
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // The current playlist is replaced before the broadcast is sent,
                                // so receivers that call getCurrentPlaylist see the loaded one.
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Make new playlist the current playlist
                                setCurrentPlaylist(playlist);
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            // STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Include status and filename
                            loadedIntent.putExtra(EXTRA_STATUS, status.name());
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loadedIntent);
                        }
                    }
                } else { // Can't handle calls without filename
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            /* EXPAND: create expanded version of current playlist, which is used
             * to access actual tracks */
            else if (ACTION_EXPAND.equals(action)) {
                // While EXPANDING, isLoading and isSaving both report true.
                updateStatus(PlaylistStatus.EXPANDING);

                final Playlist original = getCurrentPlaylist();

                if (original != null) {
                    // Add playlist, resources and save options as parameters
                    String playlistId = original.id;
                    // All four resource IDs are expected from the caller; absent extras read as 0.
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename. A null filename passes this
                    // check, but savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    Playlist expanded = null;

                    // If cancelled, leave the expanded playlist null
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // A new expander is made for each request and kept in the field so
                            // onStartCommand and onDestroy can cancel it from the main thread.
                            playlistExpander = new Playlist.PlaylistExpander(original.id, original.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesRes);
                                String[] titles = res.getStringArray(titlesRes);
                                String[] descriptions = res.getStringArray(descriptionsRes);
                                String[] trackTypes = res.getStringArray(trackTypesRes);

                                // Include Description, Author, Category and Image
                                Playlist.PlaylistExpander expander = playlistExpander;
                                // Carry the original's description, author, category and image into the
                                // expanded playlist.
                                expander.description = original.description;
                                expander.author = original.author;
                                expander.category = original.category;
                                expander.image = original.image;

                                // Expansion runs synchronously on this worker thread.
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand, so a cancel that arrives during expansion wins even
                    // when a result was built. The result is then dropped, and the current
                    // playlist is left unchanged.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Make expanded playlist the current playlist
                            setCurrentPlaylist(expanded);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(loadedIntent);
                        }

                        // The save comes after the EXPANDED broadcast, so receivers get EXPANDED
                        // before SAVED or ERROR. Status then moves from EXPANDED to SAVING.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        // Reached when no Resources were available or expand built nothing.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else { // No current playlist to expand
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            /* SAVE: save playlist to private internal storage
             when successfully saved it will be notified to the
             caller by means of a broadcast notification */
            else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current when this intent is handled. If none is
                // current, the result is ERROR_SAVING.
                savePlaylist(Audio238615_PlaylistManager.getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) { // Ignore message
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel reaches the running
     * task at once instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel running tasks
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Never reset, so any later LOAD or EXPAND handled by this same instance reports
                // cancellation.
                cancelled = true;
                Playlist.PlaylistLoader loader = playlistStore;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                Playlist.PlaylistExpander expander = playlistExpander;
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which also cancels any expander still pending.
                stopSelf();
            }
        }

        // The cancel intent is also queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    // Private methods

    /**
     * Attempt to load playlist from internal storage
     *
     * @param filename Playlist to load
     * @param maxAge   Maximum age in milliseconds (optional, it can be 0 or less)
     * @return Loaded Playlist, or null if not available or outdated
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Kept in the field so a cancel from the main thread can reach it.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            // Attempt to load playlist
            try {
                // Time is taken before loading, so the time spent loading does not count toward
                // the age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled loader returns null and leaves the status as LOADING; a failed one
                // reports ERROR_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Check that playlist has not expired (only when maxAge is positive)
                    long age = now - playlistStore.timestamp;
                    // With maxAge 86400000, a file saved 2 hours ago has age 7200000 and is
                    // loaded. A savedAt later than now gives a negative age and counts as STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = playlistStore.getPlaylist(this);

                        updateStatus(PlaylistStatus.FRESH);
                    } else {
                        // Outdated playlist
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // No saved playlist with that name
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Save playlist to internal storage so it can be retrieved later
     *
     * @param playlist Playlist to save
     * @param filename Name to assign to the file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, ends in ERROR_SAVING plus an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Mark as saving
            updateStatus(PlaylistStatus.SAVING);

            // Replacing playlistStore while status is SAVING is what makes onDestroy leave this
            // save alone.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            } else {
                try {
                    playlistStore.save(this, filename);

                    updateStatus(PlaylistStatus.SAVED);

                    // After saving, notify caller so it can decide what to do next
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);

                    sendBroadcast(savedIntent);

                    // Return here so the error path below only runs on invalid input or
                    // IOException.
                    return;
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }

        // Reached on invalid arguments or IOException.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Update current status and persist it in the preferences
     *
     * @param value New value
     */
    private void updateStatus(PlaylistStatus value) {
        // The field feeds the broadcasts; the preference feeds getStatus in other components.
        status = value;

        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, value.name());
                // commit writes synchronously, so the new status is visible to getStatus as soon
                // as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast that an error has occurred, including:
     * - status as an intent extra
     * - filename when it relates to a file
     * - playlist ID when it relates to a playlist being processed
     *
     * @param filename   Optional, for errors related to I/O operations
     * @param playlistId Optional
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Always include status as reference
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intent);
    }

}
