/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught in onStartCommand on the main thread so they act at once. A
 * load reads a playlist file, rejects it when older than a maximum age and keeps it in the static
 * currentPlaylist; an expand builds a new playlist from that template plus four string-array
 * resources and may save it; a save writes currentPlaylist to a file. Each step records its status
 * in a field and in SharedPreferences, then sends a success or error broadcast.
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
 * IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread. Each step's status is also written to SharedPreferences, so other components can read it
 * with getStatus() without binding to the service.
 */
public class Audio239060_PlaylistManager extends IntentService {
	
	public Audio239060_PlaylistManager() {
		super("Audio239060_PlaylistManager");
	}	
	
	/**
	 * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
	 * send it as the status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Hold the loader of the latest load or save and the latest expander; volatile because the
	 * worker thread assigns them while onStartCommand and onDestroy cancel them on the main
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set on the main thread by a cancel intent and never cleared, so every later load or expand
	 * handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	@Override
	public void onDestroy() {
		// Cancel undergoing tasks, if able...
		if (status != PlaylistStatus.SAVING
				&& storage != null
				&& (storage.isPending() || storage.isRunning())) {
			// The loader is skipped when status is SAVING, so a save in progress is not cancelled
			// on destroy, while a pending or running load is.
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// If intent is for cancel...
		String action = (intent != null) ? intent.getAction() : null;
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the current step instead of waiting behind it; super.onStartCommand still queues the
		// cancel intent, which onHandleIntent ignores.
		if (action != null && ACTION_CANCEL.equals(action)) {
			cancelled = true;
			// Cancel undergoing tasks, if able...
			if (storage != null) storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			// Quit service...
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			
			String filename =
				intent.getStringExtra(EXTRA_FILENAME);
			// Default maximum age is one day
			long maxAgeMilliSecs = intent.getLongExtra(
				EXTRA_MAX_AGE_MILLISECS,
				86400000L);
			
			// A missing or empty filename fails without reading anything; a null name is passed to
			// broadcastError, which then adds no filename extra.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Returns null for a stale, missing, failed or cancelled file, leaving the reason in
			// status.
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			// Checked after the load because the loader may be cancelled from the main thread
			// while it runs; an expander left cancelled by an earlier expansion also makes this
			// load report CANCELLED_LOADING.
			if (! cancelled
					&& (storage == null || ! storage.isCancelled())
					&& (expander == null || ! expander.isCancelled())
			) {
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// This is the status loadPlaylist() left: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					return;
				}
				// Status stays FRESH as set by loadPlaylist, and the loaded playlist becomes the
				// template for the next expand.
				currentPlaylist = playlist;
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
			}
			else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			
			Playlist playlist = null;
			// The template is whatever the last load, expansion or setCurrentPlaylist left in the
			// static field, so an expand must follow one of them.
			Playlist playlistTemplate = currentPlaylist;
			if (playlistTemplate == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String playlistTemplateId = playlistTemplate.id;
			
			// Get resource IDs
			final int filesResId =
				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId =
				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId =
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId =
				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			final String toFilename =
				intent.getStringExtra(EXTRA_FILENAME);
			
			// "".equals(null) is false, so with the flag true and no filename saving is still
			// attempted; savePlaylist then rejects the null name, giving an EXPANDED broadcast
			// followed by an ERROR_SAVING error broadcast.
			final boolean saveAfterExpanding =
					!"".equals(toFilename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			
			// A cancel received earlier stops the expansion before any resources are read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistTemplate.id);
				return;
			}
			else if (playlistTemplate != null) {
				// Each resource-ID extra defaults to 0 and goes straight to getStringArray, so
				// callers must name all four string arrays; the expander copies the template's id,
				// title, description, category, author and image.
				Resources res = getResources();
				if (res != null) {

					expander = new Playlist.PlaylistExpander(
						playlistTemplate.id,
						playlistTemplate.title);
					if (expander == null) {
						playlist = null;
					}
					else {
						// Get arrays from resources
						String[] filenames = res.getStringArray(filesResId);
						String[] filetitles = res.getStringArray(titlesResId);
						String[] filedescriptions = res.getStringArray(descriptionsResId);
						String[] filetracktypes = res.getStringArray(trackTypesResId);
						
						expander.description = playlistTemplate.description;
						expander.category = playlistTemplate.category;
						expander.author = playlistTemplate.author;
						expander.image = playlistTemplate.image;
						playlist = expander.expand(filenames, filetitles,
							filedescriptions, filetracktypes).build();
					}
				}
			}
			
			// The expander can be cancelled from the main thread during expand(); the result is
			// then dropped even if build() returned a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistTemplateId);				
			}
			else {
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the template, so a later save or expand
						// uses it.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(broadcastIntent);
					}
					
					// Runs on the same worker thread before the next request, and its SAVING and
					// SAVED statuses overwrite EXPANDED.
					if (saveAfterExpanding) {
						// Save expanded playlist to file...
						savePlaylist(playlist, toFilename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistTemplateId);
				}
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			String filename =
				intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds; with none, savePlaylist reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			
			savePlaylist(playlist, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// Do nothing. Cancelling is handled separately in onStartCommand()...
		}
	}
	
	
	/**
	 * These helpers read SharedPreferences rather than the field, so any component can call them
	 * with its own context and sees the last step written, even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Static, so the playlist outlives service instances and is shared with callers in the same
	 * process.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
	
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// A new loader per load, kept in storage so a cancel from the main thread can reach it
		// during load().
		storage = new Playlist.PlaylistLoader();
		if (storage == null) { return playlist; }
		try {
			final long startTime = System.currentTimeMillis();
			storage.load(this, filename);
			// A cancelled load leaves status at LOADING here; onHandleIntent turns it into
			// CANCELLED_LOADING.
			if (storage.isCancelled() || (storage.hasFailed())) {
				if (storage.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
				return playlist;
			}
			// A maxAge of zero or less turns the check off, and a negative age (timestamp after
			// the start) counts as stale. Example: maxAge 86400000 and a file stamped 90000000 ms
			// before the start gives an age over the limit, so STALE and a null result.
			final long ageMilliSecs = startTime - storage.timestamp;
			if (maxAgeMilliSecs >  0
					&& (ageMilliSecs < 0
							|| ageMilliSecs > maxAgeMilliSecs)
			) {
				setStatus(PlaylistStatus.STALE);
			}
			else {
				playlist = storage.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sprefs = ctx.getSharedPreferences(
			SHARED_PREFS_NAME, 0);
		// Mode 0 is MODE_PRIVATE. Without the key the result is UNKNOWN; otherwise the stored enum
		// name written by setStatus is turned back into its constant.
		if (sprefs != null && sprefs.contains(Audio239060_PlaylistManager.KEY_STATUS)) {
			status = PlaylistStatus.valueOf(
				sprefs.getString(Audio239060_PlaylistManager.KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * The field is updated first so broadcastError() reports it. commit() is synchronous, so
	 * getStatus() sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sprefs;
		sprefs = getSharedPreferences(SHARED_PREFS_NAME, 0);
		if (sprefs != null) {
			SharedPreferences.Editor sprefsEditor = sprefs.edit();
			if (sprefsEditor != null) {
				sprefsEditor.putString(KEY_STATUS, status.name());
				sprefsEditor.commit();
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Fails before SAVING is set, so status goes straight to ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces storage, so a cancel intent during the save sets this loader's state to
		// CANCELLED, while onDestroy leaves it alone because status is SAVING.
		storage = new Playlist.PlaylistLoader(playlist);
		if (storage == null) return;
		try {
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// Extras are added only for non-null values, so receivers must treat filename and playlist
		// id as optional.
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Preferences file holding only the status key.
	 */
	private static final String SHARED_PREFS_NAME =
		"com.talvalia.anna.All.fayrouz2018.Audio239060.PlaylistManager";
	
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Of the action, broadcast and extra names, only BROADCAST_PLAYLIST_NOT_LOADED,
	 * EXTRA_PLAYLIST_ID and EXTRA_STATUS are visible outside this class.
	 */
	private static final String ACTION_LOAD =
		"com.talvalia.anna.All.fayrouz2018.Audio239060.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.talvalia.anna.All.fayrouz2018.Audio239060.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.talvalia.anna.All.fayrouz2018.Audio239060.PlaylistManager.action.SAVE";
	
	private static final String ACTION_CANCEL =
		"com.talvalia.anna.All.fayrouz2018.Audio239060.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.talvalia.anna.All.fayrouz2018.Audio239060.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.talvalia.anna.All.fayrouz2018.Audio239060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.talvalia.anna.All.fayrouz2018.Audio239060.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.talvalia.anna.All.fayrouz2018.Audio239060.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR =
		"com.talvalia.anna.All.fayrouz2018.Audio239060.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME =
		"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static final String EXTRA_PLAYLIST_ID =
		"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_FILES_RES_ID =
		"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static final String EXTRA_STATUS =
		"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS";
}
