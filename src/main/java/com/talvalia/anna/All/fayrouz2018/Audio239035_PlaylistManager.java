/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, keeps
 * the result in a static current playlist and reports each outcome through broadcasts. Each step
 * records a status both in a field and in a private shared-preferences file, so other components
 * can check progress through the static is- methods without binding to the service. Loading sets
 * the current playlist only when the stored copy is readable and within the allowed age. Expanding
 * replaces it with a version built from resource arrays and may then save it. A cancel request
 * arrives on the main thread and flags whichever loader or expander is in flight.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio239035_PlaylistManager extends IntentService
{
    /**
     * Handled in onStartCommand on the calling thread instead of waiting in the queue, so it can
     * interrupt work already running in onHandleIntent.
     */
    public static final String ACTION_CANCEL = 
	"com.talvalia.anna.All.fayrouz2018.Audio239035.PlaylistManager.action.CANCEL";

    private static final String ACTION_LOAD_PLAYLIST = 
	"com.talvalia.anna.All.fayrouz2018.Audio239035.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = 
	"com.talvalia.anna.All.fayrouz2018.Audio239035.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = 
	"com.talvalia.anna.All.fayrouz2018.Audio239035.PlaylistManager.action.EXPAND";

    public static final String BROADCAST_PLAYLIST_LOADED =
		"com.talvalia.anna.All.fayrouz2018.Audio239035.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.talvalia.anna.All.fayrouz2018.Audio239035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = 
		"com.talvalia.anna.All.fayrouz2018.Audio239035.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.talvalia.anna.All.fayrouz2018.Audio239035.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = 
		"com.talvalia.anna.All.fayrouz2018.Audio239035.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = 
	"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = 
	"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
	"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
	"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
	"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = 
	"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
	"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = 
	"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = 
	"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS";

    /**
     * Key under which the status enum name is stored in the preferences file.
     */
    private static final String STATUS = "STATUS";

    // Shared preferences file that holds the current status
    private static final String PERSISTENT_PREFS = 
	"com.talvalia.anna.All.fayrouz2018.Audio239035.PlaylistManager";

    /**
     * Static, so it outlives each service instance; a later request, even on a new instance, works
     * on the playlist left by the previous one.
     */
    private static Playlist currentPlaylist;

    public Audio239035_PlaylistManager()
    {
	super("Audio239035_PlaylistManager");

	// Only the in-memory field; the persisted status keeps whatever an earlier instance wrote
	// until setStatus runs.
	status = PlaylistStatus.UNKNOWN;
    }

    // Get the current playlist
    static Playlist getCurrentPlaylist()
    {
	return currentPlaylist;
    }

    // Set the current playlist
    static void setCurrentPlaylist(Playlist playlist)
    {
	currentPlaylist = playlist;
    }

    // (Re-)load a playlist
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
	// Returns null on stale, missing, unreadable, cancelled or failed loads. A failed loader sets
	// ERROR_LOADING. A cancelled one sets no status here, so the caller's LOADING stays in place.
	Playlist playlistResult = null;

	// A fresh loader per call is kept in the field so onStartCommand and onDestroy can cancel it
	// mid-load.
	this.playlistStore = new Playlist.PlaylistLoader();

	if (this.playlistStore != null)
	{
	    try
	    {
		// Taken before loading, so age is measured from the start of the request. Example:
		// maxAgeMillis 86400000 and a stored timestamp 90000000 ms earlier give ageMillis
		// 90000000, which is over the limit, so the status is STALE and the result stays null.
		long timestamp = System.currentTimeMillis();
		this.playlistStore.load(this, filename);

		if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
		{
		    long ageMillis = timestamp - this.playlistStore.timestamp;

		    // A zero or negative maxAgeMillis turns the age check off; a negative age, meaning a
		    // stored timestamp in the future, counts as stale.
		    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
		    {
			// Stale
			setStatus(PlaylistStatus.STALE);
		    }
		    else
		    {
			playlistResult = this.playlistStore.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
		    }
		}
		else if (playlistStore.hasFailed())
		{
		    setStatus(PlaylistStatus.ERROR_LOADING);
		}
	    }
	    catch (FileNotFoundException e)
	    {
		// Caught before IOException, its superclass, so callers can tell a missing file from an
		// unreadable one.
		setStatus(PlaylistStatus.NOT_FOUND);
	    }
	    catch (IOException e)
	    {
		// There was a problem loading the playlist
		setStatus(PlaylistStatus.ERROR_LOADING);
		e.printStackTrace();
	    }
	}

	return playlistResult;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
	PlaylistStatus result = PlaylistStatus.UNKNOWN;

	SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PERSISTENT_PREFS, android.content.Context.MODE_PRIVATE);

	if (sharedPrefs != null && sharedPrefs.contains(STATUS))
	{
	    // Reads the value last written by setStatus in any instance, so it reflects the last step
	    // even after the service has stopped.
	    result = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS, 
		PlaylistStatus.UNKNOWN.name()));
	}

	return result;
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
	PlaylistStatus status = getStatus(contextWrapper);

	// EXPANDING counts as loading here and as saving in isSaving, because an expand may end with a
	// save.
	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
	PlaylistStatus status = getStatus(contextWrapper);

	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
	PlaylistStatus status = getStatus(contextWrapper);
	return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Volatile because the worker thread writes these and onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistBuilder;

    private volatile PlaylistStatus status;
    /**
     * Set only by a cancel request and never cleared, so any later request handled by this
     * instance also sees it.
     */
    private volatile boolean cancelled;

    private void setStatus(PlaylistStatus newStatus)
    {
	status = newStatus;

	SharedPreferences sharedPrefs = getSharedPreferences(PERSISTENT_PREFS, android.content.Context.MODE_PRIVATE);

	if (sharedPrefs != null)
	{
	    SharedPreferences.Editor editor = sharedPrefs.edit();

	    if (editor != null)
	    {
		editor.putString(STATUS, newStatus.name());
		// commit writes synchronously, so a receiver calling getStatus right after a broadcast
		// sees the new value.
		editor.commit();
	    }
	}
    }

    // Broadcast an error carrying the current status
    private void broadcastError(String filename, String playlistId)
    {
	Intent intent = new Intent();
	intent.setAction(BROADCAST_ERROR);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	// Callers set the status first; the broadcast carries whatever setStatus last stored.
	intent.putExtra(EXTRA_STATUS, status.name());

	if (filename != null)
	    intent.putExtra(EXTRA_FILENAME, filename);

	if (playlistId != null)
	    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

	sendBroadcast(intent);
    }

    @Override
    public void onCreate() 
    {
	super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
	if (intent != null)
	{
	    String action = intent.getAction();

	    if ((ACTION_CANCEL.equals(action)))
	    {
		// Runs while onHandleIntent may be mid-work on the worker thread; the loader is stopped
		// through its state field and the expander through cancel().
		this.cancelled = true;

		if (this.playlistStore != null)
		{
		    this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (this.playlistBuilder != null)
		{
		    this.playlistBuilder.cancel();
		}

		stopSelf();
	    }
	}

	// The cancel intent is still passed on and queued, so it later reaches the empty cancel branch
	// in onHandleIntent.
	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
	// While saving, the loader holds the playlist being written, so it is left running; an
	// expander is cancelled in every status.
	if (status != PlaylistStatus.SAVING)
	{
	    if (this.playlistStore != null)
	    {
		if (this.playlistStore.isRunning() || this.playlistStore.isPending())
		{
		    this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
	    }
	}

	if (this.playlistBuilder != null)
	{
	    if (this.playlistBuilder.isRunning() || this.playlistBuilder.isPending())
	    {
		this.playlistBuilder.cancel();	
	    }
	}

	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) 
    {
	if (intent != null)
	{
	    String action = intent.getAction();

	    if (ACTION_LOAD_PLAYLIST.equals(action))
	    {
		setStatus(PlaylistStatus.LOADING);
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// Defaults to one day when the extra is absent; loadPlaylist treats zero or less as no
		// limit.
		long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
		    86400000L); // one day

		if (filename != null && !"".equals(filename))
		{
		    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

		    // A cancelled load returns null, so this check must come before the null test below,
		    // or a cancel would be reported as not loaded. playlistBuilder may still be set from
		    // an earlier expand in this instance.
		    if (cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || 
			(this.playlistBuilder != null && this.playlistBuilder.isCancelled()))
		    {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		    }
		    else
		    {
			// SUCCESS!
			if (loadedPlaylist != null)
			{
			    if (loadedPlaylist != null)
			    {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Assigned before sending so receivers calling getCurrentPlaylist see the new
				// playlist.
				currentPlaylist = loadedPlaylist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
			    }
			}
			else
			{
			    // BROADCAST_PLAYLIST_NOT_LOADED
			    Intent broadcast = new Intent();
			    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    // Here status is STALE, NOT_FOUND or ERROR_LOADING.
			    broadcast.putExtra(EXTRA_STATUS, status.name());
			    broadcast.putExtra(EXTRA_FILENAME, filename);
			    sendBroadcast(broadcast);
			}
		    }
		}
		else
		{
		    // No playlist filename was specified
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(filename, null);
		}
	    }
	    else if (ACTION_EXPAND_PLAYLIST.equals(action))
	    {
		setStatus(PlaylistStatus.EXPANDING);
		boolean saveExpandedPlaylist = false;
		Playlist playlist = null;
		// Local copy of the static, so a setCurrentPlaylist call during expansion does not change
		// which playlist is expanded or reported.
		Playlist playlistToExpand = currentPlaylist;

		if (playlistToExpand != null)
		{
		    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    String filename = intent.getStringExtra(EXTRA_FILENAME);
		    // Save the newly expanded playlist, if these conditions apply.
		    saveExpandedPlaylist = !"".equals(filename) &&
			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		    if (cancelled)
		    {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistToExpand.id);
			return;
		    }
		    else if (playlistToExpand != null)
		    {
			Resources resources = getResources();

			// This should never really be null.
			if (resources != null)
			{
			    this.playlistBuilder = new Playlist.PlaylistExpander(playlistToExpand.id, 
				playlistToExpand.title);

			    if (this.playlistBuilder != null)
			    {
				String[] files = resources.getStringArray(filesResId);
				String[] titles = resources.getStringArray(titlesResId);
				String[] descriptions = resources.getStringArray(descriptionsResId);
				String[] trackTypes = resources.getStringArray(trackTypesResId);

				// Copy the playlist's settings to the expander
				this.playlistBuilder.image = playlistToExpand.image;
				this.playlistBuilder.author = playlistToExpand.author;
				this.playlistBuilder.description = playlistToExpand.description;
				this.playlistBuilder.category = playlistToExpand.category;

				// The four arrays are read in parallel by the expander; build() produces the new
				// playlist.
				playlist = this.playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
			    }
			}
		    }

		    // Checked before the result, so a playlist built after a cancel is discarded instead
		    // of replacing the current one.
		    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled())
		    {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistToExpand.id);
		    }
		    else if (playlist != null)
		    {
			setStatus(PlaylistStatus.EXPANDED);

			// Success
			if (playlist != null)
			{
			    Intent broadcast = new Intent();
			    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    currentPlaylist = playlist;
			    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    sendBroadcast(broadcast);
			}

			if (saveExpandedPlaylist)
			{
			    // Runs on the same worker thread after the EXPANDED broadcast, moving the status
			    // on to SAVING and then SAVED or ERROR_SAVING.
			    savePlaylist(playlist, filename);
			}
		    }
		    else 
		    {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistToExpand.id);
		    }
		}
		else
		{
		    // No playlist to expand
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		}
	    }
	    else if (ACTION_SAVE_PLAYLIST.equals(action))
	    {
		// Saves whatever currentPlaylist holds at this moment; a null playlist or an empty
		// filename ends in ERROR_SAVING.
		setStatus(PlaylistStatus.SAVING);
		String filename = intent.getStringExtra(EXTRA_FILENAME);

		savePlaylist(currentPlaylist, filename);
	    }
	    else if (ACTION_CANCEL.equals(action))
	    {
		// Cancelling is handled in onStartCommand
	    }
	}
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
	if (playlist != null && filename != null && !"".equals(filename))
	{
	    setStatus(PlaylistStatus.SAVING);

	    // Kept in the field so onDestroy can see it; onDestroy leaves it alone while the status is
	    // SAVING.
	    this.playlistStore = new Playlist.PlaylistLoader(playlist);

	    if (this.playlistStore != null)
	    {
		try 
		{
		    this.playlistStore.save(this, filename);
		    setStatus(PlaylistStatus.SAVED);

		    // Broadcast that the playlist was saved
		    Intent broadcast = new Intent();
		    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    broadcast.putExtra(EXTRA_FILENAME, filename);
		    sendBroadcast(broadcast);

		    // Skips the error tail, which every other path reaches: invalid input or an
		    // IOException from save.
		    return;
		}
		catch (IOException e)
		{
		    e.printStackTrace();
		}
	    }
	}

	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(filename, null);
    }
}
