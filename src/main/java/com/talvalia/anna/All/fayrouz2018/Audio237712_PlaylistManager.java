package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading/expanding/saving playlists
 * asynchronously. 
 * <p>
 * The work is run on a separate background thread managed by the system
 * and the results are broadcast.
 */
public class Audio237712_PlaylistManager extends IntentService {

  /**
   * The action to load a playlist from persistent storage.
   * Once loaded it is announced with {@link #BROADCAST_ACTION_PLAYLIST_LOADED}.
   */
  public static final String ACTION_LOAD = "com.talvalia.anna.All.fayrouz2018.Audio237712.PlaylistManager.action.LOAD";
  
  /**
   * This action creates a new {@link Playlist} out of the current playlist,
   * whose entries are filled in from string array resources.
   */
  public static final String ACTION_EXPAND = "com.talvalia.anna.All.fayrouz2018.Audio237712.PlaylistManager.action.EXPAND";
  
  /**
   * This action saves the current playlist in a local file.
   */
  public static final String ACTION_SAVE = "com.talvalia.anna.All.fayrouz2018.Audio237712.PlaylistManager.action.SAVE";

  /**
   * Cancels any pending load, expand or save operations.
   */
  public static final String ACTION_CANCEL = "com.talvalia.anna.All.fayrouz2018.Audio237712.PlaylistManager.action.CANCEL";
  
  /**
   * Broadcasted when a playlist was successfully loaded in memory.
   */
  public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio237712.PlaylistManager.broadcast.PLAYLIST_LOADED";
  
  /**
   * Broadcasted when a playlist was not loaded for whatever reason.
   */
  public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio237712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  
  /**
   * Broadcasted when a playlist has been saved locally.
   * The file name is sent along in {@link #EXTRA_FILENAME}.
   */
  public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.talvalia.anna.All.fayrouz2018.Audio237712.PlaylistManager.broadcast.PLAYLIST_SAVED";
  
  /**
   * Broadcasted when a playlist has been expanded and was successfully
   * loaded in memory.
   */
  public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.talvalia.anna.All.fayrouz2018.Audio237712.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  
  /**
   * Broadcasted every time an error is encountered while loading,
   * expanding or saving a playlist.
   * <p>
   * The status is sent along in {@link #EXTRA_STATUS}.
   */
  public static final String BROADCAST_ACTION_ERROR = "com.talvalia.anna.All.fayrouz2018.Audio237712.PlaylistManager.broadcast.ERROR";

