/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome by broadcast and records a status string in private SharedPreferences,
 * which the static helpers read back for other components. A load reads a playlist file, rejects
 * it when older than a maximum age, and publishes it in the static current playlist. An expand
 * builds a new playlist from four resource string arrays plus the current playlist's metadata,
 * then may save it. Cancel intents are acted on in onStartCommand rather than on the worker queue,
 * setting flags the worker checks after each step.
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

public class Audio238609_PlaylistManager extends IntentService {
	private static final String PREFERENCES_NAME = "com.talvalia.anna.All.fayrouz2018.Audio238609.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_LOAD = "com.talvalia.anna.All.fayrouz2018.Audio238609.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.talvalia.anna.All.fayrouz2018.Audio238609.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.talvalia.anna.All.fayrouz2018.Audio238609.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.talvalia.anna.All.fayrouz2018.Audio238609.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio238609.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio238609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.talvalia.anna.All.fayrouz2018.Audio238609.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.talvalia.anna.All.fayrouz2018.Audio238609.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.talvalia.anna.All.fayrouz2018.Audio238609.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Default maximum age for a load when the intent has no age extra: 86,400,000 ms, which is 24
	 * hours.
	 */
	private static final long MAX_PLAYLIST_AGE_MS = 86400000L;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent may be using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never cleared in this instance, so every later load or expand
	 * handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Static so it outlives a single service instance; load and expand replace it, while expand
	 * and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last setStatus call; broadcasts copy its name into the status extra.
	 */
	private volatile PlaylistStatus status;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Falls back to UNKNOWN when nothing was stored; a stored string that is not an enum name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	public Audio238609_PlaylistManager() {
		super("Audio238609_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so a write in progress is not marked cancelled;
		// any other running or pending loader is cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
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
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing age extra uses the 24-hour default; zero or a negative value turns the
				// age check off in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MS);
				// With no filename nothing is loaded; the error broadcast gets no filename extra
				// when the value was null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns and takes priority, so a
					// playlist read just before a cancel is dropped and the current playlist stays
					// unchanged.
					if (cancelRequested
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast goes out,
								// so receivers that call getCurrentPlaylist see the new one.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							//broadcast the filename so the receivers know which playlist failed to load
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy so the whole expansion works on one playlist even if the
				// static field is replaced meanwhile.
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist;
				String playlistId;
				if (playlist != null) {
					playlistId = playlist.id;
					// These ids default to 0, which is not a valid resource id, so the sender must
					// supply all four or getStringArray fails.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename still takes the flag,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false
						: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion starts ends this request without
					// building anything.
					if (cancelRequested) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so a cancel from onStartCommand or onDestroy can
							// stop it while expand is running.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String [] files = resources.getStringArray(filesId);
								final String [] titles = resources.getStringArray(titlesId);
								final String [] descriptions = resources.getStringArray(descriptionsId);
								final String [] trackTypes = resources.getStringArray(trackTypesId);
								// The expanded copy keeps the source playlist's description,
								// author, category and image.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.image = playlist.image;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					// Checked before the result, so a cancelled expansion is reported as cancelled
					// even if it produced a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}					
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// Saving runs inside the same request, so the stored status passes
							// from EXPANDED to SAVING and ends as SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}
				} else {
					// With no current playlist there is nothing to expand, and the error broadcast
					// carries neither filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static current playlist holds; a null playlist or a missing
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				//cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread for every start. A cancel sets the flag, cancels any loader or
	 * expander, and stops the service. The intent is still passed to super and queued, where
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy can see it, and skips cancelling it while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			boolean success;
			try {
				loader.save(this, fileName);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			}
			if (success) {
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				sendBroadcast(broadcastIntent);
			} else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Returns null on every failure and records the reason as the status; a non-null result always
	 * leaves the status FRESH.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			playlist = null;
		} else {
			try {
				// The clock is read before loading, so time spent reading the file is not counted
				// in the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// When the loader was only cancelled, the status stays LOADING and the caller
				// reports CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) { 
					playlist = null;
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: now 1,000,000 and timestamp 900,000 give age 100,000, which is
					// within the 86,400,000 default and so counts as fresh. A timestamp later than
					// now gives a negative age, which is treated as stale.
					long ageMilliseconds = now - loader.timestamp;
					if (maxAgeMillisecs > 0
						&& (ageMilliseconds < 0 || ageMilliseconds > maxAgeMillisecs)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);				
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The field feeds the broadcasts. commit writes synchronously, so getStatus sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_KEY, status.name());
				prefsEditor.commit();
			}
		}
	}

	
	/**
	 * The status extra is always present; filename and playlist id are added only when non-null,
	 * so receivers must allow either to be absent.
	 */
	private void broadcastError(final String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
