/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, choosing the
 * operation from each intent's action and reporting the outcome through broadcast intents. The
 * static current playlist is shared by every instance: a successful LOAD or EXPAND replaces it,
 * and SAVE writes it out. EXPAND needs a current playlist already set, by an earlier LOAD or by
 * setCurrentPlaylist. Each status change goes into a volatile field and into SharedPreferences, so
 * the static status checks can read it from any Context. A CANCEL intent is handled in
 * onStartCommand on the main thread, where it cancels the loader or expander that the worker
 * thread is using.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio239056_PlaylistManager extends IntentService {

	// Current playlist, held statically
	private static Playlist currentPlaylist;

	/**
	 * Loader from the latest load or save; volatile because onStartCommand and onDestroy read it
	 * from the main thread while onHandleIntent replaces it on the worker.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so every later LOAD in this instance reports
	 * CANCELLED_LOADING, and every later EXPAND stops before expanding.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Constructor
	public Audio239056_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Audio239056_PlaylistManager");
	}

	// Getters and setters
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	// Load a playlist from storage
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist   playlist   = null;
		long       timeNow;
		long       age;
		boolean    acceptable = false;

		fileStore = new Playlist.PlaylistLoader();
		try {
			if (fileStore != null) {

				// The time is taken before the load, so age is measured from when loading started;
				// e.g. timestamp 1000 and timeNow 5000 give an age of 4000 ms.
				timeNow = System.currentTimeMillis();
				fileStore.load(this, filename);
				if (!(fileStore.isCancelled() || fileStore.hasFailed())) {
					age = timeNow - fileStore.timestamp;
					// A maximum age of zero or less accepts a playlist of any age
					acceptable = !(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis));
					if (acceptable) {
						// The playlist is only built from the loaded data once its age is
						// accepted.
						playlist = fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					if (!acceptable)
						setStatus(PlaylistStatus.STALE);
				} else if (fileStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException fnf) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus (PlaylistStatus.ERROR_LOADING);
		}
		// Null means stale, not found, an IO error, or a cancelled or failed open. A failed open
		// sets ERROR_LOADING; for a cancelled one the caller's status is left as it was.
		return playlist;
	}

	// Save a playlist to storage
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore == null)
				return;
			try {
				fileStore.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.talvalia.anna.All.fayrouz2018.Audio239056.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached after an IOException as well as after a rejected argument.
		if (!saved) {
			// broadcastError reads the status field, so the status must be set before it is
			// called.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// Set the status.
	// Also record it in SharedPreferences, where the static status checks read it
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("com.example.vendor.All.fayrouz2018.Audio239056.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString("STATUS", status.name());
				// commit() writes synchronously, so the stored status is in place before any
				// broadcast that follows.
				sharedPrefsEditor.commit();
			}
		}
	}

	// Broadcast one of the error event intents
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.talvalia.anna.All.fayrouz2018.Audio239056.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Taken from the status field, so every caller sets the status first.
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	// Status inspection given an arbitrary context wrapper which fulfills ContextWrapper, e.g. Service, Activity.
	static boolean isExpanding (ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading (ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus (contextWrapper);
		// True for LOADING and also for EXPANDING.
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving (ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus (contextWrapper);
		// True for SAVING and also for EXPANDING.
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must use the same preferences name as setStatus, or this reads UNKNOWN.
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.example.vendor.All.fayrouz2018.Audio239056.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
			status = PlaylistStatus.valueOf (sharedPrefs.getString ("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone; otherwise a pending or running
		// loader is marked CANCELLED and a pending or running expander is cancelled.
		if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning()))
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	// When the service is started with an intent, run the operation named by its action:
	// load a playlist from storage,
	// expand the current playlist from the given resource arrays, optionally saving it afterwards,
	// save the current playlist.
	@Override
	protected void onHandleIntent(Intent intent) {
		// Set only by an EXPAND intent that asks for a save.
		boolean saveAfterExpand = false;
		if (intent != null) {
			Playlist playlist, expandedPlaylist;
			final String action = intent.getAction();
			if ("com.talvalia.anna.All.fayrouz2018.Audio239056.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename  = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, one day.
				long   maxAgeMillis = intent.getLongExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled load is reported
					// as an ERROR broadcast with CANCELLED_LOADING rather than as
					// PLAYLIST_NOT_LOADED.
					if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						expandedPlaylist = playlist;
						if (expandedPlaylist != null) {
							// Broadcast a successfully loaded intent.
							Intent goodIntent = new Intent();
							goodIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio239056.PlaylistManager.broadcast.PLAYLIST_LOADED");
							goodIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist see the new one.
							currentPlaylist = expandedPlaylist;
							goodIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(goodIntent);
						}
					} else {
						// Broadcast a "not loaded" intent,
						// if we were not asked to cancel the load, just cant find the file, or some other error occurred.
						Intent badIntent = new Intent();
						badIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio239056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						badIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
						badIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());
						badIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(badIntent);
					}
				} else {
					// A missing or empty filename is reported as ERROR_LOADING without any load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} // LOAD action

			else if ("com.talvalia.anna.All.fayrouz2018.Audio239056.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				expandedPlaylist = null;
				String playlistId = null;
				Playlist inPlaylist = getCurrentPlaylist();
				if (inPlaylist != null) {
					playlistId = inPlaylist.id;
					// The four resource ids are the string arrays passed to the expander together.
					int filesResId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
					// For example, an empty filename gives false; a null filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// Expand the loaded playlist.
					if (cancelled) {
						// A cancel received before expansion returns at once, with no EXPANDED or
						// PLAYLIST_EXPANDED broadcast and no save.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylist.id);
						return;
					}
					else {
						if (inPlaylist != null) {
							Resources res = this.getResources();
							if (res != null) {
								// The expander gets the id and title here and the other metadata
								// fields below, so the built playlist keeps the source playlist's
								// metadata.
								expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.title);
								if (expander != null) {
									String[] filenames  = res.getStringArray(filesResId);
									String[] titles     = res.getStringArray(titlesResId);
									String[] descs      = res.getStringArray(descsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.description = inPlaylist.description;
									expander.author = inPlaylist.author;
									expander.category = inPlaylist.category;
									expander.image = inPlaylist.image;
									// expand merges the resource arrays, and build returns the new
									// playlist.
									expandedPlaylist = expander
										.expand(filenames, titles, descs, trackTypes)
										.build();
								} // expander != null
							} // res != null
						} // inPlaylist != null
					} // ! cancelled

					// Broadcast the status of the expanded playlist
					if (expander != null && expander.isCancelled()) {
						// Broadcast a cancelled intent.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// A cancel during expansion discards any built playlist and leaves the
						// current playlist unchanged.
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								// Broadcast a successfully expanded intent.
								Intent intentOut = new Intent();
								intentOut.setAction("com.talvalia.anna.All.fayrouz2018.Audio239056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								intentOut.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before broadcasting, as in
								// LOAD.
								currentPlaylist = expandedPlaylist;
								intentOut.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								sendBroadcast(intentOut);
							}
							if (saveAfterExpand) {
								// The save follows the PLAYLIST_EXPANDED broadcast, so the status
								// moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// There is no current playlist, so the error broadcast carries neither a
					// filename nor an id.
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					// Broadcast an error intent,
					// because there was no playlist in memory to expand
					broadcastError(null, null);
				}
			} // EXPAND action

			else if ("com.talvalia.anna.All.fayrouz2018.Audio239056.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME"));
			} // SAVE action
			else if ("com.talvalia.anna.All.fayrouz2018.Audio239056.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled by onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can reach an
			// operation that is still running on the worker thread.
			if ("com.talvalia.anna.All.fayrouz2018.Audio239056.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel the active operation.
				cancelled = true;
				if (fileStore != null)
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service leads to onDestroy.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is passed on to be queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
