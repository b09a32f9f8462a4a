/*
 * Runs a playlist screen: a list of audio tracks with play, pause, previous, next, shuffle and
 * repeat controls, a track info dialog, and per-row actions to share a track, set it as a
 * ringtone, notification or alarm sound, or manage its download. The playlist is built at once
 * from resource arrays, or requested from Audio238632_PlaylistManager, whose broadcasts install
 * it. AudioService plays it, and AudioCacheService keeps download state for the podcast player
 * type. onStart binds the services and registers the receivers; onStop saves, unbinds and
 * unregisters. While the player holds the same list, it shares the playlist object with this
 * screen.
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
 * onClick receives clicks from the control buttons and dispatches on the view id. PlaylistAdapter
 * reports row taps through onItemClick and menu requests through onCreateContextMenu. The chosen
 * menu entries come back through onContextItemSelected, which reads the action from the group id
 * and the row from the item id. A maintainer adding a control button must wire its listener in
 * onCreate and add a branch to onClick, or the click does nothing.
 */
public class Audio238632
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;

    // HTML of a stream for which no track info was available
    volatile String lastBadHtml;

    // Flag indicating whether the playlist might need to be expanded
    private boolean playlistExpandable;

    // Flag indicating that the first track should be played once the
    // player service is connected
    private boolean expandOnResume;

    // Set while the activity instance is retained across a configuration change
    private boolean retainingInstance;

    // Track title and other status messages
    private String statusText;

    // List of tracks
    protected RecyclerView playlistView;
    /**
     * Kept next to the list view so that two methods can use it. refreshList scrolls it to the
     * saved row index, and savePlaybackPosition reads the first fully visible row from it. It is
     * created once in onCreate and is never replaced, so both methods work on the same instance
     * for the life of the activity.
     */
    protected LinearLayoutManager layoutManager;

    // The items to display in the list
    private Playlist playlist;

    // Special menu items
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the options menu exists and there is no menu item to
     * animate yet. onCreateOptionsMenu checks the flag and replays the request. hideRefreshAction
     * clears it. It is written to the saved state bundle, so a refresh that was pending before a
     * rotation still shows on the new menu.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist is expandable. It decides whether onCreateOptionsMenu keeps the
     * refresh item or removes it from the menu. It is restored from the saved state, or recomputed
     * in onCreate when no load is running.
     */
    private boolean needRefreshAction;

    // Bound to media player service
    private AudioService audioService;
    /**
     * playerConnection sets this when it connects. It is cleared on disconnect and in onStop.
     * playTrackAt reads it to choose between binding with its play intent and refreshing the seek
     * bar directly.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call on the player. It is cleared in onStop only when the player
     * was bound. Together with serviceBound, it keeps onStart from issuing a second bind while one
     * is still in flight.
     */
    private boolean serviceBinding = false;

    // Bound to audio cache service
    private AudioCacheService audioCacheService;
    /**
     * Set by cacheConnection on connect and cleared on disconnect or in onStop. It guards the bind
     * in onStart and the unbind in onStop, so the cache service is bound and unbound at most once
     * per start and stop cycle.
     */
    private boolean cacheBound;

    /**
     * A static helper shared by every instance of this activity. isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    private Cache cacheSession;

    /**
     * Starts as STREAM and is replaced in onStart from PodcastPreferences. Only the PODCAST value
     * binds AudioCacheService and registers its receiver, so with STREAM the cache service field
     * stays null and the cache menu actions fall back to service intents.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Receiver for broadcasts from PlaylistManager
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Receiver for broadcasts from SetRingtoneService
    private SetRingtoneReceiver setRingtoneReceiver;

    // Receiver for broadcasts from AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Routes the cache service's broadcasts. A LOADED broadcast starts a CacheUpdateTask. An
         * ERROR broadcast shows its message. Any other action that carries a true AUTOPLAY extra
         * plays the row whose URI matches FROM_URI. In every case the adapter is then handed the
         * current cache service, so the rows redraw with each entry's download state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                cacheUpdateTask = new CacheUpdateTask();
                // The task has no constructor argument. Its activity field must be set before
                // execute, because doInBackground reads the playlist and both services through it.
                // Without it, the background code would fail on a null activity.
                cacheUpdateTask.activity = Audio238632.this;
                // A new task is stored on every LOADED broadcast and replaces the previous
                // reference. onStop cancels only the one held in the field at that time.
                cacheUpdateTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
                // showToast ignores null or empty text, so an ERROR broadcast without the
                // ERROR_MESSAGE extra shows nothing.
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            } else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null) {
                // Downloaded to be played: it plays from the cache.
                playTrackAt(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }
            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            // The adapter does not exist until a playlist has been shown. In that case this step
            // is skipped, and refreshList hands over the cache service when it creates the
            // adapter.
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
        }
    }

    // Receiver for broadcasts from AudioService
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Registered in onStart only for the podcast player type, and unregistered and nulled in
     * onStop. The null check in onStart keeps it from being registered twice.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Every broadcast from the player is ignored unless isPlaybackOfPlaylist is true, meaning the
     * service is bound and plays a playlist equal to this screen's. When another screen's list is
     * playing, this screen's title, seek bar and buttons are left alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked for each broadcast because the service's playlist can change between
            // broadcasts. It is also false while audioService is null, so no branch below runs
            // before the player connects.
            if (isPlaybackOfPlaylist()) {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must name a PlaybackState constant. Enum.valueOf throws
                    // NullPointerException when the extra is missing and IllegalArgumentException
                    // for an unknown name, and either one escapes onReceive.
                    String playbackState =
                            intent.getStringExtra(
                                    "com.talvalia.anna.All.fayrouz2018.extra.STATE");

                    intent.getIntExtra(
                            "com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE",
                            0);

                    AudioService.PlaybackState currentState =
                            AudioService.PlaybackState.valueOf(
                                    playbackState);
                    // Preparing and Playing show the pause button. Stopped and Paused show play.
                    // Every state except Paused stops the blinking and leaves the elapsed time
                    // steadily visible, while Paused starts the blink timer. The list is redrawn
                    // after any state.
                    switch (currentState) {
                        // A new track is loading. The title is fetched from the service, and
                        // updatePlayPauseVisibility(true) shows pause. The bar and elapsed time go
                        // back to 0:00 before the first position arrives.
                        case Preparing:
                            // Display track title
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            // Update play & pause button visibility
                            updatePlayPauseVisibility(true);
                            // Stop blinking and show current time text
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Reset the progress bar and current time text
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // onStop nulls the seek bar field, so it is looked up again here before it
                        // is reset. A stop that arrives before updateSeekBar has run still moves
                        // the bar to the start.
                        case Stopped:
                            // Set progress bar to beginning of track
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            // Update play & pause button visibility
                            updatePlayPauseVisibility(false);
                            // Stop blinking and show current time text
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Remove track title (if set)
                            if (statusText != null &&
                                    statusText.equals(
                                            getString(R.string.no_track)) ==
                                            false) {
                                // The no_track message is kept, and any other title is blanked.
                                // For example, after a track ends the title is cleared, but a
                                // screen that showed no_track keeps showing it.
                                setTrackTitleText("");
                            }
                            break;
                        // updateSeekBar sets the bar's maximum to the duration, shows the position
                        // and both time texts, and schedules progressUpdater once a second while
                        // the service reports playing.
                        case Playing:
                            // Update seekbar and visible track titles
                            updateSeekBar();
                            // Update play & pause button visibility
                            updatePlayPauseVisibility(true);
                            // Stop blinking and show current time text
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Play is shown again. The blink timer then toggles the elapsed-time text
                        // on each tick, through the runnable passed to it below.
                        case Paused:
                            // Update play & pause button visibility
                            updatePlayPauseVisibility(false);
                            // Blink current time text to indicate paused state
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Update the list
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    // The rows are redrawn after any state change, so the row of the current track
                    // picks up the new state. This also covers a change the adapter had not been
                    // told about.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
                    // POSITION_CHANGED carries the position in the same units that updateSeekBar
                    // took as the bar's maximum from getDuration. A missing SEEK_POSITION extra
                    // counts as 0.
                    if (seekBar != null) {
                        int seekPosition =
                                intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION",
                                        0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText =
                            intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes no_track. A non-empty text is replaced by
                    // "" when the service is Stopped and the current status is something other
                    // than no_track. For example, a late title broadcast after a stop does not
                    // bring the old title back.
                    if (nowPlayingText == null ||
                            nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    statusText.equals(
                                            getString(R.string.no_track)) ==
                                            false) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitleText(nowPlayingText);
                } else if (!"com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)
                        && "com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                    // Only the ERROR action takes this branch. TRACK_CHANGED broadcasts match
                    // neither test and pass with no effect. An error message replaces the title,
                    // and a missing message leaves the title as it was.
                    String errorMessage =
                            intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    // Flag indicating whether the track info dialog is displayed
    boolean showingTrackInfo;

    // Item whose track info is being retrieved, and the task retrieving it
    AudioItem pendingTrackItem;
    /**
     * The background job that fills the track info dialog. The progress dialog's cancel listener
     * and onDestroy cancel it. showTrackInfo clears it when results arrive, and the IOException
     * path clears it when an asset cannot be opened.
     */
    Loadable trackInfoTask;

    // Contents of the track info dialog
    int trackInfoScrollY;
    /**
     * setTrackInfo and clearTrackInfoFields fill these fields. They are written to the saved
     * bundle and read back in onCreate. onPrepareDialog reads them, and a null or empty value
     * hides the matching heading, line and text row.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoTitle;
    /**
     * A multi-line summary of stream status, listeners, peak, maximum and bitrate. It is empty for
     * file tracks and when the stream returned no metadata, and then its section of the dialog is
     * hidden.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    // The track info dialog's view
    private View trackInfoView;

    // Handler for posting dialog updates
    private final Handler handler = new Handler();

    // Alerts user with a toast message
    private Toast toast = null;

    // Currently set theme index
    int themeIndex = -1;

    // Toolbar background color
    private int toolbarColor;
    // Default color for text, icons, etc. in views that use the toolbar color
    private int defaultColor = 0xdfffffff;
    // Color for the shuffle and repeat indicators when they are off
    private int accentColor = 0xdfffffff;

    // Audio item TextViews
    private TextView currentTimeView;    // Elapsed time
    private TextView totalTimeView;      // Total duration
    private TextView trackTitleView;     // Track title

    // Buttons
    private ImageButton playButton;
    /**
     * The play and pause buttons take turns. updatePlayPauseVisibility makes one visible and sets
     * the other to GONE, looking each up on first use.
     */
    private ImageButton pauseButton;

    /**
     * onStop nulls this field. updateSeekBar and the Stopped branch then look it up again. Its
     * maximum and progress use the units returned by the service's getDuration and getPosition.
     */
    private SeekBar seekBar;

    // Used to blink current time text when paused
    private boolean blinkOn = false;
    /**
     * Each tick flips blinkOn and sets the elapsed-time view to match, so a paused player shows a
     * flashing time. The Paused branches start it, the other states stop it and restore
     * visibility, and onDestroy stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        // blinkOn starts false, so the first tick makes the text visible and the
                        // second hides it. Stopping on a hidden tick would leave the text
                        // invisible. For that reason, every stop here is followed by setting the
                        // view to VISIBLE.
                        if (blinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkOn =
                                (blinkOn) ?
                                        false:
                                        true;
                    }
                }
            });

    /**
     * Bound in onStart only for the podcast player type. On connect it stores the service, marks
     * it bound and queues a load of this screen's cache data file. When the service later sends
     * LOADED, the receiver above starts a CacheUpdateTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast works only for a binder returned by a service in this same process. The
            // service object is then reached through the binder's serviceReference and called
            // directly.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.queueLoad("Audio238632_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheSession = null;
        }
    };


    // Used to update progress bar location when playing
    private Runnable progressUpdater = new Runnable() {
        // Runs on the seek bar's message queue through postDelayed. It reschedules itself every
        // 1000 ms only while the service reports playing, so after a pause or stop the loop ends
        // at the next tick. Without a bound service or a seek bar, it does nothing and does not
        // reschedule.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // getPosition reports -1 when no position is known. The text then shows 0:00
                    // instead of a formatted -1.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Runs when the player binds. It stores the service, redraws the seek bar and restarts the
     * blinking if the player is paused. It then reconciles playlists: a service with no list or an
     * empty list receives this screen's playlist. An equal list replaces this screen's instance,
     * so both sides use one object.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to AudioService, cast the IBinder and get the
            // AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            // From here on, playTrackAt sees the player as bound and refreshes the seek bar
            // directly instead of binding again with its play intent.
            serviceBound = true;

            // Display the current time and track state
            updateSeekBar();
            // Blink current time text to indicate paused state
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // The playlist can still be loading when the player connects. In that case
            // reconciliation waits until PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives, where
            // updateServicePlaylist and the receiver hand the list to the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist =
                        audioService.getPlaylist();
                // When the service holds a different, non-empty playlist, neither branch runs, so
                // another screen's playback continues with its own list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Player has no playlist, give it the UI's instance
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // Use the player's instance in the UI
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (expandOnResume) {
                    playTrackAt(0);
                    expandOnResume = false;
                }
            }

            // The icons are drawn from the saved preferences, not from the service. They match
            // what loadPlaylistMode and loadRepeatMode will apply to the next playlist.
            updateShuffleIcon(loadPlaylistMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Builds the share text for an item from its title, then artist, album and year in parentheses
     * joined by commas, then the URI for a remote item. An item without a title uses its URI
     * alone. For example, title T, no artist, album A and year Y give "T (A, Y)", wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlayingText = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = false;
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }
                boolean haveAlbum = false;
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                boolean haveYear = false;
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }
                // The parenthesis appears only when at least one of the three fields is non-empty.
                // The first field present opens it without a leading comma, so album A alone gives
                // "T (A)".
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText += " (";
                    if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // This check is reached only when a title is present. A remote item's URI is then
                // appended after a space, as in "T (A) " followed by the URI.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
            else {
                // Show URI if no title
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // The listening_to format wraps the text even when it is still "", which happens for a
        // null item or an item with neither title nor URI.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Feature switches read by onCreateContextMenu and onContextItemSelected. When one is false,
     * its menu entry is not added and a selection of that group is ignored.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Remember which sound type and which row a permission flow started for. The values carry
     * across the rationale dialog, the write-settings screen and the permission callback. -1 means
     * nothing is pending, and onRequestPermissionsResult resets both after any result.
     */
    private int pendingRequestType = -1;
    private int pendingItemPosition = -1;

    /**
     * These values serve as the runtime permission request codes, as pendingRequestType, and as
     * the keys that requestPermissionsForItem and onRequestPermissionsResult switch on. They must
     * stay distinct from one another and from any code the superclass handles.
     */
    private final static int REQUEST_PERMISSION_CODE_RINGTONE = 1;
    private final static int REQUEST_PERMISSION_CODE_NOTIFICATION = 2;
    private final static int REQUEST_PERMISSION_CODE_ALARM_CLOCK = 3;
    /**
     * The request code for the system write-settings screen, checked in onActivityResult to resume
     * the pending sound change.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Stores the request, then checks the storage write permission. When it is granted, the sound
     * is set at once and the pending values are cleared. Otherwise a rationale dialog is shown
     * first when the platform asks for one, or the permission is requested directly. The request
     * type is the request code, so onRequestPermissionsResult can resume with pendingItemPosition.
     */
    private void requestPermissionsForItem(int requestType, int position) {
        pendingRequestType = requestType;
        pendingItemPosition = position;
        int permissionCheck =
                android.support.v4.content.a_2.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only this direct path clears the pending values right away. The dialog and request paths
        // leave them set for the confirm listener or for onRequestPermissionsResult.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (requestType) {
                case REQUEST_PERMISSION_CODE_RINGTONE:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_CODE_NOTIFICATION:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_CODE_ALARM_CLOCK:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingItemPosition = -1;
        } else {
            // No permission to access external storage. Should we show an
            // explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Audio238632.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is
                // requested if the user confirms.
                DialogInterface.OnClickListener confirmListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                switch (id) {
                                    // pendingRequestType still holds this call's requestType here,
                                    // because only the negative button and cancel paths clear it
                                    // before the user chooses. The permission result therefore
                                    // comes back under the same code.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User clicked OK button
                                        ActivityCompat.requestPermissions(
                                                Audio238632.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // User cancelled the dialog
                                        pendingRequestType = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemPosition = -1;
                            }
                        };
                // Shows the rationale text with confirmListener for the choices and cancelListener
                // for dismissal. A cancel resets the pending values, so a later request starts
                // clean.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        confirmListener,
                        cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        Audio238632.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
    }

    // Asks the PlaylistManager to load the saved playlist if it is not
    // older than the given age
    private void startPlaylistLoad(long maxAgeMillis) {
        // Sent as a started-service intent, not a bind, so the answer comes back only as a
        // broadcast. PlaylistManagerReceiver handles PLAYLIST_LOADED and PLAYLIST_NOT_LOADED, and
        // the latter leads to expandPlaylist.
        Intent intent =
                new Intent(
                        "com.talvalia.anna.All.fayrouz2018.Audio238632.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio238632_PlaylistManager.class);
        intent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        // The receivers registered in onStart must be active when the reply arrives. A reply sent
        // after onStop has unregistered them is not seen by this activity.
        startService(intent);
    }

    // Asks the PlaylistManager to expand the playlist; it broadcasts
    // PLAYLIST_EXPANDED when done.
    private void expandPlaylist() {
        Intent intent =
                new Intent(
                        "com.talvalia.anna.All.fayrouz2018.Audio238632.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio238632_PlaylistManager.class
                );

        // A new playlist carrying this screen's cache key, automatic expansion and the saved
        // shuffle and repeat modes is built here. It is handed to the manager through the static
        // setter before startService, so it is in place before the manager handles EXPAND.
        Playlist.PlaylistExpander playlistBuilder =
                new Playlist.PlaylistExpander(this);
        playlistBuilder.id = CACHE_KEY;
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = loadPlaylistMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();

        Audio238632_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // The four resource arrays describe the tracks index by index: files, titles, descriptions
        // and types. Only their resource ids travel in the intent, so the receiving service reads
        // the arrays itself.
        intent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio238632_track_files);
        intent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio238632_track_titles);
        intent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio238632_track_descriptions);
        intent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio238632_track_types);
        intent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // The same PLAYLIST_FILENAME appears in the load, expand and save requests, so all three
        // refer to one saved playlist file.
        intent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // Show a progress icon in the menu bar
        showRefreshAction();
    }

    // Converts item at specified position into ringtone, notification or
    // alarm clock sound.
    private void setRingtoneFromItem(int position, int type) {
        // Checks, in order, that external storage is mounted, that a playlist exists, that the
        // index is valid with a non-null item, that the item is not a live stream, and, for the
        // ringtone type, that the device has a phone radio. Each failure shows its own long toast.
        // Only the complete path starts SetRingtoneService with the item, the playlist folder and
        // the sound type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds skip the phone check. Only the ringtone
                        // type requires a phone type other than none, matching
                        // onCreateContextMenu, which hides the ringtone entry on such devices.
                        if (isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
                            // Let the service create the file and set it as
                            // the ringtone/notification/alarm sound.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra(
                                    "com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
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
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Below API 23 the result is true. From API 23 on, Settings.System.canWrite reports whether
     * the user has allowed this app to change system settings, which setting a ringtone,
     * notification or alarm sound depends on.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Starts from true, so a device that returns no TelephonyManager counts as having a phone.
     * Only a reported PHONE_TYPE_NONE makes the result false.
     */
    private boolean isPhoneAvailable() {
        boolean phoneAvailable = true;
        TelephonyManager telephony =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int phoneType =
                    telephony.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                phoneAvailable = false;
            }
        }
        return phoneAvailable;
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen.
     * onActivityResult resumes through requestPermissionsForItem once canWriteSettings is true.
     * The negative button, a cancel or a refused screen clear both pending values.
     */
    private void requestWriteSettingsPermission(int requestType, int position) {
        pendingRequestType = requestType;
        pendingItemPosition = position;
        DialogInterface.OnClickListener confirmListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User clicked OK button
                                // Launch write settings screen
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this app's package, so the settings screen
                                // opens the toggle for this app rather than a list of all apps.
                                intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User cancelled the dialog
                                pendingRequestType = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemPosition = -1;
                    }
                };
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                confirmListener,
                cancelListener);
    }

    /**
     * Maps the three RingtoneManager types to the labels used in the error toasts. Any other value
     * throws IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeLabel(int type) {
        String title;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                title = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                title = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                title = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
        }
        return title;
    }

    // Receives the results of SetRingtoneService (nothing is shown to the user)
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Lower-cases the fixed word and appends the suffix, giving audio_event for any caller.
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Returns whether the cached file of the given URI exists
    private boolean cacheFileExists(String uri) {
        // Reads the string that the cache service stores for the URI, which is used here as the
        // cached file's path, and tests whether that file exists. The result is false, without
        // touching the file system, when the service is unbound or the URI is null or empty.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getString(uri)).exists();
    }

    /**
     * Runs off the main thread over the shown playlist. It brings the cache entries in line with
     * the files on storage and with the player's current state, and returns whether any entry was
     * written. onPostExecute then redraws the list on the main thread.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio238632 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Becomes true on any write to the cache service. The value only decides whether
            // onPostExecute redraws the rows.
            boolean cacheChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean sdCardMounted = CacheSettings.isStorageAvailable();
                // autoDownload comes from CacheSettings.isAutoDownloadEnabled(). When it is set,
                // QUEUED items that are remote and not live are handed to the cache service for
                // download.
                boolean autoDownload =
                        CacheSettings.isAutoDownloadEnabled();
                // With a bound player, the current track's entry becomes STREAMING, PLAYING or
                // PAUSED. Stale PLAYING or STREAMING entries of other rows are reset to STOPPED,
                // so at most the service's current row keeps a playing state.
                if (activity.audioService != null) {
                    boolean serviceHasPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current track. isCurrentTrack is only acted on together with
                    // serviceHasPlaylist below.
                    AudioItem currentTrack =
                            (serviceHasPlaylist) ?
                                    activity.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    // isCancelled is checked before each row, so the cancel in onStop ends the
                    // loop early. Writes already made to the cache service are kept.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentTrack);
                        // A row without a cache entry skips the download and stale-state checks.
                        // It can still get a state entry below when it is the service's current
                        // track.
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getItem(uri);
                            // A downloaded entry is unmarked once its file is gone or storage is not
                            // available.
                            if (cacheItem.downloaded) {
                                if (!(sdCardMounted && activity.cacheFileExists(uri))) {
                                    activity.audioCacheService.putBoolean(uri, false);
                                    cacheChanged = true;
                                }
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A queued, remote, non-live track is sent for download only while
                            // auto download is on. Because of the else-if, a queued entry is never
                            // reset to STOPPED here.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri, false, false);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                // For example, after playback moves from row 2 to row 5, row 2
                                // still says PLAYING. It is set to STOPPED here, and row 5 is
                                // marked below.
                                if (!serviceHasPlaylist || !isCurrentTrack) {
                                    activity.audioCacheService.
                                            putEntry(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                        }
                        // This runs for every row whether or not the cache had an entry, so the
                        // current track gets a state entry anyway. A player that is neither
                        // playing nor paused writes nothing.
                        if (serviceHasPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                // isStreaming picks STREAMING over PLAYING for a track that is
                                // playing.
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.
                                            putEntry(
                                                    uri,
                                                    CacheItem.CacheState.STREAMING);
                                    cacheChanged = true;
                                } else {
                                    activity.audioCacheService.
                                            putEntry(
                                                    uri,
                                                    CacheItem.CacheState.PLAYING);
                                    cacheChanged = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.
                                        putEntry(
                                                uri,
                                                CacheItem.CacheState.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound player, only downloaded entries are checked and playback states
                    // are left alone.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (!(sdCardMounted && activity.cacheFileExists(uri))) {
                                    activity.audioCacheService.putBoolean(uri, false);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // The flag is boxed because the raw AsyncTask type returns Object. onPostExecute
            // unboxes it with a cast.
            return new Boolean(cacheChanged);
        }

        /**
         * Nothing is undone on cancel. Cache entries already written stay, and no redraw happens.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task, or one that wrote nothing, leaves the list as it is. Otherwise the
            // whole adapter is redrawn.
            boolean saveAndUpdate = ((Boolean) result).booleanValue();
            if (!isCancelled() && saveAndUpdate == true) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter =
                            activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Holds the most recent task. onStop cancels it and clears this field.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one. It then hands
     * the adapter the cache service, which is null when unbound, and scrolls to the saved row
     * index from the activity's private preferences. The index defaults to 0.
     */
    private void refreshList() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                // The activity fills three constructor parameters. It implements both
                // PlaylistAdapter listener interfaces, so row taps and menu requests come back to
                // this class.
                playlistView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio238632));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The rows show the cache entries' states, also when the cache was loaded first.
            ((PlaylistAdapter) playlistView.getAdapter()).setCache(audioCacheService);
            // Scroll the list back to previous position, if any
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // This index is the first fully visible row that savePlaybackPosition stored in
                // onPause, so the list reopens where the user left it.
                int lastIndex = settings.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(lastIndex);
                }
            }
            // Play the first track if the player is stopped, or paused on
            // another playlist
            if (expandOnResume && playlist != null && audioService != null) {
                boolean itemsMatch =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && itemsMatch == false)) {
                    playTrackAt(0);
                }
                expandOnResume = false;
            }
        }
    }

    /**
     * The stored name defaults to OFF, and valueOf throws on a stored name that is not a
     * RepeatMode constant. The fallbacks below run only when no preferences object is returned,
     * checking the playlist, then the service, and finally using OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            String modeName =
                    preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Follows the same pattern as loadRepeatMode, with SEQUENTIAL as the default. It is called
     * afresh at each use, so the saved preference, not the playlist field, decides the icons, the
     * menu checks and the shuffle toggle.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            String modeName =
                    preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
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
     * Sets the playlist's current index. Then, if the adapter has an item at that index and the
     * player is bound, it gives the service this playlist and starts it at that index through the
     * TRACK_INDEX extra. The same intent is used to bind when the player is not yet bound.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The index is set even when the player is not bound yet, so prev, next and the list
            // reflect the chosen row before the service connects.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            // This replaces whatever playlist the service held, so tapping a row here takes over
            // from another screen's playback.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Play audio
            Intent intent =
                    new Intent(
                            audioService.getPlayAction(),
                            null,
                            Audio238632.this,
                            audioService.getClass());
            intent.putExtra(
                    "com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX",
                    index);
            // The action name comes from the service's getPlayAction, so the intent matches
            // whatever action that service handles for play.
            startService(intent);

            if (trackTitleView != null) {
                // Dropping the cached view makes updateSeekBar fetch the title from the service
                // again, because it sets the title only while this field is null.
                trackTitleView = null;
            }
            // When the player is not bound, the play intent doubles as the bind intent, and the
            // seek bar waits for onServiceConnected. When it is bound, the bar is redrawn now.
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Stores the top row and, when a playlist exists, its playback state name and current index in
     * the activity's private preferences. When no row is fully visible, row 0 is stored. commit
     * writes synchronously before returning.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // Save current position
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // May return -1 if no view is completely visible
            if (topIndex == -1) {
                topIndex = 0;
            }
            // Save list index and (if available) the player state
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, topIndex);
                    if (playlist != null) {
                        editor.putString(
                                PREF_PLAYER_STATE,
                                playlist.playbackState.name());
                        editor.putInt(
                                PREF_CURRENT_TRACK,
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False whenever the player is unbound or no playlist is loaded; otherwise isSameAs decides.
     * The broadcast receiver, the seek bar, the seek listener and the play and pause buttons are
     * all gated on this result.
     */
    private boolean isPlaybackOfPlaylist() {
        boolean itemsMatch = false;
        if (audioService != null && playlist != null) {
            itemsMatch =
                    playlist.isSameAs(audioService.getPlaylist());
        }
        return itemsMatch;
    }

    /**
     * Publishes this screen's playlist through the static setter before starting SAVE, the same
     * hand-off expandPlaylist uses. onStop and PLAYLIST_LOADED call it, and the manager writes the
     * list to PLAYLIST_FILENAME.
     */
    private void savePlaylistFile() {
        Intent intent =
                new Intent(
                        "com.talvalia.anna.All.fayrouz2018.Audio238632.PlaylistManager.action.SAVE",
                        null,
                        Audio238632.this,
                        Audio238632_PlaylistManager.class);
        intent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio238632_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the new playlist to the player service, keeping the index of
    // the track the service is playing
    private void updateServicePlaylist(Playlist newPlaylist) {
        // A service with no playlist simply receives the new one. A service holding a different
        // list returns early and keeps it. Otherwise the new list's current index is aligned with
        // the track the service is on, the player's state is copied over, and the service receives
        // the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers assign the field before calling, so playlist and newPlaylist are
                // the same object here. A service list that already matches skips the index
                // repair.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Update index if the playlist index is bad or the
                    // service's current item doesn't match the item at the index.
                    int servicePlaylistIndex =
                            servicePlaylist.getCurrentIndex();
                    // For example, suppose the service index is 3, but its current item sits at 5
                    // in the new list. indexOf finds 5, or indexOfUri does if the item object
                    // differs, and the new list's current index becomes 5.
                    if (servicePlaylistIndex == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(servicePlaylistIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem =
                                audioService.getCurrentItem();
                        if (currentItem != null) {
                            // First try identity
                            servicePlaylistIndex =
                                    newPlaylist.indexOf(currentItem);
                            if (servicePlaylistIndex == -1) {
                                // Try URI if identity fails
                                servicePlaylistIndex =
                                        newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    // An index of -1 from both lookups is not valid, so the new playlist then
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // Ensure playlist has current state
                newPlaylist.playbackState =
                        audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Receives the results of the PlaylistManager and displays the
    // playlist it built.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED install the manager's current playlist with the saved modes, sync
         * the service, and redraw the list and icons. LOADED also saves the file, redraws the seek
         * bar and restores blinking. EXPANDED hides the refresh progress. NOT_LOADED falls back to
         * expanding the list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvalia.anna.All.fayrouz2018.Audio238632.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so the service's list is compared with
                // the list previously shown. A service holding no list counts as a match, and an
                // unbound service does not.
                boolean itemsMatch = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist))) {
                    itemsMatch = false;
                }
                // Preserve modes
                Playlist.RepeatMode repeatMode =
                        loadRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                        loadPlaylistMode();
                Playlist currentPlaylist =
                        Audio238632_PlaylistManager.getCurrentPlaylist();
                // When the manager has no current playlist, the field, the list and the service
                // are all left unchanged.
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(loadPlaylistMode());
                    updateRepeatIcon(loadRepeatMode());
                    // Start an asynchronous save operation
                    savePlaylistFile();
                    // If the player was playing this playlist or had none,
                    // give it the new playlist.
                    if (itemsMatch) {
                        // This is reached only with audioService non-null, because itemsMatch is
                        // false whenever the service is null.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Update current/total time and play/pause buttons
                    updateSeekBar();
                    if (audioService != null && isPlaybackOfPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Blink current time text to indicate paused state
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so expand it
                expandPlaylist();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238632.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean itemsMatch = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist))) {
                    itemsMatch = false;
                }
                // Preserve modes
                Playlist.RepeatMode repeatMode =
                        loadRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                        loadPlaylistMode();
                Playlist currentPlaylist =
                        Audio238632_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(loadPlaylistMode());
                    updateRepeatIcon(loadRepeatMode());
                    // If the player was playing this playlist or had none,
                    // give it the new playlist.
                    if (itemsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress is hidden whether or not a playlist came back, so it stops
                // spinning once expansion reports in.
                hideRefreshAction();
            } else if (!"com.talvalia.anna.All.fayrouz2018.Audio238632.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.talvalia.anna.All.fayrouz2018.Audio238632.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here, and PLAYLIST_SAVED passes with no effect.
                // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                // otherwise. Of those statuses, only ERROR_EXPANDING has an effect.
                String playlistStatus =
                        intent.getStringExtra(
                                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Hide progress icon in menu bar
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Update shuffle mode: re-shuffle (if applicable) and update service
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Update playlists if possible
        if (playlist != null) {
            // This screen's list is shuffled first. The service's list is reshuffled only when its
            // order now differs, so a list the two sides share is shuffled only once.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (servicePlaylist.hasSameOrder(playlist) == false) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    // With no local playlist, the service's list is shuffled by itself.
                    servicePlaylist.shuffle();
                }
            }
        }
        // Update UI if possible
        updateShuffleIcon(shuffleMode);
        // Save shuffle mode in preferences
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Saved by enum name so that loadPlaylistMode can read it back with valueOf.
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The SHUFFLE case changes only the tint and keeps the drawable already set. SEQUENTIAL and
     * any other value reset the drawable and tint it with the accent color. The default color
     * marks the mode as on.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    // Shuffle is off: accent color
                    shuffleView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // Shuffle is on: default color
                    shuffleView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. The other modes use the plain repeat drawable.
     * The default color marks repeat as on, and the accent color marks it as off.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    // Repeat off: accent color
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // Repeat current song
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    // Repeat all songs
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(
                            ThemeUtils.resolveColor(
                                    this,
                                    R.attr.colorPrimary));
                    repeatView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // Repeat off
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Update repeat mode: update service if possible
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service receives the mode through its own setter, while this screen's playlist field
        // is assigned directly. The mode is then drawn and saved. The repeat indicator cycles OFF,
        // ONE_TRACK, ALL_TRACKS and back to OFF through this method.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Update UI if possible
        updateRepeatIcon(repeatMode);
        // Save repeat mode in preferences
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this)
                .b(message)
                .a(clickListener)
                .b(clickListener)
                .a(cancelListener)
                .b()
                .show();
    }

    /**
     * Pause shows only when isPlaying is true and the service holds this playlist. In every other
     * case play shows, so another screen's playback leaves this screen's play button visible.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean isPlaybackOfPlaylist = false;
        if (isPlaying) {
            isPlaybackOfPlaylist = isPlaybackOfPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaybackOfPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaybackOfPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml. While lastBadHtml is null, any
     * non-null string counts as new.
     */
    private boolean isNewHtml(String html) {
        return (html != null && html.equals(lastBadHtml) == false);
    }

    /**
     * Looks the view up on first use and keeps it. When the layout has no such view, the text is
     * dropped without an error.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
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

    private void setTrackTitleText(String titleText) {
        // Save title for reuse after a configuration change
        statusText = titleText;
        // The view is looked up again after onStop or playTrackAt has cleared the cached
        // reference.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Looks the bar up again, then enables it only while the service plays this playlist. With a
     * track loaded, it sets the maximum to the duration, the position and both time texts, sets
     * the title if the title view was cleared, and starts progressUpdater. Without a track, the
     * bar resets to zero. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        // Update progress bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaybackOfPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Make sure title is displayed
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Set updater to update progress bar
                    if (audioService.isPlaying()) {
                        // The first update comes one second later. progressUpdater then
                        // reschedules itself for as long as the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // No track loaded, just set progress to zero
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call. Only user drags seek the
                // player, and only while it plays this playlist, but the elapsed-time text follows
                // a drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaybackOfPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Update play & pause buttons visibility
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Without a menu item yet, the request is remembered in startProgressWhenReady, and
     * onCreateOptionsMenu repeats it once the menu exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Show it once the menu has been created
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared in every case, so a hide that comes before the menu exists
     * cancels a remembered show.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Ids used with showDialog and removeDialog, and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_RETRIEVING_TRACK_INFO = 3;

    /**
     * The shared preferences file for the shuffle and repeat modes. The list position keys below
     * go to the activity's own preferences instead.
     */
    protected final static String PREFS_NAME = "com.talvalia.anna.All.fayrouz2018.AudioActivity";
    protected final static String PREF_REPEAT_MODE = "REPEAT_MODE";
    protected final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * One file name shared by the load, expand and save requests to the manager.
     */
    protected final static String PLAYLIST_FILENAME =
            "Audio238632_playlist.json";

    /**
     * Set as the id of each playlist this screen builds, in onCreate and in expandPlaylist.
     */
    protected final static String CACHE_KEY = "Audio238632/playlist_719654_605300_238632";

    // 24 hours
    protected final static long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Keys in the activity's own preferences. savePlaybackPosition writes all three, and
     * refreshList reads the list index.
     */
    protected final static String PREF_LIST_INDEX = "listIndex";
    protected final static String PREF_PLAYER_STATE = "playerState";
    protected final static String PREF_CURRENT_TRACK = "currentTrack";

    protected final static int MEDIA_VOLUME = 3;

    // Fills the track info fields from the item and its SHOUTcast metadata
    private void setTrackInfo(AudioItem item, TrackInfo2 metadata) {
        // Metadata that is null or the empty instance gives just the item's title. Otherwise the
        // song title follows the item title after two line separators, and status, listeners,
        // peak, maximum and bitrate are joined one per line. A status of 0 shows the offline text,
        // and any other value shows online. Artist, album and year are emptied in both branches,
        // so their rows stay hidden.
        if (metadata != null && metadata != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Replaces the progress dialog with the track info dialog
    void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        // Clears the task and the pending item at once. It then posts the dialog switch to the
        // handler, which was created on the main thread, so it runs there even when a background
        // callback calls this method. The scroll position starts at the top.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio238632_activity_title);
    }

    // Handle user interaction with the list
    @Override
    public final void onItemClick(int position) {
        // A negative position is ignored. Any other row starts playing through playTrackAt.
        if (position >= 0) {
            playTrackAt(position);
            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's item id carries the row position and its group id carries the action, and
        // onContextItemSelected reads both back. Without a valid row, the menu gets no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ID_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices reporting no phone, matching the check in
            // setRingtoneFromItem.
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(
                        MENU_ID_SET_RINGTONE_GROUP,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(
                        MENU_ID_SET_NOTIFICATION_GROUP,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(
                        MENU_ID_SET_ALARM_GROUP,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(
                        MENU_ID_SHARE_NOW,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the write-settings screen resumes the stored request only when both
        // pending values are still set. A refusal clears them. Other request codes go straight to
        // the superclass.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemPosition != -1) {
                    requestPermissionsForItem(pendingRequestType, pendingItemPosition);
                }
            } else {
                pendingRequestType = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the view id. Play hands this playlist to the service again and starts at
        // its current index. Pause and stop go to the service when it is bound. Prev and next use
        // the service only when it plays this playlist; otherwise they move the local index and
        // redraw. Shuffle and repeat cycle the saved modes.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent =
                            new Intent(
                                    audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    playIntent.putExtra(
                            "com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, it rewinds. Otherwise playlist.previous moves
                // only the local index, and the list redraws to show the new current row.
                if (isPlaybackOfPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackOfPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The saved preference decides the toggle direction, not the playlist field, so
                // the toggle agrees with the icon that updateShuffleIcon drew from the same
                // preference.
                if (loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The item id is the row position that onCreateContextMenu set. A -1 id and unknown groups
        // go to the superclass, and every known group returns true.
        int position = item.getItemId();
        if (position != -1) {
            // The selected audio item
            AudioItem audioItem;
            switch (item.getGroupId()) {
                // This only marks the item as pending and opens the progress dialog.
                // onPrepareDialog starts the actual fetch for pendingTrackItem when the dialog is
                // shown.
                case MENU_ID_GET_TRACK_INFO:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_RETRIEVING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_ID_SET_RINGTONE_GROUP:
                    if (ringtoneAllowed) {
                        // Without write-settings access, the settings screen comes first, and its
                        // result resumes through onActivityResult with the stored type and row.
                        if (canWriteSettings()) {
                            requestPermissionsForItem(REQUEST_PERMISSION_CODE_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_PERMISSION_CODE_RINGTONE,
                                    position);
                        }
                    }
                    break;
                case MENU_ID_SET_NOTIFICATION_GROUP:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionsForItem(REQUEST_PERMISSION_CODE_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_PERMISSION_CODE_NOTIFICATION,
                                    position);
                        }
                    }
                    break;
                case MENU_ID_SET_ALARM_GROUP:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionsForItem(REQUEST_PERMISSION_CODE_ALARM_CLOCK, position);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_PERMISSION_CODE_ALARM_CLOCK,
                                    position);
                        }
                    }
                    break;
                case MENU_ID_SHARE_NOW:
                    if (shareAllowed) {
                        Intent sendIntent = null;

                        // The message stays empty and no share screen opens when the playlist or
                        // the item is missing. In those cases a toast explains why.
                        String msg = "";
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                msg = buildNowPlayingText(audioItem);
                                if (msg.length() == 0) {
                                    msg = getString(
                                            R.string.listening_to,
                                            ThemeColors.getName(this, themeIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Only remote, non-live items are handled. With the cache service bound, download
                // is called on it directly. Otherwise a DOWNLOAD intent with AUTOPLAY set to true
                // starts the service.
                case MENU_ID_CACHE_AND_PLAY:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent =
                                        new Intent(
                                                "com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENU_ID_CACHE_SUBMENU_CACHE:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                                // The break leaves the switch early, so the intent below is built
                                // only when the cache service is not bound.
                                break;
                            }
                            Intent downloadIntent =
                                    new Intent(
                                            "com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            downloadIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;
                case MENU_ID_CACHE_SUBMENU_ABORT:
                    // Aborting needs the bound cache service. Without it, this selection does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case MENU_ID_PLAY_FROM_THIS_TRACK:
                    playTrackAt(position);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_ID_PLAY_SINGLE_TRACK:
                    playTrackAt(position);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_ID_PAUSE_PLAYBACK:
                    if (audioService != null && playlist != null) {
                        // Acts only on the service's current track in this same playlist. A pause
                        // chosen on any other row is ignored.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent =
                                    new Intent(
                                            audioService.getPauseAction(),
                                            null,
                                            Audio238632.this,
                                            audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case MENU_ID_STOP_PLAYBACK:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent =
                                    new Intent(
                                            audioService.getStopAction(),
                                            null,
                                            Audio238632.this,
                                            audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case MENU_ID_REPLAY_FROM_BEGINNING:
                    if (audioService != null && playlist != null) {
                        boolean itemsMatch = playlist.isSameAs(audioService.getPlaylist());
                        boolean modified = false;
                        // Seeks the player to 0 only when this row is the current track of the
                        // shared list. The position stored in the cache for the row's URI is reset
                        // to 0 either way, and any change redraws the list.
                        if (itemsMatch && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            modified = true;
                        }
                        if (audioCacheService != null) {
                            // Reset the item's position in the audio cache service
                            audioCacheService.putInt(playlist.getUri(position), 0);
                            modified = true;
                        }
                        if (modified) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_ID_CACHE_SUBMENU_DELETE:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                                // Like the download case, the break skips the DELETE intent when
                                // the cache service is bound.
                                break;
                            }
                            Intent deleteIntent =
                                    new Intent(
                                            "com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            deleteIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls and wires the buttons, then sets up the list and restores the
        // dialog and title state. When no manager load is running, it either builds a plain
        // playlist at once or, for an expandable one, asks the manager to load the saved file.
        // When a load is running, it only restores the refresh flags.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio238632_activity_title);

        // Inflate the media controls.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(
                    R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout file instead of
            // taking a new one.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }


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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }


        // The list of playlist items
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so row changes do not make the
        // RecyclerView re-measure itself.
        playlistView.setHasFixedSize(true);
        // Use a LinearLayout layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // -1 means no theme has been chosen yet. The default theme index is then used for the
        // share fallback text.
        if (themeIndex == -1) {
            themeIndex = ThemeColors.getDefault(this);
        }
        // Handle configuration changes.
        boolean needsTrackInfoRefresh = false;
        if (savedInstanceState != null) {
            // A dialog that was showing or a fetch that was pending makes needsTrackInfoRefresh
            // true, which asks the playlist load below for a fresh file.
            showingTrackInfo =
                    savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml =
                    savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackItem =
                    (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // Check whether track info needs to be refreshed
            needsTrackInfoRefresh = (showingTrackInfo || pendingTrackItem != null);
            trackInfoTitle =
                    savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum =
                    savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist =
                    savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear =
                    savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast =
                    savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                    savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                    savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
            statusText =
                    savedInstanceState.getString(KEY_LIST_STATUS_TEXT);
            if (statusText != null) {
              setTrackTitleText(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction =
                    savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable =
                    savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        expandOnResume = false;
        // Skip playlist load if it's already loading
        if (Audio238632_PlaylistManager.isLoading(this) == false) {
            // Expandability is read from the track types and files arrays. An expandable playlist
            // goes through the manager, and the refresh menu item is kept for it.
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio238632_track_types,
                            R.array.Audio238632_track_files);
            if (playlistExpandable) {
                needRefreshAction =
                        true;
                // A max age of 0 rejects any saved file when track info was showing or pending.
                // Otherwise files up to PLAYLIST_MAX_AGE_MILLIS old are accepted.
                startPlaylistLoad((needsTrackInfoRefresh) ?
                        0 : PLAYLIST_MAX_AGE_MILLIS);
            } else {
                // A plain playlist is built in place from the four arrays and shown at once. No
                // manager broadcast is involved, and no file is saved for it here.
                Playlist.PlaylistExpander playlistBuilder =
                        new Playlist.PlaylistExpander(this);
                playlistBuilder.id = CACHE_KEY;
                Playlist.PlaylistExpander tracksBuilder =
                        playlistBuilder.withResources(
                                this,
                                R.array.Audio238632_track_files,
                                R.array.Audio238632_track_titles,
                                R.array.Audio238632_track_descriptions,
                                R.array.Audio238632_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = loadPlaylistMode();
                tracksBuilder.repeatMode = loadRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                // Populate the list view
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, both flags are recomputed. After a
            // rotation, the values restored from the bundle are kept.
            if (savedInstanceState == null) {
                // Set flag indicating whether playlist is expandable
                playlistExpandable =
                        needRefreshAction =
                                Playlist.isExpandable(
                                        this,
                                        R.array.Audio238632_track_types,
                                        R.array.Audio238632_track_files);
            }
            // Show progress icon if expanding
            if (Audio238632_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume controls adjust the music stream
        setVolumeControlStream(MEDIA_VOLUME);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyColorScheme take the text color from the toolbar theme until
        // onToolbarSwatchReady supplies a title color.
        applyColorScheme(-1);
    }

    // Creates dialog boxes
    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog inflates a new view each time it is created and keeps it in
        // trackInfoView, for onPrepareDialog and for saving the scroll position. Its click and
        // cancel listeners both clear showingTrackInfo.
        ProgressDialog progressDialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater trackInfoFactory;
                trackInfoFactory = LayoutInflater.from(Audio238632.this);
                trackInfoView = trackInfoFactory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.c.a(Audio238632.this)
                        .a()
                        .a(trackInfoView)
                        .a(
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .a(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .b();
            // Cancelling stops the running fetch and discards the dialog with removeDialog, so the
            // next showDialog creates a new one and onPrepareDialog starts a fresh fetch.
            case DIALOG_RETRIEVING_TRACK_INFO:
                progressDialog = new ProgressDialog(Audio238632.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                                }
                            }
                        });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is placed in the action bar when there is room. The refresh item is kept
        // only while needRefreshAction is set, and a show request that came before the menu
        // existed is replayed here.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Remove refresh icon if not needed
        if (needRefreshAction) {
            refreshMenuItem =
                    menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // The services were already unbound in onStop. Here the fetch is cancelled, the blink
        // timer stopped, and the service reference dropped.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                String msg = "";
                // The service's text is used unless it equals no_track. A remote current item adds
                // its URI after a space, as in "listening to T" followed by the URI.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText =
                            audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            nowPlayingText.equals(
                                    getString(R.string.no_track)) == false) {
                        msg =
                                getString(
                                        R.string.listening_to,
                                        nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With nothing to share, the listening_to text names the current theme through
                // ThemeColors.
                if (msg.length() == 0) {
                    msg =
                            getString(
                                    R.string.listening_to,
                                    ThemeColors.getName(this, themeIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    Audio238632.this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Reload playlist, then expand it
                savePlaybackPosition();
                // The PLAYLIST_EXPANDED broadcast later replaces the list and hides the progress
                // icon that expandPlaylist shows.
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Don't consume the click!
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Don't consume the click!
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // A repeat change from the menu is consumed only when a playlist exists. Otherwise
                // the mode is left unchanged and the superclass receives the selection.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                // Shows the no_current_track toast whatever is playing.
                Toast.makeText(Audio238632.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // A false result falls through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Save list position, state and index of active track
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, it fills each field and hides the heading, line and text row of any
        // empty field. The description's scroll position is restored after layout. For the
        // progress dialog, it starts the fetch that fits the pending item.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title text instead, so the
                    // title row is never hidden.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView !=null) {
                            // The scroll is posted so that it runs after the view has been laid
                            // out and scrollTo can reach the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_RETRIEVING_TRACK_INFO) {
            // Runs each time the progress dialog is shown, so every showDialog call starts one
            // fetch for pendingTrackItem.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // A live stream fetches its metadata only when its URI differs from lastBadHtml. A
                // URI equal to it goes straight to the dialog with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        // Get the stream's metadata in the background
                        MetadataFetchTask.ResultListener shoutcastListener =
                                new Audio238632_TrackInfoResultListener(this, audioItem);
                        MetadataFetchTask task = new MetadataFetchTask(shoutcastListener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        // Show the track info dialog without stream metadata
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    // Shows the tags read from the file
                    TrackInfoListener listener =
                            new Audio238632_TrackInfoLoadedListener(this, audioItem);
                    // Assets are read from the app package through a file descriptor. Any other
                    // item, such as a remote file, is read from its URI.
                    if (audioItem.isAsset()) {
                        // Read the asset's tags in the background
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // For example, folder "music" and uri "a.mp3" give "music/a.mp3". A
                            // null or empty folder uses the uri alone.
                            String assetPath =
                                    (folder != null &&
                                            !"".equals(folder)) ?
                                            (folder + "/" + uri) :
                                            uri;
                            // openFd throws IOException for a missing or unreadable asset. The
                            // catch then clears the task and shows the dialog without tags.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                showTrackInfo(audioItem, TrackInfo2.empty());
                                            }
                                        });
                            }
                        }
                    } else {
                        // Read the remote file's tags in the background
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item, as after a cancelled fetch, the progress dialog is just
                // removed.
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                            }
                        });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        MenuItem item;
        SubMenu submenu;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                shuffleMode = loadPlaylistMode();
                int menuItemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                MenuItem modeItem = submenu.findItem(menuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                repeatMode = loadRepeatMode();
                int menuItemId;
                switch (repeatMode) {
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
                MenuItem modeItem = submenu.findItem(menuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Empty result arrays mean the request was cancelled. Only a grant runs the sound change,
        // using the stored row. The pending values are cleared after any result, including codes
        // handed to the superclass.
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_CODE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_CODE_ALARM_CLOCK: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
        }
        pendingRequestType = -1;
        pendingItemPosition = -1;
    }

    @Override
    protected void onRestart() {
        // Acts only for expandable playlists. An EXPANDED status expands again, and a SAVED status
        // reloads the file under the age limit; other statuses do nothing. AdManager.refresh runs
        // in the same case.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status =
                    Audio238632_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only when present. Its absence restores as null, so no fetch
        // starts after the rotation.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the key is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_LIST_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        // Reads the player type, then binds the player unless it is bound or binding. It registers
        // the player, ringtone and playlist receivers, each only if not already registered. For
        // the podcast type it also binds the cache service and registers its receiver, and it ends
        // by redrawing the seek bar.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (serviceBound == false && serviceBinding == false) {
            // Bind to AudioService
            serviceBinding = true;
            Intent startIntent =
                    new Intent(
                            "com.talvalia.anna.All.fayrouz2018.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            startIntent.putExtra(
                    "com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE",
                    0);
            // BIND_AUTO_CREATE creates the service when needed. The connection callback arrives
            // later on the main thread.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Register BroadcastReceiver to receive state change broadcasts,
        // e.g. playback started, stopped, paused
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Register BroadcastReceiver to receive playlist load and expanded
        // broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio238632.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238632.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238632.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The podcast player keeps remote tracks in the download cache.
        if (playerType == PlayerType.PODCAST) {
            // The cache service is bound only once per start, and onStop unbinds it.
            if (!cacheBound) {
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
            if (audioCacheServiceReceiver == null) {
                IntentFilter filter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
                filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
                filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
                filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                audioCacheServiceReceiver = new AudioCacheServiceReceiver();
                registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Mirrors onStart. It saves an expandable playlist unless a save is running, cancels the
        // cache task, unbinds both services, unregisters all four receivers, and drops cached
        // views so they are looked up again after the next start.
        super.onStop();
        if (playlistExpandable &&
                Audio238632_PlaylistManager.isSaving(this) == false) {
            savePlaylistFile();
        }
        // Cancel the cache update task
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // Unbind from service
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Stop receiving broadcasts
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
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Clear views
        trackTitleView = null;
        seekBar = null;
        // Remove progress action
        hideRefreshAction();
    }

    /**
     * A background of -1 leaves the control colors as they were. The title color is passed on, and
     * -1 there makes applyColorScheme use the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // Apply the toolbar colors to the music controls
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorScheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(
                this,
                "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Colors the music controls; -1 uses the toolbar theme's color
    private void applyColorScheme(int titleColor) {
        // defaultColor comes from titleColor or, for -1, from the toolbar theme's text color when
        // that attribute resolves. With -1 and no theme attribute, the previous defaultColor
        // stays. accentColor starts equal to it and becomes the theme's secondary text color when
        // available.
        if (titleColor == -1) {
            int toolbarThemeAttr =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                defaultColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeAttr));
            }
        }
        else {
            defaultColor = titleColor;
        }
        accentColor = defaultColor;
        int toolbarThemeAttr =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeAttr), defaultColor);
        }
        // Update button colors using an overlay
        final ImageView play = (ImageView) findViewById(R.id.play);
        // Play, pause, prev, next and the title and time texts take defaultColor. Shuffle and
        // repeat take accentColor until updateShuffleIcon or updateRepeatIcon repaints them.
        if (play != null) {
            play.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(defaultColor);
        }
        TextView prePlayTime = (TextView) findViewById(R.id.time_current);
        if (prePlayTime != null) {
            prePlayTime.setTextColor(defaultColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalPlayTime = (TextView) findViewById(R.id.time_total);
        if (totalPlayTime != null) {
            totalPlayTime.setTextColor(defaultColor);
        }
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. Each value can be restored only
     * under the same key it was saved with.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_LIST_STATUS_TEXT = "StatusText";

    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Context menu group ids, with the item id carrying the row. onCreateContextMenu adds 1, 2, 3,
     * 4 and 6, and onContextItemSelected switches on every value listed here.
     */
    private static final int MENU_ID_CACHE_AND_PLAY = 11;
    private static final int MENU_ID_CACHE_SUBMENU_CACHE = 12;
    private static final int MENU_ID_CACHE_SUBMENU_ABORT = 13;
    private static final int MENU_ID_PLAY_FROM_THIS_TRACK = 14;
    private static final int MENU_ID_PLAY_SINGLE_TRACK = 15;
    private static final int MENU_ID_PAUSE_PLAYBACK = 16;
    private static final int MENU_ID_STOP_PLAYBACK = 17;
    private static final int MENU_ID_REPLAY_FROM_BEGINNING = 18;
    private static final int MENU_ID_CACHE_SUBMENU_DELETE = 19;
    private static final int MENU_ID_SHARE_NOW = 4;
    private static final int MENU_ID_GET_TRACK_INFO = 6;
    private static final int MENU_ID_SET_RINGTONE_GROUP = 1;
    private static final int MENU_ID_SET_NOTIFICATION_GROUP = 2;
    private static final int MENU_ID_SET_ALARM_GROUP = 3;

    private int displayRotation = -1;

    // Empties the texts that the track info dialog shows.
    static void clearTrackInfoFields(Audio238632 activity) {
        // Sets every dialog text to "". onPrepareDialog hides the rows for empty values, and an
        // empty title shows track_has_no_title.
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    // A new track info starts at the top of the dialog.
    static void prepareTrackInfoView(Audio238632 activity) {
        // onPrepareDialog posts a scroll to this offset after it fills the description.
        activity.trackInfoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    static void updateTrackInfoView(Audio238632 activity) {
        // Does nothing before onCreateDialog has inflated the view.
        if (activity.trackInfoView != null) {
            activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
        }
    }
}
