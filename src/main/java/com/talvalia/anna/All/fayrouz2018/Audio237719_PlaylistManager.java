/*
 * An IntentService that handles load, expand and save requests one at a time on a worker thread,
 * and reports each result through a broadcast. A successfully loaded or expanded playlist is kept
 * in the static establishedPlaylist, where later expand and save requests and other components
 * find it. So a load, or setEstablishedPlaylist, has to come before an expand or a save. Every
 * status change goes into both the status field and SharedPreferences, so other components can
 * check progress through readStatus. Cancellation is handled in onStartCommand so that it takes
 * effect while a queued request is still running.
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
 * Loads, saves, and expands Playlist objects for use in other activities and services,
 * running in an IntentService so the UI doesn't hang.
 */
public class Audio237719_PlaylistManager extends IntentService {

	/**
	 * Each action string picks a branch in onHandleIntent; ACTION_CANCEL is acted on in
	 * onStartCommand instead.
	 */
	public static final String ACTION_LOAD = "com.talvalia.anna.All.fayrouz2018.Audio237719.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.talvalia.anna.All.fayrouz2018.Audio237719.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.talvalia.anna.All.fayrouz2018.Audio237719.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.talvalia.anna.All.fayrouz2018.Audio237719.PlaylistManager.action.CANCEL";

	/**
	 * Every result broadcast carries CATEGORY_DEFAULT; the error and not-loaded broadcasts also
	 * carry the current status name in EXTRA_STATUS.
	 */
	public static final String BROADCAST_ERROR = "com.talvalia.anna.All.fayrouz2018.Audio237719.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio237719.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio237719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.talvalia.anna.All.fayrouz2018.Audio237719.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.talvalia.anna.All.fayrouz2018.Audio237719.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Keys for the extras read from request intents; EXTRA_FILENAME and EXTRA_PLAYLIST_ID are also
	 * put on result broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * When this is true and the filename is not empty, an expand request saves the expanded
	 * playlist to that filename.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talvalia.anna.All.fayrouz2018.PlaylistManager." +
		"extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.talvalia.anna.All.fayrouz2018.PlaylistManager." +
		"extra.MAX_AGE_MILLISECS";

	/**
	 * The SharedPreferences file where setStatus writes the status under STATUS_PREFS_KEY and
	 * readStatus reads it back.
	 */
	public static final String PREFS_NAME = "com.talvalia.anna.All.fayrouz2018.Audio237719.PlaylistManager";

	public static final String STATUS_PREFS_KEY = "STATUS";
	public static final String EXTRA_STATUS = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS";

	// One day
	public static final long MAX_AGE_MILLISECS = 86400000;

	/**
	 * Static, so it is shared by every instance and by callers using the accessors; only a
	 * successful load or expand replaces it.
	 */
	private static Playlist establishedPlaylist;
	/**
	 * These are volatile because onStartCommand and onDestroy read and change them on the main
	 * thread while onHandleIntent runs on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel intent and checked after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;

	public Audio237719_PlaylistManager() {
		super("Audio237719_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * IntentService runs intents in order, so a cancel queued behind a running load would arrive
	 * too late; setting the flags here stops the current work at once. The intent is still passed
	 * to super, and onHandleIntent has no branch for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * While the status is SAVING, the loader is not marked cancelled, so a write in progress is
	 * left to finish; pending or running loads and expansions are stopped.
	 */
	@Override
	public void onDestroy() {
		// Clean up
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null) &&
			(playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// A null or empty filename gives ERROR_LOADING; a missing max-age extra defaults to
			// one day.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation, from the flag or from either worker object, takes precedence
					// over any result and is reported as CANCELLED_LOADING through the error
					// broadcast.
					if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) ||
						((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Broadcast an error
						broadcastError(filename, null);
					} else {
						// The playlist is stored before the broadcast goes out, so receivers can
						// fetch it with getEstablishedPlaylist.
						if (playlist != null) {
							if (playlist != null) {
								Intent newIntent = new Intent();
								newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);
								establishedPlaylist = playlist;
								newIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(newIntent);
							}
						} else {
							// Broadcast a message saying the playlist couldn't be loaded
							Intent newIntent = new Intent();
							// The status sent here is whatever loadPlaylist last set, for example
							// STALE or NOT_FOUND, so receivers can tell those cases apart.
							newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							newIntent.putExtra(EXTRA_STATUS, status.name());
							newIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(newIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Broadcast an error
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion works on the established playlist; without one, ERROR_EXPANDING is
				// broadcast with neither filename nor id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = establishedPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// With filename "" the flag is false. With null, !"".equals(null) is true, so
					// the boolean extra decides, and savePlaylist then rejects the null filename
					// with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived earlier skips building the expander entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast an error
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is stored in the field so a cancel intent can call
							// cancel() on it while expand is running; the source playlist's
							// metadata is copied onto it.
							playlistExpander = new Playlist.PlaylistExpander(playlist
								.id, playlist.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray
									(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.description = playlist.description;
								expander.image = playlist.image;
								expandedPlaylist = expander.expand
									(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked first, so a cancelled expansion never replaces the
					// established playlist, even if expand returned a result.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast an error
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the established one; the broadcast
							// carries only its id.
							establishedPlaylist = expandedPlaylist;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(newIntent);
						}
						// The save runs in the same worker call after the broadcast, so the status
						// goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Broadcast an error
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Broadcast an error
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// This saves whatever is established when the intent is handled; because intents
				// run in order, a save queued after a load sees that load's result.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(establishedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast carrying the filename; success returns early after its
	 * own broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals
			(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is kept in the field so onDestroy can see it, and leaves it alone while
			// the status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				// Write the playlist to the specified filename.
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast a message saying the playlist has been saved
				Intent newIntent = new Intent();
				newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				newIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(newIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Broadcast an error
		broadcastError(filename, null);
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the stored
	 * timestamp is within maxAge. On cancellation the status stays LOADING, and the caller sets
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				boolean isCancelled = (playlistStore.isCancelled());
				if (isCancelled || playlistStore.hasFailed()) {
					// A failure without cancellation sets ERROR_LOADING. The caller tells
					// cancellation apart from failure.
					if (!isCancelled) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return(null);
				} else {
					// Ensure the target file is not too old
					long loadedTime = playlistStore.timestamp;
					// Example: with maxAge 86400000 and a timestamp 25 hours old, the interval is
					// 90000000, which is more than maxAge, so the result is STALE and null is
					// returned. A timestamp in the future gives a negative interval and is also
					// STALE. A maxAge of 0 or less turns the check off.
					long interval = now - loadedTime;
					if ((maxAge > 0) && ((interval < 0) || (interval > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(playlist);
	}

	static Playlist getEstablishedPlaylist() {
		return(establishedPlaylist);
	}

	static void setEstablishedPlaylist(Playlist playlist) {
		establishedPlaylist = playlist;
	}

	/**
	 * Reads the stored status, so it works from any component with a context; EXPANDING also
	 * counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving here as well.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when the key has never been written; otherwise the stored value is an enum
	 * name written by setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_PREFS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, 
				PlaylistStatus.UNKNOWN.name()));
		}
		return(status);
	}

	/**
	 * commit() writes synchronously, so a broadcast sent right after this call finds the new
	 * status already readable through readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Takes the status from the field, so setStatus has to be called before this; filename and id
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast an error
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}
}
