/*
 * Shows a playlist in a RecyclerView with transport controls, and drives playback by sending
 * action intents to a bound AudioService. The list is either built at once from resource arrays or
 * loaded, expanded and saved by Audio239058_PlaylistManager, whose broadcasts hand the new list to
 * the adapter and the service. onStart binds the services and registers the receivers, and onStop
 * undoes both, so every service call checks for null first. Player broadcasts update the seek bar,
 * title and buttons only while the service plays this list. Context menu actions share, show track
 * info, manage cache downloads and set system sounds after a chain of permission steps.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Activity that lists and plays the audio tracks of a playlist.
 */
public class Audio239058
   extends AndromoActivity
   implements View.OnClickListener,
              PlaylistAdapter.ItemClickListener,
              PlaylistAdapter.ContextMenuListener
{

   //
   // Dialog, context menu and permission request ids
   //
   private static final int DIALOG_TRACK_INFO = 2;
   /**
    * Dialog ids for the managed-dialog calls showDialog and removeDialog; onCreateDialog builds
    * each one and onPrepareDialog fills it, and both switch on these values.
    */
   private static final int DIALOG_PROGRESS = 3;

   /**
    * Context menu group ids. Each menu item's id carries the playlist position of its row, and
    * onContextItemSelected switches on the group id to pick the action for that position.
    */
   private static final int MENU_RINGTONE = 1;
   private static final int MENU_NOTIFICATION_SOUND = 2;
   private static final int MENU_ALARM_SOUND = 3;
   private static final int MENU_SHARE = 4;
   private static final int MENU_TRACK_INFO = 6;
   private static final int MENU_CACHE_PLAY = 11;
   private static final int MENU_CACHE_DOWNLOAD = 12;
   private static final int MENU_CACHE_CANCEL = 13;
   private static final int MENU_START_TRACK = 14;
   private static final int MENU_PLAY_TRACK = 15;
   private static final int MENU_PAUSE_TRACK = 16;
   private static final int MENU_STOP_TRACK = 17;
   private static final int MENU_RESET_PLAYED = 18;
   private static final int MENU_CACHE_DELETE = 19;

   /**
    * These double as runtime-permission request codes and as values of pendingRequestType.
    * onRequestPermissionsResult and requestStoragePermission map each one back to a
    * RingtoneManager sound type.
    */
   private static final int PERMISSION_RINGTONE = 1;
   private static final int PERMISSION_NOTIFICATION = 2;
   private static final int PERMISSION_ALARM = 3;
   /**
    * Request code for the system write-settings screen started with startActivityForResult.
    * onActivityResult checks for it, and it differs from codes 1 to 3 so the two kinds of request
    * cannot be confused.
    */
   private static final int PERMISSION_WRITE_SETTINGS = 50;

   //
   // View references
   //
   private View trackInfoView;
   /**
    * Found lazily by findViewById wherever they are needed; updatePlayPauseButtons keeps exactly
    * one of the two visible.
    */
   private ImageButton playButton, pauseButton;
   /**
    * updateSeekBar looks seekBar up again on every call, and onStop nulls it, which also ends the
    * progressUpdater loop because that loop checks it for null.
    */
   private SeekBar seekBar;
   private TextView currentTimeView, totalTimeView;
   /**
    * onStop and playTrack null titleView, and updateSeekBar only rewrites the title while it is
    * null, so the title is refreshed once after each of those calls.
    */
   private TextView titleView;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   //
   // Resources
   //
   private int normalColor = 0xdfffffff, accentColor = 0xdfffffff;

   /**
    * Registered in onStart only while null and unregistered and nulled in onStop, so it is never
    * registered twice.
    */
   private AudioServiceReceiver serviceReceiver;

   /**
    * Set in serviceConnection.onServiceConnected. Binding completes asynchronously after onStart,
    * so each use checks it for null.
    */
   private AudioService audioService;
   /**
    * onStart binds only when neither flag is set. serviceBinding is raised before bindService and
    * is cleared together with serviceBound in onStop.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;

   /**
    * Bound only when the player type is PODCAST, so it may stay null for the activity's whole
    * life; cache actions then fall back to start intents.
    */
   private AudioCacheService cacheService;
   private boolean cacheBound;

   /**
    * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
    * be reached.
    */
   private static AndromoActivity.NavigationHelper sharedHelper = new AndromoActivity.NavigationHelper();

   //
   // Receivers
   //
   private SetRingtoneReceiver ringtoneReceiver;
   /**
    * Each receiver is registered in onStart while its field is null and is unregistered and nulled
    * in onStop.
    */
   private PlaylistManagerReceiver playlistReceiver;
   private AudioCacheServiceReceiver cacheReceiver;

   //
   // Track info dialog
   //
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose track info is being fetched. onPrepareDialog for DIALOG_PROGRESS starts the fetch
    * for it, and it is kept as a parcelable across recreation.
    */
   AudioItem pendingTrackItem;
   /**
    * Running info fetch. The progress dialog's cancel listener and onDestroy cancel it, and
    * showTrackInfo clears it when a result arrives.
    */
   Loadable trackInfoTask;
   /**
    * isNewHtml compares a live stream's uri with this value; when they are equal, no metadata
    * fetch starts and empty track info is shown. It is saved and restored under the key
    * LastBad7Html.
    */
   volatile String lastBadHtml;

   //
   // Context menus
   //
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean alarmEnabled = true;
   private boolean notificationEnabled = true;
   /**
    * True when the playlist is managed by Audio239058_PlaylistManager rather than built straight
    * from resources. It is saved with the instance state and decides whether onStop and onRestart
    * save or reload the list.
    */
   private boolean playlistExpandable;
   private boolean ringtoneEnabled = true;

   //
   // Themes
   //
   private int swatchColor;
   /**
    * A value of -1 means no theme color has been chosen yet; onCreate replaces it with
    * ThemeColors.getDefault, and the share fallback text is built from it.
    */
   int themeColor = -1;

   //
   // Playlist state
   //
   private MenuItem refreshMenuItem;
   /**
    * needRefreshAction keeps the refresh item in the options menu; it is true for expandable
    * playlists and is saved across recreation.
    */
   private boolean needRefreshAction;
   /**
    * When true, refreshAdapter or onServiceConnected starts track 0 and clears the flag; onCreate
    * clears it.
    */
   private boolean pendingRefresh;
   /**
    * Records that the refresh spinner was requested before the menu item existed, so
    * onCreateOptionsMenu shows it once the menu is built.
    */
   private boolean progressWhenReady;
   /**
    * Local playlist shown by the adapter. Playlist broadcasts replace it, and onServiceConnected
    * may swap in the service's instance when both are the same list.
    */
   private Playlist playlist;
   private Cache pendingCache;
   /**
    * onStart reads it from PodcastPreferences each time; only PodcastPreferences' PODCAST value
    * makes onStart bind the cache service and register its receiver.
    */
   private PlayerType streamMode = PlayerType.STREAM;
   /**
    * True while the track info dialog is up. Its button and cancel listeners clear it, and
    * onSaveInstanceState stores it so the state is restored.
    */
   boolean showingTrackInfo;
   /**
    * Last text passed to setTrackTitle. It is saved across recreation and compared with the
    * no_track string to decide whether a stopped player clears the title.
    */
   private String statusText;

   //
   // Misc.
   //
   private static boolean enabledFlag = true;
   /**
    * Made on the thread that builds the activity; it posts the dialog changes that follow a track
    * info fetch.
    */
   private final Handler handler = new Handler();
   /**
    * Phase of the blink: each BlinkTimer tick sets the time label from it and then flips it.
    */
   private boolean blinkOn = false;
   /**
    * A single reused Toast, so showToast replaces the text of the one on screen.
    */
   private Toast toast = null;
   /**
    * Raised in onRetainCustomNonConfigurationInstance and cleared in onPause.
    */
   private boolean retainingInstance;
   private int lastRotation = -1;
   /**
    * Pending sound request: the type is one of the PERMISSION_ codes and the value is a playlist
    * position, and -1 in either means no request. Every end of the permission chain resets both to
    * -1.
    */
   private int pendingRequestType = -1, pendingRequestValue = -1;
   /**
    * Started by the LOADED cache broadcast and cancelled and nulled in onStop.
    */
   private SyncCacheTask syncTask;


//------------------------------------------------------------------------------
// Activity
//------------------------------------------------------------------------------


   @Override
   public void onClick(View v)
    {
      // Dispatches on the clicked view's id. Play, pause and stop act only when the service is
      // bound; prev and next either control the service or just move the local selection.
      if (v != null)
       {
         int id = v.getId();

         if (id == R.id.play)
          {
            if (this.audioService != null)
             {
               // The local list is handed to the service before the play intent is sent, so the
               // service plays this activity's tracks from the index in the intent.
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startIndex = 0;

               Intent intent;

               // The intent names the service's own class and play action, so startService reaches
               // the same service this activity is bound to. TRACK_INDEX is the playlist's current
               // index, or 0 with no playlist.
               intent = new Intent(this.audioService.getPlayAction(),
                                   null,
                                   this,
                                   this.audioService.getClass());
               intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX",
                               this.playlist != null
                                  ? this.playlist.getCurrentIndex()
                                  : 0);

               intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE",
                               0);
               startService(intent);

               getAnalyticsEventName();
               getActivityTitleForAnalytics();
             }
          }
         else if (id == R.id.pause)
          {
            if (this.audioService != null)
             {
               startService(new Intent(this.audioService.getPauseAction(),
                                       null,
                                       Audio239058.this,
                                       this.audioService.getClass()));
             }
          }
         else if (id == R.id.stop)
          {
            if (this.audioService != null)
             {
               startService(new Intent(this.audioService.getStopAction(),
                                       null,
                                       Audio239058.this,
                                       this.audioService.getClass()));
             }
          }
         else if (id == R.id.prev)
          {
            // When the service is playing this list, prev sends the rewind action. Otherwise only
            // the local current index moves and the rows are redrawn, and no playback starts.
            if (isPlayingCurrent())
             {
               startService(new Intent(this.audioService.getRewindAction(),
                                       null,
                                       Audio239058.this,
                                       this.audioService.getClass()));
             }
            else if (this.playlist != null)
             {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

               if (adapter != null)
                  adapter.notifyDataSetChanged();
             }
            else
               Toast.makeText(this,
                              R.string.error_no_playlist,
                              Toast.LENGTH_LONG).show();
          }
         else if (id == R.id.next)
          {
            // Same split as prev: the skip action when the service plays this list, otherwise
            // Playlist.advance with MANUAL as the reason and a redraw of the rows.
            if (isPlayingCurrent())
             {
               startService(new Intent(this.audioService.getSkipAction(),
                                       null,
                                       Audio239058.this,
                                       this.audioService.getClass()));
             }
            else if (this.playlist != null)
             {
               this.playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

               if (adapter != null)
                  adapter.notifyDataSetChanged();
             }
            else
               Toast.makeText(this,
                              R.string.error_no_playlist,
                              Toast.LENGTH_LONG).show();
          }
         else if (id == R.id.indicator_shuffle)
          {
            // Toggles between SEQUENTIAL and SHUFFLE. setShuffleMode stores the new mode and
            // toasts the matching message.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                              getString(R.string.audio_shuffle_is_on));
            else
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                              getString(R.string.audio_shuffle_is_off));
          }
         else if (id == R.id.indicator_repeat)
          {
            // Cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; for
            // example, a click while on ONE_TRACK selects ALL_TRACKS and toasts
            // repeating_all_songs.
            switch (getRepeatMode())
             {
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                  break;

               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                  break;

               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                  break;
             }
          }
       }
    }


   @Override
   public final void onItemClick(int position)
    {
      // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
      if (position >= 0)
       {
         this.playTrack(position);
         getAnalyticsEventName();
         this.getActivityTitleForAnalytics();
       }
    }


   //
   // Context menu
   //


   @Override
   public final void onCreateContextMenu(ContextMenu menu, int position)
    {
      // Works on one read of the playlist field. Items are added only for a valid index, and an
      // index outside the list leaves the menu empty.
      Playlist tplaylist = this.playlist;

      if (tplaylist != null && tplaylist.isValidIndex(position))
       {
         AudioItem item = tplaylist.getItem(position);

         if (item != null)
          {
            menu.setHeaderTitle(item.title);
            // The item id is the row's position, and onContextItemSelected reads it back with
            // getItemId. Track info is offered only when the item exists.
            menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
          }
         else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

         // The ringtone entry appears only on devices that isPhone accepts, because setAsRingtone
         // refuses ringtones on devices without telephony.
         if (this.ringtoneEnabled && isPhone())
            menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

         if (this.notificationEnabled)
            menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

         if (this.alarmEnabled)
            menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

         if (this.shareEnabled)
            menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);

      }
    }


   @Override
   protected String getActivityTitleForAnalytics()
    {
      return getString(R.string.Audio239058_activity_title);
    }


   @Override
   protected String getActivityTypeForAnalytics()
    {
      return "Audio";
    }


   @Override
   protected boolean getHandleCustomWindowColor()
    {
      return false;
    }


   @Override
   public String[] getParentClassNamesArray()
    {
      return getResources().getStringArray(R.array.activity_000_classes);
    }


   @Override
   protected boolean isDetailActivity()
    {
      return false;
    }


   @Override
   protected boolean isParentReachable()
    {
      boolean parentReachable;

      // The shared NavigationHelper decides reachability from this activity and the "material"
      // key.
      parentReachable = sharedHelper.isReachable(this, "material");
      return parentReachable;
    }


   @Override
   protected boolean isToolbarEnabled()
    {
      return true;
    }


   @Override
   protected void onActivityResult(int requestCode,
                                   int resultCode,
                                   Intent data)
    {
      // Back from the system write-settings screen. If writing is now allowed, the saved request
      // continues with the storage-permission step; if not, the pending request is dropped.
      if (requestCode == PERMISSION_WRITE_SETTINGS)
       {
         if (canWriteSettings())
          {
            if (this.pendingRequestType != -1 && this.pendingRequestValue != -1)
               requestStoragePermission(this.pendingRequestType,
                                        this.pendingRequestValue);
          }
         else
          {
            this.pendingRequestType = -1;
            this.pendingRequestValue = -1;
          }
       }

      super.onActivityResult(requestCode, resultCode, data);
    }


   @Override
   public void onBackPressed()
    {
      super.onBackPressed();
    }


   @Override
   public boolean onContextItemSelected(MenuItem item)
    {
      Playlist tplaylist;
      // The item id holds the playlist position set by onCreateContextMenu; -1 marks items this
      // activity did not create, which go to super.
      int position = item.getItemId();
      boolean result;

      if (position != -1)
       {
         switch (item.getGroupId())
          {
            case MENU_ALARM_SOUND:
               if (this.alarmEnabled)
                {
                  // Setting a sound takes three steps: write-settings access, then the storage
                  // permission, then setAsRingtone. Each step stores the request type and position
                  // so that the later callbacks can resume it.
                  if (canWriteSettings())
                     requestStoragePermission(PERMISSION_ALARM,
                                              position);
                  else
                     requestSettingsPermission(PERMISSION_ALARM,
                                               position);
                }
               break;

            case MENU_NOTIFICATION_SOUND:
               if (this.notificationEnabled)
                {
                  if (canWriteSettings())
                     requestStoragePermission(PERMISSION_NOTIFICATION,
                                              position);
                  else
                     requestSettingsPermission(PERMISSION_NOTIFICATION,
                                               position);
                }
               break;

            case MENU_RINGTONE:
               if (this.ringtoneEnabled)
                {
                  if (canWriteSettings())
                     requestStoragePermission(PERMISSION_RINGTONE,
                                              position);
                  else
                     requestSettingsPermission(PERMISSION_RINGTONE,
                                               position);
                }
               break;

            case MENU_SHARE:
               if (!this.shareEnabled)
                  break;

               shareAudio: {
                  // A missing playlist and a missing item each produce their own error toast; a
                  // found item starts a plain-text ACTION_SEND chooser.
                  tplaylist = this.playlist;

                  if (tplaylist != null)
                   {
                     AudioItem tritem = tplaylist.getItem(position);

                     if (tritem != null)
                      {
                        String shareText = getNowPlayingText(tritem);

                        // Fallback text: listening_to formatted with the theme's name from
                        // ThemeColors.getName, used when the built text is empty.
                        if (shareText.length() == 0)
                           shareText = getString(R.string.listening_to,
                                                 ThemeColors.getName(Audio239058.this,
                                                                 this.themeColor));
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        Audio239058.this.startActivity(intent);
                        // The labelled break leaves the block, which skips the error toast below.
                        break shareAudio;
                      }

                     Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                   }
                  else
                     Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
               }

               break;

            case MENU_TRACK_INFO:
               tplaylist = this.playlist;

               if (tplaylist != null)
                {
                  AudioItem item2 = tplaylist.getItem(position);

                  if (item2 != null)
                   {
                     @SuppressWarnings("unused")
                     boolean live = item2.type.isLiveStream();

                     // Only the item is stored here. onPrepareDialog for DIALOG_PROGRESS picks it
                     // up and starts the fetch that suits its type.
                     this.pendingTrackItem = item2;
                     showDialog(DIALOG_PROGRESS);
                   }
                }
               break;

            case MENU_CACHE_PLAY:
               tplaylist = this.playlist;

               if (tplaylist != null)
                {
                  AudioItem item3 = tplaylist.getItem(position);

                  // Only downloadable items that are not live streams can be cached. A bound cache
                  // service is called directly; otherwise a DOWNLOAD intent with the item's uri
                  // and AUTOPLAY true starts the service.
                  if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream())
                   {
                     if (this.cacheService != null)
                        this.cacheService.download(item3.uri, false, true);
                     else
                      {
                        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                                   null,
                                                   Audio239058.this.getApplicationContext(),
                                                   AudioCacheService.class);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", item3.uri);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                        startService(intent);
                      }

                     getAnalyticsEventName();
                     this.getActivityTitleForAnalytics();
                   }
                }
               break;

            case MENU_CACHE_DOWNLOAD:
               tplaylist = this.playlist;

               if (tplaylist != null)
                {
                  AudioItem item4 = tplaylist.getItem(position);

                  if (item4 != null && item4.isDownloadable() && !item4.type.isLiveStream())
                   {
                     // Same as the cache-and-play case, but with autoplay off, so the file is only
                     // downloaded.
                     if (this.cacheService != null)
                        this.cacheService.download(item4.uri, false, false);
                     else
                      {
                        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                                   null,
                                                   Audio239058.this.getApplicationContext(),
                                                   AudioCacheService.class);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", item4.uri);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                        startService(intent);
                      }
                   }
                }
               break;

            case MENU_CACHE_CANCEL:
               tplaylist = this.playlist;

               // Cancelling needs the bound cache service; there is no start-intent fallback for
               // it.
               if (tplaylist != null && this.cacheService != null)
                {
                  AudioItem item5 = tplaylist.getItem(position);

                  if (item5 != null)
                     this.cacheService.cancelDownload(item5.uri);
                }
               break;

            case MENU_CACHE_DELETE:
               tplaylist = this.playlist;

               // Deleting uses the bound service when there is one, and otherwise a DELETE intent
               // with the item's uri.
               if (tplaylist != null)
                {
                  AudioItem item6 = tplaylist.getItem(position);

                  if (item6 != null)
                   {
                     if (this.cacheService != null)
                        this.cacheService.deleteFile(item6.uri);
                     else
                      {
                        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE",
                                                   null,
                                                   Audio239058.this.getApplicationContext(),
                                                   AudioCacheService.class);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", item6.uri);
                        startService(intent);
                      }
                   }
                }
               break;

            case MENU_RESET_PLAYED:
               if (this.audioService != null && this.playlist != null)
                {
                  boolean changed = false;
                  // Resets a track's stored position. If the row is the current track of the list
                  // the service plays, the service also seeks to 0. For example, resetting
                  // position 3 while track 3 plays seeks to 0 and stores 0, while resetting
                  // position 5 only stores 0, and only with the cache bound.
                  boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());

                  if (same && this.playlist.isCurrentIndex(position))
                   {
                     this.audioService.startIndex = 0;
                     this.audioService.setAutoPlay(false);
                     this.audioService.seekTo(0);
                     changed = true;

                     if (this.cacheService != null)
                        this.cacheService.putInt(this.playlist.getUri(position), 0);
                   }
                  else if (this.cacheService != null)
                   {
                     this.cacheService.putInt(this.playlist.getUri(position), 0);
                     changed = true;
                   }

                  // Rows are redrawn only when something was reset.
                  if (changed)
                   {
                     RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                     if (adapter != null)
                        adapter.notifyDataSetChanged();
                   }
                }
               break;

            case MENU_START_TRACK:
               this.playTrack(position);
               getAnalyticsEventName();
               this.getActivityTitleForAnalytics();
               break;

            case MENU_PLAY_TRACK:
               this.playTrack(position);
               getAnalyticsEventName();
               this.getActivityTitleForAnalytics();
               break;

            case MENU_PAUSE_TRACK:
               if (this.audioService != null && this.playlist != null)
                {
                  boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());

                  // Pause acts only when this row is the current track of the list the service is
                  // playing, and auto-play is turned off first.
                  if (same && this.playlist.isCurrentIndex(position))
                   {
                     this.audioService.startIndex = 0;
                     this.audioService.setAutoPlay(false);
                     startService(new Intent(this.audioService.getPauseAction(),
                                             null,
                                             Audio239058.this,
                                             this.audioService.getClass()));
                   }
                }
               break;

            case MENU_STOP_TRACK:
               if (this.audioService != null && this.playlist != null)
                {
                  boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());

                  // Stop follows the same rule as pause: only the current track of the playing
                  // list, with auto-play turned off first.
                  if (same && this.playlist.isCurrentIndex(position))
                   {
                     this.audioService.startIndex = 0;
                     this.audioService.setAutoPlay(false);
                     startService(new Intent(this.audioService.getStopAction(),
                                             null,
                                             Audio239058.this,
                                             this.audioService.getClass()));
                   }
                }
               break;

            default:
               return super.onContextItemSelected(item);
          }

         // Every handled group reports true, even when its guard skipped the action.
         result = true;
       }
      else
         result = super.onContextItemSelected(item);

      return result;
    }


   @Override
   public void onCreate(Bundle savedInstanceState)
    {
      ViewStub stub;
      boolean trackInfoPending = false;
      long maxAge = 0;

      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio239058_activity_title);
      // Inflates the music controls into the stub. With NO_ID the inflated root keeps the id from
      // its own layout, which onToolbarSwatchReady later looks up as R.id.music_controls.
      stub = (ViewStub)this.findViewById(R.id.music_controls);

      if (stub != null)
       {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);

         if (stub.inflate() == null)
            stub.setVisibility(View.GONE);
       }

      // Buttons may already have been found elsewhere, so each one is looked up only while its
      // field is null.
      if (this.playButton == null)
         this.playButton = (ImageButton)this.findViewById(R.id.play);

      if (this.playButton != null)
         this.playButton.setOnClickListener(this);

      if (this.pauseButton == null)
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);

      if (this.pauseButton != null)
         this.pauseButton.setOnClickListener(this);

      ImageButton button;
      button = (ImageButton)findViewById(R.id.prev);

      if (button != null)
         button.setOnClickListener(this);

      button = (ImageButton)findViewById(R.id.next);

      if (button != null)
         button.setOnClickListener(this);

      button = (ImageButton)findViewById(R.id.indicator_shuffle);

      if (button != null)
         button.setOnClickListener(this);

      button = (ImageButton)findViewById(R.id.indicator_repeat);

      if (button != null)
         button.setOnClickListener(this);

      // The layout must contain R.id.recycler, because it is used without a null check.
      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);

      if (this.themeColor == -1)
         this.themeColor = ThemeColors.getDefault(this);

      // Restores track info and refresh state. trackInfoPending is true when a fetch was running
      // or the info dialog was showing.
      if (savedInstanceState != null)
       {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         trackInfoPending = this.pendingTrackItem != null || this.showingTrackInfo;

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");

         // A restored title is shown at once rather than waiting for a player broadcast.
         if (this.statusText != null)
            setTrackTitle(this.statusText);

         this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
       }

      this.pendingRefresh = false;

      // When the manager is not already busy, an expandable list is loaded from its saved file;
      // otherwise the list is built from the resource arrays and shown right away.
      if (!Audio239058_PlaylistManager.isLoadingOrExpanding(this))
       {
         this.playlistExpandable = Playlist.isExpandable(this,
                                                         R.array.Audio239058_track_types,
                                                         R.array.Audio239058_track_files);

         if (this.playlistExpandable)
          {
            this.needRefreshAction = true;

            // maxAge is one day, 86,400,000 ms (24 × 60 × 60 × 1000), except when track info is
            // showing or pending, where it stays 0.
            if (!this.showingTrackInfo && !trackInfoPending)
               maxAge = 86400000;

            this.loadPlaylist(maxAge);
          }
         else
          {
            // A non-expandable list is built with the stored shuffle and repeat modes and this
            // class as its owner, and refreshAdapter attaches it at once.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.id = "Audio239058/playlist_719654_605300_239058";

            Playlist.PlaylistExpander tracks = expander.withResources(this,
                       R.array.Audio239058_track_files,
                       R.array.Audio239058_track_titles,
                       R.array.Audio239058_track_descriptions,
                       R.array.Audio239058_track_types);
            tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
            tracks.shuffleMode = this.getShuffleMode();
            tracks.repeatMode = this.getRepeatMode();
            tracks.ownerClassName = getClass().getName();
            this.playlist = tracks.build();

            this.refreshAdapter();
          }
       }
      else
       {
         // While the manager is busy, the playlist arrives later through a PLAYLIST_LOADED or
         // PLAYLIST_EXPANDED broadcast; only a fresh start recomputes the flags, and a restore
         // keeps the saved ones.
         if (savedInstanceState == null)
            this.playlistExpandable = this.needRefreshAction = Playlist.isExpandable(this,
                                                                                     R.array.Audio239058_track_types,
                                                                                     R.array.Audio239058_track_files);

         if (Audio239058_PlaylistManager.isExpanding(this))
            this.showRefreshIcon();
       }

      // Hardware volume keys then adjust the music stream while this activity is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadAd(this,
                     (LinearLayout)findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

      if (display != null)
         this.lastRotation = display.getRotation();

      // -1 makes applyThemeColors derive the colors from the toolbar theme.
      this.applyThemeColors(-1);
    }


   @Override
   protected Dialog onCreateDialog(int id)
    {
      Dialog dialog;

      switch (id)
       {
         // The progress dialog's cancel listener stops a running fetch, forgets the item and
         // removes the dialog so it is built fresh next time; with no task running, it changes
         // nothing.
         case DIALOG_PROGRESS:
            ProgressDialog progress;
            progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(this.getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog)
                {
                  if (Audio239058.this.trackInfoTask != null)
                   {
                     Audio239058.this.trackInfoTask.cancel(true);
                     Audio239058.this.trackInfoTask = null;
                     Audio239058.this.pendingTrackItem = null;
                     Audio239058.this.removeDialog(DIALOG_PROGRESS);
                   }
                }
            });
            break;

         case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so that onPrepareDialog and
            // onSaveInstanceState can find its children.
            this.trackInfoView = inflater.inflate(R.layout.audio_track_info,
                                                  null);
            dialog = new android.support.v7.app.c.a(this).a().a(this.trackInfoView).a(new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which)
                {
                  // Both closing paths clear showingTrackInfo, so a later recreation does not
                  // bring the dialog back.
                  Audio239058.this.showingTrackInfo = false;
                }


            }).a(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog)
                {
                  Audio239058.this.showingTrackInfo = false;
                }
            }).b();
            break;

         default:
            dialog = super.onCreateDialog(id);
            break;
       }

      return dialog;
    }


   @Override
   public boolean onCreateOptionsMenu(Menu menu)
    {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu,
                       menu);

      // When sharing is on, the share item is always shown as an action with the share icon;
      // otherwise it is removed.
      if (this.shareMenuEnabled)
       {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
          {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null)
             {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
             }
          }
       }
      else
         menu.removeItem(R.id.share);

      // The refresh item is kept only for refreshable playlists. A spinner requested before the
      // menu existed (progressWhenReady) is shown now.
      if (this.needRefreshAction)
       {
         this.refreshMenuItem = menu.findItem(R.id.refresh);

         if (this.progressWhenReady)
            this.showRefreshIcon();
       }
      else
       {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
       }

      return super.onCreateOptionsMenu(inflater, menu, false);
    }


   @Override
   protected void onDestroy()
    {
      super.onDestroy();

      // A fetch still running when the activity is destroyed is cancelled.
      if (this.trackInfoTask != null)
       {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
       }

      if (this.blinkHandler != null)
       {
         this.blinkHandler.stop();
       }

      this.pendingTrackItem = null;
      this.audioService = null;
    }


   @Override
   public boolean onOptionsItemSelected(MenuItem item)
    {
      int id = item.getItemId();
      boolean result = false;

      switch (id)
       {
         // The shuffle items leave result false, so super.onOptionsItemSelected is called for them
         // too.
         case R.id.shuffle_mode_on:
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         case R.id.shuffle_mode_off:
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.repeat_mode_off:
            // Repeat items need a playlist; without one they fall through to super as well.
            if (this.playlist != null)
             {
               this.setRepeatMode(Playlist.RepeatMode.OFF, null);
               result = true;
             }
            break;

         case R.id.repeat_mode_single:
            if (this.playlist != null)
             {
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               result = true;
             }
            break;

         case R.id.repeat_mode_all:
            if (this.playlist != null)
             {
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               result = true;
             }
            break;

         // Refresh stores the scroll position and current track first, then asks the manager to
         // rebuild the list and shows the spinner.
         case R.id.refresh:
            result = true;
            this.savePlaylistState();
            this.expandPlaylist();
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            break;

         case R.id.stop:
            if (this.audioService != null)
               this.startService(new Intent(this.audioService.getStopAction(),
                                            null,
                                            Audio239058.this,
                                            this.audioService.getClass()));
            result = true;
            break;

         // goto_current_track only shows the no_current_track toast.
         case R.id.goto_current_track:
            Toast.makeText(this,
                           R.string.no_current_track,
                           Toast.LENGTH_LONG).show();
            result = true;
            break;

         // Share text comes from the service's now-playing text, unless that text is empty or
         // equals no_track, and a remote current item's uri is appended after a space. Without a
         // service track, the local current item's text is used instead, and the theme-name text
         // is the last fallback.
         case R.id.share:
            result = true;
            shareSelection: {
               String shareText = "";

               if (this.audioService != null &&
                   this.audioService.hasTrack())
                {
                  String text = this.audioService.getNowPlayingText();

                  if (text != null && text.length() > 0 &&
                      !text.equals(this.getString(R.string.no_track)))
                     shareText = this.getString(R.string.listening_to,
                                                text);

                  AudioItem itemx = this.audioService.getCurrentItem();

                  if (itemx != null && itemx.isRemote())
                   {
                     if (shareText.length() > 0)
                        shareText += " ";

                     shareText += itemx.uri;
                   }
                }
               else if (this.playlist != null &&
                        this.playlist.getCurrentIndex() != -1)
                  shareText = getNowPlayingText(this.playlist.getCurrentItem());

               if (shareText.length() == 0)
                  shareText = this.getString(R.string.listening_to,
                                             ThemeColors.getName(Audio239058.this,
                                                             this.themeColor));
               Intent intent = new Intent(android.content.Intent.ACTION_SEND);
               intent.setType("text/plain");
               intent.putExtra(Intent.EXTRA_TEXT, shareText);
               this.startActivity(intent);
            }
            break;
       }

      // super is consulted only when result is false.
      return result || super.onOptionsItemSelected(item);
    }


   @Override
   protected void onPause()
    {
      super.onPause();
      // The list's scroll position and current track are stored on every pause; refreshAdapter
      // reads the position back.
      this.savePlaylistState();
      this.retainingInstance = false;
    }


   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
    {
      super.onPrepareDialog(id, dialog);

      // Each optional section (artist, album, year, stream status, description) shows its heading,
      // divider and text only when its text is non-empty; otherwise all three views are GONE. An
      // empty title shows track_has_no_title.
      if (id == DIALOG_TRACK_INFO)
       {
         if (this.showingTrackInfo && this.trackInfoView != null)
          {
            TextView label = (TextView)this.trackInfoView.findViewById(R.id.title_text);

            if (label != null)
             {
               if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                  label.setText(this.trackInfoTitle);
               else
                  label.setText(this.getString(R.string.track_has_no_title));
             }

            View view1 = this.trackInfoView.findViewById(R.id.artist_heading);
            View view2 = this.trackInfoView.findViewById(R.id.artist_line);
            TextView text1 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
             {
               if (view1 != null)
                  view1.setVisibility(View.VISIBLE);

               if (view2 != null)
                  view2.setVisibility(View.VISIBLE);

               if (text1 != null)
                {
                  text1.setText(this.trackInfoArtist);
                  text1.setVisibility(View.VISIBLE);
                }
             }
            else
             {
               if (view1 != null)
                  view1.setVisibility(View.GONE);

               if (view2 != null)
                  view2.setVisibility(View.GONE);

               if (text1 != null)
                  text1.setVisibility(View.GONE);
             }

            view1 = this.trackInfoView.findViewById(R.id.album_heading);
            view2 = this.trackInfoView.findViewById(R.id.album_line);
            text1 = (TextView)this.trackInfoView.findViewById(R.id.album_text);

            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
             {
               if (view1 != null)
                  view1.setVisibility(View.VISIBLE);

               if (view2 != null)
                  view2.setVisibility(View.VISIBLE);

               if (text1 != null)
                {
                  text1.setText(this.trackInfoAlbum);
                  text1.setVisibility(View.VISIBLE);
                }
             }
            else
             {
               if (view1 != null)
                  view1.setVisibility(View.GONE);

               if (view2 != null)
                  view2.setVisibility(View.GONE);

               if (text1 != null)
                  text1.setVisibility(View.GONE);
             }

            view1 = this.trackInfoView.findViewById(R.id.year_heading);
            view2 = this.trackInfoView.findViewById(R.id.year_line);
            text1 = (TextView)this.trackInfoView.findViewById(R.id.year_text);

            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
             {
               if (view1 != null)
                  view1.setVisibility(View.VISIBLE);

               if (view2 != null)
                  view2.setVisibility(View.VISIBLE);

               if (text1 != null)
                {
                  text1.setText(this.trackInfoYear);
                  text1.setVisibility(View.VISIBLE);
                }
             }
            else
             {
               if (view1 != null)
                  view1.setVisibility(View.GONE);

               if (view2 != null)
                  view2.setVisibility(View.GONE);

               if (text1 != null)
                  text1.setVisibility(View.GONE);
             }

            View shoutcastHeading =
               this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine =
               this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText =
               (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

            if (this.trackInfoShoutcast != null &&
                this.trackInfoShoutcast.length() > 0)
             {
               if (shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.VISIBLE);

               if (shoutcastLine != null)
                  shoutcastLine.setVisibility(View.VISIBLE);

               if (shoutcastText != null)
                {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
                }
             }
            else
             {
               if (shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.GONE);

               if (shoutcastLine != null)
                  shoutcastLine.setVisibility(View.GONE);

               if (shoutcastText != null)
                  shoutcastText.setVisibility(View.GONE);
             }

            view1 = this.trackInfoView.findViewById(R.id.description_heading);
            view2 = this.trackInfoView.findViewById(R.id.description_line);
            text1 = (TextView)this.trackInfoView.findViewById(R.id.description_text);

            if (this.trackInfoDescription != null &&
                this.trackInfoDescription.length() > 0)
             {
               if (view1 != null)
                  view1.setVisibility(View.VISIBLE);

               if (view2 != null)
                  view2.setVisibility(View.VISIBLE);

               if (text1 != null)
                {
                  text1.setText(this.trackInfoDescription);
                  text1.setVisibility(View.VISIBLE);

                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);

                  if (scrollView != null)
                   {
                     // The scroll is posted so it runs after layout, once the ScrollView has
                     // content to scroll to the saved offset.
                     scrollView.post(new Runnable() {
                        @Override
                        public void run()
                         {
                           scrollView.scrollTo(0, Audio239058.this.trackInfoScrollY);
                         }
                     });
                   }
                }
             }
            else
             {
               if (view1 != null)
                  view1.setVisibility(View.GONE);

               if (view2 != null)
                  view2.setVisibility(View.GONE);

               if (text1 != null)
                  text1.setVisibility(View.GONE);
             }
          }
       }
      else if (id == DIALOG_PROGRESS)
       {
         // Starts the fetch that suits the pending item. A live stream uses MetadataFetchTask
         // unless isNewHtml rejects its uri, in which case empty info is shown at once; an asset
         // uses AssetTrackInfoTask; any other item uses FileInfoTask.
         final AudioItem item = this.pendingTrackItem;

         if (item != null)
          {
            if (item.type.isLiveStream())
             {
               if (this.isNewHtml(item.uri))
                {
                  this.pendingTrackItem = item;

                  MetadataFetchTask task =
                     new MetadataFetchTask(new Audio239058$16(this, item));

                  this.trackInfoTask = task;
                  task.execute(item.uri);
                }
               else
                  this.showTrackInfo(item, TrackInfo2.empty());
             }
            else
             {
               this.pendingTrackItem = item;

               final TrackInfoListener callback = new Audio239058$17(this, item);

               if (item.isAsset())
                {
                  AssetTrackInfoTask task2 = new AssetTrackInfoTask(callback);

                  this.trackInfoTask = task2;

                  try
                   {
                     String file = item.uri;
                     String folder = this.playlist != null ? this.playlist.folder : null;

                     // Asset paths are prefixed with the playlist folder when there is one; for
                     // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                     if (folder != null && !"".equals(folder))
                        file = folder + "/" + file;

                     AssetFileDescriptor afd = this.getAssets().openFd(file);
                     task2.execute(afd);
                   }
                  catch (IOException e)
                   {
                     // If the asset cannot be opened, the task and item are cleared and the
                     // progress dialog is removed in a posted runnable, which runs after this
                     // prepare call finishes.
                     e.printStackTrace();
                     this.trackInfoTask = null;
                     this.pendingTrackItem = null;
                     if (handler != null)
                        handler.post(new Runnable() {
                           @Override
                           public void run()
                            {
                              Audio239058.this.removeDialog(DIALOG_PROGRESS);
                              Audio239058.this.pendingTrackItem = null;
                            }
                        });
                   }
                }
               else
                {
                  FileInfoTask task2 = new FileInfoTask(callback);
                  this.trackInfoTask = task2;
                  task2.execute(item.uri);
                }
             }
          }
         else if (handler != null)
            handler.post(new Runnable() {
               @Override
               public void run()
                {
                  Audio239058.this.removeDialog(DIALOG_PROGRESS);
                }
            });
       }
    }


   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
    {
      // Checks the submenu entries that match the stored shuffle and repeat modes; any other
      // repeat mode checks repeat_mode_off.
      MenuItem item = menu.findItem(R.id.shuffle_mode);

      if (item != null)
       {
         SubMenu submenu = item.getSubMenu();

         if (submenu != null)
          {
            item = submenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                       ? R.id.shuffle_mode_off
                                       : R.id.shuffle_mode_on);

            if (item != null)
               item.setChecked(true);
          }
       }

      item = menu.findItem(R.id.repeat_mode);

      if (item != null)
       {
         SubMenu submenu = item.getSubMenu();

         if (submenu != null)
          {
            int resId = -1;

            switch (this.getRepeatMode())
             {
               case ALL_TRACKS:
                  resId = R.id.repeat_mode_all;
                  break;

               case OFF:
                  resId = R.id.repeat_mode_off;
                  break;

               case ONE_TRACK:
                  resId = R.id.repeat_mode_single;
                  break;

               default:
                  resId = R.id.repeat_mode_off;
                  break;
             }

            item = submenu.findItem(resId);

            if (item != null)
               item.setChecked(true);
          }
       }

      return super.onPrepareOptionsMenu(menu);
    }


   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[],
                                          int[] grantResults)
    {
      // The request code is the PERMISSION_ type that requestStoragePermission passed. When the
      // first result is granted, the sound is set for the saved position.
      switch (requestCode)
       {
         case PERMISSION_ALARM:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
               this.setAsRingtone(this.pendingRequestValue,
                                  RingtoneManager.TYPE_ALARM);
            break;

         case PERMISSION_NOTIFICATION:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
               this.setAsRingtone(this.pendingRequestValue,
                                  RingtoneManager.TYPE_NOTIFICATION);
            break;

         case PERMISSION_RINGTONE:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
               this.setAsRingtone(this.pendingRequestValue,
                                  RingtoneManager.TYPE_RINGTONE);
            break;

         default:
            super.onRequestPermissionsResult(requestCode,
                                             permissions,
                                             grantResults);
            break;
       }

      // The pending request is cleared whatever the result, even for codes this activity does not
      // handle.
      this.pendingRequestType = -1;
      this.pendingRequestValue = -1;
    }


   @Override
   protected void onRestart()
    {
      super.onRestart();

      // Only for managed playlists: status EXPANDED expands again, and SAVED reloads the file with
      // a one-day maximum age. Any other status does nothing.
      if (this.playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio239058_PlaylistManager.getStatus(this);

         if (status == PlaylistStatus.EXPANDED)
            this.expandPlaylist();
         else if (status == PlaylistStatus.SAVED)
            this.loadPlaylist(86400000);
      }
    }


   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
      super.onRestoreInstanceState(savedInstanceState);
    }


   @Override
   protected void onResume()
    {
      super.onResume();
    }


   @Override
   public Object onRetainCustomNonConfigurationInstance()
    {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
    }


   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
    {
      super.onSaveInstanceState(savedInstanceState);

      if (this.pendingTrackItem != null)
         savedInstanceState.putParcelable("GettingTrackInfo",
                                          this.pendingTrackItem);

      savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

      // The scroll offset is read from the live dialog view only while it is showing. Otherwise
      // the key is not written and onCreate restores 0.
      if (this.showingTrackInfo && this.trackInfoView != null)
       {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

         if (scrollView != null)
          {
            this.trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
          }
       }

      savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
      savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
      savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      savedInstanceState.putString("StatusText", this.statusText);
    }


   @Override
   protected void onStart()
    {
      Intent intent;

      super.onStart();
      // The player type is read again on every start, so a preference change takes effect on the
      // next start.
      this.streamMode = PodcastPreferences.getPlayerType(this);

      // Binding with BIND_AUTO_CREATE creates the service if needed. audioService is set later in
      // serviceConnection.onServiceConnected.
      if (!this.serviceBound && !this.serviceBinding)
       {
         this.serviceBinding = true;
         intent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START",
                             null,
                             this,
                             AudioService.class);
         intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE",
                         0);
         this.bindService(intent,
                          this.serviceConnection,
                          Service.BIND_AUTO_CREATE);
       }

      if (this.serviceReceiver == null)
       {
         IntentFilter filter;

         // Player broadcasts handled by AudioServiceReceiver: state, now-playing text, position,
         // track change and error.
         filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
         filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
         filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
         filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.serviceReceiver = new AudioServiceReceiver();

         if (this.serviceReceiver != null)
            this.registerReceiver(this.serviceReceiver, filter);
       }

      if (this.ringtoneReceiver == null)
       {
         IntentFilter filter;

         filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.ringtoneReceiver = new SetRingtoneReceiver();

         if (this.ringtoneReceiver != null)
            this.registerReceiver(this.ringtoneReceiver, filter);
       }

      if (this.playlistReceiver == null)
       {
         IntentFilter filter;

         // Playlist manager broadcasts: loaded, not loaded, saved, expanded and error.
         filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio239058.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239058.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239058.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistReceiver = new PlaylistManagerReceiver();

         if (this.playlistReceiver != null)
            this.registerReceiver(this.playlistReceiver, filter);
       }

      // The podcast player keeps remote tracks in the download cache.
      if (this.streamMode == PlayerType.PODCAST)
       {
         if (!this.cacheBound)
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

         if (this.cacheReceiver == null)
          {
            IntentFilter filter;

            filter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
            filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.registerReceiver(this.cacheReceiver, filter);
          }
       }

      // With no service connected yet, this only disables the seek bar; onServiceConnected calls
      // it again.
      this.updateSeekBar();
    }


   @Override
   protected void onStop()
    {
      super.onStop();

      // A managed list is saved on stop unless the manager is already saving or expanding.
      if (this.playlistExpandable &&
          !Audio239058_PlaylistManager.isSavingOrExpanding(this))
         this.savePlaylist();

      if (this.syncTask != null)
       {
         this.syncTask.cancel(true);
         this.syncTask = null;
       }

      // The player service is unbound and both binding flags are cleared, so the next onStart
      // binds again.
      if (this.serviceBound)
       {
         this.unbindService(this.serviceConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
       }

      if (this.serviceReceiver != null)
       {
         this.unregisterReceiver(this.serviceReceiver);
         this.serviceReceiver = null;
       }

      if (this.ringtoneReceiver != null)
       {
         this.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
       }

      if (this.playlistReceiver != null)
       {
         this.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
       }

      if (this.cacheBound)
       {
         this.unbindService(this.cacheConnection);
         this.cacheBound = false;
       }

      if (this.cacheReceiver != null)
       {
         this.unregisterReceiver(this.cacheReceiver);
         this.cacheReceiver = null;
       }

      // Views are dropped so the next lookups find them again, and the progressUpdater loop stops
      // at its null check.
      this.titleView = null;
      this.seekBar = null;

      // Also clears progressWhenReady, so a stopped activity does not show the spinner when its
      // menu is rebuilt.
      this.hideRefreshIcon();
    }


   @Override
   protected void onToolbarSwatchReady(int swatchColor, int accentColor)
    {
      // -1 means no swatch color: the controls keep their background, but the control colors are
      // reapplied in both cases.
      if (swatchColor != -1)
       {
         this.swatchColor = swatchColor;

         LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);

         if (controls != null)
            controls.setBackgroundColor(this.swatchColor);

         this.applyThemeColors(accentColor);
       }
      else
         this.applyThemeColors(accentColor);
    }


   @Override
   protected void onUserLeaveHint()
    {
    }


   @Override
   protected void setContentView()
    {
      this.setContentView(R.layout.audio_main);
    }


   //----------------------------------------------------------------------
   // Event broadcast receivers
   //----------------------------------------------------------------------


   public class AudioCacheServiceReceiver
      extends BroadcastReceiver
   {
     @Override
      public void onReceive(Context context, Intent intent)
       {
         // LOADED starts a cache sync, and ERROR shows the message. Any other broadcast that has
         // AUTOPLAY true plays the track whose uri matches FROM_URI.
         String action = intent.getAction();

         if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action))
          {
            // The loaded entries are brought in line with the files and the player.
            Audio239058.this.syncTask = new SyncCacheTask();
            // The activity field is set before execute because doInBackground reads everything
            // through it.
            Audio239058.this.syncTask.activity = Audio239058.this;
            Audio239058.this.syncTask.execute();
          }
         else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action))
            Audio239058.this.showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
         else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) &&
                  Audio239058.this.playlist != null)
            // Downloaded to be played: it plays from the cache.
            Audio239058.this.playTrack(Audio239058.this.playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));

         // The rows show each entry's state.
         PlaylistAdapter adapter = (PlaylistAdapter)Audio239058.this.recyclerView.getAdapter();

         if (adapter != null)
            adapter.setCache(Audio239058.this.cacheService);
       }
   }


   public class AudioServiceReceiver
      extends android.content.BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
       {
         RecyclerView.Adapter adapter;

         String action = intent.getAction();

         // Every player broadcast is ignored unless the service's playlist is this activity's
         // list.
         if (Audio239058.this.isPlayingCurrent())
          {
            if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action))
             {
               String state = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
               @SuppressWarnings("unused")
               int type = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE",
                                             0);

               // The STATE extra must be the exact name of a PlaybackState constant for valueOf to
               // accept it.
               switch (AudioService.PlaybackState.valueOf(state))
                {
                  // Paused shows the play button and starts blinking the time label.
                  case Paused:
                     updatePlayPauseButtons(false);

                     if (Audio239058.this.blinkHandler != null)
                        Audio239058.this.blinkHandler.start();
                     break;

                  // Playing refreshes the seek bar, which restarts the one-second progress
                  // updates, and stops the blink with the time label left visible.
                  case Playing:
                     updateSeekBar();
                     updatePlayPauseButtons(true);

                     if (Audio239058.this.blinkHandler != null &&
                         Audio239058.this.currentTimeView != null)
                      {
                        Audio239058.this.blinkHandler.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                      }
                     break;

                  // Preparing takes the title from the service, shows the pause button and resets
                  // the bar and time to 0:00.
                  case Preparing:
                     if (Audio239058.this.audioService != null)
                        setTrackTitle(Audio239058.this.audioService.getNowPlayingText());

                     updatePlayPauseButtons(true);

                     if (Audio239058.this.blinkHandler != null &&
                         Audio239058.this.currentTimeView != null)
                      {
                        Audio239058.this.blinkHandler.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                      }

                     if (Audio239058.this.seekBar != null)
                        Audio239058.this.seekBar.setProgress(0);

                     setCurrentTime("0:00");
                     break;

                  // Stopped resets the bar, the time and the buttons, and blanks the title unless
                  // it is the no_track text.
                  case Stopped:
                     if (Audio239058.this.seekBar == null)
                        Audio239058.this.seekBar = (SeekBar)
                           Audio239058.this.findViewById(R.id.seekbar);

                     if (Audio239058.this.seekBar != null)
                        Audio239058.this.seekBar.setProgress(0);

                     setCurrentTime("0:00");
                     updatePlayPauseButtons(false);

                     if (Audio239058.this.blinkHandler != null &&
                         Audio239058.this.currentTimeView != null)
                      {
                        Audio239058.this.blinkHandler.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                      }

                     if (statusText != null &&
                         !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                     break;
                }

               // Rows are redrawn after every state change so they show the new playback state.
               adapter = recyclerView.getAdapter();

               if (adapter != null)
                  adapter.notifyDataSetChanged();
             }
            else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action))
             {
               // The seek bar moves to the SEEK_POSITION extra, and the time label shows it
               // formatted by TimeFormatter.
               if (Audio239058.this.seekBar != null)
                {
                  int position =
                     intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION",
                                        0);
                  Audio239058.this.seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
                }
             }
            else if (!"com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action))
             {
               if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                  String text = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");

                  if (text == null || text.length() == 0)
                     text = getString(R.string.no_track);
                  else if (Audio239058.this.audioService != null &&
                           Audio239058.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                           Audio239058.this.statusText != null &&
                           !Audio239058.this.statusText.equals(getString(R.string.no_track)))
                     text = "";

                  setTrackTitle(text);
                }
               else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action))
                {
                  String error = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");

                  if (error != null)
                     Audio239058.this.setTrackTitle(error);
                }
             }
          }
       }
   }


   public class PlaylistManagerReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
       {
         String action = intent.getAction();

         if ("com.talvalia.anna.All.fayrouz2018.Audio239058.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
          {
            // refreshPlayer is computed against the old local list. With no service it is false; a
            // service with no list or the same list gives true; a service playing a different list
            // gives false, so that list is left alone.
            boolean refreshPlayer = !(Audio239058.this.audioService == null ||
                           (Audio239058.this.audioService.getPlaylist() != null) &&
                           !Audio239058.this.audioService.getPlaylist().isSameAs(Audio239058.this.playlist));
            // The stored modes are read before the swap so that the user's shuffle and repeat
            // settings override those of the loaded list.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist tplaylist = Audio239058_PlaylistManager.getCurrentPlaylist();

            if (tplaylist != null)
             {
               Audio239058.this.playlist = tplaylist;
               Audio239058.this.playlist.repeatMode = repeatMode;
               Audio239058.this.playlist.shuffleMode = shuffleMode;
               setCurrentPlaylistFrom(Audio239058.this.playlist);
               Audio239058.this.refreshAdapter();
               updateShuffleIndicator(Audio239058.this.getShuffleMode());
               updateRepeatIndicator(Audio239058.this.getRepeatMode());
               // The loaded list is saved back at once through the manager.
               savePlaylist();

               if (refreshPlayer)
                {
                  Audio239058.this.audioService.setPlaylist(Audio239058.this.playlist);
                  Audio239058.this.audioService.startIndex = 0;
                }

               Audio239058.this.updateSeekBar();

               // A paused player that plays this list restarts the blink of the time label.
               if (Audio239058.this.audioService != null && isPlayingCurrent()
                     && Audio239058.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused
                     && Audio239058.this.blinkHandler != null)
                  Audio239058.this.blinkHandler.start();
             }
          }
         else if ("com.talvalia.anna.All.fayrouz2018.Audio239058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
          {
            // A list the manager could not load is rebuilt by expanding the resources.
            Audio239058.this.expandPlaylist();
          }
         else if ("com.talvalia.anna.All.fayrouz2018.Audio239058.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
          {
            // Same hand-over as for PLAYLIST_LOADED, but without saving, because expandPlaylist
            // asked the manager to save after expanding; the spinner is hidden afterwards.
            boolean refreshPlayer = !(Audio239058.this.audioService == null ||
                           (Audio239058.this.audioService.getPlaylist() != null) &&
                           !Audio239058.this.audioService.getPlaylist().isSameAs(Audio239058.this.playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist tplaylist = Audio239058_PlaylistManager.getCurrentPlaylist();

            if (tplaylist != null)
             {
               Audio239058.this.playlist = tplaylist;
               Audio239058.this.playlist.repeatMode = repeatMode;
               Audio239058.this.playlist.shuffleMode = shuffleMode;
               setCurrentPlaylistFrom(Audio239058.this.playlist);
               Audio239058.this.refreshAdapter();

               updateShuffleIndicator(Audio239058.this.getShuffleMode());
               updateRepeatIndicator(Audio239058.this.getRepeatMode());

               if (refreshPlayer)
                {
                  Audio239058.this.audioService.setPlaylist(Audio239058.this.playlist);
                  Audio239058.this.audioService.startIndex = 0;
                }
             }

            hideRefreshIcon();
          }
         else if (!"com.talvalia.anna.All.fayrouz2018.Audio239058.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                  "com.talvalia.anna.All.fayrouz2018.Audio239058.PlaylistManager.broadcast.ERROR".equals(action))
          {
            String status = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");

            if (status != null)
             {
               // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
               // changes the UI, by hiding the spinner.
               PlaylistStatus statusx = PlaylistStatus.valueOf(status);

               switch (statusx)
                {
                  case ERROR_EXPANDING:
                     hideRefreshIcon();
                     break;

                  default:
                     break;
                }
             }
          }
       }
   }


   public class SetRingtoneReceiver
      extends BroadcastReceiver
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


   //----------------------------------------------------------------------
   // Cache state synchronization
   //----------------------------------------------------------------------


   final class SyncCacheTask
      extends AsyncTask
   {
      /**
       * Must be set before execute; every read of the playlist, services and views goes through
       * it.
       */
      Audio239058 activity;


      SyncCacheTask()
       {
       }


      @Override
      protected final Object doInBackground(Object[] params)
       {
         // Walks the playlist, brings each cache entry in line with the files and the player, and
         // returns a Boolean that is true when any entry changed.
         int trackCount = 0;
         Playlist tplaylist;
         boolean changed = false;

         tplaylist = this.activity.playlist;

         if (tplaylist != null && this.activity.cacheService != null)
          {
            // Both cache settings are read once, before the walk.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autodownload = CacheSettings.isAutoDownloadEnabled();
            AudioItem currentItem;
            boolean current;
            int i;

            if (this.activity.audioService != null)
             {
               // When the service plays another list, the current item is AudioItem.empty, so no
               // row counts as current.
               boolean match = tplaylist.isSameAs(this.activity.audioService.getPlaylist());

               if (match)
                  currentItem = this.activity.audioService.getCurrentItem();
               else
                  currentItem = AudioItem.empty();

               trackCount = tplaylist.size();

               for (i = 0; i < trackCount; i++)
                {
                  // Cancellation is checked before each item, so onStop stops the walk part-way.
                  if (isCancelled())
                     break;

                  AudioItem item = tplaylist.getItem(i);

                  if (item != null)
                   {
                     String path = item.uri;
                     current = item.isSameAs(currentItem);

                     if (this.activity.cacheService.contains(path))
                      {
                        CacheItem citem = this.activity.cacheService.getItem(path);

                        if (citem.downloaded)
                         {
                           // A stale entry's flag is cleared unless caching is on and the file
                           // is still on disk.
                           if (!cacheEnabled || !this.activity.isCached(path))
                            {
                              this.activity.cacheService.putBoolean(path, false);
                              changed = true;
                            }
                         }

                        CacheItem.CacheState state = citem.state;

                        // With auto-download on, QUEUED entries start downloading, but only for
                        // downloadable items that are not live streams.
                        if (autodownload && state == CacheItem.CacheState.QUEUED)
                         {
                           if (item.isDownloadable() && !item.type.isLiveStream())
                              activity.cacheService.download(item.uri,
                                                             false,
                                                             false);
                         }
                        else if (state == CacheItem.CacheState.PLAYING ||
                                 state == CacheItem.CacheState.STREAMING)
                         {
                           if (!match || !current)
                            {
                              this.activity.cacheService.putEntry(path, CacheItem.CacheState.STOPPED);
                              changed = true;
                            }
                         }
                      }

                     // The current track takes its state from the service: STREAMING or PLAYING
                     // while playing, PAUSED while paused. For example, with the service streaming
                     // track 1, track 1 becomes STREAMING and a stale PLAYING track 2 becomes
                     // STOPPED.
                     if (match && current)
                      {
                        if (this.activity.audioService.isPlaying())
                         {
                           if (this.activity.audioService.isStreaming())
                            {
                              this.activity.cacheService.putEntry(path, CacheItem.CacheState.STREAMING);
                              changed = true;
                            }
                           else
                            {
                              this.activity.cacheService.putEntry(path, CacheItem.CacheState.PLAYING);
                              changed = true;
                            }
                         }
                        else if (this.activity.audioService.isPaused())
                         {
                           this.activity.cacheService.putEntry(path, CacheItem.CacheState.PAUSED);
                           changed = true;
                         }
                      }
                   }
                }
             }
            else
             {
               // Without a player service, only the downloaded flags are checked against the cache
               // setting and the files.
               trackCount = tplaylist.size();

               for (i = 0; i < trackCount; i++)
                {
                  if (isCancelled())
                     break;

                  AudioItem item = tplaylist.getItem(i);

                  if (item != null)
                   {
                     String path = item.uri;

                     if (this.activity.cacheService.contains(path))
                      {
                        CacheItem citem = this.activity.cacheService.getItem(path);

                        if (citem.downloaded)
                         {
                           if (!cacheEnabled || !this.activity.isCached(path))
                            {
                              this.activity.cacheService.putBoolean(path, false);
                              changed = true;
                            }
                         }
                      }
                   }
                }
             }
          }
         else if (tplaylist != null)
          {
            AudioCacheService tcacheService = this.activity.cacheService;
          }

         return new Boolean(changed);
       }


      @Override
      protected final void onCancelled()
       {
       }


      @Override
      protected final void onPostExecute(Object result)
       {
         Boolean b = (Boolean)result;

         // Rows are redrawn only when the task was not cancelled and an entry changed.
         if (!isCancelled() && b)
          {
            if (this.activity.recyclerView != null)
             {
               RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

               if (adapter != null)
                  adapter.notifyDataSetChanged();
             }
          }
       }
   }


//------------------------------------------------------------------------------
// Helpers
//------------------------------------------------------------------------------


   private boolean canWriteSettings()
    {
      // Before Android 6.0 (API 23, M) there is no runtime write-settings grant, so the check
      // passes.
      boolean canWrite;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         canWrite = Settings.System.canWrite(Audio239058.this);
      else
         canWrite = true;

      return canWrite;
    }


   private void expandPlaylist()
    {
      Intent intent;
      Playlist.PlaylistExpander expander;

      // The manager's current playlist is replaced by an empty one with this list's id and modes
      // before the service starts. The intent carries the resource array ids, the file name and a
      // save-after-expanding flag, and the result comes back as PLAYLIST_EXPANDED.
      intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239058.PlaylistManager.action.EXPAND",
                          null,
                          this.getApplicationContext(),
                          Audio239058_PlaylistManager.class);

      expander = new Playlist.PlaylistExpander(this);

      expander.id = "Audio239058/playlist_719654_605300_239058";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = this.getShuffleMode();
      expander.repeatMode = this.getRepeatMode();
      expander.ownerClassName = getClass().getName();

      Audio239058_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID",
                      R.array.Audio239058_track_files);
      intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID",
                      R.array.Audio239058_track_titles);
      intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                      R.array.Audio239058_track_descriptions);
      intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                      R.array.Audio239058_track_types);
      intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME",
                      "Audio239058_playlist.json");
      intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                      true);
      this.startService(intent);
      this.showRefreshIcon();
    }


   // Event name reported for playback actions.
   private static String getAnalyticsEventName()
    {
      // Lower-cases "Audio" and appends "_event", giving "audio_event".
      return "Audio".toLowerCase() + "_event";
    }


   private String getNowPlayingText(AudioItem item)
    {
      // The result is always listening_to formatted around the built text. For example, title "T",
      // artist "A" and year "Y" give "T (A, Y)", and album "B" alone gives "T (B)". A remote item
      // also gets " " plus its uri, a title-less item uses only its uri, and a null item an empty
      // string.
      String text = "";

      if (item != null)
       {
         text = item.title;

         if (text != null && text.length() > 0)
          {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;

            if (haveArtist || haveAlbum || haveYear)
             {
               text += " (";

               if (haveArtist)
                {
                  text += artist;

                  if (haveAlbum)
                     text += ", " + album;

                  if (haveYear)
                     text += ", " + year;
                }
               else if (haveAlbum)
                {
                  text += album;

                  if (haveYear)
                     text += ", " + year;
                }
               else if (haveYear)
                  text += year;

               text += ")";
             }

            if (item.isRemote())
             {
               if (text.length() > 0)
                  text += " ";

               text += item.uri;
             }
          }
         else
          {
            String path = item.uri;

            if (path != null && path.length() > 0)
               text = item.uri;
            else
               text = "";
          }
       }

      return this.getString(R.string.listening_to,
                            text);
    }


   private Playlist.RepeatMode getRepeatMode()
    {
      // The stored REPEAT_MODE is read, with OFF as its default. The playlist, service and OFF
      // fallbacks apply only when no preferences object was returned. A stored name that matches
      // no constant fails in valueOf.
      Playlist.RepeatMode mode = null;

      SharedPreferences prefs = this.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity",
                                                          Activity.MODE_PRIVATE);

      if (prefs != null)
         mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                                                            Playlist.RepeatMode.OFF.name()));

      if (mode == null)
       {
         if (this.playlist != null)
            mode = this.playlist.repeatMode;
         else if (this.audioService != null)
            mode = this.audioService.getRepeatMode();
         else
            mode = Playlist.RepeatMode.OFF;
       }

      return mode;
    }


   private Playlist.ShuffleMode getShuffleMode()
    {
      // Same lookup as getRepeatMode, under the key PLAYLIST_MODE, with SEQUENTIAL as the default.
      Playlist.ShuffleMode mode = null;

      SharedPreferences prefs =
         this.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity",
                                   Activity.MODE_PRIVATE);

      if (prefs != null)
         mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                                                             Playlist.ShuffleMode.SEQUENTIAL.name()));

      if (mode == null)
       {
         if (this.playlist != null)
            mode = this.playlist.shuffleMode;
         else if (this.audioService != null)
            mode = this.audioService.getShuffleMode();
         else
            mode = Playlist.ShuffleMode.SEQUENTIAL;
       }

      return mode;
    }


   private String getTypeName(int type)
    {
      // Maps a RingtoneManager type to its display name for toasts; any other type throws
      // IllegalArgumentException.
      String text;

      switch (type)
       {
         case RingtoneManager.TYPE_ALARM:
            text = getString(R.string.alarm_sound);
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            text = getString(R.string.notification_sound);
            break;

         case RingtoneManager.TYPE_RINGTONE:
            text = getString(R.string.ringtone);
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + type);
       }

      return text;
    }


   // True when the cache service has a downloaded file for the given track.
   private boolean isCached(String path)
    {
      // The cache service maps the track path to a stored file path, and the track counts as
      // cached only if that file exists.
      return this.cacheService != null && path != null && path.length() > 0 &&
             new File(this.cacheService.getString(path)).exists();
    }


   private boolean isNewHtml(String html)
    {
      boolean newHtml;

      // A null uri is never new, and neither is one equal to lastBadHtml.
      newHtml = html != null && !html.equals(this.lastBadHtml);
      return newHtml;
    }


   private boolean isPhone()
    {
      boolean isPhone;
      TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

      // A device with no TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on devices
      // without telephony, does not.
      isPhone = manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      return isPhone;
    }


   private boolean isPlayingCurrent()
    {
      // True only when both the service and a local list exist and the service's list is the same
      // as the local one; playback broadcasts and controls depend on this test.
      return this.audioService != null && this.playlist != null &&
             this.playlist.isSameAs(this.audioService.getPlaylist());
    }


   private void loadPlaylist(long maxAge)
    {
      Intent intent;

      // The manager loads Audio239058_playlist.json if it is no older than maxAge and answers with
      // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
      intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239058.PlaylistManager.action.LOAD",
                          null,
                          this,
                          Audio239058_PlaylistManager.class);
      intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME",
                      "Audio239058_playlist.json");
      intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
                      maxAge);
      this.startService(intent);
    }


   private void playTrack(int index)
    {
      PlaylistAdapter adapter;

      // The local current index moves first; the item is then read from the adapter, and nothing
      // plays when there is no adapter or no item at that index.
      if (this.playlist != null)
         this.playlist.setCurrentIndex(index);

      adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

      AudioItem item = null;
      if (adapter != null)
         item = adapter.getItem(index);

      if (item != null)
       {
         if (this.audioService != null)
          {
            // The service gets this list and a play intent for the index. titleView is dropped so
            // updateSeekBar refreshes the title. An unbound service is bound with the same intent;
            // a bound one has its seek bar refreshed at once.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.getPlayAction(),
                                       null,
                                       this,
                                       this.audioService.getClass());
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", index);

            this.startService(intent);

            this.titleView = null;

            if (!this.serviceBound)
             {
               this.serviceBinding = true;
               this.bindService(intent,
                                this.serviceConnection,
                                Service.BIND_AUTO_CREATE);
             }
            else
               this.updateSeekBar();
         }
      }
    }


   private void refreshAdapter()
    {
      // The first call creates the adapter and gives it the cache service, and later calls only
      // swap its playlist.
      if (this.recyclerView != null)
       {
         if (this.recyclerView.getAdapter() == null)
          {
            this.recyclerView.setAdapter(new PlaylistAdapter(this,
                                                             this,
                                                             Audio239058.this,
                                                             this.playlist,
                                                             R.layout.audio_list_row_audio239058));
            // The rows show the cache entries' states, also when the cache loaded before the playlist.
            ((PlaylistAdapter)this.recyclerView.getAdapter()).setCache(this.cacheService);
          }
         else
         {
            PlaylistAdapter adapter;
            adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

            if (adapter != null)
               adapter.setPlaylist(this.playlist);
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

         if (prefs != null)
          {
            // Scrolls back to the listIndex that savePlaylistState stored, or to row 0.
            int index = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null)
               this.layoutManager.scrollToPosition(index);
          }

         // A pending refresh starts track 0 when the service is stopped, or when it is paused on a
         // different list.
         if (this.pendingRefresh && this.playlist != null &&
             this.audioService != null)
          {
            boolean same =
               this.playlist.isSameAs(this.audioService.getPlaylist());

            if (this.audioService.isStopped() ||
                (this.audioService.isPaused() && !same))
               playTrack(0);

            this.pendingRefresh = false;
          }
       }
    }


   private void requestSettingsPermission(final int type,
                                          final int position)
    {
      // Saves the request, then offers the system write-settings screen for this package.
      // onActivityResult continues after it, and any other button or a cancel drops the request.
      this.pendingRequestType = type;
      this.pendingRequestValue = position;

      showConfirmDialog(getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                  startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                  break;

               default:
                  Audio239058.this.pendingRequestType = -1;
                  Audio239058.this.pendingRequestValue = -1;
                  break;
            }
         }
      },
      new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog)
          {
             Audio239058.this.pendingRequestType = -1;
             Audio239058.this.pendingRequestValue = -1;
          }
      });
    }


   private void requestStoragePermission(final int type,
                                         final int position)
    {
      // The request is saved first so that the asynchronous permission callbacks can resume it.
      // When storage is already granted, the sound is set at once and the request cleared.
      this.pendingRequestType = type;
      this.pendingRequestValue = position;

      if (ContextCompat.checkSelfPermission(Audio239058.this,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
       {
         // When a rationale is due, a confirmation dialog asks before requesting; otherwise the
         // request goes straight out. Either way the request code is the PERMISSION_ type.
         if (ActivityCompat.shouldShowRequestPermissionRationale(Audio239058.this,
                                                                 Manifest.permission.WRITE_EXTERNAL_STORAGE))
            showConfirmDialog(getString(R.string.file_save_permission_request),
                              new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which)
                {
                  switch (which)
                   {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio239058.this,
                                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                          Audio239058.this.pendingRequestType);
                        break;

                     default:
                        Audio239058.this.pendingRequestType = -1;
                        Audio239058.this.pendingRequestValue = -1;
                        break;
                  }
               }
            },
                              new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog)
                {
                  Audio239058.this.pendingRequestType = -1;
                  Audio239058.this.pendingRequestValue = -1;
                }
            });
         else
            ActivityCompat.requestPermissions(Audio239058.this,
                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              type);
      }
      else
       {
         switch (type)
          {
            case PERMISSION_ALARM:
               setAsRingtone(position,
                             RingtoneManager.TYPE_ALARM);
               break;

            case PERMISSION_NOTIFICATION:
               setAsRingtone(position,
                             RingtoneManager.TYPE_NOTIFICATION);
               break;

            case PERMISSION_RINGTONE:
               setAsRingtone(position,
                             RingtoneManager.TYPE_RINGTONE);
               break;
          }

         this.pendingRequestType = -1;
         this.pendingRequestValue = -1;
       }
    }


   private void savePlaylist()
    {
      Intent intent;

      // The manager's static current playlist is set before the SAVE intent starts, because the
      // intent carries only the file name.
      intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239058.PlaylistManager.action.SAVE",
                          null,
                          this,
                          Audio239058_PlaylistManager.class);
      intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME",
                      "Audio239058_playlist.json");
      Audio239058_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
    }


   private void savePlaylistState()
    {
      SharedPreferences prefs;
      SharedPreferences.Editor editor;
      int index;

      if (this.layoutManager != null)
       {
         // Stores the first fully visible row, or 0 when none is (NO_POSITION), together with the
         // playback state name and current index. commit writes synchronously.
         index = this.layoutManager.findFirstCompletelyVisibleItemPosition();

         if (index == RecyclerView.NO_POSITION)
            index = 0;

         prefs = this.getPreferences(Context.MODE_PRIVATE);

         if (prefs != null)
          {
            editor = prefs.edit();

            if (editor != null)
             {
               editor.putInt("listIndex", index);

               if (this.playlist != null)
                {
                  String playbackState = this.playlist.playbackState.name();
                  editor.putString("playerState", playbackState);
                  int current = this.playlist.getCurrentIndex();
                  editor.putInt("currentTrack", current);
                }

               editor.commit();
            }
         }
      }
    }


   private void setAsRingtone(int position,
                              int type)
    {
      // Sounds are set only with external storage mounted. The checks then run in order: playlist
      // present, valid index, not a live stream, and no ringtone on a device without telephony.
      if ("mounted".equals(Environment.getExternalStorageState()))
       {
         Playlist splaylist = this.playlist;

         if (splaylist != null)
          {
            AudioItem sitem;

            if (splaylist.isValidIndex(position))
               sitem = splaylist.getItem(position);
            else
               sitem = null;

            if (sitem != null)
             {
               if (sitem.type.isLiveStream())
                  Toast.makeText(this,
                                 this.getString(R.string.unable_to_set_live_stream,
                                                this.getTypeName(type)),
                                                Toast.LENGTH_LONG).show();
               else if (!this.isPhone() &&
                        type == RingtoneManager.TYPE_RINGTONE)
                  Toast.makeText(this,
                                 R.string.unable_to_set_ringtone_on_wifi,
                                 Toast.LENGTH_LONG).show();
               else
                {
                  // SetRingtoneService receives the item, the playlist folder and the
                  // RingtoneManager type, and answers through SetRingtoneReceiver.
                  Intent intent = new Intent(this,
                                             SetRingtoneService.class);
                  intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM",
                                  sitem);
                  intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER",
                                  splaylist.folder);
                  intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE",
                                  type);
                  this.startService(intent);
                }
             }
            else
               Toast.makeText(this,
                              R.string.error_could_not_get_selected_item,
                              Toast.LENGTH_LONG).show();
          }
         else
            Toast.makeText(this,
                           R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
      }
      else
         Toast.makeText(this,
                        this.getString(R.string.unable_to_set_no_external_storage,
                                       this.getTypeName(type)),
                                       Toast.LENGTH_LONG).show();
    }


   private void setCurrentTime(String text)
    {
      // The label is looked up lazily and stays unchanged when the layout lacks it.
      if (this.currentTimeView == null)
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);

      if (this.currentTimeView != null)
         this.currentTimeView.setText(text);
    }


   // Hands the loaded playlist to the service, keeping the service's current track when it plays the same list.
   private void setCurrentPlaylistFrom(Playlist newPlaylist)
    {
      // Callers set the playlist field to newPlaylist before calling. A service with no list
      // simply receives the new one.
      if (this.audioService != null && newPlaylist != null)
       {
         Playlist servicePlaylist = this.audioService.getPlaylist();

         if (servicePlaylist != null)
          {
            Playlist.prepare();

            // When the service's list differs from the local one and is not the same list as
            // newPlaylist, the method returns without handing anything over.
            if (!servicePlaylist.matches(this.playlist))
             {
               if (!servicePlaylist.isSameAs(newPlaylist))
                  return;

               // The service's current index is kept when it still points at the service's current
               // item; otherwise that item is looked up in the new list, first as an item and then
               // by uri, and -1 leaves the new list's index unchanged.
               int index = servicePlaylist.getCurrentIndex();

               if (index == -1 ||
                   !AudioItem.areSame(servicePlaylist.getItem(index),
                                      this.audioService.getCurrentItem()))
                {
                  AudioItem current = this.audioService.getCurrentItem();

                  if (current != null)
                   {
                     index = newPlaylist.indexOf(current);

                     if (index == -1)
                        index = newPlaylist.indexOfUri(current.uri);
                   }
                  else
                     index = -1;
                }

               if (newPlaylist.isValidIndex(index))
                  newPlaylist.setCurrentIndex(index);
             }

            // The new list takes over the service's playback state before it replaces the
            // service's list.
            newPlaylist.playbackState = this.audioService.getPlaybackState();
          }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startIndex = 0;
       }
    }


   private void setRepeatMode(Playlist.RepeatMode mode,
                              String message)
    {
      // Applies the mode to the service and the local list, updates the icon, stores it under
      // REPEAT_MODE and toasts a non-empty message; the options menu passes null to skip the
      // toast.
      if (this.audioService != null)
         this.audioService.setRepeatMode(mode);

      if (this.playlist != null)
         this.playlist.repeatMode = mode;

      updateRepeatIndicator(mode);

      SharedPreferences prefs =
         this.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity",
                                   Activity.MODE_PRIVATE);

      if (prefs != null)
       {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
          {
            editor.putString("REPEAT_MODE",
                             mode.name());
            editor.commit();
          }
       }

      if (message != null && message.length() > 0)
         this.showToast(message);
    }


   private void setShuffleMode(Playlist.ShuffleMode mode,
                               String message)
    {
      // The local list is reshuffled whenever SHUFFLE is chosen.
      if (this.playlist != null)
       {
         this.playlist.shuffleMode = mode;

         if (mode == Playlist.ShuffleMode.SHUFFLE)
            this.playlist.shuffle();
       }

      Playlist splaylist = null;

      if (this.audioService != null)
         splaylist = this.audioService.getPlaylist();

      if (splaylist != null)
       {
         splaylist.shuffleMode = mode;

         if (mode == Playlist.ShuffleMode.SHUFFLE)
          {
            // A service list that hasSameOrder as the local one was already shuffled above, so it is
            // left as is rather than shuffled a second time.
            if (this.playlist == null || !splaylist.hasSameOrder(this.playlist))
               splaylist.shuffle();
          }
       }

      // The indicator and the PLAYLIST_MODE preference are updated even when neither list exists.
      updateShuffleIndicator(mode);

      SharedPreferences prefs = this.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity",
                                                          Activity.MODE_PRIVATE);

      if (prefs != null)
       {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
          {
            editor.putString("PLAYLIST_MODE",
                             mode.name());
            editor.commit();
          }
       }

      if (message != null && message.length() > 0)
         this.showToast(message);
    }


   private void setTotalTime(String text)
    {
      if (this.totalTimeView == null)
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);

      if (this.totalTimeView != null)
         this.totalTimeView.setText(text);
    }


   private void setTrackTitle(String text)
    {
      // statusText is updated even when the view is missing, so the title survives recreation.
      this.statusText = text;

      if (this.titleView == null)
         this.titleView = (TextView)this.findViewById(R.id.track_title);

      if (this.titleView != null)
         this.titleView.setText(text);
    }


   private void showConfirmDialog(String text,
                                  DialogInterface.OnClickListener okListener,
                                  DialogInterface.OnCancelListener cancelListener)
    {
      new android.support.v7.app.c.a(this).b(text).a(okListener).
         b(okListener).a(cancelListener).b().show();
    }


   private void hideRefreshIcon()
    {
      // The spinner is hidden only if the menu item exists; progressWhenReady is cleared in any
      // case.
      if (this.refreshMenuItem != null)
         android.support.v4.view.g.a(this.refreshMenuItem);

      this.progressWhenReady = false;
    }


   private void showRefreshIcon()
    {
      // Without a menu item yet, the request is only remembered, and onCreateOptionsMenu shows the
      // spinner once it builds the menu.
      if (this.refreshMenuItem != null)
       {
         android.support.v4.view.g.b(this.refreshMenuItem);
         this.progressWhenReady = false;
       }
      else
         this.progressWhenReady = true;
    }


   private void showToast(String message)
    {
      // Empty or null messages are ignored; a single Toast is made once and reused with new text.
      if (message != null && message.length() > 0)
       {
         if (this.toast == null)
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

         if (this.toast != null)
          {
            this.toast.setText(message);
            this.toast.show();
          }
       }
    }


   void showTrackInfo(final AudioItem item,
                              final TrackInfo2 info)
    {
      // The task and item are cleared at once. The dialog swap is posted to the handler, so it
      // runs on the handler's thread.
      this.trackInfoTask = null;
      this.pendingTrackItem = null;

      if (handler != null)
         handler.post(new Runnable() {
            @Override
            public void run()
             {
               Audio239058.this.removeDialog(DIALOG_PROGRESS);

               // With real info, the title gains the stream's song title after a blank line, and
               // the stream text lists status, listeners, peak, maximum and bitrate.
               // TrackInfo2.empty() gives only the item's title and no stream text.
               if (info != null && info != TrackInfo2.empty())
                {
                  String text;

                  String newline;
                  newline = System.getProperty("line.separator");

                  if (info.getSongTitle().length() > 0)
                     text = item.title + newline + newline + info.getSongTitle();
                  else
                     text = item.title;

                  trackInfoTitle = text;

                  // A status of 0 reads as offline; any other value reads as online.
                  text = (info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                  text += newline + getString(R.string.metadata_current_listeners,
                                              info.currentListeners,
                                              info.uniqueListeners);
                  text += newline + getString(R.string.metadata_peak_listeners,
                                              info.peakListeners);
                  text += newline + getString(R.string.metadata_max_listeners,
                                              info.maxListeners);
                  text += newline + getString(R.string.metadata_bitrate,
                                              info.bitrate);
                  trackInfoShoutcast = text;
                }
               else
                {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
                }

               // Artist, album and year are always blank here, while the description comes from
               // the item and the scroll starts at the top.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               Audio239058.this.trackInfoScrollY = 0;
               Audio239058.this.showingTrackInfo = true;
               Audio239058.this.showDialog(DIALOG_TRACK_INFO);
               Audio239058.this.isNewHtml(item.uri);
            }
         });
    }


   private void updatePlayPauseButtons(boolean isPlaying)
    {
      // The pause button shows only while playing and while the service plays this list; otherwise
      // the play button shows.
      boolean playing = isPlaying && this.isPlayingCurrent();

      if (this.playButton == null)
         this.playButton = (ImageButton)this.findViewById(R.id.play);

      if (this.playButton != null)
       {
         if (playing)
            this.playButton.setVisibility(android.view.View.GONE);
         else
            this.playButton.setVisibility(android.view.View.VISIBLE);
       }

      if (this.pauseButton == null)
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);

      if (this.pauseButton != null)
       {
         if (playing)
            this.pauseButton.setVisibility(android.view.View.VISIBLE);
         else
            this.pauseButton.setVisibility(android.view.View.GONE);
       }
    }


   private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
      // ALL_TRACKS and ONE_TRACK end with normalColor, and OFF and unknown modes with accentColor.
      // ONE_TRACK uses the repeat-one icon.
      ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);

      if (repeat != null)
       {
         switch (mode)
          {
            case ALL_TRACKS:
               repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeat.setColorFilter(
                  ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               repeat.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
               break;

            case OFF:
               repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
               break;

            case ONE_TRACK:
               repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeat.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
               break;
          }
       }
    }


   private void updateSeekBar()
    {
      // Enabled only while the service plays this list. The maximum is the track duration, a
      // position or duration of -1 shows 0:00, and progressUpdater is scheduled only while
      // playing.
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);

      if (this.seekBar != null)
       {
         if (this.audioService != null && this.isPlayingCurrent())
          {
            this.seekBar.setEnabled(true);

            if (this.audioService.hasTrack())
             {
               this.seekBar.setMax(this.audioService.getDuration());

               if (this.titleView == null)
                  this.setTrackTitle(this.audioService.getNowPlayingText());

               int position = this.audioService.getPosition();

               if (position != -1)
                {
                  this.seekBar.setProgress(position);
                  this.setCurrentTime(TimeFormatter.format(position));
                }
               else
                {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
                }

               int total = this.audioService.getDuration();
               if (total != -1)
                  this.setTotalTime(TimeFormatter.format(total));
               else
                  this.setTotalTime("0:00");

               // Starts the one-second loop that progressUpdater keeps going while playing.
               if (this.audioService.isPlaying())
                  this.seekBar.postDelayed(this.progressUpdater,
                                           1000);
             }
            else
               this.seekBar.setProgress(0);

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seek,
                                             int progress,
                                             boolean fromUser)
                {
                  // Only user drags seek, and only while the service still plays this list; the
                  // time label follows the drag either way.
                  if (fromUser)
                   {
                     if (Audio239058.this.audioService != null)
                      {
                        if (Audio239058.this.isPlayingCurrent())
                           Audio239058.this.audioService.seekTo(progress);

                        setCurrentTime(TimeFormatter.format(progress));
                      }
                   }
                }

               @Override
               public void onStartTrackingTouch(SeekBar seek)
                {
                }


               @Override
               public void onStopTrackingTouch(SeekBar seek)
                {
                }
            });

            // Buttons follow the service's playing flag, filtered again by isPlayingCurrent.
            updatePlayPauseButtons(this.audioService.isPlaying());
          }
         else
            this.seekBar.setEnabled(false);
       }
    }


   private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
      ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);

      if (shuffle != null)
       {
         // SHUFFLE keeps the current drawable and uses normalColor; SEQUENTIAL and unknown modes
         // use the shuffle icon in accentColor.
         switch (mode)
          {
            case SEQUENTIAL:
               shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffle.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
               break;

            case SHUFFLE:
               shuffle.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffle.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
               break;
          }
       }
    }


   private void applyThemeColors(int defaultColor)
    {
      TextView text;
      ImageView image;
      int toolbarTheme;

      // With -1, normalColor comes from the toolbar theme's text color when that theme attribute
      // resolves, and otherwise keeps its current value.
      if (defaultColor == -1)
       {
         toolbarTheme = ThemeUtils.resolveResourceId(this,
                                                         R.attr.toolbar_theme);

         if (toolbarTheme != 0)
          {
            defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
                                                    toolbarTheme));
            this.normalColor = defaultColor;
          }
       }
      else
         this.normalColor = defaultColor;

      // accentColor starts equal to normalColor and becomes the theme's secondary text color, with
      // normalColor as the fallback. The shuffle and repeat indicators use it, and the other
      // controls use normalColor.
      this.accentColor = this.normalColor;
      toolbarTheme = ThemeUtils.resolveResourceId(this,
                                                      R.attr.toolbar_theme);

      if (toolbarTheme != 0)
        this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this,
                                                                             toolbarTheme),
                                                    this.normalColor);
      image = (ImageView)this.findViewById(R.id.play);

      if (image != null)
         image.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);

      image = (ImageView)this.findViewById(R.id.pause);

      if (image != null)
         image.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);

      text = (TextView)this.findViewById(R.id.track_title);

      if (text != null)
         text.setTextColor(this.normalColor);

      text = (TextView)this.findViewById(R.id.time_current);

      if (text != null)
         text.setTextColor(this.normalColor);

      image = (ImageView)this.findViewById(R.id.prev);

      if (image != null)
         image.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);

      image = (ImageView)this.findViewById(R.id.next);

      if (image != null)
         image.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);

      image = (ImageView)this.findViewById(R.id.indicator_shuffle);

      if (image != null)
         image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

      image = (ImageView)this.findViewById(R.id.indicator_repeat);

      if (image != null)
         image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

      text = (TextView)this.findViewById(R.id.time_total);

      if (text != null)
         text.setTextColor(this.normalColor);
    }


