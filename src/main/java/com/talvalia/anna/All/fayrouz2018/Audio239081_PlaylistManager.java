package com.talvalia.anna.All.fayrouz2018;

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
 * This service performs all the I/O for playlist management to avoid blocking
 * the UI thread.
 * 
 */
public class Audio239081_PlaylistManager extends IntentService 
{
    /**
     * Last status set by this instance. broadcastError reads it, so setStatus must run before
     * broadcastError. Other components read the stored copy through getStatus instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The current playlist, shared with the activities in the same process.
    private static Playlist currentPlaylist = null;
    
    // For canceling a loading/saving operation:
    private volatile boolean cancelled = false;
    /**
     * These fields and the cancelled flag are volatile because onStartCommand and onDestroy use
     * them on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistLoader playlistStore = null;
    private volatile PlaylistExpander expander = null;

    /**
     * Constructor
     */
    public Audio239081_PlaylistManager()
    {
        // IntentService handles queued intents one at a time on one worker thread, so LOAD, EXPAND
        // and SAVE never overlap within one instance.
        super("Audio239081_PlaylistManager");
        
    } // end constructor
    
    
    /**
     * Static accessor to the current playlist data for communication between
     * activities without having to serialize the data.  Can only be used to 
     * retrieve data in the activities that live in the same process; if attempted
     * across process boundaries it simply won't work.
     * @return A reference to the current Playlist.
     */
    static Playlist getPlaylist()
    {
        // Null until a LOAD or EXPAND succeeds or setPlaylist is called.
        return currentPlaylist;
    } // end getPlaylist
    

