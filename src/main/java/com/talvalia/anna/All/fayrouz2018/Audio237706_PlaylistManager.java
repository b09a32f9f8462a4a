/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file
 * and keeps it only if its timestamp is within a max age, EXPAND builds a new playlist from the
 * in-memory one plus four string-array resources, and SAVE writes the in-memory playlist to a
 * file. The in-memory playlist sits in one static field shared across service instances, while
 * setStatus mirrors each status into SharedPreferences so the static readStatus helpers can answer
 * from any ContextWrapper. Results go out as broadcasts. Cancel requests act in onStartCommand,
 * setting a volatile flag and cancelling the live loader or expander, which onHandleIntent checks
 * once its work returns.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio237706_PlaylistManager extends IntentService
{
   /** Action for loading a playlist. */
   public static final String ACTION_LOAD =
      "com.talvalia.anna.All.fayrouz2018.Audio237706.PlaylistManager.action.LOAD";
   /** Action for expanding a playlist that is loaded in memory. */
   public static final String ACTION_EXPAND =
      "com.talvalia.anna.All.fayrouz2018.Audio237706.PlaylistManager.action.EXPAND";
   /** Action for saving a playlist that is loaded in memory. */
   public static final String ACTION_SAVE =
      "com.talvalia.anna.All.fayrouz2018.Audio237706.PlaylistManager.action.SAVE";
   /** Action for cancelling an ongoing load or expansion. */
   public static final String ACTION_CANCEL =
      "com.talvalia.anna.All.fayrouz2018.Audio237706.PlaylistManager.action.CANCEL";
   /** Name of intent extra for FILENAME. */
   public static final String EXTRA_FILENAME =
      "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME";
	/** Name of intent extra for MAX_AGE_MILLISECS. Default is 24 hours (86400000 millisecs). */
	public static final String EXTRA_MAX_AGE_MILLISECS =
	  "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
   /** Name of intent extra for PLAYLIST_ID. */
   public static final String EXTRA_PLAYLIST_ID =
      "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID";
   /** Name of intent extra for FILES_RES_ID. */
   public static final String EXTRA_FILES_RES_ID =
   	"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID";
   /** Name of intent extra for TITLES_RES_ID. */
   public static final String EXTRA_TITLES_RES_ID =
      "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID";
   /** Name of intent extra for DESCRIPTIONS_RES_ID. */
   public static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   /** Name of intent extra for TRACK_TYPES_RES_ID. */
   public static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Name of boolean intent extra for saving a playlist after it is expanded. (Default is false) */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
	        "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Effective status (as opposed to state of loader or expander). */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives any one service instance and is shared with package code
	 * through getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it only on
	 * success, and SAVE and EXPAND read it as their input.
	 */
	static private Playlist currentPlaylist;

	/**
	 * Written on the worker thread by loadPlaylist and savePlaylist but read from onStartCommand
	 * and onDestroy on the main thread, hence volatile; after a save it holds the loader that did
	 * the saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by EXPAND and not cleared afterwards; the LOAD cancel check also reads it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/** Cancel flag for loading or expanding a playlist. */
	private volatile boolean cancelled;

	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Audio237706_PlaylistManager()
	{
		super("Audio237706_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

	/**
	 * Replaces the playlist that the next SAVE or EXPAND will read from currentPlaylist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	/**
	 * Save newPlaylist to persistent storage using specified filename.
	 * 
	 * @param newPlaylist
	 *           Playlist to save.
	 * @param filename
	 *           Filename to write to.
	 */
	private void savePlaylist(Playlist newPlaylist, String filename)
	{
		// A null playlist (SAVE with nothing loaded), a null filename or an empty one all end as
		// ERROR_SAVING plus an ERROR broadcast carrying whatever filename was given.
		if (newPlaylist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			// Status goes to SAVING even when this is called right after an EXPAND, so
			// isSavingOrExpanding stays true across the chained save.
			setStatus(PlaylistStatus.SAVING);
			// The save runs through a PlaylistLoader wrapping the playlist, stored in the loader
			// field where onDestroy can see it; because status is SAVING, onDestroy leaves it
			// running.
			loader = new Playlist.PlaylistLoader(newPlaylist);
			if (loader == null)
			{
				return;
			}
			else
			{
				try
				{
					// An IOException from save lands in the catch below, so SAVED and
					// PLAYLIST_SAVED only follow a save that returned normally.
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					Intent broadcastSavedIntent = new Intent();
					broadcastSavedIntent
					        .setAction("com.talvalia.anna.All.fayrouz2018.Audio237706.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastSavedIntent
					        .addCategory(android.content.Intent.CATEGORY_DEFAULT);
					broadcastSavedIntent
					        .putExtra(
					                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME",
					                filename);
					sendBroadcast(broadcastSavedIntent);
             }
				catch(IOException exio)
            {
            	// The failure is printed, not rethrown; listeners learn of it only through
            	// ERROR_SAVING in the ERROR broadcast.
            	exio.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
			}
		}
	}
	/**
	 * Writes the instance field first, then the same value by enum name to the private preferences
	 * file that readStatus reads; commit writes synchronously, so the stored value is in place
	 * before the caller's next step, such as a broadcast, runs.
	 */
	private void setStatus(PlaylistStatus newStatus)
   {
       status = newStatus;
       SharedPreferences playlistManagerPrefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio237706.PlaylistManager", MODE_PRIVATE);
       if (playlistManagerPrefs != null)
       {
      	 SharedPreferences.Editor prefsEditor = playlistManagerPrefs.edit();
      	 if (prefsEditor != null)
      	 {
      		 prefsEditor.putString("STATUS", newStatus.name());
      		 prefsEditor.commit();
      	 }
       }
   }
	/**
	 * Broadcast com.talvalia.anna.All.fayrouz2018.Audio237706.PlaylistManager.broadcast.ERROR with
	 * the current status and the FILENAME and PLAYLIST_ID extras populated if non-null.
	 * 
	 * @param filename
	 *           Filename of the playlist, or null.
	 * @param playlistID
	 *           ID of the playlist, or null.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent broadcastErrorIntent = new Intent();
		broadcastErrorIntent
		        .setAction("com.talvalia.anna.All.fayrouz2018.Audio237706.PlaylistManager.broadcast.ERROR");
		broadcastErrorIntent
		        .addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// The status extra is read from the field at send time, so each caller sets the error
		// status first; calling this before setStatus would report the previous state.
		broadcastErrorIntent
		        .putExtra(
		                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS",
		                status.name());
		if (filename != null)
		{
			broadcastErrorIntent
			        .putExtra(
			                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME",
			                filename);
		}
		if (playlistID != null)
		{
			broadcastErrorIntent
			        .putExtra(
			                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID",
			                playlistID);
		}
		sendBroadcast(broadcastErrorIntent);
	}
	/**
	 * Reads the stored status for use outside the service, defaulting to UNKNOWN when nothing has
	 * been stored; the value is whatever setStatus last committed, so it can outlive the service.
	 * valueOf throws IllegalArgumentException if the stored string is not an enum constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper)
   {
   	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
   	SharedPreferences playlistManagerPrefs = ctxWrapper.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio237706.PlaylistManager", MODE_PRIVATE);
       if (playlistManagerPrefs != null && playlistManagerPrefs.contains("STATUS"))
       {
       	playlistStatus = PlaylistStatus.valueOf(playlistManagerPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
       }
       return playlistStatus;
   }
	/**
	 * Like the two helpers below, answers from the stored status rather than the instance field,
	 * so it works without a reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper appWrapper)
   {
   	return readStatus(appWrapper) == PlaylistStatus.EXPANDING;
   }
	static boolean isLoadingOrExpanding(ContextWrapper appWrapper)
   {
   	PlaylistStatus playlistStatus = readStatus(appWrapper);
   	return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
   }
	/**
	 * True during an EXPAND and during any save, including the one chained after an expand.
	 */
	static boolean isSavingOrExpanding(ContextWrapper appWrapper)
   {
   	PlaylistStatus playlistStatus = readStatus(appWrapper);
   	return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
   }
   @Override
   public void onCreate()
   {
      super.onCreate();
   }
   @Override
   public void onDestroy()
   {
   	// A loader left over from saving is not cancelled while status is SAVING, so an interrupted
   	// save is not marked cancelled; a pending or running load or expansion is, the same way
   	// ACTION_CANCEL does it.
   	if (status != PlaylistStatus.SAVING && (loader != null) &&
   		(loader.isRunning() || loader.isPending()))
   	{
   		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
   	}
   	if ((expander != null) && (expander.isRunning() || expander.isPending()))
   	{
   		expander.cancel();
   	}
      super.onDestroy();
   }
   	/**
   	 * Handles ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE, and ACTION_CANCEL.
   	 */
   	@Override
   	protected void onHandleIntent(Intent intent)
   	{
   		if (intent != null)
   		{
   			final String action = intent.getAction();
   			if (ACTION_LOAD.equals(action))
   			{
   				// LOADING is stored before the filename is checked, so readers see the job start;
   				// a missing or empty filename then flips it straight to ERROR_LOADING.
   				setStatus(PlaylistStatus.LOADING);
   				final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final long max_age_msecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
   				if (filename == null || "".equals(filename))
   				{
   					setStatus(PlaylistStatus.ERROR_LOADING);
   					broadcastError(filename, null);
   				}
   				else
   				{
   				// loadPlaylist leaves the status as FRESH, STALE, NOT_FOUND or ERROR_LOADING. It
   				// stays LOADING when the loader was cancelled.
   				Playlist newPlaylist = loadPlaylist(filename, max_age_msecs);
   				// Checked before the null test because a cancelled load also returns null; it also
   				// catches a cancel that arrived after loading finished, in which case the loaded
   				// playlist is dropped and currentPlaylist is left as it was.
   				if (cancelled == true || (loader != null && loader.isCancelled()) || 
   					(expander != null && expander.isCancelled()))
   				{
   					setStatus(PlaylistStatus.CANCELLED_LOADING);
   					broadcastError(filename, null);
   				}
   				else if (newPlaylist != null)
   				{
   					if (newPlaylist != null)
   					{
   						Intent broadcastLoadedIntent = new Intent();
   						broadcastLoadedIntent
   						        .setAction("com.talvalia.anna.All.fayrouz2018.Audio237706.PlaylistManager.broadcast.PLAYLIST_LOADED");
   						broadcastLoadedIntent
   						        .addCategory(android.content.Intent.CATEGORY_DEFAULT);
   						// Assigned before sending, so receivers of PLAYLIST_LOADED read the new
   						// playlist through getCurrentPlaylist; status stays FRESH from
   						// loadPlaylist.
   						currentPlaylist = newPlaylist;
   						broadcastLoadedIntent
   						        .putExtra(
   						                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME",
   						                filename);
   						sendBroadcast(broadcastLoadedIntent);
   					}
   				}
   				else
   				{
   					// The STATUS extra lets receivers tell, for example, a file older than the max
   					// age (STALE) from a missing file (NOT_FOUND); unlike the ERROR broadcast this
   					// one always carries the filename.
   					Intent broadcastNotLoadedIntent = new Intent();
   					broadcastNotLoadedIntent
   					        .setAction("com.talvalia.anna.All.fayrouz2018.Audio237706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
   					broadcastNotLoadedIntent
   					        .addCategory(android.content.Intent.CATEGORY_DEFAULT);
   					broadcastNotLoadedIntent
   					        .putExtra(
   					                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS",
   					                status.name());
   					broadcastNotLoadedIntent
   					        .putExtra(
   					                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME",
   					                filename);
   					sendBroadcast(broadcastNotLoadedIntent);
   				}
   				}
   			}
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	String newPlaylistID;
               Resources res = null;
               Playlist oldPlaylist = currentPlaylist;
               // EXPAND needs a loaded playlist; with none, it ends as ERROR_EXPANDING and an
               // ERROR broadcast whose only extra is the status.
               if (oldPlaylist != null)
               {
            	   // The expanded playlist keeps the old ID, which the broadcasts in this branch
            	   // report.
            	   newPlaylistID = oldPlaylist.id;   
                  // All four resource IDs must be supplied: a missing one defaults to 0, and
                  // getStringArray throws Resources.NotFoundException for ID 0.
                  final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                  final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                  final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                  final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                  final String filename = intent.getStringExtra(EXTRA_FILENAME);
                  // A null filename passes this test, since "".equals(null) is false; with the
                  // save flag set, savePlaylist then reports ERROR_SAVING. An empty filename skips
                  // the save entirely.
                  final boolean saveAfterExpanding = (!"".equals(filename) &&
                     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
   					// A cancel that arrived before this point ends the job without reading any
   					// resources.
   					if (cancelled == true)
               	{
               		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               		broadcastError(null, oldPlaylist.id);
               		return;
               	}
    					else if (oldPlaylist != null)
          				{
                     res = getResources();
                     if (res != null)
                     {
                  	expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                  	if (expander != null)
                  	{
            				   String [] files = res.getStringArray(files_res_id);
            				   String [] titles = res.getStringArray(titles_res_id);
            				   String [] descriptions = res.getStringArray(descriptions_res_id);
            				   String [] trackTypes = res.getStringArray(track_types_res_id);
									// Only id and title go through the constructor, so the old
									// playlist's other descriptive fields are copied onto the
									// expander here, before expand and build run.
									expander.description = oldPlaylist.description;
									expander.author = oldPlaylist.author;
									expander.category = oldPlaylist.category;
									expander.image = oldPlaylist.image;
            				   playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                  	}
                     }
          				}
               	// A cancel that reached the expander during expand shows up here; whatever was
               	// built is dropped and currentPlaylist keeps the old playlist.
               	if (expander != null && expander.isCancelled())
               	{
               		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               		broadcastError(null, newPlaylistID);
               	}
               	else if((playlist != null))
            		{
            			// EXPANDED is stored and broadcast before any save, so listeners see the
            			// expansion even if the save that follows fails.
            			setStatus(PlaylistStatus.EXPANDED);
   						if (playlist != null)
      					{
      						Intent broadcastExpandedIntent = new Intent();
      						broadcastExpandedIntent
      						        .setAction("com.talvalia.anna.All.fayrouz2018.Audio237706.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      						broadcastExpandedIntent
      						        .addCategory(android.content.Intent.CATEGORY_DEFAULT);
      						currentPlaylist = playlist;
      						broadcastExpandedIntent
      						        .putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID",
      						                playlist.id);
      						sendBroadcast(broadcastExpandedIntent);
      				   }
    					   // The chained save moves status on to SAVING and then SAVED or
    					   // ERROR_SAVING, with its own broadcast.
    					   if(saveAfterExpanding)
    					   {
          					if (playlist != null)
            				{
         						savePlaylist(playlist, filename);
            				}
    					   }
            		}
            	   else
         			{
         				// Reached when no playlist was built, for example when getResources
         				// returned null.
         				setStatus(PlaylistStatus.ERROR_EXPANDING);
         				broadcastError(null, newPlaylistID);
         			}
               }
               else
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action))
            {
            	// SAVING is set here and again in savePlaylist; with no playlist loaded,
            	// savePlaylist turns it into ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist oldPlaylist = currentPlaylist;
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               savePlaylist(oldPlaylist, filename);            	
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// Cancelling is handled in onStartCommand.
            }
   		}   		
   	}

   	/**
   	 * Runs on the main thread for each startService call, before the intent is queued, so a cancel
   	 * takes effect while an earlier job is still inside onHandleIntent on the worker thread.
   	 */
   	@Override
      public int onStartCommand(Intent intent, int flags, int startId)
      {
         if (intent != null)
         {
         	final String action = intent.getAction();
         	if (ACTION_CANCEL.equals(action))
            {
         		// Read by LOAD and EXPAND once their work returns; it belongs to this instance and
         		// is not reset in this class.
         		cancelled = true;
            	if (loader != null)
            	{
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null)
            	{
            		expander.cancel();
            	}   		
      		   // stopSelf asks the system to destroy the service, which leads to onDestroy.
      		   stopSelf();
            }
         }
         // The CANCEL intent still goes to the superclass, which queues it for onHandleIntent,
         // where it does nothing.
         return super.onStartCommand(intent, flags, startId);
      }
   	/**
   	 * Load playlist from file with specified filename. The playlist is not
   	 * used when the file is older than the max age.
   	 * 
   	 * @param filename
   	 *           File to load.
   	 * @param maxAgeMillis
   	 *           Maximum age of the file in milliseconds; zero or less means no limit.
   	 * @return The playlist loaded, or null.
   	 */
   	private Playlist loadPlaylist(String filename, long maxAgeMillis)
   	{
   		Playlist playlist = null;
   		loader = new Playlist.PlaylistLoader();
   		if (loader != null)
   		{
   			try
   			{
               // Now is taken before load, so the time spent loading does not count toward the
               // file's age.
               long nowTime = System.currentTimeMillis();
   				loader.load(this, filename);
   				if (loader.isCancelled() || loader.hasFailed())
   				{
   					// Loading was cancelled or failed, so there is no playlist.
   					if (!loader.isCancelled())
   					{
   						setStatus(PlaylistStatus.ERROR_LOADING);
   					}
   				}
   				else
   				{
                  // The timestamp is only read when the loader neither failed nor was cancelled.
                  long modifyTime = loader.timestamp;
                  long ageMillis = nowTime - modifyTime;
                  // Example: now 100000000 and timestamp 20000000 give an age of 80000000, within
                  // the default 86400000, so FRESH; a timestamp after now gives a negative age,
                  // which is STALE unless the limit is zero or less.
                  if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis))
                  {
               		// The playlist is built only for a fresh file; a stale one yields null, and
               		// the caller sends PLAYLIST_NOT_LOADED.
               		playlist = loader.getPlaylist(this);
               		setStatus(PlaylistStatus.FRESH);
               	}
                  else
                  {
                  	setStatus(PlaylistStatus.STALE);
                  }
               }
   			}
   			catch (FileNotFoundException fileNotFound)
   			{
   				// FileNotFoundException is an IOException, so it must be caught first to map a
   				// missing file to NOT_FOUND rather than ERROR_LOADING.
   				setStatus(PlaylistStatus.NOT_FOUND);
   			}
   			catch (IOException ioEx)
   			{
   				ioEx.printStackTrace();
   				setStatus(PlaylistStatus.ERROR_LOADING);
   			}
   		}
   		return playlist;
   	}
}
