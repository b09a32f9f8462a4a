package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, expand and save requests one at a time on its worker thread. The
 * last status is stored in shared preferences and each outcome is broadcast.
 */
public class Audio237723_PlaylistManager extends IntentService {
   // intent actions and extras received
   static final String ACTION_LOAD_PLAYLIST =
      "com.talvalia.anna.All.fayrouz2018.Audio237723.PlaylistManager.action.LOAD";
   static final String ACTION_SAVE_PLAYLIST =
      "com.talvalia.anna.All.fayrouz2018.Audio237723.PlaylistManager.action.SAVE";
   static final String ACTION_EXPAND_PLAYLIST =
      "com.talvalia.anna.All.fayrouz2018.Audio237723.PlaylistManager.action.EXPAND";
   static final String ACTION_CANCEL_TASKS =
      "com.talvalia.anna.All.fayrouz2018.Audio237723.PlaylistManager.action.CANCEL";
   static final String EXTRA_FILES_RES_ID =
      "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID";
   static final String EXTRA_TITLES_RES_ID =
      "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID";
   static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_MAX_AGE =
      "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   static final String EXTRA_FILENAME =
         "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME";
   static final String EXTRA_PLAYLIST_ID =
         "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID";
   
   // status updates sent via broadcast
   private static final String NAMESPACE =
      "com.talvalia.anna.All.fayrouz2018.Audio237723.PlaylistManager.";
   static final String ACTION_PLAYLIST_LOADED =
      NAMESPACE + "broadcast.PLAYLIST_LOADED";
   static final String ACTION_PLAYLIST_NOT_LOADED =
      NAMESPACE + "broadcast.PLAYLIST_NOT_LOADED";
   static final String ACTION_PLAYLIST_SAVED =
      NAMESPACE + "broadcast.PLAYLIST_SAVED";
   static final String ACTION_PLAYLIST_EXPANDED =
      NAMESPACE + "broadcast.PLAYLIST_EXPANDED";
   static final String ACTION_PLAYLIST_ERROR =
      NAMESPACE + "broadcast.ERROR";
   static final String EXTRA_STATUS =
      "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS";

   private static final String SP_NAME =
      "com.talvalia.anna.All.fayrouz2018.Audio237723.PlaylistManager";
   private static final String SP_STATUS_KEY = "STATUS";

   // volatile because they're potentially accessed by the UI thread as well
   // as our own worker thread(s)
   private volatile Playlist.PlaylistLoader fileTask;
   private volatile Playlist.PlaylistExpander expandTask;
   private volatile boolean cancelled;
   private volatile PlaylistStatus status;
   
   // our playlist
   private static Playlist loadedPlaylist;
   
   /**
    * Static, so the playlist is shared with callers and outlives the service instance. It is
    * replaced only after a successful load or expansion.
    */
   static Playlist getLoadedPlaylist()
   {
      return loadedPlaylist;
   }
   
   static void setLoadedPlaylist(Playlist playlist)
   {
      loadedPlaylist = playlist;
   }
   
   /**
    * Determines whether playlist expansion is currently in progress.
    * 
    * @param ctx The context used to read the stored status.
    * @return <code>true</code> if the playlist is being expanded
    */
   static boolean isExpanding(ContextWrapper ctx)
   {
      PlaylistStatus s = readStatus(ctx);
      return (s == PlaylistStatus.EXPANDING);
   }
   
   /**
    * Determines whether playlist loading or expansion is currently in
    * progress.
    * 
    * @param ctx The context used to read the stored status.
    * @return <code>true</code> if reading or expansion is in progress
    */
   static boolean isLoadingOrExpanding(ContextWrapper ctx)
   {
      PlaylistStatus s = readStatus(ctx);
      return (s == PlaylistStatus.LOADING ||
              s == PlaylistStatus.EXPANDING);
   }
   
   /**
    * Determines whether playlist saving or expansion is currently in
    * progress.
    * 
    * @param ctx The context used to read the stored status.
    * @return <code>true</code> if writing or expansion is in progress
    */
   static boolean isSavingOrExpanding(ContextWrapper ctx)
   {
      PlaylistStatus s = readStatus(ctx);
      return (s == PlaylistStatus.SAVING ||
              s == PlaylistStatus.EXPANDING);
   }
   
