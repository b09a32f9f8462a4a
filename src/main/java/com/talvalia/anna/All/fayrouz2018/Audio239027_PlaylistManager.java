/*
 * Runs playlist work (load, expand, save and cancel) as queued intents on the IntentService worker
 * thread, and reports each outcome as a broadcast in the default category. A static current
 * playlist is shared between operations: a successful load or expand stores it, expand reads it as
 * its source, and save writes it to a file. Each status change is written to private shared
 * preferences, so other components can query progress through the static getStatus helpers without
 * binding to the service. Cancel requests are caught in onStartCommand on the main thread, which
 * sets flags and marks the active loader or expander that the worker checks after each step.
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

public class Audio239027_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance and is what the static getPlaylist returns
	 * to other classes.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the last persisted status; broadcastError and the not-loaded broadcast
	 * read it, so setStatus must run before they are called.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent and read by the worker; once true it stays true
	 * for this instance.
	 */
	volatile private boolean cancelled;
    /**
     * Replaced for each load or save, and kept in a field so onStartCommand and onDestroy can mark
     * it cancelled while the worker is inside it.
     */
    volatile private Playlist.PlaylistLoader loader;
    volatile private Playlist.PlaylistExpander expander;
    
    static Playlist getPlaylist() {
    	return (Playlist) currentPlaylist;
    }
    
    static void setPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    // Access the persisted playlist status from a ContextWrapper
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	// Falls back to UNKNOWN when preferences are missing or no status was ever written;
    	// valueOf throws if the stored name is not a PlaylistStatus constant.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(
    			"com.talvalia.anna.All.fayrouz2018.Audio239027.PlaylistManager", Context.MODE_PRIVATE);
    	if ((prefs != null) && prefs.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
        			PlaylistStatus.UNKNOWN.name()));	
    	}
    	return status;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
	// Persist the playlist status to the shared preferences
    private void setStatus(PlaylistStatus newStatus) {
    	// The field is updated first, so broadcasts still carry the new status even when
    	// preferences cannot be written.
    	status = newStatus;
    	SharedPreferences prefs = getSharedPreferences(
    			"com.talvalia.anna.All.fayrouz2018.Audio239027.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
    		SharedPreferences.Editor edit = prefs.edit();
    		if (edit != null)
    		{
        		edit.putString("STATUS", newStatus.name());
        		// commit writes synchronously, so a getStatus call that runs after setStatus
        		// returns reads the new value.
        		edit.commit();	
    		}
    	}
    }
	

    public Audio239027_PlaylistManager() {
        super("Audio239027_PlaylistManager");
    }

    // Cancel loading or expanding a playlist
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while onHandleIntent is still busy with earlier work; the cancel intent itself is
		// still passed to super and later ignored by onHandleIntent.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
    
    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	// Stop an active loader (unless saving) and an active expander
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null) {
        		if (loader.isPending() || loader.isRunning()) {
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        	}
    	}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
    			expander.cancel();
			}
    	}
    	super.onDestroy();
    }
    
     static private final String EXTRA_BASE = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra";
     static final String ACTION_BASE = "com.talvalia.anna.All.fayrouz2018.Audio239027.PlaylistManager.action";

     static public final String EXTRA_FILENAME = EXTRA_BASE + ".FILENAME";
     static public final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".MAX_AGE_MILLISECS";
     static public final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".FILES_RES_ID";
     static public final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".TITLES_RES_ID";
     static public final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".DESCRIPTIONS_RES_ID";
     static public final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".TRACK_TYPES_RES_ID";
     static public final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".SAVE_AFTER_EXPANDING";
     static public final String EXTRA_STATUS = EXTRA_BASE + ".STATUS";
     static public final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".PLAYLIST_ID";
    
    static final String ACTION_LOAD = ACTION_BASE + ".LOAD";
    static final String ACTION_EXPAND = ACTION_BASE + ".EXPAND";
    static final String ACTION_SAVE = ACTION_BASE + ".SAVE";
    static final String ACTION_CANCEL = ACTION_BASE + ".CANCEL";
    
    static final String BROADCAST_BASE = "com.talvalia.anna.All.fayrouz2018.Audio239027.PlaylistManager.broadcast";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + ".PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";
    


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 86400000 ms, which is 24 hours.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancel signals wins over the load result, and a playlist
					// that did load is discarded.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
	            	}
					else {
						// Broadcast that playlist was loaded or broadcast that it was not loaded
						if (playlist != null) {
							if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast is sent, so a
                                // receiver that calls getPlaylist sees the new one.
                                setPlaylist(playlist);
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
							}
						}
						else {
                            Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// This is the status left by loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
					        broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				}
				else {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
		        }
			}
	        else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// Current playlist, which will be expanded and which provides
	        	//  the id and creation time of the expanded playlist
	        	Playlist playlistToExpand = getPlaylist();
	        	if (playlistToExpand != null) {
	        		// The source id is sent with every error broadcast for this expansion.
	        		String playlistId = playlistToExpand.id;
	        		// Each resource id defaults to 0, and getStringArray throws for an id that
	        		// does not exist, so callers must supply all four arrays.
	        		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
	        		// A null filename gives "".equals(null) false, so doSave can still be true;
	        		// savePlaylist then rejects the null name and reports ERROR_SAVING.
	        		boolean doSave = (!"".equals(expandedPlaylistFilename) &&
	        					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
		        	// A cancel that arrived before expansion started ends here with no expander
		        	// created.
		        	if (cancelled) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
		            }
					else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id,
									playlistToExpand.title);
							if (expander != null) {	
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the source's id, title, description,
								// image, author and category. Only the items come from the resource
								// arrays.
								expander.description = playlistToExpand.description;
								expander.image = playlistToExpand.image;
								expander.author = playlistToExpand.author;
								expander.category = playlistToExpand.category;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
		        	// Cancellation during expand is checked before the null result, so a cancelled
		        	// expansion reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
		        	if ((expander != null) && expander.isCancelled()) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
		        	}
		        	else if (expandedPlaylist == null) {
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);

						// Broadcast that playlist was expanded
						if (expandedPlaylist != null) {
	                        Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setPlaylist(expandedPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                        sendBroadcast(broadcast);
						}
						
						// The save runs after the expanded broadcast, so the status moves
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (doSave) {
							savePlaylist(expandedPlaylist, expandedPlaylistFilename);
						}
					}
	        	}
	        	else {
	        		// With no current playlist there is no id to report, so both extras are left
	        		// out.
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or filename ends in ERROR_SAVING inside savePlaylist.
				savePlaylist(getPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling handled by onStartCommand()
			}
		}
	}
	
	// Load a playlist from disk, ensuring it isn't too old
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
  			try {
				// The time is taken before load, so the age is measured from when loading began.
				long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader leaves the status at LOADING and returns null. A failed one sets
				// ERROR_LOADING and returns null.
				if (loader.isCancelled() || loader.hasFailed()) {
					// The loader was cancelled or failed.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
        		}
				else {
					// Check that the playlist isn't too old or from the future (=> re-use only recent playlist!)
					long playlistAgeMillis = loadTime - loader.timestamp;
					// A maxAgeMillis of zero or less turns the check off; with 86400000 a file
					// saved two hours earlier has age 7200000 and is fresh, and a timestamp later
					// than loadTime gives a negative age and STALE.
					if ((maxAgeMillis > 0) && ((playlistAgeMillis < 0) || (playlistAgeMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// The playlist is built only on the fresh path, so every other outcome
						// returns null with the status saying why.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
  			catch (FileNotFoundException exception) {
  				setStatus(PlaylistStatus.NOT_FOUND);
        	}
  			catch (IOException exception) {
				exception.printStackTrace();
 	        	setStatus(PlaylistStatus.ERROR_LOADING);
 	        }
        }
  		
  		return playlist;
    }
    
    // Save a playlist to disk
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean saved = false;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
			
			// The loader field now holds a saving loader; onDestroy leaves it alone while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
	                Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
        		}
          		catch (IOException exception) {
					exception.printStackTrace();
          		}
	        }
		}
		
		// Invalid arguments and IOException both end here, so exactly one ERROR_SAVING broadcast
		// is sent for any failed save.
		if (!saved) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
        }
    }
    
    // Broadcast an error
	private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra comes from the field, which is why every caller sets the failure status
		// first.
		broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
	}
    
}
