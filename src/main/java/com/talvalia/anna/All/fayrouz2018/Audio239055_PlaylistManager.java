package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs one intent at a time on a worker thread. Status is also stored in shared
 * preferences, so other components can read it through getStatus without binding to the service.
 */
public class Audio239055_PlaylistManager extends IntentService {

	// Commands sent to the service.
	static final String ACTION_LOAD   = "com.talvalia.anna.All.fayrouz2018.Audio239055.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.talvalia.anna.All.fayrouz2018.Audio239055.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE   = "com.talvalia.anna.All.fayrouz2018.Audio239055.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.talvalia.anna.All.fayrouz2018.Audio239055.PlaylistManager.action.CANCEL";
	
	// Broadcasts sent by the service.
	static final String BROADCAST_PLAYLIST_LOADED       = "com.talvalia.anna.All.fayrouz2018.Audio239055.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED   = "com.talvalia.anna.All.fayrouz2018.Audio239055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED     = "com.talvalia.anna.All.fayrouz2018.Audio239055.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED        = "com.talvalia.anna.All.fayrouz2018.Audio239055.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR                 = "com.talvalia.anna.All.fayrouz2018.Audio239055.PlaylistManager.broadcast.ERROR";
	
	// Extras of commands and broadcasts.
	static final String EXTRA_FILENAME              = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS     = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS                = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID           = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID";

	// Extras of command ACTION_EXPAND.
	static final String EXTRA_FILES_RES_ID             = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID            = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID       = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so the playlist outlives this service instance. LOAD and EXPAND replace it, and SAVE
	 * and EXPAND read it.
	 */
	private static Playlist currentPlaylist = null;

	// Status of playlist. (Only a single playlist can be managed at once.)
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// A variable that can be read by any thread.
	private volatile boolean cancelled;

