/*
 * Runs playlist jobs on a background worker: it loads a playlist from a file, builds a larger
 * playlist from a base playlist plus string-array resources, and saves a playlist to a file. The
 * result of each job is sent out as a broadcast. Each step writes a PlaylistStatus into
 * SharedPreferences, so other components can poll progress through the static status checks
 * without a reference to the service. A loaded or expanded playlist is kept in one static field
 * shared by all instances, so an EXPAND or SAVE only has something to work on after an earlier
 * LOAD or EXPAND has filled that field. onStartCommand handles CANCEL on the calling thread at
 * once, while the other actions queue for onHandleIntent.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling a single intent request in
 * a worker thread.
 */
public class Audio239034_PlaylistManager extends IntentService {
    private static final String TAG = "Audio239034_PlaylistManager";
    
    /**
     * Name of the preference file that holds the last status, so the status survives beyond this
     * service instance.
     */
    private static final String PREFS = "com.talvalia.anna.All.fayrouz2018.Audio239034.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    
    /**
     * Intent actions this service accepts; onHandleIntent dispatches on them and onStartCommand
     * acts on CANCEL.
     */
    private static final String ACTION_LOAD = "com.talvalia.anna.All.fayrouz2018.Audio239034.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.talvalia.anna.All.fayrouz2018.Audio239034.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.talvalia.anna.All.fayrouz2018.Audio239034.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.talvalia.anna.All.fayrouz2018.Audio239034.PlaylistManager.action.CANCEL";
    
    /**
     * Broadcast actions sent when a job ends; each is sent with CATEGORY_DEFAULT, and receivers
     * tell the outcomes apart by action.
     */
    private static final String PLAYLIST_LOADED_BROADCAST = "com.talvalia.anna.All.fayrouz2018.Audio239034.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.talvalia.anna.All.fayrouz2018.Audio239034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.talvalia.anna.All.fayrouz2018.Audio239034.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = "com.talvalia.anna.All.fayrouz2018.Audio239034.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_BROADCAST = "com.talvalia.anna.All.fayrouz2018.Audio239034.PlaylistManager.broadcast.ERROR";
    
    /**
     * Extra keys for both incoming intents and outgoing broadcasts; FILENAME_EXTRA and
     * BROADCAST_FILENAME_EXTRA hold the same string, so both name one key.
     */
    private static final String FILENAME_EXTRA = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME";
    private static final String BROADCAST_FILENAME_EXTRA = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME";
    private static final String BROADCAST_STATUS_EXTRA = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID";
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Singleton
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because onStartCommand and onDestroy read and set these on the main thread while
     * onHandleIntent changes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save, so a cancel or destroy can mark it CANCELLED
     * while it runs.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent; onHandleIntent checks it after a load and before an expansion.
     */
    private volatile boolean cancelled;
    
    /**
     * Reads the persisted status, or UNKNOWN if none has been written yet; valueOf accepts the
     * stored string because setStatus only ever writes an enum name.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS, MODE_PRIVATE);
        
        if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
            // Retrieve the current status
            s = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return s;
    }
    
    /**
     * Each status check below reads the preferences again, so it sees the latest value committed
     * by the worker thread.
     */
    static boolean isExpanding(ContextWrapper c) {
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = getStatus(c);
        return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = getStatus(c);
        return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }
    
    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public Audio239034_PlaylistManager() {
        super(TAG);
    }
    
    @Override
    public void onCreate() {
        // Always call the superclass's initialization method
        super.onCreate();
        
    } // onCreate()
    
