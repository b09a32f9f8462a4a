package com.talvalia.anna.All.fayrouz2018;

import static com.talvalia.anna.All.fayrouz2018.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.talvalia.anna.All.fayrouz2018.Playlist.PlaylistExpander;
import com.talvalia.anna.All.fayrouz2018.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving
 * playlists in the background.
 */
public class Audio239040_PlaylistManager extends IntentService {
	
	/**** CONSTANTS AND ENUMS ****/
	
    // ******  IntentService ACTION type constants  ******
    // loads a playlist from the file named in EXTRA_FILENAME; if the file is
    // older than EXTRA_MAX_AGE milliseconds (one day by default) it is treated
    // as stale and not used. On success BROADCAST_PLAYLIST_LOADED is sent with
    // the filename and the playlist becomes the current playlist; otherwise
    // BROADCAST_PLAYLIST_NOT_LOADED is sent with the filename and the status.
    public static final String ACTION_LOAD = "com.talvalia.anna.All.fayrouz2018.Audio239040.PlaylistManager.action.LOAD";
    // expands the current playlist using the string array resources given in
    // EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID and
    // EXTRA_TRACK_TYPES_RES_ID. On success BROADCAST_PLAYLIST_EXPANDED is sent
    // with the playlist id and the result replaces the current playlist; if
    // EXTRA_SAVE_AFTER_EXPANDING is true, it is then saved to EXTRA_FILENAME.
    // Errors and cancellation are reported with BROADCAST_ERROR.
    public static final String ACTION_EXPAND = "com.talvalia.anna.All.fayrouz2018.Audio239040.PlaylistManager.action.EXPAND";
    // saves the current playlist to the file named in EXTRA_FILENAME; on
    // success BROADCAST_PLAYLIST_SAVED is sent with the filename, otherwise the
    // status is set to ERROR_SAVING and BROADCAST_ERROR is sent.
    public static final String ACTION_SAVE = "com.talvalia.anna.All.fayrouz2018.Audio239040.PlaylistManager.action.SAVE";
    // cancels the running load or expansion and stops the service; a save
    // in progress is not cancelled.
    public static final String ACTION_CANCEL = "com.talvalia.anna.All.fayrouz2018.Audio239040.PlaylistManager.action.CANCEL";
    
    // ******  IntentService EXTRA type constants  ******
    //   extra for the maximum age of the playlist file in milliseconds
    public static final String EXTRA_MAX_AGE = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    //   extra for the filename of the playlist
    public static final String EXTRA_FILENAME = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME";
    //   extra for the playlist's ID
    public static final String EXTRA_PLAYLIST_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID";
    //   extra for the res ID of the files array
    public static final String EXTRA_FILES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID";
    //   extra for the res ID of the titles array
    public static final String EXTRA_TITLES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID";
    //   extra for the res ID of the descriptions array
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    //   extra for the res ID of the track types array
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    //   extra for the boolean flag of whether to call savePlaylist()
    //   after the playlist has been expanded
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    //   extra for the status sent with error and not-loaded broadcasts
    public static final String EXTRA_STATUS = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS";
    
    //******  IntentService BROADCAST type constants and other broadcast identifiers
    //   a playlist has been successfully loaded
    public static final String BROADCAST_PLAYLIST_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio239040.PlaylistManager.broadcast.PLAYLIST_LOADED";
    //   a playlist could not be loaded
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio239040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    //   a playlist has been successfully saved
    public static final String BROADCAST_PLAYLIST_SAVED = "com.talvalia.anna.All.fayrouz2018.Audio239040.PlaylistManager.broadcast.PLAYLIST_SAVED";
    //   broadcast sent when attempts to save, expand, or load a playlist
    //   results in an error or is cancelled
    public static final String BROADCAST_ERROR = "com.talvalia.anna.All.fayrouz2018.Audio239040.PlaylistManager.broadcast.ERROR";
    //   broadcast sent when attempt to expand a playlist results in success;
    //   playlist id is supplied in EXTRA_PLAYLIST_ID
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.talvalia.anna.All.fayrouz2018.Audio239040.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Status is persisted in its own preferences file so other components can read it through
     * getStatus() even when the service is not running.
     */
    private static final String STATUS_PREF_FILE = "com.talvalia.anna.All.fayrouz2018.Audio239040.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";
    
