package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A store service. We use this to load and save playlists in the background. The
 * expansion of a playlist (the process which converts a tracklist specification into
 * a track list) is also done in the background. 
 */
public class Audio239023_PlaylistManager extends IntentService {
	// Actions:
	private static final String ACTION_LOAD = 
			"com.talvalia.anna.All.fayrouz2018.Audio239023.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = 
			"com.talvalia.anna.All.fayrouz2018.Audio239023.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = 
			"com.talvalia.anna.All.fayrouz2018.Audio239023.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = 
			"com.talvalia.anna.All.fayrouz2018.Audio239023.PlaylistManager.action.CANCEL";
	// Broadcasts: 
	public static final String BROADCAST_PLAYLIST_LOADED = 
			"com.talvalia.anna.All.fayrouz2018.Audio239023.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.talvalia.anna.All.fayrouz2018.Audio239023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.talvalia.anna.All.fayrouz2018.Audio239023.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			"com.talvalia.anna.All.fayrouz2018.Audio239023.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Error broadcasts carry EXTRA_STATUS, plus EXTRA_FILENAME or EXTRA_PLAYLIST_ID when known.
	 */
	public static final String BROADCAST_ERROR =  
			"com.talvalia.anna.All.fayrouz2018.Audio239023.PlaylistManager.broadcast.ERROR";
	// Extras:
	private static final String EXTRA_FILENAME = 
			"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = 
			"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_STATUS = 
			"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = 
			"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * We use this object to load a playlist from disk and to save one. 
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * If we expand a playlist we create a Playlist.PlaylistExpander object to do so. 
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * When true stop loading. 
	 */
	private volatile boolean cancelled;
	/**
	 * The playlist status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The most recently loaded or expanded playlist. 
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Get the current playlist. This may be null. If it's null calling
	 * readStatus(contextWrapper) will give you the service's status. 
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives a service instance and is shared with every caller in
		// the same process.
		return currentPlaylist;
	}
	
	/**
	 * Read a playlist from disk.
	 * @param filepath The playlist's file's path. 
	 * @param maxAgeMillisecs The number of milliseconds after which a playlist is 
	 * considered stale. 
	 */
	private Playlist loadPlaylist(String filepath, long maxAgeMillisecs) {
		Playlist p = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// How old is the playlist? 
				long now = System.currentTimeMillis();
				playlistStore.load(this, filepath);
				// If the loader was cancelled, the status stays as the caller set it and null is
				// returned. If it failed without throwing, the status is ERROR_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// now was taken before open, so time spent opening does not add to the age. A
					// negative age (saved in the future) counts as stale. Example: with a maximum
					// of 86400000 and a file saved 90000000 ms ago, the age exceeds the maximum
					// and nothing is read.
					long age = now - playlistStore.timestamp;
					// A maximum age of zero or less accepts a playlist of any age. 
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						saveStatus(PlaylistStatus.STALE);
					} else {
						p = playlistStore.getPlaylist(this);
						saveStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistStore.hasFailed()) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first.
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Returns the current status of the service
	 * @param contextWrapper A ContextWrapper object - in practice this will be 
	 * 'this' from a context object.
	 * @return The service's status.  
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference file name and STATUS key must match those used in saveStatus.
		SharedPreferences settings = 
				contextWrapper.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio239023.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains(Audio239023_PlaylistManager.STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(settings.getString(
					Audio239023_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Set the current playlist.
	 * @param playlist The playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Save a playlist to disk. 
	 * @param playlist The playlist. 
	 * @param filepath The playlist's file's path. 
	 */
	private void savePlaylist(Playlist playlist, String filepath) {
		// A null playlist or a null or empty path skips to ERROR_SAVING and an error broadcast.
		if (playlist != null && filepath != null && !"".equals(filepath)) {
			saveStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filepath);
				saveStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filepath);
				sendBroadcast(intent);
				// Returning here keeps a successful save from also reporting an error.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		saveStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filepath, null);
	}
	
	/**
	 * Preference key shared by saveStatus and readStatus.
	 */
	private static final String STATUS = "STATUS";
	
	/**
	 * Save the status as a preference. 
	 * @param status The status as a PlaylistStatus value. 
	 */
	private void saveStatus(PlaylistStatus status) {
		// The field serves onDestroy and the broadcasts; the preference lets other components read
		// the status through readStatus.
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio239023.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				// commit writes synchronously, so readStatus sees the value as soon as this
				// returns. Every caller runs inside onHandleIntent on the worker thread, so the
				// blocking write does not stall the main thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error
	 * @param filename The playlist's filename, if it applies. 
	 * @param id The playlist's id, if it applies. 
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the current status, so callers set it with saveStatus first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * Is the service expanding a dynamic playlist?
	 * @param contextWrapper A ContextWrapper object - in practice this will be 
	 * 'this' from a context object.
	 * @return true if we are? 
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
	}

	/**
	 * Are we loading or expanding? 
	 * @param contextWrapper A ContextWrapper object - in practice this will be 
	 * 'this' from a context object.
	 * @return true if we are? 
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.LOADING == status 
				|| PlaylistStatus.EXPANDING == status;
	}
	
	/**
	 * Are we saving or expanding? 
	 * @param contextWrapper A ContextWrapper object - in practice this will be 
	 * 'this' from a context object.
	 * @return true if we are? 
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.SAVING == status 
				|| PlaylistStatus.EXPANDING == status;
	}

	/**
	 * Default constructor.
	 */
	public Audio239023_PlaylistManager() {
		// The name labels the IntentService worker thread; intents are handled one at a time in
		// arrival order.
		super("Audio239023_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Cancel any unfinished load or expansion unless we are saving a playlist. 
		if (status != PlaylistStatus.SAVING 
				&& playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled even while a save is in progress.
		if (playlistExpander != null && (playlistExpander.isPending() 
				|| playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/** 
	 * Do whatever's requested by the intent
	 * @param intent The request. 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				saveStatus(PlaylistStatus.LOADING);
				String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled load is never
					// reported as loaded even if a playlist was read. Once set, cancelled stays
					// true for this service instance.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) 
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						saveStatus(PlaylistStatus.CANCELLED_LOADING);	
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before sending, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					saveStatus(PlaylistStatus.ERROR_LOADING);	
					broadcastError(filename, null);	
				}
			} else if (ACTION_EXPAND.equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);
				// We need to expand a dynamic playlist. 
				Playlist dynamicPlaylist = currentPlaylist;
				String dynamicPlaylistId = null;
				Playlist playlist = null;
				// currentPlaylist was read once into a local, so a later setCurrentPlaylist does
				// not change which playlist is expanded.
				if (dynamicPlaylist != null) {
					dynamicPlaylistId = dynamicPlaylist.id;
					// The resource ids default to 0, which getStringArray rejects with
					// Resources.NotFoundException, so all four must be supplied.
					int filesResId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = 
							intent.getStringExtra(EXTRA_FILENAME);
					boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// This check happens only before the expander is built; later cancellation is
					// seen through the expander.
					if (cancelled) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);	
						broadcastError(null, dynamicPlaylist.id);	
						return;
					} else if (dynamicPlaylist != null) {
						Resources res = getResources(); 
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									dynamicPlaylist.id, dynamicPlaylist.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] types = res.getStringArray(typesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = dynamicPlaylist.description;
								expander.category = dynamicPlaylist.category;
								expander.image = dynamicPlaylist.image;
								expander.author = dynamicPlaylist.author;
								playlist = expander
										.expand(files, titles, descriptions, types)
										.build();
							}
						}
					}
					// A cancelled expansion leaves currentPlaylist unchanged.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);	
						broadcastError(null, dynamicPlaylistId);	
					} else if (playlist != null) {
						saveStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						// The save follows the expanded broadcast and replaces EXPANDED with
						// SAVING, then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						saveStatus(PlaylistStatus.ERROR_EXPANDING);	
						broadcastError(null, dynamicPlaylistId);	
					}
				} else {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);	
					broadcastError(null, null);	
				}
			} else if (ACTION_SAVE.equals(action)) {
				saveStatus(PlaylistStatus.SAVING);
				// currentPlaylist may be null here; savePlaylist then reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand. 
			}
		}
	}
	
	/** 
	 * Called by the system each time the service is started.
	 * We process any request to abandon actions here.
	 * @param intent If it has an action of ACTION_CANCEL the service was sent an 
	 * abandon request. This can be handled more quickly than if we did it in 
	 * onHandleIntent or onDestroy. 
	 * @param mFlags  Passed on to the superclass. 
	 * @param startId Passed on to the superclass. 
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int mFlags, int startId) {
		// This runs on the main thread before the intent is queued, so it can reach a load or
		// expansion already running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, mFlags, startId);
	}
}
