/*
 * Runs load, expand and save requests for one shared playlist kept in a static field, one intent
 * at a time on a worker thread, and reports each outcome by broadcast. After each step it writes a
 * status enum to private SharedPreferences, so other components can poll it through the static
 * helpers. Load reads a file with a PlaylistLoader, checks its age and puts the result in
 * currentPlaylist. Expand and save both work on that field, so they need an earlier load or
 * setCurrentPlaylist to have filled it. Cancel requests are caught in onStartCommand, which marks
 * the live loader and expander so the running request sees the cancellation.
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

public class Audio238697_PlaylistManager extends IntentService
{
    /**
     * Every broadcast carries CATEGORY_DEFAULT; ERROR and NOT_LOADED also carry the STATUS extra,
     * with the filename or playlist id added when known.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio238697.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio238697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.talvalia.anna.All.fayrouz2018.Audio238697.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.talvalia.anna.All.fayrouz2018.Audio238697.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.talvalia.anna.All.fayrouz2018.Audio238697.PlaylistManager.broadcast.ERROR";

    /**
     * This action is acted on in onStartCommand; if it only waited in the queue, it would run
     * after the request it means to stop.
     */
    static final String ACTION_CANCEL = "com.talvalia.anna.All.fayrouz2018.Audio238697.PlaylistManager.action.CANCEL";

    static final String ACTION_LOAD = "com.talvalia.anna.All.fayrouz2018.Audio238697.PlaylistManager.action.LOAD";

    static final String ACTION_SAVE = "com.talvalia.anna.All.fayrouz2018.Audio238697.PlaylistManager.action.SAVE";

    static final String ACTION_EXPAND = "com.talvalia.anna.All.fayrouz2018.Audio238697.PlaylistManager.action.EXPAND";

    /**
     * The four RES_ID extras name string-array resources that are passed in parallel to the
     * expander; FILENAME is read by load, save and expand-with-save.
     */
    static final String PLAYLIST_EXTRA_FILENAME     = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME";
    static final String PLAYLIST_EXTRA_FILES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID";
    static final String PLAYLIST_EXTRA_TITLES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID";
    static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String PLAYLIST_EXTRA_PLAYLIST_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID";
    static final String PLAYLIST_EXTRA_STATUS = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives a single service instance in the same process; only a successful load
     * or expand replaces it.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

    /**
     * The status is stored under one key, so a reader needs no binding to the service to learn the
     * last step taken.
     */
    private static final String PREFS_NAME = "com.talvalia.anna.All.fayrouz2018.Audio238697.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy touch these from the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * In-memory copy used for broadcast extras and the onDestroy check; it starts as UNKNOWN in
     * each new instance even when the preferences still hold an older value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    @SuppressWarnings("unused")
    public Audio238697_PlaylistManager()
    {
        super("Audio238697_PlaylistManager");
    }

    /**
     * Gives UNKNOWN when the key was never written; otherwise valueOf parses the stored name, and
     * it throws IllegalArgumentException if that name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
            String statusName = prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns already sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the persisted status, so they report the last step of any instance,
     * including one destroyed partway through a request.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A pending or running loader is cancelled unless a save is in progress, so a save is not
     * interrupted; an active expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The cancelled flag is never reset, so any later load or expand handled by this instance is
     * reported as cancelled. super still queues the cancel intent, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
                // The default of 24*60*60*1000 = 86,400,000 ms is one day; loadPlaylist skips the
                // age check for a value of 0 or less.
                long maxAgeMillisecs = intent.getLongExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A missing or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading returns; an expander cancelled during an earlier
                    // expand in this instance also counts here.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // On null, loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING,
                        // and that status goes out with the broadcast so receivers can tell these
                        // cases apart.
                        if (playlist != null) {
                            Intent response = new Intent();
                            response.setAction(BROADCAST_PLAYLIST_LOADED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            response.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
                            sendBroadcast(response);
                        } else {
                            Intent response = new Intent();
                            response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            response.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
                            response.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
                            sendBroadcast(response);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // With no current playlist, the request fails as ERROR_EXPANDING with neither a
                // filename nor a playlist id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist resultPlaylist = null;
                    // A missing extra yields 0, which is never a valid resource id, so
                    // getStringArray would throw; callers must supply all four.
                    int filesResId = intent.getIntExtra(PLAYLIST_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PLAYLIST_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) &&
                            intent.getBooleanExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder copies author, image, description and category from the
                            // source playlist, so only the tracks come from the resources.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = playlist.author;
                                expander.image = playlist.image;
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                resultPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander takes precedence over any result it built; only a
                    // non-null result sets EXPANDED, replaces currentPlaylist and broadcasts its
                    // id.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (resultPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (resultPlaylist != null) {
                            Intent response = new Intent();
                            response.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = resultPlaylist;
                            response.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, resultPlaylist.id);
                            sendBroadcast(response);
                        }
                        // The save runs within the same intent, so status moves on from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING, and a second broadcast
                        // follows.
                        if (saveAfterExpanding) {
                            savePlaylist(resultPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A null currentPlaylist or filename makes savePlaylist report ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded and is fresh. Otherwise it returns null, and
     * status becomes STALE, NOT_FOUND or ERROR_LOADING. If the loader was cancelled, status keeps
     * its earlier value.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the
                // request. Example: with a max age of 86,400,000 and a file timestamp 90,000,000
                // ms earlier, the age exceeds the limit and the status becomes STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()) {
                    // skip
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = now - loader.timestamp;
                    // A negative age, meaning a timestamp later than now, also counts as STALE.
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Status is set to SAVING here as well, because the expand path calls this directly; that also
     * stops onDestroy from cancelling the new loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by one wrapping the playlist to save, so a cancel
            // request acts on this save rather than on an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent response = new Intent();
                response.setAction(BROADCAST_PLAYLIST_SAVED);
                response.addCategory(Intent.CATEGORY_DEFAULT);
                response.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
                sendBroadcast(response);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached by every path that did not return after a successful save, including rejected
        // arguments and an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The current status name tells receivers which stage failed; the filename and id extras are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent response = new Intent();
        response.setAction(BROADCAST_ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
        if (filename != null) {
            response.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            response.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(response);
    }
}