   /**
    * Returns UNKNOWN when nothing has been stored. Only setStatus writes this key, using name(),
    * so valueOf can map it back; any other stored string would throw IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper ctx)
   {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      final SharedPreferences prefs =
         ctx.getSharedPreferences(SP_NAME, MODE_PRIVATE);
      if (prefs != null)
      {
         if (prefs.contains(SP_STATUS_KEY))
            result =
               PlaylistStatus.valueOf(
                  prefs.getString(SP_STATUS_KEY, result.name()));
      }
      return result;
   }
   
   public Audio237723_PlaylistManager() {
      super("Audio237723_PlaylistManager");
      // Starting as UNKNOWN means status.name() in broadcastError and the checks in onDestroy
      // never see null.
      status = PlaylistStatus.UNKNOWN;
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();
   }
   
   /**
    * This runs on the main thread before the intent is queued, so a cancel reaches a task that is
    * already busy on the worker thread. The cancel intent is still passed to super and later
    * arrives at onHandleIntent, where it does nothing. Once set, cancelled stays true for this
    * service instance, so loads still queued behind it end as CANCELLED_LOADING.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_CANCEL_TASKS.equals(action))
         {
            // make sure current task stops
            cancelled = true;
            
            // if it's loading the file, we can cancel that
            if (fileTask != null)
               fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            
            // if it's expanding a playlist, we can cancel that
            if (expandTask != null)
               expandTask.cancel();
            
            // stop the service
            stopSelf();
         }
      }
      
      return super.onStartCommand(intent, flags, startId);
   }
   
   /**
    * The load task is left alone while status is SAVING because savePlaylist reuses the fileTask
    * field for its saving loader; cancelling it would hit the save. A running expansion is always
    * cancelled.
    */
   @Override
   public void onDestroy()
   {
      // tell any running load to cancel, but not while saving
      if (status != PlaylistStatus.SAVING &&
          fileTask != null && (fileTask.isPending() || fileTask.isRunning()))
         fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      
      // make sure playlist expansion is stopped
      if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
         expandTask.cancel();
      
      super.onDestroy();
   }
   
