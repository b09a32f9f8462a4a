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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Passes itself to PlaylistAdapter in refreshPlaylistView as row click and context-menu listener,
 * and to each control button in onCreate as click listener, so onItemClick, onCreateContextMenu
 * and onClick are reached through those views.
 */
public class Audio238607 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Each receiver is created and registered in onStart only while its field is null, and is
   * unregistered and set back to null in onStop, so a start after a stop registers a fresh one and
   * repeated starts do not register twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  static private boolean initialized = true;
  /**
   * -1 means no accent chosen yet; onCreate replaces it with ThemeColors.getDefault, and the share
   * paths turn it into a name with ThemeColors.getName when they have no track text.
   */
  int accentColor = -1;
  /**
   * Request code (1 ringtone, 2 notification sound, 3 alarm) and playlist position of a ringtone
   * action waiting on a permission dialog or on the write-settings screen; -1 marks nothing
   * pending, and the negative, cancel and permission-result paths set both back to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingItemId = -1;
  /**
   * Read from PodcastPreferences in each onStart; only PlayerType.PODCAST binds AudioCacheService
   * and registers the cache receiver.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Made lazily and reused by showToast, so each new message goes into the same Toast with new
   * text.
   */
  private Toast toast = null;
  /**
   * Tints for enabled and disabled controls; applyColorTheme overwrites both in onCreate and again
   * when the toolbar swatch is ready, and the shuffle and repeat icons pick between them by mode.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  private int toolbarColor;
  /**
   * serviceBound is set only by playerConnection's callbacks; bindRequested marks a bindService
   * call made but not yet undone, so onStart does not bind a second time before the connection
   * arrives, and onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Per-action switches for the row context menu and the toolbar share item; each is checked both
   * when the menu is built and when an entry is chosen.
   */
  private boolean contextRingtoneEnabled = true;
  private boolean contextNotificationEnabled = true;
  private boolean contextAlarmEnabled = true;
  private boolean contextShareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Current phase of the paused-time blink; progressBlinker flips it on each tick.
   */
  private boolean blinkOn = false;

  /**
   * Made on the thread that builds the activity, the main thread; showTrackInfo and
   * onPrepareDialog post dialog work through it so that work runs there.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  private AudioService audioService;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Set in onCreateOptionsMenu only when needRefreshAction is true; while it is null,
   * startRefreshSpinner records startProgressWhenReady so the menu can start the spinner once the
   * item exists.
   */
  private MenuItem refreshMenuItem;
  /**
   * Views found lazily and cached; titleView is nulled by playTrackAt and onStop so that the next
   * updateSeekBar looks it up again and refreshes the now-playing text.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;

  /**
   * Static, so one helper serves every instance; isParentReachable asks it about the material
   * theme.
   */
  private static AndromoActivity.NavigationHelper themeHelper = new AndromoActivity.NavigationHelper();

  /**
   * Receives the AudioService binding started in onStart or playTrackAt and reconciles the
   * activity's playlist with the one the service holds.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is cast to ServiceBinder and the service taken from its serviceReference; a
      // binder of another type would throw ClassCastException here.
      audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      serviceBound = true;
      updateSeekBar();
      // A service already paused when the activity binds gets the blinking time display at once
      // rather than waiting for the next state broadcast.
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
      {
        if (progressBlinker != null)
          progressBlinker.start();
      }
      // Three cases: the service holds a non-empty list that isSameAs ours, and the activity
      // adopts the service's instance so both share one current index and order; the service holds
      // nothing or an empty list, and ours is handed over; or it holds another non-empty list,
      // which is left untouched.
      if (playlist != null && audioService != null)
      {
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null && currentPlaylist.size() != 0)
        {
          if (playlist.isSameAs(currentPlaylist))
          {
            playlist = currentPlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(currentPlaylist);
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // pendingExpand asks for the first track to start once both the playlist and the service
        // are ready; it is cleared after one use so a later rebind does not restart playback.
        if (pendingExpand)
        {
          playTrackAt(0);
          pendingExpand = false;
        }
      }
      // Icons come from the saved preferences, not from the service, so they show the last choice
      // even before a playlist is loaded.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it to
      // null.
      serviceBound = false;
    }
  };

  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  /**
   * Bound in onStart for the podcast player type only; on connect it asks the cache service to
   * load Audio238607_cache.dat, and AudioCacheServiceReceiver answers a LOADED broadcast by
   * starting CacheUpdateTask.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      cacheBound = true;
      audioCacheService.queueLoad("Audio238607_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheBinding = null;
    }
  };

  /**
   * Each tick flips the current-time label between visible and invisible while paused; starts come
   * from the Paused state and from binding or playlist loading while the service is paused, and
   * the state-change stops also force the label visible so it does not stay hidden.
   */
  private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        if (blinkOn)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Polls the service position once a second: each run reposts itself with a 1000 ms delay only if
   * isPlaying is true, so the loop ends by itself on pause or stop and is started again by
   * updateSeekBar.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService == null)
        return;
      if (seekBar != null)
      {
        int pos = audioService.getPosition();
        // -1 from getPosition means no position and shows 0:00.
        if (pos != -1)
        {
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.format(pos));
        }
        else
        {
          seekBar.setProgress(pos);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying())
        {
          seekBar.postDelayed(progressUpdater, 1000L);
          return;
        }
      }
    }
  };

  /**
   * Builds share text: the title followed by whichever of artist, album and year are non-empty in
   * parentheses, then the uri for a remote track, all wrapped in the listening_to string. Example:
   * title T, artist A, no album, year Y and remote uri U give listening_to of "T (A, Y) U". An
   * item without a title shares its uri, and a null item shares listening_to with an empty text.
   */
  private String describeTrack(AudioItem track)
  {
    String text = "";
    if (track != null)
    {
      text = track.title;
      String artist;
      if (text != null && text.length() > 0)
      {
        artist = track.artist;
        String album = track.album;
        String year = track.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          text = text + " (";
          if (hasArtist)
          {
            text = text + artist;
            if (hasAlbum)
              text = text + ", " + album;
            if (hasYear)
              text = text + ", " + year;
          }
          else if (hasAlbum)
          {
            text = text + album;
            if (hasYear)
              text = text + ", " + year;
          }
          else if (hasYear)
          {
            text = text + year;
          }
          text = text + ")";
        }
        // text already holds the non-empty title here, so a space always separates it from the
        // uri.
        if (track.isRemote())
        {
          if (text.length() > 0)
            text = text + " ";
          text = text + track.uri;
        }
      }
      else
      {
        String trackUrl = track.uri;
        if ((trackUrl != null) && (trackUrl.length() > 0))
        {
          text = track.uri;
          return getString(R.string.listening_to, text);
        }
        text = "";
        return getString(R.string.listening_to, text);
      }
    }
    return getString(R.string.listening_to, text);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Texts the track info dialog (id 2) shows; showTrackInfo fills them, and onSaveInstanceState
   * and onCreate carry them across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched or is about to be; set before showDialog(3) and cleared when
   * a result arrives, the fetch fails or the progress dialog is cancelled.
   */
  AudioItem trackInfoItem;
  private View trackInfoView;
  int trackInfoScrollY;
  /**
   * Running info fetch; cancelled from the progress dialog's cancel listener and from onDestroy.
   */
  Loadable trackInfoTask;
  /**
   * Uri of the last asset whose info could not be opened; hasNewHtml treats that uri as already
   * tried.
   */
  volatile String lastBadHtml;
  /**
   * True from showTrackInfo until the dialog's button or cancel; onPrepareDialog fills the views
   * only while it is set, and the scroll position is saved only then.
   */
  boolean showingTrackInfo;

  /**
   * Second step of setting a ringtone, reached once writing system settings is allowed. With
   * storage write permission granted (0) it acts at once, mapping request code 1, 2 or 3 to
   * ringtone type 1, 2 or 4; otherwise it asks for the permission, first through an explanation
   * dialog when the system says a rationale should be shown, and the outcome arrives in
   * onRequestPermissionsResult under the same request code.
   */
  private void setMediaWithPermission(int requestCode, int itemId)
  {
    // Stored before any dialog so the listeners and onRequestPermissionsResult can still find the
    // action after this method returns.
    this.pendingRequestCode = requestCode;
    this.pendingItemId = itemId;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // which is -1 for the positive button and -2 for the negative one; only the positive
            // case falls out of the switch to request the permission, and every other value clears
            // the pending action.
            switch (which)
            {
              default:
                pendingRequestCode = -1;
                pendingItemId = -1;
                return;
              case -2:
                pendingRequestCode = -1;
                pendingItemId = -1;
                return;
              case -1:
            }
            // Uses the stored pendingRequestCode, which is the requestCode passed to the enclosing
            // method.
            ActivityCompat.requestPermissions(Audio238607.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingItemId = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    }
    else
    {
      // Example: request code 3 from the alarm entry becomes setMediaFromItem(itemId, 4); codes
      // outside 1 to 3 do nothing but still clear the pending action.
      switch (requestCode)
      {
      case 1:
        setMediaFromItem(itemId, 1);
        break;
      case 2:
        setMediaFromItem(itemId, 2);
        break;
      case 3:
        setMediaFromItem(itemId, 4);
        break;
      default:
        break;
      }
      this.pendingRequestCode = -1;
      this.pendingItemId = -1;
    }
  }

  /**
   * Asks Audio238607_PlaylistManager to load the saved playlist JSON, passing the largest age in
   * milliseconds the caller accepts; onCreate passes 86400000 (one day) or 0, and the answer
   * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238607.PlaylistManager.action.LOAD", null, this, Audio238607_PlaylistManager.class);
    intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238607_playlist.json");
    intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Result callback for the info fetches started in onPrepareDialog(3). The task and item fields
   * are cleared first, so a late cancel of the progress dialog no longer cancels anything, and the
   * dialog swap is posted to the handler so it runs on the main thread.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info)
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler == null)
      return;
    this.handler.post(new Runnable()
    {
      @Override
      public final void run()
      {
        String artist = "";
        String album = "";
        String year = "";
        String shoutcast = "";
        // The progress dialog is removed, not just dismissed, so the next showDialog(3) builds it
        // anew.
        removeDialog(3);
        // An empty result, compared by identity with TrackInfo2.empty(), shows just the item title
        // and no stream section.
        if ((info == null) || (info == TrackInfo2.empty()))
        {
          trackInfoTitle = item.title;
          trackInfoShoutcast = "";
        }
        else
        {
          // Example: item title R and song title S give R, two line separators, then S, so the
          // song appears as a second paragraph under the title.
          String lineSeparator = System.getProperty("line.separator");
          if (info.getSongTitle().length() > 0)
            trackInfoTitle = (item.title + lineSeparator + lineSeparator + info.getSongTitle());
          else
            trackInfoTitle = item.title;
          // Stream section, one line each: online or offline by a non-zero status, current and
          // unique listeners, peak, maximum and bitrate; the last line has no trailing separator.
          shoutcast = shoutcast + (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator;
          shoutcast = shoutcast + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) }) + lineSeparator;
          shoutcast = shoutcast + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) }) + lineSeparator;
          shoutcast = shoutcast + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) }) + lineSeparator;
          shoutcast = shoutcast + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) });
          trackInfoShoutcast = shoutcast;
        }
        // artist, album and year are still the empty locals here, so onPrepareDialog hides those
        // three sections for info shown through this method.
        trackInfoYear = year;
        trackInfoAlbum = album;
        trackInfoArtist = artist;
        trackInfoDescription = item.description;
        // showingTrackInfo must be true before showDialog(2), because onPrepareDialog returns
        // without filling the view when it is false.
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
        hasNewHtml(item.uri);
      }
    });
  }

  /**
   * SHUFFLE only changes the tint and keeps whatever drawable is set; the other modes reset the
   * shuffle drawable with the inactive tint. Without the indicator view nothing changes.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicator == null)
      return;
    switch (mode)
    {
    case SEQUENTIAL:
      indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      break;
    case SHUFFLE:
      indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      break;
    default:
      indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      break;
    }
  }

  /**
   * Applies a shuffle mode to the activity's playlist and to the service's, redraws the icon,
   * stores the mode under PLAYLIST_MODE for getShuffleMode and shows msg if one is given.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String msg)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        this.playlist.shuffle();
    }
    Playlist currentPlaylist = null;
    if (this.audioService != null)
      currentPlaylist = this.audioService.getPlaylist();
    if (currentPlaylist != null)
    {
      currentPlaylist.shuffleMode = mode;
      // The service's list is shuffled only when the activity has no playlist or hasSameOrder says
      // the two differ, so a list already shuffled above is not shuffled a second time when they
      // match.
      if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!currentPlaylist.hasSameOrder(this.playlist))))
        currentPlaylist.shuffle();
    }
    updateShuffleIcon(mode);
    // The same private preference file as getShuffleMode and getRepeatMode; commit writes
    // synchronously, so the next read sees the new mode.
    SharedPreferences preferences = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    // Menu choices pass null and change the mode silently; the shuffle button passes a message.
    if ((msg != null) && (msg.length() > 0))
      showToast(msg);
  }

  /**
   * OFF and ALL_TRACKS share the repeat drawable and differ only by tint, while ONE_TRACK has its
   * own drawable; without the indicator view nothing changes.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator == null)
      return;
    switch (mode)
    {
    case OFF:
      indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      return;
    case ONE_TRACK:
      indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
      indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      return;
    case ALL_TRACKS:
      indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
      indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      return;
    default:
      indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      return;
    }
  }

  /**
   * Sets the mode on the service through its setter and on the activity's playlist directly,
   * redraws the icon and stores the mode under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String msg)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(mode);
    if (this.playlist != null)
      this.playlist.repeatMode = mode;
    updateRepeatIcon(mode);
    SharedPreferences preferences = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((msg != null) && (msg.length() > 0))
      showToast(msg);
  }

  /**
   * Used by the storage and write-settings flows with one click listener that tells the buttons
   * apart by its which argument, plus a listener for cancel.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.c.a(this).b(message).a(handler).b(handler).a(cancelListener).b().show();
  }

  /**
   * The pause button shows only while playing, when the service is also on this
   * activity's playlist. GONE (8) lets exactly one of the two buttons take the slot.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    // Example: playing true but the service on another activity's list gives show false, so this
    // screen keeps its play button.
    boolean show = (playing) && (isPlayingCurrentPlaylist());
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
    {
      if (show)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
    {
      if (show)
        this.pauseButton.setVisibility(View.VISIBLE);
      else
        this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * The value audioCacheService.getString returns for the uri is taken as a file path; no cache
   * service, a null uri or an empty uri each give false without touching the file system.
   */
  private boolean cachedFileExists(String uri)
  {
    return (this.audioCacheService != null) && (uri != null) && (uri.length() > 0) && new File(this.audioCacheService.getString(uri)).exists();
  }

  /**
   * Null counts as not new, and so does a uri equal to lastBadHtml, so onPrepareDialog shows empty
   * info for a stream with that uri instead of fetching it.
   */
  private boolean hasNewHtml(String html)
  {
    return (html != null) && (!html.equals(this.lastBadHtml));
  }

  /**
   * First step of setting a ringtone when writing system settings is not allowed: after a
   * confirmation it opens this package's write-settings screen with request code 50, and
   * onActivityResult resumes through setMediaWithPermission if the permission is then granted.
   */
  private void requestWriteSettingsPermission(int request, int itemId)
  {
    this.pendingRequestCode = request;
    this.pendingItemId = itemId;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        Intent intent;
        // -1 is the positive button; -2, any other button and cancel clear the pending action.
        switch (which)
        {
        default:
          pendingRequestCode = -1;
          pendingItemId = -1;
          return;
        case -2:
          pendingRequestCode = -1;
          pendingItemId = -1;
          return;
        case -1:
        }
        intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
        intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
        startActivityForResult(intent, 50);
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingItemId = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
  }

  /**
   * Null or empty text is ignored.
   */
  private void showToast(String text)
  {
    if ((text != null) && (text.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(text);
        this.toast.show();
      }
    }
  }

  private void setTotalTimeText(String text)
  {
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    if (this.totalTimeView != null)
      this.totalTimeView.setText(text);
  }

  /**
   * Derives the active tint from themeColor, or from the toolbar theme's text colour when it is
   * -1, and the inactive tint from the toolbar theme's secondary text colour, then tints the
   * controls. Called from onCreate with -1 and from onToolbarSwatchReady with the accent.
   */
  private void applyColorTheme(int themeColor)
  {
    // With -1 and no toolbar_theme attribute, activeColor keeps its previous value.
    if (themeColor == -1)
    {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
        this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
    }
    else
    {
      this.activeColor = themeColor;
    }
    // inactiveColor starts equal to the active colour and is replaced only when toolbar_theme
    // resolves to a non-zero resource.
    this.inactiveColor = this.activeColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
      this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
    ImageView icon = (ImageView)findViewById(R.id.play);
    if (icon != null)
      icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    icon = (ImageView)findViewById(R.id.pause);
    if (icon != null)
      icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    TextView label = (TextView)findViewById(R.id.track_title);
    if (label != null)
      label.setTextColor(this.activeColor);
    label = (TextView)findViewById(R.id.time_current);
    if (label != null)
      label.setTextColor(this.activeColor);
    icon = (ImageView)findViewById(R.id.prev);
    if (icon != null)
      icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    icon = (ImageView)findViewById(R.id.next);
    if (icon != null)
      icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    // Shuffle and repeat get the inactive tint here; updateShuffleIcon and updateRepeatIcon
    // re-tint them by mode when they next run.
    icon = (ImageView)findViewById(R.id.indicator_shuffle);
    if (icon != null)
      icon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    icon = (ImageView)findViewById(R.id.indicator_repeat);
    if (icon != null)
      icon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    label = (TextView)findViewById(R.id.time_total);
    if (label != null)
      label.setTextColor(this.activeColor);
  }

  /**
   * Checks, in order, mounted external storage, a playlist, a valid index, a non-null item, a
   * non-live item and, for ringtones, telephony, showing a long toast for the first that fails;
   * otherwise it starts SetRingtoneService with the item, the playlist folder and the type. type
   * must be 1, 2 or 4, the values getRingtoneTypeName accepts.
   */
  private void setMediaFromItem(int itemId, int type)
  {
    String extStorageState = Environment.getExternalStorageState();
    // "mounted" is the value of Environment.MEDIA_MOUNTED.
    if ("mounted".equals(extStorageState))
    {
      if (this.playlist != null)
      {
        AudioItem item = null;
        if (this.playlist.isValidIndex(itemId))
        {
          item = this.playlist.getItem(itemId);
          if (item != null)
          {
            // Example: a live stream chosen for type 2 gets unable_to_set_live_stream filled with
            // the notification_sound text.
            if (item.type.isLiveStream())
              Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(type) }), Toast.LENGTH_LONG).show();
            else if ((!hasTelephony()) && (type == 1))
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            else
            {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
              intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(type) }), Toast.LENGTH_LONG).show();
  }

  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (this.currentTimeView != null)
      this.currentTimeView.setText(text);
  }

  /**
   * Starts the track at index of the activity's playlist: marks it current, hands the playlist to
   * the service and sends the service's play action with TRACK_INDEX. Nothing is sent when the
   * adapter has no item at index or no service reference exists yet.
   */
  private void playTrackAt(int index)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(index);
    // The item is looked up only to check that the row exists; it is not sent.
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null)
      item = adapter.getItem(index);

    if ((item != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoPlay(false);
      Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", index);
      // The service is started as well as bound, so unbinding in onStop does not by itself end it.
      startService(serviceIntent);
      // Clearing titleView makes the next updateSeekBar fetch the now-playing text again.
      this.titleView = null;
      // When not yet bound, onServiceConnected calls updateSeekBar once the binding arrives.
      if (!this.serviceBound)
      {
        this.bindRequested = true;
        bindService(serviceIntent, this.playerConnection, 1);
      }
      else
      {
        updateSeekBar();
      }
    }
  }

  /**
   * Lower-cases "Audio" and appends "_event", giving audio_event.
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Accepts the ringtone types 1, 2 and 4, not the request codes 1 to 3; any other value, such as
   * request code 3, throws IllegalArgumentException, which is why callers map code 3 to type 4
   * first.
   */
  private String getRingtoneTypeName(int type)
  {
    String result = "";
    switch (type)
    {
    case 1:
      result = getString(R.string.ringtone);
      break;
    case 2:
      result = getString(R.string.notification_sound);
      break;
    case 4:
      result = getString(R.string.alarm_sound);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return result;
  }

  /**
   * statusText is kept so onSaveInstanceState can save it and the service receiver can compare it
   * with the no_track text.
   */
  private void setTrackTitle(String title)
  {
    this.statusText = title;
    if (this.titleView == null)
      this.titleView = ((TextView)findViewById(R.id.track_title));
    if (this.titleView != null)
      this.titleView.setText(title);
  }

  private String statusText;

  /**
   * Asks Audio238607_PlaylistManager to rebuild the playlist from the resource arrays and to save
   * it to the JSON file afterwards, and starts the refresh spinner; PlaylistManagerReceiver stops
   * the spinner on PLAYLIST_EXPANDED, or on ERROR with status ERROR_EXPANDING.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238607.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio238607_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio238607/playlist_719654_605300_238607";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    // The manager reads its starting playlist through this static setter, so it must be set before
    // startService; it carries the id, expand mode, current shuffle and repeat modes and the owner
    // class.
    Audio238607_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238607_track_files);
    intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238607_track_titles);
    intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio238607_track_descriptions);
    intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio238607_track_types);
    intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238607_playlist.json");
    intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshSpinner();
  }

  private Playlist playlist;
  /**
   * True when the playlist comes from the manager service rather than straight from resources; it
   * selects load versus build in onCreate, is saved across recreation, and gates the reload in
   * onRestart and the save in onStop.
   */
  private boolean playlistExpandable;
  private boolean pendingExpand;
  private Cache cacheBinding;
  /**
   * Current cache reconciliation pass, cancelled and dropped in onStop.
   */
  private CacheUpdateTask cacheTask;
  private AudioCacheServiceReceiver cacheReceiver;
  /**
   * Set true by onRetainCustomNonConfigurationInstance and back to false in onPause.
   */
  private boolean configChanging;

  /**
   * Shows this.playlist: the first call creates the adapter with this activity as click and
   * context listener, and later calls swap the playlist into it. It then scrolls to the position
   * saved by saveListPosition and, if pendingExpand is set, may start the first track.
   */
  private void refreshPlaylistView()
  {
    if (this.recyclerView == null)
      return;
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio238607));
      // A cache that loaded before the list was made shows in its rows too.
      ((PlaylistAdapter)this.recyclerView.getAdapter()).setCache(this.audioCacheService);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(this.playlist);
    }
    // getPreferences is this activity's own file, separate from the AudioActivity file used for
    // modes; listIndex defaults to 0 when nothing was saved.
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null)
    {
      int firstPos = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(firstPos);
    }
    // The first track starts only when the service reports isStopped, or isPaused on a list that
    // is not isSameAs this one; in any other state it is left alone. pendingExpand is cleared
    // either way.
    if ((this.pendingExpand) && (this.playlist != null) && (this.audioService != null))
    {
      Playlist currentPlaylist = this.audioService.getPlaylist();
      boolean isCurrentPlaylist = this.playlist.isSameAs(currentPlaylist);
      if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isCurrentPlaylist)))
        playTrackAt(0);
      this.pendingExpand = false;
    }
  }

  /**
   * The stored REPEAT_MODE wins, defaulting to OFF; Enum.valueOf never returns null, so the
   * fallback to the playlist or service below runs only when no preferences object is returned. A
   * stored name that matches no constant makes valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = null;
    SharedPreferences preferences = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", 0);
    if (preferences != null)
      mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

  /**
   * Same lookup for PLAYLIST_MODE with SEQUENTIAL as default, and the same valueOf rules.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = null;
    SharedPreferences preferences = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", 0);
    if (preferences != null)
      mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

  /**
   * Saves the first fully visible row, or 0 when none is fully visible (-1, as with an empty
   * list), plus the playlist's playback state and current index, to this activity's preferences;
   * refreshPlaylistView reads listIndex back.
   */
  private void saveListPosition()
  {
    if (this.layoutManager == null)
      return;
    int firstPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
    if (firstPos == -1)
      firstPos = 0;
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putInt("listIndex", firstPos);
        if (this.playlist != null)
        {
          editor.putString("playerState", this.playlist.playbackState.name());
          editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        // commit writes synchronously, so the values are stored before onPause returns.
        editor.commit();
      }
    }
  }

  /**
   * True when both the service and this playlist exist and the service's playlist passes isSameAs;
   * playback state is not consulted, so a paused or stopped service on this list also counts.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    boolean result = false;
    if ((this.audioService != null) && (this.playlist != null))
    {
      Playlist currentPlaylist = this.audioService.getPlaylist();
      boolean isCurrentPlaylist = this.playlist.isSameAs(currentPlaylist);
      if (isCurrentPlaylist)
        result = true;
    }
    return result;
  }

  /**
   * Before API 23 there is no per-app write-settings check, so writing is treated as allowed.
   */
  private boolean canWriteSettings()
  {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= 23)
    {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  private boolean hasTelephony()
  {
    // With no TelephonyManager the device is treated as having telephony, so only a manager
    // reporting PHONE_TYPE_NONE blocks ringtones.
    TelephonyManager manager = (TelephonyManager)getSystemService("phone");
    // PHONE_TYPE_NONE counts as no telephony.
    return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * When the refresh item exists the spinner starts now and no start is pending; otherwise
   * startProgressWhenReady asks onCreateOptionsMenu to start it once the item is created.
   */
  private void startRefreshSpinner()
  {
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.g.b(this.refreshMenuItem);
      this.startProgressWhenReady = false;
    }
    else
    {
      this.startProgressWhenReady = true;
    }
  }

  /**
   * Clears the pending start even when there is no menu item, so a stop before the menu exists
   * cancels the deferred start.
   */
  private void stopRefreshSpinner()
  {
    if (this.refreshMenuItem != null)
      android.support.v4.view.g.a(this.refreshMenuItem);
    this.startProgressWhenReady = false;
  }

  private SeekBar seekBar;

  /**
   * Looks the seek bar up again on every call and syncs it with the service: disabled unless the
   * service is on this playlist; with a track, the max becomes the duration, position and total
   * time are shown, the progress loop is scheduled while playing, and a fresh change listener is
   * attached.
   */
  private void updateSeekBar()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((this.audioService == null) || (!isPlayingCurrentPlaylist()))
      {
        this.seekBar.setEnabled(false);
        return;
      }
      this.seekBar.setEnabled(true);
      if (this.audioService.hasTrack())
      {
        this.seekBar.setMax(this.audioService.getDuration());
        // Only a cleared titleView triggers the title refresh, which is why playTrackAt and onStop
        // null it.
        if (this.titleView == null)
          setTrackTitle(this.audioService.getNowPlayingText());
        int pos = this.audioService.getPosition();
        // -1 from getPosition or getDuration means unknown and shows 0:00.
        if (pos != -1)
        {
          this.seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.format(pos));
        }
        else
        {
          this.seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
        int total = this.audioService.getDuration();
        if (total != -1)
          setTotalTimeText(TimeFormatter.format(total));
        else
          setTotalTimeText("0:00");
        // Posting here adds a progressUpdater run; each run reposts itself only while playing.
        if (this.audioService.isPlaying())
          this.seekBar.postDelayed(this.progressUpdater, 1000L);
      }
      else
      {
        this.seekBar.setProgress(0);
      }
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
          // Progress set by code, from the updater or from broadcasts, is ignored; only user drags
          // seek.
          if (!fromUser)
            return;
          if (audioService != null)
          {
            // Rechecked at drag time because the service may have moved to another playlist since
            // the listener was attached; the time label follows the thumb either way.
            if (isPlayingCurrentPlaylist())
              audioService.seekTo(progress);
            setCurrentTimeText(TimeFormatter.format(progress));
          }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar)
        {
        }
      });
      updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }

  /**
   * Hands this.playlist to the manager through the static setter, which must precede startService,
   * and requests a save to the JSON file; the PLAYLIST_SAVED answer needs no action.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238607.PlaylistManager.action.SAVE", null, this, Audio238607_PlaylistManager.class);
    intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238607_playlist.json");
    Audio238607_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * Gives the service a freshly loaded or expanded playlist while keeping its position; at both
   * call sites this.playlist is already newPlaylist. If the service holds a list that neither
   * matches this.playlist nor isSameAs newPlaylist, it is left as is and nothing is handed over.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService == null) || (newPlaylist == null))
      return;
    Playlist servicePlaylist = this.audioService.getPlaylist();
    if (servicePlaylist != null)
    {
      Playlist.prepare();
      if (!servicePlaylist.matches(this.playlist))
      {
        if (!servicePlaylist.isSameAs(newPlaylist))
          return;
        // Keep the track the service is on selected in the new playlist
        int index = servicePlaylist.getCurrentIndex();
        // The service list's current index is reused when its item there is the service's current
        // item; otherwise the current item is searched for in the new list by item, then by uri.
        // Example: old index -1 and a current item with uri U at position 7 of the new list give
        // index 7. An index not valid in the new list leaves its current index unchanged.
        if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
        {
          AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null)
          {
            index = newPlaylist.indexOf(currentItem);
            if (index == -1)
              index = newPlaylist.indexOfUri(currentItem.uri);
          }
          else
          {
            index = -1;
          }
        }
        if (newPlaylist.isValidIndex(index))
          newPlaylist.setCurrentIndex(index);
      }
      // The new list takes the service's current playback state before it replaces the service's
      // list.
      newPlaylist.playbackState = this.audioService.getPlaybackState();
    }
    // Also reached when the service held no playlist.
    this.audioService.setPlaylist(newPlaylist);
    this.audioService.startIndex = 0;
  }

  /**
   * A negative position is ignored; otherwise the row's track starts playing.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0)
      return;
    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The item id carries the playlist position and the group id the action, as set in
   * onCreateContextMenu. Each handled group returns true even when its checks stop it from doing
   * anything; unknown groups and id -1 go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int position = item.getItemId();
    if (position == -1)
      return super.onContextItemSelected(item);
    switch (item.getGroupId())
    {
    default:
      return super.onContextItemSelected(item);
    case 1:
      if (!this.contextRingtoneEnabled)
        break;
      // Ringtone groups 1 to 3 need two permissions in turn: write settings first, through the
      // system screen, then storage write through setMediaWithPermission.
      if (canWriteSettings())
        setMediaWithPermission(1, position);
      else
        requestWriteSettingsPermission(1, position);
      break;
    case 2:
      if (!this.contextNotificationEnabled)
        break;
      if (canWriteSettings())
        setMediaWithPermission(2, position);
      else
        requestWriteSettingsPermission(2, position);
      break;
    case 3:
      if (!this.contextAlarmEnabled)
        break;
      if (canWriteSettings())
        setMediaWithPermission(3, position);
      else
        requestWriteSettingsPermission(3, position);
      break;
    case 4:
      if (this.contextShareEnabled)
      {
        Intent shareIntent = null;
        if (this.playlist != null)
        {
          AudioItem item1 = this.playlist.getItem(position);
          if (item1 != null)
          {
            // Share sends plain text built by describeTrack; a missing item or playlist only shows
            // a toast.
            String text = describeTrack(item1);
            if (text.length() == 0)
              text = getString(R.string.listening_to, new Object[] { ThemeColors.getName(this, this.accentColor) });
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", text);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (shareIntent != null)
          startActivity(shareIntent);
        break;
      }
      break;
    case 6:
      if (this.playlist != null)
      {
        AudioItem item1 = this.playlist.getItem(position);
        if (item1 != null)
        {
          item1.type.isLiveStream();
          // Setting trackInfoItem before showDialog(3) matters: onPrepareDialog(3) reads it to
          // start the fetch and removes the dialog when it is null.
          this.trackInfoItem = item1;
          showDialog(3);
        }
      }
      break;
    case 11:
      if (this.playlist != null)
      {
        AudioItem item1 = this.playlist.getItem(position);
        if ((item1 != null) && (item1.isDownloadable()) && (!item1.type.isLiveStream()))
        {
          if (this.audioCacheService != null)
          {
            // The third argument matches the AUTOPLAY extra of the intent path: true for group 11,
            // false for group 12.
            this.audioCacheService.download(item1.uri, false, true);
          }
          else
          {
            // Without a bound cache service, for example under the stream player type, the request
            // goes as a started-service intent on the application context.
            Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", item1.uri);
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
            startService(intent);
          }
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      break;
    case 12:
      if (this.playlist != null)
      {
        AudioItem item1 = this.playlist.getItem(position);
        if ((item1 != null) && (item1.isDownloadable()) && (!item1.type.isLiveStream()))
        {
          if (this.audioCacheService != null)
          {
            this.audioCacheService.download(item1.uri, false, false);
          }
          else
          {
            Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", item1.uri);
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
            startService(intent);
          }
        }
      }
      break;
    case 13:
      // Cancelling needs the bound cache service; there is no intent fallback.
      if ((this.playlist == null) || (this.audioCacheService == null))
        break;
      AudioItem item1 = this.playlist.getItem(position);
      if (item1 != null)
        this.audioCacheService.cancelDownload(item1.uri);
      break;
    case 14:
      playTrackAt(position);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    case 15:
      playTrackAt(position);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    case 16:
      if (this.audioService == null)
        break;
      if (this.playlist == null)
        break;
      boolean isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
      // Pause here and stop in group 17 act only on the row that is the current track of the list
      // the service holds; any other row does nothing.
      boolean isCurrentTrack = isCurrentPlaylist && this.playlist.isCurrentIndex(position);
      if (!isCurrentPlaylist)
        break;
      if (!isCurrentTrack)
        break;
      this.audioService.startIndex = 0;
      this.audioService.setAutoPlay(false);
      startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      break;
    case 17:
      if (this.audioService == null)
        break;
      if (this.playlist == null)
        break;
      isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
      isCurrentTrack = isCurrentPlaylist && this.playlist.isCurrentIndex(position);
      if (!isCurrentPlaylist)
        break;
      if (!isCurrentTrack)
        break;
      this.audioService.startIndex = 0;
      this.audioService.setAutoPlay(false);
      startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      break;
    case 18:
      if (this.audioService == null)
        break;
      if (this.playlist == null)
        break;
      isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
      isCurrentTrack = isCurrentPlaylist && this.playlist.isCurrentIndex(position);
      // Resetting the position: for the current track the service seeks to 0, and in both branches
      // the cache stores 0 under the track's uri; with no cache service and another row nothing
      // happens and the rows are not redrawn.
      if ((isCurrentPlaylist) && (isCurrentTrack))
      {
        this.audioService.startIndex = 0;
        this.audioService.setAutoPlay(false);
        this.audioService.seekTo(0);
        if (this.audioCacheService != null)
          this.audioCacheService.putInt(this.playlist.getUri(position), 0);
      }
      else if (this.audioCacheService != null)
      {
        this.audioCacheService.putInt(this.playlist.getUri(position), 0);
      }
      else
      {
        break;
      }
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null)
      {
        // Redraws every row after the reset.
        adapter.notifyDataSetChanged();
      }
      break;
    case 19:
      if (this.playlist == null)
        break;
      item1 = this.playlist.getItem(position);
      if (item1 == null)
        break;
      if (this.audioCacheService != null)
      {
        // Deleting goes through the bound cache service, or through a DELETE intent when it is not
        // bound.
        this.audioCacheService.deleteFile(item1.uri);
      }
      else
      {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", item1.uri);
        startService(intent);
      }

      break;
    }
    return true;
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio238607_activity_title);
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Saving on every pause lets refreshPlaylistView restore the scroll position after recreation or
   * a return.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    saveListPosition();
    this.configChanging = false;
  }

  /**
   * Binding and receivers were already released in onStop; here the pending info fetch is
   * cancelled, the blinker stopped and the service reference dropped.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    if (this.progressBlinker != null)
      this.progressBlinker.stop();
    this.audioService = null;
  }

  /**
   * Builds the controls and list, restores the info dialog and toolbar state from
   * savedInstanceState, then obtains the playlist: loaded through the manager service when
   * expandable, built from the resource arrays at once otherwise, or left to the manager when it
   * is already busy.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio238607_activity_title);
    // The controls layout is inflated into the stub; when inflation returns null the stub is
    // hidden instead.
    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    if (viewStub != null)
    {
      viewStub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID, the inflated layout keeps its own id.
      viewStub.setInflatedId(View.NO_ID);
      View inflatedView = viewStub.inflate();
      if (inflatedView == null)
        viewStub.setVisibility(View.GONE);
    }
    // Each control is optional and gets this activity as click listener only if present; the
    // recycler below is used without a null check, so audio_main must contain R.id.recycler.
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton button = (ImageButton)findViewById(R.id.prev);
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
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.accentColor == -1)
      this.accentColor = ThemeColors.getDefault(this);
    boolean knowTitle = false;
    // knowTitle records that a track info fetch was in progress when the previous instance went
    // away.
    if (savedInstanceState != null)
    {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.trackInfoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.trackInfoItem != null)
        knowTitle = true;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      // Restored so a spinner or refresh item requested before recreation reappears when
      // onCreateOptionsMenu runs.
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // pendingExpand starts false on every creation, so no auto-play is requested here.
    this.pendingExpand = false;
    if (!Audio238607_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio238607_track_types, R.array.Audio238607_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // Example: a first start with an expandable playlist has showingTrackInfo and knowTitle
        // false, so maxAge is 86400000 ms (one day); after recreation with the info dialog open or
        // a fetch pending it is 0.
        int maxAge = !this.showingTrackInfo ? !knowTitle ? 86400000 : 0 : 0;
        loadPlaylist(maxAge);
      }
      else
      {
        // A playlist that does not need expanding is built synchronously from the four resource
        // arrays and shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio238607/playlist_719654_605300_238607";
        expander = expander.withResources(this, R.array.Audio238607_track_files, R.array.Audio238607_track_titles, R.array.Audio238607_track_descriptions, R.array.Audio238607_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        this.playlist = expander.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // The manager is already loading or expanding, and its broadcast reaches the receiver
      // registered in onStart; expandability is recomputed only when there is no saved state to
      // restore it from.
      if (savedInstanceState == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio238607_track_types, R.array.Audio238607_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Audio238607_PlaylistManager.isExpanding(this))
        startRefreshSpinner();
    }
    // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change playback volume on this
    // screen.
    setVolumeControlStream(3);
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null)
      this.lastRotation = display.getRotation();
    // Starts from the toolbar theme colours; onToolbarSwatchReady may replace them later.
    applyColorTheme(-1);
  }

  /**
   * Coming back from stopped, an expandable playlist is refreshed from the manager: expanded again
   * when its status is EXPANDED, reloaded with a one-day age limit when SAVED, and left alone
   * otherwise.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio238607_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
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

  /**
   * Request codes 1, 2 and 3 become ringtone types 1, 2 and 4 on a grant (0); a denial or an empty
   * result array does nothing. Other codes go to the superclass, and the pending action is cleared
   * in all cases.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setMediaFromItem(this.pendingItemId, 1);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setMediaFromItem(this.pendingItemId, 2);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setMediaFromItem(this.pendingItemId, 4);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingItemId = -1;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys must match those read in onCreate, including LastBad7Html; the scroll offset is read from
   * the live dialog view only while the info dialog shows.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.trackInfoItem != null)
      outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View trackInfoScrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (trackInfoScrollView != null)
      {
        this.trackInfoScrollY = trackInfoScrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds the player service, registers the receivers and, for the podcast player, binds the cache
   * service; each step is skipped when already done, and onStop undoes each one.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.bindRequested))
    {
      this.bindRequested = true;
      // The bind uses the START action with player type 0 and BIND_AUTO_CREATE (1), which creates
      // the service if needed without starting it; playback requests are sent later with
      // startService.
      Intent serviceIntent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, this.playerConnection, 1);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
      filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
      filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
      filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        registerReceiver(this.audioServiceReceiver, filter);
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null)
        registerReceiver(this.setRingtoneReceiver, filter);
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio238607.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238607.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238607.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238607.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null)
        registerReceiver(this.playlistManagerReceiver, filter);
    }
    // The podcast player keeps remote tracks in the download cache.
    if (this.playerType == PlayerType.PODCAST)
    {
      if (!this.cacheBound)
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      if (this.cacheReceiver == null)
      {
        IntentFilter filter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
        filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
        filter.addCategory("android.intent.category.DEFAULT");
        this.cacheReceiver = new AudioCacheServiceReceiver();
        registerReceiver(this.cacheReceiver, filter);
      }
    }
    // On a first start audioService is still null here, so the seek bar starts disabled until
    // onServiceConnected runs updateSeekBar.
    updateSeekBar();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, then releases
   * what onStart set up. The cached title and seek bar are dropped so the next start finds them
   * again, and the spinner is stopped.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio238607_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylist();
    if (this.cacheTask != null)
    {
      // Cancelling lets the task's loop stop at its next isCancelled check.
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    if (this.audioServiceReceiver != null)
    {
      unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    if (this.cacheBound)
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }
    if (this.cacheReceiver != null)
    {
      unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }
    this.titleView = null;
    this.seekBar = null;
    stopRefreshSpinner();
  }

  @Override
  protected boolean isParentReachable()
  {
    return themeHelper.isReachable(this, "material");
  }

  /**
   * primaryColor -1 means no swatch colour and leaves the controls background as is; accentColor
   * -1 makes applyColorTheme fall back to the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int accentColor)
  {
    if (primaryColor != -1)
    {
      this.toolbarColor = primaryColor;
      LinearLayout playerControls = (LinearLayout)findViewById(R.id.music_controls);
      if (playerControls != null)
        playerControls.setBackgroundColor(this.toolbarColor);
    }
    applyColorTheme(accentColor);
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Request code 50 returns from the write-settings screen; the pending ringtone action resumes
   * only if writing is now allowed and both pending values are set, and is cleared when writing is
   * still not allowed.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingItemId != -1))
          setMediaWithPermission(this.pendingRequestCode, this.pendingItemId);
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
      }
      super.onActivityResult(requestCode, resultCode, data);
    }
    else
    {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Routes the control buttons. Play hands the playlist to the service and plays its current
   * index; previous and next go to the service when it is on this playlist, or else just move this
   * playlist's current track; shuffle toggles and repeat cycles, both with a toast.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null)
      return;
    int id = view.getId();

    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        // With no playlist the index sent is 0.
        serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
        startService(serviceIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
      return;
    }
    if (id == R.id.pause)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      return;
    }
    if (id == R.id.stop)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      return;
    }
    // This if has no braces: the else further down pairs with if (id == R.id.prev), not with
    // isPlayingCurrentPlaylist, so every id other than prev goes to that else.
    if (id == R.id.prev)
      if (isPlayingCurrentPlaylist())
      {
        // isPlayingCurrentPlaylist returned true, so audioService is non-null here.
        startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
      }
      else
      {
        if (this.playlist != null)
        {
          // Only the local cursor moves, and the rows are redrawn to show the new current index.
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    else
    {
      if (id == R.id.next)
      {
        if (isPlayingCurrentPlaylist())
        {
          startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null)
        {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return;
      }
      if (id == R.id.indicator_shuffle)
      {
        // Any mode other than SEQUENTIAL turns shuffle off.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a stored ALL_TRACKS, for example,
        // becomes OFF with the repeat_is_off toast.
        switch (repeatMode)
        {
        default:
          break;
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        }
      }
    }
  }

  /**
   * Registered only for the podcast player type. LOADED starts a reconciliation pass, ERROR shows
   * the message, and any other action whose AUTOPLAY extra is true plays the track with the
   * broadcast's FROM_URI when a playlist exists; after every action the adapter is given the cache
   * service.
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
        cacheTask = new CacheUpdateTask();
        // The task keeps this activity and is stored in cacheTask so onStop can cancel it.
        cacheTask.activity = Audio238607.this;
        cacheTask.execute();
      }
      else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action))
        showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
      else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && (playlist != null))
        // Downloaded to be played: it plays from the cache.
        playTrackAt(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
      // The rows show each entry's state.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setCache(audioCacheService);
    }
  }

  /**
   * Background pass that brings each cache entry of the playlist in line with the files on disk
   * and with the service, and reports whether any entry changed so onPostExecute can redraw the
   * rows.
   */
  final class CacheUpdateTask extends AsyncTask<Void, Integer, Boolean>
  {
    Audio238607 activity;

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final Boolean doInBackground(Void[] params)
    {
      boolean changed = false;
      // Without a playlist or a bound cache service there is nothing to check, and false is
      // returned.
      if ((this.activity.playlist == null) || (this.activity.audioCacheService == null))
      {
        if (this.activity.playlist != null)
        {
          AudioCacheService acs = this.activity.audioCacheService;
        }
        return new Boolean(changed);
      }
      // Both settings are read once per pass.
      boolean isFileCacheEnabled = CacheSettings.isCacheEnabled();
      boolean isPrecacheEnabled = CacheSettings.isAutoDownloadEnabled();
      if (this.activity.audioService != null)
      {
        boolean isSamePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
        // When the service is on another list, AudioItem.empty() is compared in place of its
        // current item.
        AudioItem currentItem = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
        int numItems = this.activity.playlist.size();
        int itemIndex = 0;
        // The cancel check on each item lets onStop end a long pass early.
        while ((itemIndex < numItems) && (!isCancelled()))
        {
          AudioItem item = this.activity.playlist.getItem(itemIndex);
          if (item != null)
          {
            String uri = item.uri;
            boolean isCurrentItem = item.isSameAs(currentItem);
            if (this.activity.audioCacheService.contains(uri))
            {
              CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
              // A download marked as finished whose file is gone is reset
              if ((cacheItem.downloaded) && ((!isFileCacheEnabled) || (!this.activity.cachedFileExists(uri))))
              {
                // A downloaded entry is reset when file caching is off or its file is gone.
                this.activity.audioCacheService.putBoolean(uri, false);
                changed = true;
              }
              CacheItem.CacheState cacheState = cacheItem.state;
              // With auto-download on, a QUEUED entry is downloaded without autoplay unless the
              // item is a live stream or not downloadable.
              if ((isPrecacheEnabled) && (cacheState == CacheItem.CacheState.QUEUED))
              {
                if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                  this.activity.audioCacheService.download(item.uri, false, false);
              }
              else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!isSamePlaylist) || (!isCurrentItem)))
              {
                // A PLAYING or STREAMING entry for anything but the service's current item of this
                // list is reset to STOPPED.
                this.activity.audioCacheService.putEntry(uri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
            // The service's current item of this list takes the service's state: STREAMING or
            // PLAYING while playing, PAUSED while paused; otherwise the entry is left as it is.
            if ((isSamePlaylist) && (isCurrentItem))
              if (this.activity.audioService.isPlaying())
              {
                if (this.activity.audioService.isStreaming())
                {
                  this.activity.audioCacheService.putEntry(uri, CacheItem.CacheState.STREAMING);
                  changed = true;
                }
                else
                {
                  this.activity.audioCacheService.putEntry(uri, CacheItem.CacheState.PLAYING);
                  changed = true;
                }
              }
              else if (this.activity.audioService.isPaused())
              {
                this.activity.audioCacheService.putEntry(uri, CacheItem.CacheState.PAUSED);
                changed = true;
              }
          }
          itemIndex++;
        }
      }
      else
      {
        // Without a player service reference only the downloaded flags are checked, as in the
        // first loop.
        int numItems = this.activity.playlist.size();
        int itemIndex = 0;
        while ((itemIndex < numItems) && (!isCancelled()))
        {
          AudioItem item = this.activity.playlist.getItem(itemIndex);
          if (item != null)
          {
            String uri = item.uri;
            if ((this.activity.audioCacheService.contains(uri)) && (this.activity.audioCacheService.getItem(uri).downloaded) && ((!isFileCacheEnabled) || (!this.activity.cachedFileExists(uri))))
            {
              this.activity.audioCacheService.putBoolean(uri, false);
              changed = true;
            }
          }
          itemIndex++;
        }
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Boolean changed)
    {
      // Rows are redrawn only when some entry changed and the task was not cancelled.
      if ((!isCancelled()) && (changed.booleanValue()) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Follows the player service's broadcasts, ignoring all of them while the service is not on this
   * activity's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist())
        return;
      if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
        intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
        // A state name that is null or not a PlaybackState constant makes valueOf throw.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state)
        {
        // Preparing shows the new title, switches to the pause button, stops the blink with the
        // time visible and resets progress to 0:00.
        case Preparing:
          if (audioService != null)
            setTrackTitle(audioService.getNowPlayingText());
          updatePlayPauseButtons(true);
          if (progressBlinker != null)
            if (currentTimeView != null)
            {
              progressBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTimeText("0:00");
          break;
        case Stopped:
          // The seek bar may not be cached yet, so it is looked up here before the reset.
          if (seekBar == null)
            seekBar = ((SeekBar)findViewById(R.id.seekbar));
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTimeText("0:00");

          updatePlayPauseButtons(false);
          if (progressBlinker != null)
            if (currentTimeView != null)
            {
              progressBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
          // Stopping blanks the title, except that a title equal to the no_track text stays.
          if ((statusText != null) && (!(statusText.equals(getString(R.string.no_track)))))
            setTrackTitle("");
          break;
        case Paused:
          updatePlayPauseButtons(false);
          if (progressBlinker != null)
            progressBlinker.start();
          break;
        case Playing:
          // updateSeekBar restarts the once-a-second progress loop for the new playback.
          updateSeekBar();
          updatePlayPauseButtons(true);
          if (progressBlinker != null)
            if (currentTimeView != null)
            {
              progressBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
          break;
        default:
          break;
        }
        // Every state change redraws the rows.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action))
      {
        // Positions are shown only once updateSeekBar has cached the bar.
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlaying = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
        // Example: an empty text shows no_track; a real text arriving while the service is stopped
        // and the title is not no_track shows an empty title instead.
        if ((nowPlaying == null) || (nowPlaying.length() == 0))
        {
          nowPlaying = getString(R.string.no_track);
        }
        else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
        {
          nowPlaying = "";
        }
        setTrackTitle(nowPlaying);
      }
      else if ("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action))
      {
        // Error messages take the title line; a null message leaves it unchanged.
        String message = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
        if (message != null)
          setTrackTitle(message);
      }
    }
  }

  /**
   * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService; both actions return
   * without changing the screen.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action))
        return;
      if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action))
      {
        return;
      }
    }
  }

  /**
   * Takes the playlist manager's answers: LOADED and EXPANDED adopt the manager's static current
   * playlist, NOT_LOADED falls back to expanding, and ERROR with ERROR_EXPANDING stops the
   * spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.talvalia.anna.All.fayrouz2018.Audio238607.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before playlist is replaced: true when the service exists and holds no list or
        // one that isSameAs the old playlist. Example: a service holding another activity's list
        // gives false, so the new list is not pushed to it below.
        boolean serviceHasPlaylist = !((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist))));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // A null playlist from the manager leaves everything unchanged.
        Playlist pl = Audio238607_PlaylistManager.getCurrentPlaylist();
        if (pl != null)
        {
          playlist = pl;
          // Saved preferences override whatever modes the loaded list carried.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // The list is saved back through the manager with the modes just applied.
          savePlaylist();
          if (serviceHasPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          // updateSeekBar and the blink check pick up a service already on this list.
          updateSeekBar();
          if ((audioService != null) && (isPlayingCurrentPlaylist()))
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
              if (progressBlinker != null)
                progressBlinker.start();
            }
        }
      }
      else if ("com.talvalia.anna.All.fayrouz2018.Audio238607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved copy was loaded, so the playlist is expanded from resources instead.
        expandPlaylist();
      }
      else if ("com.talvalia.anna.All.fayrouz2018.Audio238607.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same adoption as LOADED, except that it does not save, since expandPlaylist passed
        // SAVE_AFTER_EXPANDING, and it stops the spinner even when no playlist came back.
        boolean serviceHasPlaylist = !((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist))));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist pl = Audio238607_PlaylistManager.getCurrentPlaylist();
        if (pl != null)
        {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (serviceHasPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshSpinner();
      }
      else if ("com.talvalia.anna.All.fayrouz2018.Audio238607.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else
      {
        // Only ERROR continues; PLAYLIST_SAVED above and unknown actions need nothing.
        if (!"com.talvalia.anna.All.fayrouz2018.Audio238607.PlaylistManager.broadcast.ERROR".equals(action))
          return;
        String statusString = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          // A status string that is not a PlaylistStatus constant makes valueOf throw.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status)
          {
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

  /**
   * Dialog 2 fills the track info view, showing each section's heading, rule line and text only
   * when its text is non-empty and setting them GONE otherwise. Dialog 3 starts the fetch for
   * trackInfoItem by kind: stream metadata, asset tags or file tags.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Returns before touching the view when the dialog is no longer wanted or onCreateDialog has
      // not inflated it yet.
      if ((!this.showingTrackInfo) || (this.trackInfoView == null))
        return;
      TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      if (titleText != null)
      {
        // An empty or null title shows the track_has_no_title text.
        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
          titleText.setText(this.trackInfoTitle);
        else
          titleText.setText(getString(R.string.track_has_no_title));
      }
      View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
      {
        if (artistHeading != null)
          artistHeading.setVisibility(View.VISIBLE);
        if (artistLine != null)
          artistLine.setVisibility(View.VISIBLE);
        if (artistText != null)
        {
          artistText.setText(this.trackInfoArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (artistHeading != null)
          artistHeading.setVisibility(View.GONE);
        if (artistLine != null)
          artistLine.setVisibility(View.GONE);
        if (artistText != null)
          artistText.setVisibility(View.GONE);
      }
      View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
      View albumLine = this.trackInfoView.findViewById(R.id.album_line);
      TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
      {
        if (albumHeading != null)
          albumHeading.setVisibility(View.VISIBLE);
        if (albumLine != null)
          albumLine.setVisibility(View.VISIBLE);
        if (albumText != null)
        {
          albumText.setText(this.trackInfoAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (albumHeading != null)
          albumHeading.setVisibility(View.GONE);
        if (albumLine != null)
          albumLine.setVisibility(View.GONE);
        if (albumText != null)
          albumText.setVisibility(View.GONE);
      }
      View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
      View yearLine = this.trackInfoView.findViewById(R.id.year_line);
      TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
      {
        if (yearHeading != null)
          yearHeading.setVisibility(View.VISIBLE);
        if (yearLine != null)
          yearLine.setVisibility(View.VISIBLE);
        if (yearText != null)
        {
          yearText.setText(this.trackInfoYear);
          yearText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (yearHeading != null)
          yearHeading.setVisibility(View.GONE);
        if (yearLine != null)
          yearLine.setVisibility(View.GONE);
        if (yearText != null)
          yearText.setVisibility(View.GONE);
      }
      View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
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
      View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
      {
        if (descriptionHeading != null)
          descriptionHeading.setVisibility(View.VISIBLE);
        if (descriptionLine != null)
          descriptionLine.setVisibility(View.VISIBLE);
        if (descriptionText != null)
        {
          descriptionText.setText(this.trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);
          // The saved scroll offset is applied by a posted runnable, so it runs after this call,
          // once the new text is in place; without a description no scroll is restored.
          final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null)
            scrollView.post(new Runnable()
            {
              @Override
              public final void run()
              {
                scrollView.scrollTo(0, Audio238607.this.trackInfoScrollY);
              }
            });
        }
      }
      else
      {
        if (descriptionHeading != null)
          descriptionHeading.setVisibility(View.GONE);
        if (descriptionLine != null)
          descriptionLine.setVisibility(View.GONE);
        if (descriptionText != null)
          descriptionText.setVisibility(View.GONE);
      }
    }
    else if (id == 3)
    {
      final AudioItem item = this.trackInfoItem;
      if (item == null)
      {
        // No item to fetch: the progress dialog is removed by a posted runnable, after this
        // prepare call has returned.
        if (this.handler != null)
          this.handler.post(new Runnable()
          {
            @Override
            public final void run()
            {
              Audio238607.this.removeDialog(3);
            }
          });
        return;
      }
      if (item.type.isLiveStream())
      {
        // A stream whose uri equals lastBadHtml shows empty info at once instead of fetching.
        if (hasNewHtml(item.uri))
        {
          this.trackInfoItem = item;
          MetadataFetchTask.ResultListener resultHandler = new Audio238607$16(this, item);
          MetadataFetchTask task = new MetadataFetchTask(resultHandler);
          // Kept in trackInfoTask so the progress dialog's cancel and onDestroy can stop it.
          this.trackInfoTask = task;
          task.execute(new String[] { item.uri });
        }
        else
        {
          showTrackInfo(item, TrackInfo2.empty());
        }
      }
      else
      {
        this.trackInfoItem = item;
        TrackInfoListener resultHandler = new Audio238607$17(this, item);
        if (item.isAsset())
        {
          AssetTrackInfoTask task = new AssetTrackInfoTask(resultHandler);
          this.trackInfoTask = task;
          try
          {
            String fileName = item.uri;
            String assetFolder = playlist != null ? playlist.folder : null;
            // Example: playlist folder music and uri a.mp3 open the asset music/a.mp3; a null or
            // empty folder opens the uri as given.
            if ((assetFolder != null) && (!"".equals(assetFolder)))
              fileName = assetFolder + "/" + fileName;
            AssetFileDescriptor fd = getAssets().openFd(fileName);
            task.execute(new AssetFileDescriptor[] { fd });
          }
          catch (IOException e)
          {
            e.printStackTrace();
            // On an unopenable asset the fetch is abandoned: the fields are cleared, then on the
            // main thread the progress dialog is removed, the uri is remembered in lastBadHtml and
            // an error toast is shown.
            this.trackInfoTask = null;
            this.trackInfoItem = null;
            if (this.handler != null)
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Audio238607.this.removeDialog(3);
                  Audio238607.this.lastBadHtml = item.uri;
                  Audio238607.this.showToast(Audio238607.this.getString(R.string.error_getting_track_info, new Object[] { item.uri }));
                }
              });
          }
        }
        else
        {
          // Any other item is read as a file by its uri.
          FileInfoTask task = new FileInfoTask(resultHandler);
          this.trackInfoTask = task;
          task.execute(new String[] { item.uri });
        }
      }
    }
  }

  /**
   * Dialog 2 inflates the track info layout and keeps it in trackInfoView, where onPrepareDialog
   * and onSaveInstanceState find its children; its button or cancel clears showingTrackInfo.
   * Dialog 3 is an indeterminate progress dialog whose cancel stops the running fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.c.a(this).a().a(this.trackInfoView).a(new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).a(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).b();
      break;
    case 3:
      ProgressDialog progress = new ProgressDialog(this);
      dialog = progress;
      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);
      progress.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Cancel acts only while a fetch is running; removeDialog then makes the next
          // showDialog(3) call onCreateDialog again.
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            trackInfoItem = null;
            removeDialog(3);
          }
        }
      });
      break;
    default:
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * needRefreshAction keeps the refresh item in the options menu and is true when the playlist is
   * expandable; startProgressWhenReady is a spinner start requested before that item existed. Both
   * survive recreation through the saved state.
   */
  private boolean needRefreshAction;
  private boolean startProgressWhenReady;

  /**
   * Shows share as an always-visible action (2 is SHOW_AS_ACTION_ALWAYS) with the share icon, or
   * removes it, and keeps refresh only when needRefreshAction is set, starting a spinner requested
   * earlier.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareMenuEnabled)
    {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null)
      {
        menuItem.setShowAsAction(2);
        if (menuItem != null)
        {
          menuItem.setShowAsAction(2);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady)
        startRefreshSpinner();
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Checks the radio entries that match the saved modes each time the menu opens; any shuffle mode
   * other than SEQUENTIAL checks on, and an unlisted repeat mode checks off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null)
    {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem subItem = subMenu.findItem(menuItemId);
        if (subItem != null)
          subItem.setChecked(true);
      }
    }
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null)
    {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int menuItemId;
        switch (repeatMode)
        {
        case OFF:
          menuItemId = R.id.repeat_mode_off;
          break;
        case ONE_TRACK:
          menuItemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          menuItemId = R.id.repeat_mode_all;
          break;
        default:
          menuItemId = R.id.repeat_mode_off;
          break;
        }
        MenuItem subItem = subMenu.findItem(menuItemId);
        if (subItem != null)
          subItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Shuffle entries change the mode silently but report unhandled, so the superclass also sees
   * them; repeat entries count as handled only with a playlist. Anything still unhandled is
   * offered to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
    default:
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      else
      {
        handled = false;
      }
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      else
      {
        handled = false;
      }
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      else
      {
        handled = false;
      }
      break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      saveListPosition();
      // The scroll position is saved first so the rebuilt list can return to it.
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.share:
      String textToShare = "";
      // Share text prefers the service's now-playing text, with the uri of a remote item appended;
      // example: title X from remote uri U gives listening_to(X), a space and U. Without a track,
      // the playlist's current item is described; with no text at all, the accent colour's name
      // fills listening_to.
      if ((audioService != null) && (audioService.hasTrack()))
      {
        String title = audioService.getNowPlayingText();
        // A title equal to the no_track text is not shared.
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
          textToShare = getString(R.string.listening_to, new Object[] { title });
        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote()))
        {
          if (textToShare.length() > 0)
            textToShare = textToShare + " ";
          textToShare = textToShare + currentItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        AudioItem item1 = playlist.getCurrentItem();
        textToShare = describeTrack(item1);
      }
      if (textToShare.length() == 0)
        textToShare = getString(R.string.listening_to, new Object[] { ThemeColors.getName(this, this.accentColor) });
      Intent sendIntent = new Intent("android.intent.action.SEND");
      sendIntent.setType("text/plain");
      sendIntent.putExtra("android.intent.extra.TEXT", textToShare);
      startActivity(sendIntent);
      handled = true;
      break;
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      handled = true;
      break;
    }
    if ((!handled) && (super.onOptionsItemSelected(item)))
      handled = true;
    return handled;
  }

  /**
   * Each entry's group id selects the action and its item id carries the position, which
   * onContextItemSelected reads back. An invalid position adds nothing, and the ringtone entry
   * also needs telephony.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist == null) || (!this.playlist.isValidIndex(position)))
    {
      return;
    }
    AudioItem item = this.playlist.getItem(position);
    if (item != null)
    {
      menu.setHeaderTitle(item.title);
      int menuItemId = 6;
      menu.add(menuItemId, position, 0, R.string.audio_context_menu_track_info);
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if ((this.contextRingtoneEnabled) && (hasTelephony()))
    {
      int menuItemId = 1;
      menu.add(menuItemId, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (this.contextNotificationEnabled)
    {
      int menuItemId = 2;
      menu.add(menuItemId, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (this.contextAlarmEnabled)
    {
      int menuItemId = 3;
      menu.add(menuItemId, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (this.contextShareEnabled)
    {
      int menuItemId = 4;
      menu.add(menuItemId, position, 0, R.string.audio_context_menu_share);
    }
  }

  // Empties the texts that the track info dialog shows.
  void resetTrackInfoFields()
  {
    this.trackInfoTitle = "";
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoShoutcast = "";
    this.trackInfoDescription = "";
  }

  // A new track info starts at the top of the dialog.
  void prepareTrackInfoDialog()
  {
    this.trackInfoScrollY = 0;
  }

  // Scrolls the track info view, once the dialog has made it, to the kept position.
  void updateTrackInfoViews()
  {
    if (this.trackInfoView != null)
      this.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, this.trackInfoScrollY);
  }
}
