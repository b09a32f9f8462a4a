/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * by broadcast. onHandleIntent dispatches on the action: LOAD reads a stored playlist through
 * PlaylistLoader and checks its age, EXPAND builds a fuller playlist from four string-array
 * resources through PlaylistExpander and may then save it, and SAVE writes the current playlist.
 * EXPAND and SAVE work on the static currentPlaylist, so a playlist must first be loaded or set
 * through setCurrentPlaylist, or they report an error. Each phase is recorded by setStatus in a
 * field and in SharedPreferences, where the static is* helpers read it. CANCEL intents are caught
 * in onStartCommand on the main thread, which sets a flag and cancels the loader or expander held
 * in volatile fields.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.talvalia.anna.All.fayrouz2018.Playlist.PlaylistExpander;
import com.talvalia.anna.All.fayrouz2018.Playlist.PlaylistLoader;
import com.talvalia.anna.All.fayrouz2018.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio239078_PlaylistManager extends IntentService {
    /**
     * Matched in onHandleIntent; ACTION_CANCEL is also matched earlier in onStartCommand.
     */
    public static final String ACTION_SAVE = "com.example.player.All.fayrouz2018.Audio239078.PlaylistManager.action.SAVE";
    public static final String ACTION_LOAD = "com.example.player.All.fayrouz2018.Audio239078.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = "com.example.player.All.fayrouz2018.Audio239078.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.example.player.All.fayrouz2018.Audio239078.PlaylistManager.action.EXPAND";
    /**
     * Resource ids of the four string arrays read by EXPAND; each defaults to 0 when the extra is
     * absent.
     */
    public static final String EXTRA_FILES_RES_ID = "com.example.player.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.example.player.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.player.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.player.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.example.player.All.fayrouz2018.PlaylistManager.extra.FILENAME";
    /**
     * Age limit for LOAD in milliseconds. It defaults to one day, and zero or a negative value
     * turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_IN_MILLISECS = "com.example.player.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final long MILLISECS_PER_DAY = 86400000L;
    /**
     * The status is kept in this private preferences file under PREFS_KEY_STATUS as an enum name,
     * so getStatus can read it from any ContextWrapper.
     */
    public static final String PREFS_NAME = "com.example.player.All.fayrouz2018.Audio239078.PlaylistManager";
    public static final String PREFS_KEY_STATUS = "STATUS";
    private static Playlist currentPlaylist = null; // Currently loaded/expanded playlist.
    /**
     * Each broadcast is sent with CATEGORY_DEFAULT; the extras differ by outcome.
     */
    public static final String PLAYLIST_SAVED =
            "com.example.player.All.fayrouz2018.Audio239078.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_NOT_LOADED =
            "com.example.player.All.fayrouz2018.Audio239078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_LOADED =
            "com.example.player.All.fayrouz2018.Audio239078.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED =
            "com.example.player.All.fayrouz2018.Audio239078.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR =
            "com.example.player.All.fayrouz2018.Audio239078.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_PLAYLIST_ID =
            "com.example.player.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries a PlaylistStatus name, taken from the status field at send time.
     */
    public static final String EXTRA_STATUS = "com.example.player.All.fayrouz2018.PlaylistManager.extra.STATUS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.player.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds the last value passed to setStatus. It is volatile because the worker thread writes it
     * and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read by the worker thread between steps.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on each load or save so that onStartCommand and onDestroy can reach the running
     * loader.
     */
    private volatile PlaylistLoader playlistStore;
    private volatile PlaylistExpander expander;

    // region getters/setters
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist pl) {
        Audio239078_PlaylistManager.currentPlaylist = pl;
    }

    /**
     * Returns UNKNOWN when the key is absent. Otherwise it converts the stored name back with
     * valueOf; names are written only by setStatus.
     */
    static PlaylistStatus getStatus(final ContextWrapper cw) {
        PlaylistStatus returnVal = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            returnVal = PlaylistStatus.valueOf(prefs.getString(
                    PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return returnVal;
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns already sees the
     * new value.
     */
    private void setStatus(final PlaylistStatus stat) {
        status = stat;
        final SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();

            if (prefsEdit != null) {
                prefsEdit.putString(PREFS_KEY_STATUS, stat.name());
                prefsEdit.commit();
            }
        }
    }

    static boolean isExpanding(final ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus stat = getStatus(cw);
        return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus stat = getStatus(cw);
        return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
    }
    // endregion

    public Audio239078_PlaylistManager() {
        super("Audio239078_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A load still in progress is cancelled when the service is destroyed, but a save is left
        // alone while the status is SAVING.
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the work
        // already running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistStore != null) {
                playlistStore.state = LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Terminate right away.
            stopSelf();
        }
        // The cancel intent is still queued here; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is MILLISECS_PER_DAY.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_IN_MILLISECS, MILLISECS_PER_DAY);
                Playlist playlist = null;

                // A null or empty filename skips loading and ends in ERROR_LOADING with an ERROR
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any of three cancel signals (the service flag, the loader or the expander)
                    // turns the result into CANCELLED_LOADING and an ERROR broadcast, even if a
                    // playlist was read.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) // Broadcast loaded.
                        {
                            if (playlist != null) {
                                final Intent nextIntent = new Intent();
                                nextIntent.setAction(PLAYLIST_LOADED);
                                nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is published before the broadcast is sent, so
                                // receivers can fetch it with getCurrentPlaylist.
                                Audio239078_PlaylistManager.setCurrentPlaylist(playlist);
                                nextIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(nextIntent);
                            }
                        } else // Broadcast not loaded.
                        {
                            final Intent nextIntent = new Intent();
                            nextIntent.setAction(PLAYLIST_NOT_LOADED);
                            nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status says why nothing loaded: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            nextIntent.putExtra(EXTRA_STATUS, status.name());
                            nextIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(nextIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                // The id is captured before expansion so that error broadcasts can still name the
                // playlist.
                String playlistId = (playlist == null ? null : playlist.id);

                if (playlist != null) {
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename other than the empty string.
                    final boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Resources res;

                    // A cancel that arrived before expansion stops here with CANCELLED_EXPANDING.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null && (res = getResources()) != null) {
                        // Kept in a field so onStartCommand and onDestroy can cancel it during
                        // expand.
                        expander = new PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Copies the loaded playlist's metadata onto the expander so that the
                            // built playlist keeps it.
                            expander.author = playlist.author;
                            expander.image = playlist.image;
                            expander.description = playlist.description;
                            expander.category = playlist.category;

                            // The four arrays go to expand, and build returns a new playlist that
                            // replaces the loaded one.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else playlist = null;
                    } else playlist = null;

                    // A cancel during expansion takes precedence over any result that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else // Not cancelled
                    {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                final Intent nextIntent = new Intent();
                                nextIntent.setAction(PLAYLIST_EXPANDED);
                                nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist now holds the expanded playlist, which a later
                                // SAVE will write.
                                Audio239078_PlaylistManager.setCurrentPlaylist(playlist);
                                nextIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                sendBroadcast(nextIntent);
                            }

                            // Runs after the EXPANDED broadcast on the same worker thread, so the
                            // status moves on to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No current playlist means an ERROR broadcast that carries neither a filename
                    // nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null currentPlaylist or a missing filename ends in the error path inside
                // savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Callers set the status first, so the EXTRA_STATUS value tells receivers which phase failed.
     * Null filename or id extras are left out.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent nextIntent = new Intent();
        nextIntent.setAction(ERROR);
        nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
        nextIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            nextIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            nextIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(nextIntent);
    }

    /**
     * Only a successful save returns early. A null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new PlaylistLoader(playlist);

            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    final Intent nextIntent = new Intent();
                    nextIntent.setAction(PLAYLIST_SAVED);
                    nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    nextIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(nextIntent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns a playlist only when it is fresh, setting FRESH, STALE, NOT_FOUND or ERROR_LOADING.
     * If the loader is cancelled without failing, it returns null and leaves the status unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist nextPlaylist = null;
        playlistStore = new PlaylistLoader();

        if (playlistStore != null) {
            try {
                // The time is read before load, so time spent reading the file does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();

                playlistStore.load(this, filename);

                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    final long ageMillisecs = (now - playlistStore.timestamp);
                    // Example: with a limit of 86,400,000 ms and a timestamp 90,000,000 ms before
                    // now, the age exceeds the limit and the result is STALE with null. A
                    // timestamp later than now gives a negative age and is also STALE, while a
                    // limit of 0 accepts any age.
                    if (maxAgeMillisecs <= 0L || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        nextPlaylist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return nextPlaylist;
    }
}