   /**
    * Handles load, expand and save requests on the worker thread and
    * broadcasts the outcome.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null)
      {
         final String action = intent.getAction();
         
         if (ACTION_LOAD_PLAYLIST.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);

            // load parameters
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 86,400,000 ms = 24 × 60 × 60 × 1000, one day.
            final long maxAgeMillis =
               intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
            
            // ensure file name exists (required to know where to look)
            Playlist pl;
            if (filename != null && !"".equals(filename))
            {
               // load the file
               pl = loadPlaylist(filename, maxAgeMillis);
               
               // if this fails, don't continue
               if (cancelled ||
                   (fileTask != null && fileTask.isCancelled()) ||
                   (expandTask != null && expandTask.isCancelled()))
               {
                  // Cancellation takes precedence over a successful read. A non-null pl is
                  // discarded and the static playlist is left unchanged.
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else
               {
                  if (pl != null)
                  {
                     // populate the static member in this class
                     if (pl != null)
                     {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast, so receivers can read
                        // it through getLoadedPlaylist. The broadcast itself carries only the file
                        // name.
                        loadedPlaylist = pl;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                     }
                  }
                  else
                  {
                     // pl is null here, and the status says why: STALE, NOT_FOUND or
                     // ERROR_LOADING; FRESH if load returned null.
                     Intent broadcast = new Intent();
                     broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     broadcast.putExtra(EXTRA_STATUS, status.name());
                     broadcast.putExtra(EXTRA_FILENAME, filename);
                     sendBroadcast(broadcast);
                  }
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if (ACTION_EXPAND_PLAYLIST.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            
            // need current playlist in order to expand it
            Playlist oldPlaylist = loadedPlaylist;
            if (oldPlaylist != null)
            {
               Playlist result = null;
               
               // retrieve resource identifiers
               String originalPlaylistID = oldPlaylist.id;
               // All four ids are required. 0 is not a valid resource id, and getStringArray would
               // then throw Resources.NotFoundException.
               final int filesResId = 
                     intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = 
                     intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = 
                     intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = 
                     intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               boolean saveAfterExpand = false;
               // A null filename passes this test. If saving was requested, savePlaylist then
               // rejects the null name and reports ERROR_SAVING.
               if (!"".equals(filename))
               {
                  saveAfterExpand =
                     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               }

               // caller asked us to cancel
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, oldPlaylist.id);
                  return;
               }
               else if (oldPlaylist != null)
               {
                  // and need to get at resources
                  Resources res = getResources();
                  if (res != null)
                  {  
                     // make an expander out of the Playlist providing it with
                     // the current set of meta-info
                     expandTask =
                           new Playlist.PlaylistExpander(oldPlaylist.id,
                                                         oldPlaylist.title);
                     
                     // just extra sanity check
                     if (expandTask != null)
                     {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions =
                           res.getStringArray(descriptionsResId);
                        String[] trackTypes =
                           res.getStringArray(trackTypesResId);
                        
                        // transfer meta-info to expander
                        expandTask.image = oldPlaylist.image;
                        expandTask.author = oldPlaylist.author;
                        expandTask.description = oldPlaylist.description;
                        expandTask.category = oldPlaylist.category;
                     
                        // expand the playlist
                        result =
                           expandTask.expand(files, titles, descriptions,
                                            trackTypes).build();
                     }
                  }
               }
               
               // cancel flag still set?
               if (expandTask != null && expandTask.isCancelled())
               {
                  // Cancellation during the build wins even when result is non-null, so
                  // loadedPlaylist keeps the old playlist.
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, originalPlaylistID);
               }
               else if (result != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  if (result != null)
                  {
                     // populate the static member in this class
                     Intent broadcast = new Intent();
                     broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // Replaced before broadcasting, for the same reason as after a load. The
                     // expander was given the old id, so result.id normally matches the original
                     // id.
                     loadedPlaylist = result;
                     broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                     sendBroadcast(broadcast);
                  }
                  // Saving happens after the EXPANDED broadcast. The status then moves on to
                  // SAVING and then to SAVED or ERROR_SAVING.
                  if (saveAfterExpand)
                     savePlaylist(result, filename);
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, originalPlaylistID);
               }
            }
            else
            {
               // There is no loaded playlist, so the error carries neither a file name nor an id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE_PLAYLIST.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever playlist is loaded right now; this may be null, which ends in
            // ERROR_SAVING.
            final Playlist pl = loadedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(pl, filename);
         }
         else if (ACTION_CANCEL_TASKS.equals(action))
         {
            // already handled in onStartCommand
         }
      }
   }
   
   /**
    * Returns null unless the file opened, was fresh and was read. A maxAge of 0 or less turns off
    * the age check. For example, with 86,400,000 ms and a file modified 25 h ago, delta is
    * 90,000,000, so the status is STALE and the file is not read. A modification time in the
    * future (delta < 0) also counts as stale.
    */
   private Playlist loadPlaylist(String filename, long defaultExpirationMillis)
   {
      Playlist result = null;
      
      // create worker and get current time
      fileTask = new Playlist.PlaylistLoader();
      if (fileTask != null)
      {
         try
         {
            long now = System.currentTimeMillis();
            fileTask.load(this, filename);
            
            // we only read it if the task isn't flagged as cancelled
            if (!fileTask.isCancelled() && !fileTask.hasFailed())
            {
               // how old
               long delta = now - fileTask.timestamp;
               
               // if we default to expiration and file age exceeds max
               if (defaultExpirationMillis > 0 &&
                   (delta < 0 || delta > defaultExpirationMillis))
               {
                  setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  // load playlist
                  result = fileTask.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               }
            }
            else if (fileTask.hasFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e)
         {
            // may simply mean that the playlist hasn't been saved yet
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            // a general file reading error occurred
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      
      // result might be null
      return result;
   }
   
   /**
    * Success returns early after the SAVED broadcast. Every other path, including a null playlist
    * or an empty or null name, ends in ERROR_SAVING and an error broadcast.
    */
   private void savePlaylist(Playlist pl, String filename)
   {
      // only proceed if we have a playlist and a file name
      if (pl != null && filename != null && !"".equals(filename))
      {
         // update status
         setStatus(PlaylistStatus.SAVING);

         // create loader
         fileTask = new Playlist.PlaylistLoader(pl);
         if (fileTask == null)
            return;
         try
         {
            // throws IO exception
            fileTask.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            
            // send broadcast about saved playlist
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);
            return;
         }
         catch (IOException e1)
         {
            e1.printStackTrace();
         }
      }
      
      // nothing to save, or saving failed
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }
   
   /**
    * The status is persisted so that readStatus can report it without a reference to this
    * instance. commit() writes synchronously, so a read after this returns sees the new value.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      status = newStatus;
      
      // write status
      SharedPreferences prefs =
         getSharedPreferences(SP_NAME, MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor edit = prefs.edit();
         if (edit != null)
         {
            edit.putString(SP_STATUS_KEY, newStatus.name());
            edit.commit();
         }
      }
   }
   
   /**
    * EXTRA_STATUS is always the current status. The file name and id are added only when they are
    * non-null.
    */
   private void broadcastError(String filename, String playlistID)
   {
      // send broadcast about playlist status
      Intent broadcast = new Intent();
      broadcast.setAction(ACTION_PLAYLIST_ERROR);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         broadcast.putExtra(EXTRA_FILENAME, filename);
      if (playlistID != null)
         broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
      sendBroadcast(broadcast);
   }
}
