/*
 * Runs playlist jobs on an IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a new playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file, each job reporting its outcome as a broadcast. The
 * latest loaded or expanded playlist is kept in the static currentPlaylist, so EXPAND and SAVE act
 * on whatever an earlier LOAD, EXPAND or setCurrentPlaylist left there. Every status change is
 * stored both in a field and in shared preferences, which lets the static helpers answer from any
 * context. CANCEL is caught in onStartCommand on the main thread, so it can reach the loader or
 * expander while a job is still running.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio238692_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance while the process lives; onHandleIntent
     * replaces it only after a successful LOAD or EXPAND, and does so before the matching
     * broadcast goes out.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These volatile fields are written by onStartCommand on the main thread and read by the
     * worker thread in onHandleIntent; loader is replaced by each load and each save, so a CANCEL
     * marks whichever of the two is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so for the rest of this
     * instance's life LOAD reports CANCELLED_LOADING and EXPAND stops at CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * Per-instance copy of the last status, starting at UNKNOWN, while getStatus reads the
     * persisted copy, which may come from an earlier instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio238692_PlaylistManager() {
        super("Audio238692_PlaylistManager");
    }

    /**
     * Returns null unless the load succeeds and is fresh; the reason is left in status (STALE,
     * NOT_FOUND, ERROR_LOADING) or, for a cancelled loader, status stays unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        try {
            //set the Loader
            loader = new Playlist.PlaylistLoader();

            if(loader != null) {
                //get the TimeNow
                long now = System.currentTimeMillis();
                //load the playlist
                loader.load(this, filename);

                //if the Loader is neither cancelled nor failed
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // now was read before load ran, so the age counts from the start of the
                    // request; with the default limit of 86,400,000 ms, a timestamp 90,000,000 ms
                    // before now gives STALE, a timestamp in the future gives a negative age and
                    // also STALE, and a maxAgeMillis of 0 or less skips the check entirely.
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        //get the loaded playlist
                        playlist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // report NOT_FOUND rather than ERROR_LOADING.
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Sets the in-memory status that broadcastError reads, and persists it under "STATUS" so
     * getStatus can see it from any context.
     */
    private void updateStatus(PlaylistStatus status) {

        this.status = status;

        //get the preference
        SharedPreferences preferences = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio238692.PlaylistManager", MODE_PRIVATE);
        // getStatus reads the same preference file name and "STATUS" key; changing either one on
        // only one side breaks the static helpers.
        if(preferences != null) {
            //get the editor
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                //finally save
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Saves through a new loader that wraps the playlist; success sends PLAYLIST_SAVED with the
     * filename, while a null playlist, a null or empty filename or an IOException sends the ERROR
     * broadcast with status ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist ==null || filename == null || "" . equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {

            // Setting SAVING here also keeps onDestroy from marking this loader cancelled in the
            // middle of the save.
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    //save
                    loader.save(this, filename);
                    //now broadcast
                    updateStatus(PlaylistStatus.SAVED);
                    // SAVED was persisted just above, before this broadcast, so a receiver that
                    // calls getStatus already sees it.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.talvalia.anna.All.fayrouz2018.Audio238692.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);

                } catch (IOException e) {
                    e.printStackTrace();

                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    //broadcast an error carrying the current status
    private void broadcastError(String filename, String id) {

        Intent broadcast = new Intent();

        broadcast.setAction("com.talvalia.anna.All.fayrouz2018.Audio238692.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Reads the in-memory field, so each caller sets the status just before calling this; the
        // FILENAME and PLAYLIST_ID extras below are added only when non-null.
        broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);

        if (id != null)
            broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", id);

        sendBroadcast(broadcast);
    }

    //some Static Util methods
    //read the PlaylistStatus
    static PlaylistStatus getStatus(ContextWrapper cw) {

        //default state
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Works with any context wrapper, so an activity can read the status this service
        // persisted even after the service has stopped.
        SharedPreferences preferences = cw.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio238692.PlaylistManager", MODE_PRIVATE);
        if(preferences != null) {
            if(preferences.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus name; without the key, the result stays UNKNOWN.
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    //is expanding
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }
    //is loading or expanding
    static boolean isLoadingOrExpanding(ContextWrapper cw) {

        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    //is saving or expanding
    static boolean isSavingOrExpanding(ContextWrapper cw) {

        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // For each start request, onStartCommand runs on the main thread before IntentService
        // queues the intent, which is why CANCEL takes effect here while onHandleIntent may still
        // be busy with an earlier job.
        if(intent != null) {

            final String action = intent.getAction();

            if("com.talvalia.anna.All.fayrouz2018.Audio238692.PlaylistManager.action.CANCEL" . equals(action)) {
                //set the cancel mode
                cancelled = true;

                if(loader != null) {
                    // A load that still returns after this is discarded anyway, because
                    // onHandleIntent checks the cancelled flag and the loader's state once
                    // loadPlaylist returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on and queued, so CANCEL also reaches
        // onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent != null) {

            final String action = intent.getAction();
            //if action was Load
            if("com.talvalia.anna.All.fayrouz2018.Audio238692.PlaylistManager.action.LOAD" . equals(action)) {

                // LOADING is persisted before the filename check, so isLoadingOrExpanding turns
                // true as soon as the job starts.
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one
                // day.
                final long age = intent.getLongExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);

                if(filename == null || "" . equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    //call the loadPlaylist
                    final Playlist playlist = loadPlaylist(filename, age);
                    // Checked after loadPlaylist returns, so a cancellation overrides any result:
                    // a playlist that did load is dropped, and currentPlaylist keeps its old
                    // value.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {

                        if(playlist != null) {
                            //if all went well broadcast a new Intent
                            if(playlist != null) {

                                Intent broadcast = new Intent();
                                broadcast.setAction("com.talvalia.anna.All.fayrouz2018.Audio238692.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set before sendBroadcast, so a receiver that calls
                                // getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;

                                broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);

                                sendBroadcast(broadcast);
                            }
                        }
                        else {

                            // Reached when loadPlaylist returned null without any cancellation;
                            // currentPlaylist keeps its previous value.
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.talvalia.anna.All.fayrouz2018.Audio238692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Carries the reason left by loadPlaylist.
                            broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(broadcast);
                        }
                    }
                }
            } else if("com.talvalia.anna.All.fayrouz2018.Audio238692.PlaylistManager.action.EXPAND" . equals(action)) {

                updateStatus(PlaylistStatus.EXPANDING);

                // Taken as a snapshot, so the expansion works on one playlist even if
                // setCurrentPlaylist is called in the meantime.
                final Playlist pl = currentPlaylist;
                String id = null;
                int n = -1;
                int tn = -1;
                int dn = -1;
                int trackTypesResId = -1;
                String filename = null;
                boolean save = false;
                Playlist playlist = null;

                if(pl == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    id = pl.id;
                    // The four resource ids default to 0 when the extra is absent, and
                    // getStringArray cannot resolve 0 and throws Resources.NotFoundException.
                    n = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", 0);
                    tn = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", 0);
                    dn = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                    // A missing FILENAME is null, which passes this test; savePlaylist then
                    // rejects it with ERROR_SAVING after the expanded playlist has already been
                    // published.
                    save = !("" . equals(filename)) && intent.getBooleanExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Checked only once, before any resource is read; a CANCEL that arrives later
                    // is seen only through expander.isCancelled below.
                    if(cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        //the error broadcast carries the playlist id
                        broadcastError(null, pl.id);
                        return;
                    }
                    else if(pl != null) {

                        {
                            final Resources res = getResources();
                            if(res != null) {
                                //get the Expander
                                expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                                if(expander != null) {
                                    // The expander receives pl's id and title at construction and
                                    // its author, category, description and image just below;
                                    // expand then receives these four arrays in the order files,
                                    // titles, descriptions, trackTypes.
                                    String[] files = res.getStringArray(n);
                                    String[] titles = res.getStringArray(tn);
                                    String[] descriptions = res.getStringArray(dn);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    //set the fields
                                    expander.author = pl.author;
                                    expander.category = pl.category;
                                    expander.description = pl.description;
                                    expander.image = pl.image;

                                    //call Expander
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }

                    }
                    // Tested after expand returns, so a CANCEL during the expansion throws away
                    // the built playlist and leaves currentPlaylist as it was.
                    if(expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if(playlist != null) {

                        updateStatus(PlaylistStatus.EXPANDED);
                        if(playlist != null) {

                            Intent broadcast = new Intent();
                            broadcast.setAction("com.talvalia.anna.All.fayrouz2018.Audio238692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

                            broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            sendBroadcast(broadcast);
                        }

                        // Saving runs in this same job after the EXPANDED broadcast, so the status
                        // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and the
                        // playlist saved is the expanded one.
                        if(save) {
                            savePlaylist(playlist, filename);
                        }

                    }
                    else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            }
            else if("com.talvalia.anna.All.fayrouz2018.Audio238692.PlaylistManager.action.SAVE" . equals(action)) {
                // currentPlaylist may be null here, in which case savePlaylist reports
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if("com.talvalia.anna.All.fayrouz2018.Audio238692.PlaylistManager.action.CANCEL" . equals(action)) {
                //cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {

        // A save in progress is left alone; otherwise a loader that is still pending or running is
        // marked cancelled, and a live expander is cancelled, before the service is torn down.
        if(status != PlaylistStatus.SAVING && loader != null) {
            if(loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null) {
            if(expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }
}
