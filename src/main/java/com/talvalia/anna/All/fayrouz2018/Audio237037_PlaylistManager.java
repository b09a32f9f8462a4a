/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. onHandleIntent dispatches on the action. Loading goes
 * through loadPlaylist; expansion builds a playlist from the static current playlist plus four
 * string-array resources; saving goes through savePlaylist, and expansion can save afterwards.
 * Each step records a PlaylistStatus in a volatile field and in private preferences, where the
 * static helpers read it. Cancellation arrives through onStartCommand on the main thread, so it
 * can flag the active loader or expander while a job is still running.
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
 * An {@link android.app.IntentService IntentService} subclass for loading and
 * saving playlists in the background.
 */
public class Audio237037_PlaylistManager extends IntentService {

	/**
	 * Holds the loader of the current load or save so onStartCommand and onDestroy can mark it
	 * cancelled from the main thread. It is volatile because the worker thread replaces it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel request and never reset, so every later load or expand in this service
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service and is shared with callers in the same process. It is the
	 * input to ACTION_EXPAND and ACTION_SAVE and is replaced after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	public static final String ACTION_LOAD = "com.talvalia.anna.All.fayrouz2018.Audio237037.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.talvalia.anna.All.fayrouz2018.Audio237037.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.talvalia.anna.All.fayrouz2018.Audio237037.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.talvalia.anna.All.fayrouz2018.Audio237037.PlaylistManager.action.EXPAND";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio237037.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.talvalia.anna.All.fayrouz2018.Audio237037.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.talvalia.anna.All.fayrouz2018.Audio237037.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast when loading finished without a playlist; the status extra tells why.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio237037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.talvalia.anna.All.fayrouz2018.Audio237037.PlaylistManager.broadcast.ERROR";
	/**
	 * Name of the private preferences file whose STATUS key mirrors the status field.
	 */
	public static final String PREF_FILENAME = "com.talvalia.anna.All.fayrouz2018.Audio237037.PlaylistManager";
	/** Extra: The name of the playlist file. Required when loading and saving. */
	public static final String EXTRA_FILENAME = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME";
	/** Extra: The age of the playlist file in milliseconds, after which it is considered stale. */
	public static final String EXTRA_MAX_AGE = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Extra: The resource ID of a string array containing filenames. Used when expanding a playlist */
	public static final String EXTRA_FILES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID";
	/** Extra: The resource ID of a string array containing titles. Used when expanding a playlist */
	public static final String EXTRA_TITLES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID";
	/** Extra: The resource ID of a string array containing descriptions. Used when expanding a playlist */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Extra: The resource ID of a string array containing track types. Used when expanding a playlist */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Extra: The ID of a playlist. Available in some broadcasts. */
	public static final String EXTRA_PLAYLIST_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID";
	/** Extra: A {@link PlaylistStatus} enum name. */
	public static final String EXTRA_STATUS = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS";
	/** Extra: Used with {@link #ACTION_EXPAND}. If true and {@link #EXTRA_FILENAME} is not an empty string, the successfully expanded playlist is saved under that file name. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Audio237037_PlaylistManager() {

		super("Audio237037_PlaylistManager");
	}
	/**
	 * Returns the playlist stored in this class.
	 * 
	 * @return
	 */
	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}
	/**
	 * Sets the playlist stored in this class.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;
	}
	/**
	 * If this class has stored a value for the STATUS pref, convert it to a
	 * {@link PlaylistStatus} and return that value; otherwise, return
	 * {@link PlaylistStatus#UNKNOWN}.
	 * 
	 * @param contextWrapper
	 * @return
	 */
	static PlaylistStatus readStoredStatus(ContextWrapper contextWrapper) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences savedPrefs = contextWrapper.getSharedPreferences(
								PREF_FILENAME, Context.MODE_PRIVATE);
		if (savedPrefs != null && savedPrefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			result = PlaylistStatus.valueOf(savedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	/**
	 * @param contextWrapper
	 * @return
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

		// Reads the persisted status, so the answer reflects the last setStatus call even after
		// the service has stopped.
		PlaylistStatus status = readStoredStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	/**
	 * @param contextWrapper
	 * @return
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = readStoredStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	/**
	 * @param contextWrapper
	 * @return
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {

		return (readStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {

		super.onCreate();
	}
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {

		// A save in progress is left to finish. Only a pending or running load is marked
		// cancelled, and any active expansion is cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (playlistStore != null
					&& (playlistStore.isPending()
							|| playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	/** @see android.app.IntentService#onHandleIntent(android.content.Intent) */
	@Override
	protected void onHandleIntent(Intent intent) {

		// A null intent does nothing and leaves the stored status unchanged.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String name = intent.getStringExtra(EXTRA_FILENAME);
			// The default maximum age is one day (86,400,000 ms). A value of 0 or less disables
			// the staleness check in loadPlaylist.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
			if (name == null || "".equals(name)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(name, null);
				return;
			}
			Playlist playlist = this.loadPlaylist(name, maxAge);
			// Cancellation takes priority over the load result: even a loaded playlist is
			// discarded if the service flag or either worker reports cancellation.
			if (this.cancelled
					|| ((this.playlistStore != null
								&& this.playlistStore.isCancelled())
							|| (this.playlistExpander != null
									&& this.playlistExpander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(name, null);
				return;
			} else if (playlist == null) {
				// The status is STALE, NOT_FOUND or ERROR_LOADING, including when the loader
				// failed without throwing.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, name);
				this.sendBroadcast(broadcastIntent);
				return;
			}
			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before broadcasting so receivers can fetch it with getCurrentPlaylist.
				// The status stays FRESH, as set by loadPlaylist.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, name);
				this.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Expansion needs a playlist already in the static field; without one it fails with
			// ERROR_EXPANDING and no ids.
			Playlist basePlaylist = getCurrentPlaylist();
			if (basePlaylist != null) {
				String playlistId = basePlaylist.id;
				// All four resource extras are required: they default to 0, and getStringArray
				// throws Resources.NotFoundException for an id that does not exist.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveName = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = (!("".equals(saveName))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}
				else if (basePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander starts from the base playlist's id and title and copies its
						// author, category, description and image, so only the tracks come from
						// the arrays.
						this.playlistExpander = new Playlist.PlaylistExpander(
								basePlaylist.id, basePlaylist.title);
						if (this.playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles =  res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander expander = this.playlistExpander;
							expander.author = basePlaylist.author;
							expander.category = basePlaylist.category;
							expander.description = basePlaylist.description;
							expander.image = basePlaylist.image;
							// Runs synchronously on this worker thread; a concurrent ACTION_CANCEL
							// can cancel it through the volatile field.
							playlist = expander.expand(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
				// A cancelled expansion is reported as cancelled even if build returned a
				// playlist.
				if ((this.playlistExpander != null
							&& this.playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// EXPANDED is set before the broadcast. A following save then moves the status to
				// SAVING and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding) {
					// Saves the new expanded playlist, not the base one. Its own saved or error
					// broadcast follows the expanded one.
					this.savePlaylist(playlist, saveName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever is in the static field; a null playlist or a missing name ends in
			// ERROR_SAVING.
			this.savePlaylist(getCurrentPlaylist(),
							intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Handled here because onStartCommand runs on the main thread while onHandleIntent
				// may be busy with the job to stop. The cancel intent is still passed to super and
				// queued, and onHandleIntent ignores it.
				this.cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/** Synchronous. */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist playlist = null;
		// A new loader for each call; its state is what cancellation sets and what is checked
		// below.
		this.playlistStore = new Playlist.PlaylistLoader();
		if (this.playlistStore != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the computed
				// age.
				long now = System.currentTimeMillis();
				this.playlistStore.load(this, filename);
				if (!playlistStore.isCancelled()
						&& !playlistStore.hasFailed()) {
					// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms old gives STALE and
					// no playlist. A timestamp in the future gives a negative age, which also
					// counts as stale.
					long age = now - playlistStore.timestamp;
					if (maxAge > 0
							&& (age < 0 || age > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistStore.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/** Synchronous. */
	private void savePlaylist(Playlist playlist, String saveName) {

		if (playlist == null
				|| saveName == null
				|| "".equals(saveName)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveName, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		// Wraps the playlist in a new loader, replacing any earlier loader; onDestroy leaves it
		// alone while the status is SAVING.
		this.playlistStore = new Playlist.PlaylistLoader(playlist);
		if (this.playlistStore != null) {
			try {
				playlistStore.save(this, saveName);
				this.setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent2 = new Intent();
				broadcastIntent2.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent2.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent2.putExtra(EXTRA_FILENAME, saveName);
				this.sendBroadcast(broadcastIntent2);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// Reached only when save throws IOException.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveName, null);
	}
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		SharedPreferences savedPrefs = this.getSharedPreferences(PREF_FILENAME,
						Context.MODE_PRIVATE);
		if (savedPrefs != null) {
			SharedPreferences.Editor editor = savedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStoredStatus sees the new value as soon as
				// this returns.
				editor.commit();
			}
		}
	}
	private void broadcastError(String fileName, String playlistId) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_ERROR);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, which tells receivers which step failed.
		responseIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			responseIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(responseIntent);
	}
}
