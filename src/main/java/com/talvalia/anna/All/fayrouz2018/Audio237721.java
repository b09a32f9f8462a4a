/*
 * Runs a playlist screen for audio tracks: it lists the tracks in a RecyclerView, drives playback
 * through a bound AudioService, and mirrors the service's state, position and now-playing text in
 * the play, pause, seek and time controls. The playlist either comes straight from resource arrays
 * or, when it is expandable, from Audio237721_PlaylistManager, which loads, expands and saves it
 * in the background and reports back by broadcast to PlaylistManagerReceiver. The playlist and
 * audioService fields are the shared state; when the service already holds a matching playlist,
 * both end up using the same instance. onStart binds the services and registers the receivers, and
 * onStop undoes both, so broadcasts only reach the screen while it is started. Long-press menus
 * add per-track info, sharing, cache downloads and setting a track as ringtone, notification or
 * alarm sound, the last after write-settings and storage permission round trips.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.Manifest;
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
import android.content.res.Resources;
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so playTrack and onContextItemSelected are reached from both the controls
 * and the rows.
 */
public class Audio237721 extends AndromoActivity implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   /**
    * These ids serve three roles: the group id of each context menu entry, whose item id is the
    * row position; the pendingType values; and the request codes of the storage permission
    * request, which onRequestPermissionsResult switches on to pick the sound type.
    */
   private static final int CONTEXT_MENU_RINGTONE = 1;
   private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
   private static final int CONTEXT_MENU_ALARM_SOUND = 3;
   private static final int CONTEXT_MENU_SHARE = 4;
   private static final int CONTEXT_MENU_TRACK_INFO = 6;
   /**
    * onCreateContextMenu here adds none of the groups from this one on, while
    * onContextItemSelected still handles each of them.
    */
   private static final int CONTEXT_MENU_DOWNLOAD_PLAY = 11;
   private static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
   private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
   private static final int CONTEXT_MENU_RESUME = 14;
   private static final int CONTEXT_MENU_PLAY = 15;
   private static final int CONTEXT_MENU_PAUSE = 16;
   private static final int CONTEXT_MENU_STOP = 17;
   private static final int CONTEXT_MENU_REPLAY = 18;
   private static final int CONTEXT_MENU_DELETE_FILE = 19;

   /**
    * Request code for the system write-settings screen; onActivityResult uses it to resume a
    * pending sound request.
    */
   private static final int REQUEST_SETTINGS = 50;

   /**
    * Ids for the showDialog mechanism: onCreateDialog builds the dialog for each, and
    * onPrepareDialog fills it before every show.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;

   /**
    * Both keys store an enum constant's name in the PREFNAME preferences, and the getters read
    * them back with valueOf, so a stored text that is not a constant name throws.
    */
   private static final String PREF_PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
   private static final String PREF_PLAYLIST_REPEAT_MODE = "REPEAT_MODE";

   /**
    * -1 marks the accent color as not yet set; onCreate then takes ThemeColors.getDefault, and the
    * share fallbacks name this color.
    */
   int accentColor = -1;

   /**
    * PLAYLIST_FILENAME is the file the playlist manager loads from and saves to in loadPlaylist,
    * savePlaylistState and expandPlaylist; CACHE_FILENAME is the file the cache service is asked
    * to load once it is bound.
    */
   static final String PLAYLIST_FILENAME = "Audio237721_playlist.json";
   static final String CACHE_FILENAME = "Audio237721_cache.dat";
   /**
    * Preferences file for the shuffle and repeat modes, shared by every instance of this screen
    * because the name is fixed.
    */
   private static final String PREFNAME = "com.talvalia.anna.All.fayrouz2018.AudioActivity";
   /**
    * Id given to every Playlist.PlaylistExpander this screen builds, both in onCreate and in
    * expandPlaylist.
    */
   private static final String playlistPath = "Audio237721/playlist_719654_605300_237721";

   /**
    * Replaced wholesale when the playlist manager reports a loaded or expanded list, and swapped
    * for the service's own instance in onServiceConnected when the two match, so later changes
    * such as shuffling then reach both.
    */
   private Playlist playlist;

   /**
    * Set in playerConnection.onServiceConnected and cleared only in onDestroy; every caller checks
    * it for null before use.
    */
   private AudioService audioService;

   /**
    * Last text passed to setStatusText; it survives rotation through the StatusText key and is
    * compared with the no_track string to tell a cleared title from the placeholder.
    */
   private String statusText;
   /**
    * The view fields below are looked up lazily with findViewById on first use; onStop nulls
    * titleView and seekBar so the next use finds them again.
    */
   private TextView titleView;
   private TextView totalTimeView;
   private TextView currentTimeView;
   private SeekBar seekBar;
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * The running metadata task for the track info dialog; cancelling the progress dialog or
    * destroying the activity cancels it, and showTrackInfoOnUi clears it when results arrive.
    */
   Loadable getTrackInfoOnShowTask;
   /**
    * Item whose info the progress dialog is fetching; it must be set before
    * showDialog(DIALOG_GETTING_TRACK_INFO) and is saved under GettingTrackInfo so a fetch
    * interrupted by rotation starts again.
    */
   AudioItem pendingItem;

   /**
    * The sound type and row waiting for a permission or settings round trip; -1 in either means
    * none is pending, and every accept, decline and result path resets both.
    */
   private int pendingType = -1;
   private int pendingIndex = -1;

   /**
    * Read in onStart; only the PODCAST type binds the cache service and listens for its
    * broadcasts.
    */
   private PlayerType playerType = PlayerType.STREAM;
   private boolean cacheBound;
   private AudioCacheService cacheService;
   private Cache cacheBinding;
   private AudioServiceReceiver audioReceiver;
   /**
    * Current cache reconciliation task; onStop cancels it, and each LOADED broadcast starts a
    * fresh one.
    */
   private CacheSyncTask cacheSyncTask;

   /**
    * Inflated once in onCreateDialog and reused by onPrepareDialog, onSaveInstanceState and
    * positionTrackInfoDialog.
    */
   private View trackInfoView;
   /**
    * Texts the track info dialog shows; kept in fields so onSaveInstanceState can store them and
    * onPrepareDialog can refill a recreated dialog.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Scroll offset of the dialog's text, captured in onSaveInstanceState only while the dialog
    * shows and reset to 0 for each newly fetched track.
    */
   int trackInfoScrollY;
   /**
    * One reused Toast for mode changes and cache errors, created lazily by showToast.
    */
   private Toast toast = null;

   /**
    * Each receiver field is set when onStart registers it and nulled when onStop unregisters it;
    * onStart registers only when the field is null, which keeps repeated starts from registering
    * twice.
    */
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private AudioCacheServiceReceiver cacheReceiver;

   /**
    * True while the track info dialog is meant to be visible; it is saved across rotation, and the
    * dialog's button and cancel listeners clear it.
    */
   boolean showingTrackInfo;
   /**
    * Uri that differsFromLastBad compares against; restored and saved with the instance state.
    */
   volatile String lastBadHtml;

   /**
    * Toolbar primary color from the swatch, used as the controls' background.
    */
   private int toolbarColor;

   /**
    * Tints for the control icons and texts; applyThemeColor sets both, and the shuffle and repeat
    * indicators pick one of them per mode.
    */
   private int activeColor = -536870913;
   private int inactiveColor = -536870913;

   /**
    * True when the playlist goes through the playlist manager instead of being built directly from
    * resources; it then drives saving in onStop and reloading in onRestart, and it is kept in the
    * instance state.
    */
   private boolean playlistExpandable;
   /**
    * Display rotation captured in onCreate.
    */
   private int rotation = -1;
   /**
    * serviceBinding is raised before bindService and serviceBound once the connection arrives, so
    * onStart does not bind a second time while a bind is in flight; once bound, onStop unbinds and
    * clears both.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * When true, the next updateList or service connection starts track 0 and then clears it;
    * onCreate sets it false.
    */
   private boolean scrollPending;

   /**
    * Switches for the context menu entries and the toolbar share item; onContextItemSelected
    * checks them again before acting.
    */
   private boolean showRingtone = true;
   private boolean showNotification = true;
   private boolean showAlarm = true;
   private boolean showShare = true;
   private boolean showShareMenu = true;

   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause.
    */
   private boolean retaining;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Refresh menu item while the menu holds one, else null; starting and stopping the refresh
    * animation need it.
    */
   private MenuItem refreshItem;
   /**
    * progressPending records a refresh animation asked for before the menu existed, so
    * onCreateOptionsMenu can start it then; refreshNeeded decides whether the refresh item stays
    * in the menu.
    */
   private boolean progressPending;
   private boolean refreshNeeded;

   private static boolean initialized = true;

   /**
    * Phase of the blinking current-time label while paused.
    */
   private boolean blinkOn = false;

   /**
    * Built on the thread creating the activity, so runnables posted from task listeners run on the
    * UI thread.
    */
   private final Handler handler = new Handler();
   /**
    * Static, so one helper serves every instance when isParentReachable asks.
    */
   private static AndromoActivity.NavigationHelper navigationHelper =
      new AndromoActivity.NavigationHelper();

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   /**
    * Yields "audio_event": the lowercased type name with an "_event" suffix.
    */
   private static String getEventName()
   {
      String eventName = "Audio".toLowerCase() + "_event";
      return eventName;
   }

   /**
    * Builds the share text for an item. With a title, the non-empty artist, album and year follow
    * in parentheses, comma-separated in that order, and a remote item's uri is appended after a
    * space; without a title, the uri alone is used. For example title "T", album "B", year "Y" and
    * no artist give "T (B, Y)". The result is always wrapped in the listening_to string, even when
    * the inner text is empty.
    */
   private String getListeningText(AudioItem item)
   {
      // Stays empty for a null item or one with neither title nor uri.
      String listeningTo = "";

      if (item != null)
      {
         String itemTitle = item.title;

         if (itemTitle != null && itemTitle.length() > 0)
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            listeningTo = itemTitle;

            // The parentheses appear only when at least one of the three parts is present, so a
            // bare title gets no empty "()".
            if (hasArtist || hasAlbum || hasYear)
            {
               listeningTo += " (";

               if (hasArtist)
               {
                  listeningTo += artist;

                  if (hasAlbum)
                  {
                     listeningTo += ", " + album;
                  }

                  if (hasYear)
                  {
                     listeningTo += ", " + year;
                  }
               }
               else if (hasAlbum)
               {
                  listeningTo += album;

                  if (hasYear)
                  {
                     listeningTo += ", " + year;
                  }
               }
               else if (hasYear)
               {
                  listeningTo += year;
               }

               listeningTo += ")";
            }

            if (item.isRemote())
            {
               if (listeningTo.length() > 0)
               {
                  listeningTo += " ";
               }

               listeningTo += item.uri;
            }
         }
         else
         {
            String url = item.uri;

            if (url != null && url.length() > 0)
            {
               listeningTo = item.uri;
            }
         }
      }

      return getString(R.string.listening_to, listeningTo);
   }

   /**
    * Registered in onStart for the ringtone-set and error broadcasts that SetRingtoneService
    * reports.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Keeps the controls in step with AudioService broadcasts. Nothing is applied unless the
    * service is playing this screen's playlist, so playback started from another playlist leaves
    * these controls alone.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (isPlayingCurrentPlaylist())
         {
            if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action))
            {
               String stateName =
                  intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
               intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);

               // valueOf needs the STATE extra to name a PlaybackState constant exactly; a missing
               // or unknown name throws.
               AudioService.PlaybackState state =
                  AudioService.PlaybackState.valueOf(stateName);

               switch (state)
               {
                  // Stopped resets the position to zero and shows play; the blink timer is stopped
                  // and the time label forced visible, since a pause may have left it hidden
                  // mid-blink. The title is blanked unless it holds the no_track placeholder.
                  case Stopped:
                     if (seekBar == null)
                     {
                        seekBar = ((SeekBar) findViewById(R.id.seekbar));
                     }

                     if (seekBar != null)
                     {
                        seekBar.setProgress(0);
                     }

                     setCurrentTime("0:00");
                     updatePlayPauseButtons(false);

                     if (blinkTimer != null && currentTimeView != null)
                     {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }

                     if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     {
                        setStatusText("");
                     }

                     break;

                  // Preparing already shows pause and the service's now-playing text, with the
                  // position reset to zero for the new track.
                  case Preparing:
                     if (audioService != null)
                     {
                        setStatusText(audioService.getNowPlayingText());
                     }

                     updatePlayPauseButtons(true);

                     if (blinkTimer != null && currentTimeView != null)
                     {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }

                     if (seekBar != null)
                     {
                        seekBar.setProgress(0);
                     }

                     setCurrentTime("0:00");
                     break;

                  // updateProgress refreshes the seek bar's range and reschedules progressUpdater
                  // now that the service plays.
                  case Playing:
                     updateProgress();
                     updatePlayPauseButtons(true);

                     if (blinkTimer != null && currentTimeView != null)
                     {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }

                     break;

                  // Paused shows play and starts blinking the current time.
                  case Paused:
                     updatePlayPauseButtons(false);

                     if (blinkTimer != null)
                     {
                        blinkTimer.start();
                     }

                     break;

                  default:
                     break;
               }

               // Rows are redrawn on every state change so the current track's row reflects it;
               // recyclerView is set in onCreate, before onStart registers this receiver.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action))
            {
               if (seekBar != null)
               {
                  // The position goes straight into the seek bar, whose maximum updateProgress set
                  // from getDuration, and through TimeFormatter into the time label.
                  int seekPosition =
                     intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);

                  seekBar.setProgress(seekPosition);
                  setCurrentTime(TimeFormatter.format(seekPosition));
               }
            }
            else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
               String nowPlaying =
                  intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");

               // An empty text shows the no_track placeholder. A non-empty text is blanked when
               // the service is stopped and the title was already cleared: a title of "" is not
               // the placeholder, so it stays "".
               if (nowPlaying == null || nowPlaying.length() == 0)
               {
                  nowPlaying = getString(R.string.no_track);
               }
               else
               {
                  if (audioService != null &&
                      audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                      statusText != null &&
                      !statusText.equals(getString(R.string.no_track)))
                  {
                     nowPlaying = "";
                  }
               }

               setStatusText(nowPlaying);
            }
            else if ("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action))
            {
               // Errors replace the title; a missing message leaves it unchanged.
               String errorMessage =
                  intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");

               if (errorMessage != null)
               {
                  setStatusText(errorMessage);
               }
            }
         }
      }
   }

   /**
    * True only when the service is bound, this screen has a playlist and the service holds a
    * matching one; most control actions and all AudioService broadcasts depend on it.
    */
   private boolean isPlayingCurrentPlaylist()
   {
      return audioService != null && playlist != null &&
             playlist.matches(audioService.getPlaylist());
   }

   /**
    * Handles cache service broadcasts, registered only for the PODCAST player type. Any broadcast,
    * whatever its action, ends with the adapter receiving the current cache service so rows show
    * fresh cache states.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action))
         {
            // The loaded entries are brought in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist, services and views through this field, so it must be
            // set before execute.
            cacheSyncTask.activity = Audio237721.this;
            cacheSyncTask.execute();
         }
         else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action))
         {
            // showToast skips a null or empty message.
            showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
         }
         else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null)
         {
            // Downloaded to be played: it plays from the cache.
            playTrack(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
         }

         // The rows show each entry's state.
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

         // cacheService may still be null here if the connection has not arrived; the adapter then
         // gets null.
         if (adapter != null)
         {
            adapter.setCache(cacheService);
         }
      }
   }

   /**
    * Stores the text even when no title view exists yet, so the saved state and later comparisons
    * still see it.
    */
   private void setStatusText(String title)
   {
      statusText = title;

      if (titleView == null)
      {
         titleView = ((TextView) findViewById(R.id.track_title));
      }

      if (titleView != null)
      {
         titleView.setText(title);
      }
   }

   /**
    * Exactly one of play and pause is visible: pause only when playback runs and the service holds
    * this screen's playlist, so playback of another list shows play here.
    */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      boolean showPause = isPlaying && isPlayingCurrentPlaylist();

      if (playButton == null)
      {
         playButton = ((ImageButton) findViewById(R.id.play));
      }

      if (playButton != null)
      {
         if (showPause)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null)
      {
         pauseButton = ((ImageButton) findViewById(R.id.pause));
      }

      if (pauseButton != null)
      {
         if (showPause)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Looks up the current-time label on first use and ignores layouts without one.
    */
   private void setCurrentTime(String timeStr)
   {
      if (currentTimeView == null)
      {
         currentTimeView = ((TextView) findViewById(R.id.time_current));
      }

      if (currentTimeView != null)
      {
         currentTimeView.setText(timeStr);
      }
   }

   /**
    * Same lazy lookup as setCurrentTime, for the total-time label.
    */
   private void setTotalTime(String timeStr)
   {
      if (totalTimeView == null)
      {
         totalTimeView = ((TextView) findViewById(R.id.time_total));
      }

      if (totalTimeView != null)
      {
         totalTimeView.setText(timeStr);
      }
   }

   /**
    * Sets a track as a system sound once storage write permission is held. The type and row are
    * kept in pendingType and pendingIndex for the permission round trip, and the type doubles as
    * the permission request code so onRequestPermissionsResult knows which sound to set. If the
    * permission is already granted the sound is set at once and the pending pair cleared.
    */
   private void requestSetAsSound(int type, int index)
   {
      pendingType = type;
      pendingIndex = index;

      if (android.support.v4.content.a_2.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
      {
         // When the system says a rationale is due, the request is sent only after the user
         // accepts the confirm dialog; declining or cancelling it drops the pending request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showConfirmDialog(
               getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener()
               {
                  public final void onClick(DialogInterface dialog, int id)
                  {
                     switch (id)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                           // pendingType is sent as the request code because this runs later from
                           // the dialog; it still holds the type stored above.
                           ActivityCompat.requestPermissions(Audio237721.this,
                              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                  pendingType);
                           break;

                        default:
                           pendingType = -1;
                           pendingIndex = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  public final void onCancel(DialogInterface dialog)
                  {
                     pendingType = -1;
                     pendingIndex = -1;
                  }
               }
            );
         }
         else
         {
            // Without a rationale the system request goes out at once, with the sound type as
            // request code.
            ActivityCompat.requestPermissions(this,
                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                  type);
         }
      }
      else
      {
         // A type other than the three sound types sets nothing, but the pending pair is still
         // cleared.
         switch (type)
         {
            case CONTEXT_MENU_RINGTONE:
               setAsSound(index, RingtoneManager.TYPE_RINGTONE);
               break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
               setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case CONTEXT_MENU_ALARM_SOUND:
               setAsSound(index, RingtoneManager.TYPE_ALARM);
               break;
         }

         pendingType = -1;
         pendingIndex = -1;
      }
   }

   /**
    * Sends the user to the system write-settings screen for this package after a confirm dialog.
    * The pending type and row stay set across that trip so onActivityResult, seeing
    * REQUEST_SETTINGS, can retry requestSetAsSound; declining or cancelling clears them.
    */
   private void requestWriteSettings(int type, int index)
   {
      pendingType = type;
      pendingIndex = index;

      showConfirmDialog(
         getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
         {
            public final void onClick(DialogInterface dialog, int id)
            {
               switch (id)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent =
                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                     startActivityForResult(intent, REQUEST_SETTINGS);
                     break;

                  default:
                     pendingType = -1;
                     pendingIndex = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            public final void onCancel(DialogInterface dialog)
            {
               pendingType = -1;
               pendingIndex = -1;
            }
         }
      );
   }

   /**
    * Validates before handing the work to SetRingtoneService: external storage must be mounted, a
    * playlist loaded, the index valid, the track not a live stream, and for a ringtone only the
    * device must have a phone. Each failing check shows its own message; on success the item, the
    * playlist folder and the RingtoneManager type travel as extras, and the outcome comes back as
    * a broadcast.
    */
   private void setAsSound(int index, int ringtoneType)
   {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         if (playlist != null)
         {
            // An invalid index yields null, which falls to the could-not-get-item message.
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

            if (item != null)
            {
               if (item.type.isLiveStream())
               {
                  Toast.makeText(this,
                     getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                     Toast.LENGTH_LONG).show();
               }
               else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                     Toast.LENGTH_LONG).show();
               }
               else
               {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(intent);
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist,
               Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Maps a RingtoneManager type to its display name for messages; any other value throws, and the
    * callers here only pass the three supported types.
    */
   private String getSoundTypeName(int ringtoneType)
   {
      String typeName;

      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;

         case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return typeName;
   }

   /**
    * Shows a yes/no confirmation. The click listeners passed in by this screen treat
    * BUTTON_POSITIVE as acceptance and any other button as refusal, and the cancel listener
    * handles the dialog being cancelled.
    */
   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener positiveListener,
                                  DialogInterface.OnCancelListener cancelListener)
   {
      android.support.v7.app.c.a alertBuilder =
         new android.support.v7.app.c.a(this);

      alertBuilder
         .b(message)
         .a(positiveListener)
         .b(positiveListener)
         .a(cancelListener);

      Dialog alert = alertBuilder.b();
      alert.show();
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio237721_activity_title);
   }

   @Override
   protected boolean isDetailActivity() { return false; }

   /**
    * Up navigation is offered when the helper finds a reachable parent for the material style.
    */
   @Override
   protected boolean isParentReachable()
   {
      return navigationHelper.isReachable(this, "material");
   }

   /**
    * Candidate parent activities come from the activity_000_classes resource array.
    */
   @Override
   public String[] getParentClassNamesArray()
   {
      Resources resources = getResources();
      String[] parentClassNames = resources.getStringArray(R.array.activity_000_classes);
      return parentClassNames;
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Order matters here: the control stub is inflated before the buttons are looked up, the
    * recycler and its layout manager are set before any playlist reaches updateList, and saved
    * state is read before choosing how to load the playlist.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio237721_activity_title);

      // The controls arrive through a ViewStub; with NO_ID the inflated root keeps the id from its
      // own layout instead of taking a new one.
      ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

      if (musicControls != null)
      {
         musicControls.setLayoutResource(R.layout.music_controls);
         musicControls.setInflatedId(View.NO_ID);

         View controls = musicControls.inflate();

         // If inflation yields no view the stub is hidden.
         if (controls == null)
         {
            musicControls.setVisibility(View.GONE);
         }
      }

      if (playButton == null)
      {
         playButton = ((ImageButton) findViewById(R.id.play));
      }

      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
      {
         pauseButton = ((ImageButton) findViewById(R.id.pause));
      }

      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = ((ImageButton) findViewById(R.id.prev));

      if (prevButton != null)
      {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = ((ImageButton) findViewById(R.id.next));

      if (nextButton != null)
      {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = ((ImageButton) findViewById(R.id.indicator_shuffle));

      if (shuffleButton != null)
      {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = ((ImageButton) findViewById(R.id.indicator_repeat));

      if (repeatButton != null)
      {
         repeatButton.setOnClickListener(this);
      }

      // The layout must contain this RecyclerView; later code dereferences it without a check.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      recyclerView.setLayoutManager(layoutManager =
         new LinearLayoutManager(this));

      // Only the -1 marker is replaced, so a color already set stays.
      if (accentColor == -1)
      {
         accentColor = ThemeColors.getDefault(this);
      }

      // This local widens the saved flag: it is also true when a track info fetch was under way,
      // shown by a saved pendingItem. For example a rotation during the fetch can restore the
      // field as false while the local becomes true, and the playlist is then loaded with a
      // maximum age of 0.
      boolean showingTrackInfo = false;

      if (savedInstanceState != null)
      {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = this.showingTrackInfo;
         // Keys read here must match those written in onSaveInstanceState.
         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

         if (pendingItem != null)
         {
            showingTrackInfo = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // The restored title is pushed back to the view at once.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            setStatusText(statusText);
         }

         progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      scrollPending = false;

      // When the playlist manager is idle, an expandable playlist is requested from it
      // asynchronously, with the result arriving as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
      // broadcast; otherwise the playlist is built here from the resource arrays and shown at
      // once.
      if (!Audio237721_PlaylistManager.isLoading(this))
      {
         playlistExpandable =
            Playlist.isExpandable(this, R.array.Audio237721_track_types, R.array.Audio237721_track_files);

         if (playlistExpandable)
         {
            // refreshNeeded keeps the refresh item in the options menu for expandable lists. The
            // maximum age passed is 86400000 ms (24 hours) normally and 0 when the restored state
            // shows track info shown or being fetched.
            refreshNeeded = true;
            // a saved playlist of any age will do while track info is being restored
            loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
         }
         else
         {
            // A fixed list: the expander reads files, titles, descriptions and types from parallel
            // resource arrays and applies the saved shuffle and repeat modes.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.id = playlistPath;

            Playlist.PlaylistExpander resourceExpander =
               expander.withResources(this, R.array.Audio237721_track_files, R.array.Audio237721_track_titles, R.array.Audio237721_track_descriptions, R.array.Audio237721_track_types);
            resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceExpander.shuffleMode = getShuffleMode();
            resourceExpander.repeatMode = getRepeatMode();
            resourceExpander.ownerClassName = getClass().getName();

            playlist = resourceExpander.build();

            updateList();
         }
      }
      else
      {
         // The manager is already busy. A fresh start recomputes the expandable flag; a restored
         // one keeps its saved flags. A running expansion restarts the refresh animation, deferred
         // through progressPending if the menu is not built yet.
         if (savedInstanceState == null)
         {
            playlistExpandable =
               Playlist.isExpandable(this, R.array.Audio237721_track_types, R.array.Audio237721_track_files);
            refreshNeeded = playlistExpandable;
         }

         if (Audio237721_PlaylistManager.isExpanding(this))
         {
            startRefreshAnimation();
         }
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display =
         ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

      if (display != null)
      {
         rotation = display.getRotation();
      }

      // -1 asks applyThemeColor to take the colors from the toolbar theme.
      applyThemeColor(-1);
   }

   /**
    * Asks the playlist manager to load the saved playlist file within the given maximum age; the
    * answer is a broadcast handled by PlaylistManagerReceiver, which expands the list afresh on
    * PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAgeMillisecs)
   {
      Intent plIntent =
         new Intent("com.talvalia.anna.All.fayrouz2018.Audio237721.PlaylistManager.action.LOAD",
                    null, this, Audio237721_PlaylistManager.class);
      plIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      plIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
      startService(plIntent);
   }

   /**
    * Sets the control tints. -1 means resolve the active color from the toolbar theme's text
    * color; if that theme attribute is missing the active color keeps its prior value. The
    * inactive color derives from the theme's secondary text color, else equals the active one.
    * Play, pause, prev, next and the time and title texts take the active color; the shuffle and
    * repeat indicators start inactive and are recolored per mode by their update methods.
    */
   private void applyThemeColor(int color)
   {
      if (color == -1)
      {
         int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

         if (themeId != 0)
         {
            activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
         }
      }
      else
      {
         activeColor = color;
      }

      inactiveColor = activeColor;

      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

      if (themeId != 0)
      {
         inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
      }

      ImageView butt = (ImageView) findViewById(R.id.play);

      if (butt != null)
      {
         butt.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      butt = (ImageView) findViewById(R.id.pause);

      if (butt != null)
      {
         butt.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView =
         (TextView) findViewById(R.id.track_title);

      if (textView != null)
      {
         textView.setTextColor(activeColor);
      }

      textView = (TextView) findViewById(R.id.time_current);

      if (textView != null)
      {
         textView.setTextColor(activeColor);
      }

      butt = (ImageView) findViewById(R.id.prev);

      if (butt != null)
      {
         butt.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      butt = (ImageView) findViewById(R.id.next);

      if (butt != null)
      {
         butt.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      butt = (ImageView) findViewById(R.id.indicator_shuffle);

      if (butt != null)
      {
         butt.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      butt = (ImageView) findViewById(R.id.indicator_repeat);

      if (butt != null)
      {
         butt.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView) findViewById(R.id.time_total);

      if (textView != null)
      {
         textView.setTextColor(activeColor);
      }
   }

   /**
    * Called with the toolbar palette; a primary of -1 leaves the controls' background as it is.
    * The accentColor parameter hides the field, so the field is not changed here; -1 there makes
    * applyThemeColor fall back to the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int primaryColor, int accentColor)
   {
      if (primaryColor != -1)
      {
         toolbarColor = primaryColor;

         LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

         if (layout != null)
         {
            layout.setBackgroundColor(toolbarColor);
         }
      }

      applyThemeColor(accentColor);
   }

   /**
    * Reads the saved repeat mode, OFF when none is stored. Since valueOf never returns null, the
    * fallback chain of playlist, then service, then OFF runs only when no preferences object is
    * returned.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode newMode = null;

      SharedPreferences prefs = getSharedPreferences(PREFNAME, 0);

      if (prefs != null)
      {
         String repeatMode =
            prefs.getString(PREF_PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name());

         newMode = Playlist.RepeatMode.valueOf(repeatMode);
      }

      if (newMode == null)
      {
         if (playlist != null)
         {
            newMode = playlist.repeatMode;
         }
         else if (audioService != null)
         {
            newMode = audioService.getRepeatMode();
         }
         else
         {
            newMode = Playlist.RepeatMode.OFF;
         }
      }

      return newMode;
   }

   /**
    * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode newMode = null;

      SharedPreferences prefs = getSharedPreferences(PREFNAME, 0);

      if (prefs != null)
      {
         String shuffleMode =
            prefs.getString(PREF_PLAYLIST_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());

         newMode = Playlist.ShuffleMode.valueOf(shuffleMode);
      }

      if (newMode == null)
      {
         if (playlist != null)
         {
            newMode = playlist.shuffleMode;
         }
         else if (audioService != null)
         {
            newMode = audioService.getShuffleMode();
         }
         else
         {
            newMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return newMode;
   }

   /**
    * SEQUENTIAL and unknown modes show the plain shuffle icon in the inactive tint; SHUFFLE keeps
    * the current icon and switches to the active tint.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
   {
      ImageButton iconView = (ImageButton) findViewById(R.id.indicator_shuffle);

      if (iconView != null)
      {
         switch (shuffleMode)
         {
            case SEQUENTIAL:
               iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;

            case SHUFFLE:
               iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS the
    * plain repeat icon active; the icon is what tells the two repeat modes apart on screen.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
   {
      ImageView repeatView =  (ImageView) findViewById(R.id.indicator_repeat);

      if (repeatView != null)
      {
         switch (repeatMode)
         {
            case OFF:
               repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

               repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;

            case ONE_TRACK:
               repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;

            case ALL_TRACKS:
               repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Applies a shuffle mode to the screen's playlist and the service's, shuffling when SHUFFLE is
    * chosen. The service list is shuffled only when there is no screen list or hasSameOrder
    * reports a different order from it, so lists reported as equal in order are left as they are.
    * The mode is then shown on the indicator, committed to preferences and optionally announced.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String alertMsg)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;

         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }

      Playlist serviceList = (audioService != null) ?
         audioService.getPlaylist() : null;

      if (serviceList != null)
      {
         serviceList.shuffleMode = shuffleMode;

         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
             (playlist == null || !serviceList.hasSameOrder(playlist)))
         {
            serviceList.shuffle();
         }
      }

      updateShuffleIndicator(shuffleMode);

      SharedPreferences prefs = getSharedPreferences(PREFNAME, 0);

      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            // commit returns after the write, so later getShuffleMode calls read the new mode.
            editor.putString(PREF_PLAYLIST_SHUFFLE_MODE, shuffleMode.name());
            editor.commit();
         }
      }

      if (alertMsg != null && alertMsg.length() > 0)
      {
         showToast(alertMsg);
      }
   }

   /**
    * Repeat mode goes to the service and the screen's playlist, then the indicator, preferences
    * and optional toast, in the same pattern as setShuffleMode but with no reordering.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String alertMsg)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }

      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }

      updateRepeatIndicator(repeatMode);

      SharedPreferences prefs = getSharedPreferences(PREFNAME, 0);

      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            editor.putString(PREF_PLAYLIST_REPEAT_MODE, repeatMode.name());
            editor.commit();
         }
      }

      if (alertMsg != null && alertMsg.length() > 0)
      {
         showToast(alertMsg);
      }
   }

   /**
    * One Toast is kept and its text replaced, so a quick series of mode changes updates a single
    * message instead of creating several.
    */
   private void showToast(String alertMsg)
   {
      if (alertMsg != null && alertMsg.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null)
         {
            toast.setText(alertMsg);
            toast.show();
         }
      }
   }

   /**
    * Builds the toolbar menu. The share item is pinned as an action when sharing is on and removed
    * otherwise. The refresh item exists only when refreshNeeded; keeping a reference lets a
    * refresh started before the menu existed, flagged by progressPending, begin its animation now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (showShareMenu)
      {
         MenuItem shareItem = menu.findItem(R.id.share);

         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      if (refreshNeeded)
      {
         refreshItem = menu.findItem(R.id.refresh);

         if (progressPending)
         {
            startRefreshAnimation();
         }
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Fills the track info dialog from the trackInfo fields before every show, so a dialog
    * recreated after rotation shows the same text. Each of artist, album, year, stream status and
    * description has a heading, divider and text, all shown when its text is non-empty and all
    * hidden otherwise; a missing title shows track_has_no_title.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
         // Only refilled while the dialog is meant to be visible and its view exists.
         case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null)
            {
               TextView infoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

               if (infoTextView != null)
               {
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                  {
                     infoTextView.setText(trackInfoTitle);
                  }
                  else
                  {
                     infoTextView.setText(getString(R.string.track_has_no_title));
                  }
               }

               View headingView = trackInfoView.findViewById(R.id.artist_heading);
               View lineView = trackInfoView.findViewById(R.id.artist_line);
               infoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

               if (trackInfoArtist != null && trackInfoArtist.length() > 0)
               {
                  if (headingView != null)
                  {
                     headingView.setVisibility(View.VISIBLE);
                  }

                  if (lineView != null)
                  {
                     lineView.setVisibility(View.VISIBLE);
                  }

                  if (infoTextView != null)
                  {
                     infoTextView.setText(trackInfoArtist);
                     infoTextView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (headingView != null)
                  {
                     headingView.setVisibility(View.GONE);
                  }

                  if (lineView != null)
                  {
                     lineView.setVisibility(View.GONE);
                  }

                  if (infoTextView != null)
                  {
                     infoTextView.setVisibility(View.GONE);
                  }
               }

               headingView = trackInfoView.findViewById(R.id.album_heading);
               lineView = trackInfoView.findViewById(R.id.album_line);
               infoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
               {
                  if (headingView != null)
                  {
                     headingView.setVisibility(View.VISIBLE);
                  }

                  if (lineView != null)
                  {
                     lineView.setVisibility(View.VISIBLE);
                  }

                  if (infoTextView != null)
                  {
                     infoTextView.setText(trackInfoAlbum);
                     infoTextView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (headingView != null)
                  {
                     headingView.setVisibility(View.GONE);
                  }

                  if (lineView != null)
                  {
                     lineView.setVisibility(View.GONE);
                  }

                  if (infoTextView != null)
                  {
                     infoTextView.setVisibility(View.GONE);
                  }
               }

               headingView = trackInfoView.findViewById(R.id.year_heading);
               lineView = trackInfoView.findViewById(R.id.year_line);
               infoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

               if (trackInfoYear != null && trackInfoYear.length() > 0)
               {
                  if (headingView != null)
                  {
                     headingView.setVisibility(View.VISIBLE);
                  }

                  if (lineView != null)
                  {
                     lineView.setVisibility(View.VISIBLE);
                  }

                  if (infoTextView != null)
                  {
                     infoTextView.setText(trackInfoYear);
                     infoTextView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (headingView != null)
                  {
                     headingView.setVisibility(View.GONE);
                  }

                  if (lineView != null)
                  {
                     lineView.setVisibility(View.GONE);
                  }

                  if (infoTextView != null)
                  {
                     infoTextView.setVisibility(View.GONE);
                  }
               }

               headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
               lineView = trackInfoView.findViewById(R.id.shoutcast_line);
               infoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
               {
                  if (headingView != null)
                  {
                     headingView.setVisibility(View.VISIBLE);
                  }

                  if (lineView != null)
                  {
                     lineView.setVisibility(View.VISIBLE);
                  }

                  if (infoTextView != null)
                  {
                     infoTextView.setText(trackInfoShoutcast);
                     infoTextView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (headingView != null)
                  {
                     headingView.setVisibility(View.GONE);
                  }

                  if (lineView != null)
                  {
                     lineView.setVisibility(View.GONE);
                  }

                  if (infoTextView != null)
                  {
                     infoTextView.setVisibility(View.GONE);
                  }
               }

               headingView = trackInfoView.findViewById(R.id.description_heading);
               lineView = trackInfoView.findViewById(R.id.description_line);
               infoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

               if (trackInfoDescription != null && trackInfoDescription.length() > 0)
               {
                  if (headingView != null)
                  {
                     headingView.setVisibility(View.VISIBLE);
                  }

                  if (lineView != null)
                  {
                     lineView.setVisibility(View.VISIBLE);
                  }

                  if (infoTextView != null)
                  {
                     infoTextView.setText(trackInfoDescription);
                     infoTextView.setVisibility(View.VISIBLE);

                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                     if (scrollView != null)
                     {
                        // Posted so the saved offset is applied after the new text has been laid
                        // out; scrolling at once would act on the old content height.
                        scrollView.post(new Runnable()
                        {
                           public void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else
               {
                  if (headingView != null)
                  {
                     headingView.setVisibility(View.GONE);
                  }

                  if (lineView != null)
                  {
                     lineView.setVisibility(View.GONE);
                  }

                  if (infoTextView != null)
                  {
                     infoTextView.setVisibility(View.GONE);
                  }
               }
            }
            break;

         // Starts fetching info for pendingItem. A live stream gets a MetadataFetchTask unless its
         // uri equals lastBadHtml, in which case the dialog shows the item with empty metadata; an
         // asset gets an AssetTrackInfoTask on a descriptor opened from the app's assets; any
         // other item gets a FileInfoTask on its uri. The listener objects Audio237721$16 and
         // Audio237721$17 receive the results.
         case DIALOG_GETTING_TRACK_INFO:
            final AudioItem trackItem = pendingItem;

            if (trackItem != null)
            {
               if (trackItem.type.isLiveStream())
               {
                  if (differsFromLastBad(trackItem.uri))
                  {
                     pendingItem = trackItem;

                     MetadataFetchTask.ResultListener metadataListener =
                        new Audio237721$16(this, trackItem);

                     MetadataFetchTask fetchTask = new MetadataFetchTask(metadataListener);
                     // Kept so that cancelling the progress dialog or destroying the activity can
                     // cancel the fetch.
                     getTrackInfoOnShowTask = fetchTask;

                     fetchTask.execute(new String[] { trackItem.uri });
                  }
                  else
                  {
                     showTrackInfoOnUi(trackItem, TrackInfo2.empty());
                  }
               }
               else
               {
                  pendingItem = trackItem;

                  TrackInfoListener taskListener =
                     new Audio237721$17(this, trackItem);

                  if (trackItem.isAsset())
                  {
                     AssetTrackInfoTask metadataTask = new AssetTrackInfoTask(taskListener);
                     getTrackInfoOnShowTask = metadataTask;

                     try
                     {
                        String filePath =
                           trackItem.uri;
                        // Asset paths are relative to the playlist folder when it is set. For
                        // example, folder "a" and url "b.mp3" open "a/b.mp3". A null playlist
                        // means no folder.
                        String mediaPath = playlist != null ? playlist.folder : null;
                        if (mediaPath != null && !"".equals(mediaPath))
                        {
                           filePath = mediaPath + "/" + filePath;
                        }

                        AssetFileDescriptor afd =
                           getAssets().openFd(filePath);

                        metadataTask.execute(new AssetFileDescriptor[] { afd });
                     }
                     catch (IOException e)
                     {
                        // An asset that cannot be opened still gets a dialog: with null metadata,
                        // showTrackInfo uses the item's title and description. The work is posted
                        // so it runs after this dialog preparation returns.
                        e.printStackTrace();

                        getTrackInfoOnShowTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                           handler.post(new Runnable()
                           {
                              public void run()
                              {
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);
                                 showTrackInfo(trackItem, null);
                                 trackInfoScrollY = 0;

                                 showingTrackInfo = true;
                                 showDialog(DIALOG_TRACK_INFO);
                              }
                           });
                        }
                     }
                  }
                  else
                  {
                     FileInfoTask fileInfoTask = new FileInfoTask(taskListener);
                     getTrackInfoOnShowTask = fileInfoTask;

                     fileInfoTask.execute(new String[] { trackItem.uri });
                  }
               }
            }
            else if (handler != null)
            {
               // No item to describe: the progress dialog is removed and an error shown, again
               // posted to run after preparation.
               handler.post(new Runnable()
               {
                  public void run()
                  {
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                     Toast.makeText(Audio237721.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                  }
               });
            }
            break;
      }
   }

   /**
    * Builds a dialog the first time its id is shown; the framework keeps it until removeDialog.
    * The progress dialog is removed after every fetch, so each fetch builds a fresh one, while the
    * info dialog is reused and refilled by onPrepareDialog.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;

      switch (id)
      {
         case DIALOG_TRACK_INFO:
            LayoutInflater factory = LayoutInflater.from(this);
            // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach the
            // dialog's texts and scroll view.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            android.support.v7.app.c.a infoDialogBuilder =
               new android.support.v7.app.c.a(this);

            dialog = infoDialogBuilder
               .a()
               .a(trackInfoView)
               .a(new DialogInterface.OnClickListener()
               {
                  public final void onClick(DialogInterface dialogInterface, int i)
                  {
                     // Clearing the flag keeps a later rotation from reopening the dialog.
                     showingTrackInfo = false;
                  }
               })
               .a(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialogInterface)
                  {
                     showingTrackInfo = false;
                  }
               })
               .b();
            break;

         case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // Cancelling during a fetch stops the task and forgets the item; without a task
                  // the dialog just closes.
                  if (getTrackInfoOnShowTask != null)
                  {
                     getTrackInfoOnShowTask.cancel(true);
                     getTrackInfoOnShowTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
            break;

         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   /**
    * Fills the dialog fields from an item and optional stream metadata. With metadata other than
    * TrackInfo2.empty(), the title gains the current song after a blank line, for example "Radio",
    * two line separators, then "Song"; the stream block lists online or offline status, current
    * and unique listeners, peak, maximum and bitrate, one per line. Without metadata the title is
    * the item's and the stream block is empty. Artist, album and year are always emptied, and the
    * description is the item's.
    */
   private void showTrackInfo(AudioItem item, TrackInfo2 trackInfo)
   {
      // The empty marker is compared by identity.
      if (trackInfo != null && trackInfo != TrackInfo2.empty())
      {
         String lineSeparator =
            System.getProperty("line.separator");

         if (trackInfo.getSongTitle().length() > 0)
         {
            trackInfoTitle = item.title + lineSeparator +
                             lineSeparator + trackInfo.getSongTitle();
         }
         else
         {
            trackInfoTitle = item.title;
         }

         trackInfoShoutcast =
            ((trackInfo.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
            lineSeparator +
            getString(R.string.metadata_current_listeners,
               trackInfo.currentListeners, trackInfo.uniqueListeners) +
            lineSeparator +
            getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
            lineSeparator +
            getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
            lineSeparator +
            getString(R.string.metadata_bitrate, trackInfo.bitrate);
      }
      else
      {
         trackInfoTitle = item.title;
         trackInfoShoutcast = "";
      }

      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * Finishes a fetch: the task and item are forgotten at once, and the dialog switch is posted to
    * the handler because listeners may call this off the UI thread. The posted work removes the
    * progress dialog, fills the fields, scrolls to the top and shows the info dialog.
    */
   void showTrackInfoOnUi(final AudioItem item, final TrackInfo2 trackInfo)
   {
      getTrackInfoOnShowTask = null;
      pendingItem = null;

      if (handler != null)
      {
         handler.post(new Runnable()
         {
            public void run()
            {
               removeDialog(DIALOG_GETTING_TRACK_INFO);

               showTrackInfo(item, trackInfo);
               trackInfoScrollY = 0;

               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);

               differsFromLastBad(item.uri);
            }
         });
      }
   }

   /**
    * True when url is non-null and not equal to lastBadHtml; a null lastBadHtml makes every
    * non-null url differ. The identity test only short-cuts the equals call.
    */
   private boolean differsFromLastBad(String url)
   {
      return url != null && url != lastBadHtml && !url.equals(lastBadHtml);
   }

   /**
    * Runs whenever the menu opens, checking the submenu entries that match the saved modes so they
    * reflect changes made with the indicator buttons.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);

      if (submenuItem != null)
      {
         SubMenu submenu = submenuItem.getSubMenu();

         if (submenu != null)
         {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Any mode other than SEQUENTIAL checks the shuffle-on entry.
            MenuItem checkedItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
               R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (checkedItem != null)
            {
               checkedItem.setChecked(true);
            }
         }
      }

      submenuItem = menu.findItem(R.id.repeat_mode);

      if (submenuItem != null)
      {
         SubMenu submenu = submenuItem.getSubMenu();

         if (submenu != null)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            int itemId = R.id.repeat_mode_off;

            // An unknown mode falls back to checking the off entry.
            switch (repeatMode)
            {
               case OFF:
                  itemId = R.id.repeat_mode_off;
                  break;

               case ALL_TRACKS:
                  itemId = R.id.repeat_mode_all;
                  break;

               case ONE_TRACK:
                  itemId = R.id.repeat_mode_single;
                  break;

               default:
                  itemId = R.id.repeat_mode_off;
                  break;
            }

            MenuItem checkedItem = submenu.findItem(itemId);
            if (checkedItem != null)
            {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Dispatches toolbar items; any item left unhandled goes to the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;

      switch (item.getItemId())
      {
         case R.id.refresh:
            // The visible row is saved before the new list replaces the old one, so updateList can
            // scroll back to it.
            saveListPosition();
            expandPlaylist();
            handled = true;

            getEventName();
            getActivityTitleForAnalytics();
            break;

         // handled stays false for both shuffle entries, so the superclass also receives them.
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         // Repeat changes need a loaded playlist; without one the item falls through to the
         // superclass.
         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;

         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                  Toast.LENGTH_LONG).show();
            handled = true;
            break;

         // Share text prefers what the service is playing: its now-playing text unless that is the
         // no_track placeholder, plus a remote item's uri after a space. Otherwise the screen's
         // current item is described with getListeningText. An empty result falls back to the name
         // ThemeColors gives the accent color.
         case R.id.share:
         {
            String shareText = "";

            if (audioService != null && audioService.hasTrack())
            {
               String title = audioService.getNowPlayingText();

               if (title != null && title.length() > 0 &&
                   !title.equals(getString(R.string.no_track)))
               {
                  shareText =
                     getString(R.string.listening_to, title);
               }

               AudioItem item1 = audioService.getCurrentItem();

               if (item1 != null && item1.isRemote())
               {
                  if (shareText.length() > 0)
                  {
                     shareText += " ";
                  }

                  shareText += item1.uri;
               }
            }
            else if (playlist != null &&
                     playlist.getCurrentIndex() != -1)
            {
               AudioItem item2 =
                  playlist.getCurrentItem();
               shareText = getListeningText(item2);
            }

            if (shareText.length() == 0)
            {
               shareText =
                  getString(R.string.listening_to, ThemeColors.getName(this, accentColor));
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;
         }

         // Stop is sent as a service intent using the action the service reports.
         case R.id.stop:
            if (audioService != null)
            {
               Intent stopIntent =
                  new Intent(audioService.getStopAction(),
                     null, this, audioService.getClass());
               startService(stopIntent);
            }
            handled = true;
            break;

         default:
            break;
      }

      if (!handled)
      {
         handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }

   /**
    * Back from the write-settings screen. If writing is now allowed the pending request resumes
    * through requestSetAsSound, which may still ask for storage permission; if not, the pending
    * pair is dropped. The -1 checks skip the retry when nothing is pending.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      switch (requestCode)
      {
         case REQUEST_SETTINGS:
            if (canWriteSettings())
            {
               if (pendingType != -1 && pendingIndex != -1)
               {
                  requestSetAsSound(pendingType, pendingIndex);
               }
            }
            else
            {
               pendingType = -1;
               pendingIndex = -1;
            }
            break;

         default:
            break;
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Handles the control buttons. Play hands the screen's playlist to the service and starts its
    * current index, or 0 without a playlist. Prev and next go through the service only while it
    * plays this playlist; otherwise they just move the playlist's selection and redraw the rows,
    * so choosing a track that way starts no playback.
    */
   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         int id = view.getId();

         if (id == R.id.play)
         {
            if (audioService != null)
            {
               // The service receives the playlist before the play intent that names its index.
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;

               Intent playIntent =
                  new Intent(audioService.getPlayAction(),
                     null, this, audioService.getClass());
               playIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX",
                  (playlist != null) ? playlist.getCurrentIndex() : 0);
               playIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);

               startService(playIntent);

               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
            {
               Intent pauseIntent =
                  new Intent(audioService.getPauseAction(),
                     null, this, audioService.getClass());
               startService(pauseIntent);
            }
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
            {
               Intent stopIntent =
                  new Intent(audioService.getStopAction(),
                     null, this, audioService.getClass());
               startService(stopIntent);
            }
         }
         else if (id == R.id.prev)
         {
            if (isPlayingCurrentPlaylist())
            {
               Intent prevIntent =
                  new Intent(audioService.getRewindAction(),
                     null, this, audioService.getClass());
               startService(prevIntent);
            }
            else
            {
               if (playlist != null)
               {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (id == R.id.next)
         {
            if (isPlayingCurrentPlaylist())
            {
               Intent nextIntent =
                  new Intent(audioService.getSkipAction(),
                     null, this, audioService.getClass());
               startService(nextIntent);
            }
            else
            {
               if (playlist != null)
               {
                  playlist.advance(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (id == R.id.indicator_shuffle)
         {
            // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from preferences.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                  getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat)
         {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
            {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                     getString(R.string.repeating_current_song));
                  break;

               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                     getString(R.string.repeating_all_songs));
                  break;

               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF,
                     getString(R.string.repeat_is_off));
                  break;

               default:
                  break;
            }
         }
      }
   }

   /**
    * Cancels an open fetch and stops the blink timer; services and receivers are released in
    * onStop.
    */
   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      if (getTrackInfoOnShowTask != null)
      {
         getTrackInfoOnShowTask.cancel(true);
         getTrackInfoOnShowTask = null;
      }

      pendingItem = null;

      audioService = null;
      if (blinkTimer != null)
      {
         blinkTimer.stop();
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Writes the keys onCreate reads back. The dialog's scroll offset is read from the live view
    * and written only while the dialog shows; otherwise no offset is stored and onCreate restores
    * 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      if (pendingItem != null)
      {
         // A fetch in progress is saved so the progress dialog can start it again after
         // recreation.
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }

      outState.putString("LastBad7Html", lastBadHtml);

      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      if (showingTrackInfo && trackInfoView != null)
      {
         View scroll = trackInfoView.findViewById(R.id.scrollview);

         if (scroll != null)
         {
            trackInfoScrollY = scroll.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", progressPending);
      outState.putBoolean("NeedRefreshAction", refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks that the instance is being kept for a configuration change; onPause clears it.
      retaining = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Binds and registers on every start. The AudioService bind is skipped while bound or binding;
    * each receiver is registered only if its field is null. Only the PODCAST player type binds the
    * cache service and listens for its broadcasts. The closing updateProgress draws the controls
    * from whatever service reference is already held; the connection callback redraws once the
    * bind completes.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !serviceBinding)
      {
         serviceBinding = true;

         Intent playIntent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START",
                                        null, this, AudioService.class);
         playIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);

         // BIND_AUTO_CREATE creates the service if it is not running; the connection arrives later
         // through playerConnection.
         bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioReceiver == null)
      {
         IntentFilter audioBroadcastFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
         audioBroadcastFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioBroadcastFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
         audioBroadcastFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
         audioBroadcastFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
         audioBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioReceiver =
            new AudioServiceReceiver();

         if (audioReceiver != null)
         {
            registerReceiver(audioReceiver, audioBroadcastFilter);
         }
      }

      if (ringtoneReceiver == null)
      {
         IntentFilter ringtoneBroadcastFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
         ringtoneBroadcastFilter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
         ringtoneBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver =
            new SetRingtoneReceiver();

         if (ringtoneReceiver != null)
         {
            registerReceiver(ringtoneReceiver, ringtoneBroadcastFilter);
         }
      }

      if (playlistReceiver == null)
      {
         // Playlist manager results: loaded, not loaded, saved, expanded and error.
         IntentFilter playlistBroadcastFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio237721.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistBroadcastFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistBroadcastFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237721.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistBroadcastFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237721.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistBroadcastFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237721.PlaylistManager.broadcast.ERROR");
         playlistBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver =
            new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            registerReceiver(playlistReceiver, playlistBroadcastFilter);
         }
      }

      // The podcast player keeps remote tracks in the download cache.
      if (playerType == PlayerType.PODCAST)
      {
         if (!cacheBound)
         {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
         }

         if (cacheReceiver == null)
         {
            IntentFilter cacheBroadcastFilter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
            cacheBroadcastFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
            cacheBroadcastFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
            cacheBroadcastFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheBroadcastFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
            cacheBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, cacheBroadcastFilter);
         }
      }

      updateProgress();
   }

   /**
    * Redraws the seek bar and time labels from the service. The bar is enabled only while the
    * service plays this playlist; its maximum is the duration and its progress the position, where
    * -1 for either shows "0:00". While playing, progressUpdater is scheduled 1000 ms out, and a
    * fresh listener makes user drags seek the service.
    */
   private void updateProgress()
   {
      // Looked up afresh on each call, since onStop nulls the field.
      seekBar = ((SeekBar) findViewById(R.id.seekbar));

      if (seekBar != null)
      {
         if (audioService != null && isPlayingCurrentPlaylist())
         {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
               seekBar.setMax(audioService.getDuration());

               // The title is set from the service only when the title view has not been found
               // yet.
               if (titleView == null)
               {
                  setStatusText(audioService.getNowPlayingText());
               }

               int progress = audioService.getPosition();

               if (progress != -1)
               {
                  seekBar.setProgress(progress);
                  setCurrentTime(TimeFormatter.format(progress));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }

               int duration = audioService.getDuration();

               if (duration != -1)
               {
                  setTotalTime(TimeFormatter.format(duration));
               }
               else
               {
                  setTotalTime("0:00");
               }

               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  // Only user drags seek; setProgress calls from the broadcasts and the updater
                  // report fromUser as false and are ignored here.
                  if (fromUser)
                  {
                     if (audioService != null)
                     {
                        if (isPlayingCurrentPlaylist())
                        {
                           audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));
                     }
                  }
               }

               public void onStartTrackingTouch(SeekBar seekBar)
               {
               }

               public void onStopTrackingTouch(SeekBar seekBar)
               {
               }
            });

            // audioService is non-null here, as checked at the top of this branch.
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            seekBar.setEnabled(false);
         }
      }
   }

   /**
    * Each run flips the current-time label between visible and invisible. It is started on pause
    * and stopped for stopped, preparing and playing states.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
   {
      public final void run()
      {
         if (currentTimeView != null)
         {
            if (blinkOn)
            {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
               currentTimeView.setVisibility(View.INVISIBLE);
            }

            // The phase flips after each run, so successive runs alternate visible and invisible.
            blinkOn = !blinkOn;
         }
      }
   });

   /**
    * Polls the service position every 1000 ms and reschedules itself only while the service plays,
    * so polling ends by itself on pause or stop. A -1 position shows "0:00".
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int progress = audioService.getPosition();

               if (progress != -1)
               {
                  seekBar.setProgress(progress);
                  setCurrentTime(TimeFormatter.format(progress));
               }
               else
               {
                  seekBar.setProgress(progress);
                  setCurrentTime("0:00");
               }

               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   /**
    * Releases what onStart acquired. An expandable playlist is saved unless the manager is already
    * saving; the cache task is cancelled, each bound service unbound and each registered receiver
    * unregistered, with every field reset so the next onStart redoes it. Dropping titleView and
    * seekBar forces fresh lookups, and the refresh animation is stopped.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      if (playlistExpandable &&
          !Audio237721_PlaylistManager.isSaving(this))
      {
         savePlaylistState();
      }

      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (serviceBound)
      {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      if (audioReceiver != null)
      {
         unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if (ringtoneReceiver != null)
      {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null)
      {
         unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      if (cacheReceiver != null)
      {
         unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }

      titleView = null;
      seekBar = null;

      stopRefreshAnimation();
   }

   @Override
   protected void onPause()
   {
      super.onPause();

      // The top visible row and playback state are stored on every pause so updateList can scroll
      // back.
      saveListPosition();

      retaining = false;
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /**
    * On return to an expandable list, the playlist manager's status decides the refresh: an
    * expanded list is expanded again, a saved one is reloaded with a 86400000 ms maximum age.
    * Other statuses change nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdManager.refresh();

         PlaylistStatus status =
            Audio237721_PlaylistManager.getStatus(this);

         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Asks the manager to save the current playlist. The playlist is handed over through the static
    * setCurrentPlaylist before the service starts, so it is in place when the manager runs.
    */
   private void savePlaylistState()
   {
      Intent stateIntent =
         new Intent("com.talvalia.anna.All.fayrouz2018.Audio237721.PlaylistManager.action.SAVE",
                    null, this, Audio237721_PlaylistManager.class);
      stateIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

      Audio237721_PlaylistManager.setCurrentPlaylist(playlist);

      startService(stateIntent);
   }

   @Override
   public void onItemClick(int position)
   {
      // Negative positions are ignored.
      if (position >= 0)
      {
         playTrack(position);

         getEventName();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Builds the long-press menu for a row. Every entry uses its action as the group id and the row
    * position as the item id, which onContextItemSelected reads back. Track info needs a non-null
    * item; the ringtone entry also needs a phone, by hasPhoneService.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, int pos)
   {
      if (playlist != null && playlist.isValidIndex(pos))
      {
         AudioItem item = playlist.getItem(pos);

         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (showRingtone && hasPhoneService())
         {
            menu.add(CONTEXT_MENU_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
         }

         if (showNotification)
         {
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, pos, 0, R.string.audio_context_menu_notification_sound);
         }

         if (showAlarm)
         {
            menu.add(CONTEXT_MENU_ALARM_SOUND, pos, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (showShare)
         {
            menu.add(CONTEXT_MENU_SHARE, pos, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * PHONE_TYPE_NONE counts as no phone. A device with no TelephonyManager
    * service is treated as having a phone.
    */
   private boolean hasPhoneService()
   {
      TelephonyManager tm =
         (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Before API level 23 writing system settings needs no runtime grant, so the check returns true
    * there.
    */
   private boolean canWriteSettings()
   {
      boolean writeAllowed = true;

      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         writeAllowed = Settings.System.canWrite(this);
      }

      return writeAllowed;
   }

   /**
    * requestCode is the sound type requestSetAsSound sent, so each case sets that type for
    * pendingIndex when the first result is a grant. A denied or empty result sets nothing, and the
    * pending pair is cleared whatever the outcome.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[], int[] grantResults)
   {
      switch (requestCode)
      {
         case CONTEXT_MENU_RINGTONE:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case CONTEXT_MENU_NOTIFICATION_SOUND:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case CONTEXT_MENU_ALARM_SOUND:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      pendingType = -1;
      pendingIndex = -1;
   }

   /**
    * The item id carries the row position and the group id the action. An id of -1 or an unknown
    * group leaves the item to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      boolean handled = false;

      int pos = item.getItemId();

      if (pos != -1)
      {
         handled = true;

         switch (item.getGroupId())
         {
            // Setting a sound needs write-settings access first and storage permission second;
            // each sound type takes the same path.
            case CONTEXT_MENU_RINGTONE:
               if (showRingtone)
               {
                  if (canWriteSettings())
                  {
                     requestSetAsSound(CONTEXT_MENU_RINGTONE, pos);
                  }
                  else
                  {
                     requestWriteSettings(CONTEXT_MENU_RINGTONE, pos);
                  }
               }
               break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
               if (showNotification)
               {
                  if (canWriteSettings())
                  {
                     requestSetAsSound(CONTEXT_MENU_NOTIFICATION_SOUND, pos);
                  }
                  else
                  {
                     requestWriteSettings(CONTEXT_MENU_NOTIFICATION_SOUND, pos);
                  }
               }
               break;

            case CONTEXT_MENU_ALARM_SOUND:
               if (showAlarm)
               {
                  if (canWriteSettings())
                  {
                     requestSetAsSound(CONTEXT_MENU_ALARM_SOUND, pos);
                  }
                  else
                  {
                     requestWriteSettings(CONTEXT_MENU_ALARM_SOUND, pos);
                  }
               }
               break;

            // Shares the chosen row's text from getListeningText; a missing playlist or item shows
            // its own error and starts nothing.
            case CONTEXT_MENU_SHARE:
               if (showShare)
               {
                  Intent intent = null;

                  if (playlist != null)
                  {
                     AudioItem item2 =
                        playlist.getItem(pos);

                     if (item2 != null)
                     {
                        String shareText = getListeningText(item2);

                        if (shareText.length() == 0)
                        {
                           shareText =
                              getString(R.string.listening_to, ThemeColors.getName(this, accentColor));
                        }

                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                              Toast.LENGTH_LONG).show();
                     }
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
                  }

                  if (intent != null)
                  {
                     startActivity(intent);
                  }
               }
               break;

            // pendingItem must be set before showDialog, as onPrepareDialog reads it to start the
            // fetch.
            case CONTEXT_MENU_TRACK_INFO:
               if (playlist != null)
               {
                  AudioItem item2 = playlist.getItem(pos);

                  if (item2 != null)
                  {
                     boolean isStream = item2.type.isLiveStream();
                     pendingItem = item2;
                     showDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
               break;

            case CONTEXT_MENU_RESUME:
               playTrack(pos);
               getEventName();
               getActivityTitleForAnalytics();
               break;

            case CONTEXT_MENU_PLAY:
               playTrack(pos);
               getEventName();
               getActivityTitleForAnalytics();

               break;

            // Pause and stop act only on the row that is current in the playlist the service is
            // playing; other rows are ignored. setAutoPlay(false) is called before the intent is
            // sent.
            case CONTEXT_MENU_PAUSE:
               if (audioService != null && playlist != null)
               {
                  if (playlist.matches(audioService.getPlaylist()) &&
                      playlist.isCurrentIndex(pos))
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);

                     Intent stopIntent =
                        new Intent(audioService.getPauseAction(),
                           null, this, audioService.getClass());
                     startService(stopIntent);
                  }
               }
               break;

            case CONTEXT_MENU_STOP:
               if (audioService != null && playlist != null)
               {
                  if (playlist.matches(audioService.getPlaylist()) &&
                      playlist.isCurrentIndex(pos))
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);

                     Intent stopIntent =
                        new Intent(audioService.getStopAction(),
                           null, this, audioService.getClass());
                     startService(stopIntent);
                  }
               }
               break;

            // Restart from the beginning: for the current row the service seeks to 0, and for any
            // row the cache service, if bound, stores 0 under the track's uri; rows are redrawn
            // when either happened.
            case CONTEXT_MENU_REPLAY:
            {
               if (audioService != null && playlist != null)
               {
                  boolean updateAdapter = false;

                  if (playlist.matches(audioService.getPlaylist()) &&
                      playlist.isCurrentIndex(pos))
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);

                     if (cacheService != null)
                     {
                        cacheService.putInt(playlist.getUri(pos), 0);
                     }

                     updateAdapter = true;
                  }
                  else if (cacheService != null)
                  {
                     cacheService.putInt(playlist.getUri(pos), 0);
                     updateAdapter = true;
                  }

                  if (updateAdapter)
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            }

            // Downloads a non-live, downloadable track with autoplay: through the bound cache
            // service if there is one, else by starting it with a DOWNLOAD intent carrying the uri
            // and AUTOPLAY true.
            case CONTEXT_MENU_DOWNLOAD_PLAY:
               if (playlist != null)
               {
                  AudioItem item1 =
                     playlist.getItem(pos);

                  if (item1 != null && item1.isDownloadable() &&
                      !item1.type.isLiveStream())
                  {
                     if (cacheService != null)
                     {
                        cacheService.download(item1.uri, false, true);
                     }
                     else
                     {
                        Intent intent =
                           new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                      null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", item1.uri);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);

                        startService(intent);
                     }

                     getEventName();
                     getActivityTitleForAnalytics();
                  }
               }

               break;

            // Same as download-and-play, with autoplay false.
            case CONTEXT_MENU_DOWNLOAD_ONLY:
               if (playlist != null)
               {
                  AudioItem item1 =
                     playlist.getItem(pos);

                  if (item1 != null && item1.isDownloadable() &&
                      !item1.type.isLiveStream())
                  {
                     if (cacheService != null)
                     {
                        cacheService.download(item1.uri, false, false);
                     }
                     else
                     {
                        Intent intent =
                           new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                      null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", item1.uri);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);

                        startService(intent);
                     }
                  }
               }

               break;

            // Cancelling needs the bound cache service; there is no intent fallback.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
               if (playlist != null && cacheService != null)
               {
                  AudioItem item1 =
                     playlist.getItem(pos);

                  if (item1 != null)
                  {
                     cacheService.cancelDownload(item1.uri);
                  }
               }

               break;

            // Deletes the track's cached file, through the bound service or a DELETE intent.
            case CONTEXT_MENU_DELETE_FILE:
               if (playlist != null)
               {
                  AudioItem item1 =
                     playlist.getItem(pos);

                  if (item1 != null)
                  {
                     if (cacheService != null)
                     {
                        cacheService.deleteFile(item1.uri);
                     }
                     else
                     {
                        Intent intent =
                           new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE",
                                      null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", item1.uri);
                        startService(intent);
                     }
                  }
               }
               break;

            default:
               handled = false;
               break;
         }
      }

      if (!handled)
      {
         handled = super.onContextItemSelected(item);
      }

      return handled;
   }

   /**
    * Plays a row. The selection moves even when nothing plays; playback needs both an adapter item
    * at pos and a service. The screen's playlist goes to the service before the play intent with
    * pos as TRACK_INDEX. titleView is dropped so it is looked up again, and the service is bound
    * if it is not yet, otherwise the controls are redrawn at once.
    */
   private void playTrack(int pos)
   {
      PlaylistAdapter adapter =
         (PlaylistAdapter) recyclerView.getAdapter();

      if (playlist != null)
      {
         playlist.setCurrentIndex(pos);
      }

      AudioItem item = (adapter != null) ? adapter.getItem(pos) : null;

      if (item != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);

         Intent playIntent =
            new Intent(audioService.getPlayAction(),
                       null, this, audioService.getClass());
         playIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", pos);

         startService(playIntent);

         titleView = null;

         if (!serviceBound)
         {
            serviceBinding = true;
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            updateProgress();
         }
      }
   }

   /**
    * Asks the manager to rebuild the playlist from the resource arrays. An expander-built list
    * carrying the id, saved modes and owner class is handed over through setCurrentPlaylist before
    * the service starts; the intent passes the array ids and the file name, with saving after
    * expansion. The PLAYLIST_EXPANDED broadcast, or an ERROR_EXPANDING error, later stops the
    * refresh animation started here.
    */
   private void expandPlaylist()
   {
      Intent plIntent =
         new Intent("com.talvalia.anna.All.fayrouz2018.Audio237721.PlaylistManager.action.EXPAND",
                    null, getApplicationContext(), Audio237721_PlaylistManager.class);

      Playlist.PlaylistExpander expander =
         new Playlist.PlaylistExpander(this);
      expander.id = playlistPath;
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerClassName = getClass().getName();

      Playlist newPlaylist =
         expander.build();

      Audio237721_PlaylistManager.setCurrentPlaylist(newPlaylist);

      plIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio237721_track_files);
      plIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio237721_track_titles);
      plIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio237721_track_descriptions);
      plIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio237721_track_types);
      plIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      plIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(plIntent);

      startRefreshAnimation();
   }

   /**
    * Without a refresh item yet, the request is remembered in progressPending and
    * onCreateOptionsMenu starts the animation later.
    */
   private void startRefreshAnimation()
   {
      if (refreshItem != null)
      {
         android.support.v4.view.g.b(refreshItem);
         progressPending = false;
      }
      else
      {
         progressPending = true;
      }
   }

   /**
    * Clears any deferred start as well.
    */
   private void stopRefreshAnimation()
   {
      if (refreshItem != null)
      {
         android.support.v4.view.g.a(refreshItem);
      }

      progressPending = false;
   }

   /**
    * Shows the current playlist in the list, creating the adapter on the first call and otherwise
    * swapping its playlist. The list then scrolls to the row saved by saveListPosition, 0 if none.
    * When scrollPending is set and the service is bound, track 0 starts if the service is stopped,
    * or paused on a different playlist, and the flag is cleared.
    */
   private void updateList()
   {
      if (recyclerView != null)
      {
         if (recyclerView.getAdapter() == null)
         {
            PlaylistAdapter.ItemClickListener clickListener =
               (PlaylistAdapter.ItemClickListener) this;
            PlaylistAdapter.ContextMenuListener ctxMenuListener =
               (PlaylistAdapter.ContextMenuListener) this;

            recyclerView.setAdapter(
               new PlaylistAdapter(this, clickListener, ctxMenuListener,
                                   playlist, R.layout.audio_list_row_audio237721)
            );
            // A cache loaded before the playlist shows in the new rows too.
            ((PlaylistAdapter) recyclerView.getAdapter()).setCache(cacheService);
         }
         else
         {
            PlaylistAdapter adapter =
               (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
               adapter.setPlaylist(playlist);
            }
         }

         SharedPreferences listPrefs =
            getPreferences(MODE_PRIVATE);

         if (listPrefs != null)
         {
            int listIndex = listPrefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
               layoutManager.scrollToPosition(listIndex);
            }
         }

         if (scrollPending && playlist != null && audioService != null)
         {
            boolean samePlaylist =
               playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() ||
                (audioService.isPaused() && !samePlaylist))
            {
               playTrack(0);
            }

            scrollPending = false;
         }
      }
   }

   // true when the cached copy of the given url is present on disk
   private boolean cachedFileExists(String url)
   {
      return cacheService != null && url != null && url.length() > 0 &&
             new File(cacheService.getString(url)).exists();
   }

   /**
    * Background pass over every playlist item that brings cache entries in line with the service.
    * It clears the persistent flag unless caching is on and the file exists, and restarts queued
    * downloads when queueing is on. Non-current items left PLAYING or STREAMING become STOPPED,
    * and the current item gets PLAYING, STREAMING or PAUSED. The activity field must be set before
    * execute. Returns whether anything changed so onPostExecute redraws only then.
    */
   final class CacheSyncTask extends AsyncTask<Object, String, Boolean>
   {
      Audio237721 activity;

      protected final Boolean doInBackground(Object ... args)
      {
         boolean changed = false;

         // Nothing to reconcile without both a playlist and a bound cache service; the task then
         // reports no change.
         if (activity.playlist != null && activity.cacheService != null)
         {
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
            AudioService audioSvc = activity.audioService;

            if (audioSvc != null)
            {
               boolean samePlaylist =
                  activity.playlist.matches(activity.audioService.getPlaylist());

               // With a different playlist in the service the current item is AudioItem.empty();
               // the checks below test samePlaylist first, so that value never decides a state.
               AudioItem currentItem =
                  (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

               int playlistSize = activity.playlist.size();

               // The loop stops early once onStop cancels the task.
               for (int i = 0; i < playlistSize && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);

                  if (item != null)
                  {
                     String url = item.uri;
                     boolean current = item.isSameAs(currentItem);

                     if (activity.cacheService.contains(url))
                     {
                        CacheItem cacheItem = activity.cacheService.getItem(url);

                        // A downloaded flag is cleared when caching is off or the cached file no
                        // longer exists on disk.
                        if (cacheItem.downloaded &&
                            !(cacheEnabled && activity.cachedFileExists(url)))
                        {
                           activity.cacheService.putBoolean(url, false);
                           changed = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;

                        // With auto-download on, queued downloadable non-live entries are started
                        // again; a queued entry otherwise falls to the next check, which only
                        // touches playing or streaming ones.
                        if (queueDownloads && cacheState == CacheItem.CacheState.QUEUED)
                        {
                           if (item.isDownloadable() && !item.type.isLiveStream())
                           {
                              activity.cacheService.download(item.uri, false, false);
                           }
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                 (!samePlaylist || !current))
                        {
                           // A playing or streaming mark left on a row that is not the service's
                           // current track becomes STOPPED.
                           activity.cacheService.putEntry(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current row takes the service's state: STREAMING or PLAYING while
                     // playing, PAUSED when paused; a stopped service leaves the entry as it is.
                     if (samePlaylist && current)
                     {
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              activity.cacheService.putEntry(url, CacheItem.CacheState.STREAMING);
                              changed = true;
                           }
                           else
                           {
                              activity.cacheService.putEntry(url, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.cacheService.putEntry(url, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without the audio service only the downloaded flags are checked.
               int playlistSize = activity.playlist.size();

               for (int i = 0; i < playlistSize && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);

                  if (item != null)
                  {
                     String url = item.uri;

                     if (activity.cacheService.contains(url) &&
                         activity.cacheService.getItem(url).downloaded &&
                         !(cacheEnabled && activity.cachedFileExists(url)))
                     {
                        activity.cacheService.putBoolean(url, false);
                        changed = true;
                     }
                  }
               }
            }
         }

         return new Boolean(changed);
      }

      protected final void onPostExecute(Boolean changed)
      {
         // Rows are redrawn only when the task ran to completion and changed something.
         if (!isCancelled() && changed && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }

      protected final void onCancelled()
      {
      }
   }

   /**
    * Stores the first fully visible row, or 0 when none is fully visible, together with the
    * playlist's playback state and current index.
    */
   private void saveListPosition()
   {
      if (layoutManager != null)
      {
         int topIndex =
            layoutManager.findFirstCompletelyVisibleItemPosition();

         if (topIndex == -1)
            topIndex = 0;

         SharedPreferences listPrefs =
            getPreferences(MODE_PRIVATE);

         if (listPrefs != null)
         {
            SharedPreferences.Editor editor =
               listPrefs.edit();

            if (editor != null)
            {
               editor.putInt("listIndex", topIndex);

               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * Connection to AudioService. On connect it takes the service from the binder, draws the
    * controls and starts blinking if paused. An empty service gets this screen's playlist; a
    * service already holding a matching one lends its instance to the screen and adapter, so both
    * share one list. A pending scrollPending then starts track 0, and the indicators are redrawn.
    */
   private ServiceConnection playerConnection =
      new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder) service;
         audioService = (AudioService) binder.serviceReference.get();

         serviceBound = true;

         updateProgress();

         if (audioService.getPlaybackState() ==
             AudioService.PlaybackState.Paused)
         {
            if (blinkTimer != null)
            {
               blinkTimer.start();
            }
         }

         if (playlist != null && audioService != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist == null || servicePlaylist.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }
            else if (playlist.matches(servicePlaylist))
            {
               playlist = servicePlaylist;
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);

               PlaylistAdapter adapter =
                  (PlaylistAdapter) recyclerView.getAdapter();

               if (adapter != null)
               {
                  adapter.setPlaylist(servicePlaylist);
               }
            }

            if (scrollPending)
            {
               playTrack(0);
               scrollPending = false;
            }
         }

         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      // Only the bound flag changes; audioService keeps its last value.
      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         serviceBound = false;
      }
   };

   /**
    * Connection to the cache service. Once bound it asks the service to load CACHE_FILENAME; the
    * LOADED broadcast then starts CacheSyncTask.
    */
   private ServiceConnection cacheConnection =
      new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder) service;

         cacheService =
            (AudioCacheService) binder.serviceReference.get();

         cacheBound = true;
         cacheService.queueLoad(CACHE_FILENAME);
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         cacheBound = false;
         cacheBinding = null;
      }
   };

   /**
    * Applies playlist manager results. A loaded or expanded list replaces the screen's, takes the
    * saved modes, is synced with the service and shown; a loaded one is also saved back. A list
    * the manager could not load is expanded from resources instead.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.talvalia.anna.All.fayrouz2018.Audio237721.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before the field is replaced, since it compares the service's list with the
            // old one; a service with no playlist counts as playing this one.
            boolean wasPlayingCurrentPlaylist =
               (audioService != null) && ((audioService.getPlaylist() == null) ||
               audioService.getPlaylist().matches(playlist));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist loadedPlaylist = Audio237721_PlaylistManager.getCurrentPlaylist();

            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncPlaylist(playlist);
               updateList();

               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               savePlaylistState();

               if (wasPlayingCurrentPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               updateProgress();

               if (audioService != null)
               {
                  if (isPlayingCurrentPlaylist() &&
                      audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                  {
                     if (blinkTimer != null)
                     {
                        blinkTimer.start();
                     }
                  }
               }
            }
         }
         else if ("com.talvalia.anna.All.fayrouz2018.Audio237721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            expandPlaylist();
         }
         else if ("com.talvalia.anna.All.fayrouz2018.Audio237721.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean wasPlayingCurrentPlaylist =
               (audioService != null) && ((audioService.getPlaylist() == null) ||
               audioService.getPlaylist().matches(playlist));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist loadedPlaylist = Audio237721_PlaylistManager.getCurrentPlaylist();

            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncPlaylist(playlist);
               updateList();

               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               if (wasPlayingCurrentPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            stopRefreshAnimation();
         }
         else if ("com.talvalia.anna.All.fayrouz2018.Audio237721.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.talvalia.anna.All.fayrouz2018.Audio237721.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // valueOf needs the STATUS extra to name a PlaylistStatus exactly; only
            // ERROR_EXPANDING changes anything, by stopping the refresh animation.
            String statusStr = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
            if (statusStr != null)
            {
               PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

               switch (status)
               {
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   // carries the service's current track and state over to a freshly loaded playlist
   private void syncPlaylist(Playlist newPlaylist)
   {
      // Both callers assign newPlaylist to the playlist field first, so the matches check below
      // compares the service's list with the new list. When they do not match but isSameAs holds,
      // the current track is located in the new list: by the service's own index if it still
      // points at the playing item, else by indexOf, else by uri. An unrelated service list
      // returns early and stays with the service; otherwise the new list, carrying the service's
      // playback state, goes to the service.
      if (audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();

         if (servicePlaylist != null)
         {
            Playlist.prepare();

            if (!servicePlaylist.matches(playlist))
            {
               if (!servicePlaylist.isSameAs(newPlaylist))
               {
                  return;
               }

               int pos = servicePlaylist.getCurrentIndex();

               // Example: if the service's index 2 still holds the playing item, 2 is used; if it
               // holds another item, the playing item is searched for in the new list.
               if (pos == -1 ||
                   !AudioItem.areSame(servicePlaylist.getItem(pos), audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();

                  if (currentItem != null)
                  {
                     pos = newPlaylist.indexOf(currentItem);
                     if (pos == -1)
                     {
                        pos = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  }
                  else
                  {
                     pos = -1;
                  }
               }

               // A -1 or out-of-range position leaves the new list's index unchanged.
               if (newPlaylist.isValidIndex(pos))
               {
                  newPlaylist.setCurrentIndex(pos);
               }
            }

            newPlaylist.playbackState = audioService.getPlaybackState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   // Empties the texts that the track info dialog shows.
   void showPlaylist()
   {
      trackInfoTitle = "";
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoShoutcast = "";
      trackInfoDescription = "";
   }

   // A new track info starts at the top of the dialog.
   void populateTrackInfoDialog()
   {
      trackInfoScrollY = 0;
   }

   // Scrolls the track info view, once the dialog has made it, to the kept position.
   void positionTrackInfoDialog()
   {
      // Does nothing before onCreateDialog has inflated the view.
      if (trackInfoView != null)
      {
         trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
      }
   }
}
