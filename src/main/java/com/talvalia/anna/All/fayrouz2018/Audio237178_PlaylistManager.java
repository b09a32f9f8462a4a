/*
 * Manages one playlist shared across the process: intents ask the service to load it from a file,
 * expand it from string-array resources, or save it, and results are announced by broadcasts. A
 * loaded or expanded playlist is kept in a static field that package code reads and writes through
 * getCurrentPlaylist and setCurrentPlaylist. Each status change goes into the status field and a
 * private preferences file, so broadcastError and the static isLoading, isSaving and isExpanding
 * checks can report it. A CANCEL sets a flag and cancels the current loader or expander, and the
 * worker checks these after loading and before and after expanding.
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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand on the main thread so it can reach work that is already running. Every status
 * change is also stored in shared preferences, where getStatus can see it.
 */
public class Audio237178_PlaylistManager extends IntentService {

    /**
     * Actions read by onHandleIntent, except CANCEL, which only onStartCommand acts on.
     */
    public static final String ACTION_LOAD = "com.talvalia.anna.All.fayrouz2018.Audio237178.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.talvalia.anna.All.fayrouz2018.Audio237178.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.talvalia.anna.All.fayrouz2018.Audio237178.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.talvalia.anna.All.fayrouz2018.Audio237178.PlaylistManager.action.CANCEL";

    /**
     * Names the file for LOAD, for SAVE and for a save after EXPAND.
     */
    public static final String EXTRA_FILENAME = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read as a long: when it is absent LOAD uses one day, and a value of 0 or less turns the age
     * check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The four RES_ID extras are string-array resource ids for EXPAND and default to 0 when
     * absent.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Carries the status name on ERROR and PLAYLIST_NOT_LOADED broadcasts, so receivers can tell
     * the outcomes apart.
     */
    public static final String EXTRA_STATUS = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS";

    /**
     * Every broadcast goes out with CATEGORY_DEFAULT; LOADED and SAVED carry EXTRA_FILENAME and
     * EXPANDED carries EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio237178.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio237178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.talvalia.anna.All.fayrouz2018.Audio237178.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.talvalia.anna.All.fayrouz2018.Audio237178.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.talvalia.anna.All.fayrouz2018.Audio237178.PlaylistManager.broadcast.ERROR";

    /**
     * Private preferences file that holds the last status under STATUS_KEY.
     */
    private static final String PLAYLIST_MANAGER_STATE_PREFS
             = "com.talvalia.anna.All.fayrouz2018.Audio237178.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so the playlist outlives each service instance; within this class it is assigned
     * only through setCurrentPlaylist after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; it holds the last value passed to setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced at the start of each load and each save, so a CANCEL reaches whichever loader is
     * current.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by CANCEL and never cleared within an instance.
     */
    private volatile boolean cancelled;

