/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and hands playback to a bound AudioService through start intents. It binds to
 * the player in onStart, and also to AudioCacheService when the podcast player type is set; onStop
 * unbinds both. Receivers registered in onStart listen to the player, the cache and the playlist
 * manager service, and keep the seek bar, buttons, title and rows in step with them. The playlist
 * is either built directly from resource arrays or loaded or expanded by
 * Audio239079_PlaylistManager, which passes it back through its static current playlist and a
 * broadcast; mergeServicePlaylist then gives it to the service. Shuffle and repeat modes persist
 * in shared preferences. A context menu on each row offers track info, sharing, and setting the
 * track as a ringtone, notification or alarm sound after a chain of settings and storage
 * permission steps.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item click and
 * context menu listener for the playlist rows, so taps on buttons and rows all come back to
 * onClick, onItemClick and onCreateContextMenu here.
 */
public class Audio239079 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                                             PlaylistAdapter.ContextMenuListener {

   /*
    * Member variables
    */

   @SuppressWarnings("unused")
   private static boolean initialized = true;
   /**
    * Shared by every instance of this activity; isParentReachable asks it whether the parent
    * screen can be reached.
    */
   private static AndromoActivity.NavigationHelper parentResolver = new AndromoActivity.NavigationHelper();

   /**
    * Each receiver field is null while unregistered. onStart creates and registers a receiver only
    * when its field is null, and onStop unregisters it and nulls the field, so no receiver is
    * registered twice between a start and a stop.
    */
   private PlaylistManagerReceiver playlistReceiver;
   private AudioCacheServiceReceiver cacheReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Kept so saveListPosition can read the first fully visible row and refreshTrackList can scroll
    * back to it.
    */
   protected LinearLayoutManager layoutManager;
   /**
    * Last text given to setTrackTitle. The Stopped and NOW_PLAYING_TEXT_CHANGED branches compare
    * it with the no_track string to decide whether to blank the title.
    */
   private String statusText;                   // saved with instance

   /**
    * -1 means not resolved yet; onCreate fills it from ThemeColors.getDefault, and the share
    * actions use its name as the fallback text.
    */
   int defaultTheme = -1;
   private int toolbarColor;
   /**
    * Both pending fields hold -1 when no request is open. Otherwise they carry the request code (1
    * ringtone, 2 notification, 3 alarm) and the row index across the settings screen and the
    * permission dialog.
    */
   private int pendingPermissionType = -1;
   private int pendingTrackIndex = -1;
   private boolean playlistExpandable;           // saved with instance

   /**
    * Starts as STREAM and is re-read from PodcastPreferences in each onStart; only PODCAST makes
    * onStart bind the cache service.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Null until playerConnection connects, and set back to null in onDestroy; almost every method
    * checks it before use.
    */
   private AudioService audioService;
   private boolean cacheServiceBound;
   /**
    * Null until cacheConnection connects; the rows, the cache sync task and the download menu
    * actions use it when it is set.
    */
   private AudioCacheService cacheService;
   /**
    * The activity's own playlist. isPlayingThisPlaylist compares it with the service's playlist by
    * isSameAs, and onServiceConnected may swap it for the service's instance.
    */
   private Playlist playlist;
   /**
    * A single Toast is made once and reused by showToast, so a new message replaces the text of
    * that toast instead of stacking another one.
    */
   private Toast toast = null;
   /**
    * Fallback icon and text colours until applyThemeColors replaces both from the toolbar theme or
    * the swatch colour.
    */
   private int activeColor = 0xdfffffff;
   private int inactiveColor = 0xdfffffff;
   private boolean serviceBinding = false;      // set while a bind is pending so bindService() is not called again
   boolean showingTrackInfo;                    // saved with instance
   int trackInfoScrollY;                        // saved with instance
   String trackInfoTitle;                       // saved with instance
   String trackInfoAlbum;                       // saved with instance
   String trackInfoArtist;                      // saved with instance
   String trackInfoYear;                        // saved with instance
   String trackInfoShoutcast;                   // saved with instance
   String trackInfoDescription;                 // saved with instance
   AudioItem pendingTrackInfoItem;              // item whose track info is being fetched - saved with instance
   /**
    * The running track info fetch. The progress dialog's cancel listener and onDestroy cancel it.
    */
   Loadable trackInfoTask;
   /**
    * When true, the first track is played as soon as both the service and the playlist are ready;
    * onServiceConnected and refreshTrackList clear it after calling playTrack(0).
    */
   private boolean startPending = false;
   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause.
    */
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   /**
    * Records a request to show the refresh spinner made while refreshMenuItem was still null, so
    * onCreateOptionsMenu can honour it later.
    */
   private boolean progressWhenReady;           // saved with instance
   /**
    * The refresh action from the options menu; null when the menu is not built or
    * needRefreshAction removed the item.
    */
   private MenuItem refreshMenuItem;
   private boolean needRefreshAction;           // saved with instance
   /**
    * isNewHtml compares a live stream uri with this value, and an equal uri skips the metadata
    * fetch. The field is volatile so a write from a fetch thread is seen by the UI thread.
    */
   volatile String lastBadHtml;                 // saved with instance
   /**
    * True only between onServiceConnected and onServiceDisconnected or onStop; playTrack and
    * onStart use it to avoid binding again.
    */
   private boolean serviceBound = false;

   /**
    * All four context menu flags start true; each gates both adding its entry in
    * onCreateContextMenu and acting on it in onContextItemSelected.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;

   /**
    * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon; when false it
    * removes the item.
    */
   private boolean shareActionEnabled = true;
   /**
    * Phase of the blinking current time: the next blinker tick shows the view when this is true
    * and hides it when false.
    */
   private boolean blinkVisible = false;
   /**
    * A Handler made with no arguments binds to the looper of the thread that builds the activity,
    * the main thread, so runnables posted to it from fetch callbacks run on the UI thread.
    */
   private final Handler handler = new Handler();
   /**
    * Rotation of the default display, recorded once in onCreate.
    */
   private int displayRotation = -1;
   /**
    * Cleared when the cache service disconnects.
    */
   private Cache cacheState;
   private View trackInfoView;                  // inflated content of the track info dialog
   /**
    * Looked up lazily from the layout and kept, so updatePlayPauseButtons can toggle visibility
    * without a search each time.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;
   private Audio239079.CacheSyncTask cacheTask; // cancelled in onStop()

   /**
    * Connection to AudioService. On connect it reconciles the activity playlist with the one the
    * service already holds and refreshes the controls; onStart and playTrack bind with it.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
         // The binder must be a ServiceBinder whose serviceReference yields the AudioService; the
         // service is read from that reference, not from the binder itself.
         audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
         serviceBound = true;
         // audioService must be set before this call, because updateSeekBar reads position,
         // duration and play state from it.
         updateSeekBar();
         // Reconnecting to a paused service restarts the blinking time display so it shows the
         // pause.
         if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
               blinker.start();
            }
         }
         // When the service already holds a non-empty playlist that isSameAs this one, the
         // activity adopts the service's instance and gives it to the adapter, so both share one
         // current index and state. Otherwise, including an empty service playlist, the activity's
         // playlist is handed to the service.
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (playlist.isSameAs(servicePlaylist)) {
                  playlist = servicePlaylist;
                  // Every place that hands a playlist to the service also sets startIndex 0.
                  audioService.startIndex = 0;
                  // Binding alone must not start playback, so auto play is switched off whichever
                  // playlist is kept.
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }
            // A start requested before the service existed is carried out now, and the flag is
            // cleared so it runs once.
            if (startPending) {
               playTrack(0);
               startPending = false;
            }
         }
         // Indicators reflect the stored preferences, not the service's own modes.
         updateShuffleIndicator(loadShuffleMode());
         updateRepeatIndicator(loadRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
         serviceBound = false;
      }
   };

   /**
    * Connection to AudioCacheService. On connect it asks the cache to load its data file; the
    * LOADED broadcast that follows starts CacheSyncTask through AudioCacheServiceReceiver.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
         cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
         cacheServiceBound = true;
         cacheService.queueLoad("Audio239079_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         cacheServiceBound = false;
         // The cached state is dropped along with the connection.
         cacheState = null;
      }
   };

   // toggles the current time display while playback is paused
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run()
      {
         // Each tick flips the view. Starting from blinkVisible false, the first tick hides the
         // time and sets the flag true, and the next tick shows it and sets it false, so the view
         // alternates while paused.
         if (currentTimeView != null) {
            if (blinkVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });

   /*
    * Member classes
    */

   final class CacheSyncTask extends AsyncTask
   {

      /**
       * Must be set by the caller before execute(); doInBackground reads the playlist, cache
       * service and audio service fields of this activity from the background thread.
       */
      Audio239079 audio;

      // -------------------------------------------------------------------------
      //
      //  doInBackground
      //
      // -------------------------------------------------------------------------

