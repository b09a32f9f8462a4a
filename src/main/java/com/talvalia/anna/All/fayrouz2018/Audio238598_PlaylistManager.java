/*
 * Loads, expands and saves one shared playlist, driven by intent actions and reported through
 * broadcasts. LOAD reads a file, applies an age check, and stores the result in the static
 * currentPlaylist. EXPAND rebuilds that playlist from string-array resources and may save it
 * afterwards. SAVE writes currentPlaylist to a file. Work runs on the worker thread while
 * cancellation and teardown run on the main thread, so the volatile fields carry state between
 * them. Other classes read progress through the static status checks, which read SharedPreferences
 * rather than the service instance.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is caught
 * earlier in onStartCommand so it can reach work already running. Each status change is also
 * written to SharedPreferences, so getStatus can report it without binding to the service.
 */
public class Audio238598_PlaylistManager extends IntentService {
    /**
     * Last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
     * its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save; onStartCommand and onDestroy mark it CANCELLED from the
     * main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only during EXPAND; onStartCommand and onDestroy call cancel on it from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set true only by a CANCEL intent in onStartCommand; LOAD checks it after loading and EXPAND
     * checks it before reading resources.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance; successful LOAD and EXPAND replace it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audio238598_PlaylistManager() {
        super("Audio238598_PlaylistManager");
    }

    /**
     * Returns the playlist last stored by a successful load, an expand or setCurrentPlaylist; null
     * until one of those happens.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the load finished, was not cancelled and passed the age check. A maxAge
     * of 0 or less turns the age check off. Example: maxAge 86,400,000 with data saved 7,200,000
     * ms before the request gives FRESH. Data stamped in the future has a negative age and counts
     * as STALE. If the loader ends busy or cancelled, the status stays as the caller set it. A
     * failed load gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the file is read, so the age is measured from when the request
                // started rather than from when reading finished.
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                // Failure is tested first, so a failed load never reports FRESH or STALE.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if ((!loader.isPending()) && (!loader.isCancelled())) {
                    long age = timestamp - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the value setStatus persisted, so it works from any Context, even when no service
     * instance is alive; it gives UNKNOWN if nothing was ever written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio238598.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Lets callers seed the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast carrying that filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction("com.talvalia.anna.All.fayrouz2018.Audio238598.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(i);
                // Leaving here after the PLAYLIST_SAVED broadcast keeps a successful save from
                // falling through to the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on rejected input or after an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously on the calling thread, so a getStatus call made right after
     * this sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio238598.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the status field at call time, so every caller sets the
     * failure status before calling this; the filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.talvalia.anna.All.fayrouz2018.Audio238598.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(i);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, so they reflect the last state any instance wrote,
     * even after the service stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader doing a save is not marked cancelled, so a save in progress runs to the end; an
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action, filename;
        Playlist playlist;
        if (intent != null) {
            action = intent.getAction();
            if ("com.talvalia.anna.All.fayrouz2018.Audio238598.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written before the extras are read, so observers see it for the whole
                // load, including the empty-filename failure path.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                // With no extra, maxAge defaults to DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
                long maxAge = intent.getLongExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAge);
                    // The load counts as finished only if no CANCEL arrived, the loader is not
                    // pending and no expander was cancelled; otherwise the result is dropped as
                    // CANCELLED_LOADING.
                    if ((!cancelled) && ((loader == null) || (!loader.isPending())) && ((expander == null) || (!expander.isCancelled()))) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction("com.talvalia.anna.All.fayrouz2018.Audio238598.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast goes out, so a
                                // receiver that calls getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(i);
                            }
                        } else {
                            // A null playlist here carries whatever loadPlaylist left in status,
                            // such as STALE, NOT_FOUND or ERROR_LOADING, in the STATUS extra.
                            Intent i = new Intent();
                            i.setAction("com.talvalia.anna.All.fayrouz2018.Audio238598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename extra ends the load before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238598.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken as a local copy, so this expand keeps working on one playlist even if the
                // static field is replaced meanwhile.
                Playlist source = currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    int fileArrayResId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleArrayResId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descArrayResId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeArrayResId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a non-empty filename; a null filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    boolean save = (!"".equals(filename)) && (intent.getBooleanExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // Checked before touching resources, so a CANCEL that arrived earlier skips
                    // all expansion work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        playlist = null;
                        return;
                    } else if (source != null) {
                        Resources res = getResources();
                        String[] titles, descriptions, types;
                        if (res != null) {
                            // Stored in the field before expanding, so a CANCEL handled on the
                            // main thread can reach it while expand runs.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(fileArrayResId);
                                titles = res.getStringArray(titleArrayResId);
                                descriptions = res.getStringArray(descArrayResId);
                                types = res.getStringArray(trackTypeArrayResId);
                                Playlist.PlaylistExpander currentExpander = expander;
                                // Copies these properties from the source so the expanded playlist
                                // keeps its image, category, description and author.
                                currentExpander.image = source.image;
                                currentExpander.category = source.category;
                                currentExpander.description = source.description;
                                currentExpander.author = source.author;
                                playlist = currentExpander
                                        .expand(files, titles, descriptions, types)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Cancellation is tested before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if it still returned a playlist.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction("com.talvalia.anna.All.fayrouz2018.Audio238598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source in currentPlaylist before
                            // the broadcast, so a later SAVE or EXPAND uses it.
                            currentPlaylist = playlist;
                            i.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(i);
                        }
                        // The save runs after the EXPANDED broadcast, so status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error broadcast
                    // carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238598.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                // A null currentPlaylist, for example when no load has succeeded, ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238598.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL sets
            // the flag, marks the loader and cancels the expander while earlier work is still
            // running.
            if ("com.talvalia.anna.All.fayrouz2018.Audio238598.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, which leads to onDestroy and its own
                // cancellation of the loader and expander.
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent, CANCEL included, where that action does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
