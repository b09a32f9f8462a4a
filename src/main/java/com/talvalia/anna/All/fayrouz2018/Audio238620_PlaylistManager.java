/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread and
 * reports each outcome through broadcasts. onHandleIntent dispatches on the action: LOAD reads a
 * file through Playlist.PlaylistLoader and checks its age, EXPAND builds a new playlist from four
 * string-array resources through Playlist.PlaylistExpander and may then save it, and SAVE writes
 * the held playlist. The loaded or expanded result goes into the static currentPlaylist, which
 * EXPAND and SAVE read, so a playlist must be held from a load, an expansion or setCurrentPlaylist
 * before either does useful work. Each status change is written to shared preferences by setStatus
 * before the matching broadcast, so the static helpers can query status from any context. A CANCEL
 * request is acted on in onStartCommand, outside the queue, so it can reach work already in
 * progress.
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
 * Provides access to playlist data as a service that runs off UI thread and reports back
 * with broadcasts.
 */
public class Audio238620_PlaylistManager extends IntentService {
    /**
     * Request actions; onHandleIntent handles LOAD, EXPAND and SAVE, while CANCEL takes effect in
     * onStartCommand.
     */
    static final String ACTION_LOAD_PLAYLIST =
            "com.talvalia.anna.All.fayrouz2018.Audio238620.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST =
            "com.talvalia.anna.All.fayrouz2018.Audio238620.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST =
            "com.talvalia.anna.All.fayrouz2018.Audio238620.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL_PLAYLIST =
            "com.talvalia.anna.All.fayrouz2018.Audio238620.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent back with CATEGORY_DEFAULT: SAVED and LOADED carry the filename,
     * EXPANDED the playlist id, NOT_LOADED the status and filename, and ERROR the status plus
     * whichever of filename and id is known.
     */
    static final String ACTION_BROADCAST_PLAYLIST_ERROR =
            "com.talvalia.anna.All.fayrouz2018.Audio238620.PlaylistManager.broadcast.ERROR";
    static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            "com.talvalia.anna.All.fayrouz2018.Audio238620.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            "com.talvalia.anna.All.fayrouz2018.Audio238620.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            "com.talvalia.anna.All.fayrouz2018.Audio238620.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Default maximum age of a loaded playlist before it is treated as stale.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            "com.talvalia.anna.All.fayrouz2018.Audio238620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Carries PlaylistStatus.name(), so receivers can turn it back into the enum with valueOf.
     */
    static final String EXTRA_PLAYLISTMANAGER_STATUS =
            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS";
    /**
     * If set to true, a playlist will be saved after it has been expanded.
     */
    static final String EXTRA_PLAYLISTMANAGER_SAVE_AFTER_EXPANDING =
            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLISTMANAGER_FILENAME =
            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME";
    /**
     * Maximum age, in milliseconds, of a playlist file that is still used.
     */
    static final String EXTRA_PLAYLISTMANAGER_MAX_AGE_MILLISECS =
            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of the string arrays EXPAND reads; each must name a string array, since a
     * missing extra defaults to 0 and is passed to getStringArray as it is.
     */
    static final String EXTRA_PLAYLISTMANAGER_DESCRIPTIONS_RES_ID =
            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_PLAYLISTMANAGER_TITLES_RES_ID =
            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_PLAYLISTMANAGER_TRACK_TYPES_RES_ID =
            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLISTMANAGER_FILES_RES_ID =
            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Set on EXPANDED broadcasts and on ERROR broadcasts from expansion when a playlist was held.
     */
    static final String EXTRA_PLAYLISTMANAGER_PLAYLIST_ID =
            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so the held playlist outlives each service instance, which IntentService stops once
     * its queue drains, and is shared by every instance in the process.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the value last passed to setStatus; volatile because the worker thread writes it and
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each request and kept in fields so onStartCommand and onDestroy can cancel the
     * active loader or expander from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by a CANCEL request and not cleared in this instance, so every later LOAD, and every
     * later EXPAND with a held playlist, handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Audio238620_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Audio238620_PlaylistManager");
    }

    /**
     * @return The playlist currently held, or null if no playlist loaded
     */
    static Playlist currentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param filename     Name of the playlist file
     * @param maxAgeMillis If positive and the playlist file is older than this,
     *                     the playlist is treated as stale and not returned.
     * @return The playlist, or null if it could not be loaded or is stale
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // now is taken before the read, so the time spent reading does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled read returns null and leaves the status unchanged, normally
                // LOADING. A failed read returns null with ERROR_LOADING.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed()) return playlist;

                // Example: with the default of 86,400,000 ms (one day), a file stamped 25 hours
                // before now gives age 90,000,000 and is STALE; a timestamp in the future gives a
                // negative age and is also STALE; a maxAgeMillis of 0 or less skips the check.
                long age = now - loader.timestamp;
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // The playlist is only built once the file is known to be fresh enough.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException fileNotFound) {
                // A missing file gets its own status, which the NOT_LOADED broadcast passes on
                // instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the stored status rather than the instance field, so it works from any component and
     * after the service has stopped; with nothing stored it returns UNKNOWN, and a stored name
     * that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if ((null != prefs) && (prefs.contains(SHARED_PREFERENCES_STATUS)))
            status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename or an IOException all end as ERROR_SAVING with an
     * error broadcast carrying the filename; only a completed save sets SAVED and sends the SAVED
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((null != playlist) && (null != filename) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_PLAYLISTMANAGER_FILENAME, filename);
                this.sendBroadcast(broadcastIntent);

                // Returning here keeps the success path from falling through to the error status
                // and broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Call this before sending any broadcast. broadcastError copies this.status, and receivers may
     * call getStatus. commit() writes synchronously, so the new value is visible when this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPreferences = this.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (null != editor) {
                editor.putString(SHARED_PREFERENCES_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Copies the current status, so callers set the matching error status first; filename and id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PLAYLISTMANAGER_STATUS, status.name());
        if (null != filename)
            broadcastIntent.putExtra(EXTRA_PLAYLISTMANAGER_FILENAME, filename);
        if (null != playlistId)
            broadcastIntent.putExtra(EXTRA_PLAYLISTMANAGER_PLAYLIST_ID, playlistId);
        this.sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read the stored status, so they report the last status set, which stays in
     * place after the service instance that set it has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return PlaylistStatus.EXPANDING == status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is under way, so
        // destruction doesn't interrupt a save; an active expander is cancelled whatever the
        // status.
        if ((PlaylistStatus.SAVING != status) &&
                ((null != loader) && ((loader.isRunning()) || (loader.isPending())))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((null != expander) && ((expander.isRunning()) || (expander.isPending()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before the read so isLoadingOrExpanding reports true while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PLAYLISTMANAGER_FILENAME);
                // Without the extra, playlists older than DEFAULT_MAX_AGE_MILLISECS (one day)
                // count as stale; callers pass 0 or less to accept any age.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_PLAYLISTMANAGER_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_AGE_MILLISECS);

                if ((null != filename) && (!"".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a cancelled read, which
                    // returns null, reports CANCELLED_LOADING rather than NOT_LOADED; the expander
                    // test also catches a CANCEL that reached an expander left from an earlier
                    // request.
                    if ((cancelled) || ((null != loader) && loader.isCancelled()) ||
                            ((null != expander) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        // Broadcast
                        if (null != playlist) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so receivers can fetch it through
                            // currentPlaylist().
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLISTMANAGER_FILENAME, filename);
                            this.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_PLAYLISTMANAGER_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_PLAYLISTMANAGER_FILENAME, filename);
                        this.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename fails at once without opening any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the held playlist; with none held the request ends as
                // ERROR_EXPANDING with neither filename nor id.
                final Playlist playlist = currentPlaylist;
                final String playlistId;
                Playlist expandedPlaylist = null;
                boolean saveAfterExpanding = false;
                if (null != playlist) {
                    playlistId = playlist.id;
                    final Resources res = getResources();
                    final int titlesResId = intent.getIntExtra(EXTRA_PLAYLISTMANAGER_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLISTMANAGER_DESCRIPTIONS_RES_ID, 0);
                    final int filesResId = intent.getIntExtra(EXTRA_PLAYLISTMANAGER_FILES_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLISTMANAGER_TRACK_TYPES_RES_ID, 0);
                    // Saving after expansion needs a non-empty filename: an empty one turns saving
                    // off below, and a null one reaches savePlaylist, which reports ERROR_SAVING.
                    final String filename = intent.getStringExtra(EXTRA_PLAYLISTMANAGER_FILENAME);
                    /* Do not save unnamed files */
                    if (("".equals(filename)))
                        saveAfterExpanding = false;
                    else
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_PLAYLISTMANAGER_SAVE_AFTER_EXPANDING, false);
                    // Cancel ahead if the user has already asked to Cancel
                    if (cancelled) {
                        // A CANCEL received before this request began stops it before any
                        // resources are read.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if ((null != playlist) && (null != res)) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (null != expander) {
                            final String[] titles, descriptions, files, trackTypes;
                            // The arrays are read by id and handed to expand in the order files,
                            // titles, descriptions, trackTypes.
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            files = res.getStringArray(filesResId);
                            trackTypes = res.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the source playlist's author, category,
                            // description and image.
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.description = playlist.description;
                            expander.image = playlist.image;
                            expandedPlaylist = expander.expand(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                    // A cancelled expander is checked before a null result, so a CANCEL during
                    // expansion reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if ((null != expander) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null == expandedPlaylist) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // EXPANDED is stored and broadcast before the optional save, so receivers
                        // learn of the new playlist before SAVING and then SAVED or ERROR_SAVING
                        // follow.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Broadcast
                        if (null != expandedPlaylist) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source one as the held playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLISTMANAGER_PLAYLIST_ID, expandedPlaylist.id);
                            this.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again and reports ERROR_SAVING if no playlist is held
                // or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_PLAYLISTMANAGER_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            if (ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
                cancelled = true;
                if (null != loader)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (null != expander)
                    expander.cancel();
                // stopSelf() without a start id stops the service even with intents still queued,
                // and onDestroy then cancels any loader or expander still active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * setStatus and getStatus share this preference file, so status can be read without binding
     * to the service.
     */
    public static final String SHARED_PREFERENCES_NAME =
            "com.talvalia.anna.All.fayrouz2018.Audio238620.PlaylistManager";
    /**
     * Key under which setStatus stores PlaylistStatus.name() in the shared preference file.
     */
    static final String SHARED_PREFERENCES_STATUS = "STATUS";
}
