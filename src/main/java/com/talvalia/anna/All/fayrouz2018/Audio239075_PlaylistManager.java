/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome by broadcast. Each step writes its status to a volatile field and to a private
 * SharedPreferences entry, so other components can read it through the static getStatus and is*
 * helpers. The playlist itself lives in a static field shared across the package. EXPAND reads
 * that field, so a successful LOAD or a setCurrentPlaylist call must come first, and SAVE writes
 * it out. CANCEL is acted on in onStartCommand on the main thread, where it sets a flag and marks
 * the current loader or expander so the running onHandleIntent can see it.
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

public class Audio239075_PlaylistManager extends IntentService
{
    /**
     * Shared by all instances and by package code through the static accessors. LOAD and EXPAND
     * replace it only when they produce a playlist, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Written only by a CANCEL intent in onStartCommand on the main thread and read by
     * onHandleIntent on the worker thread, which is why it is volatile. Nothing here resets it to
     * false.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so the status must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds whichever loader the latest load or save created, so onStartCommand and onDestroy can
     * mark it cancelled while it runs.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;


    public Audio239075_PlaylistManager()
    {
        super("Audio239075_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pPlaylist)
    {
        currentPlaylist = pPlaylist;
    }

    static PlaylistStatus getStatus(ContextWrapper pContext)
    {
        // Returns UNKNOWN when no status has been written yet. The stored string goes through
        // valueOf, so it must be a constant name of the enum; setStatus stores name() to keep this
        // true.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs;
        prefs = pContext.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio239075.PlaylistManager",Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));

        return status;
    }


    /**
     *  static convenience methods
     */
    static boolean isLoading(ContextWrapper pContext)
    {
        // EXPANDING counts here and also in isSaving, so during an expand both methods return
        // true.
        PlaylistStatus current = getStatus(pContext);
        if (current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING)
            return true;
        else
            return false;
    }

    static boolean isExpanding(ContextWrapper pContext)
    {
        if (getStatus(pContext) == PlaylistStatus.EXPANDING)
            return true;
        else
            return false;
    }

    static boolean isSaving(ContextWrapper pContext)
    {
        PlaylistStatus current = getStatus(pContext);
        if (current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING)
            return true;
        else
            return false;
    }

    /**
     * A null return with status still LOADING means the loader was cancelled; a failed loader sets
     * ERROR_LOADING. Callers tell the cases apart by status, not by the return value.
     */
    private Playlist loadPlaylist(String pFilename,long pMaxAge)
    {

        Playlist playlist = null;

        // The loader is stored in the field before load starts, so a CANCEL or onDestroy arriving
        // mid-load can mark this same loader cancelled.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) {
            return null;
        }

