/*
 * Runs playlist LOAD, EXPAND and SAVE requests, chosen by the intent action, on the IntentService
 * worker thread, and reports each outcome as a broadcast. A single static playlist links the
 * actions: LOAD and EXPAND replace it on success, while EXPAND and SAVE read it, so one of them or
 * setCurrentPlaylist must have set it first. Each step records a PlaylistStatus both in a field
 * and in private SharedPreferences, which the static getStatus helpers read from any
 * ContextWrapper. CANCEL is acted on in onStartCommand on the main thread, which marks the loader
 * and expander cancelled while a request may still be running, and onHandleIntent checks those
 * marks once the work returns.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio238607_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives each service instance and is still what getCurrentPlaylist returns
   * after the service stops.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Both task fields are volatile so that the main thread, in onStartCommand and onDestroy, sees
   * the objects the worker thread last stored.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader storage;
  /**
   * Set only by CANCEL in onStartCommand and never cleared, so after it is set every later LOAD in
   * this instance ends as CANCELLED_LOADING, and so does every EXPAND that has a current playlist.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last setStatus value; broadcastError sends it as the STATUS extra, and
   * onDestroy checks it for SAVING.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio238607_PlaylistManager()
  {
    super("Audio238607_PlaylistManager");
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Reads what setStatus persisted, so other components can follow progress without binding, and
   * returns UNKNOWN when nothing is stored yet. The stored text is a constant's name written by
   * setStatus, and valueOf maps it back.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio238607.PlaylistManager", 0);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
      return true;
    }
    return false;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    if ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    if ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Returns the playlist only when it loaded and is fresh, otherwise null. Status is then STALE,
   * NOT_FOUND or ERROR_LOADING, or stays LOADING when the loader was cancelled. A loader that
   * failed without throwing gives ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long expiration)
  {
    Playlist playlist = null;
    this.storage = new Playlist.PlaylistLoader();
    if (this.storage != null) {
      try
      {
        // The time is taken before load runs, so age is measured from the start of the load, not
        // from its end.
        long now = System.currentTimeMillis();
        this.storage.load(this, filename);
        if ((!this.storage.isCancelled()) && (!this.storage.hasFailed()))
        {
          // Example: with the default limit of 86400000 ms, a timestamp 90000000 ms before now
          // gives an age of 90000000, which is over the limit, so the result is STALE and no
          // playlist is returned.
          long age = now - this.storage.timestamp;
          // with a positive limit, a playlist saved too long ago (or in the future) is stale
          if ((expiration > 0L) && ((age < 0L) || (age > expiration))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = this.storage.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (this.storage.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException fileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Writes through a new PlaylistLoader and broadcasts PLAYLIST_SAVED with the filename. A null
   * playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and an
   * ERROR broadcast that carries the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.storage = new Playlist.PlaylistLoader(playlist);
      if (this.storage == null) {
        return;
      }
      try
      {
        this.storage.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.talvalia.anna.All.fayrouz2018.Audio238607.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    // Only a successful save returns early; every other path ends here.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * The field is set first because broadcastError reads it. commit() writes synchronously, so
   * getStatus in another component sees the new value once this returns.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio238607.PlaylistManager", 0);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", playlistStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Sends the current status field, so callers must call setStatus before this. The filename and
   * playlistId extras are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.talvalia.anna.All.fayrouz2018.Audio238607.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(intent);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // While the status is SAVING the loader is left alone, so an unfinished save is not marked
    // cancelled. A pending or running load is marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.storage != null) && ((this.storage.isPending()) || (this.storage.isRunning()))) {
      this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // IntentService calls this on its worker thread for one intent at a time, in arrival order.
    // Each action first persists its in-progress status.
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.talvalia.anna.All.fayrouz2018.Audio238607.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
        // Without the extra, the limit is 86400000 ms, which is 24 hours.
        long maxAge = intent.getLongExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Checked after the load returns, because a CANCEL arrives on the main thread while the
          // load runs. Cancellation wins even when a playlist was loaded.
          if ((this.cancelled) || ((this.storage != null) && (this.storage.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            Intent loadedIntent;
            if (playlist != null)
            {
              loadedIntent = new Intent();
              loadedIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio238607.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory("android.intent.category.DEFAULT");
              // Stored before the broadcast so receivers calling getCurrentPlaylist get the new
              // playlist. The status is already FRESH, set in loadPlaylist.
              currentPlaylist = playlist;
              loadedIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(loadedIntent);
            }
          }
          else
          {
            // The STATUS extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio238607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(notLoadedIntent);
          }
        }
        else
        {
          // A null or empty filename skips loading entirely.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.talvalia.anna.All.fayrouz2018.Audio238607.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // With no current playlist, the request ends as ERROR_EXPANDING with neither id nor
        // filename in the broadcast.
        Playlist source = currentPlaylist;
        if (source != null)
        {
          String playlistId = source.id;
          // Each id must name a string array resource; getStringArray throws
          // Resources.NotFoundException otherwise, including for the default 0.
          int filesResId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding;
          // True only when the flag is set and the filename is not "". A null filename with the
          // flag set still gives true, and savePlaylist then reports ERROR_SAVING.
          if (("".equals(filename)) || (!intent.getBooleanExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = false;
          } else {
            saveAfterExpanding = true;
          }
          Playlist expanded = null;
          // A CANCEL that arrives before expanding skips the resource reads; the broadcast carries
          // the source id.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          }
          else if (source != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander gets the source's id and title here, and its description, author,
              // category and image below. Then expand receives the four arrays, and build produces
              // the new playlist.
              this.expander = new Playlist.PlaylistExpander(source.id, source.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = this.expander;
                playlistExpander.description = source.description;
                playlistExpander.author = source.author;
                playlistExpander.category = source.category;
                playlistExpander.image = source.image;
                expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Checked after expand returns, since a CANCEL during the expand comes in through
          // onStartCommand.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (expanded != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.talvalia.anna.All.fayrouz2018.Audio238607.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              // Replaced before the broadcast so receivers read the expanded playlist through
              // getCurrentPlaylist.
              currentPlaylist = expanded;
              expandedIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              sendBroadcast(expandedIntent);
            }
            // Saving follows the EXPANDED broadcast, so the status moves on to SAVING and then to
            // SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expanded, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (!"com.talvalia.anna.All.fayrouz2018.Audio238607.PlaylistManager.action.SAVE".equals(action))
      {
        // cancelling is handled in onStartCommand
        "com.talvalia.anna.All.fayrouz2018.Audio238607.PlaylistManager.action.CANCEL".equals(action);
      }
      else
      {
        // SAVING is set here and set again inside savePlaylist when the inputs are valid. If the
        // current playlist is null, the result is ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
      }
    }
  }
  
  /**
   * Runs on the main thread as each intent arrives, before IntentService queues it, so CANCEL
   * takes effect while another request is still running on the worker. stopSelf ends the service,
   * and onDestroy then checks both tasks again.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.talvalia.anna.All.fayrouz2018.Audio238607.PlaylistManager.action.CANCEL".equals(action))
      {
        this.cancelled = true;
        if (this.storage != null) {
          this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
