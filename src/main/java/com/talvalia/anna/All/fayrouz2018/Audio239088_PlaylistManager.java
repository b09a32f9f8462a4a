/*
 * Runs playlist loading, expansion and saving as queued background work driven by action intents,
 * and reports each outcome through broadcasts. LOAD reads a saved playlist and publishes it as the
 * static current playlist if it is recent enough. EXPAND builds a fuller playlist from the current
 * one plus four string-array resources, and can go on to save it. SAVE writes the current playlist
 * to a file. Every step records a PlaylistStatus both in a field and in shared preferences, so the
 * static query methods can report progress to other components, while a CANCEL intent is caught in
 * onStartCommand to stop the active loader and expander.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio239088_PlaylistManager extends IntentService {
    private static final String SHARED_PREF_TAG = "com.talvalia.anna.All.fayrouz2018.Audio239088.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Set only by a CANCEL intent and never cleared in this class; LOAD and EXPAND check it after
     * their work, so they report cancellation instead of a result.
     */
    private volatile boolean cancelled = false;
    /**
     * Static so the playlist outlives each service instance; LOAD and EXPAND replace it on
     * success, while EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The expander and loader of the work in progress are kept in fields so onStartCommand and
     * onDestroy, which run on the main thread, can cancel them while onHandleIntent runs on the
     * worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader storage;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio239088_PlaylistManager() {
        super("Audio239088_PlaylistManager");
    }

    /**
     * Returns null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist and sets FRESH only when the load succeeds and the data is recent
     * enough; every other path returns null, and all but cancellation set a status that names the
     * reason.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.storage = new Playlist.PlaylistLoader();
        if (this.storage == null) {
            return playlist;
        }
        try {
            // The time is taken before the load, so the age is measured from when the request
            // started.
            long currentTimeMillis = System.currentTimeMillis();
            this.storage.load(this, filename);
            // A cancelled load returns null without changing the status, so it stays LOADING. A
            // failed load returns null with ERROR_LOADING.
            if (this.storage.isCancelled() || this.storage.hasFailed()) {
                if (this.storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // For example, data saved 90000000 ms before now with maxAge 86400000 gives 90000000 >
            // 86400000, so it is STALE; a maxAge of zero or less skips the age check entirely.
            long time_loaded_playlist = currentTimeMillis - this.storage.timestamp;
            // A saved playlist is stale when older than maxAge or dated in the future
            if (maxAge > 0 && (time_loaded_playlist < 0 || time_loaded_playlist > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = this.storage.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
    }

    /**
     * Reads the persisted status, so it works from any component and reflects the last value
     * written even after the service has stopped. Missing preferences or a missing key give
     * UNKNOWN; a stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus re = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(SHARED_PREF_TAG, 0);
        return (sharedPref == null || !sharedPref.contains(STATUS)) ? re : PlaylistStatus.valueOf(sharedPref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails before any file is touched; the error
        // broadcast carries the filename only when it is not null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.storage = new Playlist.PlaylistLoader(playlist);
        if (this.storage == null) {
            return;
        }
        try {
            // The status stays SAVING while the write runs, which keeps onDestroy from marking the
            // loader cancelled mid-write.
            this.storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction("com.talvalia.anna.All.fayrouz2018.Audio239088.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the field first, then persists the name with commit, which writes synchronously, so a
     * getStatus call from another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_TAG, 0);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers must set the status before calling, because the STATUS extra is read from the field.
     * The filename and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.talvalia.anna.All.fayrouz2018.Audio239088.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null) {
            broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Each of these helpers reads the persisted status; for example, during a LOAD of a stale
     * file, isLoadingOrExpanding is true until loadPlaylist writes STALE.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled, so the write can finish; any other running
        // or pending loader is.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.storage != null && (this.storage.isRunning() || this.storage.isPending())) {
                this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean save = false;
        if (intent != null) {
            Playlist playlist = null;
            String action = intent.getAction();
            String filename;
            long max_age;
            if ("com.talvalia.anna.All.fayrouz2018.Audio239088.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                // With no MAX_AGE_MILLISECS extra, the maximum age is 86400000 ms, which is one
                // day.
                max_age = intent.getLongExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                // LOADING has already been written, so an invalid filename moves the status on to
                // ERROR_LOADING before the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, max_age);
                // Cancellation takes precedence over any result: a playlist loaded before CANCEL
                // arrived is dropped and not published.
                if (this.cancelled || ((this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.talvalia.anna.All.fayrouz2018.Audio239088.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The static playlist is set before the broadcast is sent, so receivers
                        // that call getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast2 = new Intent();
                    broadcast2.setAction("com.talvalia.anna.All.fayrouz2018.Audio239088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast2.addCategory("android.intent.category.DEFAULT");
                    // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast2.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast2.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast2);
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio239088.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps this expansion on the playlist present when it started, even
                // if the static field is replaced meanwhile.
                Playlist current_playlist = currentPlaylist;
                if (current_playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlist_id = current_playlist.id;
                // The four resource ids default to 0, which names no resource, so getStringArray
                // throws Resources.NotFoundException unless the intent supplies every one of them.
                int files_id = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", 0);
                int titles_id = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptions_id = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int track_types_id = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                // save becomes true only when SAVE_AFTER_EXPANDING is true and the filename is not
                // empty; a missing filename is null, not empty, so it passes this test and
                // savePlaylist then reports ERROR_SAVING.
                if (!("".equals(filename) || !intent.getBooleanExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                    save = true;
                }
                if (this.cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current_playlist.id);
                    return;
                } else if (current_playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the id and title when it is built and the remaining
                        // metadata through its fields, so the expanded playlist keeps the
                        // description, image, author and category; expand receives the arrays in
                        // the order files, titles, descriptions, track types.
                        this.expander = new Playlist.PlaylistExpander(current_playlist.id, current_playlist.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(files_id);
                            String[] titles = resources.getStringArray(titles_id);
                            String[] descriptions = resources.getStringArray(descriptions_id);
                            String[] trackTypes = resources.getStringArray(track_types_id);
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            playlistExpander.description = current_playlist.description;
                            playlistExpander.image = current_playlist.image;
                            playlistExpander.author = current_playlist.author;
                            playlistExpander.category = current_playlist.category;
                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives while expand is running is detected here through the
                // expander's own state.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent broadcast3 = new Intent();
                        broadcast3.setAction("com.talvalia.anna.All.fayrouz2018.Audio239088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast3.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        broadcast3.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(broadcast3);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers hear of the
                    // expansion before the save result.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio239088.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME"));
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio239088.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can
        // reach work already running in onHandleIntent. The CANCEL intent still goes to super and
        // is queued, and onHandleIntent then does nothing with it.
        if (intent != null && "com.talvalia.anna.All.fayrouz2018.Audio239088.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.storage != null) {
                this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation for anything
            // still running or pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
