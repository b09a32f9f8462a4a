/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: the intent's action
 * picks expanding the shared in-memory playlist from string-array resources, loading a playlist
 * from a file with an age check, or saving the in-memory playlist to a file. Results reach other
 * components only as broadcasts (loaded, not loaded, expanded, saved, error). Each step records a
 * PlaylistStatus both in a volatile field and in shared preferences, and the static query methods
 * read it back from any context. A CANCEL intent is caught in onStartCommand on the main thread,
 * so it can abort the current loader or expander while onHandleIntent is still busy. The static
 * loadedPlaylist links the actions: LOAD and EXPAND set it, and EXPAND and SAVE need it.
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
 * An {@link android.app.IntentService} subclass for loading, expanding
 * and saving playlists in the background.
 */
public class Audio238592_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance and is shared with callers through
     * getLoadedPlaylist and setLoadedPlaylist; LOAD and EXPAND replace it before sending their
     * success broadcast.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
     * broadcastError copies it into the STATUS extra, so setStatus must run before each error
     * broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent in onStartCommand and read on the worker thread
     * during EXPAND and LOAD.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds the loader from the latest loadPlaylist or savePlaylist call, so onStartCommand and
     * onDestroy can cancel it while it runs.
     */
    private volatile Playlist.PlaylistLoader storage = null;
    /**
     * Holds the expander from the latest EXPAND, so a CANCEL or onDestroy can stop expand() while
     * it runs.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    

    public Audio238592_PlaylistManager() 
    {
        // IntentService uses this name for its worker thread.
        super(Audio238592_PlaylistManager.class.getSimpleName());
    }

                
    /**
     * The super call is required because IntentService starts its worker thread in onCreate.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A null intent, which the system can deliver when it restarts the service, is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.talvalia.anna.All.fayrouz2018.Audio238592.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING Get remaining track info, saving the playlist with loaded track info
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist;
                // Get the playlist being expanded
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    final String playlistId = playlist.id;
                    Playlist result = null;
                    // A missing extra gives id 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four array ids.
                    final int filesResourceId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResourceId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResourceId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResourceId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                    // Saving is only requested when SAVE_AFTER_EXPANDING is true and the filename
                    // is not empty; a null filename passes this test, and savePlaylist then
                    // rejects it with ERROR_SAVING.
                    final boolean shouldReplace = !"".equals(filename) && 
                            intent.getBooleanExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources settings = getResources();
                        if (settings != null) {
                            // The expander is stored in the field before the long expand() call,
                            // so a CANCEL arriving meanwhile can reach it; the playlist metadata
                            // is copied so that the built result keeps it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = settings.getStringArray(filesResourceId);
                                final String[] titles = settings.getStringArray(titlesResourceId);
                                final String[] descriptions = settings.getStringArray(descriptionsResourceId);
                                final String[] types = settings.getStringArray(typesResourceId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.image = playlist.image;
                                expander.category = playlist.category;
                                result = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expand reports
                    // CANCELLED_EXPANDING even when build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Return the expanded playlist
                        if (result != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio238592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // that call getLoadedPlaylist get the expanded one; the broadcast
                            // carries only its id.
                            loadedPlaylist = result;
                            playlistExpandedIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            sendBroadcast(playlistExpandedIntent);
                        }
                        // Only save the playlist after expanding if specified
                        if (shouldReplace) {
                            // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after an
                            // expand followed by a save the stored status is no longer EXPANDED.
                            savePlaylist(result, filename); 
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // EXPAND needs a playlist that was loaded or set earlier; without one the
                    // error broadcast has neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238592.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING Get an existing playlist and read it from disk
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                // The default is 86400000 ms, which is 24 hours; a value of 0 or less turns the
                // age check in loadPlaylist off.
                long maxAgeMillis = intent.getLongExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, or leaves
                    // LOADING when its loader was cancelled, and returns a playlist only for
                    // FRESH.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // This runs after the load returns, so a CANCEL that came in during the load
                    // is reported as CANCELLED_LOADING and no playlist is published.
                    if (cancelled || (storage != null && storage.isCancelled()) 
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null );
                    } else if (playlist != null){
                        if (playlist != null) {
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio238592.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before the broadcast, which carries only
                            // the filename; receivers fetch the playlist through
                            // getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            playlistLoadedIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(playlistLoadedIntent);
                        } 
                    } else {
                        // Tell any listeners that no playlist was loaded
                        final Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio238592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells NOT_FOUND, STALE and ERROR_LOADING apart; a failure
                        // reported by the loader gives ERROR_LOADING.
                        playlistNotLoadedIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());
                        playlistNotLoadedIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(playlistNotLoadedIntent);
                        
                    } 
                } else {
                    // A null or empty filename fails without touching storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238592.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVING Write the loaded playlist to the specified filename
                String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                // SAVE writes whatever loadedPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238592.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand
            }
        }
    }
    
    /**
     * onStartCommand runs on the main thread as each intent arrives, before it is queued for
     * onHandleIntent, so CANCEL takes effect at once instead of waiting behind the running job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.talvalia.anna.All.fayrouz2018.Audio238592.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            // The loader is stopped by setting its state to CANCELLED directly.
            if (storage != null) {
                // Abort the loading/saving
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                // Abort the expanding
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which also cancels any loader or expander
            // that is still running or pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
        

    @Override
    public void onDestroy() {
        // A loader is left alone while SAVING, so a save in progress is not cut off when the
        // service is destroyed.
        if (status != PlaylistStatus.SAVING && storage != null) {
            if (storage.isRunning() || storage.isPending()) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }


    /**
     * Sets the Manager state and stores it in the shared preferences
     * @param playlistStatus the Manager status
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        // commit() writes synchronously, so the new status is stored before the next step runs and
        // getStatus in another component sees it.
        status = playlistStatus;
        SharedPreferences settings = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio238592.PlaylistManager", 0);
        if (settings != null) {
            SharedPreferences.Editor prefs = settings.edit();
            if (prefs != null) {
                prefs.putString("STATUS", playlistStatus.name());
                prefs.commit();
            }
        }
    }

    
    /**
     * Return the status of the last (or current) operation of this background service PlaylistManager.
     * @param context a context object derived from ContextWrapper
     * @return the last or current State of this service
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing is stored; valueOf would throw for a string that is not a
        // constant name, but setStatus only ever stores name().
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio238592.PlaylistManager", 0);
        if (settings != null
                && settings.contains("STATUS")) {
            result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    
    /**
     * Returns a playlist only when the file loads without failure and is fresh enough. For
     * example, with maxAgeMillis 86400000 and a file stamped 2 days earlier, age is 172800000,
     * which exceeds the limit, so the status becomes STALE and null is returned; a timestamp in
     * the future gives a negative age, which is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before the load, so the time spent loading does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                storage.load(Audio238592_PlaylistManager.this, filename);
                // A cancelled load leaves the status at LOADING and returns null; the caller
                // reports the cancellation.
                if (storage.isCancelled()) {
                    //Nothing to do here
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = now - storage.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.getPlaylist(Audio238592_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING plus an error
     * broadcast with the filename. Success returns early after the SAVED broadcast, and an
     * IOException falls through to the same failure path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the storage field lets onDestroy see this loader, and the SAVING status
            // set just before keeps onDestroy from cancelling it.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(Audio238592_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio238592.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(playlistSavedIntent);
                    // Return success
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        // Return failure
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * STATUS comes from the current status field, and FILENAME and PLAYLIST_ID are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistid) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio238592.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistid != null) {
            errorIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", playlistid);
        }
        sendBroadcast(errorIntent);
    }


    /**
     * Reads the persisted status, so it works from any component even when the service is not
     * running; the value stays at the last status set.
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as saving, since an expand can end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the locally loaded playlist
     * @return the locally loaded playlist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * Sets the locally loaded playlist
     * @param playlist to set
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }
}
