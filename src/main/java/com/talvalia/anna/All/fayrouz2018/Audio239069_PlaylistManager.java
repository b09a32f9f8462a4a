/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. The loaded playlist sits in a static field, shared with
 * other classes through getCurrentPlaylist and setCurrentPlaylist. A successful load or expand
 * replaces it, and a save writes it out. Each step writes a PlaylistStatus both to a volatile
 * field and to private shared preferences, so other components can poll progress through getStatus
 * and the isLoading, isExpanding and isSaving helpers. A cancel request is acted on in
 * onStartCommand on the main thread, where it marks the running tasks cancelled. An expand needs a
 * playlist to have been loaded or set first.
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

public class Audio239069_PlaylistManager extends IntentService
{
   public static final String ACTION_LOAD_PLAYLIST = "com.talvalia.anna.All.fayrouz2018.Audio239069.PlaylistManager.action.LOAD";
   public static final String ACTION_EXPAND_PLAYLIST = "com.talvalia.anna.All.fayrouz2018.Audio239069.PlaylistManager.action.EXPAND";
   public static final String ACTION_SAVE_PLAYLIST = "com.talvalia.anna.All.fayrouz2018.Audio239069.PlaylistManager.action.SAVE";
   public static final String ACTION_CANCEL_PLAYLIST = "com.talvalia.anna.All.fayrouz2018.Audio239069.PlaylistManager.action.CANCEL";

   public static final String EXTRA_FILENAME = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_PLAYLIST_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_FILES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   public static final String EXTRA_STATUS = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS";

   public static final String BROADCAST_PLAYLIST_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio239069.PlaylistManager.broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio239069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED = "com.talvalia.anna.All.fayrouz2018.Audio239069.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED = "com.talvalia.anna.All.fayrouz2018.Audio239069.PlaylistManager.broadcast.PLAYLIST_SAVED";
   public static final String BROADCAST_ERROR = "com.talvalia.anna.All.fayrouz2018.Audio239069.PlaylistManager.broadcast.ERROR";

   /**
    * Static, so it outlives any one service instance. It holds the last playlist loaded, expanded
    * or set from outside, or null until then.
    */
   private static Playlist      currentPlaylist = null;
   /**
    * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
    * broadcastError sends its current name.
    */
   private volatile PlaylistStatus  status = PlaylistStatus.UNKNOWN;
   /**
    * Set on the main thread by a cancel intent and read by the worker between steps. It is never
    * cleared, so once set, every later load or expand this instance handles ends as cancelled.
    */
   private volatile boolean         cancelled;
   /**
    * Kept in fields so that onStartCommand and onDestroy, on the main thread, can mark whichever
    * task the worker is running as cancelled.
    */
   private volatile Playlist.PlaylistLoader  fileTask;
   private volatile Playlist.PlaylistExpander  expandTask;

