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

public class  Audio237712 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {


    /**
     * Scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it from the
     * view while the dialog shows, onCreate restores it, and onPrepareDialog scrolls back to it
     * after setting the description; each new result from showTrackInfo resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog, one per section; onPrepareDialog hides a section's
     * heading, line and text together when its string is null or empty. showTrackInfo fills them
     * on the UI thread, and they are saved in the instance state bundle under matching keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up. onPrepareDialog reads it
     * to pick the fetch task, and a non-null value restored in onCreate makes the playlist load
     * pass an age of 0 instead of 24 hours.
     */
    AudioItem gettingTrackInfoItem;

    private View trackInfoView;
    /**
     * The running fetch for the track info; cancelling progress dialog 3 or destroying the
     * activity cancels it with interruption allowed and drops the reference.
     */
    Loadable trackInfoTask;

    /**
     * URI compared by hasNewHtml before a live stream's details are fetched: a stream whose URI
     * equals it skips the network fetch and gets empty details at once. Being volatile, a value
     * written on another thread is seen by the UI thread. It survives recreation under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True while track info dialog 2 should be shown. The dialog's button and cancel listeners
     * clear it, onPrepareDialog fills the view only while it is set, and onCreate passes an age of
     * 0 to the playlist load while it is true.
     */
    boolean showingTrackInfo;

    /**
     * Last text given to setTitleText, kept even when the title view can't be found so it can be
     * saved and restored; the playback receiver compares it with the no_track string to decide
     * whether a stopped player blanks the title.
     */
    private String statusText;

    /**
     * Whether the track arrays must go through the playlist manager instead of being built in
     * place. It gates the save in onStop and the reload in onRestart, and is saved so a recreated
     * activity keeps the value while a load is still running.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or playlist refresh starts track 0 and then clears it;
     * onCreate resets it to false on every creation.
     */
    private boolean pendingPlaylistRefresh;
    private boolean retainingInstance;

    /**
     * Playback service taken from the binder in onServiceConnected; it stays null until the first
     * connection and onDestroy drops it, so each use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean audioServiceBound;

    private Cache cacheService;
    /**
     * Download cache service, set when cacheServiceConnection connects, which onStart asks for
     * only with the podcast player type. Code that needs it checks for null and, for downloads and
     * deletes, falls back to starting the service with an action intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Background pass started when the cache reports LOADED; onStop cancels and drops it so it
     * doesn't keep running after the services are unbound.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Ringtone request kept across the permission dialogs and the system settings screen:
     * pendingType is the context menu group (1 ringtone, 2 notification, 3 alarm) and doubles as
     * the permission request code, pendingIndex is the track position. Both are -1 when nothing is
     * pending and are reset together after every outcome.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;

    private static boolean defaultEnabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Player choice read from PodcastPreferences at each onStart; only PODCAST also binds the
     * cache service and listens for its broadcasts.
     */
    private PlayerType playerType;

    /**
     * The list this screen shows. After setPlaylist or adoption in onServiceConnected it may be
     * the very object the service plays; isPlayingCurrentPlaylist compares it with the service's
     * list through isSameAs.
     */
    private Playlist playlist;
    /**
     * Refresh action from the options menu; null until onCreateOptionsMenu runs and whenever
     * needRefreshAction is false, which is why a progress request made before then is parked in
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * A refresh progress request that came before the menu existed; onCreateOptionsMenu replays
     * it. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists,
     * and it is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * One Toast reused by showToast, so rapid shuffle or repeat taps replace the message rather
     * than queueing several.
     */
    private Toast toast;

    private int toolbarColor;
    int themeColor = -1;
    /**
     * Tints for the control bar: activeColor for buttons, texts and a mode that is on,
     * inactiveColor for shuffle or repeat that is off. Both start equal and are recomputed in
     * applyToolbarColors.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Set before bindService so onStart doesn't bind again while a bind is still pending; onStop
     * clears it together with audioServiceBound.
     */
    private boolean audioServiceBinding;
    /**
     * Feature switches, all true from the constructor: the ringtone, notification, alarm and share
     * context entries are added only while their switch is set, onContextItemSelected checks them
     * again, and shareActionEnabled decides whether the toolbar share item stays.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    private boolean shareActionEnabled;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Toggled on each blink tick; a tick shows the current time when it is true and hides it when
     * it is false.
     */
    private boolean blinkVisible;

