/*
 * Runs playlist load, expand and save requests as an IntentService, handling one intent at a time
 * on its worker thread, and reports each outcome as a broadcast carrying the filename, playlist id
 * or status. Loading reads a stored playlist through a PlaylistLoader and accepts it only if its
 * timestamp is within the allowed age. Expanding builds a new playlist from the current one plus
 * four string-array resources, and can save it afterwards. The result of a successful load or
 * expand becomes the static current playlist, which saving and later expansions read. Every status
 * change is also written to private SharedPreferences for the static status checks.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, saves, and expands playlists.
 */
public class Audio239058_PlaylistManager extends IntentService {
    /**
     * Name of the private SharedPreferences file that holds the persisted status; getStatus and
     * setStatus must both use this name or readers will never see what the service wrote.
     */
    public static final String PLAYLIST_SHARED_PREFS_KEY = "com.talvalia.anna.All.fayrouz2018.Audio239058.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";
    public static final String ACTION_LOAD = "com.talvalia.anna.All.fayrouz2018.Audio239058.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.talvalia.anna.All.fayrouz2018.Audio239058.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.talvalia.anna.All.fayrouz2018.Audio239058.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.talvalia.anna.All.fayrouz2018.Audio239058.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio239058.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio239058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.talvalia.anna.All.fayrouz2018.Audio239058.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.talvalia.anna.All.fayrouz2018.Audio239058.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.talvalia.anna.All.fayrouz2018.Audio239058.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS";
    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a load intent carries no max-age
     * extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
    /**
     * Static, so it is shared by every instance and outlives the service itself; LOAD and EXPAND
     * replace it only on success, while SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status this instance set; volatile because onHandleIntent writes
     * it on the worker thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Holds the loader of the most recent load or save, replaced for each operation, so cancel and
     * onDestroy act on whichever loader is current.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL in onStartCommand and never cleared, so once set, every later load
     * or expand on this instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audio239058_PlaylistManager() {
        super("Audio239058_PlaylistManager");
        // Starts as UNKNOWN only in memory; the persisted preference keeps whatever a previous
        // instance wrote until setStatus first runs.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Reads the persisted status, not an instance field, so any component with a context can ask
     * without holding the service; with no stored value it returns UNKNOWN, and valueOf throws if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status =PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = null;

        prefs = context.getSharedPreferences(Audio239058_PlaylistManager.PLAYLIST_SHARED_PREFS_KEY, MODE_PRIVATE);

        if (prefs != null && prefs.contains(Audio239058_PlaylistManager.STATUS_PREF_KEY))
        {
            String statusName = prefs.getString(Audio239058_PlaylistManager.STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The SAVING check guards only the loader, so a running save is left to finish its file
        // write while a pending or running load is cancelled by setting its state directly; the
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
            if (storage != null && (storage.isPending() || storage.isRunning()))
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio239058_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null)
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        // A cancel intent is still handed to super here, so it is also queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags,  startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean saveAfterExpand = false;
        Playlist expandedPlaylist = null;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio239058_PlaylistManager.EXTRA_FILENAME);
                // Without the extra the one-day default applies; a value of zero or less makes
                // loadPlaylist skip the age check entirely.
                final long maxAgeMillisecs = intent.getLongExtra(Audio239058_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio239058_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    expandedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is tested before the result because a cancelled loader returns
                    // null and leaves the status at LOADING, which would otherwise be reported as
                    // not loaded.
                    if (cancelled || (storage != null && storage.isCancelled()) ||
                      (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (expandedPlaylist != null) {
                        if (expandedPlaylist != null) {
                            Intent completionBroadcastIntent = null;

                            completionBroadcastIntent = new Intent();

                            completionBroadcastIntent.setAction(Audio239058_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            completionBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast is sent, so
                            // receivers can fetch it through getCurrentPlaylist when they handle
                            // it.
                            Audio239058_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            completionBroadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(completionBroadcastIntent);
                        }
                    } else {
                        Intent completionBroadcastIntent = null;

                        completionBroadcastIntent = new Intent();

                        completionBroadcastIntent.setAction(Audio239058_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        completionBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here says why nothing was returned: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        completionBroadcastIntent.putExtra(Audio239058_PlaylistManager.EXTRA_STATUS, status.name());
                        completionBroadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        sendBroadcast(completionBroadcastIntent);
                    }
                } else {
                    // A null or empty filename is reported as a load error without creating a
                    // loader or touching storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Audio239058_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio239058_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // The id is taken up front so the error broadcasts below can still name the
                    // playlist when expansion yields nothing.
                    final String playlistId = playlist.id;
                    Resources resources = null;
                    int filesResId = intent.getIntExtra(Audio239058_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio239058_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(Audio239058_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audio239058_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Audio239058_PlaylistManager.EXTRA_FILENAME);

                    // A null filename passes this empty-string test; savePlaylist then rejects it
                    // and reports ERROR_SAVING after the expanded broadcast.
                    saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(Audio239058_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // Kept in the field rather than only locally so that ACTION_CANCEL and
                            // onDestroy can reach and cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                Playlist.PlaylistExpander tmpExpander = expander;
                                String[] files = null;
                                String[] titles = null;
                                String[] descs = null;
                                String[] trackTypes = null;

                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descs = resources.getStringArray(descsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                tmpExpander.description = playlist.description;
                                tmpExpander.category = playlist.category;
                                tmpExpander.author = playlist.author;
                                tmpExpander.image = playlist.image;
                                expandedPlaylist = tmpExpander.expand(files, titles, descs,
                                  trackTypes).build();
                            }
                        }
                    }
                    // A cancel arriving during expand is only seen here, after build has returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is set before any save, so an expand with saving moves the
                        // status on through SAVING to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        Intent completionBroadcastIntent = null;

                        if (expandedPlaylist != null) {
                            completionBroadcastIntent = new Intent();

                            completionBroadcastIntent.setAction(Audio239058_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            completionBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio239058_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            completionBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            sendBroadcast(completionBroadcastIntent);
                        }
                        // Saves the freshly expanded playlist, which is already current, under the
                        // filename from the expand intent.
                        if (saveAfterExpand)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(Audio239058_PlaylistManager.EXTRA_FILENAME);
                // Writes whatever playlist is current, null included; savePlaylist turns a null
                // playlist or a missing filename into ERROR_SAVING.
                savePlaylist(Audio239058_PlaylistManager.getCurrentPlaylist(), filename);
            } else if (Audio239058_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is implemented in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // A new loader per load replaces the field, so a cancel acts on this load and not on an
        // earlier one.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // epoch2 is taken before the read, so time spent loading the file does not count
                // toward the playlist's age.
                long epoch2 = System.currentTimeMillis();
                long elapsedSeconds = 0;

                storage.load(this, filename);

                // A load that was cancelled but did not fail sets no status here, leaving LOADING
                // for onHandleIntent to turn into CANCELLED_LOADING.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // elapsedSeconds is in milliseconds, like maxAgeMillisecs. Example: saved
                    // 3,600,000 ms before epoch2 with the one-day default gives 3,600,000 ≤
                    // 86,400,000, so FRESH; a timestamp later than epoch2 gives a negative value
                    // and STALE.
                    elapsedSeconds = (epoch2 - storage.timestamp);
                    if (maxAgeMillisecs <= 0 || ((elapsedSeconds >= 0) && (elapsedSeconds <= maxAgeMillisecs))) {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (storage.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // Must precede the IOException catch since it is a subclass; a missing file is
                // kept apart so the not-loaded broadcast can carry NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader wraps the playlist to write and replaces the field, and because the
            // status is SAVING, onDestroy leaves it running.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent completionBroadcastIntent = null;

                    completionBroadcastIntent = new Intent();

                    completionBroadcastIntent.setAction(Audio239058_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    completionBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    completionBroadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    // If save throws, control jumps to the catch and this success broadcast is
                    // never sent.
                    sendBroadcast(completionBroadcastIntent);

                    error = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        } else
            error = true;

        // Both failure paths, invalid input and IOException, end here and send BROADCAST_ERROR
        // with ERROR_SAVING and the filename when there is one.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, then the preference; commit writes synchronously, so getStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = null;

        prefs = getSharedPreferences(Audio239058_PlaylistManager.PLAYLIST_SHARED_PREFS_KEY, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(Audio239058_PlaylistManager.STATUS_PREF_KEY, status.name());

                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from this.status, so callers must call setStatus with the error
     * status first; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent completionBroadcastIntent = null;

        completionBroadcastIntent = new Intent();

        completionBroadcastIntent.setAction(Audio239058_PlaylistManager.BROADCAST_ERROR);
        completionBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completionBroadcastIntent.putExtra(Audio239058_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            completionBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            completionBroadcastIntent.putExtra(Audio239058_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);

        sendBroadcast(completionBroadcastIntent);
    }
}
