/*
 * Runs playlist loading, expansion and saving as queued background jobs, one intent at a time, and
 * reports each outcome to the rest of the app by broadcast. onHandleIntent sends LOAD to
 * loadPlaylist, SAVE to savePlaylist, and runs the expansion steps for EXPAND. onStartCommand
 * handles CANCEL as soon as it arrives: it sets cancelRequested and cancels the active
 * PlaylistLoader or PlaylistExpander. Every status change goes through setStatus, which also
 * stores it in shared preferences, so the static getStatus, isLoading, isExpanding and isSaving
 * can read it from any ContextWrapper. The static currentPlaylist holds the last loaded or
 * expanded playlist and is the input to EXPAND and SAVE.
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

public class Audio238690_PlaylistManager extends IntentService {
    /**
     * Shared preferences file that keeps the last status under STATUS_PREF_KEY.
     */
    private static final String PREFS_NAME = "com.talvalia.anna.All.fayrouz2018.Audio238690.PlaylistManager";
	
	/**
	 * Broadcast actions sent by this service; every broadcast is also given CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PREFIX = "com.talvalia.anna.All.fayrouz2018.Audio238690.PlaylistManager.broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    /**
     * Actions accepted in incoming intents; CANCEL is acted on in onStartCommand, the others in
     * onHandleIntent.
     */
    private static final String ACTION_PREFIX = "com.talvalia.anna.All.fayrouz2018.Audio238690.PlaylistManager.action.";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	
	/**
	 * Extra keys used both in incoming intents and in outgoing broadcasts, such as the filename.
	 */
	private static final String EXTRA_PREFIX = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
    private static final String STATUS_PREF_KEY = "STATUS";
	
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; once
	 * true it stays true for this service instance.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Static, so it is shared with callers through getCurrentPlaylist and setCurrentPlaylist
	 * rather than tied to one service instance.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status set here, used for the status extra in broadcasts; other
	 * components read the stored copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The job in progress, kept in fields so onStartCommand and onDestroy can cancel it from
	 * another thread.
	 */
	private volatile PlaylistExpander playlistBuilder;
	private volatile PlaylistLoader playlistStore;
	
	public Audio238690_PlaylistManager() {
		super("Audio238690_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or stale. A maxOldness
	 * of 0 or less turns off the age check. A negative age counts as stale. With maxOldness
	 * 86400000 and a save made 25 hours ago, the age is 90000000, so the status becomes STALE and
	 * null is returned. A failure without an exception sets ERROR_LOADING; a cancel leaves the
	 * status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxOldness) {
		Playlist p = null;
		playlistStore = new PlaylistLoader();
		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long oldness = now - playlistStore.timestamp;
					if (maxOldness <= 0L || (oldness >= 0L && oldness <= maxOldness)) {
						p = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else setStatus(PlaylistStatus.STALE);
				}
				else if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException fnfe) { setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (p);
	}
	
	/**
	 * Reads the status stored by setStatus, or UNKNOWN when none is stored. A stored name that
	 * matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null && prefs.contains(STATUS_PREF_KEY)) 
    		s = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
    	return (s);
	}

	/**
	 * Lets callers replace the playlist that later EXPAND and SAVE intents will use.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Saves p under filename and broadcasts PLAYLIST_SAVED with the filename on success. A null p,
	 * a null or empty filename, or an IOException from save all end in ERROR_SAVING and an error
	 * broadcast carrying that status and the filename.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			// While status is SAVING, onDestroy does not mark the loader cancelled, so a write
			// under way is not cut off.
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new PlaylistLoader(p);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        sendBroadcast(broadcastIntent);
			        return;
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			else return;
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the field and commits the name to shared preferences; commit writes synchronously,
	 * so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor prefsEditor = prefs.edit(); 
        	if (prefsEditor != null) {
        		prefsEditor.putString(STATUS_PREF_KEY, s.name());
        		prefsEditor.commit();
        	}
    	}
	}
	
	/**
	 * Sends BROADCAST_ERROR with the current status name. Filename and playlistId are added only
	 * when not null, so receivers must cope with either one being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(errorIntent);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here, and it also counts as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus s = getStatus(contextWrapper);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus s = getStatus(contextWrapper);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone; a pending or running load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
			playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) playlistBuilder.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, one queued intent at a time.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra, playlists older than one day (86400000 ms) are rejected as
				// stale.
				long maxOldness = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 1 day
				
				Playlist p = null;
				if (filename != null && !"".equals(filename)) {
					p = loadPlaylist(filename, maxOldness);
					// A cancel from CANCEL, or a builder left cancelled by an earlier EXPAND,
					// turns the result into CANCELLED_LOADING even if loading succeeded.
					if (!cancelRequested && ((playlistStore == null || !playlistStore.isCancelled())) &&
							((playlistBuilder == null || !playlistBuilder.isCancelled()))) {
				        if (p != null) {
				        	if (p != null) {
				        		Intent broadcastIntent = new Intent();
						        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					            // Only a fresh load replaces the shared playlist; a failed load
					            // leaves the previous playlist in place.
					            currentPlaylist = p;
					            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					            sendBroadcast(broadcastIntent);
				        	}
				        }
				        else {
				        	Intent notLoadedIntent = new Intent();
				        	notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// The status gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
				        	notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				        	notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				            sendBroadcast(notLoadedIntent);
				        }
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// A missing or empty filename is reported as ERROR_LOADING without any file
					// being read.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the shared playlist, so a successful LOAD or a
				// setCurrentPlaylist call must come first; otherwise the status is ERROR_EXPANDING
				// and the error carries no filename or id.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					String playlistId = oldPlaylist.id;
					
					// All four array resource ids must be supplied; the default 0 is not a valid
					// resource id.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving, whatever the flag says.
					final boolean saveAfterExpanding = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist newPlaylist = null;
					// Checked before building, so a cancel received earlier skips the resource
					// reads and the build.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
			        else if (oldPlaylist != null) {
			        	Resources res = getResources();
			        	if (res != null) {
				        	playlistBuilder = new PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
				        	if (playlistBuilder != null) {
					        	String[] files = res.getStringArray(filesResId);
					        	String[] titles = res.getStringArray(titlesResId);
					        	String[] descriptions = res.getStringArray(descriptionsResId);
					        	String[] types = res.getStringArray(typesResId);
					        	
					        	// The builder starts from the old playlist's id and title and gets
					        	// its description, author, category and image copied here before
					        	// expand is called.
					        	playlistBuilder.description = oldPlaylist.description;
					        	playlistBuilder.author = oldPlaylist.author;
					        	playlistBuilder.category = oldPlaylist.category;
					        	playlistBuilder.image = oldPlaylist.image;
					        	
					        	PlaylistExpander plb = playlistBuilder.expand(files, titles, descriptions, types);
					        	newPlaylist = plb.build();
				        	}
			        	}
			        }
			        // Checked again after building, since a cancel may have arrived while expand
			        // was running; a cancelled build is discarded and currentPlaylist is kept.
			        if (cancelRequested || (playlistBuilder != null && playlistBuilder.isCancelled())) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlistId);
			        }
			        else {
				        if (newPlaylist != null) {
				        	setStatus(PlaylistStatus.EXPANDED);
			        		if (newPlaylist != null) {
			        			Intent broadcastIntent = new Intent();
						        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					            // The expanded playlist replaces the shared one before the
					            // broadcast goes out, so receivers calling getCurrentPlaylist get
					            // the new playlist.
					            currentPlaylist = newPlaylist;
					            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					            sendBroadcast(broadcastIntent);
			        		}
			        		// Saving comes after the EXPANDED broadcast. The status then moves on
			        		// to SAVED or ERROR_SAVING, and a failed save sends its own error
			        		// broadcast.
			        		if (saveAfterExpanding) 
			        			savePlaylist(newPlaylist, filename);
				        }
				        else {
				        	setStatus(PlaylistStatus.ERROR_EXPANDING);
				    		broadcastError(null, playlistId);
				        }
			        }
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; when it holds none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				/* Do nothing.  This is handled in onStartCommand(), as the IntentService is still processing the previous Intents
				 * and will not start this Intent until they're finished.
				 */
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, before earlier queued
		// intents finish, which is why CANCEL is acted on here.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistStore != null) playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
				if (playlistBuilder != null) playlistBuilder.cancel();
				// stopSelf leads to onDestroy, which cancels any job still pending or running. The
				// intent is still passed to super below and later reaches onHandleIntent, where
				// CANCEL does nothing.
				this.stopSelf();
			}
		}
		return (super.onStartCommand(intent, flags, startId));
	}
}
