/*
 * Runs load, expand and save requests for a playlist on the IntentService worker thread and
 * reports each outcome with a broadcast. Progress is kept in the volatile status field and also
 * written to private SharedPreferences under the key "STATUS", so the static helpers can report it
 * to callers that hold no service instance. The loaded or expanded playlist is kept in a static
 * field, so an expand or save handled later works on whatever the last successful load or expand
 * produced. Cancel intents are handled in onStartCommand on the main thread, while onHandleIntent
 * checks the resulting flags after the long load or expand step returns.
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

public class Audio237725_PlaylistManager extends IntentService
{
  /**
   * Names the preferences file that setStatus writes and readStatus reads.
   */
  public static final String SHARED_PREFERENCES_NAME =
    "com.talvalia.anna.All.fayrouz2018.Audio237725.PlaylistManager";

  private static final String MANAGER_PACKAGE_NAME =
    "com.talvalia.anna.All.fayrouz2018.Audio237725.PlaylistManager";

  public static final String ACTION_BASE = MANAGER_PACKAGE_NAME + ".action.";
  public static final String BROADCAST_BASE = MANAGER_PACKAGE_NAME + ".broadcast.";
  public static final String EXTRA_BASE = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.";

  // actions that can be sent in an intent to this service
  public static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
  public static final String ACTION_LOAD = ACTION_BASE + "LOAD";
  public static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
  public static final String ACTION_SAVE = ACTION_BASE + "SAVE";

  // broadcasts that will be sent back using an intent
  public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

  // extras used in intents
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
  public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
  public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
  public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

  // current playlist; is null if there is no playlist loaded or expanded
  private static Playlist currentPlaylist;

  // status of the current playlist
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // loads and saves playlists
  private volatile Playlist.PlaylistLoader storage;

  // expands the current playlist
  private volatile Playlist.PlaylistExpander expander;

  // will be set to true if service is cancelled
  private volatile boolean cancelled;

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Reads the persisted status, not the instance field, and returns UNKNOWN when the key is
   * absent; the stored string goes through valueOf, so it must be a constant name as written by
   * setStatus.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
      context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * These helpers each read the persisted status once, so they reflect the last setStatus call
   * made by any instance of the service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  public Audio237725_PlaylistManager()
  {
    // The string given to the IntentService constructor names its worker thread.
    super("Audio237725_PlaylistManager");
  }

  public void onCreate()
  {
    super.onCreate();
  }

  /**
   * Runs on the main thread as each intent arrives, so a cancel can reach the loader and expander
   * while the worker thread is still busy with an earlier load or expand.
   */
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (storage != null) {
          storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent is still passed on and queued, but onHandleIntent has no branch for it, so
    // it does nothing there.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60L * 1000L);
        Playlist playlist = null;
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked only after loadPlaylist returns, from any of three sources:
          // the flag, the loader's state, or an expander left from an earlier expand.
          if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            // No playlist here means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, or left
            // the status at LOADING; that status goes out in EXTRA_STATUS so receivers can tell
            // why.
            if (playlist == null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra(EXTRA_STATUS, status.name());
              broadcast.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcast);
            } else {
              if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // loadPlaylist has already set FRESH; the loaded playlist becomes the one that
                // later expand and save requests use.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
              }
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Copies the static field once so that every later step in this branch works on the same
        // playlist.
        Playlist currPlaylist = currentPlaylist;
        if (currPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          final String playlistId = currPlaylist.id;
          // All four resource ids must be supplied, because the default 0 is not a valid resource
          // id and getStringArray throws Resources.NotFoundException for it.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, so with the flag set savePlaylist still runs,
          // rejects the name and broadcasts ERROR_SAVING.
          final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist playlist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currPlaylist.id);
            return;
          } else if (currPlaylist != null) {
            Resources res = getResources();
            if (res != null) {
              // Stored in the field so that onStartCommand and onDestroy can cancel it while
              // expand runs.
              expander =
                new Playlist.PlaylistExpander(
                  currPlaylist.id, currPlaylist.title);
              if (expander != null) {
                final String[] files = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descriptionsResId);
                final String[] trackTypes = res.getStringArray(trackTypesResId);
                expander.description = currPlaylist.description;
                expander.image = currPlaylist.image;
                expander.author = currPlaylist.author;
                expander.category = currPlaylist.category;
                // Builds a new playlist from the four parallel string arrays, keeping the current
                // playlist's id, title and copied metadata.
                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation is checked first, so a cancelled expand reports CANCELLED_EXPANDING even
          // if a playlist was built.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the current one, and the broadcast carries its id.
              currentPlaylist = playlist;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              sendBroadcast(broadcast);
            }
            // The save runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED first
            // and then PLAYLIST_SAVED or an error.
            if (save) {
              savePlaylist(playlist, filename);
            }
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves the static current playlist; if none is set or the filename is missing or empty,
        // savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      }
    }
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish, but a pending or running load is marked cancelled, and
    // a running or pending expand is cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (storage != null && (storage.isPending() || storage.isRunning())) {
        storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Returns null unless the file was read and is fresh. If the loader reports cancelled or
   * failed, it also returns null; cancelled leaves the status unchanged, failed sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    long now, maxAge;

    // A new loader is made for each request and stored in the field so that cancel and onDestroy
    // can reach it.
    storage = new Playlist.PlaylistLoader();
    if (storage != null) {
      try {
        // The time is taken before loading, so the age is measured from when the request started.
        now = System.currentTimeMillis();
        storage.load(this, filename);
        if (!storage.isCancelled() && !storage.hasFailed()) {
          maxAge = now - storage.timestamp;
          // A maxAgeMillis of 0 or less turns off the age check, and a timestamp later than now
          // counts as stale; for example, now 1,000,000 and timestamp 900,000 give an age of
          // 100,000, which is within one day, so the status is FRESH.
          if (maxAgeMillis <= 0 || (maxAge >= 0 && maxAge <= maxAgeMillis)) {
            playlist = storage.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (storage.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException notFound) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Writes the playlist through a new loader that wraps it; success broadcasts PLAYLIST_SAVED and
   * returns, while bad arguments or an IOException fall through to ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      storage = new Playlist.PlaylistLoader(playlist);
      if (storage == null) {
        return;
      }
      try {
        storage.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Updates the field and commits the preference synchronously, so readStatus sees the new value
   * once this returns; broadcastError reads the field, so callers set the status first.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs =
      getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor ed;
      ed = prefs.edit();
      if (ed != null) {
        ed.putString("STATUS", status.name());
        ed.commit();
      }
    }
  }

  /**
   * Sends the current status, and adds the filename and playlist id extras only when they are not
   * null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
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