      @Override
      protected final Object doInBackground(Object[] params)
      {
         // Becomes true whenever a cache entry is rewritten, so onPostExecute knows to redraw the
         // rows.
         boolean changed;
         // With no playlist or no bound cache service there is nothing to reconcile, and the task
         // reports no change.
         if (audio.playlist != null && audio.cacheService != null) {
            // Both settings are read once per run and used for every item.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (audio.audioService != null) {
               // The service's current item only counts as now playing when the service plays this
               // playlist; otherwise AudioItem.empty() is used as the item to compare against.
               boolean inUse = audio.playlist.isSameAs(audio.audioService.getPlaylist());
               AudioItem nowPlaying = inUse ? audio.audioService.getCurrentItem() : AudioItem.empty();
               int count = audio.playlist.size();
               changed = false;
               // The loop stops early once the task is cancelled, which onStop does.
               for (int index = 0; index < count && !isCancelled(); index++) {
                  AudioItem item = audio.playlist.getItem(index);
                  if (item != null) {
                     String uri = item.uri;
                     boolean isCurrent = item.isSameAs(nowPlaying);
                     if (audio.cacheService.contains(uri)) {
                        CacheItem cacheItem = audio.cacheService.getItem(uri);
                        // A downloaded flag is cleared when caching is off or the local file is
                        // gone. For example, with caching on and the file deleted,
                        // cachedFileExists is false, the condition holds and the entry's flag is
                        // set to false.
                        if (cacheItem.downloaded && !(cacheEnabled && audio.cachedFileExists(uri))) {
                           audio.cacheService.putBoolean(uri, false);
                           changed = true;
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued entries start downloading here only with auto download on, and
                        // only for downloadable items that are not live streams; the arguments
                        // match the start download menu action.
                        if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              audio.cacheService.download(item.uri, false, false);
                           }
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                  cacheState == CacheItem.CacheState.STREAMING) &&
                                 (!inUse || !isCurrent)) {
                           audio.cacheService.putEntry(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                     // The current item's entry is set from the live service: STREAMING or PLAYING
                     // while playing, PAUSED while paused, and left unchanged when stopped.
                     if (inUse && isCurrent) {
                        if (audio.audioService.isPlaying()) {
                           if (audio.audioService.isStreaming()) {
                              audio.cacheService.putEntry(uri, CacheItem.CacheState.STREAMING);
                              changed = true;
                           }
                           else {
                              audio.cacheService.putEntry(uri, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        }
                        else if (audio.audioService.isPaused()) {
                           audio.cacheService.putEntry(uri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else {
               int count = audio.playlist.size();
               changed = false;
               for (int index = 0; index < count && !isCancelled(); index++) {
                  AudioItem item = audio.playlist.getItem(index);
                  if (item != null) {
                     String uri = item.uri;
                     if (audio.cacheService.contains(uri) && audio.cacheService.getItem(uri).downloaded &&
                         !(cacheEnabled && audio.cachedFileExists(uri))) {
                        audio.cacheService.putBoolean(uri, false);
                        changed = true;
                     }
                  }
               }
            }
         }
         else {
            changed = false;
         }
         // Boxed so onPostExecute can cast the Object result back to Boolean.
         return new Boolean(changed);
      }

      // -------------------------------------------------------------------------
      //
      //  onPostExecute
      //
      // -------------------------------------------------------------------------

      @Override
      protected final void onPostExecute(Object result)
      {
         // Rows are redrawn only for a run that changed something and was not cancelled, and only
         // while the list view exists.
         Boolean changedResult = (Boolean)result;
         if (!isCancelled() && changedResult && audio.recyclerView != null) {
            RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      // -------------------------------------------------------------------------
      //
      //  onCancelled
      //
      // -------------------------------------------------------------------------

      @Override
      protected final void onCancelled()
      {
      }

   }

   // -------------------------------------------------------------------------
   //
   //  AudioServiceReceiver
   //
   // -------------------------------------------------------------------------

   public class AudioServiceReceiver extends BroadcastReceiver
   {

      /**
       * Mirrors player broadcasts onto the controls: play state, position, now playing text and
       * errors.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         // When the service holds a different playlist, none of these broadcasts changes this
         // screen.
         if (isPlayingThisPlaylist()) {
            if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
               String playerState = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
               // The player type extra is read but its value is not used.
               intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
               // The state extra must be the name of a PlaybackState constant; Enum.valueOf throws
               // for any other name and for null.
               switch (AudioService.PlaybackState.valueOf(playerState)) {
                  // Preparing shows the new track's title, switches to the pause button, stops the
                  // blink with the time visible and resets the time to zero.
                  case Preparing:
                     if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                     }
                     updatePlayPauseButtons(true);
                     if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }
                     setCurrentTime("0:00");
                     break;
                  // The seek bar field is nulled in onStop, so it is looked up again before being
                  // reset.
                  case Stopped:
                     if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                     }
                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }
                     setCurrentTime("0:00");
                     updatePlayPauseButtons(false);
                     if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     // The title is blanked unless it already reads no_track. For example, a title
                     // of a song becomes empty on stop, while the no_track text is kept.
                     if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                     }
                     break;
                  // Playing refreshes the seek bar, which also restarts the one-second progress
                  // updates, and shows the time steadily.
                  case Playing:
                     updateSeekBar();
                     updatePlayPauseButtons(true);
                     if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     break;
                  // Paused shows the play button and starts the blinking time.
                  case Paused:
                     updatePlayPauseButtons(false);
                     if (blinker != null) {
                        blinker.start();
                     }
                     break;
                  default:
                     break;
               }
               // Rows are redrawn after every state change since each row reflects the current
               // track's state.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
               if (seekBar != null) {
                  int position = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
            }
            else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String nowPlayingText = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
               if (nowPlayingText != null && nowPlayingText.length() != 0) {
                  if (audioService != null &&
                      audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                      statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     nowPlayingText = "";
                  }
               }
               else {
                  nowPlayingText = getString(R.string.no_track);
               }
               setTrackTitle(nowPlayingText);
            }
            else if ("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)) {
               // nothing to do on track changes
            }
            else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
               // Only a present message replaces the title; a missing extra leaves the title as it
               // was.
               String errorMessage = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
               if (errorMessage != null) {
                  setTrackTitle(errorMessage);
               }
            }
         }
      }

   }

   // -------------------------------------------------------------------------
   //
   //  AudioCacheServiceReceiver
   //
   // -------------------------------------------------------------------------

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {

      /**
       * Handles cache broadcasts: a finished load starts a CacheSyncTask, an error shows a toast,
       * and a broadcast carrying the auto play extra plays that track.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         // A new task is made for each LOADED broadcast and stored in cacheTask so onStop can
         // cancel it.
         if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
            // The loaded entries are brought in line with the files and the player.
            cacheTask = new CacheSyncTask();
            cacheTask.audio = Audio239079.this;
            cacheTask.execute();
         } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
            // showToast ignores a null or empty message.
            showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
         } else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null) {
            // Downloaded to be played: it plays from the cache.
            playTrack(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
         }

         // The rows show each entry's state.
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         // Every cache broadcast, whatever its action, ends by giving the adapter the current
         // cache service, which may be null after a disconnect.
         if (adapter != null) {
            adapter.setCache(cacheService);
         }
      }

   }

   // -------------------------------------------------------------------------
   //
   //  PlaylistManagerReceiver
   //
   // -------------------------------------------------------------------------

   public class PlaylistManagerReceiver extends BroadcastReceiver
   {

      /**
       * Takes the playlist the manager service has loaded or expanded, gives it to this screen and
       * to the player, and drives the refresh spinner.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         boolean servicePlayingThis;
         if ("com.talvalia.anna.All.fayrouz2018.Audio239079.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist field is replaced: true when the service has no
            // playlist yet or holds one that isSameAs the old one. Computing it after the swap
            // would compare against the new playlist.
            servicePlayingThis = (audioService != null) &&
                                 (audioService.getPlaylist() == null ||
                                  audioService.getPlaylist().isSameAs(playlist));
            // The stored modes are stamped onto the loaded playlist so the user's choices win over
            // whatever the file held.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            // The manager passes the playlist through its static current playlist rather than in
            // the intent.
            Playlist loadedPlaylist = Audio239079_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // The service gets the new list before the rows are rebuilt, keeping its current
               // track where it can be found.
               mergeServicePlaylist(playlist);
               refreshTrackList();
               updateShuffleIndicator(loadShuffleMode());
               updateRepeatIndicator(loadRepeatMode());
               // The loaded playlist is written back with the stamped modes.
               savePlaylist();
               // audioService is known to be non-null here, because servicePlayingThis requires
               // it.
               if (servicePlayingThis) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               updateSeekBar();
               if (audioService != null && isPlayingThisPlaylist() &&
                   audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  if (blinker != null) {
                     blinker.start();
                  }
               }
            }
         }
         else if ("com.talvalia.anna.All.fayrouz2018.Audio239079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A failed load falls back to expanding the playlist from the resource arrays.
            expandPlaylist();
         }
         else if ("com.talvalia.anna.All.fayrouz2018.Audio239079.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same handling as a load, except the playlist is not saved here, since expandPlaylist
            // asks the manager to save after expanding, and the spinner is stopped even when no
            // playlist arrived.
            servicePlayingThis = (audioService != null) &&
                                 (audioService.getPlaylist() == null ||
                                  audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            Playlist expandedPlaylist = Audio239079_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               mergeServicePlaylist(playlist);
               refreshTrackList();
               updateShuffleIndicator(loadShuffleMode());
               updateRepeatIndicator(loadRepeatMode());
               if (servicePlayingThis) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            stopRefreshSpinner();
         }
         else if ("com.talvalia.anna.All.fayrouz2018.Audio239079.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // nothing to do once saved
         }
         else if ("com.talvalia.anna.All.fayrouz2018.Audio239079.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING needs
            // action, which stops the spinner.
            String errorMessage = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
            if (errorMessage != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);
               switch (status) {
                  case ERROR_EXPANDING:
                     stopRefreshSpinner();
                     break;
                  default:
                     break;
               }
            }
         }
      }

   }

   // -------------------------------------------------------------------------
   //
   //  SetRingtoneReceiver
   //
   // -------------------------------------------------------------------------

   public class SetRingtoneReceiver extends BroadcastReceiver
   {

      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Both ringtone results are received but show nothing.
         String action = intent.getAction();
         if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // no feedback shown
         }
         else if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action)) {
            // no feedback shown
         }
      }

   }

   // -------------------------------------------------------------------------
   //
   //  buildNowPlayingText
   //
   // -------------------------------------------------------------------------

   private String buildNowPlayingText(AudioItem audioItem)
   {
      // Builds share text from the item's tags. With a title and tags the form is title then the
      // tags in brackets, for example title Song, artist A, year 1999 gives Song (A, 1999), and
      // album B alone gives Song (B). A remote item gets a space and its uri appended. Without a
      // title only the uri is used, and the result is put into the listening_to string.
      String nowPlayingText = "";
      if (audioItem != null) {
         if (audioItem.title != null && audioItem.title.length() > 0) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
               nowPlayingText = audioItem.title + " (";
               if (hasArtist) {
                  nowPlayingText += artist;
                  if (hasAlbum) {
                     nowPlayingText += ", " + album;
                  }
                  if (hasYear) {
                     nowPlayingText += ", " + year;
                  }
               }
               else if (hasAlbum) {
                  nowPlayingText += album;
                  if (hasYear) {
                     nowPlayingText += ", " + year;
                  }
               }
               else if (hasYear) {
                  nowPlayingText += year;
               }
               nowPlayingText += ")";
            }
            else {
               nowPlayingText = audioItem.title;
            }
            if (audioItem.isRemote()) {
               if (nowPlayingText.length() > 0) {
                  nowPlayingText += " ";
               }
               nowPlayingText += audioItem.uri;
            }
         }
         else {
            String uri = audioItem.uri;
            if (uri != null && uri.length() > 0) {
               nowPlayingText = audioItem.uri;
            }
         }
      }
      nowPlayingText = getString(R.string.listening_to, nowPlayingText);
      return nowPlayingText;
   }

   // -------------------------------------------------------------------------
   //
   //  requestFileSavePermission - show dialog to request permission, if necessary
   //
   // -------------------------------------------------------------------------

   private void requestFileSavePermission(final int requestCode, final int trackIndex)
   {
      // Stored before the check so that the dialog buttons, the permission result and the settings
      // screen return all know which sound and row to act on.
      pendingPermissionType = requestCode;
      pendingTrackIndex = trackIndex;
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                         PackageManager.PERMISSION_GRANTED) {
         // The rationale dialog is shown first only when the platform says an explanation is due;
         // otherwise the request goes straight to the system dialog.
         if (ActivityCompat.shouldShowRequestPermissionRationale(
            this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(
                                      DialogInterface dialog, int which)
                  {
                     switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                           // The stored request code, the same as requestCode, becomes the
                           // permission request code, so onRequestPermissionsResult maps 1, 2 and
                           // 3 back to the sound type.
                           ActivityCompat.requestPermissions(Audio239079.this,
                                                             new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                             pendingPermissionType);
                           break;
                        }
                        // Any answer other than the positive button drops the pending request.
                        case DialogInterface.BUTTON_NEGATIVE:
                           pendingPermissionType = -1;
                           pendingTrackIndex = -1;
                           break;
                        default: {
                           pendingPermissionType = -1;
                           pendingTrackIndex = -1;
                           break;
                        }
                     }
                  }
               },
               new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                     // Dismissing the dialog without a button also drops the pending request.
                     pendingPermissionType = -1;
                     pendingTrackIndex = -1;
                  }
               }
            );
         }
         else {
            // Storage permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                              requestCode);
         }
      }
      else {
         // File save permission has already been granted
         switch (requestCode) {
            // With storage permission already held, the request code picks the sound type
            // directly: 1 ringtone, 2 notification, 3 alarm, matching the context menu group ids.
            case 1: {
               setAudioAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case 2: {
               setAudioAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case 3: {
               setAudioAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
            }
            default:
               break;
         }
         // The request is complete, so the pending state is cleared.
         pendingPermissionType = -1;
         pendingTrackIndex = -1;
      }
   }

   // -------------------------------------------------------------------------
   //
   //  loadPlaylistIfStale - call startService() on Audio239079_PlaylistManager to load playlist if file older than passed millisecs.
   //
   // -------------------------------------------------------------------------

   private void loadPlaylistIfStale(long maxAgeMillis)
   {
      // The manager's answer arrives as one of the broadcasts PlaylistManagerReceiver handles.
      // onCreate passes one day or zero as the age limit, and onRestart passes one day.
      Intent wakeupIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239079.PlaylistManager.action.LOAD", null, this,
                                       Audio239079_PlaylistManager.class);
      wakeupIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239079_playlist.json");
      wakeupIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(wakeupIntent);
   }

   // -------------------------------------------------------------------------
   //
   //  showTrackInfoDialog - fill in the track info and show the track info dialog on the UI thread
   //
   // -------------------------------------------------------------------------

   void showTrackInfoDialog(final AudioItem audioItem, final TrackInfo2 shoutcastData)
   {
      // The fetch has finished, so its task and pending item are cleared before the dialog is
      // shown. The work is posted to the handler so fetch callbacks from other threads can call
      // this method.
      trackInfoTask = null;
      pendingTrackInfoItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run()
            {
               // Removes the getting track info progress dialog before the info dialog appears.
               removeDialog(3);
               String lineSeparator = System.getProperty("line.separator");
               // Without stream data the dialog shows only the title. The empty TrackInfo2 is
               // checked by identity, so only that exact instance counts.
               if (shoutcastData == null || shoutcastData == TrackInfo2.empty()) {
                  trackInfoTitle = audioItem.title;
                  trackInfoShoutcast = "";
               }
               else {
                  // A non-zero status is shown as online, zero as offline.
                  String onlineStatus = (shoutcastData.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                  if (shoutcastData.getSongTitle().length() > 0) {
                     // The song title goes under the item title after a blank line. For example,
                     // item Radio X playing song Y gives Radio X, an empty line, then Y.
                     trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastData.getSongTitle();
                  }
                  else {
                     trackInfoTitle = audioItem.title;
                  }
                  trackInfoShoutcast = onlineStatus + lineSeparator +
                     getString(R.string.metadata_current_listeners, shoutcastData.currentListeners, shoutcastData.uniqueListeners) + lineSeparator +
                     getString(R.string.metadata_peak_listeners, shoutcastData.peakListeners) + lineSeparator +
                     getString(R.string.metadata_max_listeners, shoutcastData.maxListeners) + lineSeparator +
                     getString(R.string.metadata_bitrate, shoutcastData.bitrate);
               }
               // Artist, album and year are cleared here, so onPrepareDialog hides those sections
               // for any dialog shown through this method.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = audioItem.description;
               // A new dialog starts scrolled to the top.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               // showDialog(2) makes the dialog through onCreateDialog if needed, and
               // onPrepareDialog fills it from the fields set above.
               showDialog(2);
               isNewHtml(audioItem.uri);
            }
         });
      }
   }

   /*
    * Methods
    */

   // -------------------------------------------------------------------------
   //
   //  setShuffleMode
   //
   // -------------------------------------------------------------------------

   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
   {
      // The activity's playlist is reshuffled each time shuffle is set.
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      // This local shadows the field; below, playlist is the service's list and this.playlist is
      // the activity's.
      Playlist playlist = null;
      if (audioService != null) {
         playlist = audioService.getPlaylist();
      }
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // The service's list is shuffled only when the activity has no playlist or
            // hasSameOrder reports a different order, so a list that already matches the
            // activity's order is not shuffled a second time.
            if (this.playlist == null || !playlist.hasSameOrder(this.playlist)) {
               playlist.shuffle();
            }
         }
      }
      updateShuffleIndicator(shuffleMode);
      // Uses the same preferences file and key that loadShuffleMode reads; commit writes
      // synchronously before the toast.
      SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", 0);
      if (prefs != null) {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if (prefsEditor != null) {
            prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
            prefsEditor.commit();
         }
      }
      // The menu path passes null, so only the indicator button shows a toast.
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   // -------------------------------------------------------------------------
   //
   //  updateShuffleIndicator
   //
   // -------------------------------------------------------------------------

   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
   {
      // SHUFFLE keeps the current drawable and only applies the active colour; every other mode
      // resets the shuffle icon in the inactive colour.
      ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         switch (shuffleMode) {
            case SEQUENTIAL:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   // -------------------------------------------------------------------------
   //
   //  updateRepeatIndicator
   //
   // -------------------------------------------------------------------------

   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
   {
      // ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon,
      // told apart by the inactive or active colour.
      ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         switch (repeatMode) {
            case OFF:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   // -------------------------------------------------------------------------
   //
   //  setRepeatMode
   //
   // -------------------------------------------------------------------------

   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
   {
      // Unlike shuffle, repeat is given to the service directly instead of being set on the
      // service's playlist.
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
      updateRepeatIndicator(repeatMode);
      // Uses the same preferences file and key that loadRepeatMode reads.
      SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", 0);
      if (prefs != null) {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if (prefsEditor != null) {
            prefsEditor.putString("REPEAT_MODE", repeatMode.name());
            prefsEditor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   // -------------------------------------------------------------------------
   //
   //  showConfirmDialog
   //
   // -------------------------------------------------------------------------

   private void showConfirmDialog(String message, DialogInterface.OnClickListener actionListener,
                                  DialogInterface.OnCancelListener cancelListener)
   {
      // The same actionListener is handed to two of the builder calls, and its callers branch on
      // which, treating any value other than BUTTON_POSITIVE as a refusal.
      new android.support.v7.app.c.a(this)
            .b(message)
            .a(actionListener)
            .b(actionListener)
            .a(cancelListener)
            .b()
            .show();
   }

   // -------------------------------------------------------------------------
   //
   //  updatePlayPauseButtons
   //
   // -------------------------------------------------------------------------

   private void updatePlayPauseButtons(boolean showPause)
   {
      // Pause shows only when asked for and the service plays this playlist; otherwise play shows.
      // Exactly one of the two buttons is visible after the call.
      boolean servicePlayingThis = showPause && isPlayingThisPlaylist();
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (servicePlayingThis) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (servicePlayingThis) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   // -------------------------------------------------------------------------
   //
   //  cachedFileExists - returns true if the cache service has a local file for the uri
   //
   // -------------------------------------------------------------------------

   private boolean cachedFileExists(String uri)
   {
      // True only with a bound cache, a non-empty uri and a file at the path the cache stores
      // under that uri.
      return cacheService != null && uri != null && uri.length() > 0 &&
             new File(cacheService.getString(uri)).exists();
   }

   // -------------------------------------------------------------------------
   //
   //  isNewHtml - returns true if the html differs from the last bad html
   //
   // -------------------------------------------------------------------------

   private boolean isNewHtml(String html)
   {
      // A null uri never counts as new, and a uri equal to lastBadHtml does not either, so those
      // skip the metadata fetch.
      return html != null && !html.equals(lastBadHtml);
   }

   // -------------------------------------------------------------------------
   //
   //  requestWriteSettingsPermission - show dialog to request permission, if necessary
   //
   // -------------------------------------------------------------------------

   private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
   {
      // First step of the sound permission chain: the system write settings screen for this
      // package is opened with request code 50, and onActivityResult continues with the storage
      // step.
      pendingPermissionType = requestCode;
      pendingTrackIndex = trackIndex;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which)
            {
               switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                     Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                     intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                     startActivityForResult(intent, 50);
                     break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE:
                     pendingPermissionType = -1;
                     pendingTrackIndex = -1;
                     break;
                  default: {
                     pendingPermissionType = -1;
                     pendingTrackIndex = -1;
                     break;
                  }
               }
            }
         },
         new DialogInterface.OnCancelListener() {
            @Override public final void onCancel(DialogInterface dialog)
            {
               pendingPermissionType = -1;
               pendingTrackIndex = -1;
            }
         }
      );
   }

   // -------------------------------------------------------------------------
   //
   //  mergeServicePlaylist - hand the new playlist to the service, keeping its current track
   //
   // -------------------------------------------------------------------------

   private void mergeServicePlaylist(Playlist newPlaylist)
   {
      // Hands a new playlist to the service while keeping its current track. When the service list
      // does not match the activity's and is not the same as the new one, nothing is handed over.
      // Otherwise the service's current index is used if it still points at the service's current
      // item, else the current item is looked up in the new list first as an item, then by uri.
      // For example, a current item found at position 2 of the new list makes 2 the new current
      // index.
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.matches(playlist)) {
               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 ||
                   !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               // An index that is -1 or out of range leaves the new playlist's current index as it
               // was.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The service's playback state is copied onto the new list whenever the service has a
            // playlist, matching or not.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         // Also reached when the service has no playlist at all.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   // -------------------------------------------------------------------------
   //
   //  showToast
   //
   // -------------------------------------------------------------------------

   private void showToast(String message)
   {
      // Null or empty messages are dropped without showing anything.
      if (message != null && message.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   // -------------------------------------------------------------------------
   //
   //  applyThemeColors
   //
   // -------------------------------------------------------------------------

   private void applyThemeColors(int primaryColor)
   {
      // -1 means no colour was supplied, so the active colour comes from the toolbar theme's text
      // colour; a theme id of 0 leaves the previous colour. The inactive colour is the theme's
      // secondary text colour relative to the active one, or the active colour when no theme
      // resolves.
      if (primaryColor == -1) {
         int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (themeId != 0) {
            activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
         }
      }
      else {
         activeColor = primaryColor;
      }
      inactiveColor = activeColor;
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
         inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
      }
      ImageView playButton = (ImageView)findViewById(R.id.play);
      if (playButton != null) {
         playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseButton = (ImageView)findViewById(R.id.pause);
      if (pauseButton != null) {
         pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      TextView trackTitle = (TextView)findViewById(R.id.track_title);
      if (trackTitle != null) {
         trackTitle.setTextColor(activeColor);
      }
      TextView currentTime = (TextView)findViewById(R.id.time_current);
      if (currentTime != null) {
         currentTime.setTextColor(activeColor);
      }
      ImageView prevIcon = (ImageView)findViewById(R.id.prev);
      if (prevIcon != null) {
         prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView nextIcon = (ImageView)findViewById(R.id.next);
      if (nextIcon != null) {
         nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      // Shuffle and repeat start inactive here; updateShuffleIndicator and updateRepeatIndicator
      // later apply the active colour for the enabled modes.
      ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
      if (shuffleIcon != null) {
         shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatIcon != null) {
         repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      TextView totalTime = (TextView)findViewById(R.id.time_total);
      if (totalTime != null) {
         totalTime.setTextColor(activeColor);
      }
   }

   // -------------------------------------------------------------------------
   //
   //  setAudioAsSound
   //
   // -------------------------------------------------------------------------

   private void setAudioAsSound(int trackIndex, int type)
   {
      // Checks run in order: storage mounted, playlist present, valid index and item, not a live
      // stream, then a phone radio for ringtones. Each failure shows its own long toast, and only
      // a track that passes them all goes to SetRingtoneService.
      String storageState = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(storageState)) {
         if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex)) {
               audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
               if (audioItem.type.isLiveStream()) {
                  String type_name = getSoundTypeName(type);
                  String liveStreamsMessage = getString(R.string.unable_to_set_live_stream, type_name);
                  Toast.makeText(this, liveStreamsMessage, Toast.LENGTH_LONG).show();
               }
               else {
                  // Devices that report no phone radio cannot take a ringtone, though notification
                  // and alarm sounds are still allowed.
                  if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
                  else {
                     // The service gets the item, the playlist folder and the RingtoneManager
                     // type; its result comes back as a broadcast to SetRingtoneReceiver.
                     Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                     serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", audioItem);
                     serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", type);
                     startService(serviceIntent);
                  }
               }
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         // getSoundTypeName throws for any type other than ringtone, notification or alarm.
         String type_name = getSoundTypeName(type);
         String noExternalStorageMessage = getString(R.string.unable_to_set_no_external_storage, type_name);
         Toast.makeText(this, noExternalStorageMessage, Toast.LENGTH_LONG).show();
      }
   }

   // -------------------------------------------------------------------------
   //
   //  setTotalTime
   //
   // -------------------------------------------------------------------------

   private TextView totalTimeView;

   /**
    * The view is looked up once and kept; it stays null, and nothing is shown, if the layout has
    * no total time view.
    */
   private void setTotalTime(String timeString)
   {
      if (totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(timeString);
      }
   }

   // -------------------------------------------------------------------------
   //
   //  playTrack
   //
   // -------------------------------------------------------------------------

   private void playTrack(int index)
   {
      // The playlist's current index is set even when the track cannot be started below.
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }
      // start the media service and prepare or start playing the track at the current playlist track index.
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      // Playback starts only when the adapter has an item at the index and the service is
      // connected; the playlist is handed over again so the service plays exactly this list.
      if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);

         // The play action and class come from the connected service, and the track index travels
         // as an extra.
         Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         playerIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", index);
         startService(playerIntent);
         // updateSeekBar sets the title only while this view is null, so clearing it makes the
         // next refresh show the new track's title.
         trackTitleView = null;         // force lazy initialization
         // When not yet bound, the play intent is also used to bind, and onServiceConnected then
         // refreshes the seek bar.
         if (!serviceBound) {
            serviceBinding = true;
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
         }
         else {
            updateSeekBar();
         }
      }
   }

   // -------------------------------------------------------------------------
   //
   //  setCurrentTime
   //
   // -------------------------------------------------------------------------

   private TextView currentTimeView;

   /**
    * Same lazy lookup as setTotalTime.
    */
   private void setCurrentTime(String timeString)
   {
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(timeString);
      }
   }

   // -------------------------------------------------------------------------
   //
   //  getActivityTitleForAnalytics
   //
   // -------------------------------------------------------------------------

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio239079_activity_title);
   }

   /**
    * Gives audio_event.
    */
   private static String getAnalyticsEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   // -------------------------------------------------------------------------
   //
   //  getActivityTypeForAnalytics
   //
   // -------------------------------------------------------------------------

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   // -------------------------------------------------------------------------
   //
   //  getHandleCustomWindowColor
   //
   // -------------------------------------------------------------------------

   @SuppressWarnings("SameReturnValue")
   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   // -------------------------------------------------------------------------
   //
   //  getParentClassNamesArray
   //
   // -------------------------------------------------------------------------

   @Override
   public String[] getParentClassNamesArray()
   {
      // The parent screens are listed in a string array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   // -------------------------------------------------------------------------
   //
   //  isDetailActivity
   //
   // -------------------------------------------------------------------------

   @SuppressWarnings("SameReturnValue")
   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   /**
    * Builds the screen: inflates the music controls, wires the buttons and list, restores saved
    * state, and either asks the playlist manager for the playlist or builds it directly from
    * resources.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio239079_activity_title);

      // With View.NO_ID, the inflated root keeps the id given in its own layout.
      ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
      if (musicControlsStub != null) {
         musicControlsStub.setLayoutResource(R.layout.music_controls);
         // With View.NO_ID the inflated root keeps its own id, which onToolbarSwatchReady looks up
         // as R.id.music_controls.
         musicControlsStub.setInflatedId(View.NO_ID);
         View musicControlsRoot = musicControlsStub.inflate();
         // An inflate that gives no view hides the stub.
         if (musicControlsRoot == null) {
            musicControlsStub.setVisibility(View.GONE);
         }
      }

      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }
      ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         shuffleIndicator.setOnClickListener(this);
      }
      ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         repeatIndicator.setOnClickListener(this);
      }

      // The layout must contain the recycler view; the code below uses it without a null check.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      // The theme is resolved only once per instance.
      if (defaultTheme == -1) {
         defaultTheme = ThemeColors.getDefault(this);
      }
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // Each key here must match the one written in onSaveInstanceState.
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // The saved title is put back on screen at once, before the service reconnects.
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      startPending = false;
      // While the manager is neither loading nor expanding, an expandable playlist is requested
      // from the manager's saved file. The age limit is one day, 24 × 60 × 60 × 1000 = 86,400,000
      // ms, or zero while track info is shown or being fetched.
      if (!Audio239079_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio239079_track_types, R.array.Audio239079_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            boolean allowCache = true;
            if (showingTrackInfo || pendingTrackInfoItem != null) {
               allowCache = false;
            }
            long cacheAgeInMilliseconds = (allowCache ? 86400000L : 0L);   // allow cache up to a day except while showing track info
            loadPlaylistIfStale(cacheAgeInMilliseconds);
         }
         else {
            // A playlist that is not expandable is built right away from the resource arrays, with
            // the stored modes, and the rows are filled without waiting for a broadcast.
            Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
            playlistExpander.id = "Audio239079/playlist_719654_605300_239079";
            Playlist.PlaylistExpander trackExpander = playlistExpander.withResources(this, R.array.Audio239079_track_files,
                                                                                 R.array.Audio239079_track_titles,
                                                                                 R.array.Audio239079_track_descriptions,
                                                                                 R.array.Audio239079_track_types);
            trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            trackExpander.shuffleMode = loadShuffleMode();
            trackExpander.repeatMode = loadRepeatMode();
            trackExpander.ownerClassName = getClass().getName();
            playlist = trackExpander.build();
            refreshTrackList();
         }
      }
      else {
         // The manager is busy; a fresh start works out whether the playlist is expandable, and a
         // restored one keeps its saved flag. The refresh spinner starts if an expansion is
         // running.
         if (savedInstanceState == null) {
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio239079_track_types,
                                                                           R.array.Audio239079_track_files);
         }
         if (Audio239079_PlaylistManager.isExpanding(this)) {
            startRefreshSpinner();
         }
      }
      // Volume keys on this screen change the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }
      // Colours start from the theme; onToolbarSwatchReady applies them again once a swatch colour
      // is known.
      applyThemeColors(-1);
   }

   // -------------------------------------------------------------------------
   //
   //  isParentReachable
   //
   // -------------------------------------------------------------------------

   @Override
   protected boolean isParentReachable()
   {
      // Asks the shared navigation helper with the material style.
      return parentResolver.isReachable(this, "material");
   }

   // -------------------------------------------------------------------------
   //
   //  isToolbarEnabled
   //
   // -------------------------------------------------------------------------

   @SuppressWarnings("SameReturnValue")
   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   // -------------------------------------------------------------------------
   //
   //  setContentView
   //
   // -------------------------------------------------------------------------

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   // -------------------------------------------------------------------------
   //
   //  onRestart
   //
   // -------------------------------------------------------------------------

   @Override
   protected void onRestart()
   {
      // Only an expandable playlist needs work on return: an EXPANDED manager status triggers a
      // new expansion, and SAVED reloads the file if it is older than one day.
      super.onRestart();
      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio239079_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            loadPlaylistIfStale(86400000L);
         }
      }
   }

   // -------------------------------------------------------------------------
   //
   //  onRestoreInstanceState
   //
   // -------------------------------------------------------------------------

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   // -------------------------------------------------------------------------
   //
   //  onResume
   //
   // -------------------------------------------------------------------------

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   // -------------------------------------------------------------------------
   //
   //  onSaveInstanceState
   //
   // -------------------------------------------------------------------------

   @Override
   public void onSaveInstanceState(Bundle instanceState)
   {
      // Writes every instance field that onCreate reads back under the same keys.
      super.onSaveInstanceState(instanceState);
      if (pendingTrackInfoItem != null) {
         instanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
      }
      instanceState.putString("LastBad7Html", lastBadHtml);
      instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read live from the dialog's scroll view; when no dialog view exists,
      // no offset is stored and onCreate falls back to 0.
      if (showingTrackInfo) {
         if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
               trackInfoScrollY = scrollView.getScrollY();
               instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
         }
      }
      instanceState.putString("TrackInfoTitle", trackInfoTitle);
      instanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      instanceState.putString("TrackInfoArtist", trackInfoArtist);
      instanceState.putString("TrackInfoYear", trackInfoYear);
      instanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      instanceState.putString("TrackInfoDescription", trackInfoDescription);
      instanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      instanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      instanceState.putString("StatusText", statusText);
   }

   // -------------------------------------------------------------------------
   //
   //  onRetainCustomNonConfigurationInstance - called when the activity is being recreated due to a configuration change
   //
   // -------------------------------------------------------------------------

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Flags that the instance is being kept across the configuration change; onPause clears it
      // again.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   // -------------------------------------------------------------------------
   //
   //  onPause
   //
   // -------------------------------------------------------------------------

   @Override
   protected void onPause()
   {
      super.onPause();
      // The list position is stored on every pause so refreshTrackList can scroll back to it.
      saveListPosition();
      retainingInstance = false;
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      // When enabled, the share item is pinned to the toolbar with the share icon; otherwise it is
      // removed.
      if (shareActionEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }
      // The refresh item is kept only for expandable playlists, and a spinner request made before
      // the menu existed is carried out now.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressWhenReady) {
            startRefreshSpinner();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   // -------------------------------------------------------------------------
   //
   //  onPrepareOptionsMenu
   //
   // -------------------------------------------------------------------------

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // set checked state on screen shuffle menu item based of playlist shuffle state
      MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
      // The checked shuffle entry comes from the stored mode: SEQUENTIAL checks off, any other
      // mode checks on.
      if (shuffleModeItem != null) {
         SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
         if (shuffleModeMenu != null) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            shuffleMode = loadShuffleMode();
            int checkedMenuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            MenuItem checkedMenuItem = shuffleModeMenu.findItem(checkedMenuItemId);
            if (checkedMenuItem != null) {
               checkedMenuItem.setChecked(true);
            }
         }
      }
      // The checked repeat entry follows the stored mode, with OFF as the fallback.
      MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
      if (repeatModeItem != null) {
         SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
         if (repeatModeMenu != null) {
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            repeatMode = loadRepeatMode();
            int checkedMenuItemId;
            switch (repeatMode) {
               case OFF:
                  checkedMenuItemId = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  checkedMenuItemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  checkedMenuItemId = R.id.repeat_mode_all;
                  break;
               default:
                  checkedMenuItemId = R.id.repeat_mode_off;
                  break;
            }
            MenuItem checkedMenuItem = repeatModeMenu.findItem(checkedMenuItemId);
            if (checkedMenuItem != null) {
               checkedMenuItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   // -------------------------------------------------------------------------
   //
   //  onOptionsItemSelected
   //
   // -------------------------------------------------------------------------

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Items that leave consumedEvent false also reach super.onOptionsItemSelected.
      boolean consumedEvent = true;
      switch (item.getItemId()) {
         case R.id.stop:
            if (audioService != null) {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
            break;
         // Shuffle items are not marked consumed, so the base class sees them too.
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            consumedEvent = false;
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            consumedEvent = false;
            break;
         case R.id.repeat_mode_single:
            // Repeat items act only with a playlist; without one they pass to the base class.
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
               consumedEvent = false;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
               consumedEvent = false;
            }
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
               consumedEvent = false;
            }
            break;
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         // The current scroll position is saved before the expansion replaces the rows.
         case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
         // The share text comes from the service's now playing text, ignoring no_track, plus the
         // uri for a remote item. Without a track in the service it comes from the activity's
         // current item, and if still empty from the default theme's name.
         case R.id.share: {
            String nowPlayingText = "";
            if (audioService != null && audioService.hasTrack()) {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 &&
                   !title.equals(getString(R.string.no_track))) {
                  nowPlayingText = getString(R.string.listening_to, title);
               }
               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null) {
                  if (audioItem.isRemote()) {
                     if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                     }
                     nowPlayingText += audioItem.uri;
                  }
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               AudioItem audioItem = playlist.getCurrentItem();
               nowPlayingText = buildNowPlayingText(audioItem);
            }
            if (nowPlayingText.length() == 0) {
               nowPlayingText = getString(R.string.listening_to, ThemeColors.getName(this, defaultTheme));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(sendIntent);
            break;
         }
         default:
            consumedEvent = false;
      }
      return consumedEvent || super.onOptionsItemSelected(item);
   }

   /**
    * The menu item id carries the row index and the group id carries the action, as added in
    * onCreateContextMenu. An id of -1, or a group not handled here, goes to the base class.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      boolean consumedEvent = true;
      int index = item.getItemId();
      if (index != -1) {
         switch (item.getGroupId()) {
            // Group 6 fetches track info: the item is stored as pending and showDialog(3) leads to
            // onPrepareDialog starting the fetch.
            case 6:           // track info
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     audioItem.type.isLiveStream();
                     pendingTrackInfoItem = audioItem;
                     showDialog(3);
                  }
               }
               break;
            case 14:
            case 15:          // play
               playTrack(index);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               break;
            case 1:           // ringtone
               if (ringtoneMenuEnabled) {
                  // Sound actions need the write settings permission first, then storage; the
                  // group id becomes the request code that both steps carry.
                  if (!canWriteSettings()) {
                     requestWriteSettingsPermission(1, index);
                  }
                  else {
                     requestFileSavePermission(1, index);
                  }
               }
               break;
            case 2:           // notification sound
               if (notificationMenuEnabled) {
                  if (!canWriteSettings()) {
                     requestWriteSettingsPermission(2, index);
                  }
                  else {
                     requestFileSavePermission(2, index);
                  }
               }
               break;
            case 3:           // alarm sound
               if (alarmMenuEnabled) {
                  if (!canWriteSettings()) {
                     requestWriteSettingsPermission(3, index);
                  }
                  else {
                     requestFileSavePermission(3, index);
                  }
               }
               break;
            case 4:           // share
               if (shareMenuEnabled) {
                  Intent shareIntent = null;
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(index);
                     if (audioItem != null) {
                        String nowPlayingText = buildNowPlayingText(audioItem);
                        if (nowPlayingText.length() == 0) {
                           nowPlayingText = getString(R.string.listening_to, ThemeColors.getName(this, defaultTheme));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                     }
                     else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (shareIntent != null) {
                     startActivity(shareIntent);
                  }
               }
               break;
            case 16:          // pause
               if (audioService != null) {
                  // Pause and stop act only when the chosen row is the current track of the
                  // playlist the service is playing.
                  if (playlist != null &&
                      playlist.isSameAs(audioService.getPlaylist()) &&
                      playlist.isCurrentIndex(index)) {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(serviceIntent);
                  }
               }
               break;
            case 17:          // stop
               if (audioService != null) {
                  if (playlist != null &&
                      playlist.isSameAs(audioService.getPlaylist()) &&
                      playlist.isCurrentIndex(index)) {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(serviceIntent);
                  }
               }
               break;
            case 18:          // rewind
               if (audioService != null) {
                  if (playlist != null) {
                     // Rewinding the service's current track seeks to zero and resets the stored
                     // position in the cache. For any other row only the stored position is reset,
                     // and only with a bound cache.
                     boolean servicePlayingThis = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                     boolean listRefreshNeeded = false;
                     if (servicePlayingThis) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                           cacheService.putInt(playlist.getUri(index), 0);
                        }
                        listRefreshNeeded = true;
                     }
                     else {
                        if (cacheService != null) {
                           cacheService.putInt(playlist.getUri(index), 0);
                           listRefreshNeeded = true;
                        }
                     }
                     if (listRefreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                           adapter.notifyDataSetChanged();
                        }
                     }
                  }
               }
               break;
            case 11:          // queue download and play
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  // Download and play uses the bound cache directly, or else starts the cache
                  // service with a DOWNLOAD intent that has the auto play extra set to true.
                  if (audioItem != null &&
                      audioItem.isDownloadable() &&
                      !audioItem.type.isLiveStream()) {
                     if (cacheService != null) {
                        cacheService.download(audioItem.uri, false, true);
                     }
                     else {
                        Intent downloadIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null,
                                                           getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                        startService(downloadIntent);
                     }
                     getAnalyticsEventName();
                     getActivityTitleForAnalytics();
                  }
               }
               break;
            case 12:          // start download
               if (playlist != null) {
                  // Same as download and play, but with auto play off.
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null &&
                      audioItem.isDownloadable() &&
                      !audioItem.type.isLiveStream()) {
                     if (cacheService != null) {
                        cacheService.download(audioItem.uri, false, false);
                     }
                     else {
                        Intent downloadIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null,
                                                           getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                     }
                  }
               }
               break;
            case 13:          // cancel download
               // Cancelling needs a bound cache; without one nothing happens.
               if (playlist != null && cacheService != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     cacheService.cancelDownload(audioItem.uri);
                  }
               }
               break;
            case 19: {        // delete file
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     // Deleting works through the bound cache, or through a DELETE start intent
                     // when none is bound.
                     if (cacheService != null) {
                        cacheService.deleteFile(audioItem.uri);
                     }
                     else {
                        Intent deleteIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null,
                                                         getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                     }
                  }
               }
               break;
            }
            default:
               consumedEvent = super.onContextItemSelected(item);
               break;
         }
      }
      else {
         consumedEvent = super.onContextItemSelected(item);
      }
      return consumedEvent;
   }

   // -------------------------------------------------------------------------
   //
   //  onPrepareDialog
   //
   // -------------------------------------------------------------------------

   @SuppressWarnings("ConstantConditions")
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      // Dialog 2 shows the track info fields. For each of artist, album, year, stream and
      // description, the heading, divider and text are visible only when the text is non-empty.
      // Dialog 3 starts the fetch that fills those fields.
      super.onPrepareDialog(id, dialog);
      if (id == 2) {          // track info
         // Nothing is filled unless the info is meant to be visible and the dialog view has been
         // inflated.
         if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               // A missing or empty title is replaced by the track_has_no_title text.
               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  titleText.setText(trackInfoTitle);
               }
               else {
                  titleText.setText(getString(R.string.track_has_no_title));
               }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView infoArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);
            boolean hasArtistInfo = trackInfoArtist != null && trackInfoArtist.length() > 0;
            if (hasArtistInfo) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (infoArtist != null) {
                  infoArtist.setText(trackInfoArtist);
                  infoArtist.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (infoArtist != null) {
                  infoArtist.setVisibility(View.GONE);
               }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView infoAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);
            boolean hasAlbumInfo = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
            if (hasAlbumInfo) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (infoAlbum != null) {
                  infoAlbum.setText(trackInfoAlbum);
                  infoAlbum.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (infoAlbum != null) {
                  infoAlbum.setVisibility(View.GONE);
               }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView infoYear = (TextView)trackInfoView.findViewById(R.id.year_text);
            boolean hasYearInfo = trackInfoYear != null && trackInfoYear.length() > 0;
            if (hasYearInfo) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (infoYear != null) {
                  infoYear.setText(trackInfoYear);
                  infoYear.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (infoYear != null) {
                  infoYear.setVisibility(View.GONE);
               }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView infoShoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            boolean hasShoutcastInfo = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
            if (hasShoutcastInfo) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (infoShoutcast != null) {
                  infoShoutcast.setText(trackInfoShoutcast);
                  infoShoutcast.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (infoShoutcast != null) {
                  infoShoutcast.setVisibility(View.GONE);
               }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView infoDescription = (TextView)trackInfoView.findViewById(R.id.description_text);
            boolean hasDescriptionInfo = trackInfoDescription != null && trackInfoDescription.length() > 0;
            if (hasDescriptionInfo) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (infoDescription != null) {
                  infoDescription.setText(trackInfoDescription);
                  infoDescription.setVisibility(View.VISIBLE);
                  // The scroll position is restored in a posted runnable so it runs after the text
                  // has been laid out; scrolling before layout would not take effect.
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (infoDescription != null) {
                  infoDescription.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == 3) {     // getting track info
         // Starts the fetch that fits the track. Live streams use MetadataFetchTask unless the uri
         // equals lastBadHtml, in which case the dialog is shown with no stream data. Assets are
         // read through a file descriptor, and all other tracks use FileInfoTask.
         AudioItem audioItem = pendingTrackInfoItem;
         // With no pending item the progress dialog is removed in a posted runnable.
         if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
               if (isNewHtml(audioItem.uri)) {
                  pendingTrackInfoItem = audioItem;

                  // The listener is given this activity and the item; the task's result goes
                  // through it.
                  MetadataFetchTask.ResultListener onLoaded = new Audio239079$16(this, audioItem);

                  MetadataFetchTask metadataFetchTask = new MetadataFetchTask(onLoaded);
                  // Stored so the progress dialog's cancel listener and onDestroy can cancel it.
                  trackInfoTask = metadataFetchTask;
                  metadataFetchTask.execute(new String[] {audioItem.uri});
               }
               else {
                  showTrackInfoDialog(audioItem, TrackInfo2.empty());
               }
            }
            else {
               pendingTrackInfoItem = audioItem;

               // A final copy for the runnable posted on the error path.
               final AudioItem item = audioItem;
               TrackInfoListener onLoaded = new Audio239079$17(this, audioItem);

               if (audioItem.isAsset()) {
                  AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(onLoaded);
                  trackInfoTask = assetTrackInfoTask;
                  try {
                     String sourceUri = audioItem.uri;
                     String folder = playlist != null ? playlist.folder : null;
                     // The asset path is the folder joined to the uri when a folder is set. For
                     // example, folder "music" and uri "a.mp3" give "music/a.mp3". A playlist
                     // that is not loaded yet counts as no folder.
                     String assetPath = folder != null && !"".equals(folder) ? folder + "/" + sourceUri : sourceUri;
                     // Asset track info is read through a file descriptor opened from the app's
                     // assets.
                     AssetFileDescriptor afd = getAssets().openFd(assetPath);
                     assetTrackInfoTask.execute(new AssetFileDescriptor[] {afd});
                  }
                  catch (IOException error) {
                     error.printStackTrace();
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
                     if (handler != null) {
                        handler.post(new Runnable() {
                           @Override
                           public final void run()
                           {
                              showTrackInfoDialog(item, null);
                           }
                        });
                     }
                  }
               }
               else {
                  // Any other track is read by FileInfoTask from its uri.
                  FileInfoTask localTrackInfoTask = new FileInfoTask(onLoaded);
                  trackInfoTask = localTrackInfoTask;
                  localTrackInfoTask.execute(new String[] {audioItem.uri});
               }
            }
         }
         else {
            if (handler != null) {
               handler.post(new Runnable() {
                  @Override
                  public final void run()
                  {
                     removeDialog(3);
                  }
               });
            }
         }
      }
   }

   /**
    * Dialog 2 is the track info dialog and dialog 3 the getting track info progress dialog; other
    * ids go to the base class.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;
      switch (id) {
         case 2:              // track info
            // The view is kept in trackInfoView, which onPrepareDialog fills and
            // onSaveInstanceState reads the scroll offset from.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.c.a(this)
                  .a()
                  .a(trackInfoView)
                  .a(new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        // Pressing the button or cancelling clears showingTrackInfo, so the dialog
                        // is not restored after a restart.
                        showingTrackInfo = false;
                     }
                  })
                  .a(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog)
                     {
                        showingTrackInfo = false;
                     }
                  })
                  .b();
            break;
         case 3: {            // getting track info
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            // The fetch has no known length, so the progress dialog is indeterminate.
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // Cancelling stops the running fetch and removes the dialog, so a late result
                  // has no pending item to show.
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
                     removeDialog(3);
                  }
               }
            });
            break;
         }
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   // -------------------------------------------------------------------------
   //
   //  onDestroy
   //
   // -------------------------------------------------------------------------

   @Override
   protected void onDestroy()
   {
      // The fetch task and the blinker are stopped so neither touches the destroyed screen.
      super.onDestroy();
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackInfoItem = null;
      if (blinker != null) {
         blinker.stop();
      }
      audioService = null;
   }

   // -------------------------------------------------------------------------
   //
   //  onUserLeaveHint
   //
   // -------------------------------------------------------------------------

   @Override
   protected void onUserLeaveHint()
   {
   }

   // -------------------------------------------------------------------------
   //
   //  onActivityResult
   //
   // -------------------------------------------------------------------------

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent)
   {
      // Request code 50 is the write settings screen opened by requestWriteSettingsPermission.
      switch (requestCode) {
         case 50:
            // Without the permission the sound request is dropped; with it, the storage step
            // follows for the same type and row.
            if (!canWriteSettings()) {
               pendingPermissionType = -1;
               pendingTrackIndex = -1;
            }
            else {
               if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                  requestFileSavePermission(pendingPermissionType, pendingTrackIndex);
               }
            }
            break;
      }
      super.onActivityResult(requestCode, resultCode, intent);
   }

   // -------------------------------------------------------------------------
   //
   //  onRequestPermissionsResult
   //
   // -------------------------------------------------------------------------

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // An empty grantResults, as on an interrupted request, does nothing. Only request codes 1, 2
      // and 3 are handled here, and the pending state is cleared after any result.
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0) {
               boolean wroteSettings = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
               if (wroteSettings) {
                  setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
               }
            }
            break;
         case 2:
            if (grantResults.length > 0) {
               boolean wroteSettings = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
               if (wroteSettings) {
                  setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
               }
            }
            break;
         case 3:
            if (grantResults.length > 0) {
               boolean wroteSettings = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
               if (wroteSettings) {
                  setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
               }
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
   }

   // -------------------------------------------------------------------------
   //
   //  updateSeekBar
   //
   // -------------------------------------------------------------------------

   private SeekBar seekBar;

   /**
    * The seek bar is looked up on every call. It is enabled only while the service plays this
    * playlist, and it then takes the service's duration as its maximum and the position as its
    * progress.
    */
   private void updateSeekBar()
   {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());
               // The title is set from the service only while trackTitleView is null, as after
               // playTrack or onStop cleared it.
               if (trackTitleView == null) {
                  String title = audioService.getNowPlayingText();
                  setTrackTitle(title);
               }
               int currentTime = audioService.getPosition();
               // A position of -1 means unknown and shows as zero.
               if (currentTime != -1) {
                  seekBar.setProgress(currentTime);
                  String currentTimeString = TimeFormatter.format(currentTime);
                  setCurrentTime(currentTimeString);
               }
               else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
               int duration = audioService.getDuration();
               if (duration != -1) {
                  String totalTimeString = TimeFormatter.format(duration);
                  setTotalTime(totalTimeString);
               }
               else {
                  setTotalTime("0:00");
               }
               // While playing, progressUpdater is scheduled one second ahead to keep the bar
               // moving.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else {
               seekBar.setProgress(0);
            }
            // The listener is replaced on each refresh. Only changes made by the user seek, and
            // only when this playlist is the one playing; the time text follows the thumb either
            // way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {}
               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {}
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  if (fromUser) {
                     if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                           audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                     }
                  }
               }
            });
            // Play or pause is chosen from the service's real play state.
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else {
            seekBar.setEnabled(false);
         }
      }
   }

   // -------------------------------------------------------------------------
   //
   //  savePlaylist
   //
   // -------------------------------------------------------------------------

   private void savePlaylist()
   {
      // The playlist is put in the manager's static slot before the save intent is sent, since the
      // intent carries only the file name.
      Intent browseIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239079.PlaylistManager.action.SAVE", null, this,
                                       Audio239079_PlaylistManager.class);
      browseIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239079_playlist.json");
      Audio239079_PlaylistManager.setCurrentPlaylist(playlist);
      startService(browseIntent);
   }

   /**
    * Moves the seek bar and time once a second. It posts itself again only while the service is
    * playing, so the loop ends on pause or stop, or once onStop clears the seek bar.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run()
      {
         if (audioService != null) {
            if (seekBar != null) {
               int currentTime = audioService.getPosition();
               if (currentTime != -1) {
                  seekBar.setProgress(currentTime);
                  String currentTimeString = TimeFormatter.format(currentTime);
                  setCurrentTime(currentTimeString);
               }
               else {
                  seekBar.setProgress(currentTime);
                  setCurrentTime("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   // -------------------------------------------------------------------------
   //
   //  isPlayingThisPlaylist
   //
   // -------------------------------------------------------------------------

   private boolean isPlayingThisPlaylist()
   {
      // True only when the service is connected and holds a playlist that isSameAs the activity's.
      return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
   }

   // -------------------------------------------------------------------------
   //
   //  canWriteSettings
   //
   // -------------------------------------------------------------------------

   private boolean canWriteSettings()
   {
      // Before API 23 there is no runtime write settings permission, so the check passes.
      boolean can = true;
      if (Build.VERSION.SDK_INT >= 23) {
         can = Settings.System.canWrite(this);
      }
      return can;
   }

   // -------------------------------------------------------------------------
   //
   //  hasTelephony - returns true unless the device reports no phone radio
   //
   // -------------------------------------------------------------------------

   private boolean hasTelephony()
   {
      // A missing telephony manager counts as having a phone; only a reported phone type of none
      // returns false.
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   // -------------------------------------------------------------------------
   //
   //  onClick
   //
   // -------------------------------------------------------------------------

   @Override
   public void onClick(View view)
   {
      // Play hands the playlist to the service and starts it at the current index, or 0 without a
      // playlist.
      if (view != null) {
         switch (view.getId()) {
            case R.id.play:
               if (audioService != null) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
                  int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                  Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                  playerIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", trackIndex);
                  playerIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                  startService(playerIntent);
                  getAnalyticsEventName();
                  getActivityTitleForAnalytics();
               }
               break;
            case R.id.pause:
               if (audioService != null) {
                  Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(serviceIntent);
               }
               break;
            case R.id.stop:
               if (audioService != null) {
                  Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(serviceIntent);
               }
               break;
            // Previous and next go to the service when it plays this playlist; otherwise they only
            // move the activity's current index and redraw the rows, without starting playback.
            case R.id.prev:
               if (isPlayingThisPlaylist()) {
                  Intent serviceIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                  startService(serviceIntent);
               }
               else {
                  if (playlist != null) {
                     playlist.previous();
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
               }
               break;
            case R.id.next:
               if (isPlayingThisPlaylist()) {
                  Intent serviceIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                  startService(serviceIntent);
               }
               else {
                  if (playlist != null) {
                     playlist.advance(Playlist.AdvanceReason.MANUAL);
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
               }
               break;
            case R.id.indicator_shuffle:
               // Shuffle toggles between the two modes based on the stored mode, not on the
               // playlist field.
               if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                  setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
               }
               else {
                  setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
               }
               break;
            case R.id.indicator_repeat: {
               // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
               // toast for each step.
               Playlist.RepeatMode repeatMode = loadRepeatMode();
               switch (repeatMode) {
                  case OFF:
                     setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                     break;
                  case ONE_TRACK:
                     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                     break;
                  case ALL_TRACKS:
                     setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                     break;
                  default:
                     break;
               }
               break;
            }
         }
      }
   }

   // -------------------------------------------------------------------------
   //
   //  onItemClick
   //
   // -------------------------------------------------------------------------

   @Override
   public final void onItemClick(int index)
   {
      // Negative indexes, such as a row with no adapter position, are ignored.
      if (index >= 0) {
         playTrack(index);
         getAnalyticsEventName();
         getActivityTitleForAnalytics();
      }
   }

   // -------------------------------------------------------------------------
   //
   //  onCreateContextMenu
   //
   // -------------------------------------------------------------------------

   @Override
   public final void onCreateContextMenu(ContextMenu menu, int index)
   {
      // Adds entries only for a valid row. Their group ids are the actions that
      // onContextItemSelected checks: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
      // The item id is the row index.
      if (playlist != null && playlist.isValidIndex(index)) {
         AudioItem audioItem = playlist.getItem(index);
         if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry also needs a phone radio, matching the check in setAudioAsSound.
         if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationMenuEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmMenuEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareMenuEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
         }
      }
   }

   // -------------------------------------------------------------------------
   //
   //  onStart
   //
   // -------------------------------------------------------------------------

   @Override
   protected void onStart()
   {
      // Binds to the player unless a bind is done or pending, registers the receivers that are not
      // registered, binds the cache for the podcast player, then refreshes the seek bar.
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         // Binding with the START action uses BIND_AUTO_CREATE, so the service is created if it is
         // not running.
         Intent playerIntent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
         playerIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
         bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
         filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
         filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
         filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            registerReceiver(audioServiceReceiver, filter);
         }
      }
      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            registerReceiver(ringtoneReceiver, filter);
         }
      }
      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio239079.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239079.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239079.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            registerReceiver(playlistReceiver, filter);
         }
      }
      // The podcast player keeps remote tracks in the download cache.
      if (playerType == PlayerType.PODCAST) {
         if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
         }
         if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
            filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
         }
      }

      updateSeekBar();
   }

   // -------------------------------------------------------------------------
   //
   //  onStop
   //
   // -------------------------------------------------------------------------

   @Override
   protected void onStop()
   {
      super.onStop();
      // An expandable playlist is saved on stop unless the manager is already saving or expanding.
      if (playlistExpandable && !Audio239079_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }
      // The running cache sync is cancelled so it stops touching this activity's fields.
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }
      // Both binding flags are reset so the next onStart binds again.
      if (serviceBound) {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if (audioServiceReceiver != null) {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null) {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      if (cacheServiceBound) {
         unbindService(cacheConnection);
         cacheServiceBound = false;
      }
      if (cacheReceiver != null) {
         unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }

      // Both views are dropped so the next start looks them up again and updateSeekBar reshows the
      // title.
      trackTitleView = null;
      seekBar = null;
      stopRefreshSpinner();
   }

   // -------------------------------------------------------------------------
   //
   //  getSoundTypeName
   //
   // -------------------------------------------------------------------------

   private String getSoundTypeName(int type)
   {
      // Maps a RingtoneManager type to its display name; any other value throws
      // IllegalArgumentException.
      String type_name = null;
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            type_name = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            type_name = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            type_name = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return type_name;
   }

   // -------------------------------------------------------------------------
   //
   //  setTrackTitle
   //
   // -------------------------------------------------------------------------

   private TextView trackTitleView;

   private void setTrackTitle(String title)
   {
      // The text is recorded in statusText first, so it is saved with the instance even when the
      // view is missing.
      statusText = title;
      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   // -------------------------------------------------------------------------
   //
   //  onToolbarSwatchReady
   //
   // -------------------------------------------------------------------------

   @Override
   protected void onToolbarSwatchReady(int toolbarColor, int activeColor)
   {
      // A toolbar colour of -1 leaves the control bar background alone; the active colour goes to
      // applyThemeColors either way, where -1 means take it from the theme.
      if (toolbarColor != -1) {
         this.toolbarColor = toolbarColor;
         LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(this.toolbarColor);
         }
      }
      applyThemeColors(activeColor);
   }

   // -------------------------------------------------------------------------
   //
   //  expandPlaylist - ask the playlist manager to expand and save the playlist
   //
   // -------------------------------------------------------------------------

   private void expandPlaylist()
   {
      // An empty playlist carrying the id and the stored modes is put in the manager's static
      // slot, and the intent carries the resource array ids to expand and asks for a save
      // afterwards. The result comes back as PLAYLIST_EXPANDED.
      Intent expandIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239079.PlaylistManager.action.EXPAND", null,
                                       getApplicationContext(), Audio239079_PlaylistManager.class);
      Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
      playlistExpander.id = "Audio239079/playlist_719654_605300_239079";
      playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      playlistExpander.shuffleMode = loadShuffleMode();
      playlistExpander.repeatMode = loadRepeatMode();
      playlistExpander.ownerClassName = getClass().getName();
      Audio239079_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
      expandIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239079_track_files);
      expandIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239079_track_titles);
      expandIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239079_track_descriptions);
      expandIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239079_track_types);
      expandIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239079_playlist.json");
      expandIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandIntent);
      startRefreshSpinner();
   }

   // -------------------------------------------------------------------------
   //
   //  refreshTrackList
   //
   // -------------------------------------------------------------------------

   private void refreshTrackList()
   {
      // The first call creates the adapter; later calls give the existing one the new playlist.
      if (recyclerView != null) {
         if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio239079));
         }
         else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
            }
         }
         // The rows show the cache entries' states, also when the cache was loaded first.
         ((PlaylistAdapter) recyclerView.getAdapter()).setCache(cacheService);
         // The list position lives in this activity's own preferences, separate from the shared
         // file that holds the modes.
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
               layoutManager.scrollToPosition(position);
            }
         }
         // A pending start plays the first track when the service is stopped, or paused on a
         // different playlist, and is cleared once the service and playlist both exist.
         if (startPending) {
            if (playlist != null && audioService != null) {
               boolean servicePlayingThis = playlist.isSameAs(audioService.getPlaylist());
               if (audioService.isStopped() || (audioService.isPaused() && !servicePlayingThis)) {
                  playTrack(0);
               }
               startPending = false;
            }
         }
      }
   }

   // -------------------------------------------------------------------------
   //
   //  loadRepeatMode
   //
   // -------------------------------------------------------------------------

   private Playlist.RepeatMode loadRepeatMode()
   {
      // The stored name is parsed with valueOf, OFF when nothing is stored; a stored name that is
      // not a RepeatMode constant throws. For example, a stored ONE_TRACK gives ONE_TRACK. The
      // fallbacks below apply only when nothing was read.
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", 0);
      if (prefs != null) {
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      if (repeatMode == null) {
         if (playlist != null) {
            repeatMode = playlist.repeatMode;
         }
         else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
         }
         else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }
      return repeatMode;
   }

   // -------------------------------------------------------------------------
   //
   //  loadShuffleMode
   //
   // -------------------------------------------------------------------------

   private Playlist.ShuffleMode loadShuffleMode()
   {
      // Same scheme as loadRepeatMode, with SEQUENTIAL as the default name.
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", 0);
      if (prefs != null) {
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         }
         else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         }
         else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   // -------------------------------------------------------------------------
   //
   //  saveListPosition
   //
   // -------------------------------------------------------------------------

   private void saveListPosition()
   {
      // Stores the first fully visible row, 0 when none is fully visible, and the playlist's state
      // and current index when a playlist exists.
      if (layoutManager != null) {
         int position = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == -1) {
            position = 0;
         }
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
               prefsEditor.putInt("listIndex", position);
               if (playlist != null) {
                  prefsEditor.putString("playerState", playlist.playbackState.name());
                  prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               prefsEditor.commit();
            }
         }
      }
   }

   // -------------------------------------------------------------------------
   //
   //  stopRefreshSpinner
   //
   // -------------------------------------------------------------------------

   private void stopRefreshSpinner()
   {
      // Clears any spinner request that was waiting for the menu.
      if (refreshMenuItem != null) {
         android.support.v4.view.g.a(refreshMenuItem);
      }
      progressWhenReady = false;
   }

   // -------------------------------------------------------------------------
   //
   //  startRefreshSpinner
   //
   // -------------------------------------------------------------------------

   private void startRefreshSpinner()
   {
      // Without the menu item the request is only recorded, and onCreateOptionsMenu starts the
      // spinner once the item exists.
      if (refreshMenuItem != null) {
         android.support.v4.view.g.b(refreshMenuItem);
         progressWhenReady = false;
      }
      else {
         progressWhenReady = true;
      }
   }


   // Empties the texts that the track info dialog shows.
   static void clearTrackInfoFields(Audio239079 activity) {
      // Takes the activity as a parameter, so code outside an instance method can reset the dialog
      // texts.
      activity.trackInfoTitle = "";
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = "";
   }

   // A new track info starts at the top of the dialog.
   static void prepareTrackInfoView(Audio239079 activity) {
      activity.trackInfoScrollY = 0;
   }

   // Scrolls the track info view, once the dialog has made it, to the kept position.
   static void updateTrackInfoView(Audio239079 activity) {
      // The scroll view is found inside the inflated dialog content, under the same id
      // onSaveInstanceState reads the offset from.
      if (activity.trackInfoView != null) {
         activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
      }
   }
}
