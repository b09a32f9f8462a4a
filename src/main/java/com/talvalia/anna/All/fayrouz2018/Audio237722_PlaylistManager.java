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
 * Provides management functionality for a Playlist object, offloaded from the UI thread.
 */
public class Audio237722_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives any one service instance. Load and expand replace it on the
	 * worker thread, and callers read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * The persisted copy kept by updateStatus is what the static helpers see.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by onStartCommand and read by the worker. It is never reset to false
     * within an instance.
     */
    private volatile boolean cancelled;
	
	/**
	 * Gets the current Playlist from the service.
	 * @return Playlist object
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads a PlaylistStatus value from the persistent SharedPreference store.
	 * @param pcw Context for the SharedPreferences
	 * @return PlaylistStatus or UNKNOWN if not in SharedPreferences
	 */
	static PlaylistStatus readStatus(ContextWrapper pcw) {
		// Returns UNKNOWN when no status has been stored yet. A stored name that is not a
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		
		// Read preference for last known status; default UNKNOWN
		SharedPreferences prefs = pcw.getSharedPreferences(
			"com.talvalia.anna.All.fayrouz2018.Audio237722.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return s;
	}

    /**
     * Sets the current Playlist belonging to the service, so that the
     * service holds onto a reference of it.
     * @param p Playlist object
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Keeps the field and the stored preference in step. The preference file name must match
     * readStatus. commit() is synchronous, so the value is stored before any broadcast that
     * follows.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        // Update in memory
        status = newStatus;

        // Update preference for persistence across restarts
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio237722.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Is a playlist currently being expanded?
     * @return true if expanding
     */
    static boolean isExpanding(ContextWrapper cw) {
        // Uses the stored status, not the field, so this works without a service instance. A
        // status left by a process that ended mid-task still counts.
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Loads a Playlist from a file in internal storage. The PlaylistLoader object does
     * the actual work. We call it in this service so that this background thread does the
     * reading/parsing instead of the UI thread.
     * @param filename The file name in internal storage
     * @param maxAgeInMilliSecs Max age of file in milliseconds, or 0 for no max
     * @return Playlist object if not null
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
        // Returns null when the file is stale, missing or unreadable, or when the loader is
        // cancelled or failed after open. If cancelled, the status stays LOADING here.
        Playlist p = null;

        // Kept in the field so onStartCommand and onDestroy can cancel it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                // Open PlaylistLoader to get modified date,
                // to check if the file is not stale
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A negative age means a modification time in the future, and it is treated as
                    // stale. With maxAge 86400000 (24h), a file modified 25h ago has age 90000000,
                    // so the result is STALE and the file is not read. maxAge 0 skips the check.
                    long fileAge = now - loader.timestamp;
                    if ((maxAgeInMilliSecs > 0) && ((fileAge < 0) || (fileAge > maxAgeInMilliSecs))) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (!loader.isCancelled()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

	/**
	 * Creates a new Audio237722_PlaylistManager.
	 */
	public Audio237722_PlaylistManager() {
		super("Audio237722_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
        // A loader is not cancelled while saving, so a write in progress is not cut short. Only
        // load-time loaders and the expander are marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.talvalia.anna.All.fayrouz2018.Audio237722.PlaylistManager.action.LOAD".equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole load.
                updateStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                // Default max age is 24 hours
                long maxAgeInMilliSecs = intent.getLongExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // A null or empty filename gives ERROR_LOADING and an error broadcast with no load
                // attempted.
                if ((filename != null) && !"".equals(filename)) {
                    // Cancellation is checked after the load, so a result that arrives after
                    // CANCEL is discarded. A cancelled expander left from an earlier EXPAND in
                    // this instance also counts.
                    Playlist p = loadPlaylist(filename, maxAgeInMilliSecs);

                    // Save in memory
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            // Broadcast if !null
                            // (null means couldn't be read)
                            Intent bIntent = new Intent();
                            bIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio237722.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so receivers can fetch it via
                            // getCurrentPlaylist.
                            currentPlaylist = p;
                            bIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(bIntent);
                        }
                    } else {
                        // Carries the status so the receiver can tell STALE from NOT_FOUND or
                        // ERROR_LOADING.
                        Intent bIntent = new Intent();
                        bIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio237722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());
                        bIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(bIntent);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237722.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                Playlist p = null;
                String playlistId;

                // EXPAND builds on the current playlist. With none set, the result is
                // ERROR_EXPANDING and a broadcast with neither filename nor id.
                Playlist pIn = getCurrentPlaylist();
                if (pIn != null) {
                    playlistId = pIn.id;

                    // Get resource ids that qualify playlist files to be read
                    int filesResId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", 0);
                    // Missing extras default to 0, which is not a valid resource id, so
                    // getStringArray throws Resources.NotFoundException.
                    int titlesResId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving. A null filename passes here, but
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(
                            "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // The cancelled flag is checked only before building. After building, only the
                    // expander's own flag is consulted.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pIn.id);
                        return;
                    } else if (pIn != null) {
                        // Get resource ids
                        Resources res = getResources();
                        if (res != null) {
                            // Configure PlaylistExpander to read and expand the specified playlist files
                            expander = new Playlist.PlaylistExpander(pIn.id, pIn.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Start from the existing Playlist header
                                expander.description = pIn.description;
                                expander.image = pIn.image;
                                expander.author = pIn.author;
                                expander.category = pIn.category;
                                Playlist pExp = expander.expand(files, titles, descriptions, trackTypes).build();
                                p = pExp;
                            }
                        }
                    }

                    // Save in memory
                    if (
                            (expander != null) && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (p != null) {
                        // Ordering: status EXPANDED, then the broadcast, then the optional save.
                        // The save moves the status on to SAVING, then SAVED or ERROR_SAVING.
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (p != null) {
                            // Broadcast if !null
                            // (null means couldn't be expanded)
                            Intent bIntent = new Intent();
                            bIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio237722.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            bIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", p.id);
                            sendBroadcast(bIntent);
                        }

                        // Save if requested
                        if (saveAfterExpanding) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237722.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds when this intent is reached, after any
                // earlier queued LOAD or EXPAND has replaced it. Null yields ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);                // Get filename for saving
				String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
				// Get current playlist
                savePlaylist(currentPlaylist, filename);
			} else if ("com.talvalia.anna.All.fayrouz2018.Audio237722.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Saves the specified playlist to a file in internal storage. The PlaylistLoader object
     * does the actual work. We call it in this service so that this background thread does the
     * writing/serialization instead of the UI thread.
     * @param p Playlist to save
     * @param filename The file name in internal storage
     */
    private void savePlaylist(Playlist p, String filename) {
        // A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING
        // with an error broadcast. Success returns early.
        if ((p != null) && (filename != null) && !"".equals(filename)) {
            // Save Playlist as specified filename
            updateStatus(PlaylistStatus.SAVING);

            // Reuses the loader field, so onDestroy's SAVING check leaves this write alone.
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);

                    Intent bIntent = new Intent();
                    bIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio237722.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Add filename
                    bIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(bIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Broadcasts an ERROR message for the specified file and/or playlist,
     * and the current status value.
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        // Reads status from the field, so callers must call updateStatus first.
        Intent bIntent = new Intent();
        bIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio237722.PlaylistManager.broadcast.ERROR");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            // Add filename
            bIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            bIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(bIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued. CANCEL therefore takes effect even
        // while the worker is busy with another intent.
        final String action = (intent == null) ? null : intent.getAction();
        if ("com.talvalia.anna.All.fayrouz2018.Audio237722.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancel any load/expand tasks running
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }

        // Queues every intent, CANCEL included. onHandleIntent does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
