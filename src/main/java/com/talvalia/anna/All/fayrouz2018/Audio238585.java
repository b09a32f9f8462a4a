/*
 * Plays a fixed set of audio tracks through a bound AudioService and shows them as a list with
 * transport buttons, a seek bar, shuffle and repeat indicators, a share action and per-row context
 * menus. The playlist is built straight from resource arrays. When the playlist is expandable, it
 * is instead loaded, expanded and saved by Audio238585_PlaylistManager, which hands the result
 * back through a static field plus a broadcast. The playlist field is shared between the activity
 * and the service. The activity's copy and the service's copy are reconciled in
 * onServiceConnected, syncServicePlaylist and the playlist receiver, and each change of mode or
 * track is pushed to both. onStart binds the services and registers the receivers, and onStop
 * saves, unbinds and unregisters them in the reverse direction. With the podcast player type, an
 * AudioCacheService is also bound, and its entries are reconciled with the playlist by
 * CacheSyncTask off the UI thread.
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
 * Acts as its own click listener for the control buttons and as the row click and row context-menu
 * listener for PlaylistAdapter. The adapter receives `this` three times in setupPlaylistView for
 * those roles.
 */
public class Audio238585 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * The list view is looked up in onCreate without a null check, so the layout must contain
     * R.id.recycler. Many methods later fetch its adapter and cast it to PlaylistAdapter.
     */
    protected RecyclerView trackRecycler;
    protected LinearLayoutManager trackLayoutManager;

    /**
     * Holds the pending ringtone type (1 ringtone, 2 notification, 3 alarm) and the row position
     * while a permission dialog or the system settings screen is open. The value -1 means nothing
     * is pending. Every path that ends the request, whether it is granted, refused or cancelled,
     * resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private static boolean autoShowTitle = true;

    /**
     * The list that the rows show and that play and skip act on. It is null until onCreate builds
     * it from resources or a PlaylistManager broadcast delivers it, so nearly every method checks
     * it first. It can also be replaced by the service's own instance when the two describe the
     * same tracks.
     */
    private Playlist playlist;
    /**
     * Set only in playerConnection.onServiceConnected and cleared in onDestroy. It stays null
     * until the first bind completes, so every caller guards it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Runs when the bind started in onStart or playTrackAt completes. It then reconciles the
     * activity's playlist with whatever the service is already holding.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // running AudioService. Any other binder type fails on this cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // The seek bar is refreshed as soon as the service is reachable, because before this
            // point updateSeekBar finds no service and disables the bar.
            updateSeekBar();
            isProgressTracked();

            // A service that was already paused when the activity bound makes the elapsed-time
            // text blink at once, the same as a later Paused broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // There are three outcomes. If the service holds a non-empty list that isSameAs
                // ours, the activity adopts the service's instance so both share one current index
                // and state. If the service holds a non-empty but different list, nothing is
                // changed. If the service holds no list, or an empty one, it is given ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // After this assignment, the activity and the service point at the same
                        // Playlist object, so later index and mode changes made on either side are
                        // seen by the other.
                        playlist = servicePlaylist;
                        // Every place that hands a playlist to the service also writes startIndex
                        // 0 and setAutoPlay(false), the same pair of settings.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        isCacheTracked();

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackRecycler.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                else
                {
                    // The service had nothing to play, so it takes the activity's list. The
                    // settings below match those written by the other handover points.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                isCacheTracked();

                // pendingRefresh asks for playback of the first track once both the playlist and
                // the service exist. Clearing it after use keeps a later reconnect from starting
                // the track again.
                if (pendingRefresh)
                {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // The indicators are redrawn here because getShuffleMode and getRepeatMode can fall
            // back to the service's modes, which are only reachable now.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. The audioService reference is kept until onDestroy, and
            // the next onStart binds again because serviceBound is false.
            serviceBound = false;
        }
    };

    /**
     * Bound only for the podcast player type in onStart. It keeps the adapter rows and
     * CacheSyncTask supplied with the download cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Asks the cache service to read its stored entries. AudioCacheServiceReceiver starts
            // CacheSyncTask when the LOADED broadcast for that load arrives.
            audioCacheService.queueLoad("Audio238585_cache.dat");
            isCacheTracked();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            playlistLoadTask = null;
            isCacheTracked();
        }
    };

    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Cleared in onCreate. When set, it makes onServiceConnected or setupPlaylistView start the
     * first track, and each of them clears it after acting.
     */
    private boolean pendingRefresh;
    /**
     * The refresh item found in onCreateOptionsMenu. It is null when the menu has not been created
     * yet or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that arrived before the menu item existed.
     * onCreateOptionsMenu replays it, and it is kept across recreation in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists, and it is kept across recreation in the saved state.
     */
    private boolean needRefreshAction;

    /**
     * Shared by all instances because it is static. It is used only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper sharedState = new AndromoActivity.NavigationHelper();
    /**
     * Set while the system retains state across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * The value -1 marks the color as not yet read. onCreate fills it from ThemeColors once, and
     * the share actions use it as the argument for their fallback text.
     */
    int defaultToolbarColor = -1;

    /**
     * These flags gate both the entries added in onCreateContextMenu and their handling in
     * onContextItemSelected. Turning one off hides the entry and also ignores a selection that
     * carries its group.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareItemEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The playlist is prepared in one of three ways. If the manager is already busy, the activity
     * waits for its broadcast. If the playlist is expandable, it asks the manager to load a saved
     * copy. Otherwise it builds the playlist from resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio238585_activity_title);

        // The stub swaps itself for the music_controls layout. Passing View.NO_ID lets the
        // inflated root keep the id from that layout rather than taking the stub's id.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();

            if (musicControlsView == null)
                musicControlsStub.setVisibility(View.GONE);
        }


        // The button fields may already hold views cached by updatePlayPauseButtons, so they are
        // only looked up when still null. A layout without a button simply leaves that control
        // unwired.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setOnClickListener(this);

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setOnClickListener(this);



        trackRecycler = (RecyclerView) findViewById(R.id.recycler);
        // The fixed-size hint tells RecyclerView that adapter changes do not alter the list's own
        // size, so notifyDataSetChanged redraws rows without a full relayout.
        trackRecycler.setHasFixedSize(true);

        trackLayoutManager = new LinearLayoutManager(this);
        trackRecycler.setLayoutManager(trackLayoutManager);

        if (defaultToolbarColor == -1) defaultToolbarColor = ThemeColors.getDefault(this);

        // Becomes true when a track info fetch or dialog is being restored. In that case the
        // playlist load below is asked with an age of 0 instead of one day.
        boolean showingDialog = false;

        if (savedInstanceState != null)
        {
            // Each key read here must match the key written in onSaveInstanceState, or the
            // restored value falls back to false, null or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showingDialog = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the visible title. setTrackTitleText also writes statusText again, so the
            // next save keeps the same text.
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            // These values only matter for expandable playlists. They control whether the refresh
            // menu item exists and whether it starts out showing progress.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A recreated activity never auto-starts playback, even if the previous instance had asked
        // for it.
        pendingRefresh = false;

        // The manager is still working from an earlier instance, so no second load is started. The
        // playlist arrives later through PlaylistManagerReceiver.
        if (Audio238585_PlaylistManager.isLoading(this))
        {
            if (savedInstanceState == null)
            {
                // Chained assignment: needRefreshAction takes the same value as
                // playlistExpandable, but only on a fresh start, because a restored instance
                // already read both from the bundle.
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio238585_track_types,
                        R.array.Audio238585_track_files);
            }

            // An expansion that is still running shows refresh progress. If the menu does not
            // exist yet, showRefreshAction queues the request instead.
            if (Audio238585_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio238585_track_types, R.array.Audio238585_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Asks for the saved playlist file with a maximum age in milliseconds. For
                // example, 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day. While a dialog
                // is being restored, 0 is passed instead.
                loadPlaylistFromFile(showingTrackInfo || showingDialog ? 0 : 24 * 60 * 60 * 1000);
            }

            else
            {
                // The id string and the owner class name tag the built playlist so it can be
                // matched later. The same values are used again in expandPlaylist.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.id = "Audio238585/playlist_719654_605300_238585";
                Playlist.PlaylistExpander resourcesExpander = pe.withResources(this, R.array.Audio238585_track_files,
                        R.array.Audio238585_track_titles, R.array.Audio238585_track_descriptions,
                        R.array.Audio238585_track_types);
                // The stored shuffle and repeat modes are copied into the new list, so a fresh
                // playlist starts with the modes chosen in an earlier session.
                resourcesExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourcesExpander.shuffleMode = getShuffleMode();
                resourcesExpander.repeatMode = getRepeatMode();
                resourcesExpander.ownerClassName = getClass().getName();

                playlist = resourcesExpander.build();

                // The list is built synchronously on this path, so the rows can be created right
                // away instead of waiting for a broadcast.
                setupPlaylistView();
            }
        }
        // The hardware volume keys then change the music stream while this activity is in front,
        // whether or not anything is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Passing -1 means the colors come from the toolbar theme, since no swatch color has been
        // reported yet.
        applyToolbarColors(-1);
    }

    /**
     * Handles the service's broadcasts. All of them are ignored unless isServiceTrackActive, so
     * events about a list that belongs to a different playlist never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isServiceTrackActive())
            {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);

                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState and NullPointerException for a missing extra. A STATE_CHANGED
                    // broadcast must therefore always carry a valid name.
                    final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                    // A new track is being prepared. The title is taken from the service and the
                    // time is reset to 0:00. The pause button shows already, because
                    // updatePlayPauseButtons(true) is passed.
                    if (playbackState == AudioService.PlaybackState.Preparing)
                    {
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    else if (playbackState == AudioService.PlaybackState.Playing)
                    {
                        // Playing refreshes the seek bar, and through updateSeekBar it restarts
                        // the one-second progress updates. It also stops the pause blink.
                        shouldRefreshSeekBar();
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }

                    else if (playbackState == AudioService.PlaybackState.Paused)
                    {
                        // Paused shows the play button and starts blinking the elapsed time. The
                        // blinking stops on the next Preparing, Playing or Stopped state.
                        updatePlayPauseButtons(false);
                        startBlinking();
                    }

                    else if (playbackState == AudioService.PlaybackState.Stopped)
                    {
                        // Stopped resets the bar to 0:00 and blanks the title. The title is left
                        // alone when it already shows the no-track string.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                    }

                    // Rows redraw on each state change, so the row of the current track can
                    // reflect the new state.
                    RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The seek bar field is nulled in onStop. Position updates that arrive while
                    // it is null are dropped rather than looked up again.
                    if (seekBar != null)
                    {
                        // The position extra is in the same units as the seek bar's max, which
                        // updateSeekBar sets from getDuration. TimeFormatter turns it into the
                        // m:ss text.
                        int seekPosition = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                    else
                    {
                        isProgressTracked();
                    }
                }

                else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    shouldUpdateNowPlaying();

                    // A null or empty text falls back to the no-track string. A non-empty text is
                    // blanked when the service is stopped and the title shows something other than
                    // the no-track string, which matches the blanking done for Stopped.
                    String nowPlayingText = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }

                    else
                    {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null &&
                                    !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }

                    setTrackTitleText(nowPlayingText);
                }

                else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action))
                {
                    // The service's error message replaces the title. A broadcast without a
                    // message is ignored.
                    String errorMessage = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Handles broadcasts from the download cache. Every broadcast, whatever its action, ends by
     * giving the adapter the current cache so the rows redraw.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheTracked();

            String action = intent.getAction();
            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action))
            {
                // The loaded entries are brought in line with the files and the player.
                cacheSyncTask = new CacheSyncTask();
                // The task is kept in cacheSyncTask so that onStop can cancel it.
                cacheSyncTask.execute();
            }

            else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action))
            {
                // showToast skips null and empty messages, so an error broadcast without a message
                // shows nothing.
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            }

            else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null)
            {
                // Downloaded to be played: it plays from the cache.
                playTrackAt(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }

            // The rows show each entry's state.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackRecycler.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setCache(audioCacheService);
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The views from here down are looked up lazily and cached. trackTitleView and seekBar are
     * reset to null in onStop and playTrackAt, so they are found again in a freshly laid-out
     * screen.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitleText. It is saved across recreation and compared with
     * the no-track string to decide whether a stopped track blanks the title.
     */
    private String statusText;
    /**
     * Replaced in each onStart from PodcastPreferences. Only PlayerType.PODCAST binds the cache
     * service.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The content view of dialog 2, inflated once in onCreateDialog. onPrepareDialog fills its
     * sections, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The scroll offset and the texts below are what dialog 2 shows. They are saved across
     * recreation, so a rotated screen shows the same info at the same offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is meant to be visible. Its button and cancel listeners clear it, and
     * onPrepareDialog fills the view only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The row whose info is being fetched. It is saved as a Parcelable, so a recreated activity
     * can restart the fetch when dialog 3 is prepared again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and it is cleared when showTrackInfo delivers a result.
     */
    Loadable trackInfoTask;
    /**
     * Compared against an item uri by isDifferentFromLastBad. Being volatile, any thread reading
     * it sees the latest write.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list comes from Audio238585_PlaylistManager rather than from resources
     * directly. It drives saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private Cache playlistLoadTask;

    /**
     * Starts at -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;

    /**
     * Builds the share text for one item. A title with details gives "Title (details)", where the
     * details are the non-empty fields among artist, album and year, joined by commas. A remote
     * item gets its uri appended. An item without a title falls back to its uri. The result is
     * wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text;

        if (item != null)
        {
            text = item.title;

            if (text != null && text.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // A field counts only when it is non-null and non-empty. Each missing field is
                // simply left out rather than shown as an empty slot.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Append the available details in parentheses, e.g. "Title (Artist, Album, Year)"
                if (hasArtist || hasAlbum || hasYear)
                {
                    // For example, title "Song", no artist, album "Live" and year "1999" takes the
                    // hasAlbum branch and gives "Song (Live, 1999)".
                    String details = text + " (";

                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }

                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }

                    else if (hasYear)
                    {
                        details = details + year;
                    }

                    text = details + ")";
                }

                // The uri is added after any details, separated by one space. For example, a
                // remote "Song (Live)" becomes "Song (Live) " followed by its uri.
                if (item.isRemote())
                {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + item.uri;
                }
            }

            else
            {
                // Without a title there are no details, and the text is only the uri, or empty
                // when the uri is missing too.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
                else
                    text = "";
            }
        }

        else
        {
            text = "";
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Turns a RingtoneManager type into the label used in toasts. Callers pass only the three
     * types below, and any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                return getString(R.string.ringtone);
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                return getString(R.string.notification_sound);
            }

            case RingtoneManager.TYPE_ALARM:
            {
                return getString(R.string.alarm_sound);
            }
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * From API 23, changing a system ringtone needs the special write-settings grant that the user
     * gives in system settings. On older releases it is granted with the install, so true is
     * returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * First step for API 23 and up when the write-settings grant is missing. The type and row are
     * remembered, and after the user's consent the system settings page for this package opens.
     * onActivityResult resumes the flow with request code 50.
     */
    private void requestSettingsPermissionThenSet(int type, int position)
    {
        pendingRequestCode = type;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    // Only the positive button continues the flow. Any other button, or cancelling
                    // the dialog, drops the pending request so a later result cannot act on stale
                    // values.
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The "package:" uri scheme makes the settings screen open the
                            // write-settings page of this one app instead of the full list.
                            intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        default:
                        {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                }
            },

            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
            });
    }

    /**
     * Second step of setting a sound. It asks for external-storage write access when needed and,
     * once access is granted, sets the sound for the remembered row. The request code equals the
     * type (1 to 3), which is how onRequestPermissionsResult knows which sound to set.
     */
    private void requestStoragePermissionThenSet(int type, int position)
    {
        pendingRequestCode = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Android reports that a rationale should be shown after an earlier refusal. The
            // explanation dialog then comes first, and the permission request is made only after
            // the user agrees.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // pendingRequestCode was set to the type just above, so this
                                    // is the same code the direct request below uses.
                                    ActivityCompat.requestPermissions(Audio238585.this,
                                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                    break;
                                }

                                default:
                                {
                                    pendingRequestCode = -1;
                                    pendingPosition = -1;
                                    break;
                                }
                            }
                        }
                    },

                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                        }
                    });
            }

            else
            {
                // No explanation is needed, so the system permission dialog opens straight away
                // and its answer arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }

        else
        {
            // Request codes 1-3 map to ringtone, notification and alarm sound
            switch (type)
            {
                case 1:
                {
                    setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // On the already-granted path the work is done synchronously, so the pending values
            // are cleared right here.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Checks each condition in order and shows a specific toast for the first one that fails. The
     * checks are: external storage mounted, a playlist, a valid row, not a live stream, and a
     * phone radio when the type is ringtone. Only when all pass is the work handed to
     * SetRingtoneService. For example, a pendingPosition of -1 fails isValidIndex and shows the
     * could-not-get-item toast.
     */
    private void setRingtoneForItem(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);

                if (audioItem != null)
                {
                    // A live stream has no finite file that could be stored as a sound, so every
                    // type is refused for it.
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }

                    else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }

                    else
                    {
                        // The service gets the item, the playlist folder and the type. The folder
                        // is passed too because asset paths are relative to it, as in the asset
                        // lookup in onPrepareDialog.
                        Intent ringtoneService = new Intent(this, SetRingtoneService.class);

                        ringtoneService.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneService.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneService.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(ringtoneService);
                    }
                }

                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }

            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }

        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a yes/no style prompt. Callers treat only DialogInterface.BUTTON_POSITIVE as consent
     * in their click listener, while every other button and the cancel listener clear the pending
     * request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.c.a(this)
                .b(message)
                .a(listener)
                .b(listener)
                .a(cancelListener)
                .b().show();
    }

    /**
     * Returns false only when the telephony manager reports PHONE_TYPE_NONE, as on a device
     * without a phone radio. A missing manager counts as available.
     */
    private boolean isTelephonyAvailable()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                return false;
        }

        return true;
    }

    /**
     * The request code is the sound type chosen in requestStoragePermissionThenSet. An empty
     * grantResults array, which Android uses for an interrupted request, counts as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForItem(pendingPosition, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                // Codes other than 1 to 3 belong to the parent class. The pending fields are still
                // reset afterwards, as for every code.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * statusText is updated even when the title view is missing, so the text survives into
     * onSaveInstanceState and can be restored later.
     */
    private void setTrackTitleText(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Works out two colors and applies them. The first is textColor, which comes from the
     * argument, or from the toolbar theme when the argument is -1. The second is iconTint, a
     * secondary shade of that color from the same theme. The buttons and texts get textColor, and
     * the shuffle and repeat indicators get iconTint. updateShuffleIndicator and
     * updateRepeatIndicator later switch an active mode to textColor.
     */
    private void applyToolbarColors(int color)
    {
        if (color == -1)
        {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // When the theme attribute cannot be resolved, textColor keeps its previous value,
            // which is the field's initial value on the first call.
            if (themeResId != 0)
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        }

        else
        {
            textColor = color;
        }

        // iconTint starts equal to textColor and becomes the secondary shade only when the toolbar
        // theme resolves.
        iconTint = textColor;

        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), textColor);

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(textColor);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(textColor);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(textColor);
    }

    /**
     * Marks the row as current in the playlist, even with no service. It then gives the playlist
     * to the service and starts it with the row index. If the service is not bound yet, the same
     * intent is also used to bind, and onServiceConnected finishes the UI update.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackRecycler.getAdapter();
        // The item comes from the adapter rather than the playlist, so a row that the adapter
        // cannot resolve does not start playback.
        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(position) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // An explicit intent whose action is the service's play action and whose class is the
            // service's class, so it reaches that exact service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitleText look it up again.
            trackTitleView = null;

            if (!serviceBound)
            {
                // serviceBindPending stops onStart from issuing a second bind while this one is
                // outstanding.
                serviceBindPending = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }

            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * True only when the service is reachable and holds a list that isSameAs the activity's
     * playlist. Broadcast handling, the seek bar and the pause button all depend on it.
     */
    private boolean isServiceTrackActive()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Returns false for a null uri. It also returns false when the uri equals lastBadHtml, which
     * makes onPrepareDialog skip the network fetch and show empty info instead. For example, with
     * lastBadHtml null, any non-null uri gives true.
     */
    private boolean isDifferentFromLastBad(String html)
    {
        if (html == null)
            return false;

        return (!html.equals(lastBadHtml));
    }

    /**
     * The cache service maps a uri to a local path. The entry counts only if a file exists at that
     * path, so an entry whose file was removed outside the cache gives false.
     */
    private boolean hasCachedFile(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getString(uri)).exists();
    }

    private static boolean shouldRefreshSeekBar()
    {
        return true;
    }

    private static boolean isProgressTracked()
    {
        return false;
    }

    private static boolean shouldUpdateNowPlaying()
    {
        return true;
    }

    private static boolean isCacheTracked()
    {
        return false;
    }

    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Moves the seek bar and the time text to the service's position, then schedules itself again
     * one second later while the service is still playing. Once playback stops or pauses, the
     * chain ends until updateSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none to report. The time text then
                    // shows 0:00 instead of formatting -1.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }

                else
                {
                    isProgressTracked();
                }
            }
        }
    };

    /**
     * Looks up the seek bar again on each call, because onStop drops it. The bar is enabled only
     * for the service's own track, and its max, progress, time labels and drag listener are set
     * from the service. A playing track also restarts progressUpdater.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isServiceTrackActive())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The max and the positions use the same units, so progress / max is the
                    // fraction played.
                    seekBar.setMax(audioService.getDuration());

                    // The title is filled from the service only when the view has not been found
                    // yet, which is after onStop or playTrackAt nulled it.
                    if (trackTitleView == null)
                        setTrackTitleText(audioService.getNowPlayingText());

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    // A duration of -1 is shown as 0:00 rather than being formatted.
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }

                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only drags made by the user seek, and
                // only while the service's track is this playlist's, but the time text follows the
                // thumb even when no seek is sent.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            if (fromUser)
                            {
                                if (audioService != null)
                                {
                                    if (isServiceTrackActive())
                                        audioService.seekTo(progress);

                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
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

                updatePlayPauseButtons(audioService.isPlaying());
            }

            else
            {
                // With no service or a different list, the bar is disabled so dragging it cannot
                // seek someone else's track.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Returns the bar and the elapsed time to zero without touching its max or enabled state.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Stopping is skipped until the time view has been found. Once it runs, the view is forced
     * back to visible, so a blink that ended on its hidden phase does not leave it hidden.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The stored name wins over everything else, and its default is OFF. Enum.valueOf throws
     * IllegalArgumentException for a stored name that is no RepeatMode, so only names written by
     * setRepeatMode belong there. The fallback chain below is reached only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences storage = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);

        if (storage != null)
            repeatMode = Playlist.RepeatMode.valueOf(storage.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Follows the same rules as getRepeatMode, but for the shuffle mode, with SEQUENTIAL as the
     * default and the PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences storage = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);

        if (storage != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(storage.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Redraws both indicators from the stored modes. It is called after binding and after a new
     * playlist arrives.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SHUFFLE keeps the current drawable and takes the full textColor. Every other mode resets the
     * shuffle drawable and takes the dimmer iconTint, so the indicator reads as off.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to both the activity's list and the service's list, then redraws the
     * indicator and persists the mode. The preference is written with commit, so getShuffleMode
     * reads the new value at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            // Choosing SHUFFLE reorders the list right away, and choosing SEQUENTIAL only changes
            // the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // A service list that matches ours is not shuffled a second time. When both fields
                // hold one shared instance, the shuffle above has already reordered it.
                if (playlist == null || !servicePlaylist.matches(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences storage = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (storage != null)
        {
            SharedPreferences.Editor editor = storage.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * One Toast instance is reused and its text replaced, so quick repeated taps update the shown
     * message instead of queueing several toasts. Null and empty texts are ignored.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }
    private Toast toast = null;

    /**
     * ONE_TRACK uses the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat drawable
     * and are told apart only by the tint, with iconTint for OFF and textColor for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This filter is replaced by the textColor filter set right after it.
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and to the activity's list, then redraws the indicator and
     * persists it under REPEAT_MODE, where getRepeatMode reads it back first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences storage = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (storage != null)
        {
            SharedPreferences.Editor editor = storage.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * The playlist object itself goes to the manager through the static setCurrentPlaylist, and
     * only the file name goes in the intent. It must be set before startService so the save writes
     * this list.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238585.PlaylistManager.action.SAVE", null, this,
                Audio238585_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238585_playlist.json");
        Audio238585_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver
     * handles both.
     */
    private void loadPlaylistFromFile(long ageLimit)
    {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238585.PlaylistManager.action.LOAD", null, this,
                Audio238585_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238585_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, or otherwise gives the existing one the new list. It then
     * scrolls to the row saved by savePlaylistPosition. A pending refresh starts the first track
     * when the service is stopped, or when it is paused on a different list.
     */
    private void setupPlaylistView()
    {
        if (trackRecycler != null)
        {
            if (trackRecycler.getAdapter() == null)
            {
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio238585);
                trackRecycler.setAdapter(playlistAdapter);
                // A cache loaded before the playlist shows in the new rows too.
                playlistAdapter.setCache(audioCacheService);
            }

            else
            {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackRecycler.getAdapter();
                if (playlistAdapter != null)
                    playlistAdapter.setPlaylist(playlist);
            }


            SharedPreferences storage = getPreferences(Context.MODE_PRIVATE);
            if (storage != null)
            {
                // The key listIndex is written by savePlaylistPosition. The default is 0, the top
                // row, when nothing has been saved yet.
                int position = storage.getInt("listIndex", 0);

                if (trackLayoutManager != null)
                    trackLayoutManager.scrollToPosition(position);
            }

            if (pendingRefresh && playlist != null && audioService != null)
            {
                boolean needToStart = false;
                boolean sameTrack = playlist.isSameAs(audioService.getPlaylist());

                // For example, a service paused on this same list is left paused, while a service
                // paused on another list is replaced by this list's first track.
                if (audioService.isStopped() || (audioService.isPaused() && !sameTrack))
                    needToStart = true;

                if (needToStart)
                    playTrackAt(0);
                pendingRefresh = false;
            }
        }
    }

    /**
     * Saves the first fully visible row, together with the playlist's playback state and current
     * track, in this activity's own preferences. setupPlaylistView uses listIndex to scroll back
     * later.
     */
    private void savePlaylistPosition()
    {
        if (trackLayoutManager != null)
        {
            int position = trackLayoutManager.findFirstCompletelyVisibleItemPosition();

            // With no row fully visible, for example when one tall row fills the screen, the
            // layout manager reports NO_POSITION, and 0 is stored instead.
            if (position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences storage = getPreferences(Context.MODE_PRIVATE);
            if (storage != null)
            {
                SharedPreferences.Editor editor = storage.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);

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
     * Hands a newly delivered list to the service while keeping its place. When the service list
     * does not match the activity's playlist, the new list must still be isSameAs the service
     * list, or the method returns without handing anything over. Otherwise the service's current
     * track is located in the new list, and the new list takes the service's playback state.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // Carry the service's current track over to the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when the item at that index is the
                    // item the service is actually playing. Otherwise the item is searched in the
                    // new list, first by identity and then by uri. For example, if the index is 4
                    // but the playing item now sits at row 2, indexOf gives 2.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }

                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // A track that cannot be found, with an index of -1, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                // The playback state is copied even when the lists already matched, so a new list
                // reports Playing or Paused the same as the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reconciles each playlist entry with the download cache on a background thread. It clears the
     * downloaded flag of files that are gone or no longer cacheable, starts queued downloads when
     * auto-download is on, resets stale playing or streaming marks to STOPPED, and marks the
     * service's current track with its live state. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean savePlaylist = false;

            if (playlist != null && audioCacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null)
                {
                    boolean serviceActive = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is on another list, an empty AudioItem stands in for its
                    // current item, so no row of this list matches it.
                    AudioItem currentItem = (serviceActive ? audioService.getCurrentItem() : AudioItem.empty());
                    int count = playlist.size();

                    // Cancellation is checked before each entry, so onStop's cancel ends the walk
                    // at the next entry.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                // The keep flag survives only if caching is enabled and the file
                                // is really on disk. Every other kept entry is released.
                                if (cacheItem.downloaded && !(cacheEnabled && hasCachedFile(uri)))
                                {
                                    audioCacheService.putBoolean(uri, false);
                                    savePlaylist = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // For example, with auto-download on, a QUEUED entry for a
                                // downloadable file starts its download, but a QUEUED live stream
                                // is skipped because it has no file to fetch.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        audioCacheService.download(item.uri, false, false);
                                }

                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!serviceActive || !isCurrentItem))
                                {
                                    audioCacheService.putEntry(uri, CacheItem.CacheState.STOPPED);
                                    savePlaylist = true;
                                }
                            }

                            // The current entry's state is written after the checks above, so it
                            // overrides any reset made to it just before.
                            if (serviceActive && isCurrentItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.putEntry(uri, CacheItem.CacheState.STREAMING);
                                        savePlaylist = true;
                                    }

                                    else
                                    {
                                        audioCacheService.putEntry(uri, CacheItem.CacheState.PLAYING);
                                        savePlaylist = true;
                                    }
                                }

                                else if (audioService.isPaused())
                                {
                                    audioCacheService.putEntry(uri, CacheItem.CacheState.PAUSED);
                                    savePlaylist = true;
                                }
                            }
                        }
                    }
                }

                else
                {
                    // Without a service, no entry can be playing, so only the downloaded flags are
                    // checked.
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (audioCacheService.contains(uri) && audioCacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && hasCachedFile(uri)))
                            {
                                audioCacheService.putBoolean(uri, false);
                                savePlaylist = true;
                            }
                        }
                    }
                }
            }

            // The result is boxed because AsyncTask passes it on as an Object. onPostExecute
            // unboxes it again.
            return new Boolean(savePlaylist);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean savePlaylist = (Boolean) result;

            // Rows are redrawn only when at least one entry changed and the task was not
            // cancelled.
            if (!isCancelled() && savePlaylist && trackRecycler != null)
            {
                RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }


    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Initial colors used until applyToolbarColors resolves the theme or receives a swatch color.
     */
    private int textColor = 0xdfffffff;
    private int iconTint = 0xdfffffff;

    /**
     * Binds the player service unless it is already bound or a bind is pending. Each receiver is
     * registered once, only while its field is null, and onStop unregisters and nulls it, so a
     * start and stop always come in pairs. The cache service and its receiver are used only for
     * the podcast player type.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindPending)
        {
            serviceBindPending = true;
            Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
            // The bind intent carries the start action and a player type of 0, the same value the
            // play button sends.
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio238585.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238585.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238585.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, intentFilter);
        }

        // The podcast player keeps remote tracks in the download cache.
        if (playerType == PlayerType.PODCAST)
        {
            if (!cacheBound)
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

            if (cacheReceiver == null)
            {
                IntentFilter intentFilter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
                intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
                intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
                intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                cacheReceiver = new AudioCacheServiceReceiver();
                registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // The bar is brought up to date right away. When the service is not connected yet, it is
        // disabled until onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    /**
     * Set when a bind is issued, so that onStart and playTrackAt do not issue a second one. It is
     * cleared in onStop together with serviceBound.
     */
    private boolean serviceBindPending = false;
    /**
     * Each tick toggles the elapsed-time text between visible and invisible, which makes a paused
     * track's time blink. blinkVisible flips only while the view is known.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * An expandable playlist is saved unless the manager is already saving. After that, the cache
     * sync is cancelled, both services are unbound and every receiver is unregistered. The cached
     * title and seek bar views are then dropped for the next onStart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio238585_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        trackTitleView = null;
        seekBar = null;

        // Any refresh progress stops. The next expansion result or onRestart decides whether to
        // show it again.
        hideRefreshAction();
    }

    /**
     * Cancels a running info fetch and stops the blinking. audioService is cleared only here,
     * after onStop has already unbound.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        if (blinkTimer != null)
            blinkTimer.stop();
        audioService = null;
    }

    /**
     * Shows the pause button only when the track is playing and belongs to this playlist, and
     * otherwise shows play. For example, a service playing another list leaves the play button
     * visible here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isServiceTrack = (playing && isServiceTrackActive());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (isServiceTrack)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isServiceTrack)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the share item pinned to the action bar when sharing is enabled. The refresh item is
     * kept only for expandable playlists, and a progress request queued before the menu existed is
     * replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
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

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // startProgressWhenReady was set by showRefreshAction while refreshMenuItem was still
            // null.
            if (startProgressWhenReady)
                showRefreshAction();
        }

        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries that match the stored modes each time the menu opens. Any repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                MenuItem selectedShuffleMode = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (selectedShuffleMode != null)
                    selectedShuffleMode.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;

                switch (repeatMode)
                {
                    case OFF:
                    {
                        id = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                    {
                        id = R.id.repeat_mode_off;
                        break;
                    }

                }

                MenuItem selectedRepeatMode = repeatMenu.findItem(id);
                if (selectedRepeatMode != null)
                    selectedRepeatMode.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * With the menu item known, the progress call is applied at once and the queued flag is
     * cleared. Without it, the flag is set so onCreateOptionsMenu applies it later.
     */
    private void showRefreshAction()
    {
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
     * The queued flag is always cleared, so a menu created afterwards does not show progress.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.g.a(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Each case sets handled. The shuffle entries report false after acting, and repeat entries
     * report false when there is no playlist. Any item still unhandled then goes to the parent
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                String nowPlayingText = "";

                // The service's text is preferred when it has a track. A title equal to the
                // no-track string is not shared, and a remote item's uri is appended after one
                // space.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, title);

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                    {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += item2.uri;
                    }
                }

                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // With no service track, the share text falls back to the playlist's current
                    // row, built the same way as a row share.
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Used only when both sources above produced nothing.
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, ThemeColors.getName(this, defaultToolbarColor));

                Intent sendIntent = new Intent();

                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(sendIntent);


                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Audio238585.this, audioService.getClass()));
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved first, so the expanded list opens at the same row.
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                // handled stays false, so the parent class also sees the selection.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Without a playlist the mode is not changed, and the parent class receives the
                // item.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            default:
            {
                handled = false;
            }
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Marks that this instance's state is being carried across a configuration change. onPause
     * clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list position on each pause, so a later setupPlaylistView can scroll back to it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is read live from the open
     * dialog, so a rotation keeps the same part of the description in view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only an in-progress fetch is saved. onCreate treats a non-null restored item as a dialog
        // being shown.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Request code 50 is the return from the write-settings screen. The result code is ignored and
     * the grant is checked again directly. If it is granted and a request is still pending, the
     * flow moves on to the storage step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingPosition != -1)
                    requestStoragePermissionThenSet(pendingRequestCode, pendingPosition);
            }

            else
            {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * A background color of -1 leaves the controls' background unchanged. The foreground color
     * goes to applyToolbarColors, where -1 selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            // The controls container is expected to be a LinearLayout with the music_controls id.
            // If it is missing, only the foreground colors change.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Negative positions, such as an adapter's no-position value, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row position.
     * onContextItemSelected reads both back. The track-info entry uses group 6, and the ringtone
     * entry appears only on devices with a phone radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }

            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isTelephonyAvailable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareItemEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The row position travels as the menu item id, which onCreateContextMenu set when adding
        // the entries.
        int position = item.getItemId();
        boolean handled;

        if (position != -1)
        {
            switch (item.getGroupId())
            {
                // Groups 1 to 3 share one flow. When the write-settings grant is already there,
                // the storage step runs and break leaves the switch. Otherwise the settings step
                // runs first. For example, group 2 on API 23 without the grant opens the settings
                // request for the notification type.
                case 1:
                {
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionThenSet(1, position);
                            break;
                        }

                        requestSettingsPermissionThenSet(1, position);
                    }
                    break;
                }

                case 2:
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionThenSet(2, position);
                            break;
                        }

                        requestSettingsPermissionThenSet(2, position);
                    }
                    break;
                }

                case 3:
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionThenSet(3, position);
                            break;
                        }

                        requestSettingsPermissionThenSet(3, position);
                    }
                    break;
                }

                // Shares the row's text. A missing playlist or item shows an error toast and sends
                // nothing.
                case 4:
                {
                    if (shareItemEnabled)
                    {
                        Intent sendIntent;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0)
                                    nowPlayingText = getString(R.string.listening_to, ThemeColors.getName(this, defaultToolbarColor));

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }

                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                sendIntent = null;
                            }
                        }

                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }

                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    break;
                }

                // Remembers the row and shows progress dialog 3. onPrepareDialog(3) starts the
                // matching fetch, and showTrackInfo later swaps in dialog 2.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Groups 11 and 12 differ only in the last download argument and the AUTOPLAY
                // extra, which is true for 11 and false for 12. Without a bound cache service, the
                // request is sent as a DOWNLOAD intent to the service instead. Live streams and
                // non-downloadable items are skipped.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true);
                            }

                            else
                            {
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, false);
                                // break leaves the switch here, so the intent below is built only
                                // when the cache service is not bound.
                                break;
                            }

                            Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                }

                // Only possible while the cache service is bound, because there is no intent
                // fallback for cancelling.
                case 13:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                }

                case 14:
                {
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15:
                {
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Groups 16 and 17 act only on the row the service is currently playing from this
                // same list. Any other row is ignored.
                case 16:
                {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                case 17:
                {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                // For the current track, the service seeks to 0 and the cache stores 0 for the
                // row's uri. For any other row, only the cache value is reset. Rows redraw only
                // when something was written.
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean changed;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                                audioCacheService.putInt(playlist.getUri(position), 0);

                            changed = true;
                        }

                        else if (audioCacheService != null)
                        {
                            audioCacheService.putInt(playlist.getUri(position), 0);
                            changed = true;
                        }

                        else
                        {
                            changed = false;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                // break leaves the switch, so the DELETE intent below is sent only
                                // when the cache service is not bound.
                                audioCacheService.deleteFile(audioItem.uri);
                                break;
                            }

                            Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                }

                default:
                    // Unknown groups go to the parent class. The return skips setting handled to
                    // true.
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

    /**
     * Routes the control buttons. Prev and next drive the service when it is playing this list,
     * and otherwise only move the playlist's own index and redraw the rows without starting
     * playback. The indicators toggle shuffle and cycle repeat through OFF, ONE_TRACK and
     * ALL_TRACKS.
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
                    // The current list is handed over before the play intent, so the service
                    // starts from this list's current row, or from row 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

            else if (id == R.id.prev)
            {
                if (isServiceTrackActive())
                {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                }

                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.next)
            {
                if (isServiceTrackActive())
                {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                }

                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two shuffle modes and confirms the change with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Each tap moves to the next mode in the cycle: OFF goes to ONE_TRACK, ONE_TRACK
                // to ALL_TRACKS, and ALL_TRACKS back to OFF.
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Id 2 is the track info dialog, built around trackInfoView, and both of its listeners clear
     * showingTrackInfo. Id 3 is an indeterminate progress dialog shown while the info is fetched,
     * and cancelling it stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this);
                builder.a();
                builder.a(trackInfoView);
                builder.a(new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        });

                builder.a(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.b();

                break;
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            // The dialog is removed rather than dismissed, so the next
                            // showDialog(3) runs onCreateDialog again with a new listener.
                            if (trackInfoTask != null)
                            {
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
        }

        return dialog;
    }

    /**
     * For id 2, it fills each section of the info view, showing heading, line and text only when
     * that value is non-empty and hiding all three otherwise. For id 3, it starts the fetch that
     * matches the item's source.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    // A missing or empty title shows the no-title string instead, so the title
                    // area is never blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the text has been laid out.
                        // Scrolling before layout would have no content height to move within.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }

        else if (id == 3)
        {
            // Chooses the fetch by source: live streams use MetadataFetchTask, assets use
            // AssetTrackInfoTask, all other uris FileInfoTask.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    // A live stream whose uri equals lastBadHtml skips the network fetch and shows
                    // empty info at once.
                    if (isDifferentFromLastBad(audioItem.uri))
                    {
                        pendingTrackInfoItem = audioItem;
                        // The callback object is created with this activity and the item, so its
                        // result can reach showTrackInfo for this item.
                        MetadataFetchTask.ResultListener callback = new Audio238585$16(this, audioItem);

                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{ audioItem.uri });
                    }

                    else
                    {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                }

                else
                {
                    pendingTrackInfoItem = audioItem;
                    TrackInfoListener callback = new Audio238585$17(this, audioItem);

                    if (audioItem.isAsset())
                    {
                        AssetTrackInfoTask metadataTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = metadataTask;
                        try
                        {
                            String uri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // Asset uris are relative to the playlist folder. For example, folder
                            // "music" and uri "a.mp3" open "music/a.mp3" from the assets.
                            if (folder != null && !"".equals(folder))
                                uri = folder + "/" + uri;

                            metadataTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(uri) });
                        }

                        catch (IOException ioEx)
                        {
                            // When the asset cannot be opened, the fetch state is cleared and the
                            // progress dialog is replaced by an error toast. Both happen through
                            // uiHandler.
                            ioEx.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            Toast.makeText(Audio238585.this,
                                                    R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                            }
                        }
                    }

                    else
                    {
                        FileInfoTask fileInfoTask = new FileInfoTask(callback);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{ audioItem.uri });
                    }
                }
            }

            else
            {
                // No item is pending, as after a recreation that lost it. The progress dialog is
                // closed with the same error toast.
                if (uiHandler != null)
                {
                    uiHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                                Toast.makeText(Audio238585.this,
                                        R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                }
            }
        }
    }

    /**
     * A Handler made with no arguments uses the looper of the thread that constructs the activity,
     * so the work posted to it runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Receives a fetch result, possibly from another thread, and switches from the progress dialog
     * to the info dialog on the UI thread. Live-stream statistics fill the shoutcast section.
     * Artist, album and year are always cleared, and the description comes from the item.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                        String line;

                        // TrackInfo2.empty() is compared by identity, so only that exact object
                        // counts as no data and leaves the statistics section empty.
                        if (trackInfo != null && trackInfo != TrackInfo2.empty())
                        {
                            String separator = System.getProperty("line.separator");

                            String description = trackInfo.getSongTitle();

                            // For example, item title "Radio" with song "News" gives "Radio", two
                            // line separators, then "News". An empty song title leaves just
                            // "Radio".
                            if (description.length() > 0)
                                trackInfoTitle = audioItem.title + separator + separator + description;
                            else
                                trackInfoTitle = audioItem.title;

                            // A non-zero status selects the online text. The other lines add
                            // current and unique listeners, peak, maximum and bitrate, each
                            // followed by a line separator except the last.
                            line = (trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator;
                            line += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator;
                            line += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator;
                            line += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator;
                            line += getString(R.string.metadata_bitrate, trackInfo.bitrate);

                            trackInfoShoutcast = line;
                        }

                        else
                        {
                            trackInfoTitle = audioItem.title;
                            trackInfoShoutcast = "";
                        }

                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);

                        isDifferentFromLastBad(audioItem.uri);
                    }
                });
        }
    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED both adopt the manager's list with the
     * stored modes, hand it to the service and redraw. LOADED also saves the list again and
     * refreshes the seek bar, while EXPANDED ends refresh progress. NOT_LOADED falls back to
     * expanding, and an ERROR_EXPANDING status stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.talvalia.anna.All.fayrouz2018.Audio238585.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean sameTrack = true;
                // Since && binds tighter than ||, sameTrack becomes false when there is no
                // service, or when the service holds a list that is not the current one. For
                // example, a service holding no list leaves sameTrack true.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    sameTrack = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist restoredPlaylist = Audio238585_PlaylistManager.getCurrentPlaylist();

                if (restoredPlaylist != null)
                {
                    // The list is replaced before syncServicePlaylist runs, which compares the
                    // service list against this new one.
                    playlist = restoredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    updateModeIndicators();

                    // Saves the loaded list again right away through the manager.
                    savePlaylist();

                    // sameTrack true implies audioService is non-null, so the service can take the
                    // new list directly.
                    if (sameTrack)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    shouldRefreshSeekBar();
                    updateSeekBar();
                    isProgressTracked();

                    if (audioService != null && isServiceTrackActive() && audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }

                    isCacheTracked();
                }
            }

            else if ("com.talvalia.anna.All.fayrouz2018.Audio238585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list was usable, so a new one is built from the resource arrays.
                expandPlaylist();
            }

            else if ("com.talvalia.anna.All.fayrouz2018.Audio238585.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean sameTrack = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    sameTrack = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist restoredPlaylist = Audio238585_PlaylistManager.getCurrentPlaylist();

                if (restoredPlaylist != null)
                {
                    playlist = restoredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    updateModeIndicators();

                    if (sameTrack)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isCacheTracked();
                }

                // Progress ends even when the manager returned no list.
                hideRefreshAction();
            }

            else if (!"com.talvalia.anna.All.fayrouz2018.Audio238585.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.talvalia.anna.All.fayrouz2018.Audio238585.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorString = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if (errorString != null)
                {
                    // valueOf throws IllegalArgumentException when the status string is not a
                    // PlaylistStatus name.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorString);

                    switch (errorStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * For expandable playlists, the list is refreshed when the activity comes back. A stored
     * EXPANDED status expands again, and SAVED reloads the file with the one-day age limit. Any
     * other status leaves the current list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio238585_PlaylistManager.getStoredStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylistFromFile(24 * 60 * 60 * 1000);
        }
    }

    /**
     * Starts a new expansion from the resource arrays. The manager is first given an unfilled list
     * carrying only the id, the modes and the owner, and the resource ids travel in the intent.
     * The manager is asked to save after expanding, and refresh progress is shown until an answer
     * arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238585.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio238585_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

        pe.id = "Audio238585/playlist_719654_605300_238585";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();

        // The seed list must be set before startService, because the manager reads it from the
        // static field rather than from the intent.
        Audio238585_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238585_track_files);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238585_track_titles);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio238585_track_descriptions);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio238585_track_types);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238585_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio238585_activity_title);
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
        // The check is delegated to the shared helper with this activity and the "material" key.
        return sharedState.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // Empties the texts that the track info dialog shows.
    static void clearTrackInfo(Audio238585 activity)
    {
        // Empty strings make onPrepareDialog hide every optional section, and the title falls back
        // to the no-title text.
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    // A new track info starts at the top of the dialog.
    static void prepareTrackInfoDialog(Audio238585 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    static void applyTrackInfo(Audio238585 activity)
    {
        if (activity.trackInfoView != null)
            activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
    }
}
