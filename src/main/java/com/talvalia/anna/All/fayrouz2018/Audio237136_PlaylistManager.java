/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and reports
 * each outcome as a broadcast. onHandleIntent dispatches on the action. LOAD reads a file through
 * Playlist.PlaylistLoader and keeps it only if it is young enough. EXPAND rebuilds the current
 * playlist from four string-array resources through Playlist.PlaylistExpander and may then save
 * it. SAVE writes the current playlist. Each step records a PlaylistStatus in a field and in
 * private SharedPreferences, so other components can query progress through the static readStatus
 * helpers. CANCEL is acted on in onStartCommand, which flags the running loader and expander.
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

public class Audio237136_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance, and read by other code through getPlaylist. It is replaced only
     * after a successful load or expand. While it is null, EXPAND ends as ERROR_EXPANDING and SAVE
     * ends as ERROR_SAVING.
     */
    private static Playlist currentPlaylist;

    /**
     * Set by onStartCommand on the main thread and read on the worker thread, hence volatile.
     * Nothing here clears it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status. broadcastError sends its name, so each error path calls
     * setStatus before broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on the worker thread by each load or save. onStartCommand and onDestroy read it
     * from the main thread to flag cancellation, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Set by each expansion. onStartCommand and onDestroy call cancel on it from the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Reads EXTRA_FILENAME and an optional EXTRA_MAX_AGE_MILLISECS.
     */
    static final String ACTION_LOAD =
            "com.talvalia.anna.All.fayrouz2018.Audio237136.PlaylistManager.action.LOAD";

    static final String ACTION_SAVE =
            "com.talvalia.anna.All.fayrouz2018.Audio237136.PlaylistManager.action.SAVE";

    /**
     * Reads the four resource-id extras. It may also read EXTRA_FILENAME with
     * EXTRA_SAVE_AFTER_EXPANDING to save the result.
     */
    static final String ACTION_EXPAND =
            "com.talvalia.anna.All.fayrouz2018.Audio237136.PlaylistManager.action.EXPAND";

    /**
     * Acted on in onStartCommand; onHandleIntent does nothing with it.
     */
    static final String ACTION_CANCEL =
            "com.talvalia.anna.All.fayrouz2018.Audio237136.PlaylistManager.action.CANCEL";

    static final String EXTRA_FILENAME =
            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID =
            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * All result broadcasts below are sent with CATEGORY_DEFAULT. They carry the filename or, for
     * an expansion, the playlist id.
     */
    static final String ACTION_PLAYLIST_LOADED =
            "com.talvalia.anna.All.fayrouz2018.Audio237136.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.talvalia.anna.All.fayrouz2018.Audio237136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED =
            "com.talvalia.anna.All.fayrouz2018.Audio237136.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED =
            "com.talvalia.anna.All.fayrouz2018.Audio237136.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Carries EXTRA_STATUS with the status name, plus the filename or playlist id when the failing
     * path knows them.
     */
    static final String ACTION_ERROR =
            "com.talvalia.anna.All.fayrouz2018.Audio237136.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_STATUS =
            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS";

    /**
     * Key in the private preferences file that holds the status enum's name().
     */
    static final String STATUS_PREF_KEY = "STATUS";

    /**
     * When absent, the default is 86400000 ms (24 × 60 × 60 × 1000, one day). Zero or a negative
     * value turns the age check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Each names a string-array resource; a missing extra reads as 0.
     */
    static final String EXTRA_FILES_RES_ID =
            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when EXTRA_FILENAME is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Audio237136_PlaylistManager()
    {
        // Name given to the IntentService worker thread.
        super("Audio237136_PlaylistManager");
    }

    /*
     * Methods for mediating access to the playlist.
     */

    static Playlist getPlaylist()
    {
        // No locking: the field is written on the worker thread, and callers may read it from
        // other threads.
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Reads the value that setStatus wrote to the same private preferences file, so it works from
     * any component, even after the service has ended. Returns UNKNOWN if nothing has been stored
     * yet.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // See if a status variable is persisted from an earlier pass.
        SharedPreferences prefs =
            ctx.getSharedPreferences(
                    "com.talvalia.anna.All.fayrouz2018.Audio237136.PlaylistManager",
                    Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY))
        {
            String statusName =
                prefs.getString(
                        STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant; setStatus writes only name() values.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isLoading(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        // EXPANDING counts as loading here and as saving in isSaving, so both report true during
        // an expansion.
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * broadcastError reads the field right after a call, and the preference lets readStatus see
     * progress from outside the service.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // Remember the new status.

        this.status = newStatus;

        // Persist it so that it can be read even if the service dies.

        SharedPreferences prefs =
            this.getSharedPreferences(
                    "com.talvalia.anna.All.fayrouz2018.Audio237136.PlaylistManager",
                    Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit() writes synchronously before it returns, so a readStatus call made
                // afterwards sees this value.
                editor.putString(STATUS_PREF_KEY, newStatus.name());

                // Persist the changes now while we remember
                // there's been an update.
                editor.commit();
            }
        }
    }

    /**
     * Returns null unless the file loads and is young enough. Status ends as FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING. If the store reports cancel, status stays as the caller left it,
     * and a reported failure gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;
        // Kept in the field rather than a local so that onStartCommand can mark this load
        // cancelled while it runs.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null)
        {
            try
            {
                // Taken before load, so the time spent reading the file does not count toward its
                // age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A load that is cancelled but has not failed sets no status here; onHandleIntent
                // then reports it as CANCELLED_LOADING.
                if (playlistStore.isCancelled() ||
                    playlistStore.hasFailed())
                {
                    // Loading was cancelled or failed.
                    if (playlistStore.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    long ts = playlistStore.timestamp;
                    long ageInMS = now - ts;
                    // Example with the one-day default of 86400000 ms: a file stamped 3600000 ms
                    // ago gives ageInMS 3600000, which is in range, so FRESH. A file stamped two
                    // days ago gives 172800000, so STALE and null. A timestamp later than now
                    // gives a negative age, which is STALE unless maxAgeMilliSecs is 0 or less.
                    if (maxAgeMilliSecs <= 0 ||
                        (ageInMS >= 0 && ageInMS <= maxAgeMilliSecs))
                    {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // No playlist, or a null or empty filename, fails before any store is created. It ends
        // with ERROR_SAVING and an error broadcast carrying whatever filename was given.
        if (playlist == null ||
            filename == null ||
            "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            // Set before the store runs, so onDestroy leaves this write alone; onDestroy skips the
            // loader while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a CANCEL that arrives now sets the state of this save's
            // loader.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null)
            {
                try
                {
                    playlistStore.save(this, filename);
                    // SAVED is set before the broadcast, so receivers calling readStatus see the
                    // final state.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Extras are added only when non-null, so receivers must allow for both the filename and the
     * playlist id being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /*
     * Lifecycle methods.
     */

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // During SAVING the loader is left alone; otherwise a pending or running loader is marked
        // CANCELLED. A pending or running expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING &&
            playlistStore != null &&
            (playlistStore.isPending() || playlistStore.isRunning()))
        {
            playlistStore.state =
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
            (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Set first so that isLoading reports true for the whole load. A cancelled load
                // leaves it at LOADING until the cancel check below.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // 1 day
                // A null or empty filename fails at once with ERROR_LOADING, and no load is
                // attempted.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAge);
                    // Checked before the null test, so a cancelled load is reported through
                    // ACTION_ERROR and not through ACTION_PLAYLIST_NOT_LOADED.
                    if (cancelled ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        // They called cancel during or immediately after loading.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        // Broadcast the bad news that we couldn't load
                        // the playlist.
                        Intent playlistEvent = new Intent();
                        playlistEvent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        playlistEvent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Holds the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        playlistEvent.putExtra(EXTRA_STATUS, status.name());
                        playlistEvent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(playlistEvent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // Broadcast the good news about the playlist.
                            Intent playlistEvent = new Intent();
                            playlistEvent.setAction(ACTION_PLAYLIST_LOADED);
                            playlistEvent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers calling getPlaylist get
                            // the new playlist. The status stays FRESH, as loadPlaylist left it.
                            setPlaylist(playlist);
                            playlistEvent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(playlistEvent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                // A local copy, so a setPlaylist from another thread during the expansion does not
                // change which playlist is expanded.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null)
                {
                    String playlistToExpandId = playlistToExpand.id;
                    // Expand the already-loaded playlist.
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, because the empty string never equals
                    // null. savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename))
                    {
                        saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist playlist = null;
                    // Check for cancellation before the potentially lengthy expansion.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        // Returns without any further broadcast, and the status stays
                        // CANCELLED_EXPANDING.
                        return;
                    }
                    else if (playlistToExpand != null)
                    {
                        Resources res = this.getResources();
                        // Without resources, playlist stays null and the result is
                        // ERROR_EXPANDING.
                        if (res != null)
                        {
                            // The new builder keeps the id, title, description, image, author
                            // and category. Tracks come only from the four resource arrays.
                            playlistExpander =
                                new Playlist.PlaylistExpander(
                                        playlistToExpand.id,
                                        playlistToExpand.title);
                            if (playlistExpander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.image = playlistToExpand.image;
                                playlistExpander.author = playlistToExpand.author;
                                playlistExpander.category = playlistToExpand.category;
                                // expand takes the four arrays and build returns the new Playlist.
                                // If the expander is cancelled meanwhile, the check below reports
                                // that instead of the result.
                                playlist =
                                    playlistExpander.expand(files, titles, descriptions, trackTypes)
                                                    .build();
                            }
                        }
                    }
                    // Cancellation wins over both failure and success, and nothing is stored or
                    // saved in that case.
                    if (playlistExpander != null &&
                            playlistExpander.isCancelled())
                    {
                        // They called cancel during or just after expanding the playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    }
                    else if (playlist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    }
                    else
                    {
                        // When a save follows, the status then moves to SAVING and ends as SAVED
                        // or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null)
                        {
                            // Broadcast the good news about the playlist.
                            Intent playlistEvent = new Intent();
                            playlistEvent.setAction(ACTION_PLAYLIST_EXPANDED);
                            playlistEvent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers calling getPlaylist see
                            // the expanded playlist.
                            setPlaylist(playlist);
                            playlistEvent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(playlistEvent);
                        }
                        // Saving follows the broadcast, so receivers get PLAYLIST_EXPANDED first
                        // and then PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
                else
                {
                    // There is no loaded playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is set here and again in savePlaylist. A null current playlist or an
                // empty filename turns it into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
            // runs queued intents one at a time on the worker. A cancel handled here therefore
            // reaches a job that is still running.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistStore != null)
                {
                    playlistStore.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // Stops the service, which leads to onDestroy.
                stopSelf();
            }
        }
        // The superclass call still queues the intent, so CANCEL also reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
