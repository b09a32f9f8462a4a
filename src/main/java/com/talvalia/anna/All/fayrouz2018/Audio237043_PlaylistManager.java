/*
 * Runs playlist load, expand and save requests as an IntentService, handling them one at a time on
 * its worker thread and keeping the result in a static current playlist that the rest of the app
 * reads. Each step records its progress as a PlaylistStatus, both in a field and in private shared
 * preferences under "STATUS", so other components can poll it through readStatus and the is*
 * helpers. Outcomes go out as broadcasts: loaded, not loaded, expanded, saved, or an error
 * carrying the status name. Expand works on the playlist a previous load or setCurrentPlaylist
 * stored, and can save afterwards. Cancel requests are caught in onStartCommand on the main
 * thread, which flags the service and the running loader or expander.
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

// Manages the loading, expansion and saving of playlists.
public class Audio237043_PlaylistManager extends IntentService {
  /**
   * Static, so it is shared by every instance of the service and by callers of currentPlaylist();
   * a successful load or expand replaces it, and expand and save read it.
   */
  private static Playlist currentPlaylist; // current playlist.

  /**
   * Written on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
   * hence volatile.
   */
  private volatile boolean      cancelled;
  /**
   * The loader and expander fields hold the operation in progress so that onStartCommand and
   * onDestroy can cancel it from another thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader   loader;
  /**
   * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast read
   * it, so setStatus must run before they do.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // loading, expanding, saving status.

  /**
   * The intent's action selects the branch taken in onHandleIntent.
   */
  static final String ACTION_LOAD = "com.talvalia.anna.All.fayrouz2018.Audio237043.PlaylistManager.action.LOAD";
  static final String ACTION_SAVE = "com.talvalia.anna.All.fayrouz2018.Audio237043.PlaylistManager.action.SAVE";
  static final String ACTION_EXPAND = "com.talvalia.anna.All.fayrouz2018.Audio237043.PlaylistManager.action.EXPAND";
  static final String ACTION_CANCEL = "com.talvalia.anna.All.fayrouz2018.Audio237043.PlaylistManager.action.CANCEL";

  static final String BROADCAST_PLAYLIST_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio237043.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio237043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED = "com.talvalia.anna.All.fayrouz2018.Audio237043.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED = "com.talvalia.anna.All.fayrouz2018.Audio237043.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_PLAYLIST_ERROR = "com.talvalia.anna.All.fayrouz2018.Audio237043.PlaylistManager.broadcast.ERROR";

  static final String EXTRA_FILENAME = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME";
  /**
   * Read as a long; the default of 86400000 ms used in onHandleIntent is 24 hours (86400000 / 1000
   * / 3600).
   */
  static final String EXTRA_MAX_AGE_MILLISECS = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_FILES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static final String EXTRA_TITLES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  static final String EXTRA_STATUS = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS";
  static final String EXTRA_PLAYLIST_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID";

  public Audio237043_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio237043_PlaylistManager");
  }

  static Playlist currentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh;
   * otherwise returns null with status set to STALE, ERROR_LOADING or NOT_FOUND. On cancellation
   * the status stays LOADING and the caller detects it through loader.isCancelled().
   */
  private Playlist loadPlaylistFile(final String filename,
                                    final long   maxAgeMillis) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        // Taken before the load, so the file's age is measured from when the request started.
        final long now = System.currentTimeMillis();

        loader.load(this, filename);

        if (!loader.isCancelled() &&
            !loader.hasFailed()) {
          // Example: maxAgeMillis 86400000 and a timestamp two days old give 172800000, which
          // exceeds the limit, so the file is STALE; a timestamp in the future gives a negative
          // age and is also STALE. A maxAgeMillis of zero or less turns the check off.
          final long fileAgeMillis = (now - loader.timestamp);

          if (maxAgeMillis > 0 &&
              (fileAgeMillis < 0 ||
               fileAgeMillis > maxAgeMillis)) {
            // file too old.
            setStatus(PlaylistStatus.STALE);
          }
          else {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
          // FileNotFoundException is a subclass of IOException, so it must be caught first to be
          // told apart from other read errors.
          setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Reads the same preferences file and key that setStatus writes; returns UNKNOWN when nothing is
   * stored yet. A stored name that matches no constant makes valueOf throw.
   */
  static PlaylistStatus readStatus(final ContextWrapper c) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    final SharedPreferences sp = c.getSharedPreferences(
                                   "com.talvalia.anna.All.fayrouz2018.Audio237043.PlaylistManager", Context.MODE_PRIVATE);

    if (sp != null &&
        sp.contains("STATUS")) {
      status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Saves through a loader wrapping the playlist, then sets SAVED and broadcasts the filename. A
   * null playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and
   * an error broadcast.
   */
  private void savePlaylist(final Playlist playlist,
                            final String   filename) {
    if (playlist != null &&
        filename != null &&
        !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      // Kept in the loader field so onDestroy sees it alongside status SAVING and leaves it
      // running.
      loader = new Playlist.PlaylistLoader(playlist);

      if (loader != null) {
        try {
          loader.save(this, filename);

          setStatus(PlaylistStatus.SAVED);

          final Intent broadcastIntent = new Intent();

          broadcastIntent.setAction(Audio237043_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(Audio237043_PlaylistManager.EXTRA_FILENAME, filename);
          Audio237043_PlaylistManager.this.sendBroadcast(broadcastIntent);
          // Returning here skips the error path below.
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      else { // loader null.
        return;
      }
    }

    // playlist or filename null or empty, or saving failed.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit() writes synchronously, so a component polling readStatus sees the new value as soon as
   * this returns; the callers all run inside onHandleIntent, off the main thread.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;

    final SharedPreferences sp = getSharedPreferences(
                                   "com.talvalia.anna.All.fayrouz2018.Audio237043.PlaylistManager", Context.MODE_PRIVATE);

    if (sp != null) {
      final SharedPreferences.Editor spe = sp.edit();

      if (spe != null) {
        spe.putString("STATUS", status.name());
        spe.commit();
      }
    }
  }

  /**
   * Carries the current status name; filename and playlist id are added only when not null, so
   * receivers must allow for either being absent.
   */
  private void broadcastError(final String filename,
                              final String playlistIdentifier) {
    final Intent broadcastIntent = new Intent();

    broadcastIntent.setAction(Audio237043_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(Audio237043_PlaylistManager.EXTRA_STATUS, status.name());
    if (filename != null) broadcastIntent.putExtra(Audio237043_PlaylistManager.EXTRA_FILENAME, filename);
    if (playlistIdentifier != null) broadcastIntent.putExtra(Audio237043_PlaylistManager.EXTRA_PLAYLIST_ID, playlistIdentifier);
    Audio237043_PlaylistManager.this.sendBroadcast(broadcastIntent);
  }

  static boolean isExpanding(final ContextWrapper c) {
    return readStatus(c) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING also counts as loading here.
   */
  static boolean isLoading(final ContextWrapper c) {
    final PlaylistStatus status = readStatus(c);

    return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(final ContextWrapper c) {
    final PlaylistStatus status = readStatus(c);

    return (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);
  }

  public void onCreate() {
    super.onCreate();
  }

  /**
   * The loader is left alone while saving, so a save already under way is not cut short; an
   * expansion is cancelled whatever the status.
   */
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING) {

      // cancel loading in case it's running.
      if (loader != null &&
          (loader.isPending() ||
           loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    // cancel expansion in case it's running.
    if (expander != null &&
        (expander.isRunning() ||
         expander.isPending())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Dispatches on the action; each branch sets a status first, so pollers see the work has begun,
   * and ends with exactly one broadcast per request, plus the save's own broadcast when expand
   * saves afterwards.
   */
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The age limit applies only to the load branch; with no extra the limit is one day.
        final long   maxFileAgeMillis = intent.getLongExtra(
                                          Audio237043_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename != null &&
            !"".equals(filename)) {
          final Playlist playlist = loadPlaylistFile(filename, maxFileAgeMillis);

          // Cancellation is checked after the load returns and wins even when a playlist was read,
          // so currentPlaylist is not replaced.
          if (cancelled ||
              (loader != null && loader.isCancelled()) ||
              (expander != null && expander.isCancelled())) { // cancelled, or loader or expander not null and cancelling.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) { // not cancelled and loaded.
            if (playlist != null) {
              final Intent broadcastIntent = new Intent();

              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Set before the broadcast so receivers can read it at once through
              // currentPlaylist().
              currentPlaylist = playlist;

              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcastIntent);
            }
          }
          else {
            // failed.

            final Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // status here is STALE, NOT_FOUND or ERROR_LOADING.
            broadcastIntent.putExtra(Audio237043_PlaylistManager.EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
          }
        }
        else {
          // filename null or empty.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else

      if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion always starts from whatever playlist is current at this moment.
        final Playlist playlist = currentPlaylist;
        Playlist expandedPlaylist = null;

        if (playlist != null) {
          final String playlistIdentifier = playlist.id;
          // Each resource ID defaults to 0 when its extra is missing.
          final int playlistDescriptionsResourceID = intent.getIntExtra(
                EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int playlistFilesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int playlistTitlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int playlistTrackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);

          // save only if required parameters present.
          final boolean saveAfterExpanding = !("".equals(savePlaylistFilename)) &&
                                             intent.getBooleanExtra(Audio237043_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                                 false);

          // A cancel that arrived before this point stops the request before any resources are
          // read.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else {
            if (playlist != null) {
              final Resources res = getResources();

              if (res != null) {
                // Stored in the field before expanding so onStartCommand or onDestroy can cancel
                // it mid-run.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                if (expander != null) {
                  final String[] playlistDescriptions = res.getStringArray(playlistDescriptionsResourceID);
                  final String[] audioFiles = res.getStringArray(playlistFilesResourceID);
                  final String[] audioTitles = res.getStringArray(playlistTitlesResourceID);
                  final String[] trackTypeNames = res.getStringArray(playlistTrackTypesResourceID);

                  // Copies the source playlist's metadata onto the expander so the built playlist
                  // keeps it.
                  expander.author = playlist.author;
                  expander.category = playlist.category;
                  expander.description = playlist.description;
                  expander.image = playlist.image;

                  // expand takes the arrays in the order files, titles, descriptions, track types,
                  // which differs from the order they are read above.
                  expandedPlaylist = expander.expand(audioFiles, audioTitles, playlistDescriptions, trackTypeNames).build();
                }
              }
            }
          }

          // Checked after expansion, so a cancel received during expand wins over a built
          // playlist.
          if (expander != null &&
              expander.isCancelled()) { // set if the user cancelled the expand operation.

            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistIdentifier);
          }

          else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            if (expandedPlaylist != null) {
              final Intent broadcastIntent = new Intent();

              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Replaced before the broadcast so receivers read the expanded playlist.
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              sendBroadcast(broadcastIntent);
            }

            if (saveAfterExpanding) {
              // Runs after the EXPANDED broadcast; the status then moves on to SAVING and SAVED or
              // ERROR_SAVING, and a separate saved or error broadcast follows.
              savePlaylist(expandedPlaylist, savePlaylistFilename);
            }
          }

          else { // expansion failed.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistIdentifier);
          }
        }

        else { // playlist null.

          setStatus(PlaylistStatus.ERROR_EXPANDING);
          // There is no current playlist, so the error carries neither filename nor id.
          broadcastError(null, null);
        }
      } else

      if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again only when its inputs are valid; this line covers the case
        // where they are not.
        setStatus(PlaylistStatus.SAVING);

        final Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(playlist, filename);
      } else

      if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
   * request still being handled on the worker thread. The cancel intent is still passed to super
   * and later reaches onHandleIntent, where it does nothing.
   */
  public int onStartCommand(final Intent intent,
                            final int    flags,
                            final int    startId) {
    if (intent != null &&
        Audio237043_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;

      // cancel loading in case it's running.
      if (loader != null) {
        // The loader is cancelled by setting its state directly, while the expander uses its
        // cancel() method.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      // cancel expansion in case it's running.
      if (expander != null) {
        expander.cancel();
      }

      // Asks the service to stop, which leads to onDestroy and its own cancellation checks.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