    /**** FIELDS ****/   
    private static Playlist currentPlaylist = null;
    
    /**** PRIVATE FIELDS ****/
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand() runs on the main thread while onHandleIntent() runs on the
     * worker thread, and both read and write these fields.
     */
    private volatile PlaylistLoader loader = null;
    private volatile PlaylistExpander expander = null;
    private volatile boolean cancelled = false;

    /**** CONSTRUCTOR ****/
    public Audio239040_PlaylistManager() {
      super("Audio239040_PlaylistManager");
    }
    
    /**** STATIC METHODS ****/
    
    /** 
     * Can be called by other components to get the loaded/expanded playlist
     * @return The current playlist
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    /**
     * Can be called by other components to set the current playlist
     */
    static void setCurrentPlaylist(Playlist list) {
    	// Static, so the value is shared by every service instance and by other components in the
    	// same process.
    	currentPlaylist = list;
    }
    
    /**
     * This reads the persisted status, so it reports the last status written, whether or not the
     * service is still alive.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus managerStatus = getStatus(context);
    	return (managerStatus == PlaylistStatus.LOADING ||
    			managerStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus managerStatus = getStatus(context);
    	return (managerStatus == PlaylistStatus.SAVING ||
    			managerStatus == PlaylistStatus.EXPANDING);
    }
    
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(STATUS_PREF_FILE, 
				Context.MODE_PRIVATE);
		if (pref != null) {
			String val = UNKNOWN.name();
			// With no stored key the result stays UNKNOWN. valueOf() throws
			// IllegalArgumentException if the stored name matches no PlaylistStatus constant.
			if (pref.contains(STATUS_PREF)) {
				val = pref.getString(STATUS_PREF, UNKNOWN.name());
				result = PlaylistStatus.valueOf(val);
			}
		}
		return result;
    }

    /**** PRIVATE METHODS ****/   
    private void setStatus(PlaylistStatus status) {
    	// save the status to a field for fast access later
		this.status = status;
    	// also save it to a pref file so other components can get access,
    	// e.g. to see if the service is loading or doing something else
		SharedPreferences pref = getSharedPreferences(STATUS_PREF_FILE, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, status.name());
				// commit() writes synchronously, so the new status is on disk before any broadcast
				// that follows it is sent.
				editor.commit();
			}
		}
    }
    
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist result = null;
    	
    	// start a new loader
    	loader = new PlaylistLoader();
  
    	// try to load the playlist from the filename provided
    	if (loader != null) {
    		try {
    			// The time is taken before loading, so the time spent loading does not count
    			// toward the file's age.
    			long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			// make sure the loader wasn't cancelled and didn't fail
    			if (!(loader.isCancelled() || loader.hasFailed())) {
    				// confirm the date is not too old
    				long age = now - loader.timestamp;
    				// A maxAge of zero or less turns the check off. A negative age (a modification
    				// time in the future) counts as stale. For example, with maxAge 86,400,000 and
    				// a file modified 25 hours ago, age is 90,000,000, so the playlist is STALE.
    				if (maxAge > 0 && (age < 0 || age > maxAge)) {
    					setStatus(STALE);
    				}
    				else {
    					// and get the result
        				result = loader.getPlaylist(this);
        				setStatus(FRESH);
    				}
    			}
    			else if (loader.hasFailed()) {
    				setStatus(ERROR_LOADING);
    			}
    		}
    		catch (FileNotFoundException nfe) {
    			setStatus(NOT_FOUND);
    		}
    		catch (IOException ioe) {
    			ioe.printStackTrace();
    			setStatus(ERROR_LOADING);
    		}
    	}
    	
    	// The result is null when the file is stale, missing or unreadable, or when the loader was
    	// cancelled or reported an error. A reported error sets ERROR_LOADING; on cancellation no
    	// status is set here, so it stays as it was.
    	return result;
    }

    private void savePlaylist(Playlist pl, String filename) {
		boolean ok = true;
    	// A null playlist or a null or empty filename skips SAVING and goes straight to
    	// ERROR_SAVING.
    	if (pl == null || filename == null || "".equals(filename)) {
    		ok = false;
    	}
    	else {
        	setStatus(SAVING);
        	// This replaces the loader field. While status is SAVING, onDestroy() leaves this
        	// loader running.
        	loader = new PlaylistLoader(pl);
        	if (loader == null) {
        		return;
        	}
        	else {
            	try {
                	// the Playlist object is serialized into the file
                	loader.save(this, filename);
            		setStatus(SAVED);
            		Intent i = new Intent();
            		i.setAction(BROADCAST_PLAYLIST_SAVED);
            		i.addCategory(Intent.CATEGORY_DEFAULT);
            		i.putExtra(EXTRA_FILENAME, filename);
            		sendBroadcast(i);
            	} 
            	catch (IOException ioe) {
            		ok = false;
            		ioe.printStackTrace();
            	}
        	}
    	}
    	if (!ok) {
    		// set the status and broadcast the error
    		setStatus(ERROR_SAVING);
    		// broadcastError() reads the status field, so the status must be set before it is
    		// called.
    		broadcastError(filename, null);
    	}
    }
    
    /**
     * The status comes from the field at the time of the call. The filename and id are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String id) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		sendBroadcast(i);
    }

    @Override
    public void onCreate() {
      super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
          final String action = intent.getAction();
          // onStartCommand() runs on the main thread before the intent is queued, so a cancel
          // takes effect while onHandleIntent() is still busy with an earlier job.
          if (ACTION_CANCEL.equals(action)) {
        	  cancelled = true;
        	  if (loader != null) {
        		  loader.state = PlaylistLoader.LoaderState.CANCELLED;
        	  }
        	  if (expander != null) {
        		  expander.cancel();
        	  }
        	  stopSelf();
          }
        }
        // The cancel intent still reaches super and is queued. onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() { 
    	if (status != SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy(); 
    }
    
    /** The "guts" of the PlaylistManager class, this is the method called to receive
     * each intent and act on it.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		
	    	if (ACTION_LOAD.equals(action)) {
	    		// loading a new playlist
	    		// immediately make sure the status is set to LOADING
	    		setStatus(LOADING);
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// 60*60*24*1000 = 86,400,000 ms, one day. This fits in an int and is widened to
	    		// long.
	    		final int defaultTime = 60*60*24*1000;
	    		final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, defaultTime);
	    		if (filename == null || "".equals(filename)) {
	    			setStatus(ERROR_LOADING);
	    			broadcastError(filename, null);
	    		}
	    		else {
		    		// the loadPlaylist() method does almost all the work
		    		// and sets the status if no playlist is loaded
		    		Playlist pl = loadPlaylist(filename, maxAge);
		            // Cancellation is checked before the result, so a cancelled load reports
		            // CANCELLED_LOADING even if a playlist came back.
		            if (cancelled || (loader != null && loader.isCancelled())
		            		|| (expander != null && expander.isCancelled())) { 
		            	setStatus(CANCELLED_LOADING);
		            	broadcastError(filename, null);
		            }
		            else if (pl == null) {
		            	// not loaded; report the status set while loading
		            	Intent i = new Intent();
		            	i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            	i.addCategory(Intent.CATEGORY_DEFAULT);
		            	i.putExtra(EXTRA_STATUS, status.name());
		            	i.putExtra(EXTRA_FILENAME, filename);
		            	sendBroadcast(i);
		            }
		            else {
		            	// it actually got loaded, save it statically and broadcast
		            	// it has been received
		            	if (pl != null) {
		            		Intent i = new Intent();
		            		i.setAction(BROADCAST_PLAYLIST_LOADED);
		            		i.addCategory(Intent.CATEGORY_DEFAULT);
		            		// The playlist is stored before the broadcast, so receivers calling
		            		// getCurrentPlaylist() see the new one.
		            		currentPlaylist = pl;
		            		i.putExtra(EXTRA_FILENAME, filename);
		            		sendBroadcast(i);
		            	}
		            }
	    		}
	    	}
	    	
	    	else if (ACTION_EXPAND.equals(action)) {
	    		// A missing res ID extra leaves 0, which getStringArray() rejects with
	    		// Resources.NotFoundException.
	    		final int defaultResID = 0;
	    		setStatus(EXPANDING);
	    		// The static playlist is copied to a local so a setCurrentPlaylist() call during
	    		// expansion does not change the source.
	    		final Playlist oldPl = currentPlaylist;
	    		if (oldPl != null) {
	    			String id = oldPl.id;
	    			Playlist pl = null;
	    			String[] files = null;
	    			String[] titles = null;
	    			String[] descriptions = null; 
	    			String[] trackTypes = null;
	    			// get the resource IDs passed in the intent
	    			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, defaultResID);
	    			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, defaultResID);
	    			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, defaultResID);
	    			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, defaultResID);
	    			final String saveAfterFilename = intent.getStringExtra(EXTRA_FILENAME);
	    			// The save also needs the boolean flag. A null filename passes this test and
	    			// is then rejected by savePlaylist() with ERROR_SAVING.
	    			final boolean saveAfter = !"".equals(saveAfterFilename)
	    					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    			// A cancel that arrived before expansion started is reported without building
	    			// anything.
	    			if (cancelled) {
	            		setStatus(CANCELLED_EXPANDING);
	    	            broadcastError(null, oldPl.id);
	    	            return;
	    			}
	    			else {
	    				final Resources res = getResources();
	    				if (res != null) {
	    					// The expander is stored in the field before building so
	    					// onStartCommand() and onDestroy() can cancel it. It keeps the old id,
	    					// title and metadata.
	    					expander = new Playlist.PlaylistExpander(oldPl.id, oldPl.title);
	    					if (expander != null) {
	    						files = res.getStringArray(filesResId);
	    						titles = res.getStringArray(titlesResId);
	    						descriptions = res.getStringArray(descriptionsResId);
	    						trackTypes = res.getStringArray(trackTypesResId);
	    						expander.description = oldPl.description;
	    						expander.category = oldPl.category;
	    						expander.author = oldPl.author;
	    						expander.image = oldPl.image;
	    						pl = expander.expand(files, titles, descriptions, trackTypes)
	    								.build();
	    					}
	    				}
	    			}
		            // Checked before the result, so a cancelled expansion is reported as cancelled
		            // rather than as EXPANDED.
		            if (expander != null && expander.isCancelled()) { 
	            		setStatus(CANCELLED_EXPANDING);
		            	broadcastError(null, id);
		            }
		            else if (pl != null) {
		            	// expanding the playlist worked
	            		setStatus(EXPANDED);
		            	if (pl != null) {
		            		Intent i = new Intent();
		            		i.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            		i.addCategory(Intent.CATEGORY_DEFAULT);
		            		// The current playlist is replaced before the broadcast and before the
		            		// optional save.
		            		currentPlaylist = pl;
		        			i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		            		sendBroadcast(i);
		            	}	        			
	    				// The save runs after the EXPANDED broadcast, so status moves EXPANDED,
	    				// SAVING, then SAVED or ERROR_SAVING.
	    				if (saveAfter) {
	    					savePlaylist(pl, saveAfterFilename);
	    				}
		            }
		            else {
		            	// there was an error expanding the playlist
		            	setStatus(ERROR_EXPANDING);
		                broadcastError(null, id);
		            }
	    		}
	    		else {
	    			// there is no current playlist to expand
	    			setStatus(ERROR_EXPANDING);
	    			// There is no id to send because there is no current playlist.
	    			broadcastError(null, null);
	    		}
	    	}
	    	
	    	else if (ACTION_SAVE.equals(action)) {
        		// savePlaylist() sets SAVING again only when its inputs are valid. Otherwise it
        		// moves to ERROR_SAVING.
        		setStatus(SAVING);
	    		final String filename = intent.getStringExtra(Audio239040_PlaylistManager.EXTRA_FILENAME);
	    		savePlaylist(currentPlaylist, filename);
	    	}
	    	
	    	else if (ACTION_CANCEL.equals(action)) {
	    		// handled in onStartCommand()
	    	}
    	}
    }

}
