/*
 * Runs playlist requests (load a saved playlist from a file, expand the current playlist with
 * tracks from string-array resources, save it to a file) one at a time on the IntentService worker
 * thread, and reports each outcome by broadcast. onHandleIntent dispatches to loadPlaylist, the
 * inline expand code or savePlaylist. The result is kept in a static current-playlist slot that
 * other classes read through getCurrentPlaylist. Each step records a PlaylistStatus in a volatile
 * field and in a private SharedPreferences store, and the static query methods read that store
 * without needing a service instance. Cancel requests skip the queue in onStartCommand: they set a
 * flag and mark the active loader and expander cancelled, and the worker checks these after each
 * operation.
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

/**
 * An {@link IntentService} subclass for managing playlists in a background thread.
 */
public class Audio237701_PlaylistManager extends IntentService {
    private static final String TAG = "Audio237701_PlaylistManager";

    /**
     * Names the SharedPreferences file that holds the persisted status, and is the prefix of every
     * action string below.
     */
    private static final String STORE_NAME = "com.talvalia.anna.All.fayrouz2018.Audio237701.PlaylistManager";

    private static final String STORED_STATUS_KEY = "STATUS";

    private static final String KEY_PREFIX = "com.talvalia.anna.All.fayrouz2018.PlaylistManager." ;

    /**
     * Broadcast actions, each sent with CATEGORY_DEFAULT; FAILED_ACTION and ERROR_ACTION carry the
     * status name in EXTRA_STATUS, so receivers can tell, for example, STALE from NOT_FOUND.
     */
    private static final String SAVED_ACTION = STORE_NAME + ".broadcast.PLAYLIST_SAVED" ;

    private static final String LOADED_ACTION = STORE_NAME + ".broadcast.PLAYLIST_LOADED" ;

    private static final String EXPANDED_ACTION = STORE_NAME + ".broadcast.PLAYLIST_EXPANDED" ;

    private static final String FAILED_ACTION = STORE_NAME + ".broadcast.PLAYLIST_NOT_LOADED" ;

    private static final String ERROR_ACTION = STORE_NAME + ".broadcast.ERROR" ;

    /**
     * Request actions: CANCEL is acted on in onStartCommand, the others in onHandleIntent.
     */
    private static final String ACTION_CANCEL = STORE_NAME + ".action.CANCEL";

    private static final String ACTION_LOAD = STORE_NAME + ".action.LOAD";

    private static final String ACTION_SAVE = STORE_NAME + ".action.SAVE";

    private static final String ACTION_EXPAND = STORE_NAME + ".action.EXPAND";


    private static final String EXTRA_STATUS = KEY_PREFIX + "extra.STATUS";

    private static final String EXTRA_FILENAME = KEY_PREFIX + "extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID = KEY_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS = KEY_PREFIX + "extra.MAX_AGE_MILLISECS" ;

    private static final String EXTRA_FILES_RES_ID = KEY_PREFIX + "extra.FILES_RES_ID" ;

    private static final String EXTRA_TITLES_RES_ID = KEY_PREFIX + "extra.TITLES_RES_ID" ;

    private static final String EXTRA_DESCRIPTIONS_RES_ID = KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID" ;

    private static final String EXTRA_TRACK_TYPES_RES_ID = KEY_PREFIX + "extra.TRACK_TYPES_RES_ID" ;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus also persists every change.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the most recent load or save; onStartCommand and onDestroy mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistReader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by a cancel request; checked after a load and before an expand.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives each service instance; it is replaced only by a successful
     * load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio237701_PlaylistManager() {
        super(TAG);
    }

