/*
 * An Android screen that lists the tracks of one playlist and drives a bound AudioService through
 * startService intents, with play, pause, previous, next, shuffle and repeat controls, a seek bar
 * and a track info dialog. The playlist is either built in onCreate straight from resource arrays
 * or loaded, expanded and saved by Audio238633_PlaylistManager, whose results come back as
 * broadcasts to PlaylistManagerReceiver. onStart binds the audio service (and the cache service
 * for the podcast player) and registers the broadcast receivers; onStop undoes each of these, so
 * the two calls must stay paired. Shuffle and repeat modes are shared through one
 * SharedPreferences file, the scroll position through the activity's own preferences, and the
 * playlist object may be the very instance the service plays. Setting a track as ringtone,
 * notification or alarm sound first needs the write-settings and then the storage permission, and
 * the pending request is kept in two fields while the system screens are shown.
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

public class Audio238633 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it
     * whether the parent screen can be reached for the "material" style.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();
    /**
     * Toolbar swatch colour, stored by onToolbarSwatchReady only when a real swatch (not -1)
     * arrives, and used as the background of the music controls bar.
     */
    private int toolbarSwatch;
    /**
     * The running lookup behind the track info progress dialog; cancelled when that dialog is
     * cancelled or the activity is destroyed, and set back to null by showTrackInfo once a result
     * is delivered.
     */
    Loadable trackInfoTask;
    /**
     * The CacheRefreshTask started when the cache reports LOADED; onStop cancels it so it does not
     * keep walking the playlist after the screen is hidden.
     */
    private Audio238633.CacheRefreshTask metadataTask;
    /**
     * The item whose info is being fetched. It must be set before
     * showDialog(TRACK_INFO_PROGRESS_ID), because onPrepareDialog reads it to choose the lookup;
     * it is saved as "GettingTrackInfo" so a recreated activity knows a lookup was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState; it stays null until that dialog has been created
     * once.
     */
    private View trackInfoView;
    /**
     * The six trackInfo texts are what the info dialog shows; an empty or null value hides that
     * section, and all of them survive recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's description ScrollView, read from the view in
     * onSaveInstanceState and applied again after the dialog is prepared; showTrackInfo resets it
     * to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * True from the moment showTrackInfo opens the dialog until its button or cancel listener
     * clears it; onSaveInstanceState and onPrepareDialog only touch the dialog view while it is
     * true.
     */
    boolean showingTrackInfo;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers a refresh animation that was asked for while the refresh menu item did not exist
     * yet; onCreateOptionsMenu starts it once the item is found.
     */
    private boolean progressStarted;
    /**
     * Decides whether the refresh action stays in the options menu; it is set for playlists that
     * the manager service expands.
     */
    private boolean needRefresh;
    /**
     * URI for which no metadata lookup is made: isNewBadHtml returns false for it, so the dialog
     * shows empty live-stream info at once. Declared volatile so a write made on one thread is
     * seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * The refresh action found in onCreateOptionsMenu, or null when the menu has none; the refresh
     * animation helpers act on it only when it is non-null.
     */
    private MenuItem refreshMenuItem;
    /**
     * -1 means no theme chosen yet; onCreate replaces it with ThemeColors' default, and the share
     * fallback text uses its name.
     */
    int colorTheme = -1;
    /**
     * Pending ringtone request as a pair: this field holds the request code (1 ringtone, 2
     * notification, 3 alarm) and pendingPermissionType holds the playlist position; -1 in either
     * means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Despite its name this is the playlist position of the track to set, carried across the
     * permission dialogs and system screens.
     */
    private int pendingPermissionType = -1;

    /**
     * True when the playlist comes from the manager service (loaded from or saved to a JSON file,
     * or expanded) rather than built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts the first track and clears it;
     * onCreate sets it to false.
     */
    private boolean pendingRefresh;

    /**
     * Bound cache service, non-null only after cacheServiceConnection connects; code that uses it
     * falls back to a started-service intent when it is null.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Tint colours for the controls; applyThemeColors replaces both from the toolbar theme, with
     * darkColor used for the inactive shuffle and repeat indicators.
     */
    private int lightColor = -536870913;
    private int darkColor = -536870913;

    /**
     * This screen's playlist; it may be swapped for the service's own instance on connect, or for
     * the manager's copy when a load or expansion finishes.
     */
    private Playlist playlist;
    private Cache playlistLoader;
    /**
     * Taken from the binder in onServiceConnected; null before the first connection and after
     * onDestroy, so every use checks it.
     */
    private AudioService audioService;
    /**
     * serviceBound and serviceBinding together stop onStart from binding twice: binding is set
     * before bindService, bound when the connection arrives, and both are cleared when onStop
     * unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Whether the cache service connection is live; onStop unbinds only when it is true.
     */
    private boolean cacheServiceBound;
    /**
     * Read from PodcastPreferences in every onStart; only PODCAST makes onStart bind the cache
     * service and listen for its broadcasts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the shown one instead
     * of queueing another toast.
     */
    private Toast toast = null;
    /**
     * These flags gate both adding the context menu and share entries and acting on them when
     * selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so its posts run on the main thread; showTrackInfo and the lookup
     * failure paths use it to touch dialogs from there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    // Toggles the current time view while playback is paused
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The flag flips on each tick, so successive ticks alternate: the first tick after
                // creation hides the time (the flag starts false), the next shows it. Callers that
                // stop the timer set the view visible themselves, as the flip may leave it hidden.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the shared helper with the "material"
        // style name.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio238633_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each control sends its request to the service as an intent whose action comes from the
     * service itself. Previous and next go to the service only when it is playing this playlist;
     * otherwise they move this playlist's current index and redraw the rows, so no playback
     * starts.
     */
    @Override
    public void onClick(View view) {
        Intent intent;

        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service is handed this playlist before the play intent, so the track
                    // index sent below refers to positions in this list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Plays the playlist's current index, or index 0 when no playlist exists yet.
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.prev) {
                // Rewinding through the service applies only when it plays this playlist;
                // otherwise the cursor moves locally.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getRewindAction(), null,
                            this, audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {
                        // Only moves the selection; the redraw below lets the rows show the new
                        // current track.
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getSkipAction(), null,
                            this, audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes; setShuffleMode updates the lists, the
                // icon and the stored preference, then shows the toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
                // for each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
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
     * Builds the screen: inflates the controls, wires the buttons, sets up the list, restores
     * dialog and status state, and then either builds the playlist from resources or asks the
     * manager service to load it. The later order matters: the restored flags decide the load's
     * maximum age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio238633_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated view keeps the id given in its own
            // layout.
            musicControlsStub.setInflatedId(View.NO_ID);

            View controlsView = musicControlsStub.inflate();

            // Hiding the stub leaves no gap when no controls view is produced.
            if (controlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // improve performance if you know that changes in content
        // do not change the size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorTheme == -1) {
            colorTheme = ThemeColors.getDefault(this);
        }

        // Set when the previous instance was fetching or showing track info; a fresh load then
        // uses maxAge 0 instead of one day.
        boolean wasGettingMetadata = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must stay identical to the one written in onSaveInstanceState; both use
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restores trackInfoItem and tests it in one expression: a saved item or an open
            // dialog both mean metadata was in progress.
            wasGettingMetadata = (trackInfoItem
                    = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo")) != null
                    || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The status line is shown again right away, before the service reconnects and sends
            // new text.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // When the manager is already loading or expanding, no second request is made; only the
        // flags and the refresh animation are brought up to date.
        if (!Audio238633_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist needs expansion is decided from the track type and file
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio238633_track_types,
                    R.array.Audio238633_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // 24 * 3600000 ms is 86,400,000 ms, one day: a saved playlist older than that is
                // not accepted. With track info in progress the maxAge is 0 instead.
                loadPlaylist((showingTrackInfo || wasGettingMetadata) ? 0 : 24 * 3600000L);

            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // using the stored shuffle and repeat modes, and shown at once by refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Playlist id; expandPlaylist sets the same id, and isSameAs comparisons elsewhere
                // rely on playlists of this screen being recognised as the same.
                expander.id = "Audio238633/playlist_719654_605300_238633";
                Playlist.PlaylistExpander arraysExpander = expander.withResources(this,
                        R.array.Audio238633_track_files,
                        R.array.Audio238633_track_titles,
                        R.array.Audio238633_track_descriptions,
                        R.array.Audio238633_track_types);
                arraysExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from the shared preferences file, so a rebuilt playlist starts in the
                // modes the user last chose.
                arraysExpander.shuffleMode = getShuffleMode();
                arraysExpander.repeatMode = getRepeatMode();
                arraysExpander.ownerClassName = getClass().getName();
                playlist = arraysExpander.build();

                refreshList();
            }

        } else {
            // Only a first creation recomputes these; a recreated activity keeps the flags
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio238633_track_types,
                        R.array.Audio238633_track_files);

                needRefresh = playlistExpandable;
            }

            // The menu does not exist yet, so this only sets progressStarted; onCreateOptionsMenu
            // starts the animation later.
            if (Audio238633_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colours from the toolbar theme;
        // onToolbarSwatchReady calls it again with a real colour later.
        applyThemeColors(-1);
    }

    /**
     * Builds the options menu; the share and refresh items are kept or removed according to
     * shareActionEnabled and needRefresh.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // display share action
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // With the share action disabled the item is taken out, so onOptionsItemSelected never
            // sees R.id.share.
            menu.removeItem(R.id.share);
        }

        // enable or disable refresh
        if (needRefresh) {
            // Stored so the refresh animation helpers can reach it; an animation requested before
            // the menu existed is started now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressStarted) {
                startRefreshAnimation();
            }
        } else {
            // Nulling the field makes later animation requests only record progressStarted.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels the info lookup and the blink timer so neither touches this activity after it is
     * gone; the service reference is dropped, the binding itself having ended in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        // Stopping the timer keeps it from running the blink runnable after destruction.
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        audioService = null;
    }

    /**
     * Handles the options menu. Share builds its text from the service when it has a track,
     * otherwise from the playlist's current item; shuffle cases leave handled false, so super also
     * receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            case R.id.share:
                String text = "";
                String title;

                // Preferring the service's now playing text means the shared text follows what is
                // heard, not what is selected.
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();

                    // The placeholder shown when nothing plays is not worth sharing, so text stays
                    // empty for it.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();

                    if (item1 != null && item1.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Fallback when neither source gave text: listening_to filled with the name that
                // ThemeColors gives for colorTheme.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ThemeColors.getName(this, colorTheme));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first, so refreshList can scroll back to it after the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // handled stays false here, so super.onOptionsItemSelected also receives the item
            // after the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items need a playlist; without one the item falls through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;

                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        // Unhandled items go to the superclass, which covers the navigation items it defines.
        return handled ? true :
                super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause so the list comes back at the same first visible row.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs on each showDialog. For the info dialog it fills five sections from the trackInfo
     * fields, hiding each section's heading, line and text when the value is empty; for the
     * progress dialog it starts the lookup that will later open the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The view is touched only while the dialog is meant to show and has been inflated.
        if (id == DialogId.TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty or missing title shows the "track has no title" text, so the title
                    // row is never blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // The artist, album, year, shoutcast and description sections follow one pattern:
                // heading, divider line and text are all shown when the value is non-empty and all
                // set to GONE otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is reapplied only when a description exists, as
                        // that is the section that makes the dialog scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after the ScrollView has laid out the new
                            // text; scrollTo is limited by the content size, so an earlier call
                            // could stop short.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DialogId.TRACK_INFO_PROGRESS_ID) {
            // Picks one lookup: live streams fetch stream metadata unless their URI is
            // lastBadHtml, assets are read through a file descriptor, and anything else goes to
            // FileInfoTask by URI. Each path ends in a listener that is expected to call
            // showTrackInfo.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                // A live stream whose URI equals lastBadHtml, or is null, skips the network lookup
                // and opens the dialog with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        final MetadataFetchTask.ResultListener metadataListener =
                                new Audio238633$16(this, item);

                        trackInfoTask = new MetadataFetchTask(metadataListener);
                        ((MetadataFetchTask) trackInfoTask).execute(item.uri);
                    } else {
                        // TrackInfo2.empty() makes setTrackInfo show only the item's own title and
                        // description.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    // Kept set during the lookup so a recreation in between saves it as
                    // "GettingTrackInfo".
                    trackInfoItem = item;

                    final TrackInfoListener assetTrackInfoListener =
                            new Audio238633$17(this, item);

                    // Assets need an AssetFileDescriptor, so they cannot use the URI-based
                    // FileInfoTask.
                    if (item.isAsset()) {
                        trackInfoTask = new AssetTrackInfoTask(assetTrackInfoListener);

                        try {
                            String filePath = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;

                            // The playlist folder is prefixed to the asset path: folder "music"
                            // and uri "a.mp3" give "music/a.mp3"; a null or empty folder leaves
                            // the uri as is.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                filePath = assetFolder + "/" + filePath;
                            }

                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, which leads to the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            ((AssetTrackInfoTask) trackInfoTask).execute(new AssetFileDescriptor[]{afd});

                        } catch (IOException exception) {
                            // On failure the lookup state is cleared so a later request starts
                            // clean.
                            exception.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            // Posted instead of run inline, so the progress dialog is removed
                            // after showDialog has finished preparing it.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DialogId.TRACK_INFO_PROGRESS_ID);
                                        showToast(getString(R.string.error_could_not_get_selected_item));
                                    }
                                });
                            }
                        }
                    } else {
                        // Local files and other non-asset items are read by URI.
                        trackInfoTask =
                                new FileInfoTask(assetTrackInfoListener);
                        ((FileInfoTask) trackInfoTask).execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // No item to look up: the progress dialog is taken down and the user told, through
                // the same posted path as the failure above.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DialogId.TRACK_INFO_PROGRESS_ID);
                        showToast(getString(R.string.error_could_not_get_selected_item));
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null) {
                // SEQUENTIAL checks the "shuffle off" entry and any other mode the "shuffle on"
                // entry.
                MenuItem shuffleOn = shuffleMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );

                if (shuffleOn != null) {
                    shuffleOn.setChecked(true);
                }
            }

        }

        // The variable is reused for the repeat menu; an unknown repeat mode checks "repeat off".
        shuffleItem = menu.findItem(R.id.repeat_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;

                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatItem = subMenu.findItem(id);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the two dialogs of this screen on first use; Android keeps each instance until
     * removeDialog, and onPrepareDialog refills it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DialogId.TRACK_INFO_PROGRESS_ID:
                // An indeterminate spinner shown while trackInfoTask runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling with back stops the lookup and clears its item; removing the dialog
                // discards the instance so a later request creates a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DialogId.TRACK_INFO_PROGRESS_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            // The info dialog's content view is created here and stored for onPrepareDialog and
            // onSaveInstanceState.
            case DialogId.TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Both listeners clear showingTrackInfo, so a closed dialog is not reopened or
                // measured on the next save.
                dialog = new android.support.v7.app.c.a(this).a()
                        .a(trackInfoView)
                        .a(new ClickListener())
                        .a(new CancelListener())
                        .b();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Request codes 1, 2 and 3 are the ones requestStoragePermissionForRingtone passes; on a grant
     * the ringtone type for the code is set for the position kept in pendingPermissionType.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // An empty grantResults array, as on a cancelled request, counts as denied and does
            // nothing.
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Storage permission was granted - proceed with the original action now
                    setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Storage permission was granted - proceed with the original action now
                    setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Storage permission was granted - proceed with the original action now
                    setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }

                break;

            default: // for any unknown request, call superclass method
                // Other request codes belong to the superclass; the pending pair is still cleared
                // below.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset both types of permissions and allow new request
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Request 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission; if writing is now allowed, the stored request continues to
     * the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes pass straight to the superclass.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestStoragePermissionForRingtone(pendingPermissionRequest, pendingPermissionType);
                }

            } else {
                // Write access still missing: the pending request is dropped so a later attempt
                // starts fresh.
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Coming back to a stopped screen asks the manager's status: an already expanded playlist is
     * expanded again, a saved one is loaded if no older than one day (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are re-fetched; resource-built ones stay as they are.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio238633_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // The maximum age matches the one-day value onCreate uses for a normal load.
                loadPlaylist(24 * 3600000L);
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

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back; a key renamed on one side but not the other loses
     * that state on rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only a lookup in progress writes the item; onCreate treats a missing key as no lookup.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset comes from the live view and only while the dialog is open; otherwise
        // the last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStarted);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, registers the receivers for service, ringtone and playlist
     * broadcasts, adds the cache service for the podcast player, then redraws progress. Each
     * receiver is registered only when its field is null, and onStop sets the fields back to null.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a changed player preference takes effect after the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bind while the first connection is still on its way.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // PLAYER_TYPE 0 travel with the binding intent.
            Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Audio service broadcasts cover state, now playing text, position, track change and
        // errors; AudioServiceReceiver compares against the same action strings.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Playlist manager results, including NOT_LOADED which triggers an expansion and ERROR
        // which stops the refresh animation.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio238633.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238633.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238633.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // The podcast player keeps remote tracks in the download cache.
        if (playerType == PlayerType.PODCAST) {
            if (!cacheServiceBound) {
                bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
            }

            if (cacheReceiver == null) {
                // The cache broadcast actions use their own prefix; AudioCacheServiceReceiver
                // compares against exactly these strings, so both places must change together.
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

        // Redraws the seek bar and buttons; if the service is not connected yet,
        // onServiceConnected calls this again.
        refreshProgressUi();
    }

    /**
     * Undoes onStart: saves a manager-backed playlist, cancels the cache refresh, unbinds both
     * services and unregisters every receiver, so the next onStart can register them again without
     * doubles.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so two writes of the playlist
        // file do not overlap.
        if (playlistExpandable && !Audio238633_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Both binding flags are cleared, letting the next onStart bind again.
        if (serviceBound) {
            unbindService(serviceConnection);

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
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Nulling these makes the next refresh look the views up again and take the service's
        // current text for the title.
        trackTitleView = null;
        seekBar = null;

        // Leaves the refresh action idle while the screen is not visible.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A real swatch colours the controls bar; the theme foreground colour is applied to the
     * control icons in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarThemeColor) {
        // -1 means no swatch colour, and the bar keeps its layout background.
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatch);
            }
        }

        applyThemeColors(toolbarThemeColor);
    }

    /**
     * Tapping a row plays that track; negative positions, which the adapter may report for no row,
     * are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a track's context menu. Each entry's item id is the playlist position and its group
     * id the action (Menu.NONE is 0, so the groups are 6 for info, 1 ringtone, 2 notification, 3
     * alarm and 4 share); onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the item exists, as the lookup needs it.
                menu.add(Menu.NONE + 6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is left out on devices without a phone radio.
            if (ringtoneMenuEnabled && hasCellularPhone()) {
                menu.add(Menu.NONE + 1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(Menu.NONE + 2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(Menu.NONE + 3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(Menu.NONE + 4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // onCreateContextMenu stores the track position as the item id and the action as the group
        // id. The id read here is therefore a playlist index, not a menu resource id, and -1 means
        // the item is not one of ours.
        int position = item.getItemId();

        if (position != -1) {
            final int pendingPosition = position;

            // Group ids pick the action; for ringtone, notification and alarm the digit is also
            // the permission request code passed on.
            switch (item.getGroupId()) {
                case (Menu.NONE + 1):
                    if (ringtoneMenuEnabled) {
                        // Writing system settings is checked first: if allowed the flow goes
                        // straight to the storage permission, otherwise to the system settings
                        // screen first, with the request kept in the pending fields.
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(1, pendingPosition);
                        } else {
                            requestWriteSettingsPermission(1, pendingPosition);
                        }
                    }

                    break;

                case (Menu.NONE + 2):
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(2, pendingPosition);
                        } else {
                            requestWriteSettingsPermission(2, pendingPosition);
                        }
                    }

                    break;

                case (Menu.NONE + 3):
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(3, pendingPosition);
                        } else {
                            requestWriteSettingsPermission(3, pendingPosition);
                        }
                    }

                    break;

                // Shares the chosen track's text rather than the playing one; a missing item or
                // playlist gives a toast and no share.
                case (Menu.NONE + 4):
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);

                                // The same fallback as the options menu share: listening_to with
                                // the name ThemeColors gives for colorTheme.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ThemeColors.getName(this, colorTheme));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;

                // The item is stored before showDialog because onPrepareDialog reads it to start
                // the lookup.
                case (Menu.NONE + 6):
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(DialogId.TRACK_INFO_PROGRESS_ID);
                        }
                    }

                    break;

                // Group 11 downloads the track and asks for it to play afterwards; without a bound
                // cache service the request goes to it as a started-service DOWNLOAD intent with
                // FROM_URI and AUTOPLAY extras.
                case (Menu.NONE + 11):
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                // The application context is used so the started service does not
                                // hold this activity.
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;

                // Group 12 is the same download without autoplay; live streams and items that are
                // not downloadable are skipped.
                case (Menu.NONE + 12):
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case (Menu.NONE + 13):
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;

                // Groups 14 and 15 both play the chosen track.
                case (Menu.NONE + 14):
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;

                case (Menu.NONE + 15):
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;

                // Pausing applies only when the chosen row is the service's current track in this
                // same playlist; other rows do nothing.
                case (Menu.NONE + 16):
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case (Menu.NONE + 17):
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Group 18 restarts a track at zero. For the service's current track it seeks to
                // 0; in both cases 0 is stored in the cache under the track's URI, and the rows
                // redraw only when something was stored or sought.
                case (Menu.NONE + 18):
                    if (audioService != null &&
                            playlist != null) {
                        boolean updateList;

                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // Auto play is switched off first, so the seek does not start playback
                            // on its own.
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.putInt(playlist.getUri(position), 0);
                            }

                            updateList = true;

                        } else if (cacheService != null) {
                            // A track that is not current is only reset through the cache entry,
                            // which needs the bound cache service.
                            cacheService.putInt(playlist.getUri(position), 0);

                            updateList = true;

                        } else {
                            updateList = false;
                        }

                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Group 19 deletes the cached file, through the bound cache service or a started
                // DELETE intent.
                case (Menu.NONE + 19):
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;

                // Unknown groups go to the superclass.
                default:
                    handled = false;
                    break;
            }

        } else {
            handled = false;
        }

        return handled ? true :
                super.onContextItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)" with only the present parts and commas between them,
     * then adds a remote track's URI. Example: title "Song", artist "A", no album, year "1999",
     * local file gives "Song (A, 1999)"; with an empty title the URI alone is used. The result is
     * always wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                text = title;

                // The brackets are added only when at least one of artist, album or year is
                // present, so a bare title stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum) {
                            text += ", " + album;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }

                    } else if (hasAlbum) {
                        text += album;

                        if (hasYear) {
                            text += ", " + year;
                        }

                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += audioItem.uri;
                }
            } else {
                // With no title the URI stands in; with neither, text stays empty.
                String url = audioItem.uri;

                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        // Even an empty text is passed through listening_to, so the returned string is not empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * True only for a non-null URL other than the last one marked bad; a null URL returns false.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays and save it
     * afterwards. The empty expander playlist is handed over through a static setter before the
     * intent, since the service reads it from there; the result arrives as PLAYLIST_EXPANDED or
     * ERROR, either of which stops the animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238633.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio238633_PlaylistManager.class);

        // Same id and owner as the playlist built in onCreate, so later isSameAs comparisons match
        // both.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio238633/playlist_719654_605300_238633";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Must be set before startService, or the service could start on the previous static
        // playlist.
        Audio238633_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio238633_track_files);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio238633_track_titles);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio238633_track_descriptions);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio238633_track_types);

        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME",
                "Audio238633_playlist.json");

        // The manager writes the expanded playlist to the JSON file itself, so the EXPANDED
        // handler does not save again.
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Started here and stopped by PlaylistManagerReceiver on EXPANDED or ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the playlist from the JSON file; PLAYLIST_LOADED brings it in,
     * PLAYLIST_NOT_LOADED starts an expansion instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238633.PlaylistManager.action.LOAD",
                null, this, Audio238633_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME",
                "Audio238633_playlist.json");
        // Maximum age in milliseconds the saved file may have to be accepted; callers pass 0 or
        // one day.
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Hands the current playlist to the manager through the static setter, then starts its SAVE
     * action for the same JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238633.PlaylistManager.action.SAVE",
                null, this, Audio238633_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME",
                "Audio238633_playlist.json");

        // Set before startService so the service saves this playlist and not an earlier one.
        Audio238633_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    /**
     * Reads the shuffle mode from the file shared with setShuffleMode; an absent key gives
     * SEQUENTIAL, and a stored value must be a ShuffleMode name or valueOf throws.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.example.player.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            // The stored name is what setShuffleMode writes with mode.name().
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Further fallbacks: the playlist's mode, then the service's, then SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Repeat counterpart of getShuffleMode: the REPEAT_MODE key of the same file, OFF when absent,
     * and a stored value must be a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.example.player.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Shows the current playlist: creates the adapter on first use or hands it the new playlist,
     * gives it the cache, scrolls to the saved row, and starts the first track when a refresh is
     * pending.
     */
    private void refreshList() {
        if (recyclerView != null) {
            // This screen acts as the adapter's context, click listener and context menu listener
            // at once.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_audio238633));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The rows show the cache entries' states, also when the cache was loaded first.
            ((PlaylistAdapter) recyclerView.getAdapter()).setCache(cacheService);

            // getPreferences is this activity's own file, separate from the shared modes file;
            // saveListPosition writes listIndex, 0 when absent.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh needs both the playlist and the service; otherwise it stays
            // pending for onServiceConnected.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Playback starts at track 0 only when the service is stopped, or paused on
                // another playlist; a pause on this playlist is left as it is.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, redraws the icon,
     * stores the mode and toasts. When both names point to one object, the hasSameOrder check
     * stops it from being shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Choosing SEQUENTIAL only sets the mode; the current order is not restored here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList;

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }

        // Without a service playlist only the local list and the preference change.
        if (serviceList != null) {
            serviceList.shuffleMode = mode;

            boolean shouldShuffle;

            // Shuffled only if its order differs from the newly shuffled local list, or when there
            // is no local list.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    shouldShuffle = !serviceList.hasSameOrder(playlist);
                } else {
                    shouldShuffle = true;
                }
            } else {
                shouldShuffle = false;
            }

            if (shouldShuffle) {
                serviceList.shuffle();
            }
        }

        // Icon and preference are updated even without any playlist, so the choice carries over to
        // the next one built.
        updateShuffleIcon(mode);

        SharedPreferences preferences = getSharedPreferences("com.example.player.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode called right after sees the new
                // value.
                editor.commit();
            }
        }

        // Menu selections pass null and show no toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL sets the plain icon and the dark tint, SHUFFLE only switches the tint to light;
     * any other value falls through to the SEQUENTIAL case, as default comes before it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
                // The default label sits directly above SEQUENTIAL, so unknown modes share its
                // code.
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Only the tint changes; the icon set for SEQUENTIAL stays.
                case SHUFFLE:
                    shuffleButton.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat indicator: OFF and unknown values show the plain icon in the dark tint; ONE_TRACK the
     * single-track icon in the light tint; ALL_TRACKS the plain icon in the light tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
                    break;

                // The distinct single-track icon tells ONE_TRACK apart from ALL_TRACKS, which
                // shares the plain icon.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // This later setColorFilter call replaces the one above, so ALL_TRACKS ends up
                    // with the light tint.
                    repeatIndicator.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the playlist, redraws the icon, stores the mode
     * and toasts; null toastMessage shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            // The service is given the mode directly; unlike shuffle, no playlist of the service
            // is touched here.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getSharedPreferences("com.example.player.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Moves the playlist to pos, and if the adapter has an item there and the service is
     * connected, hands over the playlist and sends a play intent with that index. Without a
     * service it only moves the index.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        // The item is fetched through the adapter, so a pos outside its rows gives null and no
        // playback.
        AudioItem audioItem = adapter != null ? adapter.getItem(pos) : null;

        // Both conditions are needed: the play intent's action and target class come from the
        // service object.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            // The index sent here plays that position of the playlist just handed to the service.
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", pos);
            startService(intent);

            // Forces refreshProgressUi to take the new now playing text for the title.
            trackTitleView = null;

            // When not bound, the same intent is used to bind and onServiceConnected redraws;
            // otherwise the redraw happens now.
            if (!serviceBound) {
                serviceBinding = true;

                bindService(intent, serviceConnection, BIND_AUTO_CREATE);

            } else {
                refreshProgressUi();
            }
        }
    }

    /**
     * Called back by the lookup tasks' listeners with the result. The task and item are cleared at
     * once; the dialog switch is posted to the handler so it runs on the main thread, which the
     * dialog calls need.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 result) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            // Order inside the post: remove the spinner, fill the fields, reset the scroll, mark
            // the dialog as open, then show it so onPrepareDialog sees the new values.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DialogId.TRACK_INFO_PROGRESS_ID);
                    setTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogId.TRACK_INFO_DIALOG_ID);
                }
            });
        }
    }

    /**
     * Fills the dialog fields. With metadata the title becomes the item title, two line separators
     * and the song title, and the shoutcast section five lines of status, listeners, peak, maximum
     * and bitrate; without metadata only the title is set and the shoutcast text is empty. Artist,
     * album and year are always blanked and the description comes from the item.
     */
    private void setTrackInfo(AudioItem audioItem, TrackInfo2 result) {
        // Compared by reference with the shared empty instance, so only that object counts as no
        // metadata.
        if (result != null && result != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");

            // An empty song title leaves the item title alone, with no trailing blank lines.
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newline + newline +
                        result.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            StringBuilder stringBuilder = new StringBuilder();

            // A status of 0 reads as offline, any other value as online.
            String msg = result.status != 0 ? getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);

            stringBuilder.append(msg);
            stringBuilder.append(newline);
            msg = getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners);
            stringBuilder.append(msg);
            stringBuilder.append(newline);
            msg = getString(R.string.metadata_peak_listeners, result.peakListeners);
            stringBuilder.append(msg);
            stringBuilder.append(newline);
            msg = getString(R.string.metadata_max_listeners, result.maxListeners);
            stringBuilder.append(msg);
            stringBuilder.append(newline);
            msg = getString(R.string.metadata_bitrate, result.bitrate);
            stringBuilder.append(msg);

            trackInfoShoutcast = stringBuilder.toString();
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        // Blank values hide these three sections in onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    // Syncs the service with a freshly loaded playlist, keeping the service's current track
    private void restoreServicePlaylist(Playlist loadedPlaylist) {
        // Without a service or a loaded playlist there is nothing to sync.
        if (audioService != null && loadedPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();

            if (playingPlaylist != null) {
                Playlist.prepare();

                // If the service is on a playlist that doesn't match ours, it is only updated when
                // it is the same playlist as the loaded one; a different playlist is left
                // untouched and the method returns without handing over.
                if (!playingPlaylist.matches(playlist)) {
                    if (!playingPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    // The service's own index is kept when its item at that index is the item it
                    // reports as current.
                    int playingIndex = playingPlaylist.getCurrentIndex();

                    // Otherwise the service's current item is searched in the loaded list, first
                    // as an item and then by URI; with no current item the index becomes -1.
                    if (playingIndex == -1 ||
                            !AudioItem.areSame(
                                    playingPlaylist.getItem(playingIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            // preserve the same item from the service
                            playingIndex = loadedPlaylist.indexOf(currentItem);

                            if (playingIndex == -1) {
                                playingIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the loaded playlist's own current
                    // index.
                    if (loadedPlaylist.isValidIndex(playingIndex)) {
                        loadedPlaylist.setCurrentIndex(playingIndex);
                    }
                }

                // The loaded list takes over the service's playback state so the rows show what is
                // really playing.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached also when the service had no playlist, which then receives the loaded one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Records the request and position, then either acts at once if storage writing is already
     * granted, or asks for the permission (after a rationale dialog when Android says one should
     * be shown); a grant comes back in onRequestPermissionsResult under the same request code.
     */
    private void requestStoragePermissionForRingtone(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = position;

        // Check for the external storage permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // If you do not have permission, request it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Only the positive button goes on to the system permission request, using the
                // request code kept in pendingPermissionRequest; any other button clears the
                // pending pair.
                DialogInterface.OnClickListener dialogClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Yes button clicked
                                        ActivityCompat.requestPermissions(
                                                Audio238633.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // No button clicked or any other button
                                    default:
                                        // The negative case falls into default, so any
                                        // non-positive button clears the pending request.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener dialogCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        };

                // The dialog is cancellable; cancelling clears the pair in the same way as a
                // negative answer.
                String message =
                        getString(R.string.file_save_permission_request);
                showPermissionDialog(message, dialogClickListener, dialogCancelListener);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: 1, 2 and 3 map to ringtone, notification and alarm, and the
            // pair is cleared since nothing is pending any more.
            switch (requestCode) {
                case 1:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after acting, so a later onActivityResult does not repeat the request.
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Records the request, then shows a dialog whose positive button opens the system screen for
     * writing settings; onActivityResult with code 50 continues the flow.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = position;

        DialogInterface.OnClickListener dialogClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes button clicked
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings page of this app only.
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                // 50 is the code onActivityResult checks to resume the pending
                                // request.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // No button clicked or any other button
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener dialogCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                };

        String message =
                getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, dialogClickListener, dialogCancelListener);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which value.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                DialogInterface.OnCancelListener cancelListener) {
        // The builder's methods are called in this order: message, the two buttons, the cancel
        // listener, then build and show.
        new android.support.v7.app.c.a(this).b(message)
                .a(clickListener)
                .b(clickListener)
                .a(cancelListener)
                .b().show();
    }

    /**
     * Before Android 6.0 (API 23) the permission is granted at install, so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            // Created once with empty text and reused, so repeated messages replace each other
            // rather than queueing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid position, not a live stream,
     * and for ringtones a phone radio; only then starts SetRingtoneService with the item, folder
     * and type. Each failed check gives its own toast.
     */
    private void setRingtoneOrSound(int adapterPosition, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        // External storage must be mounted
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item;

                // Positions are checked against the playlist because the value comes from a menu
                // or a pending request that may predate a playlist change.
                if (playlist.isValidIndex(adapterPosition)) {
                    item = playlist.getItem(adapterPosition);
                } else {
                    item = null;
                }

                if (item != null) {
                    // Live streams have no file to set, so they are refused with the ringtone
                    // type's name in the message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                    } else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                    } else {
                        // The service receives the item, the playlist folder (for asset paths) and
                        // the RingtoneManager type; it reports back as RINGTONE_SET or ERROR
                        // broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A phone radio is assumed present unless the telephony service says PHONE_TYPE_NONE.
     */
    private boolean hasCellularPhone() {
        boolean hasCellularPhone = false;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            hasCellularPhone = telephonyManager.getPhoneType() !=
                    TelephonyManager.PHONE_TYPE_NONE;
        } else {
            // A null telephony service counts as having a phone, so the ringtone entry stays
            // offered.
            hasCellularPhone = true;
        }

        return hasCellularPhone;
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;

        switch (ringtoneType) {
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
                // Reached only by a type outside the three handled ones.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * With the refresh item present, it is handed to the support menu helper and the flag cleared;
     * without it the flag is set so onCreateOptionsMenu starts the animation when the item
     * appears.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }

    /**
     * Always clears the flag, so a menu created later does not restart an animation that has
     * already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }

        progressStarted = false;
    }

    /**
     * Writes the first fully visible row, and with a playlist also its playback state name and
     * current index, to the activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 comes back when no row is fully visible, for example in an empty list, and is
            // stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // Storing 0 instead of -1 keeps scrollToPosition in refreshList at a valid row.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // State and current track are written only when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Redraws seek bar, times, title and buttons from the service. The bar is enabled only when
     * the service plays this playlist; while it plays, progressRunnable is scheduled to update
     * once a second.
     */
    private void refreshProgressUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Other playlists playing, or no service, leave the bar disabled so the user cannot
            // seek them from here.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress values are positions on
                    // the same scale the service reports.
                    seekBar.setMax(audioService.getDuration());

                    // A null title view means no text was set since the last reset, so the
                    // service's current text is taken.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();

                    // -1 means the service has no position yet; the bar and time show 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String durationAsStr = TimeFormatter.format(pos);
                        setCurrentTimeText(durationAsStr);

                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        String durationAsStr = TimeFormatter.format(duration);
                        setTotalTimeText(durationAsStr);
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Only a playing track schedules updates; the runnable keeps rescheduling
                    // itself while playback lasts.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener seeks only for user drags; progress set by the updates above comes
                // with fromUser false and is ignored.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                                // Dragging updates the time text even when seeking is not applied,
                                // as long as a service exists.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingThisPlaylist()) {
                                            audioService.seekTo(i);
                                        }

                                        String durationAsStr = TimeFormatter.format(i);
                                        setCurrentTimeText(durationAsStr);
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                // Buttons follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Disabled when the service is absent or on another playlist.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True only when the service exists and plays a playlist isSameAs this one.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Pause is shown only when playing and the playing list is this one; otherwise play is shown,
     * so exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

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
     * Stores the text as statusText, which onSaveInstanceState keeps and the stop handling
     * compares against the no-track text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Works out the light colour from the given foreground, or from the toolbar theme when -1 is
     * given, and a dark colour as the theme's secondary text colour for it. Transport buttons and
     * times get the light colour, the shuffle and repeat indicators the dark one.
     */
    private void applyThemeColors(int foregroundColor) {
        if (foregroundColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                this.lightColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.lightColor = foregroundColor;
        }

        // Without a toolbar theme the dark colour equals the light one.
        this.darkColor = this.lightColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            this.darkColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), this.lightColor);
        }

        // Each view is looked up again here, so this works before and after the controls stub is
        // inflated.
        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(lightColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(lightColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start in the dark tint; updateShuffleIcon and updateRepeatIcon switch
        // the active mode's indicator to light.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(lightColor);
        }
    }

    /**
     * The view is looked up once and then reused; it stays null only if the layout has no such
     * view.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The cache's string value for a URL is taken as a file path; the file must exist on disk for
     * the entry to count as downloaded.
     */
    private boolean isCachedFileExisting(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getString(url)).exists();
    }

    /**
     * Ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on them, so
     * the two must stay distinct.
     */
    private static final class DialogId {
        public static final int TRACK_INFO_PROGRESS_ID = 3;
        public static final int TRACK_INFO_DIALOG_ID = 2;

        private DialogId() {
        }
    }

    /**
     * The info dialog's button only marks the dialog as closed.
     */
    private class ClickListener implements DialogInterface.OnClickListener {
        private ClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int tag) {
            showingTrackInfo = false;
        }
    }

    /**
     * Back or outside-touch cancel marks the dialog closed too.
     */
    private class CancelListener implements DialogInterface.OnCancelListener {
        private CancelListener() {
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
        }
    }

    /**
     * Redraws controls from the audio service's broadcasts. All of them are ignored while the
     * service is not playing this playlist, so another screen's playback does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Checked once per broadcast, against the current playlist and service.
            if (isPlayingThisPlaylist()) {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
                    String stateChanged = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);

                    // The STATE extra must hold a PlaybackState name; valueOf throws for anything
                    // else.
                    switch (AudioService.PlaybackState.valueOf(stateChanged)) {
                        // Stopped resets bar and time to zero, shows play, stops the blink with
                        // the time visible, and blanks the title unless it already shows the
                        // no-track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if(blinkHandler != null && currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Keeps the no-track placeholder but clears a stopped track's title.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;

                        // Playing redraws progress, which also schedules the per-second updates,
                        // and stops any blink left over from a pause.
                        case Playing:
                            refreshProgressUi();

                            updatePlayPauseButtons(true);

                            if(blinkHandler != null && currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;

                        // Paused starts the blink, which flashes the current time until another
                        // state stops it.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if(blinkHandler != null) {
                                blinkHandler.start();
                            }

                            break;

                        // While preparing, the pause button is already shown and the time reset to
                        // 0:00 so the old track's position does not linger.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if(blinkHandler != null && currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Reset the playback time
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn for every state change so the current track's mark follows
                    // playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates need the seek bar found earlier; before that they are
                    // dropped.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        String durationAsStr = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(durationAsStr);
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows the no-track placeholder; a text that arrives while
                    // stopped blanks the title, unless the title already holds the placeholder.
                    String nowPlayingText = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");

                    if (nowPlayingText == null ||
                            nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        // Keeps a stopped player from showing a track title again.
                        if (audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitleText(nowPlayingText);
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                    // Errors replace the title text; a broadcast without a message changes
                    // nothing.
                    String errorMessage = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Updates bar and time from the service, then schedules itself 1000 ms later while the service
     * still plays; it stops by not rescheduling.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();

                if (pos != -1) {
                    seekBar.setProgress(pos);
                    String durationAsStr = TimeFormatter.format(pos);
                    setCurrentTimeText(durationAsStr);

                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                // Rescheduling on the seek bar ties the loop to the view; a seek bar nulled in
                // onStop ends it at the next tick.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * On connect the service is taken from the binder, progress is redrawn, and the playlists are
     * brought together: an empty service list gets ours, and an equal one becomes our instance so
     * both share the current index and state.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, which get() returns.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshProgressUi();

            // A service that is already paused when binding starts the time blink, as a Paused
            // broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if(blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            // No local playlist yet: the service keeps its own, and the loaded playlist syncs it
            // later.
            if (playlist == null || audioService == null) {
                // Do not modify the playlist of the service
            } else {
                Playlist serviceList = audioService.getPlaylist();

                // A missing or empty service playlist is replaced with ours, without starting
                // playback.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Adopting the service's instance means local moves and its playback act on
                    // one object; a different non-empty playlist is left alone.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // A refresh requested before the service connected starts the first track now.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Icons are redrawn from the stored modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until the next connect or
        // onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connecting queues the cache load from its data file; LOADED then arrives at
     * AudioCacheServiceReceiver, which starts the cache refresh.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // The file name is specific to this screen, so each screen keeps its own cache
            // entries.
            cacheService.queueLoad("Audio238633_cache.dat");
        }

        // Disconnect clears the bound flag, so onStop does not unbind a lost connection.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Receives the ringtone service's result broadcasts; neither branch acts on them here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes in the playlist manager's results. LOADED and EXPANDED both install the manager's
     * playlist with the stored modes, sync the service and redraw; LOADED also saves it again,
     * EXPANDED stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.talvalia.anna.All.fayrouz2018.Audio238633.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, so it compares the service's list with
                // the old local one: a service with no list or with this one gets the new list.
                boolean needRestoreServiceList =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result through a static holder; a null there leaves
                // the screen as it was.
                Playlist loadedPlaylist = Audio238633_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before the list is redrawn, so refreshList's
                    // pending-refresh check sees the updated service playlist.
                    restoreServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving right after loading writes the playlist with the current modes back
                    // to the file.
                    savePlaylist();

                    // Forces the new list onto the service even where restoreServicePlaylist
                    // returned early for a non-matching list.
                    if (needRestoreServiceList) {
                        // restore the service playlist as it was used before
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshProgressUi();

                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved file falls back to a full expansion.
                expandPlaylist();

            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238633.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238633.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as LOADED, but without saving, as the manager saves after
                // expanding, and without the progress and blink redraw.
                boolean needRestoreServiceList =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio238633_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    restoreServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (needRestoreServiceList) {
                        // restore the service playlist as it was used before
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stopped even when no playlist came back, so the animation never runs on.
                stopRefreshAnimation();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238633.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus; only ERROR_EXPANDING has an effect,
                // ending the animation.
                String stringValue = intent.getStringExtra(
                        "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");

                if (stringValue != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(stringValue);

                    switch (status) {
                        // Other errors leave the animation untouched.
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
     * Reacts to cache broadcasts: LOADED starts the cache refresh, ERROR shows its message, and
     * another action with AUTOPLAY true plays the track with the given URI. In every case the
     * adapter is handed the cache service again.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any earlier refresh task is replaced without being cancelled; each runs to the end
            // on its own.
            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                metadataTask = new CacheRefreshTask();
                metadataTask.activity = Audio238633.this;
                metadataTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
                // showToast ignores a missing message, so an ERROR without text shows nothing.
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            } else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null) {
                // Downloaded to be played: it plays from the cache.
                playTrackAt(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }

            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            // Giving the cache to the adapter on every broadcast keeps row states in step with
            // each change.
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
        }
    }

    /**
     * Background pass over the playlist that brings cache entries in line with the files on disk
     * and with what the player is doing. It reads the activity's fields from the worker thread and
     * returns whether any entry changed, so the rows redraw only when needed.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Set by the creator before execute; every field read goes through it.
         */
        Audio238633 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updateList = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Cache settings are read once per pass so all items are judged by the same
                // values.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isOnline;
                    boolean isPlayingThisList = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in as current, so
                    // no row is taken for the playing track.
                    AudioItem currentItem = isPlayingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // The cancelled check on each step lets onStop end a long pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isOnCurrentTrack = audioItem.isSameAs(currentItem);

                            // Downloaded entries whose file is gone, or whose caching is off, are
                            // marked false; QUEUED ones are downloaded when auto download is on;
                            // PLAYING or STREAMING entries that are not the current track go back
                            // to STOPPED.
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // Downloaded entries get false stored for their URL, unless
                                // caching is on and the cached file is still on disk.
                                if (cacheItem.downloaded) {
                                    isOnline = cacheEnabled && activity.isCachedFileExisting(url);

                                    if (!isOnline) {
                                        activity.cacheService.putBoolean(url, false);
                                        updateList = true;
                                    }
                                }

                                // Only the state read before the writes above is used, so one pass
                                // makes one change per rule.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Download pending files
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // The playing marks stay only on the service's current track
                                    // of this playlist.
                                    if (!isPlayingThisList || !isOnCurrentTrack) {
                                        // Fix playing and streaming files
                                        activity.cacheService.putEntry(url, CacheItem.CacheState.STOPPED);
                                        updateList = true;
                                    }
                                }
                            }

                            // The current track's entry is set from the service: STREAMING when it
                            // plays from the network, PLAYING when from a file, PAUSED when
                            // paused; a stopped service leaves it.
                            if (isPlayingThisList && isOnCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    isOnline = activity.audioService.isStreaming();

                                    if (isOnline) {
                                        activity.cacheService.putEntry(url, CacheItem.CacheState.STREAMING);
                                        updateList = true;
                                    } else {
                                        activity.cacheService.putEntry(url, CacheItem.CacheState.PLAYING);
                                        updateList = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    // A paused current track gets PAUSED, so its row differs from
                                    // a stopped one.
                                    activity.cacheService.putEntry(url, CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a service only the downloaded files are checked; play states are
                    // left as they are.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.downloaded) {
                                    boolean exists = cacheEnabled && activity.isCachedFileExisting(url);

                                    if (!exists) {
                                        activity.cacheService.putBoolean(url, false);
                                        updateList = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the task is raw-typed; onPostExecute unboxes it.
            return Boolean.valueOf(updateList);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows only for a pass that was not cancelled and
         * changed something.
         */
        @Override
        protected final void onPostExecute(Object arg) {
            Boolean updateList = (Boolean) arg;

            // The activity's list view may be gone by now, so it is checked before use.
            if (!isCancelled() && updateList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Empties the texts that the track info dialog shows.
    static void clearTrackInfoFields(Audio238633 activity) {
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    // A new track info starts at the top of the dialog.
    static void prepareTrackInfoView(Audio238633 activity) {
        activity.trackInfoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    static void updateTrackInfoView(Audio238633 activity) {
        if (activity.trackInfoView != null) {
            activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
        }
    }
}
