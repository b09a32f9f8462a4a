/*
 * Background service that loads, expands and saves the application's single playlist, one request
 * at a time on the IntentService worker thread, and reports each outcome by broadcast.
 * onHandleIntent dispatches on the intent action. LOAD reads a file through PlaylistLoader and
 * rejects it when it is older than a maximum age. EXPAND rebuilds the current playlist through
 * PlaylistExpander from four string-array resources and may then save it, while SAVE writes the
 * current playlist to a file. Status changes go through setStatus, which persists a PlaylistStatus
 * in private preferences so static helpers such as isLoadingOrExpanding can answer without a
 * running service, and results are published in the static currentPlaylist before the LOADED or
 * EXPANDED broadcast goes out. A CANCEL intent is acted on in onStartCommand on the main thread,
 * flagging the loader, the expander and the cancelled field that the worker checks.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.talvalia.anna.All.fayrouz2018.Playlist.PlaylistExpander;
import com.talvalia.anna.All.fayrouz2018.Playlist.PlaylistLoader;
import com.talvalia.anna.All.fayrouz2018.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio239085_PlaylistManager extends IntentService {
    // extra messages
    public static final String EXTRA_FILES_RES_ID =
            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_FILENAME =
            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME";

    /**
     * Maximum playlist age in milliseconds for LOAD; a missing extra means 86,400,000 (24 hours),
     * and zero or a negative value turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Carries PlaylistStatus.name() in error and not-loaded broadcasts, so receivers can turn it
     * back into a constant with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS =
            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID =
            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // broadcast messages
    public static final String PLAYLIST_LOADED =
            "com.talvalia.anna.All.fayrouz2018.Audio239085.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String PLAYLIST_NOT_LOADED =
            "com.talvalia.anna.All.fayrouz2018.Audio239085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String PLAYLIST_SAVED =
            "com.talvalia.anna.All.fayrouz2018.Audio239085.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String PLAYLIST_EXPANDED =
            "com.talvalia.anna.All.fayrouz2018.Audio239085.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Sent for cancelled loads, loads without a filename, cancelled or failed expansions and
     * failed saves; broadcastError adds the status and, when known, the filename or playlist id.
     */
    public static final String PLAYLIST_MANAGER_ERROR =
            "com.talvalia.anna.All.fayrouz2018.Audio239085.PlaylistManager.broadcast.ERROR";

    // actions handled in onHandleIntent()
    private static final String ACTION_LOAD =
            "com.talvalia.anna.All.fayrouz2018.Audio239085.PlaylistManager.action.LOAD";

    private static final String ACTION_SAVE =
            "com.talvalia.anna.All.fayrouz2018.Audio239085.PlaylistManager.action.SAVE";

    private static final String ACTION_EXPAND =
            "com.talvalia.anna.All.fayrouz2018.Audio239085.PlaylistManager.action.EXPAND";

    private static final String ACTION_CANCEL =
            "com.talvalia.anna.All.fayrouz2018.Audio239085.PlaylistManager.action.CANCEL";

    /**
     * Private preferences file holding only the last status under PREFS_KEY_STATUS, written by
     * setStatus and read by loadStoredStatus.
     */
    private static final String PREFS_FILENAME =
            "com.talvalia.anna.All.fayrouz2018.Audio239085.PlaylistManager";

    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; it
     * mirrors the value persisted by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save and kept in a field so onStartCommand and onDestroy can mark
     * it cancelled from the main thread while the worker is using it.
     */
    private volatile PlaylistLoader playlistLoader;
    /**
     * Created per expansion; onStartCommand and onDestroy call cancel() on it, and LOAD also
     * counts a cancelled expander left from an earlier expansion in this instance as a cancelled
     * load.
     */
    private volatile PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and cleared nowhere in this class, so a later LOAD handled by
     * the same instance still runs but reports CANCELLED_LOADING, and a later EXPAND with a
     * current playlist is skipped as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    // this is the one and only playlist in the application
    private static Playlist currentPlaylist = null;

    public Audio239085_PlaylistManager(){
        // The name passed here is given to the IntentService worker thread.
        super("Audio239085_PlaylistManager");
    }

    // gets currently loaded or expanded playlist
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Returns null when the load is cancelled or interrupted, stale, not found or fails with an
     * IOException. Cancelled loads leave the status at LOADING; interrupted ones set ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxage){
        long curtime = 0;
        Playlist playlist = null;

        // Stored in the field before loading starts so a CANCEL arriving mid-load can mark this
        // loader.
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so the age is measured from when the request started
                // rather than when reading ended.
                curtime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // make sure loading wasn't interrupted or cancelled
                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    // see if it is recent enough
                    long age = curtime - playlistLoader.timestamp;
                    // A playlist is accepted when maxage is 0 or less, or when age lies between 0
                    // and maxage; for example, maxage 86,400,000 and a timestamp 90,000,000 ms
                    // before curtime give age 90,000,000 > maxage, so STALE is stored and null
                    // returned, and a timestamp later than curtime (negative age) is STALE too.
                    if (!(maxage > 0 && (age < 0 || age > maxage))) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is caught before its parent IOException so a missing file
                // reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // fetches stored status from preferences
    static PlaylistStatus loadStoredStatus(ContextWrapper contextWrapper){
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(Audio239085_PlaylistManager.PREFS_FILENAME,
                MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(Audio239085_PlaylistManager.PREFS_KEY_STATUS)) {
                // Only setStatus writes this key, always with an enum name, so valueOf receives a
                // valid constant.
                status = PlaylistStatus.valueOf(prefs.getString(Audio239085_PlaylistManager.PREFS_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    // replaces the current playlist
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    // saved the passed in playlist to the indicated file
    private void savePlaylist(Playlist playlist, String filename){
        // A null playlist or a null or empty filename skips the write and falls through to the
        // ERROR_SAVING tail.
        if (playlist != null && filename != null && !"".equals(filename)){
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist being written; onDestroy
            // leaves it running while status is SAVING.
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // tell listeners about it
                    Intent intent = new Intent();
                    intent.setAction(Audio239085_PlaylistManager.PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Audio239085_PlaylistManager.EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                    // Returning here skips the ERROR_SAVING broadcast below.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        // if we got here then playlist wasn't saved
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename can be null on this path; broadcastError then leaves the filename extra out.
        broadcastError(filename, null);
    }

    // sets status and stores in preferences
    private void setStatus(PlaylistStatus newStatus){
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(Audio239085_PlaylistManager.PREFS_FILENAME,
                MODE_PRIVATE);
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null){
                editor.putString(Audio239085_PlaylistManager.PREFS_KEY_STATUS, newStatus.name());
                // commit() writes synchronously, so the status is persisted before the caller goes
                // on to broadcast.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio239085_PlaylistManager.PLAYLIST_MANAGER_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, which is why every caller runs setStatus before
        // broadcastError.
        intent.putExtra(Audio239085_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio239085_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio239085_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Reads the persisted status rather than the field, so any component can call it without a
     * service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper){
        boolean expanding = false;
        if (Audio239085_PlaylistManager.loadStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING){
            expanding = true;
        }
        return expanding;
    }

    /**
     * Like isExpanding, these answer from the last persisted status, which stays in place after
     * the service stops until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
        boolean loadingOrExpanding = false;
        PlaylistStatus playlistStatus = Audio239085_PlaylistManager.loadStoredStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING){
            loadingOrExpanding = true;
        }
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
        boolean savingOrExpanding = false;
        PlaylistStatus playlistStatus = Audio239085_PlaylistManager.loadStoredStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING){
            savingOrExpanding = true;
        }
        return savingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // stop a running load, but let a save finish
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                // The loader is stopped by setting its state field directly, while the expander
                // exposes cancel() instead.
                playlistLoader.state = LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    // actual service code
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one queued intent at a time, so LOAD, EXPAND
        // and SAVE requests run one after another.
        if (intent != null) {
            final String action = intent.getAction();

            // LOAD
            if (Audio239085_PlaylistManager.ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                // LOADING is persisted before any work, which isLoadingOrExpanding then reports to
                // other components.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Audio239085_PlaylistManager.EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long maxage = intent.getLongExtra(Audio239085_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxage);

                    // were we cancelled?
                    boolean loadCancelled = cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled());

                    if (loadCancelled){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    // successfully loaded and now "current" so let the app know
                    } else if (playlist != null){
                        if (playlist != null) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Audio239085_PlaylistManager.PLAYLIST_LOADED);
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            Audio239085_PlaylistManager.setCurrentPlaylist(playlist);
                            sendIntent.putExtra(Audio239085_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(sendIntent);
                        }
                    // tell listeners it's done but no playlist was loaded
                    }  else {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Audio239085_PlaylistManager.PLAYLIST_NOT_LOADED);
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist stored, such as STALE or NOT_FOUND, so
                        // receivers can tell why nothing was loaded.
                        sendIntent.putExtra(Audio239085_PlaylistManager.EXTRA_STATUS, status.name());
                        sendIntent.putExtra(Audio239085_PlaylistManager.EXTRA_FILENAME, filename);
                        sendBroadcast(sendIntent);
                    }
                } else {
                    // A null or empty filename is reported as a load error without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            // EXPAND
            } else if (Audio239085_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // operates on the currently loaded playlist; its ID is used to report errors
                Playlist curplaylist = Audio239085_PlaylistManager.getCurrentPlaylist();
                if (curplaylist != null){
                    // Captured before expansion so error broadcasts name the playlist that was
                    // being expanded.
                    String rootid = curplaylist.id;

                    // Each resource id defaults to 0 when its extra is missing, so callers supply
                    // all four array ids.
                    int filesrid = intent.getIntExtra(Audio239085_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesrid = intent.getIntExtra(Audio239085_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audio239085_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int tracktypesrid = intent.getIntExtra(Audio239085_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(Audio239085_PlaylistManager.EXTRA_FILENAME);
                    boolean savePlaylist = false;
                    // A null filename also passes this test and reads the save flag; savePlaylist
                    // then reports ERROR_SAVING for it.
                    if (!"".equals(filename)){
                        savePlaylist = intent.getBooleanExtra(Audio239085_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }

                    // skip the expansion if a cancel was requested
                    if (!cancelled){
                        Resources res = getResources();
                        if (res != null){
                            // Stored in the field before expanding so onStartCommand or onDestroy
                            // can cancel it while expand runs.
                            playlistExpander = new PlaylistExpander(curplaylist.id, curplaylist.title);
                            if (playlistExpander != null){
                                String[] files = res.getStringArray(filesrid);
                                String[] titles = res.getStringArray(titlesrid);
                                String[] desc = res.getStringArray(descriptionsResId);
                                String[] tracktypes = res.getStringArray(tracktypesrid);
                                // copy the playlist settings into the expander
                                playlistExpander.description = curplaylist.description;
                                playlistExpander.category = curplaylist.category;
                                playlistExpander.author = curplaylist.author;
                                playlistExpander.image = curplaylist.image;
                                playlist = playlistExpander.expand(files, titles, desc, tracktypes).build();
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, curplaylist.id);
                        return;
                    }

                    // were we cancelled?
                    boolean expansionCancelled = playlistExpander != null && playlistExpander.isCancelled();

                    if (expansionCancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rootid);
                    // make sure we're not returning a null playlist
                    } else if (playlist != null){
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Audio239085_PlaylistManager.PLAYLIST_EXPANDED);
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the current playlist before broadcasting, as LOAD does, so
                            // receivers and a later SAVE see the expanded playlist.
                            Audio239085_PlaylistManager.setCurrentPlaylist(playlist);
                            sendIntent.putExtra(Audio239085_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(sendIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so PLAYLIST_SAVED or an
                        // ERROR_SAVING error follows it.
                        if (savePlaylist){
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when no playlist was built, for example when getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, rootid);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            // SAVE
            } else if (Audio239085_PlaylistManager.ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; a null current playlist ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio239085_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(Audio239085_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            // CANCEL
            } else if (Audio239085_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancel gets handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier request, through the volatile
        // fields it sets.
        if (intent != null
                && Audio239085_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())){
            cancelled = true;
            if (playlistLoader != null){
                playlistLoader.state = LoaderState.CANCELLED;
            }
            if (playlistExpander != null){
                playlistExpander.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still queued here and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
