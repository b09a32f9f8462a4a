/*
 * Runs playlist work on a background worker thread: loading a saved playlist file, expanding the
 * current playlist with tracks taken from string-array resources, and saving it back to a file.
 * onHandleIntent dispatches on the intent action. Each step records a PlaylistStatus in the status
 * field and, by name, in private SharedPreferences, so other components can poll it through the
 * static getStatus and is... helpers. Results go out as broadcasts with the default category, and
 * a loaded or expanded playlist is published in the static currentPlaylist before its broadcast.
 * Cancel intents are acted on in onStartCommand, which flags the active loader or expander while
 * work is in progress.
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
 * As an IntentService it handles queued intents one at a time on a single worker thread, so a
 * LOAD, EXPAND and SAVE sent together run in order and never overlap; onStartCommand and onDestroy
 * run on the main thread instead.
 */
public class Audio239073_PlaylistManager extends IntentService {

    /**
     * The current PlaylistStatus is stored under PREF_STATUS as its enum name in this private
     * preferences file.
     */
    static final String PREFS_NAME = "com.talvalia.anna.All.fayrouz2018.Audio239073.PlaylistManager";
    static final String PREF_STATUS = "STATUS";
    /**
     * Actions accepted by onHandleIntent; ACTION_CANCEL is also checked in onStartCommand.
     */
    static final String ACTION_CANCEL = "com.talvalia.anna.All.fayrouz2018.Audio239073.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND = "com.talvalia.anna.All.fayrouz2018.Audio239073.PlaylistManager.action.EXPAND";
    static final String ACTION_LOAD = "com.talvalia.anna.All.fayrouz2018.Audio239073.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.talvalia.anna.All.fayrouz2018.Audio239073.PlaylistManager.action.SAVE";
    /**
     * Actions of the outgoing broadcasts; each is sent with Intent.CATEGORY_DEFAULT added.
     */
    static final String BROADCAST_ERROR = "com.talvalia.anna.All.fayrouz2018.Audio239073.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.talvalia.anna.All.fayrouz2018.Audio239073.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio239073.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.talvalia.anna.All.fayrouz2018.Audio239073.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio239073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Keys of the extras read from incoming intents and written to outgoing broadcasts.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Read as a long by the LOAD branch; a value of zero or less turns off the age check in
     * loadFromFile.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Static, so the last loaded or expanded playlist outlives this service instance and is
     * reachable through getCurrentPlaylist from the rest of the process; the service replaces it
     * only on success.
     */
    private static Playlist currentPlaylist;

    public Audio239073_PlaylistManager() {
        super("Audio239073_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, read and change these
     * while onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status set by this instance; broadcastError and the not-loaded
     * broadcast read it, while the static helpers read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns null unless the file was read. The status is then STALE, NOT_FOUND or ERROR_LOADING,
     * or stays LOADING if the loader was cancelled.
     */
    private Playlist loadFromFile(final String filename,
                                  final long maxAgeMilliseconds) {
        Playlist result = null;

        // Stored in the field before load() so a cancel arriving on the main thread can mark this
        // loader as cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load(), so the age is measured from when the load began.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // The timestamp and playlist are read only once the loader has finished without
                // being cancelled or failing.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    if (maxAgeMilliseconds > 0) {
                        // Example: with a max age of 86,400,000 ms and a file stamped 90,000,000
                        // ms before now, the age exceeds the limit, so the status is STALE and
                        // null is returned; a stamp later than now gives a negative age and is
                        // also STALE.
                        long ageMilliseconds = now
                                - loader.timestamp;
                        if (ageMilliseconds < 0
                                || ageMilliseconds > maxAgeMilliseconds) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            result = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus of any instance of this
     * service; an absent key yields UNKNOWN.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String status = prefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                // A stored name matching no PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                result = PlaylistStatus.valueOf(status);
            }
        }

        return result;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader built around it; on success the status becomes
     * SAVED and a saved broadcast follows, on any failure ERROR_SAVING and an error broadcast.
     */
    private void saveToFile(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename skips straight to the error path, so the
        // error broadcast may carry no filename.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returns early so the error status and broadcast below are reached only on
                // failure.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, then persists the name with commit(), which writes synchronously on
     * the calling thread, so getStatus returns the new value once this returns.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, s.name());
                editor.commit();
            }
        }
    }

    /**
     * Announces a successful save; it carries only the filename, no status.
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        sendBroadcast(intent);
    }

    /**
     * Callers set the failing status first, because the status extra is taken from the field at
     * this point. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intent);
    }

    /**
     * These three checks read the persisted status, so they work from any component with a
     * context, whether or not the service is running.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone, so destroying the service does not mark the
        // save's loader as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    // Mark the loader as cancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // A running or pending expander is cancelled whatever the status.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default max age is one day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
                final long maxAgeMilliseconds = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadFromFile(filename, maxAgeMilliseconds);
                    // The load counts as cancelled if the cancel flag was raised or the loader or
                    // expander reports cancellation; in that case CANCELLED_LOADING is reported
                    // instead of the result.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);

                                broadcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);

                                // The playlist is published before the broadcast, so receivers
                                // calling getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // A null result without cancellation: the status extra tells why, as
                            // STALE, NOT_FOUND or ERROR_LOADING set by loadFromFile.
                            final Intent broadcastIntent = new Intent();

                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_NOT_LOADED);

                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename fails at once without touching the file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the shared playlist, so a setCurrentPlaylist call from another
                // thread cannot change the source mid-expansion.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    final String originalPlaylistId = originalPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing, and getStringArray
                    // then throws Resources.NotFoundException.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent
                            .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving regardless of the extra; a null filename
                    // does not, and saveToFile then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the original's id and title, plus the
                            // description, image, author and category copied below; its tracks
                            // come from the four resource arrays.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                    originalPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources
                                        .getStringArray(filesId);
                                final String[] titles = resources
                                        .getStringArray(titlesId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsId);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypesId);
                                expander.description = originalPlaylist.description;
                                expander.image = originalPlaylist.image;
                                expander.author = originalPlaylist.author;
                                expander.category = originalPlaylist.category;
                                playlist = expander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the null result, so a cancelled expansion is
                    // reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();

                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);

                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the shared playlist before broadcasting, as the LOAD branch
                            // does.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);

                            sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error, and the
                        // status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            saveToFile(playlist, filename);
                        }
                    }
                } else {
                    // With no current playlist to expand, the error broadcast carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if there is none, saveToFile reports
                // ERROR_SAVING.
                saveToFile(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // This is handled by onStartCommand.
            }
        }

        return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // The LOAD branch checks this flag after loading, and the EXPAND branch checks it
                // before it starts expanding.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop; onDestroy then also cancels a running or pending
                // expander.
                stopSelf();
            }
        }

        // The base call still queues the intent, a cancel included, for onHandleIntent and returns
        // its restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

}
