/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, choosing the job
 * by intent action and reporting each outcome by broadcast. The last loaded or expanded playlist
 * sits in a static field reached through getPlaylist and setPlaylist. Expand and save both work on
 * that field, so a load or setPlaylist must come first. Each status change goes to the volatile
 * field and to private SharedPreferences, so the static isLoading, isSaving and isExpanding checks
 * can read it from any ContextWrapper. Cancel intents are acted on in onStartCommand, flagging the
 * loader and expander the worker is using.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.talvalia.anna.All.fayrouz2018.Playlist.PlaylistExpander;
import com.talvalia.anna.All.fayrouz2018.Playlist.PlaylistLoader;
import com.talvalia.anna.All.fayrouz2018.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio237709_PlaylistManager extends IntentService {
	/**
	 * The last loaded or created Playlist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The status of the PlaylistManager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader for the current load or save, replaced by each one; volatile because onDestroy and
	 * onStartCommand read it on the main thread while the worker thread uses it.
	 */
	private volatile PlaylistLoader fileIo;
	private volatile PlaylistExpander expander;
	/**
	 * Set by a cancel intent in onStartCommand and checked by the load and expand handlers on the
	 * worker thread.
	 */
	private volatile boolean cancelled;
	
	public Audio237709_PlaylistManager() {
		super("Audio237709_PlaylistManager");
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the load ends neither cancelled nor failed and the file's
	 * timestamp is within staleness of the start time; otherwise it returns null with the status
	 * saying why. A cancelled load leaves the status at LOADING, for the caller to detect.
	 */
	private Playlist loadPlaylist(String filename, long staleness) {
		Playlist playlist = null;
		fileIo = new PlaylistLoader();
		if (fileIo != null) {
			try {
				long start = System.currentTimeMillis();
				fileIo.load(this, filename);
				if (!fileIo.isCancelled() && !fileIo.hasFailed()) {
					// Age is taken from when loading began; e.g. start 1,000,000 and timestamp
					// 900,000 give 100,000 ms, FRESH under the default 86,400,000. A timestamp
					// later than start gives a negative age, which counts as STALE unless
					// staleness is zero or less, which skips the age check.
					long age = start - fileIo.timestamp;
					if (staleness <= 0 || (age >= 0 && age <= staleness)) {
						playlist = fileIo.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (fileIo.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A missing key gives UNKNOWN; a stored name that is not a PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
	 * status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast carrying the filename, or
	 * ERROR_SAVING with an error broadcast if save throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			fileIo = new PlaylistLoader(playlist);
			if (fileIo != null) {
				try {
					fileIo.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(PLAYLIST_SAVED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(bcastIntent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so the new status can be read through getStatus as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so setStatus must be called first for
	 * receivers to learn which failure occurred.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(PLAYLIST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(bcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading here, and as saving in isSaving below.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A loader is left alone while SAVING, so a save under way is not abandoned; an expander still
	 * pending or running is cancelled in any status.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && fileIo != null) {
			if (fileIo.isPending() || fileIo.isRunning()) {
				fileIo.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age of 86,400,000 ms is 24 hours.
				long staleness = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, staleness);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled 
							|| (fileIo != null && fileIo.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(PLAYLIST_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setPlaylist(playlist);
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bcastIntent);
						}
					}
					else {
						// The status set by loadPlaylist, such as NOT_FOUND, STALE or
						// ERROR_LOADING, tells receivers why nothing was loaded.
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(bcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the playlist in the static field; with none there it fails
				// with ERROR_EXPANDING.
				Playlist base = currentPlaylist;
				if (base == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					Playlist playlist = null;
					String playlistId = base.id;
					// Each of the four ids names a string-array resource; one left at the default
					// 0 makes getStringArray throw Resources.NotFoundException.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the save flag set savePlaylist is
					// reached and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					}
					else if (base != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander copies the base playlist's id, title, author,
							// description and category, then builds the new playlist from the four
							// resource arrays.
							expander = new PlaylistExpander(base.id, base.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descs = res.getStringArray(descsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								expander.title = base.title;
								expander.author = base.author;
								expander.description = base.description;
								expander.category = base.category;
								playlist = expander.expand(files, titles, descs, trackTypes)
										.build();
							}
						}
					}
					// As in loading, cancellation outranks any playlist that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setPlaylist(playlist);
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(bcastIntent);
						}
						// The save runs after the PLAYLIST_EXPANDED broadcast, so the status moves
						// from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none, savePlaylist fails with
				// ERROR_SAVING.
				Playlist list = currentPlaylist; 
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(list, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect at once instead of
	 * waiting behind queued work; the intent still goes to super, and onHandleIntent ignores it
	 * later.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileIo != null) {
					fileIo.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Name of the private preferences file holding the persisted status under PREF_STATUS.
	 */
	static final String PREFERENCES = "com.talvalia.anna.All.fayrouz2018.Audio237709.PlaylistManager";

	static final String BROADCAST_PREFIX = "com.talvalia.anna.All.fayrouz2018.Audio237709.PlaylistManager.broadcast.";
	public static final String PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_ERROR =
			BROADCAST_PREFIX + "ERROR";
	public static final String EXTRA_PREFIX =
			"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.";
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String ACTION_CANCEL =
			"com.talvalia.anna.All.fayrouz2018.Audio237709.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND =
			"com.talvalia.anna.All.fayrouz2018.Audio237709.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD =
			"com.talvalia.anna.All.fayrouz2018.Audio237709.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE =
			"com.talvalia.anna.All.fayrouz2018.Audio237709.PlaylistManager.action.SAVE";
	
	public static final String PREF_STATUS = "STATUS";
}
