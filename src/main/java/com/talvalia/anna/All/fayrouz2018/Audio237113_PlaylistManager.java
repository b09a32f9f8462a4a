/*
 * Runs playlist load, save and expand requests one intent at a time on an IntentService worker
 * thread, and reports each outcome with a broadcast. Each step's progress is written by setStatus
 * as a PlaylistStatus name into shared preferences, so the static readStatus helpers let other
 * code poll the state without binding to the service. The loaded or expanded playlist lives in a
 * static field, so a SAVE or EXPAND request only has something to work on after a successful LOAD,
 * an earlier EXPAND or a setLoadedPlaylist call. CANCEL is handled on the main thread in
 * onStartCommand, which flags the volatile cancelled field and the current loader or expander
 * while onHandleIntent may still be running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio237113_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives this service instance; broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setLoadedPlaylist write it, and SAVE and EXPAND read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because the worker thread assigns loader and expander while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by CANCEL it stays true for the rest of this instance, so every later LOAD or
     * EXPAND it handles reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last setStatus value; broadcasts send its name, and onDestroy checks it for
     * SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored string must be a
     * PlaylistStatus name, which setStatus always writes.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.talvalia.anna.All.fayrouz2018.Audio237113.PlaylistManager", 0);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * True while a LOAD or EXPAND request is in progress, as last recorded by setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a save is running or an expand (which may end in a save) is in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public Audio237113_PlaylistManager() {
        super("Audio237113_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * CANCEL is handled here because onHandleIntent would only see it after the running request
     * finished. The loader is stopped by setting its state directly, the expander through
     * cancel().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.talvalia.anna.All.fayrouz2018.Audio237113.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // Cancel loading the playlist, if applicable.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    // Cancel expanding the playlist, if applicable.
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // Passing every intent to super queues it for onHandleIntent, including CANCEL, which that
        // method ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader field also holds the saving loader (see savePlaylist), so it is left alone
        // while status is SAVING to let a save finish.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending()
                || loader.isRunning())) {
            // Cancel loading the playlist unless actively saving, if applicable.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null
                && (expander.isPending()
                || expander.isRunning())) {
            // Cancel expanding the playlist, if applicable.
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same Service, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Dispatches on the action; each branch moves status through a LOADING, SAVING or
        // EXPANDING state and ends with a result or error broadcast.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.talvalia.anna.All.fayrouz2018.Audio237113.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, that is 24 hours; a value of 0 or less disables the age
                // check in loadPlaylist.
                final long maxAgeMillisec = intent.getLongExtra(
                        "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // A missing or empty filename never reaches the loader and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisec);

                    // Any of the three cancel signals turns the result into CANCELLED_LOADING,
                    // even if a playlist was read.
                    if (!cancelled
                            && (loader == null
                            || !loader.isCancelled())
                            && (expander == null
                            || !expander.isCancelled())) {
                        // This local shadows the static field; broadcastPlaylistLoaded copies it
                        // into the field. A null result means loadPlaylist already set NOT_FOUND,
                        // STALE or ERROR_LOADING, and that status goes out in the not-loaded
                        // broadcast.
                        if (loadedPlaylist != null) {
                            broadcastPlaylistLoaded(loadedPlaylist, filename);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237113.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename =
                        intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                // Saves the static playlist; if nothing has been loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237113.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken once into a local so the whole expand works on one playlist even if the
                // static field is replaced meanwhile.
                final Playlist loadedPlaylist = Audio237113_PlaylistManager.loadedPlaylist;
                Playlist playlist = null;
                String filename = null;
                boolean saveAfterExpanding = false;

                if (loadedPlaylist != null) {
                    filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                    final String playlistId = loadedPlaylist.id;
                    // All four resource ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply every id.
                    final int stubFilenamesResId =
                            intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int stubTitlesResId =
                            intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int stubDescriptionsResId =
                            intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int stubTrackTypesResId =
                            intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // A null filename still passes this test, so saveAfterExpanding can be true
                    // with no filename; savePlaylist then rejects it and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                    }

                    // A CANCEL received before the expander exists ends here without building
                    // anything.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Kept in a field so CANCEL and onDestroy can reach it while expand
                            // runs.
                            expander = new Playlist.PlaylistExpander(
                                    loadedPlaylist.id,
                                    loadedPlaylist.title
                            );

                            if (expander != null) {
                                // The four arrays are handed to expand in this order: filenames,
                                // titles, descriptions, track types.
                                String[] filenames = resources.getStringArray(stubFilenamesResId);
                                String[] titles = resources.getStringArray(stubTitlesResId);
                                String[] descriptions = resources.getStringArray(stubDescriptionsResId);
                                String[] trackTypes = resources.getStringArray(stubTrackTypesResId);

                                // Carries the loaded playlist's description, image, author and
                                // category over to the expanded one.
                                expander.description = loadedPlaylist.description;
                                expander.image = loadedPlaylist.image;
                                expander.author = loadedPlaylist.author;
                                expander.category = loadedPlaylist.category;

                                Playlist expandedPlaylist = expander.expand(
                                        filenames,
                                        titles,
                                        descriptions,
                                        trackTypes
                                ).build();

                                if (expandedPlaylist != null) {
                                    playlist = expandedPlaylist;
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // Cancellation is checked before the result, so a cancelled expand reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // broadcastPlaylistExpanded stores the playlist in the static field before
                        // any save, so a later SAVE request writes the expanded version.
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastPlaylistExpanded(playlist, filename);

                        if (saveAfterExpanding) {
                            // savePlaylist then moves status on to SAVED or ERROR_SAVING,
                            // replacing EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // EXPAND with nothing loaded carries neither filename nor playlist id in its
                    // error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237113.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing; the real work is done on the main thread in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the status ends as FRESH. A cancelled load leaves the status at
     * LOADING and returns null, and onHandleIntent turns that into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before load, so age is measured from when the request started,
                // not from when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;

                    // Example: timestamp 1000 and now 5000 give age 4000, within the default
                    // 86400000, so FRESH. A timestamp later than now gives a negative age and
                    // counts as STALE, unless the limit is 0 or less.
                    if (maxAgeMillisec <= 0 || (age >= 0 && age <= maxAgeMillisec)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every failure path falls through to ERROR_SAVING with an error broadcast: a null playlist, a
     * null or empty filename, or an IOException from save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees this saving loader and, with status
            // SAVING, leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first so broadcasts sent right after read the new status. commit writes
     * synchronously, so readStatus called just after returns this value. Mode 0 is
     * Context.MODE_PRIVATE.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.talvalia.anna.All.fayrouz2018.Audio237113.PlaylistManager", 0);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The playlist is stored in the static field before the broadcast goes out, so receivers can
     * fetch it with getLoadedPlaylist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio237113.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (playlist != null) {
            loadedPlaylist = playlist;
        }

        broadcastIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the status name so receivers can tell NOT_FOUND, STALE and ERROR_LOADING apart.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio237113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the playlist id rather than the filename; the filename argument is not put into the
     * intent.
     */
    private void broadcastPlaylistExpanded(Playlist playlist, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio237113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (playlist != null) {
            loadedPlaylist = playlist;
            broadcastIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        }

        sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio237113.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Always carries the current status name; filename and playlist id are added only when
     * non-null, so receivers must allow either to be absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio237113.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcastIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(broadcastIntent);
    }
}
