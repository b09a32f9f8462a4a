/*
 * Runs playlist load, expand and save requests as a background IntentService, handling one queued
 * intent at a time on its worker thread. Each step records its PlaylistStatus both in _status and
 * in a SharedPreferences entry, so static helpers such as getStatus and isExpanding can report
 * progress to other components. Results go out as broadcasts. A loaded or expanded playlist is
 * kept in the static _currentPlaylist, which expand and save then read, so those actions need a
 * prior load or setCurrentPlaylist. ACTION_CANCEL is caught in onStartCommand, ahead of the queue,
 * and flags the active loader or expander.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio238694_PlaylistManager extends IntentService {
	
	/**
	 * The preferences file holds just the status key, which writeStatus writes and getStatus
	 * reads.
	 */
	private static final String PREFS_NAME = "com.talvalia.anna.All.fayrouz2018.Audio238694.PlaylistManager";
	private static final String P_STATUS = "STATUS";

	public static final String ACTION_SAVE_PLAYLIST = "com.talvalia.anna.All.fayrouz2018.Audio238694.PlaylistManager.action.SAVE";
	public static final String ACTION_LOAD_PLAYLIST = "com.talvalia.anna.All.fayrouz2018.Audio238694.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "com.talvalia.anna.All.fayrouz2018.Audio238694.PlaylistManager.action.EXPAND";
	
	public static final String ACTION_CANCEL = "com.talvalia.anna.All.fayrouz2018.Audio238694.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio238694.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio238694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.talvalia.anna.All.fayrouz2018.Audio238694.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.talvalia.anna.All.fayrouz2018.Audio238694.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.talvalia.anna.All.fayrouz2018.Audio238694.PlaylistManager.broadcast.ERROR";

	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist _currentPlaylist = null;
	
	/**
	 * These fields are volatile because the worker thread writes them, while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader _loader;
	private volatile Playlist.PlaylistExpander _expander;
	/**
	 * Set only by ACTION_CANCEL; load and expand both check it after their work.
	 */
	private volatile boolean _cancelled = false;

	static Playlist getCurrentPlaylist() {
		return _currentPlaylist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,0);
		if (prefs != null && prefs.contains(P_STATUS)) {
			// valueOf throws IllegalArgumentException for a string that is not an enum name, but
			// writeStatus only stores name() values.
			status = PlaylistStatus.valueOf(prefs.getString(P_STATUS,PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public Audio238694_PlaylistManager() {
		super("Audio238694_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				_cancelled = true;
				if (_loader != null) {
					_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (_expander != null) {
					_expander.cancel();
				}
				// After stopSelf, onDestroy also cancels any loader or expander that is still
				// pending or running.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is written first so that getStatus shows the request in progress.
				writeStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null name is left out of the error broadcast, since broadcastError skips null
				// extras.
				if (filename == null || "".equals(filename)) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
				else {
					Playlist playlist = loadPlaylist(filename,maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancel wins even if a
					// playlist came back. _expander may still be set from an earlier expand in
					// this instance.
					if (_cancelled ||
							(_loader != null && _loader.isCancelled()) ||
							(_expander != null && _expander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent intent1 = new Intent();
							intent1.setAction(BROADCAST_PLAYLIST_LOADED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							// _currentPlaylist is set before sendBroadcast, so receivers calling
							// getCurrentPlaylist get the new playlist; loadPlaylist has already
							// written FRESH.
							_currentPlaylist = playlist;
							intent1.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(intent1);
						}
					}
					else {
						// EXTRA_STATUS tells why: STALE, NOT_FOUND or ERROR_LOADING.
						Intent intent1 = new Intent();
						intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						intent1.putExtra(EXTRA_STATUS, _status.name());
						intent1.putExtra(EXTRA_FILENAME, filename);
						this.sendBroadcast(intent1);
					}				
				}
			}

			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				// With no current playlist, expansion fails with ERROR_EXPANDING and an error
				// broadcast that carries neither a filename nor an id.
				Playlist originalPlaylist = _currentPlaylist;
				if (originalPlaylist != null) {
					
					String playlistId = originalPlaylist.id;
					// A missing resource id extra defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// saveAfter is forced false for an empty filename. A null filename with the
					// flag set still calls savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfter = "".equals(filename)?false:intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);

					if (_cancelled ) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,originalPlaylist.id);
						return;
					}
					else {			
						Resources res = this.getResources();
						if (originalPlaylist != null && res != null) {
							// The expander takes the original id and title here and the rest of
							// the metadata below; the tracks come from the four resource arrays.
							_expander = new Playlist.PlaylistExpander(originalPlaylist.id,originalPlaylist.title);
							if (_expander != null) {
								String[] allFiles = res.getStringArray(filesResId);
								String[] allTitles = res.getStringArray(titlesResId);
								String[] allDescriptions = res.getStringArray(descriptionsResId);
								String[] allTrackTypes = res.getStringArray(trackTypesResId);
								_expander.description = originalPlaylist.description;
								_expander.image = originalPlaylist.image;
								_expander.author = originalPlaylist.author;
								_expander.category = originalPlaylist.category;
								playlist = _expander.expand(allFiles,allTitles,allDescriptions,allTrackTypes).build();
							}
						}
					}
					// A cancel during expansion takes priority over any built playlist.
					if ((_expander != null && _expander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					}
					else if (playlist != null) {
						writeStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent intent1 = new Intent();
							intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							_currentPlaylist = playlist;
							intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.sendBroadcast(intent1);
						}
						// Saving after expanding overwrites the EXPANDED status with SAVING, then
						// with SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(playlist,filename);
						}
					}
					else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				}		
				else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}

			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				writeStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever _currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(_currentPlaylist, filename);
			}
		}
	}
	
	/**
	 * Can return a playlist only when the loader neither failed nor was cancelled and the data is
	 * fresh. Every other path returns null after writing STALE, ERROR_LOADING or NOT_FOUND. A
	 * cancel without failure writes nothing and leaves LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		_loader = new Playlist.PlaylistLoader();
		if (_loader != null) {
			try {
				// now is taken before loading, so time spent in load does not add to the age.
				long now = System.currentTimeMillis();
				_loader.load(this, filename);

				if (!_loader.isCancelled() && !_loader.hasFailed()) {
					long age = now - _loader.timestamp;
					// A maxAgeMillisecs of 0 or less turns the check off. With the one-day
					// default, a timestamp 25 hours old gives an age of 90000000, above 86400000,
					// so the result is STALE; a future timestamp gives a negative age and is stale
					// too.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						writeStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = _loader.getPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
					}
				}
				else if (_loader.hasFailed()) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	

	/**
	 * A null or empty argument, or an IOException from save, falls through to ERROR_SAVING and an
	 * error broadcast; only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			writeStatus(PlaylistStatus.SAVING);
			// Replacing _loader lets onDestroy see it, and onDestroy leaves it running while the
			// status is SAVING.
			_loader = new Playlist.PlaylistLoader(playlist);
			if (_loader == null) {
				return;
			}
			else {
				try {
					_loader.save(this, filename);
					writeStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					this.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * _status keeps a copy for the broadcasts. commit writes synchronously, so getStatus sees the
	 * value once this returns.
	 */
	private void writeStatus(PlaylistStatus status) {
		_status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME,0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(P_STATUS,status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS comes from _status, so callers write the status they want reported before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, _status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(intent);
	}
	
	/**
	 * These helpers read the persisted status, which keeps its last value after the service stops
	 * until the next writeStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	@SuppressWarnings("unused")
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status =  getStatus(context);
		return status == PlaylistStatus.LOADING ||  status == PlaylistStatus.EXPANDING;
	}

	@SuppressWarnings("unused")
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status =  getStatus(context);
		return status == PlaylistStatus.SAVING ||  status == PlaylistStatus.EXPANDING;
	}

	@SuppressWarnings("unused")
	static void setCurrentPlaylist(Playlist playlist) {
		_currentPlaylist = playlist;
	}
	
	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so a save in progress can
		// complete; an active expander is cancelled either way.
		if (_status != PlaylistStatus.SAVING) {
			if (_loader != null && (_loader.isPending() || _loader.isRunning())) {
				_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (_expander != null && (_expander.isPending() || _expander.isRunning())) {
			_expander.cancel();
		}
		super.onDestroy();
	}
}
