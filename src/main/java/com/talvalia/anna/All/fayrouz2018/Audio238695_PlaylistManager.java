package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * @brief Loads, expands and saves {@link Playlist}s in the background.
 * <p>
 * Static methods and fields are used to facilitate data sharing with the service.
 * The PlaylistManager caches and shares the current {@link Playlist} instance,
 * and stores its {@link PlaylistStatus} in the shared preferences.
 */
public class Audio238695_PlaylistManager extends IntentService{

    /**
     * @brief Loads (= deserializes) and saves a {@link Playlist} instance.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * @brief Expands the tracks of a {@link Playlist}.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * The current {@link PlaylistStatus}.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Whether an operation has been cancelled.
     */
    private volatile boolean cancelled = false;

    /**
     * A default constructor. Uses a fixed name for the PlaylistManager
     * on the assumption that only one is necessary.
     */
    public Audio238695_PlaylistManager() {
        // IntentService handles queued intents one at a time on a single worker thread with this
        // name, so LOAD, EXPAND and SAVE never overlap inside one instance.
        super("Audio238695_PlaylistManager");
    }

    /**
     * The current "shared" {@link Playlist}.
     */
    private static Playlist sharedPlaylist;

    /**
     * @return This service's {@link #sharedPlaylist}.
     */
    static Playlist getPlaylist() {
        return sharedPlaylist;
    }

    /**
     * @brief Load a {@link Playlist} instance from {@code _filename}.
     * <p>
     * If {@code _maxAgeMilliSecs} is positive and the loader's timestamp is
     * older than that (or lies in the future), the playlist is considered stale
     * and is not loaded.
     * <p>
     * Updates {@link #status} to {@link PlaylistStatus#FRESH}
     * if a {@code Playlist} was loaded. Otherwise
     * {@link #status} may be set to:
     * <ul><li>{@link PlaylistStatus#ERROR_LOADING}, or</li>
     * <li>{@link PlaylistStatus#NOT_FOUND}, or</li>
     * <li>{@link PlaylistStatus#STALE}</li></ul>
     *
     * @param _filename The filename to deserialize.
     * @return The Playlist deserialized from _filename, or {@code null} if none was loaded.
     */
    private Playlist loadPlaylist(String _filename, long _maxAgeMilliSecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before prepare() so the time prepare spends reading is not counted in the
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, _filename); // Set up the loader
                // When prepare() leaves the loader cancelled, null is returned and the status is
                // left as it was, LOADING when called from onHandleIntent. A failed loader gives
                // ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Only actually load if loader says it's appropriate
                    long age = now - playlistLoader.timestamp;
                    // Staleness applies only when the max age is positive; zero or negative loads
                    // any file. Example: max age 86,400,000 ms (one day) and a timestamp 25 h old
                    // gives age 90,000,000, which is over the limit, so STALE and null. A negative
                    // age means the timestamp lies ahead of the clock and is stale too.
                    if ((_maxAgeMilliSecs > 0) && ((age < 0) || (age > _maxAgeMilliSecs))) {
                        // Loading is "OK" but we return null b/cuz playlist is stale
                        updateStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistLoader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistLoader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the value written by updateStatus; the preferences name and the "STATUS" key must
     * match it. Gives UNKNOWN if nothing was ever stored. valueOf throws if the stored text is no
     * longer a constant name, so renaming a constant breaks values saved earlier.
     */
    static PlaylistStatus getStatus(ContextWrapper _cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = _cw.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio238695.PlaylistManager", ContextWrapper.MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * @brief Sets the {@link #sharedPlaylist}.
     */
    static void setPlaylist(Playlist _p) {
        sharedPlaylist = _p;
    }

    /**
     * @brief Serialize {@code _playlist} to {@code _pathName}.
     * @param _playlist The {@link Playlist} to serialize. Reports an error if null.
     * @param _pathName The {@code pathname} to write to.
     *                  Reports an error if null or empty {@link String}.
     */
    private void savePlaylist(Playlist _playlist, String _pathName) {
        // A null playlist or a null or empty path skips saving and falls through to ERROR_SAVING.
        if ((_playlist != null) && (_pathName != null) && !"".equals(_pathName)) {
            updateStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(_playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, _pathName);
                updateStatus(PlaylistStatus.SAVED);

                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio238695.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", _pathName);
                sendBroadcast(playlistSavedIntent);

                // Reached only after a successful save, and skips the error reporting below. An
                // IOException falls through to it.
                return;

            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(_pathName, null);
    }

    /**
     * Keeps the volatile field for this instance and the preferences for other components.
     * commit() writes synchronously, so getStatus elsewhere sees the new value once this returns;
     * it runs on the worker thread, not the main thread.
     */
    private void updateStatus(PlaylistStatus _status) {
        this.status = _status; // Cache for fast access ...

        // ... and update the "real" status for sharing
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio238695.PlaylistManager", ContextWrapper.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", _status.name());
                editor.commit();
            }
        }
    }

