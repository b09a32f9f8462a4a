/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. Load reads a playlist file and keeps it as the static
 * current playlist only if it is fresh. Expand builds a new playlist from that current one plus
 * string-array resources and can save it afterwards, while save writes the current playlist to a
 * file. Each step records a PlaylistStatus both in a field and in private shared preferences, so
 * static helpers such as isLoading can read it from any context. Cancel requests are caught in
 * onStartCommand on the main thread and change volatile state that the worker checks after loading
 * or expanding.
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

public class Audio239084_PlaylistManager extends IntentService {
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio239084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio239084.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.talvalia.anna.All.fayrouz2018.Audio239084.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.talvalia.anna.All.fayrouz2018.Audio239084.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.talvalia.anna.All.fayrouz2018.Audio239084.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_LOAD = "com.talvalia.anna.All.fayrouz2018.Audio239084.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.talvalia.anna.All.fayrouz2018.Audio239084.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.talvalia.anna.All.fayrouz2018.Audio239084.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.talvalia.anna.All.fayrouz2018.Audio239084.PlaylistManager.action.SAVE";
	public static final String PREF_PLAYLIST_STATUS = "STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before
	 * widening to long.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	public Audio239084_PlaylistManager() {
		super("Audio239084_PlaylistManager");
	}

	/**
	 * Static, so expand and save act on whatever was last loaded, expanded or set here, whichever
	 * service instance did it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file was read and is young enough. The reason is left in the status
	 * field (NOT_FOUND, STALE, ERROR_LOADING). A cancelled read leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);

				if (playlistFile.isCancelled() || playlistFile.hasFailed()) // cancelled or failed
				{
					if (!playlistFile.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with the default maxAgeMillis of 86,400,000 and a timestamp written
					// one hour earlier, age is 3,600,000 and the playlist is FRESH; a file two
					// days old is STALE and p stays null.
					long age = now - playlistFile.timestamp;

					// A maxAgeMillis of zero or less turns off the age check. A negative age means
					// timestamp lies in the future, and that also counts as STALE.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						p = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	/**
	 * Reads the status last committed by setStatus, or UNKNOWN if the key has never been written;
	 * the stored text is an enum name turned back into a constant by valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.talvalia.anna.All.fayrouz2018.Audio239084.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_PLAYLIST_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist p, String filename) {
		// A missing playlist or empty name fails at once with ERROR_SAVING; the error broadcast
		// carries no filename extra when filename is null.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(p);

			if (playlistFile == null) {
				return;
			} else {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();

					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(i);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the field first, then persists with commit, which writes synchronously, so the
	 * stored value matches the field before the caller broadcasts.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.talvalia.anna.All.fayrouz2018.Audio239084.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREF_PLAYLIST_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the failure status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();

		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(i);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts here and in isSaving as well, so during an expand both isLoading and
		// isSaving return true.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A pending or running read is marked CANCELLED when the service is destroyed, but not
		// while status is SAVING, so a save in progress is not cut off.
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents here on its worker thread, one after another, so a load,
		// expand and save sent in that order run in that order.
		boolean saveAfterExpanding = false;

		if (intent == null) {
			return;
		} else {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked after the read returns: the flag or a loader marked
					// CANCELLED by onStartCommand gives CANCELLED_LOADING even if a playlist was
					// read.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p == null) {
						Intent i = new Intent();

						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(i);
					} else {
						if (p != null) {
							Intent i = new Intent();

							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a fresh playlist replaces the current one; the broadcast
							// carries just the filename, and receivers fetch the playlist with
							// getCurrentPlaylist.
							currentPlaylist = p;
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist p2 = null;
				Playlist p1 = currentPlaylist;

				// Expanding needs a playlist already loaded or set; otherwise ERROR_EXPANDING is
				// broadcast with only the status extra.
				if (p1 == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String id = p1.id;
				// 0 is not a valid resource id, so getStringArray throws
				// Resources.NotFoundException if any of these four extras is absent.
				int mediaFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename still reads the flag, and
				// savePlaylist then fails with ERROR_SAVING. Example: filename "" with the flag
				// true gives false.
				saveAfterExpanding = ("".equals(filename) ? false
						: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p1.id);
					return;
				} else if (p1 != null) {
					Resources res = getResources();

					if (res != null) {
						expander = new Playlist.PlaylistExpander(p1.id,
								p1.title);

						if (expander != null) {
							String[] mediaFiles = res
									.getStringArray(mediaFilesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypes = res
									.getStringArray(trackTypesResId);

							expander.title = p1.title;
							expander.description = p1.description;
							expander.author = p1.author;
							expander.image = p1.image;
							p2 = (expander.expand(mediaFiles, titles, descriptions, trackTypes)).build();
						}
					}
				}

				// A cancel that arrived during expand wins over the result: p2 is dropped and
				// currentPlaylist keeps p1.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (p2 == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				} else {
					setStatus(PlaylistStatus.EXPANDED);

					if (p2 != null) {
						Intent i = new Intent();

						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = p2;
						i.putExtra(EXTRA_PLAYLIST_ID, p2.id);
						sendBroadcast(i);
					}

					// The save runs after the EXPANDED broadcast, so receivers see EXPANDED first
					// and then SAVED or an error.
					if (saveAfterExpanding) {
						savePlaylist(p2, filename);
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist turns a null current playlist or an empty filename into
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a cancel reaches a load or expand the
		// worker is still running; the cancel intent is still passed to super and reaches
		// onHandleIntent, which ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Written on the worker thread and read in onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand and checked by load and expand.
	 */
	private volatile boolean cancelled;
}
