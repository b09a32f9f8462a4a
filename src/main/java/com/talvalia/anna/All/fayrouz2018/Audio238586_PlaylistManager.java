/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread, chosen by
 * the intent action, and answers each with a success or error broadcast. Every step calls
 * setStatus, which writes the status both to a field and to a private preferences file, so the
 * static getStatus and is-helpers can read the latest state from any context. The playlist lives
 * in a static field: LOAD fills it, EXPAND reads it and replaces it with the expanded copy, and
 * SAVE writes it out, so EXPAND and SAVE need an earlier LOAD or setPlaylist. CANCEL is acted on
 * in onStartCommand on the main thread, which sets a flag, cancels the current loader or expander
 * and stops the service.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

  /**
   * <p>An {@link IntentService} that loads, expands and saves a {@link Playlist}. Progress is
   * reported through broadcasts, and the current {@link PlaylistStatus} is kept in the shared
   * preferences so that it can be queried from outside the service.</p>
   */
  public class Audio238586_PlaylistManager extends IntentService {

	/* The playlist currently being processed. Declared static so that the same playlist
	 * is accessed by different instances of this {@code IntentService}. */
	static private Playlist currentPlaylist;

	/* The loader used for the last load or save. Declared {@code volatile} because it is also
	 * read by {@link onStartCommand} and {@link onDestroy}. */
	private volatile Playlist.PlaylistLoader loader;
	
	/* The expander used for the last expansion. Declared {@code volatile} because it is also
	 * read by {@link onStartCommand} and {@link onDestroy}. */
	private volatile Playlist.PlaylistExpander expander;
	
	/* Set to {@code true} when an intent with the {@code CANCEL} action is received by
	 * {@link onStartCommand}. */
	private volatile boolean cancelled;

	/**
	 * Holds the status last written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it, and onDestroy checks it so that a save in progress is not cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio238586_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Audio238586_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when the preferences file or the STATUS key is absent; the file name must
	 * stay identical to the one used in setStatus.
	 */
	static PlaylistStatus getStatus(final ContextWrapper cw) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = cw.getSharedPreferences("com.example.player.All.fayrouz2018.Audio238586.PlaylistManager", MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}
	
	/**
	 * Lets other code supply the playlist that a later EXPAND or SAVE works on.
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns null unless the file was read and is fresh enough. On success it sets FRESH;
	 * otherwise it sets STALE, NOT_FOUND or ERROR_LOADING. Cancelled loads set no status here.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {

		Playlist playlist = null;

		// Stored in the field, not a local, so that onStartCommand on the main thread can cancel
		// this loader while load is still running.
		loader = new Playlist.PlaylistLoader();

		if(loader == null)
			return playlist;

		try {

			long now = System.currentTimeMillis();
			loader.load(this, filename);

			// Cancelled?
			if(loader.isCancelled())
				return playlist;

			// Failed?
			if(loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}

			// The age is measured from when loading started. With the default maxAge of one day
			// (86,400,000 ms), a file stamped 90,000,000 ms before now is STALE and null is
			// returned; a timestamp in the future gives a negative age and is also STALE; maxAge
			// of 0 or less skips the age check.
			final long filemtime = now - loader.timestamp;
			if(maxAge > 0 && (filemtime < 0 || filemtime > maxAge))
				setStatus(PlaylistStatus.STALE);
			else {
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}

		} catch (FileNotFoundException fnfe) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// A null filename also reaches the error broadcast, where broadcastError leaves the
		// FILENAME extra out.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
		}

		// Replaces the field, so onDestroy sees this loader; because status is SAVING by now,
		// onDestroy leaves it running.
		loader = new Playlist.PlaylistLoader(playlist);

		if(loader == null)
			return;

		try {
			loader.save(this, filename);
			// SAVED is set only after save returns without throwing, and before the PLAYLIST_SAVED
			// broadcast, so a receiver calling getStatus sees SAVED.
			setStatus(PlaylistStatus.SAVED);
			final Intent intent = new Intent();
			intent.setAction("com.talvalia.anna.All.fayrouz2018.Audio238586.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so a getStatus call made after this returns reads the new
		// value.
		final SharedPreferences prefs = getSharedPreferences("com.example.player.All.fayrouz2018.Audio238586.PlaylistManager", MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String sourceFilename, String playlistID) {
		final Intent intent = new Intent();
		intent.setAction("com.talvalia.anna.All.fayrouz2018.Audio238586.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the field, so every caller sets the error status before calling this method.
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());
		if(sourceFilename != null) {
			intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", sourceFilename);
		}
		if(playlistID != null) {
			intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(intent);
		return;
	}

	static boolean isExpanding(final ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These read the persisted value, so they keep reporting the last status written even after
	 * the service has stopped.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
    	super.onCreate();
    }

	@Override
	public void onDestroy() {

		// A loader that is still reading or writing is cancelled, unless it is saving.
		if(status != PlaylistStatus.SAVING && loader != null) {
			if(loader.isPending() || loader.isRunning()) {
				// Cancellation is done by setting the loader state directly, the same way
				// onStartCommand does it.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// A running expander is cancelled.
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Runs on the worker thread, one intent at a time in the order they arrived.
		if(intent != null) {
			final String action = intent.getAction();
	    	if("com.talvalia.anna.All.fayrouz2018.Audio238586.PlaylistManager.action.LOAD".equals(action)) {
	    		setStatus(PlaylistStatus.LOADING);
	    		final String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
	    		// Without the extra, a file older than one day is treated as stale.
	    		final long maxAge = intent.getLongExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
	    		if(filename == null || "".equals(filename)) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	    			return;
	    		}
	    		final Playlist loaded = loadPlaylist(filename, maxAge);
	    		// Catches cancellation signalled by onStartCommand or onDestroy, including a load
	    		// cancelled before loadPlaylist could set any status.
	    		if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(filename, null);
	    		}
	    		else {
	    			// loaded is non-null only when loadPlaylist set FRESH.
	    			if(loaded != null) {
	    				final Intent intent2 = new Intent();
	    				intent2.setAction("com.talvalia.anna.All.fayrouz2018.Audio238586.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    				intent2.addCategory(Intent.CATEGORY_DEFAULT);
	    				// Stored before the broadcast so that a receiver calling getPlaylist gets
	    				// the new playlist.
	    				currentPlaylist = loaded;
	    				intent2.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
	    				sendBroadcast(intent2);
	    			} else {
	    				final Intent intent2 = new Intent();
	    				intent2.setAction("com.talvalia.anna.All.fayrouz2018.Audio238586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    				intent2.addCategory(Intent.CATEGORY_DEFAULT);
	    				// The status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
	    				// ERROR_LOADING, so receivers can tell why nothing was loaded.
	    				intent2.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());
	    				intent2.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
	    				sendBroadcast(intent2);
	    			}
	    		}
	    	} else if ("com.talvalia.anna.All.fayrouz2018.Audio238586.PlaylistManager.action.EXPAND".equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
	    		Playlist result = null;
	    		// Works on a local copy so the expansion uses one playlist even if setPlaylist
	    		// replaces the static field meanwhile.
	    		final Playlist currentPlaylistHolder = currentPlaylist;
	    		if(currentPlaylistHolder != null) {
	    			final String playlistID = currentPlaylistHolder.id;
	    			final int filesResID = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", 0);
	    			final int titlesResID = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", 0);
	    			final int descriptionsResID = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    			final int trackTypesResID = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    			final String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
	    			// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
	    			final boolean saveOnCompletion = !("".equals(filename)) && intent.getBooleanExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	    			
	    			// A cancel that arrived before expansion started ends here without building
	    			// anything.
	    			if(cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, currentPlaylistHolder.id);
	    				return;
	    			} else if(currentPlaylistHolder != null) {
	    				final Resources res = getResources();
	    				if(res != null) {
	    					// Stored in the field so that onStartCommand and onDestroy can cancel
	    					// it while expand runs; the playlist metadata is copied onto it before
	    					// expanding.
	    					expander = new Playlist.PlaylistExpander(currentPlaylistHolder.id, currentPlaylistHolder.title);
	    					if(expander != null) {
	    						final String[] files = res.getStringArray(filesResID);
	    						final String[] titles = res.getStringArray(titlesResID);
	    						final String[] descriptions = res.getStringArray(descriptionsResID);
	    						final String[] trackTypes = res.getStringArray(trackTypesResID);
	    						expander.author = currentPlaylistHolder.author;
	    						expander.image = currentPlaylistHolder.image;
	    						expander.description = currentPlaylistHolder.description;
	    						expander.category = currentPlaylistHolder.category;

	    						// The four string arrays come from the resource IDs in the intent
	    						// and are passed in the same order to expand, whose build yields
	    						// the new playlist.
	    						result = expander.expand(files, titles, descriptions, trackTypes).build();
	    					}
	    				}
	    			}

    				// Cancellation is checked before the result, so a cancelled expansion is
    				// reported as cancelled even when build returned a playlist.
    				if(expander != null && expander.isCancelled()) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlistID);
    				} else if(result != null) {
    					setStatus(PlaylistStatus.EXPANDED);

	    				if(result != null) {
	    					final Intent intent2 = new Intent();
	    					intent2.setAction("com.talvalia.anna.All.fayrouz2018.Audio238586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    					intent2.addCategory(Intent.CATEGORY_DEFAULT);
	    					// Replaces the shared playlist before broadcasting, as LOAD does.
	    					currentPlaylist = result;
	    					intent2.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", result.id);
	    					sendBroadcast(intent2);
	    				}

	        			// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
	        			// and then SAVED or ERROR_SAVING.
	        			if(saveOnCompletion) {
							savePlaylist(result, filename);
	        			}
    				} else {
    					setStatus(PlaylistStatus.ERROR_EXPANDING);
    					broadcastError(null, playlistID);
    				}

	    		} else {
					// Without a current playlist there is no ID to report, so both extras are left
					// out.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
	    		}
	    	} else if ("com.talvalia.anna.All.fayrouz2018.Audio238586.PlaylistManager.action.SAVE".equals(action)) {
	    		setStatus(PlaylistStatus.SAVING);
	    		// Saves whatever the shared field holds; if it is null, savePlaylist sets
	    		// ERROR_SAVING.
	    		final Playlist saveMe = currentPlaylist;
	    		final String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");

				savePlaylist(saveMe, filename);

	    	} else if ("com.talvalia.anna.All.fayrouz2018.Audio238586.PlaylistManager.action.CANCEL".equals(action)) {
	    		// handled by onStartCommand()
	    	}
    	}
	}

	/**
	 * <p>Handles the {@code CANCEL} action as soon as it arrives, instead of queueing it behind
	 * the intent currently being processed: the loader and the expander are cancelled and
	 * the service is stopped.</p>
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if(intent != null) {

			final String action = intent.getAction();

			if("com.talvalia.anna.All.fayrouz2018.Audio238586.PlaylistManager.action.CANCEL".equals(action)) {

				// Read by onHandleIntent on the worker thread, which is why the field is volatile.
				cancelled = true;

				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if(expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The super call still queues CANCEL for onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}


}
