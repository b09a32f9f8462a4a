/*
 * Runs playlist load, expand, save and cancel requests as a background IntentService, handling
 * queued intents one at a time on its worker thread and reporting each outcome by broadcast. The
 * current status is kept in a field and also written to private shared preferences, so other
 * components can query it through the static helpers without binding. A loaded or expanded
 * playlist is put in a static field shared with the rest of the package, and a save request writes
 * whatever playlist is held there. Cancel requests act in onStartCommand, on the main thread, by
 * setting a flag and cancelling the active loader or expander. An expand request needs a playlist
 * that is already current.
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

public class Audio239079_PlaylistManager extends IntentService {

	/**
	 * Intent actions this service accepts; ACTION_CANCEL takes effect before it is queued, and the
	 * other three are handled in onHandleIntent.
	 */
	public static final String ACTION_LOAD = "com.talvalia.anna.All.fayrouz2018.Audio239079.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.talvalia.anna.All.fayrouz2018.Audio239079.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.talvalia.anna.All.fayrouz2018.Audio239079.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.talvalia.anna.All.fayrouz2018.Audio239079.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.talvalia.anna.All.fayrouz2018.Audio239079.PlaylistManager.";
	/**
	 * Outcome broadcasts; the error and not-loaded broadcasts carry EXTRA_STATUS so receivers can
	 * tell why.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
	/**
	 * Extra keys use a prefix without the Audio239079 segment found in the action and broadcast
	 * names, so senders must use these constants rather than build keys themselves.
	 */
	private static final String HARD_PREFIX = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.";
	public static final String EXTRA_FILENAME = HARD_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = HARD_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = HARD_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = HARD_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = HARD_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = HARD_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = HARD_PREFIX + "extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = HARD_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_TRACK_TYPES_RES_ID = HARD_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String PREFS_NAME = "com.talvalia.anna.All.fayrouz2018.Audio239079.PlaylistManager";
	private static final String PREF_PLAYLIST_STATUS = "STATUS";

	// one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread; it mirrors the value last persisted by setStatus.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set only by a cancel request in onStartCommand and read on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * The running loader and expander are kept in fields so that cancel and onDestroy, on the main
	 * thread, can reach them while they run.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static so the playlist stays available after the service stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	public Audio239079_PlaylistManager() {
		super("Audio239079_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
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

	/**
	 * Reads the persisted status, returning UNKNOWN when none has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences tp = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (tp != null) {
			if (tp.contains(PREF_PLAYLIST_STATUS)) {
				// The stored string is a name written by setStatus, so valueOf maps it back to the
				// same constant.
				status = PlaylistStatus.valueOf(tp.getString(
						PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Writes with commit, which is synchronous, so a getStatus call made right after this returns
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences tp = this.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (tp != null) {
			SharedPreferences.Editor tpe = tp.edit();
			if (tpe != null) {
				tpe.putString(PREF_PLAYLIST_STATUS, status.name());
				tpe.commit();
			}
		}
	}

	private void broadcastError(String filename, String id)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				Audio239079_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell a cancellation from a failure; filename
		// and id are added only when they are non-null.
		broadcastIntent.putExtra(Audio239079_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Audio239079_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcastIntent.putExtra(Audio239079_PlaylistManager.EXTRA_PLAYLIST_ID, id);
		}
		sendBroadcast(broadcastIntent);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns the playlist only when it loads and is fresh; in every other case it returns null
	 * and leaves the reason in the status. Example: maxAge 86400000 and a file timestamp two days
	 * old give an age of 172800000, which is above the limit, so the status becomes STALE. A
	 * timestamp later than now gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		// Stored in the field first so that a cancel arriving during load can mark it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so the time spent loading is not counted in the age.
				long currentTimeMilliSecs = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel the status is left as the caller set it and null is returned. On
				// failure the status is ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long loaderTimeMilliSecs = loader.timestamp;
					final long loaderAgeMilliSecs = currentTimeMilliSecs - loaderTimeMilliSecs;
					if ((maxAgeMilliSecs <= 0) ||
							((loaderAgeMilliSecs >= 0) && (loaderAgeMilliSecs <= maxAgeMilliSecs))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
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
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// An empty or missing filename, or no playlist, fails at once with ERROR_SAVING and an
		// error broadcast.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the load loader; while the status is SAVING, onDestroy leaves this one running.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Audio239079_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is allowed to finish when the service is destroyed, while a pending
		// or running load is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename check so that isLoadingOrExpanding reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after loadPlaylist whatever it returned, so a cancel replaces the
					// STALE, NOT_FOUND or other status it set with CANCELLED_LOADING.
					if (cancelled || ((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Audio239079_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Made current before the broadcast so receivers can read it
								// through getCurrentPlaylist.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio239079_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers the reason: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Builds a new playlist from the current one's id, title and metadata plus four
				// string-array resources whose IDs come from the intent.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist source = getCurrentPlaylist();
				if (source != null) {
					final String id = source.id;
					final int filesResID = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(
							EXTRA_FILENAME);
					// Saving follows only when the flag is set and the filename is not empty; a
					// missing filename passes here and savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist;
					// A cancel that arrived before work starts ends the request without building
					// anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (expander != null) {
								final String[] filesArray = resources.getStringArray(filesResID);
								final String[] titlesArray = resources.getStringArray(titlesResID);
								final String[] descriptionsArray = resources.getStringArray(descriptionsResID);
								final String[] trackTypesArray = resources.getStringArray(trackTypesResID);
								Playlist.PlaylistExpander expander = this.expander;
								expander.author = source.author;
								expander.category = source.category;
								expander.description = source.description;
								expander.image = source.image;
								// The four arrays are passed in the order files, titles,
								// descriptions, track types.
								playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// A cancel during the build takes precedence over any playlist it produced.
					if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio239079_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the current playlist before announcing it; the broadcast
							// carries only the new playlist's id.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// Runs after the expanded broadcast, so receivers see EXPANDED first and
						// then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// With no current playlist, the error broadcast carries neither filename nor
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist a load or expand last made current.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
}