//------------------------------------------------------------------------------
// Plumbing
//------------------------------------------------------------------------------


   // Toggles the current time label while playback is paused.
   private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
      @Override
      public void run()
       {
         // Each tick flips the time label between visible and invisible; when the label is not
         // found yet, nothing happens.
         if (Audio239058.this.currentTimeView != null)
          {
            if (Audio239058.this.blinkOn)
               Audio239058.this.currentTimeView.setVisibility(View.VISIBLE);
            else
               Audio239058.this.currentTimeView.setVisibility(View.INVISIBLE);

            Audio239058.this.blinkOn = !Audio239058.this.blinkOn;
          }
      }
   });


   private Runnable progressUpdater = new Runnable()
     {
        @Override
        public void run()
         {
           // Reschedules itself every 1000 ms while the service plays. It ends when playback
           // stops, the service is gone or onStop has nulled the seek bar.
           if (Audio239058.this.audioService != null)
            {
              if (Audio239058.this.seekBar != null)
               {
                 int pos = Audio239058.this.audioService.getPosition();

                 if (pos != -1)
                  {
                    Audio239058.this.seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                  }
                 else
                  {
                    Audio239058.this.seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                  }

                 if (Audio239058.this.audioService.isPlaying())
                    Audio239058.this.seekBar.postDelayed(Audio239058.this.progressUpdater,
                                                         1000);
               }
            }
         }
     };


   private ServiceConnection serviceConnection =
             new ServiceConnection() {
               @Override
               public final void onServiceConnected(ComponentName className,
                     IBinder binder)
                {
                  // The service instance comes from the binder's serviceReference, and
                  // serviceBound is set before the seek bar refresh so that later calls can see
                  // it.
                  ServiceBinder serviceBinder = (ServiceBinder)binder;
                  Audio239058.this.audioService = (AudioService)serviceBinder.serviceReference.get();
                  Audio239058.this.serviceBound = true;
                  Audio239058.this.updateSeekBar();

                  if (Audio239058.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused &&
                      Audio239058.this.blinkHandler != null)
                     Audio239058.this.blinkHandler.start();

                  // A non-empty service list that is the same as the local one replaces the local
                  // instance, so both share one object. Otherwise the service receives the local
                  // list with auto-play off.
                  if (Audio239058.this.playlist != null && Audio239058.this.audioService != null)
                   {
                     Playlist playlist = Audio239058.this.audioService.getPlaylist();

                     if (playlist != null && playlist.size() != 0)
                      {
                        if (Audio239058.this.playlist.isSameAs(playlist))
                         {
                           Audio239058.this.playlist = playlist;
                           Audio239058.this.audioService.startIndex = 0;
                           Audio239058.this.audioService.setAutoPlay(false);

                           PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                           if (adapter != null)
                              adapter.setPlaylist(playlist);
                         }
                      }
                     else
                      {
                        Audio239058.this.audioService.setPlaylist(Audio239058.this.playlist);
                        Audio239058.this.audioService.startIndex = 0;
                        Audio239058.this.audioService.setAutoPlay(false);
                      }

                     // A pending refresh starts track 0 once the service is connected.
                     if (Audio239058.this.pendingRefresh)
                      {
                        playTrack(0);
                        Audio239058.this.pendingRefresh = false;
                      }
                   }

                  updateShuffleIndicator(getShuffleMode());
                  updateRepeatIndicator(getRepeatMode());
                }

               @Override
               public final void onServiceDisconnected(ComponentName arg0)
                {
                  // Only the flag is cleared; audioService keeps the old reference until
                  // onDestroy.
                  Audio239058.this.serviceBound = false;
                }
            };


   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className,
                                           IBinder binder)
       {
         ServiceBinder b = (ServiceBinder)binder;
         // Loads the cache index from Audio239058_cache.dat, and the LOADED broadcast that follows
         // starts SyncCacheTask.
         Audio239058.this.cacheService = (AudioCacheService)b.serviceReference.get();
         Audio239058.this.cacheBound = true;
         Audio239058.this.cacheService.queueLoad("Audio239058_cache.dat");
       }


      @Override
      public final void onServiceDisconnected(ComponentName arg0)
       {
         Audio239058.this.cacheBound = false;
         // Both the bound flag and pendingCache are cleared when the cache service goes away.
         Audio239058.this.pendingCache = null;
       }
   };

   // Empties the texts that the track info dialog shows.
   void clearTrackInfoFetching()
    {
      this.trackInfoTitle = "";
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoShoutcast = "";
      this.trackInfoDescription = "";
    }


   // A new track info starts at the top of the dialog.
   void showTrackInfo()
    {
      this.trackInfoScrollY = 0;
    }


   // Scrolls the track info view, once the dialog has made it, to the kept position.
   void updateTrackInfoState()
    {
      // The scroll view must exist in the track info layout, since its lookup is used without a
      // null check.
      if (this.trackInfoView != null)
         this.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, this.trackInfoScrollY);
    }
}
