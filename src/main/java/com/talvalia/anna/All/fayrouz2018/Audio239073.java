/*
 * Shows a playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle,
 * repeat and seek controls, and drives playback through a bound AudioService. The playlist is
 * built in one of two ways. A fixed playlist is built directly from resource arrays. An expandable
 * one is loaded, expanded and saved through the Audio239073_PlaylistManager service, which hands
 * results back through static accessors and PLAYLIST_* broadcasts. onStart binds the services and
 * registers the broadcast receivers, and onStop undoes both, so every service and receiver
 * reference is valid only between those calls. Per-track context menu actions set a track as
 * ringtone, notification or alarm sound after two permission steps, share it, or fetch its track
 * info into a managed dialog. Shuffle and repeat modes are kept in shared preferences and copied
 * onto both the local and the service playlist.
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
 * The main activity for Audio.
 */
public class Audio239073 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /** Dialog ids. */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. Showing
     * FETCHING_DIALOG_ID is what starts a track info fetch, because onPrepareDialog launches the
     * task when it prepares that dialog.
     */
    private static final int FETCHING_DIALOG_ID = 3;

    /** Request codes for saving a track as ringtone, notification sound or alarm sound. */
    private static final int SAVE_FILE_REQUEST_RINGTONE = 1;
    /**
     * These codes are also passed to ActivityCompat.requestPermissions. onRequestPermissionsResult
     * and saveRingtoneWithPermission switch on them to map each one back to a RingtoneManager
     * type.
     */
    private static final int SAVE_FILE_REQUEST_NOTIFICATION = 2;
    private static final int SAVE_FILE_REQUEST_ALARM = 3;
    /** Request code for the write settings screen. */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /** Context menu groups. */
    private static final int RINGTONE_GROUP = 1;
    /**
     * Each context menu item carries its action in the group id and the playlist index in the item
     * id. onContextItemSelected switches on these group values, so they must stay distinct.
     */
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int GET_TRACK_INFO_GROUP = 6;
    private static final int CACHE_PLAY_GROUP = 11;
    private static final int CACHE_BACKGROUND_GROUP = 12;
    private static final int CACHE_STOP_GROUP = 13;
    private static final int PLAY_NOW_GROUP = 14;
    private static final int PLAY_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int RESET_GROUP = 18;
    private static final int CACHE_REMOVE_GROUP = 19;

    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, saved in
     * the instance state, and compared against the no_track string when deciding whether to blank
     * the title.
     */
    private String statusText;
    private static boolean shouldAutoStart = true;
    /**
     * Static, so one helper is shared by every instance of this activity. isParentReachable is its
     * only use here.
     */
    private static NavigationHelper parentHelper = new NavigationHelper();
    /**
     * Set in onServiceConnected and cleared in onDestroy. It is null before the first connection,
     * so nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects. playTrack uses
     * it to decide between binding and updating the seek bar.
     */
    private boolean serviceBound;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Running CacheStateUpdateTask started by the LOADED cache broadcast. onStop cancels it and
     * drops it.
     */
    private CacheStateUpdateTask cacheTask;
    private int toolbarColor;

    /**
     * True when the track resources need expanding by the playlist manager. onCreate decides it,
     * or restores it from the saved state. It controls whether onRestart reloads and onStop saves
     * the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next onServiceConnected or refreshPlaylistView plays track 0 and then clears
     * it. onCreate starts it as false.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, that is, during a configuration change.
     * Cleared again in onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu's refresh item. It is null until onCreateOptionsMenu runs, or when the item
     * was removed; startRefreshAnimation then only records the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was requested before the menu existed. onCreateOptionsMenu
     * starts it once the item is available. It is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Request code of a ringtone save waiting on a permission answer, with -1 meaning none. It
     * always travels with pendingRingtoneType, and both are reset together whenever the request
     * completes, is refused or is cancelled.
     */
    private int pendingRequestCode = -1;
    /** The playlist index of the track waiting to be set as a ringtone. */
    private int pendingRingtoneType = -1;
    /**
     * The playlist this activity shows. onServiceConnected may replace it with the service's own
     * instance when they are the same. PLAYLIST_LOADED and PLAYLIST_EXPANDED replace it with the
     * playlist manager's current playlist.
     */
    private Playlist playlist;
    private Cache pendingCacheHandle;

    /**
     * Looked up again in every updateSeekBar call, and set to null in onStop. progressUpdater and
     * the position broadcasts then skip their updates.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate reads ThemeColors.getDefault. The share actions use it for fallback text
     * through ThemeColors.getName.
     */
    int defaultColor = -1;
    /**
     * Read from PodcastPreferences in each onStart. Only PodcastPreferences' PODCAST type binds
     * the cache service and registers the cache receiver.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is created lazily and reused, so a new message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Default ARGB colors used until applyThemeColors runs. primaryColor highlights active
     * controls and modes; accentColor marks inactive mode indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * Stops onStart from calling bindService again while a bind is still pending. onStop resets it
     * together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    private boolean cacheBound = false;
    /**
     * Gates both the context menu entries and their handling in onContextItemSelected.
     * shareButtonEnabled controls the toolbar share action instead.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;

    /**
     * The visibility to apply on the next blink tick. The tick flips it each time, so the current
     * time alternates between visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed, so Runnables posted to it run on the UI thread
     * even when posted from a task callback.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate. It stays -1 when the window manager returns no
     * display.
     */
    private int rotation = -1;

    /** The task fetching the track info. */
    private Loadable currentInfoTask;
    /** The address whose track info could not be retrieved last time. */
    volatile String lastBadHtml;
    /** The audio item whose track info we are retrieving. */
    AudioItem gettingTrackItem;
    /** The dialog view for the track info. */
    private View trackInfoView;
    /** True while the track info is showing. */
    boolean showingTrackInfo;
    /** The track info to be shown in the dialog. */
    String trackInfoTitle;
    /**
     * showTrackInfoDialog empties artist, album and year, so onPrepareDialog hides those rows. The
     * shoutcast text holds the status and listener summary built for live streams.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** The scroll position of the track info dialog. */
    int trackInfoScrollY;

    /**
     * When connected, keeps the service, refreshes the seek bar, resumes blinking if playback is
     * paused, and reconciles the service's playlist with this activity's playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder service)
        {
            // The binder is a ServiceBinder, and its serviceReference yields the AudioService
            // instance itself. That instance is what every later direct call goes to.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A connection made while the service is paused restarts the blinking current time,
            // matching what the Paused broadcast does.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks gets this playlist, but with autoplay off, so
                // connecting never starts playback on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // The same playlist is already loaded in the service, so the service's
                    // instance is adopted. Index and state changes made by the service then show
                    // in this list, and the adapter is pointed at the same object.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A refresh requested before the service was ready plays the first track now, then
                // clears the request so it runs once.
                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // getShuffleMode and getRepeatMode read the saved preferences first, so the icons show
            // the user's choice, not the service's.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName)
        {
            // Only the flag is cleared. audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /** Called when the cache service is connected. */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder binder)
        {
            // Same binder pattern as the player: serviceReference yields the cache service.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;

            // Asks the cache service to load its saved entries from this file. Completion arrives
            // as the LOADED broadcast, which starts a CacheStateUpdateTask.
            cacheService.queueLoad("Audio239073_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className)
        {
            cacheBound = false;
            // The cache handle belongs to the connection and is dropped together with it.
            pendingCacheHandle = null;
        }
    };

    /** Timer used to blink the "time_current" view while paused. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Runs on each blink tick. The stop paths in the receiver set the view back to VISIBLE
            // explicitly, because a stop can land on an invisible phase.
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
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The task whose job it is to update the seek bar approximately once per second.
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Runs about once a second while the service plays, copying its position into the seek bar
        // and the current time text.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none to give, so the time text falls
                    // back to 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts itself only while playing, so the loop ends by itself on pause or
                    // stop. updateSeekBar posts it again when playback resumes.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The formatted text showing information about the current track.
     * @param trackItem the audio item object from the playlist
     * @return the string containing the now playing text
     */
    private String getNowPlayingText(AudioItem trackItem)
    {
        // Builds the now playing text from the item's fields. Title "Song", no artist, album "LP"
        // and year "1999" give "Song (LP, 1999)". With artist "A" added it gives "Song (A, LP,
        // 1999)".
        String text = "";
        if (trackItem != null && trackItem.title != null && trackItem.title.length() > 0)
        {
            String trackTitle = trackItem.title;
            String trackArtist = trackItem.artist;
            String trackAlbumName = trackItem.album;
            String trackYear = trackItem.year;
            boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
            boolean hasAlbum = trackAlbumName != null && trackAlbumName.length() > 0;
            boolean hasYear = trackYear != null && trackYear.length() > 0;

            text = trackTitle;

            // The parenthesised part appears only if at least one of artist, album or year is
            // non-empty. Separators are added only between fields that are present.
            if (hasArtist || hasAlbum || hasYear)
            {
                text += " (";
                if (hasArtist)
                {
                    text += trackArtist;
                    if (hasAlbum)
                    {
                        text += ", " + trackAlbumName;
                    }
                    if (hasYear)
                    {
                        text += ", " + trackYear;
                    }
                }
                else
                {
                    if (hasAlbum)
                    {
                        text += trackAlbumName;
                        if (hasYear)
                        {
                            text += ", " + trackYear;
                        }
                    }
                    else if (hasYear)
                    {
                        text += trackYear;
                    }
                }
                text += ")";
            }
            // Remote items get their uri appended after a space, so shared text includes the
            // address.
            if (trackItem.isRemote())
            {
                if (text.length() > 0)
                {
                    text += " ";
                }
                text += trackItem.uri;
            }
        }
        else
        {
            // Without a title the uri alone is used. With neither, an empty string goes into the
            // format.
            if (trackItem != null && trackItem.uri != null && trackItem.uri.length() > 0)
            {
                text = trackItem.uri;
            }
        }

        // Every result is wrapped in the listening_to format string, including the case where no
        // track text was found.
        return getString(R.string.listening_to, text);
    }

    /**
     * Save a track as ringtone, asking for permission to write to external storage first if needed.
     * @param requestCode the request code used to ask for permission
     * @param ringtoneType the playlist index of the track
     */
    private void saveRingtoneWithPermission(final int requestCode, final int ringtoneType)
    {
        // The request is stored first because the rationale dialog and onRequestPermissionsResult
        // both answer later and read these fields to know which track and type to set.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        // This branch is taken when WRITE_EXTERNAL_STORAGE is not yet granted. Granted permission
        // skips straight to setting the ringtone below.
        if (android.support.v4.content.a_2.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When Android reports that a rationale should be shown, the user first sees an
            // explanation. The system request is made only if they press the positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code, not the parameter, so the answer in
                                // onRequestPermissionsResult maps to the same ringtone type.
                                ActivityCompat.requestPermissions(Audio239073.this, new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining in the rationale dialog ends the request, so a later
                                // permission result cannot act on a stale index.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            }
            else
            {
                // The answer comes back in onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Permission is already held, so the code is mapped to its RingtoneManager type and
            // applied now. For example, SAVE_FILE_REQUEST_ALARM becomes TYPE_ALARM.
            switch (requestCode)
            {
                case SAVE_FILE_REQUEST_RINGTONE:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SAVE_FILE_REQUEST_NOTIFICATION:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SAVE_FILE_REQUEST_ALARM:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The request finished synchronously, so nothing stays pending.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Load the playlist if it needs to be refreshed.
     * @param maxAge the maximum age of the playlist in milliseconds
     */
    private void loadPlaylistIfStale(final long maxAge)
    {
        // Asks the playlist manager to load the saved playlist file if it is no older than maxAge.
        // The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
        // PlaylistManagerReceiver, and NOT_LOADED triggers a full expand.
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239073.PlaylistManager.action.LOAD",
                null, this, Audio239073_PlaylistManager.class);
        intent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239073_playlist.json");
        intent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Show the track info dialog.
     * @param trackItem the audio item object from the playlist
     * @param info the track info object
     */
    void showTrackInfoDialog(final AudioItem trackItem, final TrackInfo2 info)
    {
        // The fetch is over, so the task and item are released first. The progress dialog's cancel
        // listener then finds no task to cancel.
        currentInfoTask = null;
        gettingTrackItem = null;
        if (handler != null)
        {
            // Posted to the UI handler because this method is called from task result listeners
            // and from inside onPrepareDialog.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(FETCHING_DIALOG_ID) gets a fresh dialog.
                    Audio239073.this.removeDialog(FETCHING_DIALOG_ID);

                    // No info, or the empty info object: only the playlist title is shown, and the
                    // stream section is left empty, which hides it.
                    if (info == null || info == TrackInfo2.empty())
                    {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String lineEnd = System.getProperty("line.separator");
                        final String title = info.getSongTitle();
                        if (title.length() > 0)
                        {
                            // The stream's current song follows the title after a blank line.
                            // Title "Radio" and song "Tune" give "Radio", an empty line, then
                            // "Tune".
                            trackInfoTitle = trackItem.title + lineEnd + lineEnd + title;
                        }
                        else
                        {
                            trackInfoTitle = trackItem.title;
                        }
                        final int current = info.currentListeners;
                        final int max = info.maxListeners;
                        final int peak = info.peakListeners;
                        final int listeners = info.uniqueListeners;
                        final int bitrate = info.bitrate;
                        // A nonzero status is shown as online. The remaining lines list current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + lineEnd + getString(R.string.metadata_current_listeners, current, listeners)
                                + lineEnd + getString(R.string.metadata_peak_listeners, peak)
                                + lineEnd + getString(R.string.metadata_max_listeners, max)
                                + lineEnd + getString(R.string.metadata_bitrate, bitrate);
                    }
                    // These fields are not filled from the fetched info, so emptying them makes
                    // onPrepareDialog hide their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;

                    // onPrepareDialog fills the dialog only while this flag is set. The dialog's
                    // button and cancel listeners clear it.
                    showingTrackInfo = true;
                    Audio239073.this.showDialog(TRACK_INFO_DIALOG_ID);
                    Audio239073.this.isNewTrackInfoHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Set the shuffle mode and show the shuffle mode icon.
     * @param mode The shuffle mode to set.
     * @param announceMessage The text to show in a transient dialog box. If null or empty then no
     *                        message will be shown.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String announceMessage)
    {
        // The local playlist always takes the new mode, and is reshuffled each time SHUFFLE is
        // set.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            boolean samePlaylists;
            if (playlist != null)
            {
                // When the service holds the same playlist object, or one already in the same
                // order, it is not shuffled a second time, so both lists keep one order.
                samePlaylists = servicePlaylist.hasSameOrder(playlist);
            }
            else
            {
                samePlaylists = false;
            }
            if (mode == Playlist.ShuffleMode.SHUFFLE && !samePlaylists)
            {
                servicePlaylist.shuffle();
            }
        }
        // The icon reflects the requested mode even when there is no playlist yet.
        updateShuffleIcon(mode);

        // The mode is stored by enum name, and getShuffleMode reads it back with valueOf. That
        // makes this preference the source of truth for later reads.
        SharedPreferences savedValues
                = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
        if (savedValues != null)
        {
            SharedPreferences.Editor editor = savedValues.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu calls pass null and get no toast; the shuffle button passes a message.
        if (announceMessage != null && announceMessage.length() > 0)
        {
            showToast(announceMessage);
        }
    }

    /**
     * Set the shuffle icon to match the current shuffle mode.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            // SHUFFLE is highlighted in primaryColor and keeps its current drawable. Every other
            // mode resets the drawable and uses the dimmer accentColor.
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the repeat icon to match the current repeat mode.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            // ONE_TRACK switches to the repeat-one drawable. OFF and the default are drawn in
            // accentColor, and the active modes in primaryColor.
            switch (mode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // The last filter set, primaryColor with SRC_IN, is the one in effect for
                    // ALL_TRACKS.
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the repeat mode and show it in the repeat mode icon.
     * @param mode The repeat mode to set.
     * @param announceMessage The text to show in a transient dialog box. If null or empty then no
     *                        message will be shown.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String announceMessage)
    {
        // Unlike shuffle, the repeat mode is handed to the service through its own setter, then
        // copied onto the local playlist.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences savedValues
                = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
        if (savedValues != null)
        {
            SharedPreferences.Editor editor = savedValues.edit();
            if (editor != null)
            {
                // Stored by enum name under REPEAT_MODE, and read back with valueOf in
                // getRepeatMode.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (announceMessage != null && announceMessage.length() > 0)
        {
            showToast(announceMessage);
        }
    }

    /**
     * Show the confirm dialog.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.c.a(this)
                .b(message).a(listener)
                .b(listener)
                .a(cancelListener)
                .b().show();
    }

    /**
     * Set the play and pause button visibility to the correct values based on playing state.
     */
    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        // The pause button is shown only when the service is playing and also holds this
        // activity's playlist. Play and pause are always shown opposite each other.
        final boolean playing = isPlaying && isPlaylistPlaying();
        // The button fields are looked up lazily, because the controls come from a ViewStub
        // inflated in onCreate.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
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
     * Check if the given address differs from the last one whose track info could not be retrieved.
     * @param html the address to compare to the previous bad one.
     * @return true if this is a new address.
     */
    private boolean isNewTrackInfoHtml(final String html)
    {
        // Returns false for null. While lastBadHtml is null, any non-null address counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Show a text popup message on the screen.
     * @param message the message to show on the screen
     */
    private void showToast(final String message)
    {
        if (message != null && message.length() > 0)
        {
            // The Toast is created once with empty text. Each call then swaps in its message and
            // shows it again.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Request permission to write settings.
     * @param requestCode the request code to use to check the result later
     * @param ringtoneType the playlist index of the track to be set after the user grants the permission
     */
    private void requestSettingsPermission(final int requestCode, final int ringtoneType)
    {
        // Stored for onActivityResult, which resumes the save once the settings screen returns
        // with permission granted.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(final DialogInterface dialog, final int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the system screen for this package's write-settings permission.
                        // The result arrives in onActivityResult as WRITE_SETTINGS_REQUEST.
                        intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining ends the pending request, so onActivityResult finds nothing to
                        // resume.
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(final DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Apply the theme colors to widgets on the screen.
     * @param color the color for the controls, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(final int color)
    {
        // -1 means the color comes from the text color of the toolbar theme. If that theme
        // attribute does not resolve (0), primaryColor keeps its previous value.
        if (color == -1)
        {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            primaryColor = color;
        }

        // The accent starts as the primary color and is replaced by the toolbar theme's secondary
        // text color, derived from the primary color, when the theme resolves.
        accentColor = primaryColor;
        final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }
        // Playback buttons and time labels get primaryColor. The shuffle and repeat indicators get
        // accentColor until updateShuffleIcon and updateRepeatIcon recolor them by mode.
        ImageView iconView = (ImageView)findViewById(R.id.play);
        if (iconView != null)
        {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.pause);
        if (iconView != null)
        {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        iconView = (ImageView)findViewById(R.id.prev);
        if (iconView != null)
        {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.next);
        if (iconView != null)
        {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iconView != null)
        {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.indicator_repeat);
        if (iconView != null)
        {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Set the indicated ringtone to one of the playlist's tracks.
     *
     * @param index the index of the selected track in the playlist
     * @param ringtoneType the type of ringtone to be set
     */
    private void setRingtone(final int index, final int ringtoneType)
    {
        // The track is copied to external storage, so nothing is attempted unless the storage
        // state is "mounted".
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem selectedItem = null;
                // An out-of-range index leaves selectedItem null, which leads to the
                // could-not-get-item toast.
                if (playlist.isValidIndex(index))
                {
                    selectedItem = playlist.getItem(index);
                }
                if (selectedItem != null)
                {
                    // Live streams have no file to copy, so they are refused with a message naming
                    // the ringtone type.
                    if (selectedItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Without a phone radio only the ringtone type is refused. Notification and
                    // alarm sounds are still set.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService receives the item, the playlist folder and the type. It
                    // reports back through the RINGTONE_SET or ERROR broadcasts registered in
                    // onStart.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // getRingtoneTypeName throws for values other than the three RingtoneManager types, so
            // only those may reach this method.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Utility method to set audio track total time text.
     * @param totalTime the time text
     */
    private void setTotalTimeText(final String totalTime)
    {
        // The view is looked up lazily and cached. If it is missing, the text is dropped.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Play the item in the indicated position in the list.
     */
    private void playTrack(final int position)
    {
        // Plays the track at the given list position by asking the service to start, binding first
        // when needed.
        int trackIndex = position;
        if (playlist != null)
        {
            // The playlist's current index is moved before playback, so the list highlights the
            // chosen track and a later play button press resumes it.
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView is assumed to be set, as onCreate does. Without an adapter no item is found
        // and nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackItem;
        if (adapter != null)
        {
            trackItem = adapter.getItem(trackIndex);
        }
        else
        {
            trackItem = null;
        }

        if (trackItem != null && audioService != null)
        {
            // The service gets this playlist with autoplay off, and the explicit play intent with
            // TRACK_INDEX picks the track.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar set the title from the
            // service's now playing text.
            trackTitleView = null;

            // The same play intent is used for binding. onServiceConnected then calls
            // updateSeekBar once the service is available.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of activities this one may navigate back to, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegated to the shared static helper with the "material" style.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        // The main layout holds the recycler, the ad area and the music_controls ViewStub.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        // The toolbar is always shown; the base class uses this to set it up.
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Builds the controls, list and playlist, then restores the track info and menu state from
        // savedInstanceState when the activity is recreated.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio239073_activity_title);

        // The controls come from a ViewStub. With NO_ID the inflated view keeps the id from its
        // own layout, and the stub is hidden if nothing inflates.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // Every transport and mode button routes to onClick in this activity. A missing button is
        // just skipped.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in several later methods, so the
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
        {
            defaultColor = ThemeColors.getDefault(this);
        }

        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote; the keys must match there exactly.
        // gettingTrackInfo becomes true when a fetch was in flight or the info dialog was open.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = gettingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast= savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The old title is shown again right away, before any service broadcast arrives.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // The playlist is set up here only when the manager is neither loading nor expanding.
        // Otherwise the manager's broadcasts deliver it.
        if (!Audio239073_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio239073_track_types, R.array.Audio239073_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A load is forced with max age 0 when track info was showing or being fetched.
                // Otherwise a saved playlist up to one day old is used: 24*60*60*1000 = 86,400,000
                // ms.
                loadPlaylistIfStale(showingTrackInfo || gettingTrackInfo ? 0 : 24*60*60*1000);
            }
            else
            {
                /* Handle a fixed playlist. */
                Playlist.PlaylistExpander builder
                        = new Playlist.PlaylistExpander(this);
                // A fixed playlist is built here directly from the resource arrays, with no
                // manager round trip. The id matches the one used by expandPlaylist.
                builder.id = "Audio239073/playlist_719654_605300_239073";
                builder = builder.withResources(this, R.array.Audio239073_track_files,
                        R.array.Audio239073_track_titles, R.array.Audio239073_track_descriptions,
                        R.array.Audio239073_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The saved user modes override whatever modes the builder would otherwise use.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else /* The playlist manager has already been set up */
        {
            // On a fresh start the expandable flag is recomputed. After recreation the saved flags
            // are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio239073_track_types, R.array.Audio239073_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already under way shows the refresh animation. If the menu is not built
            // yet, the animation is deferred.
            if (Audio239073_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        /* Let the volume keys control the music volume. */
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the contentAdLayout container.
        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();

        if (d != null)
        {
            rotation = d.getRotation();
        }
        // -1 takes the control colors from the toolbar theme. onToolbarSwatchReady may apply other
        // colors later.
        applyThemeColors(-1);
    }

    /**
     * Build the context menu for a track in the list.
     * @param menu the context menu to fill
     * @param index the playlist index of the track
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int index)
    {
        // Called by the adapter with a playlist index. That index becomes each item's id, so
        // onContextItemSelected knows which track was chosen.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null)
            {
                menu.setHeaderTitle(trackItem.title);
                // Track info is offered only when the index resolves to an item, and then the menu
                // header shows its title.
                menu.add(GET_TRACK_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setRingtone.
            if (ringtoneMenuEnabled && hasPhoneService())
            {
                menu.add(RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(NOTIFICATION_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(ALARM_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handle onCreateDialog events.
     * @param id the id of the dialog to be created
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset.
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this)
                        .a().a(trackInfoView)
                        .a(new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which)
                            {
                                // Any button closes the info, so onPrepareDialog stops filling it
                                // and the saved state no longer reopens it.
                                showingTrackInfo = false;
                            }
                        }).a(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(final DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).b();
                break;

            case FETCHING_DIALOG_ID:
                // An indeterminate progress dialog stays up while the info task runs.
                // showTrackInfoDialog removes it when the fetch ends.
                ProgressDialog ddialog = new ProgressDialog(this);
                dialog = ddialog;
                ddialog.setMessage(getString(R.string.getting_track_info));
                ddialog.setIndeterminate(true);
                ddialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        // Cancelling with a task running stops the task and drops the dialog. When
                        // currentInfoTask is already null the cancel does nothing further.
                        if (currentInfoTask != null)
                        {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            gettingTrackItem = null;
                            Audio239073.this.removeDialog(FETCHING_DIALOG_ID);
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
     * Handle onPrepareDialog events.
     * @param id the id of the dialog to be shown
     * @param dialog the dialog to be shown
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        // Runs on every showDialog. TRACK_INFO fills the view from the trackInfo fields, and
        // FETCHING starts the fetch for gettingTrackItem.
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID)
        {
            // Skipped when the dialog is not meant to be showing, or when the view was not created
            // in this activity instance.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        text.setText(trackInfoTitle);
                    }
                    else
                    {
                        // An empty title shows the track_has_no_title string instead of a blank.
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each section, here the artist one, has a heading, a divider line and a text. All
                // three are shown when the value is non-empty and set to GONE otherwise; the
                // album, year, stream and description sections repeat this.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out the
                        // description. It restores the offset saved in onSaveInstanceState.
                        // Without a description the scroll view is not moved.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == FETCHING_DIALOG_ID)
        {
            // The item chosen in the context menu or restored from saved state. A null item means
            // there is nothing to fetch.
            final AudioItem trackItem = gettingTrackItem;
            if (trackItem != null)
            {
                // Live streams are queried for stream metadata unless their address is the last
                // one that failed; a repeat of that address shows the empty info at once.
                if (trackItem.type.isLiveStream())
                {
                    if (isNewTrackInfoHtml(trackItem.uri))
                    {
                        gettingTrackItem = trackItem;
                        // Audio239073$16 is the result listener that receives the metadata for
                        // trackItem.
                        MetadataFetchTask.ResultListener resultListener = new Audio239073$16(this, trackItem);
                        MetadataFetchTask task = new MetadataFetchTask(resultListener);
                        currentInfoTask = task;
                        task.execute(new String[] {trackItem.uri});
                    }
                    else
                    {
                        showTrackInfoDialog(trackItem, TrackInfo2.empty());
                    }
                }
                else
                {
                    // Files are read for their tags. Assets and other uris use different tasks,
                    // both feeding the same listener.
                    gettingTrackItem = trackItem;
                    TrackInfoListener resultListener = new Audio239073$17(this, trackItem);
                    if (trackItem.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(resultListener);
                        currentInfoTask = task;
                        try
                        {
                            // Asset paths are relative to the playlist folder: folder "music" and
                            // uri "a.mp3" open "music/a.mp3". A null or empty folder leaves the
                            // uri as it is.
                            String trackFilename = trackItem.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                trackFilename = folder + "/" + trackFilename;
                            }
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(trackFilename)});
                        }
                        catch (IOException ex)
                        {
                            // When the asset cannot be opened, the fetch state is cleared and the
                            // empty info dialog is posted, so the progress dialog still closes.
                            ex.printStackTrace();
                            currentInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        showTrackInfoDialog(trackItem, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Any other uri is given to FileInfoTask as a plain string.
                        FileInfoTask task = new FileInfoTask(resultListener);
                        currentInfoTask = task;
                        task.execute(new String[] {trackItem.uri});
                    }
                }
            }
            else
            {
                // With no item to fetch, the progress dialog is removed on a later message, after
                // this prepare call has returned.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            Audio239073.this.removeDialog(FETCHING_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The activity title string doubles as the analytics screen title.
        return getString(R.string.Audio239073_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed type label reported to analytics.
        return "Audio";
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Back from the write-settings screen. If writing is now allowed, the stored save resumes,
        // and it may still ask for storage permission.
        if (requestCode == WRITE_SETTINGS_REQUEST)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                {
                    saveRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else
            {
                // Still not allowed, so the pending save is dropped.
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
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
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed when the activity comes back from being stopped.
        if (playlistExpandable)
        {
            AdManager.refresh();
            // EXPANDED status leads to expanding again; SAVED leads to a reload when the saved
            // copy is more than one day old.
            PlaylistStatus status = Audio239073_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistIfStale(24*60*60*1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[],
                                           final int[] grantResults)
    {
        // pendingRingtoneType holds the playlist index stored when the request began. A grant
        // applies the type that matches the request code.
        switch (requestCode)
        {
            case SAVE_FILE_REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SAVE_FILE_REQUEST_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SAVE_FILE_REQUEST_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Request codes that are not ours go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Every answer ends the pending request, granted or not.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change. onPause clears the
        // flag again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The item goes in only when a fetch is under way. onCreate then reads null and does not
        // count a fetch as pending.
        if (gettingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        // The key name must match the one onCreate reads back.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is refreshed only while the dialog is showing. Otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These flags let onCreate restore the refresh action and animation state without asking
        // the manager again.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is read on each start, because it decides whether the cache service is
        // bound below.
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind happens once per start. The flags stop a second bind while the first is still
        // pending.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START",
                    null, this, AudioService.class);
            // The PLAYER_TYPE extra is 0, the same value the play button sends.
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, so every start registers exactly one.
        if (audioReceiver == null)
        {
            // Playback state, now playing text, position, track change and error broadcasts from
            // the audio service.
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                this.registerReceiver(audioReceiver, filter);
            }
        }

        // Result broadcasts from SetRingtoneService.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                this.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Load, save, expand and error broadcasts from the playlist manager.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.talvalia.anna.All.fayrouz2018.Audio239073.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239073.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239073.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239073.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                this.registerReceiver(playlistReceiver, filter);
            }
        }

        // The podcast player keeps remote tracks in the download cache.
        if (playerType == PlayerType.PODCAST)
        {
            // Binding loads the cache through cacheConnection. Its broadcasts update the rows and
            // can start playback of a download.
            if (!cacheBound)
            {
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
            if (cacheReceiver == null)
            {
                IntentFilter filter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
                filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
                filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
                filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                cacheReceiver = new AudioCacheServiceReceiver();
                this.registerReceiver(cacheReceiver, filter);
            }
        }

        // The bar is refreshed even before the service connects. With no service it is simply
        // disabled.
        updateSeekBar();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = false;

        switch (id)
        {
            case R.id.share:
            {
                // Shares the now playing text. The service's text is preferred when it has a
                // track; for example, "Song" gives the listening_to text for "Song", followed by
                // the item uri when the item is remote.
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    // A remote item's uri is appended after a space, so the shared text includes
                    // the address.
                    if (item2 != null && item2.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a service track, the text is built from the local playlist's current
                    // item, if any.
                    AudioItem trackItem = playlist.getCurrentItem();
                    text = getNowPlayingText(trackItem);
                }
                // When no track text is available, the share falls back to the listening_to text
                // with the name of the default theme color.
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, ThemeColors.getName(this, defaultColor));
                }
                // A plain text ACTION_SEND, so the user chooses the target app.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            // The stop action is sent as a start command to the service class.
            case R.id.stop:
                if (audioService != null)
                {
                    startService(
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Saves the list position, then rebuilds the playlist from resources through the
            // manager.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // handled stays false for both shuffle items, so the base class also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items only apply, and only count as handled, when a playlist exists.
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

            // This item always shows the no_current_track message.
            case R.id.goto_current_track:
                String text = getString(R.string.no_current_track);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        // Items not handled here go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The top row and current track are saved whenever the activity leaves the foreground.
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * Handle the context menu selection.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // The menu item id carries the playlist index and the group id carries the action, as set
        // in onCreateContextMenu. An id of -1 means the item did not come from this list.
        final int index = item.getItemId();
        // Every case that reaches the end of the switch counts as handled. Unknown groups return
        // the base class result instead.
        boolean handled;
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                // Ringtone changes need write-settings permission first. Without it, the settings
                // screen is opened, and the storage step resumes from onActivityResult.
                case RINGTONE_GROUP:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveRingtoneWithPermission(SAVE_FILE_REQUEST_RINGTONE, index);
                        }
                        else
                        {
                            requestSettingsPermission(SAVE_FILE_REQUEST_RINGTONE, index);
                        }
                    }
                    break;

                case NOTIFICATION_GROUP:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveRingtoneWithPermission(SAVE_FILE_REQUEST_NOTIFICATION, index);
                        }
                        else
                        {
                            requestSettingsPermission(SAVE_FILE_REQUEST_NOTIFICATION, index);
                        }
                    }
                    break;

                case ALARM_GROUP:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveRingtoneWithPermission(SAVE_FILE_REQUEST_ALARM, index);
                        }
                        else
                        {
                            requestSettingsPermission(SAVE_FILE_REQUEST_ALARM, index);
                        }
                    }
                    break;

                // Shares the chosen row's now playing text. A missing playlist or item shows an
                // error toast instead.
                case SHARE_GROUP:
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            final AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null)
                            {
                                String text = getNowPlayingText(trackItem);
                                String title = text;
                                if (text.length() == 0)
                                {
                                    title = getString(R.string.listening_to,
                                            ThemeColors.getName(this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                // Storing the item and showing the progress dialog is enough, because
                // onPrepareDialog starts the matching fetch task.
                case GET_TRACK_INFO_GROUP:
                    if (playlist != null)
                    {
                        final AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                        {
                            trackItem.type.isLiveStream();
                            gettingTrackItem = trackItem;
                            showDialog(FETCHING_DIALOG_ID);
                        }
                    }
                    break;

                // Downloads and then plays a non-live downloadable track. The bound service is
                // called directly; otherwise a DOWNLOAD command with AUTOPLAY true is sent.
                case CACHE_PLAY_GROUP:
                    if (playlist != null)
                    {
                        final AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(trackItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same download without playing afterwards; the intent sends AUTOPLAY false.
                case CACHE_BACKGROUND_GROUP:
                    if (playlist != null)
                    {
                        final AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(trackItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case CACHE_STOP_GROUP:
                    if (playlist != null && cacheService != null)
                    {
                        final AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                        {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                // Play now and play both start the chosen track through playTrack.
                case PLAY_NOW_GROUP:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case PLAY_GROUP:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause acts only when the service holds this playlist and the chosen row is its
                // current track.
                case PAUSE_GROUP:
                    if (audioService != null && playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist)
                                && (playlist.isCurrentIndex(index)))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(
                                    new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case STOP_GROUP:
                    if (audioService != null && playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist)
                                && (playlist.isCurrentIndex(index)))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(
                                    new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                // Rewinds a track's saved position. For the current track the service also seeks
                // to 0. For any other track only the cache's stored position for its uri is set to
                // 0, and only when the cache is bound; either change redraws the rows.
                case RESET_GROUP:
                    if (audioService != null && playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean wasPlaying = false;
                        if (playlist.isSameAs(servicePlaylist)
                                && (playlist.isCurrentIndex(index)))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.putInt(playlist.getUri(index), 0);
                            }
                            wasPlaying = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.putInt(playlist.getUri(index), 0);
                                wasPlaying = true;
                            }
                        }
                        if (wasPlaying)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Removes the downloaded file through the bound service, or with a DELETE command
                // when it is not bound.
                case CACHE_REMOVE_GROUP:
                    if (playlist != null)
                    {
                        final AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteFile(trackItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the base class, and its result is returned directly.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always shown in the toolbar with the share icon. When the share button
        // is disabled it is removed instead.
        if (shareButtonEnabled)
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
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists. An animation requested before the
        // menu existed starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base class overload with false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null)
            {
                int itemId;
                // Checks the submenu entry matching the saved mode. Any mode other than SEQUENTIAL
                // checks the shuffle-on entry.
                switch (getShuffleMode())
                {
                    case SEQUENTIAL:
                        itemId = R.id.shuffle_mode_off;
                        break;

                    default:
                        itemId = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem shuffleMode = submenu.findItem(itemId);
                if (shuffleMode != null)
                {
                    shuffleMode.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null)
            {
                int itemId;
                // Unknown repeat modes check the off entry, the same as OFF.
                switch (getRepeatMode())
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatMode = submenu.findItem(itemId);
                if (repeatMode != null)
                {
                    repeatMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        // Stops any running info task and the blink timer, and drops the service reference. The
        // binding itself was already released in onStop.
        super.onDestroy();
        if (currentInfoTask != null)
        {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        gettingTrackItem = null;
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        audioService = null;
    }

    /**
     * Get the selected item and launch the player.
     * @param selectedPosition the list position of the selected item
     */
    @Override
    public final void onItemClick(final int selectedPosition)
    {
        // Negative positions, such as -1, are ignored. Each valid click starts that track.
        if (selectedPosition >= 0)
        {
            playTrack(selectedPosition);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Call this when there is a click event on this context.
     * @param view the view that was clicked
     */
    @Override
    public void onClick(final View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            // Play hands the service this playlist and resumes at its current index, or index 0
            // without a playlist.
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    final int index;
                    if (playlist != null)
                    {
                        index = playlist.getCurrentIndex();
                    }
                    else
                    {
                        index = 0;
                    }
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", index);
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev)
            {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise they only move the local selection and redraw the list.
                if (isPlaylistPlaying())
                {
                    startService(
                            new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    startService(
                            new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE, announcing the new mode in a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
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
            else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
                switch (mode)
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

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio239073_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        // The cache task is cancelled, so its result cannot touch the list after the activity
        // stops.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags are reset, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Every receiver is unregistered and nulled, matching the single registration in onStart.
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
        // Cached views are dropped. The next lookups run findViewById again, and progressUpdater
        // stops for lack of a seek bar.
        trackTitleView = null;
        seekBar = null;
        // Any refresh animation is stopped, and the pending request flag is cleared.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor)
    {
        // A background of -1 means no color was extracted, so the controls keep their current
        // background.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // The text color goes to applyThemeColors. A value of -1 there falls back to the toolbar
        // theme.
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Handle the receiver for set ringtone results.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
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
     * Handle the receiver for the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            // A saved playlist was loaded. It replaces the local one, keeps the user's saved
            // modes, is synced into the service and is saved again.
            if ("com.talvalia.anna.All.fayrouz2018.Audio239073.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean isPlaylistSame = true;
                // isPlaylistSame is false when there is no service, or when the service holds a
                // different playlist. It stays true when the service has no playlist at all.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    isPlaylistSame = false;
                }

                // The modes are read from preferences before the replacement, so the user's choice
                // overrides the modes stored with the loaded playlist.
                Playlist.RepeatMode overrideRepeatMode
                        = getRepeatMode();
                Playlist.ShuffleMode overrideShuffleMode
                        = getShuffleMode();

                // The manager passes the playlist through a static accessor, not through the
                // intent.
                Playlist pendingPlaylist = Audio239073_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null)
                {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = overrideRepeatMode;
                    playlist.shuffleMode = overrideShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();
                    // A true value implies audioService is non-null, because isPlaylistSame is
                    // false when there is no service.
                    if (isPlaylistSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused playback of this playlist resumes the blinking current time.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio239073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // Nothing saved could be loaded, so the playlist is built from resources.
                expandPlaylist();
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio239073.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same replacement as for LOADED, but without saving here. The expand request
                // already asked the manager to save after expanding.
                boolean isPlaylistSame = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    isPlaylistSame = false;
                }

                Playlist.RepeatMode overrideRepeatMode
                        = getRepeatMode();
                Playlist.ShuffleMode overrideShuffleMode
                        = getShuffleMode();

                Playlist pendingPlaylist = Audio239073_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null)
                {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = overrideRepeatMode;
                    playlist.shuffleMode = overrideShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaylistSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops whether or not a playlist arrived.
                stopRefreshAnimation();
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio239073.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio239073.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name is turned back into a PlaylistStatus, and only an expansion
                // error changes the screen. valueOf throws on a name that is not in the enum.
                String statusString = intent.getStringExtra(
                        "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    /**
     * Handle the receiver for cache service events.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action))
            {
                // The loaded entries are brought in line with the files and the player.
                cacheTask = new CacheStateUpdateTask();
                // The activity must be set before execute, because doInBackground reads all its
                // state through this field.
                cacheTask.activity = Audio239073.this;
                cacheTask.execute();
            }
            else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action))
            {
                // A null or empty error message shows nothing, because showToast ignores it.
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            }
            else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null)
            {
                // Downloaded to be played: it plays from the cache.
                playTrack(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }

            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            // After any cache broadcast the adapter is given the current cache service, so every
            // row shows its entry's state.
            if (adapter != null)
            {
                adapter.setCache(cacheService);
            }
        }
    }

    /**
     * Handle the receiver for state-related events from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist.
            if (isPlaylistPlaying())
            {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    final AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateString);
                    switch (state)
                    {
                        // Preparing shows the service's title and the pause button, stops
                        // blinking, and resets the bar and time to zero.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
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
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            // The bar is looked up again because onStop may have cleared the
                            // field.
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A stopped player blanks the title, unless it already shows the
                            // no_track text.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;

                        // updateSeekBar also restarts progressUpdater, because playback resumed.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows the play button and makes the current time blink.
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

                    // Any state change redraws the rows, so each row's playing mark follows the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The position is in the same units as the seek bar maximum set from
                    // getDuration. A missing extra reads as 0.
                    if (seekBar != null)
                    {
                        final int position = intent.getIntExtra(
                                "com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText =
                            intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text while stopped is replaced
                    // with "" unless no_track is already showing, so a stopped player shows no
                    // title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action))
                {
                    // Service errors replace the track title.
                    String errorMessage = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Update the cache status for each audio item based on the playlist and the playback status.
     */
    final class CacheStateUpdateTask extends AsyncTask
    {
        /** The calling activity from which to get the cache items. */
        Audio239073 activity;

        /**
         * Runs on a background thread. It aligns each playlist item's cache entry with its file on
         * disk and with the service's playback, and reports whether any row needs redrawing.
         */
        @Override
        protected final Object doInBackground(final Object[] params)
        {
            boolean needRefresh = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cacheEnabled =
                        CacheSettings.isCacheEnabled();
                boolean autoDownload =
                        CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // The current item counts only when the service is playing this same playlist;
                    // otherwise items are compared against AudioItem.empty().
                    boolean samePlaylists = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem;
                    if (samePlaylists)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }
                    final int playlistSize = activity.playlist.size();
                    // The loop checks cancellation before every item, so onStop can end it early.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A downloaded entry whose file, at the path stored under its url,
                                // no longer exists, or any entry while the cache is disabled, gets
                                // its downloaded flag set to false.
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists;
                                    if (cacheEnabled && activity.cacheService != null
                                            && url != null && url.length() > 0)
                                    {
                                        fileExists = new File(activity.cacheService.getString(url)).exists();
                                    }
                                    else
                                    {
                                        fileExists = false;
                                    }
                                    if (!fileExists)
                                    {
                                        activity.cacheService.putBoolean(url, false);
                                        needRefresh = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued entries for downloadable non-live
                                // items are started in the background.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                {
                                    // An entry still marked playing or streaming for a track the
                                    // service is not playing is reset to STOPPED.
                                    if (!samePlaylists || !isCurrentItem)
                                    {
                                        activity.cacheService.putEntry(url, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }

                            // The current track's entry takes the service state: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (samePlaylists && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.putEntry(url,
                                                CacheItem.CacheState.STREAMING);
                                        needRefresh = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.putEntry(url,
                                                CacheItem.CacheState.PLAYING);
                                        needRefresh = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.putEntry(url, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file check is done; no playback state is written.
                    final int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.cacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists;
                                    if (cacheEnabled && activity.cacheService != null
                                            && url != null && url.length() > 0)
                                    {
                                        fileExists = new File(activity.cacheService.getString(url)).exists();
                                    }
                                    else
                                    {
                                        fileExists = false;
                                    }
                                    if (!fileExists)
                                    {
                                        activity.cacheService.putBoolean(url, false);
                                        needRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed for the untyped AsyncTask.
            return new Boolean(needRefresh);
        }

        @Override
        protected final void onPostExecute(final Object obj)
        {
            // Runs on the UI thread. The list is redrawn only when something changed and the task
            // was not cancelled.
            final Boolean needRefresh = (Boolean)obj;
            if (!isCancelled() && needRefresh)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Hand the given playlist to the audio service, keeping the service's current track selected.
     * @param newPlaylist the playlist to hand to the service
     */
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // Hands newPlaylist to the service, first moving its current index to the track the
        // service is playing, so playback does not jump when the list object is replaced.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist))
                {
                    // When the service holds a different playlist, nothing is handed over, and the
                    // service keeps what it is playing.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is reused when it still points at its current item.
                    // Otherwise the item is searched in newPlaylist, first as an item and then by
                    // uri.
                    int oldPosition = servicePlaylist.getCurrentIndex();
                    if (oldPosition == -1
                            || !AudioItem.areSame(
                                    servicePlaylist.getItem(oldPosition), audioService.getCurrentItem()))
                    {
                        final AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null)
                        {
                            oldPosition = newPlaylist.indexOf(trackItem);
                            if (oldPosition == -1)
                            {
                                oldPosition = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        }
                        else
                        {
                            oldPosition = -1;
                        }
                    }
                    // Only a valid index is applied. A track missing from the new list leaves its
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(oldPosition))
                    {
                        newPlaylist.setCurrentIndex(oldPosition);
                    }
                }
                // The new playlist inherits the service's playback state, so rows show the right
                // playing mark.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startIndex is reset to 0, as in every other place that hands a playlist to the
            // service.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Show the playlist in the list, creating the adapter if needed.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            // The first call creates the adapter, with this activity as both click and context
            // menu listener. Later calls only swap the playlist.
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter
                        = new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio239073);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            // The rows show the cache entries' states, also when the cache was loaded first.
            ((PlaylistAdapter)recyclerView.getAdapter()).setCache(cacheService);
            // Scrolls back to the top row stored by savePlaylistState under "listIndex", or row 0
            // when nothing is saved.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh plays track 0 when the service is stopped, or when it is paused on
            // another playlist. With && binding before ||, a paused service on this playlist is
            // left alone.
            if (refreshPending && playlist != null && audioService != null)
            {
                boolean samePlaylists = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylists)
                {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Hand the playlist to the playlist manager and ask it to save it.
     */
    private void savePlaylist()
    {
        // The manager reads the playlist from its static slot, so setCurrentPlaylist must run
        // before startService.
        Intent intent = new Intent(
                "com.talvalia.anna.All.fayrouz2018.Audio239073.PlaylistManager.action.SAVE", null, this,
                Audio239073_PlaylistManager.class);
        intent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239073_playlist.json");
        Audio239073_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Place a new playlist into the playlist manager and instruct it to expand and save it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.talvalia.anna.All.fayrouz2018.Audio239073.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio239073_PlaylistManager.class);

        // The manager receives a bare playlist with the id and modes, and the resource ids of the
        // track arrays travel as extras for it to expand.
        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.id = "Audio239073/playlist_719654_605300_239073";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio239073_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio239073_track_files);
        intent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio239073_track_titles);
        intent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio239073_track_descriptions);
        intent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio239073_track_types);
        intent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME",
                "Audio239073_playlist.json");
        intent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        // The animation runs until PLAYLIST_EXPANDED or an expansion error stops it.
        startRefreshAnimation();
    }

    /**
     * Save the playlist top row and the current track.
     */
    private void savePlaylistState()
    {
        int topIndex = 0;
        if (layoutManager != null)
        {
            // -1, meaning no row is fully visible, is stored as row 0. Nothing is saved when there
            // is no layout manager.
            topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1)
            {
                topIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", topIndex);
                    if (playlist != null)
                    {
                        // The playback state name and current index are saved with the row, but
                        // only when a playlist exists.
                        editor.putString(
                                "playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Start the refresh progress animation.
     */
    private void startRefreshAnimation()
    {
        // With the refresh item present the animation starts now. Otherwise the request is
        // remembered, and onCreateOptionsMenu starts it.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stop the refresh progress animation.
     */
    void stopRefreshAnimation()
    {
        // The flag is cleared even without a menu item, so a deferred start is also dropped.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Utility method to determine if the audio service is playing this activity's playlist.
     * @return True if the service's playlist is this playlist.
     */
    private boolean isPlaylistPlaying()
    {
        // False without a service or playlist. Otherwise true only when the service's playlist is
        // the same as this one.
        boolean playlistPlaying = audioService != null
                && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return playlistPlaying;
    }

    /**
     * Utility method to determine if the device has a phone radio.
     * @return true if the device has a phone radio or the type cannot be determined
     */
    private boolean hasPhoneService()
    {
        TelephonyManager mTM = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone radio. Only PHONE_TYPE_NONE counts
        // as none.
        boolean hasService = mTM == null || mTM.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasService;
    }

    /**
     * Check if the app may write system settings, which is needed for changing ringtones.
     * Before Marshmallow no permission is needed.
     * @return true if it is not necessary to request permission to write settings
     */
    private boolean canWriteSettings()
    {
        boolean okToChange = true;
        // Below API 23 no runtime check exists, so writing is assumed to be allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            okToChange = Settings.System.canWrite(this);
        }
        return okToChange;
    }

    /**
     * Generate the event name for analytics.
     * @return the event name
     */
    private static String getAnalyticsEventName()
    {
        final String className = "Audio";
        final String eventSuffix = "_event";
        // Lowercases the class label and adds the suffix: "Audio" gives "audio_event".
        String eventLabel = className.toLowerCase() + eventSuffix;
        return eventLabel;
    }

    /**
     * Get a string describing the given ringtone type.
     * @param ringtoneType one of the RingtoneManager.TYPE_* constants
     * @return the string describing the type of ringtone
     * @throws IllegalArgumentException if the ringtone type is not valid
     */
    private String getRingtoneTypeName(final int ringtoneType)
    {
        String ringtoneTypeName;
        // Maps each RingtoneManager type to its display string, for use in error messages.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Set the track title text.
     * @param text the title text string.
     */
    private void setTrackTitle(final String text)
    {
        // The text is stored first, so it survives in the saved state even when the view is
        // missing.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Update the seek bar.
     */
    private void updateSeekBar()
    {
        // Enables the bar and loads duration, position and title only while the service plays this
        // activity's playlist. It is called after binding, on play and on every Playing broadcast.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The bar is disabled, so the user cannot seek, when the service is missing or plays
            // another playlist.
            if (audioService == null || !isPlaylistPlaying())
            {
                seekBar.setEnabled(false);
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the view is not cached.
                    // playTrack and onStop clear the cache to force this.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progress loop while playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only user drags seek, and only when the
                // service plays this playlist; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress,
                                                        final boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                // Play and pause visibility follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Utility method to set audio track current time text.
     * @param currentTime the time text
     */
    private void setCurrentTimeText(final String currentTime)
    {
        // Looked up lazily and cached. The blink timer also needs this field to be non-null.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Retrieve the saved playlist shuffle mode.
     * @return The shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // The saved name, defaulting to SEQUENTIAL, is what is normally returned. The playlist,
        // service and SEQUENTIAL fallbacks apply only when no preferences object is returned.
        Playlist.ShuffleMode savedMode = null;

        SharedPreferences savedValues
                = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
        if (savedValues != null)
        {
            savedMode = Playlist.ShuffleMode.valueOf(savedValues.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (savedMode == null)
        {
            if (playlist != null)
            {
                savedMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                savedMode = audioService.getShuffleMode();
            }
            else
            {
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return savedMode;
    }

    /**
     * Retrieve the saved playlist repeat mode.
     * @return The repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Same lookup as getShuffleMode, with REPEAT_MODE defaulting to OFF.
        Playlist.RepeatMode savedMode = null;

        SharedPreferences savedValues
                = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
        if (savedValues != null)
        {
            savedMode = Playlist.RepeatMode.valueOf(savedValues.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (savedMode == null)
        {
            if (playlist != null)
            {
                savedMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                savedMode = audioService.getRepeatMode();
            }
            else
            {
                savedMode = Playlist.RepeatMode.OFF;
            }
        }

        return savedMode;
    }

    /**
     * A new track info starts at the top of the dialog, which onPrepareDialog scrolls to.
     */
    void refreshTrackInfoView()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The fetch is over: the task and the item it was fetching for are let go.
     */
    void dismissTrackInfoLoading()
    {
        // With currentInfoTask null, the progress dialog's cancel listener no longer has a task to
        // cancel.
        currentInfoTask = null;
        gettingTrackItem = null;
    }
}