    /**
     * Cancels the loader unless a save is in progress, so a write that has started is not marked
     * cancelled. A loader that is neither running nor pending is left alone.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && (fileHandler != null) &&
            (fileHandler.isRunning() || fileHandler.isPending())) {
            fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Stops an expansion that is still under way, since the service is going away.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        // Call super's onDestroy()
        super.onDestroy();
        
    } // onDestroy()
    
    /**
     * Sends the error broadcast with the current status name, so callers set the failure status
     * first and receivers learn why, for example CANCELLED_LOADING or ERROR_SAVING. Filename and
     * playlist id are added only when given.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast an action
        Intent statusIntent = new Intent();
        statusIntent.setAction(PLAYLIST_ERROR_BROADCAST);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(BROADCAST_STATUS_EXTRA, status.name());
        if (filename != null) {
            statusIntent.putExtra(BROADCAST_FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            statusIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        sendBroadcast(statusIntent);
        
    } // broadcastError(String, String)
    
    /**
     * Returns null unless the file loads and is fresh enough. Status ends as FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING. If the loader reports cancelled, status stays as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist;
        ContextWrapper c = this;
        
        playlist = null;
        
        // Create a new loader
        fileHandler = new Playlist.PlaylistLoader();
        // Age is measured from a time taken before loading starts, so the time the load takes does
        // not count toward the age.
        if (fileHandler != null) {
            try {
                long now = System.currentTimeMillis();
                long age;
                
                // Load the playlist from file
                fileHandler.load(c, filename);
                
                // A cancelled load that has not failed changes no status here and returns null;
                // onHandleIntent then checks the loader's cancel flag itself.
                if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
                    age = now - fileHandler.timestamp;
                    // A maxAgeMillis of zero or less turns off the age check. With the one-day
                    // default of 86,400,000 ms, a file stamped 2 hours ago has age 7,200,000 and
                    // is FRESH. A file stamped 25 hours ago, or one with a timestamp in the future
                    // (negative age), is STALE and no playlist is returned.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileHandler.getPlaylist(c);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (fileHandler.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // A missing file is kept apart from other I/O errors, so receivers can tell
                // NOT_FOUND from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
        
    } // loadPlaylist(String, long)
    
    // Singleton method
    static Playlist getCurrentPlaylist() {
        // Static and shared across service instances; it holds whatever the last successful load
        // or expansion produced.
        return currentPlaylist;
    }
    
    // Singleton method
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    
    /**
     * When the playlist and a non-empty filename are given and the save throws nothing, it ends in
     * SAVED and a saved broadcast. A null playlist, a null or empty filename, or an IOException
     * all fall through to ERROR_SAVING and an error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // Set before fileHandler is replaced, so onDestroy sees SAVING and does not cancel
            // this loader mid-write.
            setStatus(PlaylistStatus.SAVING);
            
            // Create a new loader for the playlist
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler == null) {
                return;
            } else {
                try {
                    // Save the playlist to file
                    fileHandler.save(this, filename);
                    
                    // Reached only when save returned without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    
                    // Broadcast an action
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra(BROADCAST_FILENAME_EXTRA, filename);
                    sendBroadcast(statusIntent);
                    
                    return;
                    
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        
    } // savePlaylist(Playlist, String)
    
    /**
     * Stores the status in the field for broadcasts and in preferences for the static checks;
     * commit writes synchronously, so the value can be read back from preferences once this
     * returns.
     */
    private void setStatus(PlaylistStatus s) {
        // Set the internal status
        status = s;
        
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Save the current status
                editor.putString(PREFS_STATUS, s.name());
                editor.commit();
            }
        }
        
    } // setStatus(PlaylistStatus)

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @SuppressWarnings("unused")
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            String filename;
            // LOAD sends exactly one broadcast: loaded, not loaded, or error on cancel or on a
            // missing filename.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                filename = intent.getStringExtra(FILENAME_EXTRA);
                
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, used when the intent carries no max-age
                // extra; the int product fits before it widens to long.
                final long oneDayMilliSecs = (24/*hours*/ * 60/*mins*/* 60/*secs*/
                        * 1000/*millisecs*/);
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, oneDayMilliSecs);
                Playlist loadedPlaylist;
                
                // Without a filename there is nothing to load, so the worker reports ERROR_LOADING
                // without creating a loader.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    
                } else {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    
                    // Treats the load as cancelled if any of three things is set: the service
                    // flag, the loader's own state, or a cancelled expander left from an earlier
                    // EXPAND in this instance. A cancel that arrives during the load is caught
                    // here even though loadPlaylist returned normally.
                    if (!cancelled && ((fileHandler == null) || !fileHandler.isCancelled()) &&
                        ((expander == null) || !expander.isCancelled())) {
                        
                        if (loadedPlaylist != null) {
                            
                            // Broadcast an action
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on success, so a failed or
                            // stale load keeps the previous one available.
                            currentPlaylist = loadedPlaylist;
                            statusIntent.putExtra(BROADCAST_FILENAME_EXTRA, filename);
                            sendBroadcast(statusIntent);
                            
                        } else {
                            
                            // Broadcast failure to load the current playlist
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            statusIntent.putExtra(BROADCAST_STATUS_EXTRA, status.name());
                            statusIntent.putExtra(BROADCAST_FILENAME_EXTRA, filename);
                            sendBroadcast(statusIntent);
                            
                        }
                        
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND needs a playlist already in currentPlaylist; with none it ends in
                // ERROR_EXPANDING with no filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                
                final Playlist basePlaylist;
                Playlist expandedPlaylist;
                
                // Make sure there's a base playlist from which to create the
                // expanded playlist data model
                if ((basePlaylist = currentPlaylist) != null) {
                    // Get the playlist to expand
                    final String playlistId = basePlaylist.id;
                    
                    // All four resource ids must be supplied: a missing extra gives 0, and
                    // getStringArray on id 0 throws Resources.NotFoundException, which nothing
                    // here catches.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    filename = intent.getStringExtra(FILENAME_EXTRA);
                    // A null filename passes this test as well, because "".equals(null) is false;
                    // a later save with that null name ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
                    
                    // A cancel received before expansion starts ends the job here, with no
                    // resource arrays read.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (expander != null) {
                                // Get the track data arrays from resources
                                final String[] filenames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descs = res.getStringArray(descResId);
                                final String[] types = res.getStringArray(typesResId);
                                
                                // Copy the base playlist's properties to the expander
                                final Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.image = basePlaylist.image;
                                playlistExpander.author = basePlaylist.author;
                                playlistExpander.description = basePlaylist.description;
                                playlistExpander.category = basePlaylist.category;
                                
                                // Expand this playlist
                                expandedPlaylist = playlistExpander.
                                        expand(filenames, titles, descs, types).
                                        build();
                                
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    
                    // A cancel during expansion takes priority over any result, so a playlist
                    // built after the cancel is dropped and currentPlaylist is not changed.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // The expanded playlist replaces the shared one before the broadcast goes
                        // out, so receivers that call getCurrentPlaylist get the new one. An
                        // optional save follows and sends its own saved or error broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (expandedPlaylist != null) {
                            
                            // Broadcast an action
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            statusIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                            sendBroadcast(statusIntent);
                            
                            // Check whether to save the expanded playlist after its expansion
                            if (saveAfterExpanding) {
                                // Save the newly-expanded playlist
                                savePlaylist(expandedPlaylist, filename);
                            }
                            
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
                // savePlaylist sets SAVING again only when its arguments are valid; if
                // currentPlaylist is null, the status goes straight from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
                
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
                
            }
        }
        
    } // onHandleIntent(Intent)
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL is handled here on the calling thread at once, not queued behind a running job,
        // so it reaches the loader or expander while onHandleIntent is still busy with them.
        if (intent != null) {
            // Check this intent's action
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Cancel loading and expanding
                cancelled = true;
                // The loader's state is set directly and the expander is told to cancel; both are
                // read back on the worker thread after their calls return.
                if (fileHandler != null) {
                    fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                
                // Stop the service
                stopSelf();
            }
        }
        // The intent is still passed to IntentService, so a CANCEL also reaches onHandleIntent,
        // which ignores it.
        return super.onStartCommand(intent, flags, startId);
        
    } // onStartCommand(Intent, int, int)
    
}