	// Handles loading, expanding and saving of current playlist.
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and cancel
	 * through these fields while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}

	/**
	 * Needed because the parameterless constructor is called by the framework.
	 * The superclass constructor takes a name for the worker thread, used only for debugging.
	 */
	public Audio239055_PlaylistManager() {
		super( "Audio239055_PlaylistManager" );
	}

	/**
	 * Loads a {@link Playlist} from a file. If the playlist exists, but is older
	 * than the provided maximum age, the old playlist isn't loaded.
	 * 
	 * @param fileName
	 * @param maxAgeMillisecs The maximum number of milliseconds since the
	 * playlist was saved within which it will be loaded. If older than this,
	 * it's too stale to load. Zero or less means no limit.
	 * @return <code>Playlist</code> object, or null if it wasn't loaded.
	 */
	private Playlist loadPlaylist( String fileName, long maxAgeMillisecs ) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		boolean doLoad = false;
		if ( playlistLoader != null ) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				long nowMillisecs = System.currentTimeMillis();
				playlistLoader.load( this, fileName );
				// A failed load writes ERROR_LOADING here. A cancelled load writes no status, and
				// the caller replaces LOADING with CANCELLED_LOADING.
				if ( playlistLoader.isCancelled() || playlistLoader.hasFailed() ) {
					// Loading was cancelled or failed.
					if ( playlistLoader.hasFailed() ) {
						writeStatus( PlaylistStatus.ERROR_LOADING );
					}
					return null;
				}
				// For example, a file saved 90 000 ms ago with a maximum age of 60 000 ms is
				// STALE. A negative age, meaning the save time is after now, also counts as STALE
				// when a limit is set.
				long ageMillisecs = nowMillisecs - playlistLoader.timestamp;
				if ( maxAgeMillisecs <= 0 ) {
					doLoad = true;
				}
				else {
					if ( ( ageMillisecs >= 0 ) && ( ageMillisecs <= maxAgeMillisecs ) ) {
						doLoad = true;
					}
				}
				if ( doLoad ) {
					playlist = playlistLoader.getPlaylist( this );
					writeStatus( PlaylistStatus.FRESH );
				}
				else {
					writeStatus( PlaylistStatus.STALE );
				}
			}
			catch ( FileNotFoundException e ) {
				writeStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e ) {
				e.printStackTrace();
				writeStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}

	/**
	 * The preferences name and the "STATUS" key must match writeStatus. valueOf throws
	 * IllegalArgumentException on names that are not constants, so renaming a PlaylistStatus
	 * constant breaks values that are already stored.
	 */
	static PlaylistStatus getStatus( ContextWrapper context ) {
		// Falls back to UNKNOWN if no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(
			"com.sample.app.All.fayrouz2018.Audio239055.PlaylistManager",
			Context.MODE_PRIVATE
		);
		if ( preferences != null ) {
			if ( preferences.contains( "STATUS" ) ) {
				String statusStr = preferences.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()
				);
				status = PlaylistStatus.valueOf( statusStr );
			}
		}

		return status;
	}
	
	/**
	 * Saves the playlist to a file and broadcasts the result.
	 * 
	 * @param playlist
	 * @param fileName
	 */
	private void savePlaylist( Playlist playlist, String fileName ) {
		// A null playlist or a null or empty file name falls through to ERROR_SAVING below.
		if ( playlist != null && fileName != null && ! "".equals( fileName )) {
			writeStatus( PlaylistStatus.SAVING );
			playlistLoader = new Playlist.PlaylistLoader( playlist );
			if ( playlistLoader == null ) {
				return;
			}
			try {
				playlistLoader.save( this, fileName );
				writeStatus( PlaylistStatus.SAVED );
				
				Intent playlistSavedBroadcast = new Intent();
				playlistSavedBroadcast.setAction( BROADCAST_PLAYLIST_SAVED );
				playlistSavedBroadcast.addCategory( Intent.CATEGORY_DEFAULT );
				playlistSavedBroadcast.putExtra( EXTRA_FILENAME, fileName );
				sendBroadcast( playlistSavedBroadcast );
				// This return skips the error path, which is reached only on invalid input or an
				// IOException.
				return;
			}
			catch ( IOException e ) {
				e.printStackTrace();
			}
		}
		writeStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( fileName, null );
	}

	/**
	 * Stores the status in memory and in the shared preferences.
	 */
	private void writeStatus( PlaylistStatus status ) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
			"com.sample.app.All.fayrouz2018.Audio239055.PlaylistManager",
			Context.MODE_PRIVATE
		);
		if ( preferences != null ) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if ( preferencesEditor != null ) {
				preferencesEditor.putString( "STATUS", status.name() );
				// commit writes synchronously, so getStatus sees the new value once this returns.
				// Blocking is acceptable on the worker thread.
				preferencesEditor.commit();
			}
		}
	}
	
	/**
	 * The status extra carries the current in-memory status, so callers write the error status
	 * before calling this.
	 */
	private void broadcastError( String fileName, String playlistId ) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction( BROADCAST_ERROR );
		errorBroadcast.addCategory( Intent.CATEGORY_DEFAULT );
		errorBroadcast.putExtra(
			EXTRA_STATUS,
			status.name()
		);
		if ( fileName != null ) {
			errorBroadcast.putExtra(
				EXTRA_FILENAME,
				fileName
			);
		}
		if ( playlistId != null ) {
			errorBroadcast.putExtra(
				EXTRA_PLAYLIST_ID,
				playlistId
			);
		}
		sendBroadcast( errorBroadcast );
	}
	
	static boolean isExpanding( ContextWrapper context ) {
		return ( getStatus( context ) == PlaylistStatus.EXPANDING );
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = getStatus( context );
		return ( status == PlaylistStatus.LOADING ) ||
			   ( status == PlaylistStatus.EXPANDING );
	}
	
	static boolean isSavingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = getStatus( context );
		return ( status == PlaylistStatus.SAVING ) ||
			   ( status == PlaylistStatus.EXPANDING );
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is left running while SAVING, so a save in progress is not cut off when the
		// service is destroyed.
		if ( ( status != PlaylistStatus.SAVING ) && ( playlistLoader != null ) &&
			( playlistLoader.isPending() || playlistLoader.isRunning() ) ) {
			// Cancel the loader if it is still at work.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( ( playlistExpander != null ) && ( playlistExpander.isPending() ||
			playlistExpander.isRunning() ) ) {
			// Cancel the expander if it is still at work.
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action ) ) {
				writeStatus( PlaylistStatus.LOADING );
				final String fileName = intent.getStringExtra(
					EXTRA_FILENAME
				);
				// The default is one day: 1000 * 60 * 60 * 24 = 86 400 000 ms, which fits in an
				// int before widening to long.
				final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					1000 * 60 * 60 * 24
				);
				if ( ( fileName == null ) || "".equals( fileName )) {
					writeStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( fileName, null );
					return;
				}
				Playlist playlist = loadPlaylist( fileName, maxAgeMillisecs );
				// Any of the three may have been set by onStartCommand, and cancellation wins over
				// a loaded result.
				if ( cancelled || ( ( playlistLoader != null ) && playlistLoader.isCancelled() ) ||
					( ( playlistExpander != null ) && playlistExpander.isCancelled() ) ) {
					writeStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( fileName, null );
				}
				else {
					if ( playlist != null ) {
						if ( playlist != null ) {
							Intent playlistLoadedBroadcast = new Intent();
							playlistLoadedBroadcast.setAction( BROADCAST_PLAYLIST_LOADED );
							playlistLoadedBroadcast.addCategory( Intent.CATEGORY_DEFAULT );
							// The loaded playlist becomes the current one.
							currentPlaylist = playlist;
							playlistLoadedBroadcast.putExtra( EXTRA_FILENAME, fileName );
							sendBroadcast( playlistLoadedBroadcast );
						}
					}
					else {
						Intent playlistNotLoadedBroadcast = new Intent();
						playlistNotLoadedBroadcast.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						playlistNotLoadedBroadcast.addCategory( Intent.CATEGORY_DEFAULT );
						playlistNotLoadedBroadcast.putExtra( EXTRA_STATUS, status.name() );
						playlistNotLoadedBroadcast.putExtra( EXTRA_FILENAME, fileName );
						sendBroadcast( playlistNotLoadedBroadcast );
					}
				}
			}
			else if ( ACTION_EXPAND.equals( action ) ) {
				writeStatus( PlaylistStatus.EXPANDING );
				// Expansion starts from the current playlist. If there is none, the result is
				// ERROR_EXPANDING with no playlist id.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				// All four resource ids must be supplied. 0 is not a valid resource id, so
				// getStringArray would throw Resources.NotFoundException.
				int audioFilesResId = 0, trackNamesResId = 0, trackDescriptionsResId = 0,
					trackTypesResId = 0;
				String fileName = null;
				boolean saveAfterExpanding = false;
				if ( playlist != null ) {
					playlistId = playlist.id;
					audioFilesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID,
						0
					);
					trackNamesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID,
						0
					);
					trackDescriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID,
						0
					);
					trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID,
						0
					);
					fileName = intent.getStringExtra( EXTRA_FILENAME );
					// A null file name passes this check, and savePlaylist then reports
					// ERROR_SAVING for it.
					if ( ! "".equals( fileName ) ) {
						saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING,
							false
						);
					}
					if ( cancelled ) {
						writeStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist.id );
						return;
					}
					else if ( playlist != null ) {
						Resources resources = getResources();
						if ( resources != null ) {
							playlistExpander = new Playlist.PlaylistExpander( playlist.id, playlist.title );
							if ( playlistExpander != null ) {
								String[] audioFiles = resources.getStringArray( audioFilesResId );
								String[] trackNames = resources.getStringArray( trackNamesResId );
								String[] trackDescriptions = resources.getStringArray( trackDescriptionsResId );
								String[] trackTypes = resources.getStringArray( trackTypesResId );
								// These fields are copied so the expanded playlist keeps the
								// current playlist's metadata.
								playlistExpander.author = playlist.author;
								playlistExpander.description = playlist.description;
								playlistExpander.category = playlist.category;
								playlistExpander.image = playlist.image;
								expandedPlaylist = playlistExpander.expand(
									audioFiles,
									trackNames,
									trackDescriptions,
									trackTypes
								).build();
							}
						}
					}
				}
				else {
					writeStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}
				// Cancellation is checked before the result, so a cancelled expansion is never
				// published.
				if ( ( playlistExpander != null ) && playlistExpander.isCancelled() ) {
					writeStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
				}
				else if ( expandedPlaylist != null ) {
					writeStatus( PlaylistStatus.EXPANDED );
					if ( expandedPlaylist != null ) {
						Intent playlistExpandedBroadcast = new Intent();
						playlistExpandedBroadcast.setAction( BROADCAST_PLAYLIST_EXPANDED );
						playlistExpandedBroadcast.addCategory( Intent.CATEGORY_DEFAULT );
						// The current playlist is replaced before the broadcast, so receivers get
						// the expanded playlist from getCurrentPlaylist.
						currentPlaylist = expandedPlaylist;
						playlistExpandedBroadcast.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
						sendBroadcast( playlistExpandedBroadcast );
					}
					// The save runs after the EXPANDED broadcast and sends its own SAVED or ERROR
					// broadcast.
					if ( saveAfterExpanding ) {
						savePlaylist( expandedPlaylist, fileName );
					}
				}
				else {
					writeStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistId );
				}
			}
			else if ( ACTION_SAVE.equals( action ) ) {
				writeStatus( PlaylistStatus.SAVING );
				final String fileName = intent.getStringExtra(
					EXTRA_FILENAME
				);
				savePlaylist( currentPlaylist, fileName );
			}
			else if ( ACTION_CANCEL.equals( action ) ) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// This runs on the main thread before the intent is queued, so it reaches work already
		// running on the worker thread. Nothing in this class resets cancelled, so later intents
		// handled by this instance also see it set.
		if ( ( intent != null ) && ACTION_CANCEL.equals( intent.getAction() ) ) {
			// Interrupt running tasks before the intent is queued.
			cancelled = true;
			if ( playlistLoader != null ) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if ( playlistExpander != null ) {
				playlistExpander.cancel();
			}
			// Stopping leads to onDestroy, which cancels any loader or expander still pending or
			// running. The CANCEL intent itself is ignored by onHandleIntent.
			stopSelf();
		}
		return super.onStartCommand( intent, flags, startId );
	}
}
