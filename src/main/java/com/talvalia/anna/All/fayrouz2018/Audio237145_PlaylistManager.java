/*
 * Runs playlist jobs in the background as an IntentService: it loads a playlist file, expands the
 * loaded playlist from string-array resources, and saves a playlist back to a file. Work intents
 * run one at a time on the service's worker thread through onHandleIntent, while a cancel intent
 * is caught in onStartCommand on the main thread so it can reach a job that is already running.
 * The playlist in use lives in a static field that a load or an expansion replaces and that expand
 * and save read, so the usual order is LOAD, then EXPAND, then an optional SAVE. Each step records
 * a PlaylistStatus in shared preferences for the static query helpers, and each outcome is
 * reported by a broadcast.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.talvalia.anna.All.fayrouz2018.Playlist.PlaylistExpander;
import com.talvalia.anna.All.fayrouz2018.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio237145_PlaylistManager extends IntentService {

    /**
     * Intent actions that onHandleIntent dispatches on; ACTION_CANCEL is also checked in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = "com.talvalia.anna.All.fayrouz2018" +
            ".Audio237145.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.talvalia.anna.All.fayrouz2018" +
            ".Audio237145.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.talvalia.anna.All.fayrouz2018" +
            ".Audio237145.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.talvalia.anna.All.fayrouz2018" +
            ".Audio237145.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.talvalia.anna.All.fayrouz2018" +
            ".PlaylistManager.extra.FILENAME";
    /**
     * Maximum file age for a load. It defaults to one day when absent, and a value of zero or less
     * turns off the age check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.talvalia.anna.All.fayrouz2018" +
            ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of the string arrays given to the expander. They default to 0 when the intent
     * leaves them out.
     */
    public static final String EXTRA_FILES_RES_ID = "com.talvalia.anna.All.fayrouz2018" +
            ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.talvalia.anna.All.fayrouz2018" +
            ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talvalia.anna.All.fayrouz2018" +
            ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.talvalia.anna.All.fayrouz2018" +
            ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * This flag is honoured only when the filename is not the empty string. A null filename still
     * passes that test and then ends in savePlaylist with ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talvalia.anna.All.fayrouz2018" +
            ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries the name of the current status on the error and not-loaded broadcasts, so receivers
     * can tell which outcome occurred.
     */
    public static final String EXTRA_STATUS = "com.talvalia.anna.All.fayrouz2018" +
            ".PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.talvalia.anna.All.fayrouz2018" +
            ".PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Result broadcasts. Each one is sent with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.talvalia.anna.All.fayrouz2018" +
            ".Audio237145.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load finishes without a playlist: the file was missing, stale or failed.
     * EXTRA_STATUS gives the reason.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.talvalia.anna.All.fayrouz2018" +
                    ".Audio237145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.talvalia.anna.All.fayrouz2018" +
            ".Audio237145.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.talvalia.anna.All.fayrouz2018" +
            ".Audio237145.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.talvalia.anna.All.fayrouz2018" +
            ".Audio237145.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file and key that hold the last status name, so the static helpers can read it
     * without a service instance.
     */
    private static final String PREFS_NAME = "com.talvalia.anna.All.fayrouz2018" +
            ".Audio237145.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so a loaded or expanded playlist outlives this service instance within the process;
     * getPlaylist and setPlaylist share it with the package.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader playlistFile;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Set by ACTION_CANCEL and never cleared, so later load or expand intents handled by this same
     * instance end as cancelled.
     */
    private volatile boolean cancelled;

    public Audio237145_PlaylistManager() {
        // Name given to the IntentService worker thread.
        super("Audio237145_PlaylistManager");
    }


    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only when the file loads and is fresh; otherwise it returns null and sets
     * the status to NOT_FOUND, STALE or ERROR_LOADING. If the loader was cancelled, the status is
     * left as it was.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeInMillis) {

        Playlist playlist = null;
        long currentTimeInMillis;
        long fileAgeInMillis;

        playlistFile = new PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before the load, so the file's age is measured from the start
                // of the job.
                currentTimeInMillis = System.currentTimeMillis();
                playlistFile.load(this, playlistFileName);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Example: with maxAge 86,400,000 ms (one day) and a file stamped 100,000,000
                    // ms earlier, the age exceeds the limit and the file is STALE. A negative age,
                    // meaning a timestamp later than now, also counts as stale.
                    fileAgeInMillis = currentTimeInMillis - playlistFile.timestamp;
                    if (maxAgeInMillis > 0 && (fileAgeInMillis < 0 || fileAgeInMillis > maxAgeInMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Checks its inputs, writes the playlist with a new PlaylistLoader, and then sends either a
     * SAVED broadcast carrying the filename or an error broadcast. A null playlist, or a null or
     * empty filename, gives ERROR_SAVING before anything is written.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {

        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistFile = new PlaylistLoader(playlist);
        if (playlistFile == null)
            return;

        try {
            if (false) {
                throw new IOException();
            }

            playlistFile.save(this, playlistFileName);
            // SAVED is recorded only after save returns without throwing.
            setStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
            sendBroadcast(broadcast);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }

    /**
     * Updates both the field and the stored copy. commit writes synchronously, so the static
     * helpers see the new status as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Error broadcast carrying the current status name, which tells receivers which step failed.
     * The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcast);
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. If the stored string is not an enum
     * name, valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS))
            s = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));

        return s;
    }

    /**
     * The three helpers below report work in progress from the stored status only. Any finished or
     * error status makes them return false.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStoredStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStoredStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is under way, so a save in
        // progress is not interrupted when the service is destroyed. A running or pending expander
        // is always cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so the flags set here
            // reach a job the worker thread is running. The cancel intent itself is still queued
            // and is ignored in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding is true while the file is being
                // read.
                setStatus(PlaylistStatus.LOADING);
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (playlistFileName != null && !"".equals(playlistFileName)) {

                    Playlist loadedPlaylist = loadPlaylist(playlistFileName, maxAgeInMillis);

                    // A cancel from any of the three sources ends the load as CANCELLED_LOADING,
                    // even when a playlist was read.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (loadedPlaylist != null) {

                            if (loadedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast, so
                                // receivers that call getPlaylist get the new one.
                                currentPlaylist = loadedPlaylist;
                                broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
                                sendBroadcast(broadcast);
                            }

                        } else {
                            // Reached when loadPlaylist returned null. The status it set tells
                            // receivers whether the file was missing, stale or failed.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                }
                else {
                    // A null or empty filename is rejected without touching any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever playlist a previous load or setPlaylist left in the
                // shared field.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // The id is kept for the error broadcasts sent after expansion.
                    String id = playlist.id;
                    Playlist expandedPlaylist = null;
                    String[] files, titles, descriptions, trackTypes;
                    Resources res;
                    int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                    String playlistFilePath;
                    boolean savePlaylist;
                    PlaylistExpander expander;

                    // Each of the four ids must name a string-array resource, since getStringArray
                    // throws Resources.NotFoundException for an id such as the default 0.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    playlistFilePath = intent.getStringExtra(EXTRA_FILENAME);
                    savePlaylist = (!"".equals(playlistFilePath))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before the expander is created, so a cancel that arrived earlier
                    // skips the work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null && (res = getResources()) != null) {
                        // The expander is kept in a field so that onStartCommand and onDestroy can
                        // cancel it while it runs. It takes the id and title here, and the
                        // remaining metadata is copied from the source playlist below.
                        playlistExpander = new PlaylistExpander(playlist.id, playlist.title);

                        if (playlistExpander != null) {
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);
                            expander = playlistExpander;
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.author = playlist.author;
                            expander.image = playlist.image;
                            expandedPlaylist = expander.expand(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expansion is
                    // reported as CANCELLED_EXPANDING even if a playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast,
                            // and it keeps the original playlist's id.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers see that first
                        // and then a SAVED or an error broadcast.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, playlistFilePath);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }

                }
                else {
                    // Reached when no playlist has been loaded or set.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared playlist. If nothing is loaded, this ends with ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }

        } // if (intent != null)...

    } // protected void onHandleIntent(Intent intent)...

}
