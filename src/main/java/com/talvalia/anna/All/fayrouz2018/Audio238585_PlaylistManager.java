/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a larger playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a field
 * and in SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read it
 * from any ContextWrapper. The static currentPlaylist ties the actions together: LOAD and EXPAND
 * replace it, EXPAND and SAVE read it, so an EXPAND or SAVE with no current playlist ends in an
 * error broadcast. CANCEL is acted on in onStartCommand before it is queued, and every outcome
 * goes out as a broadcast carrying the filename, playlist id or status name.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.talvalia.anna.All.fayrouz2018.Playlist.PlaylistExpander;
import com.talvalia.anna.All.fayrouz2018.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Manages the loading, expanding and saving of playlists, and reports
 * success and errors via broadcasts.
 */

public class Audio238585_PlaylistManager extends IntentService {
	/**
	 * Static, so every intent and every service instance in the process shares it; EXPAND and SAVE
	 * read it and successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy touch the loader and expander on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistLoader loader = null;
	private volatile PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a CANCEL arrives later LOAD intents in this instance report
	 * CANCELLED_LOADING and EXPAND intents stop early.
	 */
	private volatile boolean cancelled = false;

	public Audio238585_PlaylistManager() {
		super("Audio238585_PlaylistManager");
	}
	//
	//--------------------------------------------------------------------------
	//
	
	/**
	 * Returns the currently-loaded playlist. Not really the "currently-loaded
	 * playlist" though as it is updated to reflect expanded playlists too, so 
	 * it's more accurately the most recently loaded or expanded playlist.
	 *
	 */
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only if the load finished without failing and its age is within maxAge;
	 * otherwise returns null and leaves the reason in the status. For example, with maxAge
	 * 86,400,000 and a file timestamp 30 hours back, age is 108,000,000, so the status becomes
	 * STALE and null comes back. A maxAge of zero or less turns the age check off, a timestamp in
	 * the future (negative age) also counts as stale, and a cancelled load leaves the status the
	 * caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		long playlistTimestamp;
		long timestamp;
		long age;

		//
		// Create a PlaylistLoader object
		//
		
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading, so the age is measured from the start of the request.
				timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					playlistTimestamp = loader.timestamp;
					age = timestamp - playlistTimestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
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
		