    /**
     * @brief Broadcast an error Intent carrying the current {@link #status}
     * and the arguments supplied here. Passing {@code null} for {@code _f}
     * or {@code _pid} will result in the respective extra not being set.
     * @param _f A filename value.
     * @param _pid A {@link Playlist#id} value.
     */
    private void broadcastError(String _f, String _pid) {
        // The STATUS extra carries the field as it stands now, so callers set the status before
        // calling.
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio238695.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());
        if (_f != null) {
            errorIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", _f);
        }
        if (_pid != null) {
            errorIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", _pid);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * These static helpers read the persisted status, so any component can query it without a
     * reference to the service.
     */
    static boolean isExpanding(ContextWrapper _cw) {
        return getStatus(_cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper _cw) {
        PlaylistStatus os = getStatus(_cw);
        return (os == PlaylistStatus.LOADING) || (os == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper _cw) {
        PlaylistStatus os = getStatus(_cw);
        return (os == PlaylistStatus.SAVING) || (os == PlaylistStatus.EXPANDING);
    }

    /*
        IntentService overrides
     */

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Let the {@code playlistLoader} or {@code playlistExpander}
     * know that it's time to go home.
     */
    @Override
    public void onDestroy() {
        // Don't touch the playlist when it's being saved!
        if (status != PlaylistStatus.SAVING) {
            // The loader is cancelled only when no save is running, so a save in progress
            // finishes; the expander is cancelled in any case.
            if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Stop any running expansion
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handle one operation per Intent.
     *
     * @param _intent Do one of these operations.
     * <p><ul><li>LOAD a {@link Playlist} from a file.</li>
     * <br><li>EXPAND tracks in the {@link Playlist}.</li>
     * <br><li>SAVE the {@link Playlist} to a file.</li>
     * <br><li>CANCEL. Handled in {@link #onStartCommand(Intent, int, int)}.</li></ul>
     */
    @Override
    protected void onHandleIntent(Intent _intent) {
        if (_intent != null) {
            String action = _intent.getAction();

            if ("com.talvalia.anna.All.fayrouz2018.Audio238695.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String filename = _intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                // With no extra the limit is one day; a non-positive value turns the staleness
                // check off.
                long maxAge = _intent.getLongExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && !("".equals(filename))) {
                    // A positive maxAge makes loadPlaylist reject stale files
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Only report the result if nothing has been cancelled meanwhile
                    if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio238695.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast, so receivers calling getPlaylist() get
                                // the new playlist.
                                sharedPlaylist = playlist;
                                playlistLoadedIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(playlistLoadedIntent);
                            }
                        }
                        else {
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio238695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());
                            playlistNotLoadedIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(playlistNotLoadedIntent);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                }
                else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio238695.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // Set these for later use ...
                Playlist playlist = null;
                // sharedPlaylist is read once; later assignments to the field do not change the
                // source of this expansion.
                Playlist oldPlaylist = sharedPlaylist;

                if (oldPlaylist == null) {
                    // Nothing to expand!
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String playlistId = oldPlaylist.id;

                    // ... start getting
                    int filesResource = _intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResource = _intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResource = _intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResource = _intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String path = _intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                    // A null path passes the empty check, so saving then depends only on the flag,
                    // and savePlaylist reports ERROR_SAVING. An empty path turns saving off.
                    boolean savePlaylist = (!("".equals(path)) && _intent.getBooleanExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // Declare these for later use ...
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;

                    if (cancelled) {
                        // Should refuse to work on a cancelled process!
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // ... finish getting
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (playlistExpander != null) {
                                files = resources.getStringArray(filesResource);
                                titles = resources.getStringArray(titlesResource);
                                descriptions = resources.getStringArray(descriptionsResource);
                                trackTypes = resources.getStringArray(trackTypesResource);

                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.author = oldPlaylist.author;
                                expander.category = oldPlaylist.category;
                                expander.description = oldPlaylist.description;
                                expander.image = oldPlaylist.image;
                                // Id and name come through the constructor; the other metadata is
                                // copied from the old playlist before building.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Set up for broadcasting ...
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        // ... cancelled before actually expanding anything?
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // ... successfully expanded
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio238695.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, as with LOAD.
                            sharedPlaylist = playlist;
                            playlistExpandedIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(playlistExpandedIntent);
                        }
                        // Runs after the EXPANDED broadcast, so the status moves EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(playlist, path);
                        }
                    } else {
                        // .. presumably an error occurred, since overall action was not cancelled
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio238695.PlaylistManager.action.SAVE".equals(action)) {
                // With no shared playlist or no filename, savePlaylist moves this to ERROR_SAVING
                // and broadcasts an error.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        sharedPlaylist,
                        _intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME")
                );
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio238695.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent _intent, int _flags, int _sid) {
        // Runs on the main thread as soon as the intent arrives, while onHandleIntent would see
        // CANCEL only after the queued work ahead of it. The flag is never reset here, so later
        // LOAD or EXPAND intents on this instance report cancellation.
        if (_intent != null) {
            if ("com.talvalia.anna.All.fayrouz2018.Audio238695.PlaylistManager.action.CANCEL".equals(_intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }

        // super still queues the intent, so CANCEL also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(_intent, _flags, _sid);
    }

}