        try {
            // The time is taken before the load, so age is measured from when loading began.
            long now = System.currentTimeMillis();
            playlistStore.load(this,pFilename);

            if (!playlistStore.isCancelled() && !playlistStore.hasFailed() ) {
                // With the default one-day pMaxAge of 86400000, a timestamp 90000000 ms old gives
                // age 90000000 and STALE, and the playlist stays null. A timestamp in the future
                // gives a negative age, which is also STALE. A pMaxAge of zero or less skips the
                // check.
                long age = (now - playlistStore.timestamp);
                if (pMaxAge > 0 && (age < 0 || age > pMaxAge))
                    setStatus(PlaylistStatus.STALE);
                else {
                    playlist = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
            else if (playlistStore.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
        }
        catch (FileNotFoundException ex) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist pPlaylist,String pFilename)
    {
        // A null playlist or a null or empty filename gives ERROR_SAVING. With a null filename,
        // broadcastError leaves out the FILENAME extra.
        if (pPlaylist == null || pFilename == null || ("").equals(pFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(pFilename,null);
            return;
        }
        // SAVING is set before the save starts. onDestroy checks this status and leaves the loader
        // uncancelled while a save is in progress.
        setStatus(PlaylistStatus.SAVING);

        playlistStore = new Playlist.PlaylistLoader(pPlaylist);
        if (playlistStore == null) {
            return;
        }

        try {
            playlistStore.save(this,pFilename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction("com.talvalia.anna.All.fayrouz2018.Audio239075.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Extra keys use a prefix without Audio239075, unlike the action strings, so receivers
            // must read these exact keys.
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME",pFilename);
            sendBroadcast(intent);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(pFilename,null);
        }
    }

    private void setStatus(PlaylistStatus pStatus)
    {
        // The field is updated first, so broadcasts still carry the new status even when the
        // preferences or the editor turn out to be null.
        status = pStatus;

        SharedPreferences prefs;
        // The preferences name and the STATUS key must match the ones used in getStatus, or
        // readers fall back to UNKNOWN.
        prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio239075.PlaylistManager",Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;

        editor.putString("STATUS",pStatus.name());
        // commit() writes synchronously, so a getStatus from another component sees the value
        // once this returns.
        editor.commit();
    }

    private void broadcastError(String pFilename,String pPlaylistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.talvalia.anna.All.fayrouz2018.Audio239075.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so every caller runs setStatus just before this. A null
        // filename or id leaves that extra out.
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS",status.name());
        if (pFilename != null)
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME",pFilename);
        if (pPlaylistId != null)
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID",pPlaylistId);
        sendBroadcast(intent);
    }


    /**
     *   Service Callbacks
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // During SAVING the loader is left alone so the save is not cut off. Otherwise a pending
        // or running loader is marked CANCELLED by writing its state directly. The expander is
        // cancelled whatever the status.
        if (!(status == PlaylistStatus.SAVING)) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, so CANCEL takes effect
            // without waiting behind queued LOAD, EXPAND or SAVE work.
            if ("com.talvalia.anna.All.fayrouz2018.Audio239075.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still handed to super and queued; onHandleIntent does
        // nothing for CANCEL.
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.talvalia.anna.All.fayrouz2018.Audio239075.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written first, so isLoading reports true for the whole load,
                // including the invalid-filename case.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                // Without the extra the maximum age is 86400000 ms, which is 24 hours.
                final long maxAge = intent.getLongExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);

                if (filename == null || ("").equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }
                else {
                    Playlist playlist = loadPlaylist(filename,maxAge);
                    // The cancel test comes before the null test because a cancelled load also
                    // returns null. Without this order, a cancel would be reported as
                    // PLAYLIST_NOT_LOADED.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent bintent = new Intent();
                            bintent.setAction("com.talvalia.anna.All.fayrouz2018.Audio239075.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status stays FRESH as set by loadPlaylist. The static playlist
                            // is replaced before the broadcast, so a receiver calling
                            // getCurrentPlaylist sees the new one.
                            currentPlaylist = playlist;
                            bintent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME",filename);
                            sendBroadcast(bintent);
                        }
                    }
                    else {
                        Intent bintent = new Intent();
                        bintent.setAction("com.talvalia.anna.All.fayrouz2018.Audio239075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here may be STALE, NOT_FOUND or ERROR_LOADING.
                        bintent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS",status.name());
                        bintent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME",filename);
                        sendBroadcast(bintent);
                    }
                }
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio239075.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }

                final String playlistId = currentPlaylist.id;
                // All four resource ids must be sent. A missing extra yields 0, which
                // getStringArray cannot resolve and will throw on.
                final int filesResourceId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID",0);
                final int titlesResourceId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID",0);
                final int descriptionsResourceId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                final int trackTypesResourceId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
                final String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                // A null filename makes the first test true, so a true SAVE_AFTER_EXPANDING flag
                // still calls savePlaylist, which then reports ERROR_SAVING. Only an empty string
                // turns saving off.
                final boolean saveAfterExpanding = !("").equals(filename)
                                && intent.getBooleanExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);

                Playlist playlist = null;

                // Cancellation is checked here before any resources are read. A cancel that
                // arrives later is seen only through the expander's isCancelled below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander goes into the field before expand runs, so CANCEL or
                        // onDestroy can cancel it mid-run. It keeps the current playlist's id and
                        // title and, below, its description, author, category and image.
                        playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,currentPlaylist.title);

                        if (playlistExpander != null) {
                            String[] fileNames = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.author = currentPlaylist.author;
                            playlistExpander.category = currentPlaylist.category;
                            playlistExpander.image = currentPlaylist.image;

                            playlist = playlistExpander.expand(fileNames,titles,descriptions,trackTypes).build();
                        }
                    }
                }

                // Cancellation is tested before the result, so a cancelled expand is reported as
                // CANCELLED_EXPANDING whatever build returned.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlistId);
                }
                else if (playlist != null) {
                    // EXPANDED is set, then the static playlist is replaced and the broadcast is
                    // sent. After that the optional save moves the status on to SAVING, then SAVED
                    // or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    if (playlist != null) {
                        Intent bintent = new Intent();
                        bintent.setAction("com.talvalia.anna.All.fayrouz2018.Audio239075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio239075_PlaylistManager.currentPlaylist = playlist;

                        bintent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
                        sendBroadcast(bintent);
                    }

                    if (saveAfterExpanding)
                        savePlaylist(playlist,filename);
                }
                else {
                    // A null result without a cancel is reported with the id of the playlist that
                    // was being expanded.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,playlistId);
                }
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio239075.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again. If no current playlist exists, it ends in
                // ERROR_SAVING with an error broadcast.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(),filename);
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio239075.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }


}