    /**
     * @return the current Playlist. This may be null if no playlist has been loaded, expanded
     * or set yet.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the load succeeds and passes the age check. Status becomes FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING. It stays LOADING if the reader reports cancelled, and a failure
     * without throwing gives ERROR_LOADING. A maxAge of zero or less disables the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist answer = null;

        // A new loader for each load, so a cancel reaches only the current one.
        playlistReader = new Playlist.PlaylistLoader() ;
        if (playlistReader != null) {
            try {
                // Age is measured from the moment before reading starts, so the time spent reading
                // does not add to it.
                long loadAttemptTime = System.currentTimeMillis();
                playlistReader.load( this, filename ) ;
                if (! playlistReader.isCancelled() && ! playlistReader.hasFailed()) {
                    long playlistSaveTime = playlistReader.timestamp ;
                    long playlistAge = loadAttemptTime - playlistSaveTime ;

                    boolean loadPlaylist = true ;
                    if (maxAge > 0) {
                        // Example: with the default maxAge of 86,400,000 ms, a playlist saved
                        // 90,000,000 ms before the attempt is too old and becomes STALE; a
                        // timestamp later than the attempt gives a negative age, also STALE. In
                        // both cases answer stays null.
                        if (playlistAge < 0 || playlistAge > maxAge) {
                            loadPlaylist = false ;
                            setStatus(PlaylistStatus.STALE) ;
                        }

                    }
                    if (loadPlaylist) {
                        answer = playlistReader.getPlaylist(this) ;
                        setStatus( PlaylistStatus.FRESH ) ;
                    }
                } else if (playlistReader.hasFailed()) {
                    setStatus( PlaylistStatus.ERROR_LOADING ) ;
                }
            } catch (FileNotFoundException fnfe) {
                setStatus( PlaylistStatus.NOT_FOUND ) ;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING ) ;
            }
        }
        return answer ;
    }

    /**
     * Reads the status last committed by setStatus, so it works from any context even when no
     * service is running; UNKNOWN when nothing has been stored. setStatus writes the value as an
     * enum name(), which valueOf maps back.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus answer = PlaylistStatus.UNKNOWN ;

        SharedPreferences store = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE) ;
        if (store != null && store.contains( STORED_STATUS_KEY )) {
            String value = store.getString( STORED_STATUS_KEY, PlaylistStatus.UNKNOWN.name() ) ;
            answer = PlaylistStatus.valueOf(value) ;
        }
        return answer ;
    }

    /**
     * @param list a new Playlist
     */
    static void setCurrentPlaylist(Playlist list) {
        currentPlaylist = list ;
    }

    /**
     * A null list or a null or empty filename gives ERROR_SAVING and an error broadcast without
     * creating a loader; otherwise the list is wrapped in a loader and written, and success gives
     * SAVED and a SAVED_ACTION broadcast with the filename.
     */
    private void savePlaylist(Playlist list, String filename) {
        if (list == null || filename == null || "".equals(filename)) {
            setStatus( PlaylistStatus.ERROR_SAVING ) ;
            broadcastError( filename, null ) ;
        } else {
            setStatus( PlaylistStatus.SAVING ) ;
            // Keeping the saver in playlistReader while status is SAVING is what lets onDestroy
            // leave it running.
            playlistReader = new Playlist.PlaylistLoader( list ) ;

            if (playlistReader != null) {
                try {
                    playlistReader.save( this, filename ) ;
                    setStatus( PlaylistStatus.SAVED ) ;

                    Intent savedIntent = new Intent() ;
                    savedIntent.setAction( SAVED_ACTION ) ;
                    savedIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;
                    savedIntent.putExtra( EXTRA_FILENAME, filename ) ;

                    sendBroadcast( savedIntent ) ;

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus( PlaylistStatus.ERROR_SAVING ) ;
                    broadcastError( filename, null ) ;
                }
            }
        }
    }

