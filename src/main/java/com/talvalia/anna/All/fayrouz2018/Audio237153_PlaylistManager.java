/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Every step records a PlaylistStatus in a volatile field
 * and in a private SharedPreferences file, so the static helpers can query progress from any
 * ContextWrapper. The loaded or expanded playlist sits in a static field shared through
 * getCurrentPlaylist and setCurrentPlaylist. EXPAND and SAVE work on whatever that field holds, so
 * a load or a set must come first. A CANCEL intent is caught in onStartCommand on the main thread,
 * marks the live loader and expander as cancelled, and stops the service.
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

public class Audio237153_PlaylistManager extends IntentService {
	
	/**
	 * Preferences file that holds the status under the key "STATUS", written by updateStatus and
	 * read by readStatus.
	 */
	private static final String PREFERENCE_NAME =
			"com.talvalia.anna.All.fayrouz2018.Audio237153.PlaylistManager";
	
	/**
	 * Broadcast actions sent by this service; each broadcast intent also gets CATEGORY_DEFAULT.
	 */
	private static final String PLAYLIST_LOADED_ACTION =
    		"com.talvalia.anna.All.fayrouz2018.Audio237153.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION =
    		"com.talvalia.anna.All.fayrouz2018.Audio237153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION =
    		"com.talvalia.anna.All.fayrouz2018.Audio237153.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION =
    		"com.talvalia.anna.All.fayrouz2018.Audio237153.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PROBLEM_ACTION =
    		"com.talvalia.anna.All.fayrouz2018.Audio237153.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Static, so it outlives the service instance, which stops once its queue drains, and later
	 * requests and other classes still see the last playlist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set to true on the main thread in onStartCommand and read on the worker thread, hence
	 * volatile. Nothing resets it, so any later load or expand on the same instance is reported as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status. broadcastError reads it for the STATUS extra, so
	 * updateStatus must run before broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the load or save in progress, kept so onDestroy and onStartCommand can mark it
     * CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Expander of the expansion in progress, kept for cancellation in the same way.
     */
    private volatile Playlist.PlaylistExpander expander;

    public Audio237153_PlaylistManager() {
		super("Audio237153_PlaylistManager");
	}

