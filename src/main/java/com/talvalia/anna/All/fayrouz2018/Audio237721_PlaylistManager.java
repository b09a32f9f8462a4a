/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, keeps
 * the working playlist in a static field, and reports each outcome by broadcast. Each request
 * first records a status through updateStatus, which stores it both in a field and in private
 * shared preferences, so static helpers such as isLoading can read it from any component. Loading
 * reads a file and accepts it only when young enough; expanding builds a new playlist from four
 * string-array resources plus the current playlist's details, and can save it straight afterwards;
 * saving writes the current playlist to a file. A cancel request is handled in onStartCommand on
 * arrival, setting a flag and marking the loader and expander cancelled, which the worker checks
 * after each load or expand.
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

public class Audio237721_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared with other classes through the getter and setter and outlives a
     * destroyed service for as long as the process lives; this service replaces it only after a
     * successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * These four fields are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared here, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;

    public Audio237721_PlaylistManager() {
        super("Audio237721_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the read succeeds and is young enough. A cancelled read that throws
     * nothing leaves the status as the caller set it, LOADING; a failed one gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before the read, and age is now minus the loader's timestamp.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() &&
                        !loader.hasFailed()) {
                    long ageMillisecs;
                    ageMillisecs = now - loader.timestamp;

                    // A max age of zero or less disables the check. With the default 86,400,000, a
                    // file stamped 2 hours ago (7,200,000) is FRESH, one stamped 25 hours ago
                    // (90,000,000) is STALE, and a timestamp later than now gives a negative age
                    // and is STALE.
                    if ((maxAgeMillisecs <= 0) ||
                            (ageMillisecs >= 0 &&
                             ageMillisecs <= maxAgeMillisecs)) {
                        result = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the persisted status, so callers need no service instance; gives UNKNOWN when no
     * status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null &&
                prefs.contains(PREF_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast carrying the filename; success returns early so that
     * tail is skipped.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null &&
                !"".equals(filename)) {

            // Set again here because the expand path calls this method directly, without going
            // through the ACTION_SAVE branch.
            updateStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                updateStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(FILENAME_EXTRA, filename);
                sendBroadcast(intent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the stored status is updated before any broadcast that
     * follows, and receivers calling getStatus see the new value.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // write the status to the preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // save result
                editor.putString(PREF_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast copies the current status name, so every caller sets the failure status first;
     * the filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());

        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }

        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }

        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expand request can go on to save its result.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a write in progress is not cut short;
        // otherwise a pending or running loader is marked cancelled. The expander is cancelled
        // whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null &&
                    (loader.isPending() ||
                            loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null &&
                (expander.isPending() ||
                        expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread for one intent at a time, so at most one load,
     * expand or save runs per instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked; a null or empty filename then
                // ends in ERROR_LOADING with an error broadcast.
                updateStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(FILENAME_EXTRA);
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null ||
                        "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist result = loadPlaylist(filename, maxAge);

                    // Checked before the result, so a cancel that arrived during the read is
                    // reported as CANCELLED_LOADING.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (result != null) {
                        if (result != null) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast, so receivers calling getCurrentPlaylist
                            // see the new playlist; the status stays FRESH as set in loadPlaylist.
                            currentPlaylist = result;

                            bcastIntent.putExtra(FILENAME_EXTRA, filename);

                            sendBroadcast(bcastIntent);
                        }
                    }
                    else {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        bcastIntent.putExtra(STATUS_EXTRA, status.name());
                        bcastIntent.putExtra(FILENAME_EXTRA, filename);

                        sendBroadcast(bcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // The id is captured before expanding so error broadcasts name the playlist that
                // was being expanded.
                Playlist playlist = currentPlaylist;
                String playlistId = (playlist != null) ? playlist.id : null;

                Playlist result = null;
                if (playlist != null) {
                    // Each resource id is 0 when its extra is missing.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);

                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    boolean saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    // An empty filename turns off saving after the expand.
                    boolean isValidFilename = !"".equals(filename);
                    if (!isValidFilename) {
                        saveAfterExpanding = false;
                    }

                    // Checked once before the resources are read; a cancel arriving later is
                    // caught by the expander check below.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the id and title in its constructor and the other
                            // details as fields, then expand takes the four arrays and build
                            // returns the new playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] filesRes, titlesRes, descriptionsRes, trackTypesRes;
                                filesRes = resources.getStringArray(filesResId);
                                titlesRes = resources.getStringArray(titlesResId);
                                descriptionsRes = resources.getStringArray(descriptionsResId);
                                trackTypesRes = resources.getStringArray(trackTypesResId);

                                expander.description = playlist.description;

                                expander.image = playlist.image;
                                expander.author = playlist.author;
                                expander.category = playlist.category;

                                result = expander.
                                        expand(filesRes, titlesRes, descriptionsRes, trackTypesRes).
                                        build();
                            }
                        }
                    }

                    // Cancellation wins over a result; a null result without cancellation is
                    // ERROR_EXPANDING.
                    if (expander != null &&
                            expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        if (result != null) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = result;

                            bcastIntent.putExtra(PLAYLIST_ID_EXTRA, result.id);

                            sendBroadcast(bcastIntent);
                        }

                        // The save runs on the same worker after the EXPANDED broadcast, moving
                        // the status to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No current playlist to expand, so the error carries no id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; a null one ends in ERROR_SAVING inside
                // savePlaylist.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(FILENAME_EXTRA);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before IntentService queues it, so a
     * cancel takes effect while a job is running instead of waiting behind it; stopSelf then leads
     * to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    static final String ACTION_LOAD = "com.talvalia.anna.All.fayrouz2018.Audio237721.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.talvalia.anna.All.fayrouz2018.Audio237721.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.talvalia.anna.All.fayrouz2018.Audio237721.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.talvalia.anna.All.fayrouz2018.Audio237721.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast is sent with CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio237721.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio237721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.talvalia.anna.All.fayrouz2018.Audio237721.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.talvalia.anna.All.fayrouz2018.Audio237721.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.talvalia.anna.All.fayrouz2018.Audio237721.PlaylistManager.broadcast.ERROR";

    static final String STATUS_EXTRA = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS";
    static final String FILENAME_EXTRA = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME";
    static final String MAX_AGE_MILLISECS_EXTRA = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String FILES_RES_ID_EXTRA = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID";
    static final String TITLES_RES_ID_EXTRA = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID_EXTRA = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID_EXTRA = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String PLAYLIST_ID_EXTRA = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID";
    static final String SAVE_AFTER_EXPANDING_EXTRA = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key shared by updateStatus and getStatus.
     */
    static final String PREFS_NAME = "com.talvalia.anna.All.fayrouz2018.Audio237721.PlaylistManager";
    static final String PREF_KEY_STATUS = "STATUS";

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 milliseconds, one day; used when a load request has no
     * max-age extra.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = (1000 * 60 * 60 * 24);
}