    /**
     * The field is updated first; commit then writes the store synchronously on the calling
     * thread, so the static helpers see the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus ;
        SharedPreferences store = getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE) ;
        if (store != null) {
            SharedPreferences.Editor ed = store.edit() ;
            if (ed != null) {
                ed.putString(STORED_STATUS_KEY, newStatus.name()) ;
                ed.commit() ;
            }
        }
    }

    /**
     * Sends the current status name, so callers set the status first; the filename and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent() ;

        errorIntent.setAction( ERROR_ACTION ) ;
        errorIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;

        errorIntent.putExtra( EXTRA_STATUS, status.name() ) ;
        if (filename != null) {
            errorIntent.putExtra( EXTRA_FILENAME, filename ) ;

        }
        if (playlistId != null) {
            errorIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId) ;
        }
        sendBroadcast( errorIntent ) ;
    }

    /**
     * These helpers read the persisted status, not an instance, so any ContextWrapper can call
     * them; EXPANDING counts as true in all three.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus( context ) ;
        return status == PlaylistStatus.EXPANDING ;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus( context ) ;
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus( context ) ;
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;
    }

    @Override
    public void onCreate() {
        super.onCreate() ;

    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a running or pending load is marked
        // cancelled, and a running or pending expander is cancelled through its own method.
        if (status != PlaylistStatus.SAVING && playlistReader != null
                && (playlistReader.isRunning() || playlistReader.isPending())) {
            playlistReader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending() )) {
            playlistExpander.cancel() ;
        }
        super.onDestroy();
    }

    /**
     * Performs playlist-related actions based on intent values.
     * @param intent intent specifying the action.
     * Checked values for <code>intent.getAction()</code>:
     * <ul>
     *     <li><code>ACTION_CANCEL</code> - cancel current load, save or expand operation; no addl.
     *      intent params needed.</li>
     *     <li><code>ACTION_EXPAND</code> -
     *     <ul>
     *         <li><code>EXTRA_FILES_RES_ID</code> - res ID for String array of track files used
     *         to expand the current Playlist.</li>
     *         <li><code>EXTRA_TITLES_RES_ID</code> - res ID for String array of track titles.</li>
     *         <li><code>EXTRA_DESCRIPTIONS_RES_ID</code> - res ID for String array of track
     *         descriptions.</li>
     *         <li><code>EXTRA_TRACK_TYPES_RES_ID</code> - res ID for String array of track
     *         type names.</li>
     *         <li><code>EXTRA_SAVE_AFTER_EXPANDING</code> - boolean specifying whether to save the
     *         current playlist after expanding it. If this is false or omitted, then the expanded
     *         playlist will not be saved.</li>
     *         <li><code>EXTRA_FILENAME</code> - filename to be used when saving.</li>
     *     </ul></li>
     *     <li><code>ACTION_LOAD</code> -
     *     <ul>
     *          <li><code>EXTRA_FILENAME</code> - filename of playlist being loaded.</li>
     *          <li><code>EXTRA_MAX_AGE_MILLISECS</code> - max allowed age in millisecond
     *      units of loaded playlist; one day if omitted. If this is less than zero or has value
     *      zero, then load will succeed no matter how old the playlist is.</li>
     *     </ul></li>
     *     <li><code>ACTION_SAVE</code> -
     *     <ul><li><code>EXTRA_FILENAME</code> - filename of saved playlist.</li></ul></li>
     * </ul>
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status stays LOADING for the whole load, and loadPlaylist leaves it there when
                // the reader reports cancelled.
                setStatus( PlaylistStatus.LOADING ) ;
                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                // Default max age 24*3600*1000 = 86,400,000 ms, one day; the int product fits and
                // widens to long.
                long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 24*3600*1000 ) ;
                // A missing or empty filename fails at once with ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus( PlaylistStatus.ERROR_LOADING ) ;
                    broadcastError( filename, null ) ;
                } else {
                    Playlist list = loadPlaylist( filename, maxAge ) ;

                    // Any cancel source counts: the instance flag, the loader, or an expander left
                    // from an earlier expand in this instance. The result is CANCELLED_LOADING
                    // even if a playlist was read.
                    if (cancelled || playlistReader != null && playlistReader.isCancelled()
                            || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus( PlaylistStatus.CANCELLED_LOADING ) ;
                        broadcastError( filename, null ) ;
                    } else {
                        if (list == null) {
                            // FAILED_ACTION carries whatever status loadPlaylist left, such as
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            Intent failIntent = new Intent() ;
                            failIntent.setAction( FAILED_ACTION ) ;
                            failIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;
                            failIntent.putExtra( EXTRA_STATUS, status.name() ) ;
                            failIntent.putExtra( EXTRA_FILENAME, filename ) ;
                            sendBroadcast( failIntent ) ;

                        } else if (list != null) {
                            Intent successIntent = new Intent() ;
                            successIntent.setAction( LOADED_ACTION ) ;
                            successIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;

                            // Published before the broadcast so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = list ;

                            successIntent.putExtra( EXTRA_FILENAME, filename ) ;
                            sendBroadcast( successIntent ) ;
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus( PlaylistStatus.EXPANDING ) ;
                String playlistId = null;

                // Works on a local copy of the static playlist for the rest of the expand.
                Playlist list = currentPlaylist ;
                if (list != null) {
                    playlistId = list.id
                    ;
                    // Each resource ID defaults to 0 when its extra is absent and is passed
                    // directly to getStringArray.
                    int filesResId = intent
                            .getIntExtra(EXTRA_FILES_RES_ID, 0) ;
                    int titlesResId = intent
                            .getIntExtra(EXTRA_TITLES_RES_ID, 0) ;
                    int descriptionsResId = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0) ;
                    int trackTypesResId = intent
                            .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0) ;
                    String saveFilename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false ;
                    // Only an empty string turns saving off here; a missing filename with the flag
                    // set reaches savePlaylist, which records ERROR_SAVING.
                    if (!"".equals(saveFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING,
                                false ) ;
                    }
                    // A cancel received before this point ends the request without expanding.
                    if (cancelled || list == null) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, playlistId ) ;
                        return;
                    } else {
                        Resources res = getResources() ;
                        if (res != null) {
                            // The expander starts from the current id and title, and the four
                            // copies below carry over author, category, description and image, so
                            // the built playlist keeps the old metadata along with the expanded
                            // tracks.
                            playlistExpander
                                    = new Playlist.PlaylistExpander( list.id, list.title ) ;
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray( filesResId ) ;
                                String[] titles = res.getStringArray( titlesResId ) ;
                                String[] descriptions = res.getStringArray( descriptionsResId ) ;
                                String[] trackTypes = res.getStringArray(trackTypesResId) ;
                                playlistExpander.author = list.author;
                                playlistExpander.category = list.category;
                                playlistExpander.description = list.description;
                                playlistExpander.image = list.image;
                                list = playlistExpander.expand( files, titles, descriptions, trackTypes)
                                        .build() ;
                            } else {
                                list = null;
                            }

                        } else {
                            list = null;
                        }
                    }
                    // A cancel during the expand wins over a built list.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;
                        broadcastError( null, playlistId ) ;
                    } else if (list != null) {
                        setStatus( PlaylistStatus.EXPANDED ) ;
                        Intent successIntent = new Intent() ;
                        successIntent.setAction( EXPANDED_ACTION ) ;
                        successIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;
                        if (list != null) {
                            playlistId = list.id ;

                            // Replaces the shared playlist before broadcasting EXPANDED_ACTION
                            // with its id.
                            currentPlaylist = list ;
                            successIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId ) ;
                            sendBroadcast( successIntent ) ;
                        }
                        // Saving runs after the expanded broadcast, moving status from EXPANDED to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist( list, saveFilename ) ;
                        }
                    } else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING) ;
                        broadcastError( null, playlistId ) ;
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries no
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError( null, playlistId ) ;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist gives ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING ) ;

                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                savePlaylist( currentPlaylist, filename ) ;
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because onStartCommand runs on the main thread as each intent
        // arrives, while onHandleIntent takes queued intents one by one, so it would only see the
        // cancel after the current work finished. The intent is still passed to super, so it is
        // also queued and reaches the empty branch in onHandleIntent.
        if (intent != null) {
            String action = intent.getAction() ;
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true ;
                if (playlistReader != null) {
                    playlistReader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel() ;
                }
                stopSelf() ;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
