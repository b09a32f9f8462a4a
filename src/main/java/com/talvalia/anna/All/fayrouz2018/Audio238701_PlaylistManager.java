/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each step
 * both as a status kept in private SharedPreferences and as broadcasts. onHandleIntent dispatches
 * on the intent action. LOAD reads a file through Playlist.PlaylistLoader and checks its age.
 * EXPAND builds a new playlist from four string-array resources through Playlist.PlaylistExpander.
 * SAVE writes the current playlist to a file. The playlist that LOAD or EXPAND produces goes into
 * a static field, so later SAVE and EXPAND requests, and callers of getCurrentPlaylist, work on
 * the last result. CANCEL is caught in onStartCommand, on the main thread, so it can flag and stop
 * work that the worker is already running.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio238701_PlaylistManager extends IntentService {

    /**
     * In-memory copy of the last status; setStatus keeps it equal to the stored preference so
     * broadcasts can put its name in an extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by every instance in the process and read by getCurrentPlaylist and
     * the EXPAND and SAVE actions.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these fields on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by CANCEL and never reset here, so afterwards every LOAD in this instance ends as
     * CANCELLED_LOADING, and every EXPAND with a current playlist ends as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    public Audio238701_PlaylistManager() {
        super(Audio238701_PlaylistManager.class.getSimpleName());
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when reading was cancelled or
     * failed. A failed read sets ERROR_LOADING; after a cancelled one the status stays at whatever
     * it was before, LOADING when called from onHandleIntent.
     */
    private Playlist loadPlaylist(String fileName, long nrMillisecsUntilStale) {
        Playlist result = null;

        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            try {
                // The clock is read before the load, so the file's age is measured from the start
                // of the request, not from its end.
                long currentTimestamp = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    boolean expired = false;
                    long millisecondsSinceFileLastModified;
                    long fileTimestamp = playlistFile.timestamp;
                    millisecondsSinceFileLastModified = currentTimestamp - fileTimestamp;
                    // Example with the default one-day limit of 86400000 ms: a file modified
                    // 90000000 ms ago is stale. A timestamp in the future gives a negative age and
                    // also counts as stale. A limit of zero or less turns the check off.
                    if (nrMillisecsUntilStale > 0L &&
                        (millisecondsSinceFileLastModified < 0L ||
                         millisecondsSinceFileLastModified > nrMillisecsUntilStale)) {
                        expired = true;
                    }
                    if (expired) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh file is turned into a Playlist; a stale one still returns
                        // null.
                        result = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.hasFailed()) {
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
     * Works from any context, including outside the service. It reads the name that setStatus
     * stored and maps it back to the enum, and gives UNKNOWN if nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences playlistManagerPreferences =
            c.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio238701.PlaylistManager", MODE_PRIVATE);
        if (playlistManagerPreferences != null &&
            playlistManagerPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(playlistManagerPreferences.getString("STATUS",
                                                                                 PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Replaces the shared playlist; the next SAVE or EXPAND acts on this value.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * A null playlist or a null or empty file name fails at once with ERROR_SAVING and no write.
     * Otherwise the outcome is either SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String fileName) {
        if (playlistToSave == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            // SAVING is set before the loader is created; while it is set, onDestroy leaves the
            // loader running.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    Intent i = new Intent();
                    i.setAction("com.talvalia.anna.All.fayrouz2018.Audio238701.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(i);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so a receiver that calls getStatus after the next broadcast
     * already reads this value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences playlistManagerPreferences =
            getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio238701.PlaylistManager", MODE_PRIVATE);
        if (playlistManagerPreferences != null) {
            SharedPreferences.Editor preferencesEditor =
                playlistManagerPreferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("STATUS", status.name());
                preferencesEditor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.talvalia.anna.All.fayrouz2018.Audio238701.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which operation failed; the file name and playlist id
        // are added only when they are known.
        i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(i);
    }

    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish. A load is cancelled by setting the loader state
        // directly, and the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null &&
                (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null &&
            (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.talvalia.anna.All.fayrouz2018.Audio238701.PlaylistManager.action.LOAD".equals(action)) {
                // Set before reading, so isLoadingOrExpanding returns true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                // Without the extra, the maximum age is 86400000 ms, which is 24 hours.
                long nrMillisecsUntilStale =
                    intent.getLongExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                        86400000L);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(fileName, nrMillisecsUntilStale);

                    // Three cancellation signals are checked: the service flag, the loader state
                    // and the expander state. Any one of them turns the result into
                    // CANCELLED_LOADING, even when a playlist was read.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                Intent i = new Intent();
                                i.setAction("com.talvalia.anna.All.fayrouz2018.Audio238701.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on a successful load.
                                currentPlaylist = newPlaylist;
                                i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", fileName);
                                sendBroadcast(i);
                            }
                        } else {
                            // A null result carries the status loadPlaylist left behind: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent i = new Intent();
                            i.setAction("com.talvalia.anna.All.fayrouz2018.Audio238701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(i);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238701.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist newPlaylist = null;
                // Set first, so isExpanding and isLoadingOrExpanding report the work while it
                // runs.
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy is taken so a concurrent setCurrentPlaylist cannot change the
                // source halfway through.
                Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    int fileNamesResId =
                        intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId =
                        intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId =
                        intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId =
                        intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                    // An empty file name turns saving off. A null name leaves the extra in
                    // control, and savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(fileName) ? false : intent.getBooleanExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A cancel that arrived before expanding starts ends the request without
                    // reading resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the source id and title. Description,
                            // author, image and category are then copied onto it before expand
                            // runs.
                            playlistExpander =
                                new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

                            if (playlistExpander != null) {
                                String[] fileNames = resources.getStringArray(fileNamesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description =
                                    playlistToExpand.description;
                                playlistExpander.author =
                                    playlistToExpand.author;
                                playlistExpander.image =
                                    playlistToExpand.image;
                                playlistExpander.category =
                                    playlistToExpand.category;
                                newPlaylist = playlistExpander.expand(fileNames, titles, descriptions,
                                                                      trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancel during expand wins
                    // even if a playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // After EXPANDED is broadcast, an optional save moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (newPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction("com.talvalia.anna.All.fayrouz2018.Audio238701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID",
                                       newPlaylist.id);
                            sendBroadcast(i);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist exists, so there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238701.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if its inputs are missing.
                setStatus(PlaylistStatus.SAVING);

                // Whatever the last load, expand or setCurrentPlaylist left is saved; a null value
                // gives ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                String fileName = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");

                savePlaylist(playlistToSave, fileName);
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238701.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        if (i != null) {
            // CANCEL is handled here because onHandleIntent would only see it after the running
            // intent finishes. The flag and the cancel calls reach the worker, which checks them
            // after its load or expand returns.
            if ("com.talvalia.anna.All.fayrouz2018.Audio238701.PlaylistManager.action.CANCEL".equals(i.getAction())) {
                cancelled = true;
                if (playlistFile != null) { // Cancel loading.
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // CANCEL is still queued through the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(i, flags, startId);
    }

}