		return result;
	}
	
	/**
	 * Reads back what setStatus wrote to the same preferences file and gives UNKNOWN if nothing is
	 * stored; PlaylistStatus.valueOf throws IllegalArgumentException for a stored string that is
	 * not a constant name.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		SharedPreferences sp = null;
		String s = null;
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		sp = context.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio238585.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				s = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(s);
			}
		}
		
		return result;
	}
	
	/**
	 * Set the currently-loaded playlist. Not really the "currently-loaded
	 * playlist" though as it is updated to reflect expanded playlists too, so 
	 * it's more accurately the most recently loaded or expanded playlist.
	 *
	 */
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Wraps the playlist in a new PlaylistLoader to write it. On success it sets SAVED, broadcasts
	 * PLAYLIST_SAVED with the filename and returns before the error tail. A null playlist, a null
	 * or empty filename, or an IOException ends in ERROR_SAVING and an error broadcast instead. It
	 * replaces the loader field, but onDestroy leaves the loader alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent broadcast = null;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcast = new Intent();
					broadcast.setAction("com.talvalia.anna.All.fayrouz2018.Audio238585.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the current status and also stores it in a SharedPreferences file.
	 * 
	 * The static getStoredStatus() method in this class and the static 
	 * methods isLoading(), isSaving() and isExpanding() are provided for 
	 * testing the current status.
	 */

	private void setStatus(PlaylistStatus status) {
		// commit() writes synchronously, so the stored status is already in place when the
		// broadcast that follows it is sent.
		SharedPreferences sp = null;
		SharedPreferences.Editor editor = null;
		
		this.status = status;
		sp = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio238585.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the status field's name, so each caller sets the status first; filename and playlist
	 * id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.talvalia.anna.All.fayrouz2018.Audio238585.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null ) {
			broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * True for EXPANDING as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return (			
				status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING
		);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return (
				status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING
		);
	}
	
	//
	//--------------------------------------------------------------------------
	//
	
	@Override
	public void onCreate() {
		super.onCreate();		
	}

	/**
	 * Unless a save is in progress, a pending or running loader is marked cancelled; a pending or
	 * running expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Dispatches on the action string. A null intent, an unknown action or CANCEL does nothing
	 * here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		//
		// IntentService handles one intent at a time on a single worker
		// thread, so loads, expansions and saves run one after another.
		//
		if (intent != null) {
			String action = intent.getAction();
			if ("com.talvalia.anna.All.fayrouz2018.Audio238585.PlaylistManager.action.LOAD".equals(action)) {
				/*
				 * Load playlist file
				 */
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
				// Defaults to 24 hours, 86,400,000 ms, when the extra is absent.
				long maxAge = intent.getLongExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a load that was cancelled is
					// reported as CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);						
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.talvalia.anna.All.fayrouz2018.Audio238585.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on a successful, uncancelled
							// load.
							currentPlaylist = playlist;
							broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						// The status that loadPlaylist left behind (STALE, NOT_FOUND or
						// ERROR_LOADING) travels in the STATUS extra.
						Intent broadcast = new Intent();
						broadcast.setAction("com.talvalia.anna.All.fayrouz2018.Audio238585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				} else {
					// A null or empty filename is reported as a load error without touching the
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.talvalia.anna.All.fayrouz2018.Audio238585.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// This local shadows the static field, which is why the success branch below names
				// the field through the class.
				Playlist currentPlaylist = getCurrentPlaylist();
				String currentPlaylistId = currentPlaylist == null ? null : currentPlaylist.id;
				if (currentPlaylist != null) {
					// Absent extras default to 0, which is not a valid resource id, so all four
					// ids have to be supplied for getStringArray to succeed.
					int filesResId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					/*
					 * Expand the currentPlaylist with the given resource arrays
					 */
					if (cancelled) {
						// A CANCEL received before expansion starts ends the intent here, with no
						// expander created.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						playlist = null;
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expanded playlist keeps the id and title, and the copied
							// description, image, author and category; expand(...).build() returns
							// a new Playlist from the four arrays.
							expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								/*
								 * Copy the settings of currentPlaylist to the
								 * expander
								 */
								expander.description = currentPlaylist.description;
								expander.image = currentPlaylist.image;
								expander.author = currentPlaylist.author;
								expander.category = currentPlaylist.category;
								playlist = expander.expand(
												res.getStringArray(filesResId),
												res.getStringArray(titlesResId),
												res.getStringArray(descriptionsResId),
												res.getStringArray(trackTypesResId)
										   ).build();
							}
						}
					} else {
						playlist = null;
					}
					// Cancellation is checked first, so a cancelled expansion is never reported as
					// EXPANDED.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);						
						broadcastError(null, currentPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.talvalia.anna.All.fayrouz2018.Audio238585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Qualified with the class name because the local variable shadows the
							// static field.
							Audio238585_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						// The save runs on the same worker thread after the EXPANDED broadcast,
						// moving the status on to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}					
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.talvalia.anna.All.fayrouz2018.Audio238585.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current, whether it was loaded, expanded or set
				// through setCurrentPlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						getCurrentPlaylist(), 
						intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME")
				);
			} else if ("com.talvalia.anna.All.fayrouz2018.Audio238585.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel requests are handled in onStartCommand()
			}
		}
	}

	/**
	 * Handles the CANCEL action right away instead of queueing it; all other
	 * intents are passed on to onHandleIntent().
	 */
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.talvalia.anna.All.fayrouz2018.Audio238585.PlaylistManager.action.CANCEL".equals(action)) {
				/*
				 * Stop the running loader and expander immediately rather
				 * than waiting for queued work to finish.
				 */
				cancelled = true;
				if (loader != null) {
					// The loader's state is set directly, and the worker sees it through
					// isCancelled once load returns.
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also runs onDestroy, which cancels any pending or running
				// expander again.
				stopSelf();
			}
		}
		/*
		 * Queues the intent for onHandleIntent().
		 */
		return super.onStartCommand(intent, flags, startId);
	}
	
}