    /**
     * Created with no Looper argument, so it posts to the thread that constructs the activity, the
     * main thread; track info results and failure callbacks go through it so the dialog work runs
     * there.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Shared by all instances; isParentReachable asks it about the parent screen.
     */
    private static AndromoActivity.NavigationHelper navigationHelper;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation;

    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Runs the blink callback while playback is paused, making the current time flash; it is
     * started on Paused and stopped on Playing, Stopped, Preparing and in onDestroy.
     */
    private BlinkTimer blinkTimer;
    /**
     * Refreshes the seek bar and time once per second. It reposts itself only while the service
     * reports playing, so a pause, a stop or the seek bar being cleared in onStop ends the chain;
     * updateSeekBar starts it.
     */
    private Runnable progressUpdater;

    static {
        // Built once per process when the class loads, then shared by every instance.
        navigationHelper = new AndromoActivity.NavigationHelper();
    }

    /**
     * Sets the defaults and builds the two service connections, the blink callback and the
     * progress updater. The views those callbacks touch are still null here; each callback checks
     * for that, and the views are found later in onCreate or lazily by the setters.
     */
    public Audio237712() {
        playerType = PlayerType.STREAM;
        showingTrackInfo = false;
        toast = null;
        audioServiceBound = false;
        audioServiceBinding = false;
        cacheServiceBound = false;
        ringtoneEnabled = true;
        notificationSoundEnabled = true;
        alarmSoundEnabled = true;
        shareEnabled = true;
        shareActionEnabled = true;
        blinkVisible = false;
        displayRotation = -1;

        audioServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(final ComponentName className, final IBinder service) {
                // The binder carries a reference to the service; the cast relies on the binder
                // returned for the AudioService bind intent.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                audioServiceBound = true;
                // The seek bar is refreshed before the lists are reconciled, so it reflects
                // whether the service already plays this screen's list.
                updateSeekBar();
                // Reconnecting to a paused service restarts the time blink, which otherwise starts
                // only on a Paused broadcast.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
                if (playlist != null && audioService != null) {
                    // Reconciling the lists: a non-empty service list that isSameAs this one
                    // replaces the local copy, so the service's current index and state show in
                    // the rows; an empty or absent one is given this screen's list. Any other
                    // non-empty list is left playing, and the seek bar here stays disabled.
                    final Playlist serializedPlaylist = audioService.getPlaylist();
                    if (serializedPlaylist != null && serializedPlaylist.size() != 0) {
                        if (playlist.isSameAs(serializedPlaylist)) {
                            playlist = serializedPlaylist;
                            audioService.startIndex = 0;
                            // Autoplay is turned off so handing the list over on connection
                            // doesn't start playback by itself.
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serializedPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    // A refresh requested earlier plays the first track once the service is
                    // available, then the flag is cleared so it happens only once.
                    if (pendingPlaylistRefresh) {
                        playTrackAt(0);
                        pendingPlaylistRefresh = false;
                    }
                }
                // The indicators are drawn from the stored modes after the list is settled.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName arg0) {
                audioServiceBound = false;
            }
        };

        cacheServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(final ComponentName className, final IBinder service) {
                // Cache service taken from the binder; it is asked to load its entries from
                // Audio237712_cache.dat as soon as the connection is up.
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheServiceBound = true;
                audioCacheService.queueLoad("Audio237712_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName arg0) {
                cacheServiceBound = false;
                cacheService = null;
            }
        };

        // Toggle example: blinkVisible starts false, so the first tick hides the time and sets it
        // true, the second shows the time again, and so on; a tick before the time view exists
        // does nothing.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });

        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        // A position of -1 means the service has none, and the text then shows
                        // 0:00 instead of formatting it.
                        int seekPosition = audioService.getPosition();
                        if (seekPosition != -1) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText(TimeFormatter.format(seekPosition));
                        } else {
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText("0:00");
                        }
                        // Reposting only while playing makes the loop end by itself once playback
                        // pauses or stops.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };

    }