  public static final String EXTRA_FILENAME = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID";
  
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Only ever set to true, so every later LOAD or EXPAND handled by this instance reports a
   * cancelled status.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so it outlives the service instance. It is not volatile, though the worker thread
   * writes it and other threads read it.
   */
  private static Playlist currentPlaylist;
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist newPlaylist) {
    currentPlaylist = newPlaylist;
  }

  public Audio237712_PlaylistManager() {
    super("Audio237712_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }
  
  /**
   * CANCEL is handled here on the main thread because onHandleIntent runs queued intents one at a
   * time, so it would wait behind the job it is meant to stop. The flags set here are checked by
   * the worker afterwards.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
          expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // A save also runs through loader (see savePlaylist), so the loader is not cancelled while the
    // status is SAVING.
    if (status != PlaylistStatus.SAVING
        && loader != null && (loader.isRunning() || loader.isPending()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if (expander != null && (expander.isRunning() || expander.isPending()))
      expander.cancel();
    
    super.onDestroy();
  }
  
  /**
   * Checks the persisted {@link #readStatus(ContextWrapper)} to see if an
   * expansion run is in progress.
   * 
   * @param context
   */
  static boolean isExpanding(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Checks the persisted {@link #readStatus(ContextWrapper)} to see if a
   * loading or expansion run is in progress.
   * 
   * @param context
   */
  static boolean isLoading(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    // EXPANDING counts as loading because expansion builds a new in-memory playlist.
    return (status == PlaylistStatus.LOADING
      ||  status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    // EXPANDING counts as saving because an expansion may end with a save.
    return (status == PlaylistStatus.SAVING
      ||  status == PlaylistStatus.EXPANDING);
  }

  /**
   * Saves the given status in memory and in {@link SharedPreferences}.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    // This must be the same preferences name that readStatus uses. commit() writes synchronously,
    // so readStatus already sees the new status when the broadcast that follows is received.
    final SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio237712.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Retrieves the status last stored by {@link #setStatus(PlaylistStatus)},
   * or {@link PlaylistStatus#UNKNOWN} if none was stored.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(
      "com.talvalia.anna.All.fayrouz2018.Audio237712.PlaylistManager", MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) 
      playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

    return playlistStatus;
  }

  private void broadcastError(String filename, String id) {
    final Intent i = new Intent();
    i.setAction(BROADCAST_ACTION_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    // This sends whatever status the last setStatus stored.
    i.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      i.putExtra(EXTRA_FILENAME, filename);
    if (id != null)
      i.putExtra(EXTRA_PLAYLIST_ID, id);
    sendBroadcast(i);
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String oldFilename = intent.getStringExtra(EXTRA_FILENAME);
        // The default maximum age is 86400000 ms, which is 24 hours.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        // A null or empty file name skips loading and is reported as ERROR_LOADING.
        if (oldFilename != null && !"".equals(oldFilename)) {
          final Playlist pl = loadPlaylist(oldFilename, maxAgeMillisecs);
          // Any of these conditions is reported as CANCELLED_LOADING, even when a playlist was
          // built.
          if (cancelled 
              || (loader != null && loader.isCancelled()
              ||  (expander != null && expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(oldFilename, null);
          }
          else {
            // A null result here means NOT_FOUND, STALE or ERROR_LOADING, and loadPlaylist has
            // already stored that status.
            if (pl != null) {
              if (pl != null) {
                final Intent i = new Intent();
                i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced before the broadcast, so receivers that call
                // getCurrentPlaylist get the new one.
                currentPlaylist = pl;
                i.putExtra(EXTRA_FILENAME, oldFilename);
                sendBroadcast(i);
              }
            }
            else {
              final Intent i = new Intent();
              i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              i.putExtra(EXTRA_STATUS, status.name());
              i.putExtra(EXTRA_FILENAME, oldFilename);
              sendBroadcast (i);
            }
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(oldFilename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // The static field is read once, so a concurrent setCurrentPlaylist cannot swap the source
        // partway through.
        final Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null) {
          final String playlistId = sourcePlaylist.id;
          // A missing extra gives 0, which getStringArray rejects with
          // Resources.NotFoundException.
          final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
          boolean savePlaylist = false;
          // A null file name passes this check; savePlaylist then reports ERROR_SAVING.
          if (!"".equals(newFilename))
            savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist pl = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else if (sourcePlaylist != null) {
            final Resources res = getResources();
            if (res != null) {
              // The expander is kept in the field so CANCEL and onDestroy can cancel it while
              // expand runs.
              expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (expander != null) {
                final String[] files = res.getStringArray(resIdFiles);
                final String[] titles = res.getStringArray(resIdTitles);
                final String[] descriptions = res.getStringArray(resIdDescriptions);
                final String[] types = res.getStringArray(resIdTrackTypes);
                final Playlist.PlaylistExpander playlistExpander = expander;
                playlistExpander.title = sourcePlaylist.title;
                playlistExpander.author = sourcePlaylist.author;
                playlistExpander.description = sourcePlaylist.description;
                playlistExpander.category = sourcePlaylist.category;
                pl = playlistExpander.expand(files, titles, descriptions, types).build();
              }
            }
          }
          // Cancellation is checked after building and takes precedence over a playlist that was
          // built.
          if (expander != null 
              &&  expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } 
          else if (pl != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (pl != null) {
              final Intent i = new Intent();
              i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = pl;
              i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
              sendBroadcast(i);
            }
            // The save runs after the EXPANDED broadcast, so the status moves on to SAVING and
            // then to SAVED or ERROR_SAVING.
            if (savePlaylist)
              savePlaylist(pl, newFilename);
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
        // A null current playlist or an empty name ends in ERROR_SAVING and an error broadcast.
        savePlaylist(currentPlaylist, newFilename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand
      }
    }
  }

  /**
   * Loads the playlist persisted under the given file name.
   * 
   * @param oldFilename the name of the persisted playlist file
   * @param maxAgeMillisecs if positive, the maximum age of the persisted
   *        playlist; older ones are reported as {@link PlaylistStatus#STALE}
   * @return the loaded playlist, or null if it was not found, could not be
   *         read or is stale
   */
  private Playlist loadPlaylist(String oldFilename, 
                                long maxAgeMillisecs) {
    Playlist pl = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before load() so the time spent reading does not count toward the age.
        final long startEpochTimestamp = System.currentTimeMillis();
        loader.load(this, oldFilename);
        if (!loader.isCancelled() 
            && !loader.hasFailed()) {
          // Age is measured from the start of the load. With a maxAge of 86400000 (24 h), a file
          // modified 90000000 ms earlier is stale. A non-positive maxAge disables the check.
          final long ageMillis = startEpochTimestamp - loader.timestamp;
          // Stale playlist file
          if (maxAgeMillisecs > 0
            &&  (ageMillis < 0 // modification time lies in the future
              || ageMillis > maxAgeMillisecs))
          {
            // pl stays null, so the caller broadcasts PLAYLIST_NOT_LOADED with STALE in
            // EXTRA_STATUS.
            setStatus(PlaylistStatus.STALE);
          }
          else {
            pl = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (!loader.isCancelled())
          setStatus(PlaylistStatus.ERROR_LOADING);
      } catch (FileNotFoundException e) {
          setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return pl;
  }

  /**
   * Persists a playlist to a local file for caching.
   */
  private void savePlaylist(Playlist playlist, String newFilename) {
    if (playlist != null
        && newFilename != null
        && !"".equals(newFilename)) {
      setStatus (PlaylistStatus.SAVING);
      // This replaces the loading loader, so a later CANCEL cannot affect a previous load.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        boolean saved = false;
        try {
          loader.save(this, newFilename);
          // These are reached only if save() returns without throwing.
          saved = true;
          setStatus(PlaylistStatus.SAVED);
        }
        catch (IOException e) {
          e.printStackTrace();
        }
        if (saved) {
          final Intent i = new Intent();
          i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra(EXTRA_FILENAME, newFilename);
          sendBroadcast(i);
        }
        else {
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(newFilename, null);
        }
      }
    }
    else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(newFilename, null);
    }
  }

}