   public Audio239069_PlaylistManager()
   {
      // The name given to IntentService's worker thread.
      super("Audio239069_PlaylistManager");
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * Returns null unless the file loaded, was not cancelled or failed, and is fresh enough. Sets
    * FRESH, STALE, NOT_FOUND or ERROR_LOADING; a cancelled load leaves the status as the caller set
    * it.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      Playlist playlist = null;
      fileTask = new Playlist.PlaylistLoader();
      if (fileTask != null) {
         try {
            // Taken before the load starts, so the age below is measured from the moment loading
            // began.
            long now = System.currentTimeMillis();
            fileTask.load(this, filename);
            if (fileTask.isCancelled() || fileTask.hasFailed()) {
                // cancelled or failed: no playlist
                if (fileTask.hasFailed()) {
                   setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            else {
               long age = now - fileTask.timestamp;
               // A maxAgeMillis of zero or less turns the age check off, and a timestamp in the
               // future counts as stale. Example: with the one-day default of 86400000 and a file
               // timestamp 90000000 ms before now, the age exceeds the limit, so the status
               // becomes STALE and null is returned.
               if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                  setStatus(PlaylistStatus.STALE);
               }
               else {
                  playlist = fileTask.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               }
            }
         }
         catch (FileNotFoundException notFound) {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Reads the status that setStatus persisted, so it works from any component, even when no
    * service is running. It returns UNKNOWN if nothing was ever stored. valueOf accepts the stored
    * text because setStatus only writes name() values.
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;

      // This preferences name and the "STATUS" key must match the ones in setStatus.
      SharedPreferences prefs = context.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio239069.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS")) {
         String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         result = PlaylistStatus.valueOf(statusStr);
      }
      return result;
   }

   /**
    * Replaces the shared playlist, and a later ACTION_SAVE_PLAYLIST writes whatever is held here.
    */
   static void setCurrentPlaylist(Playlist newPlaylist)
   {
      currentPlaylist = newPlaylist;
   }

   private void savePlaylist(Playlist playlist, String filename)
   {
      // A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING.
      if (playlist != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         fileTask = new Playlist.PlaylistLoader(playlist);
         if (fileTask != null) {
            try {
               fileTask.save(this, filename);

               setStatus(PlaylistStatus.SAVED);
               Intent bc = new Intent();
               bc.setAction(BROADCAST_PLAYLIST_SAVED);
               bc.addCategory(Intent.CATEGORY_DEFAULT);
               bc.putExtra(EXTRA_FILENAME, filename);
               sendBroadcast(bc);
               // The early return keeps a successful save from reaching the error status and
               // broadcast below.
               return;
            }
            catch (IOException ex) {
               ex.printStackTrace();
            }
         }
      }
      // Reached on bad input or on an IOException from save.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * commit() writes synchronously on the worker thread, so getStatus sees the new value as soon
    * as this returns.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      status = newStatus;
      SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio239069.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }
   }

   /**
    * Callers set the status first, because the receiver learns the failure reason from
    * EXTRA_STATUS. Only the identifiers the caller has are attached.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent bc = new Intent();
      bc.setAction(BROADCAST_ERROR);
      bc.addCategory(Intent.CATEGORY_DEFAULT);
      bc.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         bc.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         bc.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      sendBroadcast(bc);
   }

   static boolean isExpanding(ContextWrapper context)
   {
      return (getStatus(context) == PlaylistStatus.EXPANDING);
   }

   /**
    * EXPANDING also counts as loading.
    */
   static boolean isLoading(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   /**
    * EXPANDING also counts as saving, since an expand with EXTRA_SAVE_AFTER_EXPANDING moves
    * straight on to SAVING.
    */
   static boolean isSaving(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }


   @Override
   public void onCreate()
   {
      super.onCreate();
   }


   @Override
   public void onDestroy()
   {
      // The loader is not marked cancelled while a save is under way. The expander is cancelled in
      // every case.
      if (status != PlaylistStatus.SAVING) {
         if (fileTask != null) {
            if (fileTask.isPending() || fileTask.isRunning()) {
               fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
         }
      }
      if (expandTask != null) {
         if (expandTask.isPending() || expandTask.isRunning()) {
            expandTask.cancel();
         }
      }
      super.onDestroy();
   }

   /**
    * Called on the worker thread for each queued intent in turn, and it dispatches on the action.
    */
   @SuppressWarnings("null")
   @Override
   protected void onHandleIntent(Intent ibIntent)
   {
      if (ibIntent != null) {
         final String action = ibIntent.getAction();

         if (ACTION_LOAD_PLAYLIST.equals(action)) {
            // Set before the extras are read, so pollers see LOADING for the whole load.
            setStatus(PlaylistStatus.LOADING);
            String filename = ibIntent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day, 86400000 ms.
            long maxAge = ibIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename != null && !"".equals(filename)) {
               Playlist playlist = loadPlaylist(filename, maxAge);
               // A cancel that arrived during the load wins even if a playlist was read. The
               // result is dropped, and CANCELLED_LOADING replaces whatever status loadPlaylist
               // set.
               if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else {
                  if (playlist != null) {
                     if (playlist != null) {
                        Intent bc = new Intent();
                        bc.setAction(BROADCAST_PLAYLIST_LOADED);
                        bc.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist changes only on a load that was fresh and returned a
                        // playlist.
                        currentPlaylist = playlist;
                        bc.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(bc);
                     }
                  }
                  else {
                     Intent bc = new Intent();
                     bc.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     bc.addCategory(Intent.CATEGORY_DEFAULT);
                     // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                     // ERROR_LOADING, so the receiver can tell why nothing loaded.
                     bc.putExtra(EXTRA_STATUS, status.name());
                     bc.putExtra(EXTRA_FILENAME, filename);
                     sendBroadcast(bc);
                  }
               }
            }
            else {
               // Reached when the filename is missing or empty.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            Playlist playlist = null;
            setStatus(PlaylistStatus.EXPANDING);
            // A local copy, so that a concurrent setCurrentPlaylist cannot swap the base partway
            // through.
            Playlist basePlaylist = currentPlaylist;
            if (basePlaylist != null) {
               String basePlaylistId = basePlaylist.id;
               String filename = null;
               Boolean saveResult = false;
               // All four resource ids must be supplied. A missing extra gives 0, which
               // getStringArray rejects with Resources.NotFoundException.
               int filesResId = ibIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = ibIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descrsResId = ibIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int typesResId = ibIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               filename = ibIntent.getStringExtra(EXTRA_FILENAME);
               // A null filename also passes this test. If saving is then requested, savePlaylist
               // ends in ERROR_SAVING.
               if (!"".equals(filename)) {
                  saveResult = ibIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               }
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, basePlaylist.id);
                  return;
               }
               else if (basePlaylist != null) {
                  Resources resources = getResources();
                  if (resources != null) {
                     // The new playlist keeps the base playlist's id, title, description, author,
                     // category and image, and takes its tracks from the four arrays.
                     expandTask = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                     if (expandTask != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descrsResId);
                        String[] trackTypes = resources.getStringArray(typesResId);
                        expandTask.description = basePlaylist.description;
                        expandTask.author = basePlaylist.author;
                        expandTask.category = basePlaylist.category;
                        expandTask.image = basePlaylist.image;
                        playlist = expandTask.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
               // A cancel during expansion is reported as cancelled even if a playlist was built.
               if (expandTask != null && expandTask.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, basePlaylist.id);
               }
               else if (playlist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  if (playlist != null) {
                     Intent bc = new Intent();
                     bc.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     bc.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = playlist;
                     bc.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     sendBroadcast(bc);
                  }
                  // Runs after the EXPANDED broadcast, so the status moves from EXPANDED to SAVING
                  // and then to SAVED or ERROR_SAVING.
                  if (saveResult) {
                     this.savePlaylist(playlist, filename);
                  }
               }
               else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, basePlaylistId);
               }
            }
            else {
               // No base playlist was loaded or set, so the error carries neither a filename nor
               // an id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = ibIntent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever the shared field holds. If it is null, the result is ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
         }
         else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
            // cancellation is handled in onStartCommand
         }
      }
   }

   /**
    * Runs on the main thread as each intent arrives, before the worker gets to it, so a cancel can
    * reach a task that is already running. The cancel intent is still passed to super, which
    * queues it, and onHandleIntent then ignores it.
    */
   @Override
   public int onStartCommand(Intent ibIntent, int flags, int startId)
   {
      if (ibIntent != null && ACTION_CANCEL_PLAYLIST.equals(ibIntent.getAction())) {
         cancelled = true;
         if (fileTask != null) {
            fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if (expandTask != null) {
            expandTask.cancel();
         }
         // stopSelf with no start id stops the service even if other intents are still queued.
         stopSelf();
      }
      return super.onStartCommand(ibIntent, flags, startId);
   }
}
