/*
 * Runs an audio playlist screen. It lists the tracks in a RecyclerView, binds AudioService to play
 * them, and mirrors the service's state in a control bar with transport buttons, shuffle, repeat,
 * a seek bar and time labels. A plain playlist is built from the track array resources. An
 * expandable one is loaded, expanded and saved by Audio239023_PlaylistManager, whose broadcasts
 * hand back a shared current playlist that this screen adopts. For the podcast player type it also
 * binds AudioCacheService and runs CacheSyncTask. Context menu choices lead to sharing, track info
 * dialogs, downloads and setting sounds behind permission requests.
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

public class Audio239023 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this screen shares it. isParentReachable asks it, with the
     * "material" key, whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Last text given to setTrackTitle. It is saved and restored so the title survives recreation.
     * When playback stops it is compared with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * -1 means not yet set; onCreate replaces it with ThemeColors.getDefault. The share texts fall
     * back to the ThemeColors name of this value when no track text exists.
     */
    int accentColor = -1;

    /**
     * Set by playerConnection once the bind completes and nulled in onDestroy. Clicks, menu
     * choices and broadcasts can arrive before the connection, so every use checks it for null.
     */
    private AudioService audioService;
    /**
     * Bound only for the podcast player type and filled in cacheConnection. CacheSyncTask reads it
     * from its background thread, and refreshList passes it to the adapter even when it is still
     * null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Kept so onStop can cancel a sync that is still running. The AudioCacheServiceReceiver
     * creates a new task for each LOADED broadcast.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it,
     * onSaveInstanceState reads its scroll offset, and refreshTrackInfoState scrolls it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is saved only while dialog 2 shows, restored with
     * a default of 0, and reset to 0 for each new track info.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2. A null or empty value hides the matching heading, divider line and
     * text view in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 shows; non-null means a fetch is
     * in progress. onCreate counts a restored value as work in progress and so loads the playlist
     * with a maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Fetch started for dialog 3. It is cancelled when that dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo when the result comes back.
     */
    Loadable trackInfoTask;
    /**
     * URL for which hasNewHtml reports false, so dialog 3 skips the remote fetch for it. It is
     * saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and item index of a set-as-sound request
     * that is waiting for a permission answer. -1 in both means nothing is waiting; every refusal,
     * cancel or completion resets both.
     */
    private int pendingType = -1;
    private int pendingGroup = -1;
    /**
     * True when the track arrays describe a playlist that the manager must load or expand. It
     * turns on loading in onCreate, the status check in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList and the service connection start track 0 once both the playlist and
     * the service exist. onCreate clears it before any load starts.
     */
    private boolean pendingRefresh;
    /**
     * Set while a configuration change keeps the instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item. It is null before the options menu is built and after the action has
     * been removed for a playlist that is not expandable.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before refreshMenuItem existed, so
     * onCreateOptionsMenu starts it later. It is saved across recreation and cleared by
     * hideRefreshProgress.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh action. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is meant to show. The dialog's button and cancel listeners clear it, and
     * it is saved and restored so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. When the service holds the same playlist, the service's instance
     * replaces it, so the list and the service then share one object and its current index.
     */
    private Playlist playlist;
    private Cache cacheReader;


    /**
     * Read from PodcastPreferences in each onStart. PODCAST turns on the cache service binding and
     * its receiver.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single reusable toast for showToast. A new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Icon color of the controls, and the dimmer tint used for shuffle and repeat while they are
     * off. applyThemeColors recomputes both from the toolbar theme or the swatch text color.
     */
    private int iconColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true in onServiceConnected. bindRequested marks a bind already asked
     * for, so onStart does not bind twice before the connection arrives. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private boolean allowRingtone = true;      // true to allow Ringtone in context menu
    private boolean allowNotificationSound = true; // true to allow Notification Sound in context menu
    private boolean allowAlarmSound = true;    // true to allow Alarm Sound in context menu
    private boolean allowShare = true;         // true to allow Share in context menu
    private boolean allowShareAction = true;   // true to show Share button in actionbar
    /**
     * Looked up lazily. onStop clears seekBar and trackTitleView so that the progress loop ends
     * and the next bind looks the views up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Background color of the control bar, taken from the toolbar swatch in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Phase of the blink used while paused; the blink runnable flips it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Main-thread handler. Dialog removal and track info display are posted through it so they run
     * after the current dialog callback or fetch result returns.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Concatenates the lower-cased type with "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" +"event";
    }

    /**
     * Dispatches a context menu choice. The item id is the playlist index set in
     * onCreateContextMenu and the group id selects the action: 1 to 3 set a sound, 4 shares, 6
     * shows track info, 11 to 13 download or cancel, 14 to 19 play, pause, stop, rewind or delete.
     * An unknown group, or an id of -1, goes to the superclass. Every handled group returns true,
     * even when a guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        boolean processed;
        int index = item.getItemId();
        if (index != -1) {
            AudioItem playlistItem;
            switch (item.getGroupId()) {
                case 1:
                    if ( allowRingtone) {
                        // Writing a system sound needs WRITE_SETTINGS first. Only once that is
                        // allowed does the storage permission check run; otherwise
                        // requestWriteSettingsPermission stores the request and onActivityResult
                        // resumes it.
                        if (canWriteSettings() ) {
                            checkStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if ( allowNotificationSound) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if ( allowAlarmSound) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (allowShare) {
                        if (playlist != null) {
                            // Builds the same share text as describeNowPlaying for the chosen row.
                            // A missing playlist or item shows an error toast, and no share intent
                            // starts.
                            playlistItem = playlist.getItem(index);
                            if (playlistItem != null) {
                                String now_listening = describeNowPlaying(playlistItem);
                                // describeNowPlaying wraps its text in the listening_to string.
                                // Only when that result is empty is the ThemeColors name of
                                // accentColor formatted in instead.
                                if (now_listening.length() == 0) {
                                    now_listening = getString(R.string.listening_to,
                                        ThemeColors.getName(this, accentColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, now_listening);
                            } else {
                                intent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if ( playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            selected.type.isLiveStream();
                            // The item is kept for onPrepareDialog, which starts the fetch when
                            // dialog 3 is shown. The progress dialog then stays until
                            // showTrackInfo or a failure removes it.
                            pendingTrackInfoItem = selected;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if ( playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        // Live streams and items that are not downloadable are skipped. With the
                        // cache service bound it is called directly; otherwise a DOWNLOAD intent
                        // starts it with the item URI. The autoplay flag is true here, and
                        // AudioCacheServiceReceiver plays a download that carries it.
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true);
                            } else {
                                intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();

                        }
                    }
                    break;
                case 12:
                    if ( playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        // Same download path as group 11, but with autoplay false, so the track is
                        // only stored.
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, false);
                            } else {
                                intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it this choice does
                    // nothing.
                    if ( playlist != null && audioCacheService != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the track at the index through playTrackAt.
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                case 15:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                case 16:
                    // Pause is sent only when the service plays this same playlist and the chosen
                    // row is its current track. Choosing pause on any other row does nothing.
                    if ((audioService != null) &&  playlist != null) {
                        boolean beginPlayback = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                beginPlayback = true;
                            }
                        }

                        if (beginPlayback) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    // Same guard as pause, but the service is sent its stop action.
                    if ((audioService != null) && playlist != null) {
                        boolean beginPlayback = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                beginPlayback = true;
                            }
                        }
                        if (beginPlayback) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    if ((audioService != null) && playlist != null) {
                        boolean doUpdate = false;
                        // For the current track of the playing service, playback seeks to 0, and
                        // the int stored for its URI in the cache service is set to 0. For any
                        // other row only that stored int is reset. The rows are redrawn when
                        // either happened.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(index), 0);
                            }
                            doUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(index), 0);
                            doUpdate = true;
                        }
                        if (doUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if ( playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            // Deleting goes through the bound cache service, or through a DELETE
                            // intent that carries the URI when the service is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(selected.uri);
                            } else {
                                intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", selected.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            processed = true;
        } else return super.onContextItemSelected(item);
        return processed;
    }

    /**
     * A tap on a row plays that track; negative indexes are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu, but only for a valid index. Each item's id is the playlist index
     * and its group names the action that onContextItemSelected runs. The track info entry needs
     * the item to exist, and the item's title then heads the menu. The ringtone entry also needs
     * telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        int id;
        if ((playlist != null) &&  playlist.isValidIndex(index)) {
            id = index;
            AudioItem selected = playlist.getItem(index);
            if (selected != null) {
                menu.setHeaderTitle(selected.title);
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasTelephony()) {
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the control bar buttons. Play gives this playlist to the service and starts its
     * current track, or track 0 without a playlist. Previous and next go to the service only while
     * it plays this playlist; otherwise they move the list's current index. Shuffle toggles
     * between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View aView) {
        int id;
        if (aView != null) {
            id = aView.getId();
            Intent playIntent;
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    playIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(playIntent);
                } else if ( playlist != null) {
                    // Without the service this move is local only: the current row changes and the
                    // adapter redraws, but nothing plays.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    playIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(playIntent);
                } else if ( playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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

    /**
     * Inflates the control bar, wires the buttons to onClick and sets up the list. Saved state
     * restores the track info texts, the title and the refresh flags. Unless the playlist manager
     * is already loading or expanding, an expandable playlist is loaded from its file, and a plain
     * one is built from the track arrays at once. Otherwise only the refresh flags are set, and
     * PlaylistManagerReceiver takes the result.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        Playlist.PlaylistExpander config;
        super.onCreate(savedInstance);
        setToolbarTitle(R.string.Audio239023_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id it has in its own layout.
            // onToolbarSwatchReady looks the controls up by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            // A null from inflate hides the stub. The buttons looked up below then stay null and
            // are skipped by their null checks.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView must exist in audio_main; this line and the ones below use it without a
        // null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ThemeColors.getDefault(this);
        }
        boolean isPlaylistInProgress;
        if (savedInstance == null) {
            isPlaylistInProgress = false;
        } else {
            showingTrackInfo = savedInstance.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstance.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstance.getParcelable("GettingTrackInfo");
            // A track info fetch or an open track info dialog counts as work in progress. The load
            // below then passes a maximum age of 0 instead of one day.
            isPlaylistInProgress = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstance.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstance.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstance.getString("TrackInfoArtist");
            trackInfoYear = savedInstance.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstance.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstance.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);
            statusText = savedInstance.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstance.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstance.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;
        // No new request starts while the manager is already loading or expanding.
        // PlaylistManagerReceiver then picks up the result of the running one.
        if (!Audio239023_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio239023_track_types,
                R.array.Audio239023_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is 0 when track info was showing or being fetched. Otherwise it is
                // 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
                boolean checkTimestamp = !showingTrackInfo ? isPlaylistInProgress : true; startPlaylistLoad(checkTimestamp ? 0L : 86400000L);
            } else {
                config = new Playlist.PlaylistExpander(this);
                // The id joins the activity name and the playlist name with a slash.
                // expandPlaylist builds the same id, so both describe one playlist.
                config.id = "Audio239023" + "/" + "playlist_719654_605300_239023";
                // Reassigned because withResources returns the expander to build from.
                config = config.withResources(this, R.array.Audio239023_track_files, R.array.Audio239023_track_titles, R.array.Audio239023_track_descriptions, R.array.Audio239023_track_types);
                config.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from the stored preferences, so a rebuilt playlist keeps the user's
                // last shuffle and repeat choice.
                config.shuffleMode = getShuffleMode();
                config.repeatMode = getRepeatMode();
                config.ownerClassName = getClass().getName();
                playlist = config.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation they came from the saved
            // state above.
            if (savedInstance == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio239023_track_types,
                    R.array.Audio239023_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress keeps the spinner going. Before the menu exists,
            // showRefreshProgress only records the request in refreshSpinning.
            if (Audio239023_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the icon color from the toolbar theme.
        // onToolbarSwatchReady calls it again later with the swatch text color.
        applyThemeColors(-1);
    }

    /**
     * Creates dialog 2, which shows the track info view, and dialog 3, an indeterminate progress
     * dialog shown while the info is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Inflated on each creation of dialog 2. onPrepareDialog and onSaveInstanceState
                // reach its views through trackInfoView.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface d, int which) {
                        showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface d) {
                        showingTrackInfo = false;
                    }
                }).b();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface d) {
                        // Cancelling the progress dialog stops the fetch and drops the pending
                        // item, so onSaveInstanceState no longer saves it. removeDialog discards
                        // the dialog object, so the next showDialog(3) creates it anew.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio239023_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If writing
     * is now allowed and a request is pending, it continues to the storage permission check with
     * the stored type and item index. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int request, int responseCode, Intent data) {
        if (request == 50) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingGroup != -1)) {
                    checkStoragePermission(pendingType, pendingGroup);
                }
            } else {
                pendingType = -1;
                pendingGroup = -1;
            }
        }
        super.onActivityResult(request, responseCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown as an action button with the share icon. With allowShareAction
        // false the item is removed from the menu.
        if (allowShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed starts now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the superclass variant that takes the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Cancels a running track info fetch and stops the blink timer, so neither keeps running after
     * the activity is gone, then drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        audioService = null;
    }

    /**
     * Handles the options menu. The shuffle items leave processed false, so the superclass is also
     * called for them. The repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean processed;
        processed = false;
        switch (item.getItemId()) {
            case R.id.share:
                String listening_to = "";
                // Share text comes from the service's now-playing text unless it is empty or the
                // no_track string, and a remote item adds its URI. For example "Song" on a remote
                // item gives listening_to("Song") + " " + uri. Without a track in the service, the
                // playlist's current item is described instead.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        listening_to = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) &&  item2.isRemote()) {
                        if (listening_to.length() > 0) {
                            listening_to = listening_to + " ";
                        }
                        listening_to = listening_to + item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    listening_to = describeNowPlaying(playlist.getCurrentItem());
                }
                if (listening_to.length() == 0) {
                    listening_to = getString(R.string.listening_to, ThemeColors.getName(this, accentColor));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, listening_to);
                startActivity(intent);
                processed = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first because the expanded playlist replaces the
                // list's contents, and refreshList restores listIndex afterwards.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            case R.id.goto_current_track:
                // This choice only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
        }
        return (processed) || (super.onOptionsItemSelected(item));
    }

    /**
     * Saves the list scroll and the current track, so refreshList can restore the position when
     * the list is filled again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, showing each heading, divider and text only when
     * its value is non-empty. For dialog 3 it starts the fetch for pendingTrackInfoItem: live
     * streams use MetadataFetchTask, assets use AssetTrackInfoTask on the opened file descriptor,
     * and other items use FileInfoTask. Results come back through the Audio239023$16 and
     * Audio239023$17 listeners.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        View view;
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the kept offset is applied after the new text has been
                            // laid out. ScrollView clamps a scroll to its content size, which is
                            // not known before layout.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem selected = pendingTrackInfoItem;
            if (selected != null) {
                if (selected.type.isLiveStream()) {
                    // hasNewHtml is false for a null URI or for lastBadHtml. The dialog then shows
                    // the item's own data with TrackInfo2.empty() and makes no network fetch.
                    boolean remoteUpdate = hasNewHtml(selected.uri);
                    if (remoteUpdate) {
                        pendingTrackInfoItem = selected;
                        MetadataFetchTask.ResultListener receiver = new Audio239023$16(this, selected);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(receiver);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(selected.uri);
                    } else {
                        showTrackInfo(selected, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = selected;
                    TrackInfoListener receiver = new Audio239023$17(this, selected);
                    if (selected.isAsset()) {
                        AssetTrackInfoTask metadataTask = new AssetTrackInfoTask(receiver);
                        trackInfoTask = metadataTask;
                        String fileName;
                        try {
                            fileName = selected.uri;
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                            if ((playlist != null) && (playlist.folder != null) &&  !"".equals(playlist.folder)) {
                                fileName = playlist.folder + "/" + fileName;
                            }
                            metadataTask.execute(getAssets().openFd(fileName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        if (showingTrackInfo && trackInfoView != null) {
                                            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                                            if (textView != null) {
                                                if ((selected.title != null) &&  (selected.title.length() > 0)) {
                                                    textView.setText(selected.title);
                                                } else {
                                                    textView.setText(getString(R.string.track_has_no_title));
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(receiver);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(selected.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Each time the menu is shown, checks the submenu entries that match the stored shuffle and
     * repeat modes. An unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode;
        int menuItemId;
        SubMenu subMenu;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        if ((menuItem = menu.findItem(R.id.repeat_mode)) != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                int checkedRepeatItemId;
                switch (repeatMode) {
                    case OFF:
                        checkedRepeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedRepeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedRepeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedRepeatItemId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(checkedRepeatItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types that checkStoragePermission passed. On a grant,
     * the item at pendingGroup is set as ringtone, notification or alarm sound. The pending pair
     * is cleared afterwards in every case: denied, granted, or handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setItemAsSound(pendingGroup, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setItemAsSound(pendingGroup, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setItemAsSound(pendingGroup, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingGroup = -1;
    }

    /**
     * For expandable playlists, the manager's stored status decides what happens on return:
     * EXPANDED expands again, SAVED reloads with a maximum age of one day, and other states do
     * nothing. Ads are refreshed first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            PlaylistStatus status;
            AdManager.refresh();

            status = Audio239023_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Marks that the instance is kept over a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back, so each key name must match in both places. The
     * pending item is saved only while a fetch is in progress, and the scroll offset only while
     * dialog 2 shows; otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outInstanceState) {
        super.onSaveInstanceState(outInstanceState);
        if (pendingTrackInfoItem != null) {
            outInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outInstanceState.putString("LastBad7Html", lastBadHtml);
        outInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            View stub = trackInfoView;
            if (stub != null) {
                stub = stub.findViewById(R.id.scrollview);
                if (stub != null) {
                    trackInfoScrollY = stub.getScrollY();
                    outInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        outInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        outInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        outInstanceState.putString("TrackInfoYear", trackInfoYear);
        outInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        outInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        outInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds AudioService with a START intent, and registers the service,
     * ringtone and playlist receivers. For the podcast player it also binds the cache service and
     * registers its receiver, then sets up the seek bar. Each receiver field is null exactly when
     * it is not registered, which onStop keeps by nulling after unregistering.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter;
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bind between this call and onServiceConnected.
        if(!serviceBound && !bindRequested) {
                bindRequested = true;
                Intent serviceIntent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
                serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }

        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
            // Intents with no category, or with only the default category, match this filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio239023.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio239023.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio239023.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239023.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239023.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // The podcast player keeps remote tracks in the download cache.
        if (playerType == PlayerType.PODCAST) {
            if (!cacheBound) {
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
            if (cacheReceiver == null) {
                filter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
                filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
                filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
                filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                cacheReceiver = new AudioCacheServiceReceiver();
                registerReceiver(cacheReceiver, filter);
            }
        }
        // When the service is not connected yet, this disables the seek bar; onServiceConnected
        // calls it again once the service arrives.
        bindSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters every receiver. Nulling seekBar ends the
     * progress loop, which only reposts while seekBar is set, and makes the next bindSeekBar look
     * the views up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio239023_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // Also clears refreshSpinning, so a spinner request is not carried into the next menu
        // after the stop.
        hideRefreshProgress();
    }

    /**
     * A primaryColor of -1 means there is no swatch color, and the control bar keeps its
     * background. The text color, which may also be -1, then sets the icon colors.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True only when the service is bound, a playlist exists and the service holds the same
     * playlist. Most controls, and the handling of every service broadcast, depend on it.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The view is looked up on first use and kept; when it is missing the call does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as the current time label, for the total duration label.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when the view is missing, so the title is saved and compared with
     * no_track regardless.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * -1 takes the icon color from the toolbar theme's text color, if such a theme resolves; any
     * other value is used directly. Play, pause, previous, next and the three labels get
     * iconColor, while shuffle and repeat get the dimmer tint that shows them as off.
     */
    private void applyThemeColors(int foregroundColor) {
        if (foregroundColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.iconColor = foregroundColor;
        }
        // The tint starts as the icon color and becomes the theme's secondary text color, derived
        // from it, when a toolbar theme resolves.
        tintColor = iconColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), iconColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }
        titleView = (TextView)findViewById(R.id.time_current);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        titleView = (TextView)findViewById(R.id.time_total);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml, true otherwise. With lastBadHtml null, any
     * non-null URL counts as new.
     */
    private boolean hasNewHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Asks the cache service for the stored path of the URL and checks that the file exists. It
     * returns false without a bound service, or for a null or empty URL. CacheSyncTask calls it
     * from its background thread.
     */
    private boolean isCachedFilePresent(String url) {
        return (audioCacheService != null) && (url != null) && (url.length() > 0)
            && new File(audioCacheService.getString(url)).exists();
    }

    /**
     * Builds the shared text for an item: the title, then whichever of artist, album and year are
     * present in parentheses, then the URI for remote items, all formatted into the listening_to
     * string. For example, title "Song", artist "A", no album and year "1999" on a local file give
     * "Song (A, 1999)". An item without a title uses its URI, and a null item gives an empty
     * description.
     */
    private String describeNowPlaying(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) &&  title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                description = title;
                if (hasArtist || hasAlbum || hasYear) {
                    // title is reused to hold the text up to the opening parenthesis, and each
                    // branch below appends to it.
                    title = description + " (";
                    if (hasArtist) {
                        description = title + artist;
                        if (hasAlbum) {
                            description = description + ", " +album;
                            if (hasYear) {
                                description = description + ", " + year;
                            }
                        } else if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasAlbum) {
                        description = title + album;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description = title + year;
                    }
                    description = description + ")";
                }
                if (item.isRemote()) {
                    String url = item.uri;
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + url;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    description = item.uri;
                } else {
                    description = "";
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Asks Audio239023_PlaylistManager to expand the playlist from the track arrays, whose
     * resource ids go in the intent, and to save the result to the playlist file. Before that, the
     * manager's current playlist is set to one built with the same id and modes but without the
     * arrays. PlaylistManagerReceiver adopts the expanded result, and the spinner runs until that
     * broadcast or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239023.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio239023_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio239023" + "/" + "playlist_719654_605300_239023";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio239023_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239023_track_files);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239023_track_titles);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239023_track_descriptions);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239023_track_types);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239023_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use. It gives the adapter
     * the cache service, which may be null, and scrolls to the row that savePosition stored.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio239023));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The rows show the cache entries' states, also when the cache was loaded first.
            ((PlaylistAdapter) recyclerView.getAdapter()).setCache(audioCacheService);
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Parsed as isStopped() || (isPaused() && !samePlaylist). A stopped service
                // therefore starts track 0, while a paused one does so only when it holds another
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * The name stored in the shared AudioActivity preferences wins, with OFF when none is stored.
     * valueOf throws on a stored name that is not a RepeatMode constant. The playlist, service and
     * OFF fallbacks apply only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode selectedMode = null;
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            selectedMode = Playlist.RepeatMode.valueOf(mode);
        }
        if (selectedMode == null) {
            if (playlist != null) {
                selectedMode = playlist.repeatMode;
            } else if (audioService != null) {
                selectedMode = audioService.getRepeatMode();
            } else {
                selectedMode = Playlist.RepeatMode.OFF;
            }
        }
        return selectedMode;
    }

    /**
     * Same lookup as getRepeatMode, for the PLAYLIST_MODE key, with SEQUENTIAL as the stored
     * default and as the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode selectedMode = null;
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            selectedMode = Playlist.ShuffleMode.valueOf(mode);
        }
        if (selectedMode == null) {
            if (playlist != null) {
                selectedMode = playlist.shuffleMode;
            } else if (audioService != null) {
                selectedMode = audioService.getShuffleMode();
            } else {
                selectedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return selectedMode;
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge as the maximum age in
     * milliseconds. PlaylistManagerReceiver adopts a PLAYLIST_LOADED result and answers
     * PLAYLIST_NOT_LOADED by expanding.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239023.PlaylistManager.action.LOAD",
            null, this, Audio239023_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239023_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service playlist matches this activity's playlist, the index is left alone.
        // Otherwise an index is carried over only when the service holds the same playlist as the
        // new one. That index is the service's current index, or, when that is -1 or points at
        // another item, the position of the service's current item found by identity and then by
        // URI. A different service playlist returns here without any handover.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state before it replaces the
                // service playlist, so the rows show the state that is actually playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Takes a fetch result. It clears the task and the pending item at once, then on the main
     * thread removes dialog 3, fills the texts and shows dialog 2. A TrackInfo2 that is not
     * TrackInfo2.empty(), compared by reference, puts its song title below the item title after
     * two line separators; for example "Radio" and "Tune" become "Radio", a blank line, then
     * "Tune".
     */
    void showTrackInfo(final AudioItem selected, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                        String separator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = selected.title + separator + separator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = selected.title;
                        }
                        // A non-zero status reads as online and zero as offline. The stream text
                        // then lists current and unique listeners, peak, maximum and bitrate, one
                        // per line.
                        String online = trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = online + separator + getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners) + separator + getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners) + separator + getString(R.string.metadata_bitrate,
                            trackInfo.bitrate);
                    } else {
                        trackInfoTitle = selected.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = selected.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(selected.uri);
                }
            });
        }
    }

    /**
     * Shuffle on draws the icon in iconColor. Sequential, and any other mode, resets the shuffle
     * icon and uses the dimmer tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null) {

            switch (mode) {
                case SEQUENTIAL:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, updates
     * the button, stores the mode under PLAYLIST_MODE and shows the message if one is given.
     * Switching to SHUFFLE reshuffles the local playlist each time.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String status_message) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service playlist is reshuffled only when its order differs from the
                    // local one, or when there is no local playlist.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor cursor = prefs.edit();
            if (cursor != null) {
                cursor.putString("PLAYLIST_MODE", mode.name());
                cursor.commit();
            }
        }
        if ((status_message != null) && (status_message.length() > 0)) {
            showToast(status_message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in tintColor. ONE_TRACK shows the
     * repeat-one icon in iconColor, and ALL_TRACKS shows the plain icon in iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    view.setColorFilter(primaryColor);
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the local playlist, updates the indicator, stores
     * the mode under REPEAT_MODE and shows the message if one is given. Either side may be
     * missing; the preference is written regardless.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status_message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor cursor = prefs.edit();
            if (cursor != null) {
                cursor.putString("REPEAT_MODE", mode.name());
                cursor.commit();
            }
        }
        if ((status_message != null) && (status_message.length() > 0)) {
            showToast(status_message);
        }
    }

    /**
     * Sets a sound once WRITE_EXTERNAL_STORAGE is granted; type is 1, 2 or 3 and group holds the
     * playlist index. Both are kept in pendingType and pendingGroup for
     * onRequestPermissionsResult, with type as the request code. If the permission is already
     * granted, the sound is set at once and the pair cleared. If the system asks for a rationale,
     * a confirm dialog comes first, and a refusal or cancel clears the pair.
     */
    private void checkStoragePermission(int type, int group) {
        final int requestType = type;
        pendingType = type;
        pendingGroup = group;
        int permissionStatus = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio239023.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingGroup = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingGroup = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Maps the menu's 1, 2 and 3 to the RingtoneManager ringtone, notification and alarm
            // types.
            switch (requestType) {
                case 1:
                    setItemAsSound(group, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(group, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(group, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingGroup = -1;
        }
    }

    /**
     * Names a RingtoneManager type: 1 is ringtone, 2 is notification and 4 is alarm, as those
     * constants are defined. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Hands a playlist item to SetRingtoneService together with the playlist folder and the type.
     * It refuses with a toast when external storage is not mounted, when there is no playlist or
     * no item at the index, for live streams, and for a ringtone (type 1) on a device without
     * telephony.
     */
    private void setItemAsSound(int id, int type) {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (playlist != null) {
                AudioItem selected;
                if (playlist.isValidIndex(id)) {
                    selected = playlist.getItem(id);
                } else {
                    selected = null;
                }
                if (selected != null) {
                    if (selected.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (type == 1)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", selected);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes index current. Then, if the adapter has an item there and the service is bound, it
     * gives the service this playlist and sends a play intent with the index. trackTitleView is
     * cleared so bindSeekBar reloads the title from the service. Without a bind, the same intent
     * is used to bind, and onServiceConnected sets up the seek bar.
     */
    private void playTrackAt(int index) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    bindSeekBar();
                }
            }
        }
    }

    /**
     * Stores the pending type and item index, then asks the user whether to open the system
     * write-settings screen. Opening it uses request code 50, which onActivityResult checks; a
     * refusal or cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int group) {
        pendingType = type;
        pendingGroup = group;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface d, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new
                            Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's own package, so the settings screen shows
                        // the switch for this app.
                        intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingGroup = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface d) {
                pendingType = -1;
                pendingGroup = -1;
            }
        });
    }

    /**
     * True unless the TelephonyManager reports PHONE_TYPE_NONE. It also returns true when no
     * TelephonyManager is available.
     */
    private boolean hasTelephony() {
        boolean status = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            status = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return status;
    }

    /**
     * From API 23 writing system settings needs the user's grant, which Settings.System.canWrite
     * reports. Earlier versions need no such grant, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Shows a confirm dialog with the message. The same click listener is given to both buttons
     * and tells them apart by the which argument. The cancel listener covers a dismissal without a
     * button.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener mCallback, final DialogInterface.OnCancelListener mCallback2) {
        new android.support.v7.app.c.a(this)
            .b(message)
            .a(mCallback)
            .b(mCallback)
            .a(mCallback2)
            .b()
            .show();
    }

    // Empties the texts that the track info dialog shows.
    void dismissLoadingState() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    // A new track info starts at the top of the dialog.
    void applyTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    void refreshTrackInfoState() {
        if (trackInfoView != null) {
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
        }
    }

    /**
     * Ignores null or empty messages and creates the toast on first use.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        int visibility;
        boolean serviceIsPlayingPlaylist = false;
        if (playing) {
            if (isServicePlayingPlaylist()) {
                serviceIsPlayingPlaylist = true;
            }
        }
        // The buttons are looked up again when onCreate could not find them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (serviceIsPlayingPlaylist) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (serviceIsPlayingPlaylist) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Stops the timer and forces the time label visible, since the blink may have left it
     * invisible. It does nothing while the label has not been looked up.
     */
    private void stopBlinking() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles the time label through blinkHandler while playback is paused.
     */
    private void startBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Puts the seek bar at 0 and the current time label at "0:00" after playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Gives the playlist to Audio239023_PlaylistManager through setCurrentPlaylist before the SAVE
     * intent starts, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239023.PlaylistManager.action.SAVE",
            null, this, Audio239023_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239023_playlist.json");
        Audio239023_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, as listIndex for
     * refreshList. With a playlist it also stores the playback state name and the current track
     * index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor cursor = prefs.edit();
                if (cursor != null) {
                    cursor.putInt("listIndex", index);
                    if (playlist != null) {
                        cursor.putString("playerState", playlist.playbackState.name());
                        cursor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    cursor.commit();
                }
            }
        }
    }

    /**
     * With the menu item present it starts the spinner and clears the request. Otherwise it
     * records the request in refreshSpinning for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Stops the spinner if the item exists and clears any recorded request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Takes the AudioService from the binder, marks the bind done and sets up the seek bar. A
     * paused service starts the time label blinking. The playlists are then reconciled, and the
     * shuffle and repeat indicators are drawn from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            PlaylistAdapter adapter;
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            bindSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist localPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same as this one is adopted, so the
                // list and the service share one object and its current index. A null or empty
                // service playlist gets this one. A different non-empty playlist is left alone.
                if ((localPlaylist != null) && (localPlaylist.size() != 0)) {
                    if (playlist.isSameAs(localPlaylist)) {
                        playlist = localPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(localPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                }
                // A track 0 start requested before the service connected runs now.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Takes the AudioCacheService from the binder and asks it to load "Audio239023_cache.dat".
     * AudioCacheServiceReceiver starts CacheSyncTask when the LOADED broadcast arrives.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.queueLoad("Audio239023_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheReader = null;
        }
    };

    /**
     * Each tick shows or hides the current time label and flips blinkVisible, so the label blinks
     * at the timer's rate. It does nothing while the label has not been looked up.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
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

    /**
     * Polls the service position once a second while it plays, moving the seek bar and the time
     * label, and reposts itself. The loop ends once playback stops, seekBar is null or the service
     * is gone. For example, a position of 65000 is shown through TimeFormatter.format, and -1
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0" + ":" + "00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks up the seek bar again and enables it only while the service plays this playlist. With
     * a track loaded, it sets the maximum to the duration, shows the position and total time,
     * reloads the title if trackTitleView was cleared, and starts progressUpdater while playing.
     * User drags seek the service and update the time label.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0" + ":" + "00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0" + ":" + "00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isServicePlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Registered in onStart for the podcast player. Keeps the rows in step with the cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio239023.this;
                cacheSyncTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
                // The error message extra is shown as a toast; showToast ignores a missing
                // message.
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            } else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null) {
                // Downloaded to be played: it plays from the cache.
                playTrackAt(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }
            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
        }
    }

    /**
     * Mirrors service broadcasts in the control bar, but only while the service plays this
     * playlist; every other broadcast is ignored. State changes switch the buttons, blinking and
     * title, position changes move the seek bar, and errors replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio239023.this.isServicePlayingPlaylist()) {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    // valueOf requires the STATE extra to name a PlaybackState constant; a missing
                    // or unknown name throws.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            bindSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is blanked unless it already shows the no_track text.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string. While the service is stopped, a
                    // new text is blanked unless the title already shows no_track.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; neither changes the
     * screen.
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
     * Reacts to the playlist manager's broadcasts. A loaded or expanded playlist is adopted with
     * the stored modes, handed to the service and shown. NOT_LOADED starts an expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvalia.anna.All.fayrouz2018.Audio239023.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean addTracks = true;
                Playlist currentPlaylist;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                // Tested before playlist is replaced below, so it compares the service playlist
                // with the previous list.
                if ((audioService == null)
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    addTracks = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                currentPlaylist = Audio239023_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back at once through savePlaylist.
                    savePlaylist();
                    if (addTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    bindSeekBar();
                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio239023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio239023.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean addTracks = true;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist currentPlaylist;
                if ((audioService == null)
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    addTracks = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                currentPlaylist = Audio239023_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (addTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio239023.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING stops the spinner.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache entries of the playlist in line with the cache settings, the files on disk
     * and the service's playback, off the main thread. It reports whether any entry changed, so
     * the rows are redrawn only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by the receiver before execute. doInBackground reads the activity's playlist,
         * services and cache through it.
         */
        Audio239023 activity;

        @Override
        protected final Boolean doInBackground(Void... unused) {
            int index;
            boolean madeChanges;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Outside the playing playlist the current item is AudioItem.empty(); every
                    // use of isCurrent below also requires playingPlaylist.
                    AudioItem nowPlaying = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    madeChanges = false;
                    for (index = 0; (index < itemCount) && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(nowPlaying);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // The downloaded flag is cleared unless caching is enabled and
                                // the cached file still exists.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFilePresent(url))) {
                                    activity.audioCacheService.putBoolean(url, false);
                                    madeChanges = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED entry starts downloading only with auto download on,
                                // and only for a downloadable item that is not a live stream. A
                                // PLAYING or STREAMING entry that is not the current track goes
                                // back to STOPPED.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!playingPlaylist || !isCurrent) {
                                        activity.audioCacheService.putEntry(url, CacheItem.CacheState.STOPPED);
                                        madeChanges = true;
                                    }
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. For example, a paused current
                            // track marks its URL PAUSED and reports a change.
                            if (playingPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putEntry(url, CacheItem.CacheState.STREAMING);
                                        madeChanges = true;
                                    } else {
                                        activity.audioCacheService.putEntry(url, CacheItem.CacheState.PLAYING);
                                        madeChanges = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putEntry(url, CacheItem.CacheState.PAUSED);
                                    madeChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the downloaded flags are checked against the
                    // settings and the files.
                    int itemCount = activity.playlist.size();
                    madeChanges = false;
                    for (index = 0; (index < itemCount) && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.contains(url)
                                    && activity.audioCacheService.getItem(url).downloaded
                                    && !(cacheEnabled && activity.isCachedFilePresent(url))) {
                                activity.audioCacheService.putBoolean(url, false);
                                madeChanges = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService localCacheService = activity.audioCacheService;
                }
                madeChanges = false;
            }
            return new Boolean(madeChanges);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when an entry changed and the task was not cancelled. For example,
         * one flag cleared among ten items yields true and a single notifyDataSetChanged.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled()) {
                if (changed && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

}