    public Audio237178_PlaylistManager() {
        // IntentService uses this name for the worker thread that runs onHandleIntent.
        super("Audio237178_PlaylistManager");
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * Returns the playlist only when it loaded and is fresh, and returns null otherwise.
     * NOT_FOUND, ERROR_LOADING, STALE or FRESH is recorded here. A cancelled loader leaves the
     * status the caller set, and a failed one gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMillisecs) {

        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {

            try {

                // Taken before load, so the age is measured from the start of the read.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, fileName);

                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // Cancelled or failed. Only a failure sets a status.
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {

                    // Loaded OK.
                    long playlistAge = currentTime - playlistLoader.timestamp;

                    // Example: maxAge 86400000 and a timestamp 90000000 ms old gives age > maxAge,
                    // so STALE and null; a future timestamp gives a negative age, also STALE;
                    // maxAge 0 skips the check and the playlist comes back FRESH.
                    if (maxAgeInMillisecs > 0 &&
                            (playlistAge < 0 || playlistAge > maxAgeInMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The only branch that returns a non-null playlist.
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }

            } catch (FileNotFoundException fnf) {
                // A missing file is kept apart from other I/O errors, so receivers see NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the last status any instance stored, so callers can ask while no service runs; with
     * nothing stored it gives UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings =
                contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_STATE_PREFS, Context.MODE_PRIVATE);

        if (settings != null &&
                settings.contains(STATUS_KEY)) {
            // setStatus stores status.name(), which valueOf maps back to the same constant.
            status = PlaylistStatus.valueOf(
                    settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING; otherwise status
     * goes SAVING, then SAVED with a SAVED broadcast, or ERROR_SAVING with an ERROR broadcast on
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if (playlist == null ||
                fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the shared field, so CANCEL and onDestroy see this save loader; onDestroy
        // skips loader cancellation while status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader == null) {
            return;
        }

        try {

            playlistLoader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, fileName);
            sendBroadcast(broadcast);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this sees the new value.
     */
    private void setStatus(PlaylistStatus status) {

        // The field is set first because broadcastError reads it to fill EXTRA_STATUS.
        this.status = status;

        SharedPreferences settings =
                getSharedPreferences(PLAYLIST_MANAGER_STATE_PREFS, Context.MODE_PRIVATE);

        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers call setStatus before this so EXTRA_STATUS reports the new outcome; a null filename
     * or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand may end in a
     * save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // Cancel operations.
        if (status != PlaylistStatus.SAVING) {

            // Cancel any playlist load operation in progress.
            if (playlistLoader != null && (playlistLoader.isPending()
                                                || playlistLoader.isRunning())) {

                // Skipped while status is SAVING, so a save running at destroy time is not marked
                // cancelled.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isPending()
                                                || playlistExpander.isRunning())) {

            // The expander is cancelled whatever the status.
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Stored first, so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeInMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // An absent or empty name fails before any loader is made.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {

                    Playlist playList = loadPlaylist(fileName, maxAgeInMillisecs);

                    // Checked after loading: a CANCEL that arrived during the load, or a cancelled
                    // loader, replaces whatever status loadPlaylist set with CANCELLED_LOADING.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                                (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playList != null) {

                        if (playList != null) {

                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so receivers find it through
                            // getCurrentPlaylist.
                            setCurrentPlaylist(playList);
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(broadcast);
                        }
                    } else {

                        // Covers stale, not found, load error and loader failure. Receivers tell
                        // them apart by EXTRA_STATUS, and a failed loader gives ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared playlist; without one it fails with
                // ERROR_EXPANDING and an ERROR broadcast with no id.
                Playlist newPlaylist = currentPlaylist;

                if (newPlaylist != null) {

                    String playlistId = newPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty check, so the later savePlaylist call ends
                    // in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    // A CANCEL that arrived before this intent was handled stops it before any
                    // resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, newPlaylist.id);
                        return;
                    } else if (newPlaylist != null) {

                        Resources resources = getResources();

                        if (resources != null) {

                            playlistExpander = new Playlist.PlaylistExpander(
                                                            newPlaylist.id, newPlaylist.title);

                            if (playlistExpander != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the remaining playlist fields so the expanded playlist
                                // keeps them; id and title went into the constructor.
                                playlistExpander.description = newPlaylist.description;
                                playlistExpander.image = newPlaylist.image;
                                playlistExpander.author = newPlaylist.author;
                                playlistExpander.category = newPlaylist.category;
                                expandedPlaylist = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel() during expand reports CANCELLED_EXPANDING even when build()
                    // returned a playlist.
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {

                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, as for LOAD.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }

                        // Runs after the EXPANDED broadcast, so status moves EXPANDED, SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        // Reached when no playlist was built, for example when getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again unless its argument check fails first.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            // Runs on the main thread before the intent is queued, so CANCEL reaches the loader or
            // expander the worker is using right now.
            if (ACTION_CANCEL.equals(action)) {

                // The flag covers work that has not yet started, such as a queued EXPAND; the
                // calls below cover work in progress.
                cancelled = true;

                // Cancel a playlist load operation in progress.
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // Cancel a playlist expand operation in progress.
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The service then gets onDestroy, which cancels any pending or running loader and
                // expander again.
                stopSelf();
            }
        }

        // super queues the intent for onHandleIntent, which takes no action for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
