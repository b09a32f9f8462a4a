/*
 * Runs playlist work on the IntentService worker thread. Load, expand and save intents are handled
 * one at a time in onHandleIntent, while a cancel intent is caught earlier in onStartCommand so it
 * can flag work already running. Loading reads a stored playlist and refuses it once it is older
 * than a maximum age. Expanding rebuilds the current playlist from four string-array resources,
 * and saving writes it to a file. Each step records a PlaylistStatus in a field and in private
 * shared preferences, and reports its outcome by broadcast. The static currentPlaylist, filled by
 * a load, an expand or setCurrentPlaylist, is what expand and save work on.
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

public class Audio239014_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = 
		"com.talvalia.anna.All.fayrouz2018.Audio239014.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
		"com.talvalia.anna.All.fayrouz2018.Audio239014.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
		"com.talvalia.anna.All.fayrouz2018.Audio239014.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
		"com.talvalia.anna.All.fayrouz2018.Audio239014.PlaylistManager.action.CANCEL";
	
	private static final String PLAYLIST_GROUP =
		"com.talvalia.anna.All.fayrouz2018.Audio239014.PlaylistManager";
	public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_GROUP + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_GROUP + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_GROUP + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_GROUP + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PLAYLIST_GROUP + ".broadcast.ERROR";
	
	public final static String EXTRA_FILENAME = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_PLAYLIST_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_STATUS = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS";
	public final static String EXTRA_FILES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int, so the int product is exact before
	 * it widens to long.
	 */
	public static final long MAX_AGE_MILLISECS =
		24 * 60 * 60 * 1000;	// default maximum playlist age: 24 hours
	
	/**
	 * Name of the shared-preferences file that holds the persisted status under PREFS_KEY.
	 */
	private static final String FILE_NAME = 
		"com.talvalia.anna.All.fayrouz2018.Audio239014.PlaylistManager";
	public static final String PREFS_KEY = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled = false;
	
	/**
	 * Static, so the playlist outlives this service instance and can be read through
	 * getCurrentPlaylist by code that holds no service reference.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Mirrors the last value passed to setStatus and is sent as EXTRA_STATUS in broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio239014_PlaylistManager() {
		super("Audio239014_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and passes the age
	 * check, otherwise null. On a cancelled load the status is left unchanged (still LOADING),
	 * because the caller detects the cancel itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Read before loading, so the time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = (now - playlistLoader.timestamp);
					// A maxAge of zero or less turns the age check off, and a timestamp in the
					// future (negative age) counts as stale. Example: with maxAge 86,400,000 and a
					// timestamp saved 90,000,000 ms before now, the age exceeds the limit, so the
					// status is STALE and null is returned.
					if ((maxAgeInMilliSecs > 0)
							&& ((age < 0)
									|| (age > maxAgeInMilliSecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException noFile) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}  catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} // end catch
		} // end if
		
		return result;
	}
	
	/**
	 * Reads the status from preferences rather than the field, so any context can query it without
	 * the service running. If the key is absent the result is UNKNOWN, and a stored name matching
	 * no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistManagerFile =
			context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		if ((playlistManagerFile != null)
				&& playlistManagerFile.contains(PREFS_KEY)) {
			result = PlaylistStatus.valueOf(
					playlistManagerFile.getString(
							PREFS_KEY, 
							PlaylistStatus.UNKNOWN.name())
			);
		} // end if
		return result;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING plus an error
	 * broadcast. A successful save sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) 
				&& (filename != null) 
				&& (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			} // end if
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Audio239014_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException saveEx) {
				saveEx.printStackTrace();
				// falls through
			} // end try
		} // end if
		
		// Reached both for invalid arguments and after an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so the new status is on disk before any broadcast that
	 * follows, and a receiver calling getStatus sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences playlistManagerFile =
			this.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		if (playlistManagerFile != null) {
			SharedPreferences.Editor editor =
				playlistManagerFile.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY, status.name());
				editor.commit();
			} // end if
		} // end if
	}
	
	/**
	 * The current status name tells receivers which failure occurred. The filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * These three helpers all read the persisted status through getStatus, not the instance field.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	} // end onCreate
	
	@Override
	public void onDestroy() {
		// The loader is cancelled by setting its state directly, and the expander through
		// cancel(). The expander is cancelled whatever the status is.
		if ((status != PlaylistStatus.SAVING)
				// unless it's saving, in which
				//  case we *really* don't want to
				//  cancel.
				&& (playlistLoader != null)
				&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		} // end if
		if (
                (playlistExpander != null)
				&& (
                    playlistExpander.isRunning()
				    || playlistExpander.isPending()
                )
        ) {
			playlistExpander.cancel();
		} // end if
		super.onDestroy();
	} // end onDestroy
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Get started loading the playlist
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours when the extra is absent. Passing zero or less disables the
				// age check in loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
				if ((filename == null)
						|| "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled
							|| ((playlistLoader != null)
									&& playlistLoader.isCancelled())
							|| ((playlistExpander != null)
									&& playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sendBroadcast, so a receiver calling getCurrentPlaylist
						// gets the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					} // end if
				} // end if
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the playlist....
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// The id is kept before playlist is reassigned, so error broadcasts can still
					// name it when expansion yields null.
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// True only when requested and the filename is not empty. A missing (null)
					// filename still passes this test, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding =
						!("".equals(filename))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources r = getResources();
						if (r != null) {
							// The expander gets the id and title here; description, image,
							// category and author are copied next so the rebuilt playlist keeps
							// them.
							playlistExpander =
								new Playlist.PlaylistExpander(
										playlist.id,
										playlist.title);
							if (playlistExpander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.image = playlist.image;
                                playlistExpander.category = playlist.category;
                                playlistExpander.author = playlist.author;
							// The four arrays are passed side by side to expand, and build()
							// produces the replacement playlist.
							playlist = playlistExpander.expand(
								files,
								titles,
								descriptions,
								trackTypes
							).build();
							} else {
								playlist = null;
							} // end if
						} else {
							playlist = null;
						} // end if
					} // end if
					// A cancelled expander overrides any playlist it produced.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so receivers read the expanded
								// playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(
										EXTRA_PLAYLIST_ID, 
										playlist.id);
								sendBroadcast(broadcastIntent);
							} // end if
							
							// The save runs after the EXPANDED broadcast, moving the status on to
							// SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							} // end if
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} // end if
				} else {
					// With no current playlist there is no id to report, so the error carries
					// neither id nor filename.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} // end if
			} else if (ACTION_SAVE.equals(action)) {
				// Save the playlist....
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again itself when its arguments are valid, and sets
				// ERROR_SAVING when currentPlaylist or the filename is missing.
				savePlaylist(
					currentPlaylist, 
					intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		} // end if
	} // end onHandleIntent
	
	/**
	 * Runs on the main thread before the intent is queued, which lets a cancel reach a load or
	 * expand that is already running. The cancelled flag is never reset, so in this instance any
	 * later load, and any expand with a current playlist, reports as cancelled. The cancel intent
	 * is still passed to super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			} // end if
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		} // end if
		return super.onStartCommand(intent, flags, startId);
	} // end onStartCommand
}