    /**
     * Builds the share text for a track. Example: title Song, album empty, artist Ann, year 1970
     * gives Song (Ann, 1970); a remote item then gets a space and its uri appended. An item with
     * no title uses its uri alone, without details, and the result is always passed through the
     * listening_to format, so a null item gives that format with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {

        String nowPlayingText = "";

        if (item != null) {
            nowPlayingText = item.title;

            if (nowPlayingText == null || nowPlayingText.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                } else {
                    nowPlayingText = "";
                }
            } else {

                String album = item.album;
                final String artist = item.artist;
                // The variable named genre holds the item's year field.
                final String genre = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveGenre = genre != null && genre.length() > 0;
                // The bracket is added only when at least one of album, artist or year is
                // non-empty; the parts present are joined by a comma and space in that order.
                final boolean haveAlbumArtistGenre = haveAlbum || haveArtist || haveGenre;

                if (haveAlbumArtistGenre) {
                    nowPlayingText += " (";
                    if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (haveGenre) {
                            nowPlayingText += ", " + genre;
                        }
                    } else if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveGenre) {
                            nowPlayingText += ", " + genre;
                        }
                    } else if (haveGenre) {
                        nowPlayingText += genre;
                    }
                    nowPlayingText += ")";
                }

                // Remote items get their uri appended after a space; local items don't.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
        }

        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    /**
     * From API 23 writing system settings needs a per-app grant that the user gives on a settings
     * screen; on earlier versions the manifest grants it, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio237712_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Gives the string audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Maps a RingtoneManager type to a label for the error toasts; any other value throws. Group
     * id 3 for alarms can't be passed as such, since TYPE_ALARM is 4.
     */
    private String getTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True for a non-null string that differs from lastBadHtml; with lastBadHtml null every
     * non-null string counts as new, and a null string never does.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * An absent TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, returns false, which hides the ringtone entry and blocks setting a
     * ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write settings screen opened by requestWriteSettingsPermission.
        // The permission is checked again rather than reading resultCode; if it is now granted and
        // a request is pending, the flow moves on to the storage permission, otherwise the pending
        // request is dropped.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestStoragePermissionForRingtone(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True only when the service exists, this screen has a list and that list isSameAs the
     * service's; the play and pause buttons, the seek bar, the playback broadcasts and the
     * previous/next choice all depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null) {
            if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                // Play hands the service this list and starts it at the list's current index, or 0
                // without a list, with player type 0; the service is reached through startService
                // with its play action rather than a direct call.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next go to the service; otherwise
                // only the local cursor moves and the rows are redrawn, so no playback starts.
                // Without a list a toast says so.
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the tap turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast
                // naming the new mode.
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public void onItemClick(final int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a row: the group id names the action and the item id carries
     * the row position, which onContextItemSelected reads back. Nothing is added for an invalid
     * position; the track info entry needs a non-null item and the ringtone entry also needs
     * telephony.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateContextMenu, with the item id as the track
     * position. Every listed group returns true even when its feature is off or nothing happened;
     * unknown groups and an item id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Ringtone, notification and alarm share one flow: with write settings allowed, go
                // on to the storage permission; otherwise ask for write settings first. The inner
                // break skips the second request.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                // Share uses buildNowPlayingText for the chosen row; an empty text falls back to
                // the theme colour's name in the listening_to format. Without a list or item a
                // toast is shown and nothing starts.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent;
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                final String text = buildNowPlayingText(item);
                                final String status = text.length() == 0
                                        ? getString(R.string.listening_to, ThemeColors.getName(this, themeColor)) : text;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", status);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // The chosen item is stored before showDialog(3), because onPrepareDialog for that
                // dialog reads it to start the fetch.
                case 6:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            gettingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a downloadable, non-live item, calling the bound cache
                // service directly or, when it isn't bound, starting it with a DOWNLOAD intent; 11
                // asks for playback after the download and 12 doesn't.
                case 11:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true);
                            } else {
                                final Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", item.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, false);
                                break;
                            }
                            final Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", item.uri);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14: {
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the row is the current track of the list the
                // service plays; for any other row nothing happens.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Back to start: for the current track the service seeks to 0 and 0 is stored for
                // its uri in the cache service; for another track only the stored value is reset,
                // which needs the cache service. The rows are redrawn when either happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file for the row's uri, directly or through a DELETE intent
                // when the cache service isn't bound.
                case 19:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(item.uri);
                                break;
                            }
                            final Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Sets up the screen in order: control bar and listeners, list view, theme colour, restored
     * state, then the playlist. An expandable list is loaded by the playlist manager and arrives
     * later by broadcast; any other is built here from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio237712_activity_title);

        // The stub is replaced by the music_controls layout; NO_ID lets the inflated layout keep
        // its own id. If inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are kept in fields because updatePlayPauseButtons switches their visibility
        // later.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }
        ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size doesn't depend on its rows, so row changes don't resize the view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks "not yet set". The field is filled once from ThemeColors.getDefault and later
        // passed to ThemeColors.getName for share text.
        if (themeColor == -1) {
            themeColor = ThemeColors.getDefault(this);
        }
        // True when a track info fetch was pending at save time.
        boolean gettingInfo = false;
        // Keys match those written in onSaveInstanceState; a restored title is shown right away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingPlaylistRefresh = false;
        // If the manager is already loading, for example after a rotation, no second load starts;
        // the result will come by broadcast.
        boolean playlistLoading = Audio237712_PlaylistManager.isLoading(this);
        if (!playlistLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio237712_track_types, R.array.Audio237712_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Saved playlists up to 86400000 ms, that is 24 hours, old are accepted; while
                // track info is shown or pending the age passed is 0 instead.
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !gettingInfo) {
                    maxAgeMillis = 86400000;
                }
                startPlaylistLoad(maxAgeMillis);
            } else {
                // A non-expandable list is built directly from the four resource arrays with the
                // stored shuffle and repeat modes and the owner class name, then shown.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio237712/playlist_719654_605300_237712";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.withResources(this,
                        R.array.Audio237712_track_files, R.array.Audio237712_track_titles,
                        R.array.Audio237712_track_descriptions, R.array.Audio237712_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = this.getClass().getName();
                playlist = loadedExpander.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes these; after recreation the saved values stand. If the
            // manager is expanding, the refresh progress is shown, or parked until the menu
            // exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio237712_track_types, R.array.Audio237712_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio237712_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // The volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }
        // -1 means no toolbar swatch yet, so the control colours come from the theme until
        // onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: 2 shows the track info view, 3 an indeterminate progress while the details
     * are fetched. Cancelling 3 cancels the task and removes the dialog, so the next showDialog(3)
     * builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int dialogType) {
        Dialog dialog;
        switch (dialogType) {
            case 2:
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int n) {
                                // Both the button and a cancel clear the flag, so later saves
                                // record the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Nothing is cleared when no fetch is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(dialogType);
                break;
        }
        return dialog;
    }

    /**
     * Builds the options menu. The share item stays only with shareActionEnabled and the refresh
     * item only with needRefreshAction; a progress request made before the menu existed is applied
     * to the refresh item here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Share text: when the service has a track, its now playing text is used unless empty or the
     * no_track text, and a remote item's uri is appended; otherwise the list's current item, if it
     * has one, goes through buildNowPlayingText. An empty result falls back to the theme colour's
     * name.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b = false;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                String status = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, name);
                    }
                    final AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem item = playlist.getCurrentItem();
                    status = buildNowPlayingText(item);
                }
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, ThemeColors.getName(this, themeColor));
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", status);
                startActivity(shareIntent);
                b = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    b = true;
                    break;
                }
                b = true;
                break;
            }
            // The scroll position is saved before expansion rebuilds the list.
            case R.id.refresh: {
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                b = true;
                break;
            }
            // The shuffle entries return false, so the base class also handles them; the repeat
            // entries return true only when a list exists.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
        }
        // Anything not handled here, including other ids, goes to the base class.
        if (!b) {
            return super.onOptionsItemSelected(menuItem);
        }
        return b;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the list position, playback state and current index even if the
        // process ends after the pause.
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2, fills the title and the five sections from the track info fields; each section
     * with empty text hides its heading, line and text. For dialog 3, starts the fetch that
     * matches the item's kind.
     */
    @Override
    protected void onPrepareDialog(int dialogType, Dialog dialog) {
        super.onPrepareDialog(dialogType, dialog);
        if (dialogType == 2) { //Track Info
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoText != null) {
                    // An empty title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackInfoText.setText(trackInfoTitle);
                    } else {
                        trackInfoText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // The same three variables are reused for each section in turn: heading, line view
                // and text.
                View trackInfoLine = trackInfoView.findViewById(R.id.artist_heading);
                View v3 = trackInfoView.findViewById(R.id.artist_line);
                TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (v3 != null) {
                        v3.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (v3 != null) {
                        v3.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                trackInfoLine = trackInfoView.findViewById(R.id.album_heading);
                v3 = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (v3 != null) {
                        v3.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (v3 != null) {
                        v3.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                trackInfoLine = trackInfoView.findViewById(R.id.year_heading);
                v3 = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (v3 != null) {
                        v3.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (v3 != null) {
                        v3.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_heading);
                v3 = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (v3 != null) {
                        v3.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (v3 != null) {
                        v3.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                trackInfoLine =  trackInfoView.findViewById(R.id.description_heading);
                v3 = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (v3 != null) {
                        v3.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (v3 != null) {
                        v3.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description is laid out;
                        // the kept offset is applied then.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
            }
        } else if (dialogType == 3) {
            // A live stream's details come from MetadataFetchTask on its uri unless hasNewHtml
            // rejects the uri, which shows empty details at once. Other items use
            // AssetTrackInfoTask for bundled assets and FileInfoTask otherwise; each is stored in
            // trackInfoTask so cancelling dialog 3 stops it.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        final MetadataFetchTask.ResultListener listener = new Audio237712$16(this, item);
                        final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    final TrackInfoListener listener2 = new Audio237712$17(this, item);
                    if (item.isAsset()) {
                        final AssetTrackInfoTask metadataTask = new AssetTrackInfoTask(listener2);
                        trackInfoTask = metadataTask;
                        try {
                            String uri = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            // Asset path example: folder music and uri a.mp3 open music/a.mp3; a
                            // null or empty folder leaves the uri as it is.
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            final AssetFileDescriptor openFd = getAssets().openFd(uri);
                            metadataTask.execute(openFd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio237712$18(this, item));
                            }
                        }
                    } else {
                        final FileInfoTask fileInfoTask = new FileInfoTask(listener2);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(item.uri);
                    }
                }
            } else if (uiHandler != null) {
                // Without an item, Audio237712$19 is posted instead of a fetch.
                uiHandler.post(new Audio237712$19(this));
            }
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes; an unexpected
     * repeat mode ticks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu submenu;
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null && (submenu = shuffleMode.getSubMenu()) != null) {
            int id;
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                id = R.id.shuffle_mode_off;
            } else {
                id = R.id.shuffle_mode_on;
            }
            MenuItem item = submenu.findItem(id);
            if (item != null) {
                item.setChecked(true);
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null && (submenu = repeatMode.getSubMenu()) != null) {
            int id;
            switch (getRepeatMode()) {
                default:
                    id = R.id.repeat_mode_off;
                    break;
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
            }
            MenuItem item = submenu.findItem(id);
            if (item != null) {
                item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the group ids 1 to 3. The first two equal TYPE_RINGTONE and
     * TYPE_NOTIFICATION, so those constants label the cases, while 3 maps to TYPE_ALARM, which is
     * 4. The track comes from pendingIndex, and both pending values are cleared after any result,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RingtoneManager.TYPE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * On return to an expandable list the manager's status decides: EXPANDED expands again, SAVED
     * reloads the saved list with the 24 hour limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio237712_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept over a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and screen state under the keys onCreate reads. The scroll offset is
     * taken from the view and written only while the dialog shows; otherwise no offset is written
     * and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        // LastBad7Html must stay the same key as in onCreate.
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service and registers the receivers; each step runs once, guarded by its
     * flag or null field, and is undone in onStop. The podcast player type also binds the cache
     * service. updateSeekBar at the end enables the seek bar only if a service is present and
     * plays this list.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            // The START intent serves here only to bind; it carries player type 0 like the play
            // intents.
            final Intent startIntent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.audioServiceConnection, 1);
        }
        if (audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter playlistManagerFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio237712.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237712.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237712.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // The podcast player keeps remote tracks in the download cache.
        if (playerType == PlayerType.PODCAST) {
            if (!cacheServiceBound) {
                bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
            }
            if (cacheServiceReceiver == null) {
                final IntentFilter cacheServiceFilter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
                cacheServiceFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
                cacheServiceFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
                cacheServiceFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                cacheServiceFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
                cacheServiceFilter.addCategory("android.intent.category.DEFAULT");
                cacheServiceReceiver = new AudioCacheServiceReceiver();
                registerReceiver(cacheServiceReceiver, cacheServiceFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache sync, unbinds
     * both services and unregisters every receiver, clearing each flag or field so onStart sets it
     * up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio237712_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // Clearing titleView makes the next updateSeekBar write the now playing text again, since
        // it sets the title only while the view is unset; the seek bar is looked up again there
        // too.
        titleView = null;
        seekBar = null;
        // Refresh progress stops with the screen, and a parked request is dropped as well.
        hideRefreshItem();
    }

    /**
     * A swatch of -1 means none; the control bar keeps its background and the colours come from
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int titleSwatch) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Null or empty text is ignored. The single Toast is created on first use and only its text is
     * replaced afterwards.
     */
    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * Picks the colours: -1 takes the text colour of the toolbar theme if that attribute resolves,
     * otherwise keeps the previous value; any other value is used as is. inactiveColor is the
     * theme's secondary text colour, or activeColor when the theme can't be resolved. Play, pause,
     * previous, next and the texts get activeColor; the mode indicators start with inactiveColor.
     */
    private void applyToolbarColors(final int toolbarSwatch) {
        if (toolbarSwatch == -1) {
            final int n = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (n != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, n));
            }
        } else {
            activeColor = toolbarSwatch;
        }
        inactiveColor = activeColor;
        final int n2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (n2 != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, n2), activeColor);
        }
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Hands a newly loaded list to the service while keeping its current track. If the service's
     * list doesn't match this screen's and isn't the same as the new one, nothing is handed over.
     * Otherwise the current index is carried across when needed and the service's playback state
     * is copied.
     */
    private void applyPlaylist(Playlist resultPlaylist) {
        if (audioService != null && resultPlaylist != null) {
            final Playlist serializedPlaylist = audioService.getPlaylist();
            if (serializedPlaylist != null) {
                Playlist.prepare();
                if (!serializedPlaylist.matches(playlist)) {
                    if (!serializedPlaylist.isSameAs(resultPlaylist)) {
                        return;
                    }
                    // When the lists don't match, the service list's own current index is kept if
                    // it still points at the playing item. Example: that index is -1 and the
                    // service plays item X; X is looked up in the new list by item and then by
                    // uri, and if found at 5 the new list's current index becomes 5. An index of
                    // -1 or one out of range leaves the new list unchanged.
                    int currentTrackIndex = serializedPlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(serializedPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        currentTrackIndex = -1;
                        if (currentItem != null) {
                            currentTrackIndex = resultPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = resultPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    }
                    if (resultPlaylist.isValidIndex(currentTrackIndex)) {
                        resultPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                resultPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(resultPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * playlistVersion is used as the track position. Mounted external storage is needed; a live
     * stream, or a ringtone on a device without telephony, gets an explanatory toast. Otherwise
     * SetRingtoneService gets the item, the list folder and the type.
     */
    private void setRingtoneOfType(int playlistVersion, int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(playlistVersion)) {
                    selectedItem = playlist.getItem(playlistVersion);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        final String label = this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getTypeLabel(ringtoneType) });
                        Toast.makeText(this, label, Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == 1) {
                        // Type 1 is TYPE_RINGTONE; notification and alarm sounds don't need
                        // telephony.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        setRingtoneIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String label2 = getString(R.string.unable_to_set_no_external_storage, new Object[] { getTypeLabel(ringtoneType) });
            Toast.makeText(this, label2, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is kept even when the title view can't be found.
     */
    private void setTitleText(String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Stores the request, then: with storage permission granted, sets the sound at once and clears
     * it; after an earlier denial, a confirm dialog explains first and its positive button asks;
     * otherwise the system is asked directly. The request code is pendingType, and the answer
     * comes back through onRequestPermissionsResult.
     */
    private void requestStoragePermissionForRingtone(int permissionRequestCode, int requestIndex) {
        pendingType = permissionRequestCode;
        pendingIndex = requestIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingType is read at click time; it still holds the code
                                // stored above unless another request replaced it.
                                ActivityCompat.requestPermissions(Audio237712.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            }
                            default: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        } else {
            // Maps group ids to RingtoneManager types; any other code sets nothing but still
            // clears the pending values.
            switch (permissionRequestCode) {
                case 1: {
                    setRingtoneOfType(requestIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneOfType(requestIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneOfType(requestIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the user to allow writing system settings. The positive button opens the system screen
     * for this package with request code 50, handled in onActivityResult; the negative button, any
     * other button and a cancel drop the pending request.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, int requestIndex) {
        pendingType = permissionRequestCode;
        pendingIndex = requestIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    }
                    default: {
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Callers tell the buttons apart by the which value, and their cancel listener covers a
     * dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.c.a(this)
                .b(message)
                .a(onClickListener)
                .b(onClickListener)
                .a(onCancelListener)
                .b()
                .show();
    }

    /**
     * Plays position n of this list: moves the list's cursor, then acts only if the adapter has an
     * item there and the service exists. The service gets the list with autoplay off and a play
     * intent with the index; it is bound again if needed, otherwise the seek bar is updated now.
     */
    private void playTrackAt(int n) {
        if (playlist != null) {
            playlist.setCurrentIndex(n);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(n);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", n);
            this.startService(intent);
            // Clearing titleView makes updateSeekBar write the new track's text.
            this.titleView = null;
            // A play while unbound binds with the same intent; onServiceConnected then updates the
            // seek bar.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                this.bindService(intent, this.audioServiceConnection, 1);
            } else {
                updateSeekBar();
            }
        }
    }


    /**
     * Creates the adapter on first use or gives it the new list, then scrolls to the row saved by
     * savePlaylistPosition, default 0. A pending refresh plays track 0 only if the service is
     * stopped, or paused on another list, and is cleared either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio237712));
                // The rows show the cache entries' states, also when the cache was loaded first.
                ((PlaylistAdapter) recyclerView.getAdapter()).setCache(audioCacheService);
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences is this activity's own private file, separate from the AudioActivity
            // file that holds the modes.
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final int n = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(n);
                }
            }
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                final boolean playingSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSame)) {
                    this.playTrackAt(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Receives fetched details; the pending fields are cleared at once and the dialog work is
     * posted to uiHandler so it runs on the main thread. Details count as absent when null or the
     * very object TrackInfo2.empty() returns, since != compares references.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        gettingTrackInfoItem = null;
        this.trackInfoTask = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    final String property = System.getProperty("line.separator");
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        if (trackInfo.getSongTitle().length() > 0) {
                            // With a song title, the dialog title reads the item title, a blank
                            // line and the song title, joined by the platform line separator.
                            trackInfoTitle = audioItem.title + property + property + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Stream status text: online or offline depending on a non-zero status,
                        // then current and unique listeners, peak, maximum and bitrate, one per
                        // line.
                        trackInfoShoutcast = ((trackInfo.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + property + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + property + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + property + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + property + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are left empty here, so those sections stay hidden;
                    // the description comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Records the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * list's playback state name and current index, in this activity's preferences; commit writes
     * synchronously.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int n = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (n == -1) {
                n = 0;
            }
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", n);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Pause is shown only when playing is true and the service is playing this playlist. Otherwise
     * play is shown, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean showPause = false;
        if (playing && isPlayingCurrentPlaylist()) {
            showPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the seek bar from the service. It is enabled only while the service plays this
     * list; then max and position come from the service, -1 values show 0:00, and the
     * once-a-second updater starts if playing. The drag listener is set anew on each call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only while titleView is unset, as after onStop or
                    // playTrackAt cleared it.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    final int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this list; the
                        // time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // audioService is non-null in this branch, checked above.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon with the active tint; SEQUENTIAL and any other value reset
     * the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF use the repeat icon, tinted
     * active for ALL_TRACKS and inactive for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on this list and on the service's, shuffling this list when the mode is
     * SHUFFLE. The mode name is written under PLAYLIST_MODE in the AudioActivity preferences,
     * where getShuffleMode reads it. A null or empty message, as from the options menu, shows no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // the activity's own playlist was already shuffled above
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences preferences = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and on this list, redraws the indicator and writes the
     * name under REPEAT_MODE for getRepeatMode; a message shows only when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences preferences = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Without a refresh item yet, the request is parked in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * A parked request is cleared too, so a menu built later doesn't start progress.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The list is handed to the manager through its static current playlist before the SAVE intent
     * starts it, with the same file name the load reads.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237712.PlaylistManager.action.SAVE", null, this, Audio237712_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237712_playlist.json");
        Audio237712_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load Audio237712_playlist.json if it is no older than the given age; the
     * answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxPlaylistAgeMillis) {
        final Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237712.PlaylistManager.action.LOAD", null, this, Audio237712_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237712_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the list through the manager: an expander with the stored modes and no resources is
     * set as the current playlist, and the four resource array ids travel as extras with the file
     * name and a request to save afterwards. Progress shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237712.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio237712_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio237712/playlist_719654_605300_237712";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio237712_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio237712_track_files);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio237712_track_titles);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio237712_track_descriptions);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio237712_track_types);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237712_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }

    /**
     * The stored name wins, SEQUENTIAL when none is stored. valueOf never returns null, so the
     * fallbacks to the list, the service and SEQUENTIAL are reached only when preferences are
     * null; a stored name that isn't a constant throws.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences preferences = this.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same as getShuffleMode for REPEAT_MODE with default OFF; the local variable is named
     * shuffleMode but holds the repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode shuffleMode = null;
        final SharedPreferences preferences = this.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.repeatMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getRepeatMode();
            } else {
                shuffleMode = Playlist.RepeatMode.OFF;
            }
        }
        return shuffleMode;
    }

    /**
     * Reacts to cache broadcasts: LOADED starts a CacheSyncTask, ERROR shows its message, and any
     * other action whose AUTOPLAY extra is true plays the row with the FROM_URI uri. Every
     * broadcast ends by handing the current cache service to the adapter.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                cacheSyncTask = new CacheSyncTask();
                // The task reads the list and the services through this field, so it must be set
                // before execute.
                cacheSyncTask.activity = Audio237712.this;
                cacheSyncTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            } else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null) {
                // Downloaded to be played: it plays from the cache.
                playTrackAt(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }
            // The rows show each entry's state.
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
        }
    }

    /**
     * Applies playback broadcasts only while the service plays this list; all others are dropped.
     * STATE_CHANGED carries a PlaybackState name and updates buttons, blink and seek bar, then
     * redraws the rows; POSITION_CHANGED moves the seek bar; ERROR and NOW_PLAYING_TEXT_CHANGED
     * set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
                    final String playbackState = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(playbackState)) {
                        // Paused shows the play button and starts the blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                                break;
                            }
                            break;
                        // Playing restarts the seek bar updates and stops the blink, making the
                        // time visible again since a blink tick may have hidden it.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                                break;
                            }
                            break;
                        // Stopped resets the bar and time and shows play; the title is blanked
                        // unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                                break;
                            }
                            break;
                        // Preparing shows the coming track's text and the pause button and resets
                        // the position to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // An absent extra counts as position 0.
                        final int seekPosition = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitleText(errorMessage);
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Example: with the service stopped and the title showing a track name, a new
                    // non-empty text gives an empty title; an empty text gives no_track.
                    String textStatus = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    if (textStatus == null || textStatus.length() == 0) {
                        textStatus = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        textStatus = "";
                    }
                    setTitleText(textStatus);
                }
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED adopt the new list with the stored modes,
     * hand it to the service and redraw; LOADED also saves it back. NOT_LOADED starts an
     * expansion, ERROR with ERROR_EXPANDING hides the progress, and SAVED does nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.talvalia.anna.All.fayrouz2018.Audio237712.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the old one: true when the service had no list or played the old one, false
                // without a service.
                final boolean serialWasPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Audio237712.this.playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist deserializedPlaylist = Audio237712_PlaylistManager.getCurrentPlaylist();
                if (deserializedPlaylist != null) {
                    playlist = deserializedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (serialWasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // The blink resumes if the service is paused on this list.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237712.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean serialIsPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Audio237712.this.playlist));
                final Playlist.RepeatMode repeatMode2 = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = getShuffleMode();
                final Playlist deserialized = Audio237712_PlaylistManager.getCurrentPlaylist();
                if (deserialized != null) {
                    playlist = deserialized;
                    playlist.repeatMode = repeatMode2;
                    playlist.shuffleMode = shuffleMode2;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serialIsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The progress is hidden even when no list arrived.
                hideRefreshItem();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237712.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237712.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a name that isn't a PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that brings cache entries in line with the files on disk and the player,
     * returning whether any entry was changed; onPostExecute redraws the rows on true unless
     * cancelled. The loops check isCancelled and stop early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio237712 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean) o;
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean deleted;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Read once per pass, so a settings change applies from the next pass.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem;
                    if (playingCurrent) {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    } else {
                        // With playingCurrent false the current-track branches below are skipped
                        // whatever isSameAs returns.
                        currentAudioItem = AudioItem.empty();
                    }
                    final int size = activity.playlist.size();
                    deleted = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String fromUri = audioItem.uri;
                            final boolean isCurrentAudioItem = audioItem.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.contains(fromUri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean deletedFile = false;
                                    // A downloaded entry keeps its flag only when caching is
                                    // on, the URI is non-empty and the cached file still exists.
                                    // In every other case putBoolean(uri, false) is written and
                                    // the result is marked as changed.
                                    if (cacheEnabled && activity.audioCacheService != null && fromUri != null && fromUri.length() > 0 && new File(activity.audioCacheService.getString(fromUri)).exists()) {
                                        deletedFile = true;
                                    }
                                    if (!deletedFile) {
                                        activity.audioCacheService.putBoolean(fromUri, false);
                                        deleted = true;
                                    }
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Auto download picks up QUEUED entries of downloadable, non-live
                                // items; a QUEUED entry with auto download off also fails the next
                                // test and is left alone.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingCurrent || !isCurrentAudioItem)) {
                                    // Example: row 2 is marked PLAYING but the service now plays
                                    // row 4, so row 2 becomes STOPPED and the pass counts as
                                    // changed.
                                    activity.audioCacheService.putEntry(fromUri, CacheItem.CacheState.STOPPED);
                                    deleted = true;
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused; a stopped player writes nothing.
                            if (playingCurrent && isCurrentAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putEntry(fromUri, CacheItem.CacheState.STREAMING);
                                        deleted = true;
                                    } else {
                                        activity.audioCacheService.putEntry(fromUri, CacheItem.CacheState.PLAYING);
                                        deleted = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putEntry(fromUri, CacheItem.CacheState.PAUSED);
                                    deleted = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the downloaded check runs; play states are
                    // left as they are.
                    final int size2 = activity.playlist.size();
                    deleted = false;
                    for (int j = 0; j < size2 && !isCancelled(); j++) {
                        final AudioItem audioItem2 = activity.playlist.getItem(j);
                        if (audioItem2 != null) {
                            final String fromUri2 = audioItem2.uri;
                            if (activity.audioCacheService.contains(fromUri2)) {
                                final CacheItem cacheItem2 = activity.audioCacheService.getItem(fromUri2);
                                if (cacheItem2.downloaded) {
                                    boolean deletedFile2 = false;
                                    if (cacheEnabled && activity.audioCacheService != null && fromUri2 != null && fromUri2.length() > 0 && new File(activity.audioCacheService.getString(fromUri2)).exists()) {
                                        deletedFile2 = true;
                                    }
                                    if (!deletedFile2) {
                                        activity.audioCacheService.putBoolean(fromUri2, false);
                                        deleted = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                // Without a list or a cache service nothing changes.
                deleted = false;
            }
            return new Boolean(deleted);
        }
    }

    // Empties the texts that the track info dialog shows.
    static void clearTrackInfoFields(Audio237712 activity) {
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    // A new track info starts at the top of the dialog.
    static void prepareTrackInfoView(Audio237712 activity) {
        activity.trackInfoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    static void updateTrackInfoView(Audio237712 activity) {
        if (activity.trackInfoView != null) {
            activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
        }
    }
}