	/**
	 * Null until a load, an expansion or setCurrentPlaylist has stored a playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads the file, and on success returns a playlist only if it is young enough. If the loader
	 * reports cancellation, this returns null and leaves the status unchanged, still LOADING; an
	 * error reported without throwing gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String p_filename, long p_maxAgeMillis) {
		Playlist newPlaylist = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		
		if (playlistFile != null) {
			try {
				// The time is taken before reading, so the time spent loading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, p_filename);
				if (playlistFile.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) return null;
				// Example: with the default maximum of 86400000 ms and a file stamped 25 hours
				// before now, elapsed is 90000000, which is above the limit, so the status becomes
				// STALE and null is returned. A timestamp later than now gives a negative elapsed
				// value, which is also STALE.
				long elapsedTime = now - playlistFile.timestamp;
				// a non-positive maximum age accepts a playlist file of any age
				if (p_maxAgeMillis > 0 && (elapsedTime < 0 || elapsedTime > p_maxAgeMillis)) {
					updateStatus(PlaylistStatus.STALE);
				}
				else {
					newPlaylist = playlistFile.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return newPlaylist;
	}
	
	/**
	 * Reads the stored preference rather than the field, so any component can call it without a
	 * running service. The stored text comes from name() in updateStatus, so valueOf maps it back
	 * to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper p_contextWrapper) {
		// the preference might not be in place yet
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = p_contextWrapper.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	static void setCurrentPlaylist(Playlist p_playlist) {
		currentPlaylist = p_playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
	 * Success gives SAVED and a PLAYLIST_SAVED broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist p_playlistToSave, String p_filename) {
		if (p_playlistToSave == null || p_filename == null || "".equals(p_filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(p_filename, null);
		}
		else {
			// SAVING is set before the write, and onDestroy checks it to leave the loader
			// uncancelled.
			updateStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistLoader(p_playlistToSave);
			
			if (playlistFile != null) {
				try {
					playlistFile.save(this, p_filename);
					
					updateStatus(PlaylistStatus.SAVED);
					
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction(PLAYLIST_SAVED_ACTION);
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra(
							"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", 
							p_filename);
					sendBroadcast(playlistSavedIntent);
				}
				catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(p_filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus in other components sees the new status before
	 * the broadcast that follows.
	 */
	private void updateStatus(PlaylistStatus p_status) {
		status = p_status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", p_status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must handle
	 * their absence.
	 */
	private void broadcastError(String p_filename, String p_playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(PROBLEM_ACTION);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(
				"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", 
				status.name());
		if (p_filename != null) {
			errorIntent.putExtra(
					"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", 
					p_filename);
		}
		if (p_playlistId != null) {
			errorIntent.putExtra(
					"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", 
					p_playlistId);
		}
		sendBroadcast(errorIntent);
	}
	
	/**
	 * These status queries read the stored preference, so they reflect the last updateStatus call
	 * even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper p_contextWrapper) {
		return readStatus(p_contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper p_contextWrapper) {
		PlaylistStatus status = readStatus(p_contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper p_contextWrapper) {
		PlaylistStatus status = readStatus(p_contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onDestroy() {
		// While a save is running, the loader is left alone so the write can finish. The expander
		// below is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent p_intent) {
		if (p_intent != null) {
			final String action = p_intent.getAction();
			if ("com.talvalia.anna.All.fayrouz2018.Audio237153.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
				updateStatus(PlaylistStatus.LOADING);
				
				String filename =
						p_intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
				// The maximum age defaults to 86400000 ms, one day. A value of zero or less turns
				// the age check off.
				long maxAgeMillis =
						p_intent.getLongExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlistSavedInFile = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load and overrides whatever status
					// loadPlaylist stored.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlistSavedInFile != null) {
							if (playlistSavedInFile != null) {
								Intent fileLoadedIntent = new Intent();
								fileLoadedIntent.setAction(PLAYLIST_LOADED_ACTION);
								fileLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast, so receivers can
								// fetch it at once through getCurrentPlaylist.
								setCurrentPlaylist(playlistSavedInFile);
								fileLoadedIntent.putExtra(
										"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", 
										filename);
								sendBroadcast(fileLoadedIntent);
							}
						}
						else {
							// A null result covers STALE, NOT_FOUND and ERROR_LOADING; the STATUS
							// extra tells receivers which one happened.
							Intent fileNotLoadedIntent = new Intent();
							fileNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
							fileNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							fileNotLoadedIntent.putExtra(
									"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", 
									status.name());
							fileNotLoadedIntent.putExtra(
									"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", 
									filename);
							sendBroadcast(fileNotLoadedIntent);
						}
					}
				}
			}
			else if ("com.talvalia.anna.All.fayrouz2018.Audio237153.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				
				// Taken once into a local, so a later setCurrentPlaylist does not change which
				// playlist this request expands.
				Playlist playlistToBeExpanded = currentPlaylist;
				if (playlistToBeExpanded != null) {
					String playlistId = playlistToBeExpanded.id;
					// Each missing resource id extra reads as 0.
					int filesResId = 
							p_intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = 
							p_intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = 
							p_intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = 
							p_intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String newPlaylistFilename =
							p_intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off whatever the flag says. A null filename
					// leaves the flag in force, and savePlaylist then reports ERROR_SAVING.
					boolean shouldSavePlaylistAfterExpanding =
							"".equals(newPlaylistFilename) ? 
									false : 
									p_intent.getBooleanExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					String[] filenames;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					Playlist expandedPlaylist = null;
					// A cancellation that arrived before expansion starts skips reading the
					// resources entirely.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToBeExpanded.id);
						return;
					}
					else {
						if (playlistToBeExpanded != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(playlistToBeExpanded.id, 
										playlistToBeExpanded.title);
								if (expander != null) {
									// The four arrays are passed to expand together, one set of
									// resources for each field.
									filenames = resources.getStringArray(filesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									trackTypes = resources.getStringArray(trackTypesResId);
									
									// The source playlist's metadata is carried over, so the
									// expanded playlist keeps its title, author, description and
									// category.
									expander.title = playlistToBeExpanded.title;
									expander.author = playlistToBeExpanded.author;
									expander.description = playlistToBeExpanded.description;
									expander.category = playlistToBeExpanded.category;
									
									expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Cancellation is checked before the null result, so a cancelled expansion is
					// reported as CANCELLED_EXPANDING and not as an error.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist == null) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						updateStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							Intent expandedPlaylistIntent = new Intent();
							expandedPlaylistIntent.setAction(PLAYLIST_EXPANDED_ACTION);
							expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with loading, the new playlist replaces the current one before
							// receivers are told its id.
							setCurrentPlaylist(expandedPlaylist);
							expandedPlaylistIntent.putExtra(
									"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", 
									expandedPlaylist.id);
							sendBroadcast(expandedPlaylistIntent);
						}
						
						// The save runs after the EXPANDED broadcast, so the stored status then
						// moves on to SAVING and ends as SAVED or ERROR_SAVING.
						if (shouldSavePlaylistAfterExpanding) {
							savePlaylist(expandedPlaylist, newPlaylistFilename);
						}
					}
				}
				else {
					// With no current playlist there is nothing to expand, and the error broadcast
					// carries neither filename nor id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.talvalia.anna.All.fayrouz2018.Audio237153.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist overwrites this with SAVING again or with ERROR_SAVING, depending
				// on its checks.
				updateStatus(PlaylistStatus.SAVING);
				
				Playlist playlistToSave = currentPlaylist;
				String filename =
						p_intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);
			}
			else if ("com.talvalia.anna.All.fayrouz2018.Audio237153.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.talvalia.anna.All.fayrouz2018.Audio237153.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service once the current work returns. The CANCEL intent is still
				// passed to super below, so it reaches onHandleIntent, which does nothing with it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
