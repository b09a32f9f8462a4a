/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with tracks from resource string arrays, and saving it back, with a
 * broadcast for each outcome. Each step sets a status that is kept in a volatile field and also
 * written to SharedPreferences, so other components can query it through the static readStatus,
 * isLoading, isExpanding and isSaving. The playlist from a successful load or expand is kept in a
 * static field that callers read through getCurrentPlaylist. ACTION_CANCEL is handled in
 * onStartCommand on the main thread, where it flags any running loader or expander.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio237726_PlaylistManager extends IntentService {

	/**
	 * Name of the SharedPreferences file that holds the persisted status under
	 * PLAYLIST_STATUS_KEY.
	 */
	private static final String PLAYLIST_PREFS_ID = "com.talvalia.anna.All.fayrouz2018.Audio237726.PlaylistManager";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000; this is the default max age for ACTION_LOAD when the
	 * intent has no EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long MILLISECS_IN_ONE_DAY = 24 * 60 * 60 * 1000;
	public static final String SERVICE_NAME = "Audio237726_PlaylistManager";
	public static final String ACTION_CANCEL = "com.talvalia.anna.All.fayrouz2018.Audio237726.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.talvalia.anna.All.fayrouz2018.Audio237726.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.talvalia.anna.All.fayrouz2018.Audio237726.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.talvalia.anna.All.fayrouz2018.Audio237726.PlaylistManager.action.EXPAND";
	public static final String EXTRA_STATUS = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_BROADCAST_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio237726.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_NOT_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio237726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_SAVED = "com.talvalia.anna.All.fayrouz2018.Audio237726.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_EXPANDED = "com.talvalia.anna.All.fayrouz2018.Audio237726.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_ERROR = "com.talvalia.anna.All.fayrouz2018.Audio237726.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_STATUS_KEY = "STATUS";

	/**
	 * Static, so a playlist set by LOAD or EXPAND stays readable after this service instance
	 * stops.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The volatile fields are written on the worker thread in onHandleIntent and read or changed
	 * on the main thread in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * In-memory copy of the last status set; broadcastError and the PLAYLIST_NOT_LOADED broadcast
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL; onHandleIntent checks it after a load and before an expand.
	 */
	private volatile boolean cancelled = false;

	public Audio237726_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(SERVICE_NAME);
	}

	/**
	 * @return the loaded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, stale or unreadable, or when the loader reports
	 * cancel or error; on cancel the status stays as the caller set it, and an error gives
	 * ERROR_LOADING. Example: maxAgeMillis 86,400,000 and a file 25 hours old gives age 90,000,000, so
	 * it is STALE and not read. A negative age also counts as stale. A maxAgeMillis of 0 or less skips
	 * the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from before load(), so the time load() takes is not counted.
				long now = System.currentTimeMillis();
				// loader.timestamp, read after this call, is compared with now.
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAge = now - loader.timestamp;
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Reads the persisted value rather than the instance field, so any context sees the status
	 * that setStatus last committed; an absent key gives UNKNOWN, and valueOf throws
	 * IllegalArgumentException for a stored string that is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PLAYLIST_PREFS_ID, MODE_PRIVATE);
		if (sp != null && sp.contains(PLAYLIST_STATUS_KEY)) {
			result = PlaylistStatus.valueOf(sp.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from save all end in
	 * ERROR_SAVING and an error broadcast carrying the filename, which may be null; on success the
	 * status is SAVED and PLAYLIST_SAVED is broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Starts true and is cleared only after save returns, so every failing path reaches the
		// error block below.
		boolean isError = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					isError = false;
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audio237726_PlaylistManager.EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (isError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a readStatus call after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences(PLAYLIST_PREFS_ID, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spEdit = sp.edit();
			if (spEdit != null) {
				spEdit.putString(PLAYLIST_STATUS_KEY, newStatus.name());
				spEdit.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers set the status before calling this; the
	 * filename and playlist id extras are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Notify broadcast receiver with error info
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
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

	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = Audio237726_PlaylistManager.readStatus(c);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = Audio237726_PlaylistManager.readStatus(c);
		// EXPANDING counts as loading and also as saving below, since an expand can end in a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = Audio237726_PlaylistManager.readStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish; only a running or pending load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no max-age extra, a file older than one day is treated as stale.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_ONE_DAY);
				if (filename != null && !"".equals(filename)) {
					// some filename given
					Playlist p = loadPlaylist(filename, maxAgeMillis);
					// A cancel from onStartCommand can arrive while loadPlaylist runs, so the flag
					// and the loader's state are checked after it returns.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Notify broadcast receiver with error info
						broadcastError(filename, null);
					} else {
						// If loaded successfuly, broadcast this and continue
						if (p != null) {
							// Notify broadcast listeners playlist loaded
							if (p != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_BROADCAST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced only on a successful load; on
								// any failure the previous one stays.
								currentPlaylist = p;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// Notify broadcast receiver with error info
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status extra carries the reason that loadPlaylist set, such as
							// STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// Error: no filename provided
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				// Expanding works on the playlist from an earlier LOAD or EXPAND; with none, the
				// else branch at the end reports ERROR_EXPANDING.
				final Playlist currentPlaylist = getCurrentPlaylist();
				String playlistId = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// A missing extra gives id 0, which names no resource, so getStringArray below
					// would throw Resources.NotFoundException; all four ids must be supplied.
					final int filesResId = intent.getIntExtra(Audio237726_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio237726_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descrsResId = intent.getIntExtra(Audio237726_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent
							.getIntExtra(Audio237726_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename with the save flag set still
					// gives saveExpanded true, and savePlaylist then ends in ERROR_SAVING.
					final boolean saveExpanded = !"".equals(filename)
							&& intent.getBooleanExtra(Audio237726_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel received before expansion starts returns without building an
					// expander or touching the current playlist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Notify broadcast receiver with error info and error code
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descrsResId);
								String[] typeNames = res.getStringArray(typesResId);
								expander.author = currentPlaylist.author;
								expander.category = currentPlaylist.category;
								expander.description = currentPlaylist.description;
								expander.image = currentPlaylist.image;
								// The result keeps the current playlist's id, title, author,
								// category, description and image, and adds tracks from four parallel
								// arrays.
								p = expander.expand(files, titles, descriptions, typeNames).build();
							}
						}
					}
					// A cancel during expansion wins over any result, so a built playlist is
					// dropped and the current one is kept.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Notify broadcast receiver with error info
						broadcastError(null, playlistId);
					} else if (p != null) {
						// If expanded successfuly, broadcast this and continue
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before sendBroadcast, so receivers
							// that call getCurrentPlaylist get the expanded one.
							Audio237726_PlaylistManager.currentPlaylist = p;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveExpanded) {
							savePlaylist(p, filename);
						}
					} else {
						// Error: could not expand current playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no currently loaded playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static playlist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is done in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Process ACTION_CANCEL immediately in order to stop any running loader and then stop service.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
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
}