    /**
     * Decodes the playlist data from the given file to an in-memory data
     * structure.
     * @param filename The name of the playlist file.
     * @param maxAgeMillis The maximum age in milliseconds for use to determine
     *  if the playlist is stale.
     * @return The loaded playlist, or null if it is stale, cancelled or could
     *  not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist p = null;
        
        // Initialize the loader (it is cancelled in onDestroy if still active):
        playlistStore = new PlaylistLoader();
        if (playlistStore == null)
        {
            return null;
        } // end if problem instantiating
        
        try
        { 
            // The time is taken before loading, so the load's own duration is not counted in the
            // age.
            long now = System.currentTimeMillis(); // get the current time
            
            playlistStore.load(this, filename);

            // A failed load stores ERROR_LOADING. A cancelled load leaves the status at LOADING
            // for the caller to handle.
            if (playlistStore.isCancelled() || playlistStore.hasFailed())
            {
                if (playlistStore.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } // end if failed
                return null;
            } // end if cancelled
            
            // Check if the timestamp is older than the given max age (a max
            // age of zero or less disables the check):
            long ts = playlistStore.timestamp;
            long age = now - ts;
            // A timestamp in the future counts as stale. With the one-day default of 86400000 ms,
            // a file saved 25 hours ago has an age of 90000000 ms and is STALE, so p stays null.
            if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis))
            {
                // Playlist is stale:
                setStatus(PlaylistStatus.STALE);
            }
            else
            {
                // Set the playlist data structure from the loaded data:
                p = playlistStore.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                
            } // end if nearing expiration or expired
        } // end try
        catch (FileNotFoundException ex)
        {
            // Only the status is set here. The caller sends PLAYLIST_NOT_LOADED carrying it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } // end catch
        catch (IOException ie)
        {
            ie.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        } // end catch
        
        return p;
        
    } // end loadPlaylist
    
    
    /**
     * Allows activities to see what the playlist status is.
     * @param sContext The context of the calling activity.
     * @return The PlaylistStatus indicating if the playlist is loading, saving, 
     * or done.  One can use the enum type to learn a little more about the 
     * nature of the current status.
     */
    static PlaylistStatus getStatus(ContextWrapper sContext)
    {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // The preference file name and the "STATUS" key must match those in setStatus.
        SharedPreferences settings = sContext.getSharedPreferences(
            "com.example.player.All.fayrouz2018.Audio239081.PlaylistManager",
            Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException if the stored string is not a current
            // constant name, for example after a constant is renamed.
            status = PlaylistStatus.valueOf( 
                settings.getString(
                    "STATUS", 
                    PlaylistStatus.UNKNOWN.name() 
                )
            );
        } // end if data exists
        
        return status;
        
    } // end getStatus
    
    
    /**
     * Allows an Activity to set a reference to a playlist for state persistence.
     * @param playlist A reference to a playlist to be saved.
     */
    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
        
    } // end setPlaylist
    
    
    /**
     * Writes the playlist to the local file system.
     * @param playlist The playlist object to serialize.
     * @param filename The name of the file to write.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Invalid input fails before the status becomes SAVING, so it goes straight to
        // ERROR_SAVING.
        if (   playlist == null 
            || filename == null 
            || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } // end if no filename
        
        setStatus(PlaylistStatus.SAVING);
        
        // Initialize the loader (it is cancelled in onDestroy if still active):
        playlistStore = new PlaylistLoader(playlist);
        if (playlistStore == null)
        {
            return;
        } // end if problem instantiating 
        
        try
        {
            // The write runs synchronously on the worker thread.
            playlistStore.save(this, filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } // end catch
        
        // SAVED is stored before the broadcast, so a receiver that calls getStatus sees it.
        setStatus(PlaylistStatus.SAVED);

        // Send a broadcast that the file has been saved to local storage:
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio239081.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);

    } // end savePlaylist

    
    /**
     * Updates the class data member and saves the status string to the 
     * SharedPreferences table.
     * @param newStatus The new PlaylistStatus to set.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        
        // Also save the status data to the private preferences table in case the 
        // user requests it at a later time:
        SharedPreferences settings = getSharedPreferences(
            "com.example.player.All.fayrouz2018.Audio239081.PlaylistManager",
            Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a later getStatus from any component sees the
                // value. Blocking is acceptable because this runs on the worker thread.
                editor.commit();
            } // end if editor not null
        } // end if settings not null
        
    } // end setStatus

    
    /**
     * Broadcasts an error for the current status.
     * @param filename (Optional) The name of the file being saved or loaded.
     * @param playlistId (Optional) The playlist ID of the currently active 
     * playlist.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastActionIntent = new Intent();
        broadcastActionIntent.setAction(
        		"com.talvalia.anna.All.fayrouz2018.Audio239081.PlaylistManager.broadcast.ERROR");
        broadcastActionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever setStatus stored last.
        broadcastActionIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcastActionIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
        	broadcastActionIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        } // end if
        sendBroadcast(broadcastActionIntent);
        
    } // end broadcastError
    
    
    /**
     * Allows an Activity to see if the playlist is being expanded.
     * @param sContext The context of the calling activity.
     * @return true if the playlist is currently being expanded or false 
     * otherwise.
     */
    static boolean isExpanding(ContextWrapper sContext)
    {
        // EXPANDING also counts as loading and as saving in the checks below.
        return getStatus(sContext) == PlaylistStatus.EXPANDING;
        
    } // end isExpanding

    
    /**
     * Allows an Activity to see if the playlist is loading.
     * @param sContext The context of the calling activity or service (required
     * in order to retrieve the shared preferences data).
     * @return true if the playlist is expanding or loading, false otherwise.
     */
    static boolean isLoading(ContextWrapper sContext)
    {
        PlaylistStatus status = Audio239081_PlaylistManager.getStatus(sContext);
        
        return (   status == PlaylistStatus.LOADING 
                || status == PlaylistStatus.EXPANDING);
        
    } // end isLoading

    
    /**
     * Allows an Activity to see if the playlist is saving.
     * @param sContext The context of the calling activity.
     * @return true if the playlist is expanding or saving, false otherwise.
     */
    static boolean isSaving(ContextWrapper sContext)
    {
        PlaylistStatus status = Audio239081_PlaylistManager.getStatus(sContext);
        
        return (   status == PlaylistStatus.SAVING 
                || status == PlaylistStatus.EXPANDING);
        
    } // end isSaving

    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
    } // end onCreate
    
    
    @Override
    public void onDestroy()
    {
        // If there is a loader instance and it is active, make sure to cancel
        // it:
        if (   status != PlaylistStatus.SAVING 
            && playlistStore != null 
            && (playlistStore.isRunning() || playlistStore.isPending()))
        {
            // A save in progress is left alone so the file write can finish.
            playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
        } // end if cancelling a load operation

        if (   expander != null 
            && (expander.isRunning() || expander.isPending())
           )
        {
        	expander.cancel();
        } // end if

        super.onDestroy();
        
    } // end onDestroy

    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        } // end if no intent

        String action = intent.getAction();
        if ("com.talvalia.anna.All.fayrouz2018.Audio239081.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is set before the filename is checked, so an empty name goes from LOADING to
            // ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
            // Pass zero or less to skip the staleness check.
            long maxAgeMillis = intent.getLongExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
                86400000L); // one day by default
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } // end if no filename
            Playlist p = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked first because a cancelled load also returns null. This
            // separates cancellation from not found, stale or failed.
            if (   cancelled 
                || (playlistStore != null && playlistStore.isCancelled())
                || (expander != null && expander.isCancelled())
               )
            {
                // Canceled!
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (p == null)
            {
                // Not loaded / error:
                Intent broadcastActionIntent = new Intent();
                broadcastActionIntent.setAction(
                    "com.talvalia.anna.All.fayrouz2018.Audio239081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastActionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Here the status is NOT_FOUND, STALE or ERROR_LOADING.
                broadcastActionIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());
                broadcastActionIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastActionIntent);                          
            }
            else
            {
                // Got it:
                if (p != null)
                {
                    Intent broadcastActionIntent = new Intent();
                    broadcastActionIntent.setAction(
                            "com.talvalia.anna.All.fayrouz2018.Audio239081.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastActionIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // NOTE: It is very important that we set the class data member to
                    // the loaded playlist, otherwise the activity will not be able to
                    // retrieve it after being created!
                    currentPlaylist = p;
                    broadcastActionIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastActionIntent);
                } // end if p is not null
            } // end if cancelled or not
        } // end if ACTION_LOAD
        else if ("com.talvalia.anna.All.fayrouz2018.Audio239081.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // A snapshot of the shared playlist. Without an earlier load or setPlaylist, EXPAND
            // ends in ERROR_EXPANDING with no playlist ID.
            Playlist originalPlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;
            if (originalPlaylist != null)
            {
            	String originalPlaylistId = originalPlaylist.id;
	            // The default 0 is not a valid resource ID, and getStringArray throws
	            // Resources.NotFoundException for it, so callers must supply all four IDs.
	            int filesResId = intent.getIntExtra(
	                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", 0
	            );
	            
	            int titlesResId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", 0);
	            int descriptionsResId = intent.getIntExtra(
	                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0
	            );
	            int trackTypesResId = intent.getIntExtra(
	                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0
	            );
	            
	            String saveFilename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
	            // A null filename passes this test. savePlaylist then reports ERROR_SAVING.
	            boolean shouldSave = !"".equals(saveFilename);
	            
	            if (intent.getBooleanExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) == false)
	            {
	                // Explicitly don't save:
	                shouldSave = false;
	            } // end if shouldn't save
	            
	            // A cancel that arrived before expansion starts skips it entirely.
	            if (cancelled)
	            {
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, originalPlaylist.id);
	                return;
	            }
	            else if (originalPlaylist != null)
	            {
		            Resources resources = getResources();
		            if (resources == null)
		            {
		                // TODO: give an error.
		    
		            } // end if resources is null
		            else
		            {
		            	// Intantiate the expander:
		            	expander = new PlaylistExpander(
		                    originalPlaylist.id, originalPlaylist.title
		                );
		            	if (expander != null)
		            	{
		            		// Load the resources:
				            String[] files = resources.getStringArray(filesResId);
				            String[] titles = resources.getStringArray(titlesResId);
				            String[] descriptions = resources.getStringArray(descriptionsResId);
				            String[] trackTypes = resources.getStringArray(trackTypesResId);
				            expander.description = originalPlaylist.description;
				            expander.author = originalPlaylist.author;
				            expander.category = originalPlaylist.category;
				            expander.image = originalPlaylist.image;
				            
				            // Expand the playlist:
				            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		            	} // end if expander is not null
		            } // end if resources is not null
	            } // end if originalPlaylist is not null
	            
	            // Cancellation is checked before the result, so a cancelled expansion is never
	            // reported as expanded.
	            if (   expander != null 
		            && expander.isCancelled()
		           )
		        {
		            // Canceled!
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, originalPlaylistId);
		        }        
	            else if (expandedPlaylist != null)
	            {
	                // Expanded successfully:
	                setStatus(PlaylistStatus.EXPANDED);

	                // Send an intent broadcast of the action:
	                if (expandedPlaylist != null)
	                {
	                    Intent broadcastActionIntent = new Intent();
	                    broadcastActionIntent.setAction(
	                            "com.talvalia.anna.All.fayrouz2018.Audio239081.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                    broadcastActionIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    
	                    // NOTE: It is very important that we set the class data member to
	                    // the newly generated playlist.  Otherwise the activity will not 
	                    // be able to retrieve the playlist data after being created!
	                    currentPlaylist = expandedPlaylist;
	                    broadcastActionIntent.putExtra(
	                    		"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID",
	                    		expandedPlaylist.id
	                    );
	                    sendBroadcast(broadcastActionIntent);
	                } // end if expandedPlaylist is not null
	                
	                // The save comes after the EXPANDED broadcast. The final stored status becomes
	                // SAVED or ERROR_SAVING, replacing EXPANDED.
	                if (shouldSave)
	                {
	                    // Save the new playlist:
	                    savePlaylist(expandedPlaylist, saveFilename);
	                } // end if should save
	            }
	            else
	            {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, originalPlaylistId);
	            } // end if cancelled, expanded or failed
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } // end if originalPlaylist is not null
        } // end if ACTION_EXPAND
        else if ("com.talvalia.anna.All.fayrouz2018.Audio239081.PlaylistManager.action.SAVE".equals(action))
        {
            // With no current playlist, savePlaylist turns this into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(
            	currentPlaylist, intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME")
            );
        } // end if ACTION_SAVE
        else if ("com.talvalia.anna.All.fayrouz2018.Audio239081.PlaylistManager.action.CANCEL".equals(action))
        {
            // Do nothing, we handle the cancel notice in onStartCommand()
        } // end if ACTION_CANCEL
        
    } // end onHandleIntent
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so cancellation reaches the
        // running job at once instead of waiting behind it.
        if (   intent != null 
            && "com.talvalia.anna.All.fayrouz2018.Audio239081.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // We should cancel any activity occurring here, but NOT from
            // onHandleIntent, otherwise it can't finish!
            cancelled = true;
            // The cancelled flag is never cleared, so it holds for the rest of this instance's
            // life.
            if (playlistStore != null)
            {
                playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
            } // end if playlistStore is not null
            if (expander != null)
            {
            	expander.cancel();
            } // end if expander is not null
        	// When IntentService is destroyed, intents still queued behind the current one are not
        	// handled.
        	stopSelf();
        } // end if cancelled

        // CANCEL is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
        
    } // end onStartCommand
    
    
} // end class Audio239081_PlaylistManager
