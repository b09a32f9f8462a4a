/*
 * Runs playlist work on the IntentService worker thread. Each queued intent reaches
 * onHandleIntent, which does one of three things and reports the result as a broadcast: it loads a
 * cached Playlist from a file, expands the current Playlist with string-array resources, or saves
 * it. Every status change goes through setStatus, which keeps the status in a field and commits it
 * to shared preferences, so getStatus and the is* helpers can read it through any ContextWrapper.
 * The static currentPlaylist links the actions: LOAD and EXPAND set it, while EXPAND and SAVE read
 * it. Cancel requests are caught in onStartCommand on the main thread, which flags and stops the
 * running loader or expander.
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

public class Audio238632_PlaylistManager extends IntentService {

    // Loads, expands and saves Playlists on a background thread.
    // Callers send intents with the actions below; results come back as broadcasts
    // and the last status is persisted in the shared preferences.


    // These are the Intent actions that Activities can use to interact with this class.
    public static final String ACTION_LOAD = "com.talvalia.anna.All.fayrouz2018.Audio238632.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.talvalia.anna.All.fayrouz2018.Audio238632.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.talvalia.anna.All.fayrouz2018.Audio238632.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand before the intent is queued, so it can interrupt work already
     * running in onHandleIntent; onHandleIntent itself does nothing with it.
     */
    public static final String ACTION_CANCEL = "com.talvalia.anna.All.fayrouz2018.Audio238632.PlaylistManager.action.CANCEL";

    // The extras (arguments) Activities can take when calling this class.

    // Extras for ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE
    public static final String EXTRA_FILENAME = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME";

    // Extras for ACTION_LOAD only
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Extras for ACTION_EXPAND only
    public static final String EXTRA_FILES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Boolean extra, default false; when true, the expanded Playlist is saved under EXTRA_FILENAME
     * right after the EXPANDED broadcast.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Sent with broadcasts to identify the Playlist.
    public static final String EXTRA_PLAYLIST_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID";

    // These are the broadcast Intent actions that Activities should listen to, to get feedback from the work done by this class.
    public static final String BROADCAST_PLAYLIST_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio238632.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.talvalia.anna.All.fayrouz2018.Audio238632.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.talvalia.anna.All.fayrouz2018.Audio238632.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio238632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries the status name in BROADCAST_EXTRA_STATUS, plus EXTRA_FILENAME for load and save
     * failures or EXTRA_PLAYLIST_ID for expand failures, each added only when non-null.
     */
    public static final String BROADCAST_ERROR = "com.talvalia.anna.All.fayrouz2018.Audio238632.PlaylistManager.broadcast.ERROR";

    // Attributes to communicate with broadcast receipents.
    public static final String BROADCAST_EXTRA_STATUS = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS";

    // The application SharedPreferences that can be used to read info about this class' state.
    public static final String PREFERENCES_KEY = "com.talvalia.anna.All.fayrouz2018.Audio238632.PlaylistManager";

    // SharedPreferences keys for the items to persist in the shared preferences.
    public static final String PREFKEY_STATUS = "STATUS";

    // The last Playlist loaded, expanded or set.
    private static Playlist currentPlaylist;

    // The running loader and expander, kept so that they can be cancelled.
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Both fields are replaced by each LOAD, SAVE or EXPAND; the loader field also holds the
     * wrapper used for saving, which onDestroy leaves alone while the status is SAVING.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Used to allow for cancellation.
    private volatile boolean cancelled;

    // The last status set by this service.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name passed to super labels the worker thread that runs onHandleIntent.
     */
    public Audio238632_PlaylistManager() {
        super("Audio238632_PlaylistManager");
    }

    /**
     * The field is static, so every instance shares it; it stays null until a LOAD or EXPAND
     * succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a Playlist only when the loader ends neither done nor failed and the cached copy is
     * young enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or,
     * when the loader was cancelled, with the status left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist newPlaylist = null;
        // Stored in the field before loading starts, so onStartCommand or onDestroy can mark it
        // CANCELLED while load is running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now;
                // Captured before load, so the age is measured from when loading began. Example:
                // with the default limit of 86,400,000 ms and a timestamp 90,000,000 ms (25 hours)
                // before now, the age exceeds the limit and the status becomes STALE.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = (now - loader.timestamp);
                    // A limit of zero or less turns off the age check; a negative age, from a
                    // timestamp later than now, counts as stale.
                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    // A cancelled loader that did not fail sets no status here; onHandleIntent
                    // detects the cancellation and sets CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException extends IOException, so it must be caught first for
                // NOT_FOUND to be told apart from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Reads the value committed by setStatus and gives UNKNOWN when none was ever stored; valueOf
     * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFKEY_STATUS)) {
                String statusName = prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Success returns early after SAVED and
     * BROADCAST_PLAYLIST_SAVED; bad arguments or an IOException fall through to ERROR_SAVING and
     * an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wrapping the Playlist in a PlaylistLoader replaces the loader field, which is why
            // onDestroy checks for SAVING before cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so other components see the new value through getStatus as soon
     * as this returns; the field copy feeds broadcastError and the NOT_LOADED status extra.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFKEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the status field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * These helpers read the persisted status rather than a live instance, so they work without a
     * reference to the service; EXPANDING counts as loading and as saving too.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a pending or running load is flagged CANCELLED by
        // setting its state directly.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread one intent at a time, so a LOAD, EXPAND and SAVE never overlap; a
     * null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        boolean saveAfterExpansion = false;
        if (intent != null) {
            final String action = intent.getAction();
            String filename;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default max age for the playlist to be loaded from the cache is 24 hours.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && !("".equals(filename))) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    // Check for cancellation before broadcasting the status of the loading.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a Playlist within its age limit replaces currentPlaylist.
                                currentPlaylist = newPlaylist;
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(playlistLoadedIntent);
                            }
                        } else {
                            // Reached for STALE, NOT_FOUND and ERROR_LOADING, and when a
                            // non-failed load gave no Playlist; the status extra tells the
                            // receiver which status was left.
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Add a string representation of the status so that the receipient knows why it is not loaded.
                            playlistNotLoadedIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                            // Used by recipients to know what Playlist they were trying to load.
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                String playlistId = null;
                // Expansion works on the Playlist left by an earlier LOAD, EXPAND or
                // setCurrentPlaylist; without one, the action ends in ERROR_EXPANDING with no id.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four array ids must be supplied, because an id of 0 makes getStringArray
                    // throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String[] filenames;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, so a save can be requested with no
                    // name; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpansion = true;
                    }
                    // Catches a cancel that arrived before expansion started.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the id, folder, title, author, description and
                            // category of the current Playlist, and build gives the new Playlist
                            // from the four arrays; it is kept in the field so a cancel can reach
                            // it mid-expansion.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (expander != null) {
                                filenames = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                expander.title = playlist.title;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                newPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if ((expander != null) && expander.isCancelled()) { // Let the caller know that the expansion has been cancelled.
                        // Signal an error and do not broadcast the expanded Playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId); // So that the caller knows what Playlist caused the error.
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (newPlaylist != null) {
                                Intent playlistExpandedIntent = new Intent();
                                playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                sendBroadcast(playlistExpandedIntent);
                            }
                            // Saving runs only after the EXPANDED broadcast, so the status moves
                            // from EXPANDED on to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpansion) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and turns a null current Playlist or a missing
                // filename into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the loader or
        // expander while onHandleIntent is still busy with an earlier intent.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The cancel intent is still passed to super and queued, where onHandleIntent ignores
            // it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
