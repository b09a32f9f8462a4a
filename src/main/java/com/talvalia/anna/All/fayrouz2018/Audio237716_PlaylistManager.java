package com.talvalia.anna.All.fayrouz2018;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.talvalia.anna.All.fayrouz2018.Playlist.PlaylistExpander;
import com.talvalia.anna.All.fayrouz2018.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service class that runs in the background retrieving, and storing, playlist data.
 */
public class Audio237716_PlaylistManager extends IntentService {
    /**
     * Read and written from both the main thread (onStartCommand, onDestroy) and the worker thread
     * (onHandleIntent), so these fields are volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile PlaylistLoader playlistStore;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Static, so it is shared by all instances and keeps its value after the service is destroyed,
     * for as long as the process lives.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates the service.
     */
    public Audio237716_PlaylistManager() {
        super("Audio237716_PlaylistManager");
    }


    /**
     * Gets the current playlist being viewed and managed.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Gets an existing playlist if available in local storage. If not present, or too old,
     * it returns null.
     *
     * @param filename The file with the playlist data.
     * @param maxAgeMillis The maximum age in milliseconds of a playlist file that can be used.
     *     For unlimited age a zero value should be used.
     * @return The stored playlist or null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null when the file is missing, fails to load, is cancelled or is too old. The
        // reason is recorded only through setStatus.
        Playlist playList = null;
        playlistStore = new PlaylistLoader();

        if (playlistStore != null) {
            try {
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename); // Try to load the playlist from local storage

                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // The age is measured from "now", which is taken before the load, so time
                    // spent loading is not counted against the file.
                    final long fileAge = now - playlistStore.timestamp;

                    // A zero or negative maxAgeMillis turns the age check off. A negative age
                    // means a timestamp in the future, and that is also treated as stale.
                    if ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playList = playlistStore.getPlaylist(this); // Try to parse the loaded data
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!playlistStore.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is an expected case, so it gets its own status and no stack
                // trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playList;
    }


    /**
     * Gets the status of the service.
     *
     * @param context A context or context wrapper.
     * @return The playlist status as maintained in the application's shared preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file name and the "STATUS" key must match those in setStatus.
        final SharedPreferences sharedPrefs = context.getSharedPreferences(
                "com.talvalia.anna.All.fayrouz2018.Audio237716.PlaylistManager", Activity.MODE_PRIVATE);

        if ((sharedPrefs != null) && sharedPrefs.contains("STATUS")) {
            // The stored string must be a PlaylistStatus name. Enum.valueOf throws
            // IllegalArgumentException for any other value.
            status = PlaylistStatus.valueOf(
                    sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    /**
     * Sets the current playlist managed by the service.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * The service initialization.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
    }


    /**
     * The service cleanup.
     */
    @Override
    public void onDestroy() {

        // Cleanup while ensuring that we don't terminate the store process if it is saving
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null) &&
                (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = PlaylistLoader.LoaderState.CANCELLED; // Cancels the running operation
        }

        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel(); // Cancels the running operation
        }

        super.onDestroy();
    }


    /**
     * Handles the service's intents.
     *
     * @param intent The incoming intent to be handled.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            // IntentService runs these intents one at a time on a single worker thread, in arrival
            // order.
            if ("com.talvalia.anna.All.fayrouz2018.Audio237716.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                // The default age is 24 * 60 * 60 * 1000 = 86400000 ms, one day.
                long maxAgeMillis = intent.getLongExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancel can come from onStartCommand or from either helper. Any of them
                    // wins over a loaded result.
                    if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio237716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist last set, such as NOT_FOUND,
                        // STALE or ERROR_LOADING, so receivers can tell why nothing loaded.
                        notLoadedIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    } else if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio237716.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers calling getCurrentPlaylist see the
                        // new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237716.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist from an earlier LOAD or setCurrentPlaylist. If
                // there is none, the result is ERROR_EXPANDING with no playlist ID.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each resource ID defaults to 0. Resources.getStringArray throws
                    // Resources.NotFoundException for an ID it cannot find, so callers need to
                    // supply all four.
                    int filesResourceId = intent.getIntExtra(
                            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra(
                            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra(
                            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra(
                            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra(
                            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                    // A null filename still passes this test. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFilename) &&
                            intent.getBooleanExtra(
                                    "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            playlistExpander = new PlaylistExpander(playlist.id, playlist.title);

                            if (playlistExpander != null) {
                                String[] mediaFiles = res.getStringArray(filesResourceId);
                                String[] titles = res.getStringArray(titlesResourceId);
                                String[] descriptions = res.getStringArray(descriptionsResourceId);
                                String[] trackTypes = res.getStringArray(trackTypesResourceId);
                                PlaylistExpander expander = playlistExpander;

                                // Copies the playlist's metadata so the expanded playlist keeps
                                // it.
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.image = playlist.image;

                                expandedPlaylist = expander.expand(
                                        mediaFiles, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The cancelled state is checked before the result, so a cancelled run reports
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio237716.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast so receivers read the expanded
                            // playlist.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }

                        // Saving happens after the EXPANDED broadcast, so the status goes on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237716.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237716.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }


    /**
     * Handles a request to start the service.
     *
     * @param intent The intent to start the service.
     * @param flags Any request flags.
     * @param startId A unique integer representing this specific request to start.
     * @return The start mode.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread before the intent is queued, so it can flag and cancel work
        // that is already running on the worker thread.
        if ((intent != null) && "com.talvalia.anna.All.fayrouz2018.Audio237716.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (playlistStore != null) {
                playlistStore.state = PlaylistLoader.LoaderState.CANCELLED; // Cancels the running operation
            }

            if (playlistExpander != null) {
                playlistExpander.cancel(); // Cancels the running operation
            }

            // Now shutdown the service
            stopSelf();
        }

        // The CANCEL intent is still passed to IntentService, so it is also queued for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Saves a playlist in local storage.
     *
     * @param playlist The playlist to store.
     * @param filename The filename to save it under.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename reports ERROR_SAVING without touching
        // storage.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistStore means onDestroy and onStartCommand act on this save, not on
            // an earlier load.
            playlistStore = new PlaylistLoader(playlist);

            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio237716.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }


    /**
     * Sets the service status and stores it in the app's shared preferences.
     *
     * @param status The status to set.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it for the STATUS extra.
        this.status = status;
        final SharedPreferences sharedPrefs = getSharedPreferences(
                "com.talvalia.anna.All.fayrouz2018.Audio237716.PlaylistManager", Activity.MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so getStatus called from another component sees
                // the new value at once. Blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }


    /**
     * Issues an error broadcast intent.
     *
     * @param filename The file with the playlist data.
     * @param playlistId The unique playlist ID.
     */
    private void broadcastError(String filename, String playlistId) {
        // Callers set the status first. The filename and playlist ID extras are added only when
        // they are non-null.
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio237716.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }


    /**
     * Determines if the service is expanding a playlist.
     *
     * @param context Context or context wrapper.
     * @return True if the service is expanding, otherwise false.
     */
    static boolean isExpanding(ContextWrapper context) {
        // These checks read the stored status, so they work without a reference to a service
        // instance.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    /**
     * Determines if the service is loading or expanding a playlist.
     *
     * @param context Context or context wrapper.
     * @return True if the service is loading or expanding, otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }


    /**
     * Determines if the service is saving or expanding a playlist.
     *
     * @param context Context or context wrapper.
     * @return True if the service is saving or expanding, otherwise false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
}
