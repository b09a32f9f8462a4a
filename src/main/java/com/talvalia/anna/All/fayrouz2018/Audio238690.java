/*
 * Shows a list of audio tracks described by resource arrays and plays them through a bound
 * AudioService. The play and pause buttons, seek bar, time labels and track title mirror the
 * service's state. Loading, saving and expanding the playlist go to Audio238690_PlaylistManager
 * through intents, with the playlist passed through that manager's static current-playlist slot;
 * the results come back as broadcasts that PlaylistManagerReceiver turns into a new local
 * playlist, new list rows and a hand-over to the service. Player state, position and error
 * broadcasts arrive through AudioServiceReceiver and count only while the service plays this
 * activity's playlist, and for the podcast player type a bound AudioCacheService and a background
 * CacheCheckTask keep cache entries in line with the files and the playback. Services are bound
 * and receivers registered in onStart and released in onStop, while shuffle and repeat modes
 * persist in shared preferences.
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
 * The activity is its own click listener for the transport buttons and also receives row clicks
 * and context menu creation from PlaylistAdapter, so user actions arrive through onClick,
 * onItemClick, onCreateContextMenu and onContextItemSelected. The playlist field can become the
 * very object the service holds, once onServiceConnected or the playlist broadcasts adopt or hand
 * it over, so index and mode changes on it can reach the service without an intent.
 */
public class Audio238690 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one helper is shared by every instance of the activity; it is consulted only in
     * isParentReachable.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();
    private static boolean defaultEnabled = true;
    /**
     * Resource id used to fetch the app name for the fallback share text; -1 means not yet
     * resolved, and onCreate replaces it with ThemeColors.getDefault before any menu can be used.
     */
    int appNameId = -1;
    /**
     * Playlist index of the track waiting for a permission before it becomes a ringtone,
     * notification or alarm sound; -1 means nothing is pending. It goes back to -1 after a grant,
     * a refusal, a cancel or an immediate apply.
     */
    private int pendingTrackIndex = -1;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean retainingInstance;
    /**
     * Sound type waiting on a permission, in the same codes as the context menu groups: 1
     * ringtone, 2 notification, 3 alarm, -1 none. It doubles as the runtime permission request
     * code, so onRequestPermissionsResult recovers the type from requestCode alone.
     */
    private int pendingRequestCode = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, so it can be
     * saved in the instance state and compared with the no_track text when the player stops.
     */
    private String statusText;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioService audioService;
    /**
     * Background color last received in onToolbarSwatchReady and painted on the music controls.
     */
    private int toolbarSwatch;
    private ImageButton pauseButton;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Request to start track 0 once both a playlist and a bound service exist; whichever of
     * refreshTrackList or onServiceConnected sees both first plays and clears it. onCreate resets
     * it to false.
     */
    private boolean playFromStartPending;
    /**
     * Whether the track arrays need the playlist manager to expand them. Restored from the
     * instance state and recomputed in onCreate when the manager is idle, it decides whether
     * onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description; onPrepareDialog scrolls back to it and
     * onSaveInstanceState reads it from the live view.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog (id 2). Empty or null fields hide their heading, rule
     * and text in onPrepareDialog, and all six survive recreation through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; onPrepareDialog
     * reads it to start the fetch, and it is parcelled into the saved state so the fetch can
     * restart after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can stop
     * it; showStreamInfo nulls it once a result is shown.
     */
    Loadable trackInfoTask;
    /**
     * URL compared in canTryShoutcastInfo; volatile, so a write on one thread is seen by reads on
     * another. It is saved and restored with the instance state.
     */
    volatile String lastHtml;
    /**
     * Kept so onStop can cancel a cache reconciliation still running when the activity stops.
     */
    private CacheCheckTask cacheCheckTask;
    /**
     * Dropped when the cache service disconnects.
     */
    private Cache cacheSession;
    /**
     * Extras read by AudioCacheService with the download and delete actions, used when the cache
     * service is not bound.
     */
    private static final String EXTRA_FROM_URI = "com.talvalia.anna.All.fayrouz2018.extra.FROM_URI";
    private static final String AUTOPLAY_EXTRA = "com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY";

    /**
     * Action and extras for Audio238690_PlaylistManager: the playlist file name, the four resource
     * array ids that describe the tracks, and the status sent with an error broadcast.
     */
    private static final String ACTION_DELETE = "com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE";
    private static final String PLAYLIST_FILENAME_EXTRA = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME";
    private static final String FILES_ARRAY_RES_EXTRA = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_ARRAY_RES_EXTRA = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_ARRAY_RES_EXTRA = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_ARRAY_RES_EXTRA = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String STATUS_EXTRA = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS";
    /**
     * File the playlist manager loads from and saves to; PLAYLIST_KEY becomes the id of every
     * playlist this activity builds.
     */
    private static final String PLAYLIST_FILENAME = "Audio238690_playlist.json";
    private static final String PLAYLIST_KEY = "Audio238690/playlist_719654_605300_238690";

    /**
     * Action used for the first bind to AudioService in onStart.
     */
    private static final String ACTION_START = "com.talvalia.anna.All.fayrouz2018.audio.action.START";
    private static final String ACTION_DOWNLOAD = "com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD";

    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Maximum age sent with a load request; onCreate sends 86400000 or 0, and onRestart sends
     * 86400000.
     */
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ACTION_EXPAND = "com.talvalia.anna.All.fayrouz2018.Audio238690.PlaylistManager.action.EXPAND";
    /**
     * Shared preferences file holding the repeat and shuffle modes by enum name, read by
     * currentRepeatMode and currentShuffleMode and written by the two setters.
     */
    private static final String PREFERENCES_NAME = "com.talvalia.anna.All.fayrouz2018.AudioActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String ACTION_LOAD = "com.talvalia.anna.All.fayrouz2018.Audio238690.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Extras sent with the play action: the playlist index to start, and the player type, which
     * this class sets to 0 wherever it sets it.
     */
    private static final String TRACK_INDEX_EXTRA = "com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX";
    private static final String PLAYER_TYPE_EXTRA = "com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE";

    private static final String ACTION_SAVE = "com.talvalia.anna.All.fayrouz2018.Audio238690.PlaylistManager.action.SAVE";
    /**
     * Extras for SetRingtoneService: the parcelled item, the playlist folder and a RingtoneManager
     * type.
     */
    private static final String AUDIO_ITEM_EXTRA = "com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM";
    private static final String AUDIO_FOLDER_EXTRA = "com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE_EXTRA = "com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Broadcast actions from the player, registered in onStart and handled by
     * AudioServiceReceiver, followed by the extras they carry.
     */
    private static final String STATE_CHANGED = "com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED = "com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED = "com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED = "com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED";
    private static final String PLAYER_ERROR = "com.talvalia.anna.All.fayrouz2018.broadcast.ERROR";
    private static final String STATE_EXTRA = "com.talvalia.anna.All.fayrouz2018.extra.STATE";
    private static final String SEEK_POSITION_EXTRA = "com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION";
    private static final String NOW_PLAYING_TEXT_EXTRA = "com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT";
    private static final String ERROR_MESSAGE_EXTRA = "com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE";

    /**
     * Results from SetRingtoneService, received by SetRingtoneReceiver.
     */
    private static final String RINGTONE_SET = "com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR";

    /**
     * Results from the playlist manager, handled by PlaylistManagerReceiver.
     */
    private static final String PLAYLIST_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio238690.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.talvalia.anna.All.fayrouz2018.Audio238690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.talvalia.anna.All.fayrouz2018.Audio238690.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.talvalia.anna.All.fayrouz2018.Audio238690.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = "com.talvalia.anna.All.fayrouz2018.Audio238690.PlaylistManager.broadcast.ERROR";

    /**
     * Instance state keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Created in onCreate before any call to refreshTrackList or playTrack; playTrack, onClick and
     * the receivers dereference it without a null check.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager trackListLayout;
    /**
     * The refresh menu item when the menu keeps it; null before onCreateOptionsMenu runs and
     * whenever needsRefresh is false.
     */
    private MenuItem refreshItem;
    /**
     * Set when the spinner is asked for before the refresh item exists, so onCreateOptionsMenu can
     * start it later; it also survives recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh entry; onCreate sets it from whether the playlist
     * is expandable, or restores it.
     */
    private boolean needsRefresh;
    /**
     * True from showStreamInfo until the track info dialog's button or cancel clears it; while
     * true, onPrepareDialog fills the dialog and onSaveInstanceState stores its scroll.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cached seek bar, reset to null in onStop and looked up again by updateProgress.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    /**
     * Player type read from PodcastPreferences in onStart; only PODCAST binds the cache service
     * and its receiver.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message reuses the same toast.
     */
    private Toast toast = null;
    /**
     * Tint colors for active and inactive controls; applyThemeColors replaces both at the end of
     * onCreate and again whenever the toolbar swatch arrives.
     */
    private int highlightColor = -536870913;
    private int dimColor = -536870913;
    /**
     * serviceStarting blocks a second bind while the first is in flight; onStop clears both flags
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Gates for the context menu entries; each is checked both when the menu is built and when its
     * item is handled.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Phase of the paused-time blink, flipped on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity, so posted runnables run on that thread's
     * looper; showStreamInfo and onPrepareDialog use it to defer dialog work.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation recorded in onCreate when a display is available.
     */
    private int displayRotation = -1;
    /**
     * Connection to AudioService; the activity reaches the service's methods through the instance
     * captured here.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder iBinder) {
            // The binder carries a reference to the service, so the activity calls its methods
            // directly instead of sending intents.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // Runs after audioService is set, since updateProgress does nothing useful without it.
            updateProgress();
            // A service that is already paused when the activity attaches starts the time blink at
            // once.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Reconciles the two playlists. When the service holds a non-empty playlist that
            // isSameAs ours, the activity adopts the service's instance so index and state agree;
            // when it holds none or an empty one, ours is handed over. A different non-empty
            // playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist targetPlaylist = audioService.getPlaylist();
                if (targetPlaylist != null && targetPlaylist.size() != 0) {
                    if (playlist.isSameAs(targetPlaylist)) {
                        playlist = targetPlaylist;
                        // Attaching resets the start index to 0 and turns auto-play off, the same
                        // steps playTrack takes before it starts a track.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the adopted instance so the rows show the
                        // service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(targetPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A play-from-start request made before the service was bound is carried out here,
                // after the playlist hand-over.
                if (playFromStartPending) {
                    playTrack(0);
                    playFromStartPending = false;
                }
            }

            // Icons are refreshed from the stored modes now that the service can supply fallbacks.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // audioService itself is kept; serviceBound false makes the next onStart bind again.
            serviceBound = false;
        }
    };
    /**
     * Connection to the download cache, bound in onStart only for the podcast player type.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            // Starts loading the cache file; AudioCacheServiceReceiver reacts to a LOADED
            // broadcast by starting a CacheCheckTask.
            cacheService.queueLoad("Audio238690_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            // Unbinding also drops the cache session.
            cacheSession = null;
        }
    };
    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips visibility: with blinkOn false the first tick hides the text and
            // sets blinkOn, the next shows it again. Callers that stop the timer set the text
            // VISIBLE themselves, so it is not left hidden.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Self-rescheduling position poller: each run moves the bar and the time text, then posts
     * itself again after 1000 ms only while the service is playing, so it ends on its own after a
     * pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" share text for one item. With a title, the non-empty artist, album
     * and year follow in parentheses joined by ", ": title "Song", artist "A", year "1970" gives
     * "Song (A, 1970)", and album "B" alone gives "Song (B)". Remote items then get a space and
     * the URI appended. Without a title only the URI is used, or an empty string, and a null item
     * gives an empty string; the result is passed through R.string.listening_to in every case.
     */
    private String describeItem(AudioItem audioItem) {
        String str;
        String str2;
        if (audioItem != null) {
            str = audioItem.title;
            if (str == null || str.length() <= 0) {
                String str3 = audioItem.uri;
                str = (str3 == null || str3.length() <= 0) ? "" : audioItem.uri;
            } else {
                String str4 = audioItem.artist;
                String str5 = audioItem.album;
                String str6 = audioItem.year;
                boolean hasArtist = str4 != null && str4.length() > 0;
                boolean hasAlbum = str5 != null && str5.length() > 0;
                boolean hasYear = str6 != null && str6.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    str2 = str + " (";
                    if (hasArtist) {
                        str2 = str2 + str4;
                        if (hasAlbum) {
                            str2 = str2 + ", " + str5;
                        }
                        if (hasYear) {
                            str2 = str2 + ", " + str6;
                        }
                    } else if (hasAlbum) {
                        String str8 = str2 + str5;
                        if (hasYear) {
                            str8 = str8 + ", " + str6;
                        }
                        str2 = str8;
                    } else {
                        String str7 = str2;
                        if (hasYear) {
                            str7 = str7 + str6;
                        }
                        str2 = str7;
                    }
                    str2 = str2 + ")";
                } else {
                    str2 = str;
                }
                // Remote items carry their URI so the share text points at the stream itself.
                if (audioItem.isRemote()) {
                    str = ((str2.length() > 0 ? str2 + " " : str2) + audioItem.uri);
                } else {
                    str = str2;
                }
            }
        } else {
            str = "";
        }

        return getString(R.string.listening_to, str);
    }

    /**
     * Returns "audio_event"; callers invoke it alongside getActivityTitleForAnalytics around play
     * and download actions.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Applies sound type 1, 2 or 3 to a track once external storage write permission is held. The
     * pair is stored first because a grant arrives later in onRequestPermissionsResult, which
     * reads pendingTrackIndex, and the type is passed as the request code. A check result other
     * than 0, the granted value, means the permission is missing.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = trackIndex;

        if (android.support.v4.content.a_2.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
            // When the system says a rationale should be shown, the user sees an explanation
            // first; only the positive button leads to the real request, and any other button or a
            // cancel drops the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio238690.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale needed: request directly, with the type as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Permission already held: map the code to a RingtoneManager type and apply it at
            // once; unknown codes do nothing.
            switch (type) {
                case 1:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared after applying, so a later permission result cannot reuse a stale index.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file with the given maximum age. The
     * reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
     * PlaylistManagerReceiver expand the playlist from the resource arrays instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(ACTION_LOAD, null, this, Audio238690_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, maxAge);
        startService(intent);
    }

    /**
     * Fills the track info fields for a live stream. With metadata, the title becomes the item
     * title, a blank line and the song title, and the shoutcast text is five lines: online or
     * offline, current and unique listeners, peak, maximum and bitrate. A null info or the
     * instance returned by TrackInfo2.empty(), compared by reference, leaves only the item title
     * and an empty shoutcast text. Artist, album and year are emptied in both cases so their
     * sections hide; the description comes from the item.
     */
    private void setStreamInfo(AudioItem item, TrackInfo2 info) {
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Work is posted to the handler, so callers on other threads do not touch the dialogs
     * directly. The task and item are cleared first, so the progress dialog's cancel listener
     * finds no task and the saved state no longer asks for a refetch. The progress dialog (3) is
     * removed rather than dismissed, so the next request creates a new one; the scroll resets to
     * the top and dialog 2 opens.
     */
    void showStreamInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio238690.this.removeDialog(3);
                    setStreamInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio238690.this.showDialog(2);
                    canTryShoutcastInfo(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it with highlightColor; SEQUENTIAL and any
     * other value set the shuffle drawable and dim it. A missing button makes this a no-op.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the icon and the
     * stored preference, in that order, then shows the message when it is non-empty. The local
     * list is shuffled again whenever SHUFFLE is chosen, even if it was already shuffled. commit
     * writes the preference synchronously on the calling thread.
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
            // The service's playlist is shuffled only when hasSameOrder says it does not share
            // the local order, or when there is no local playlist. This avoids shuffling the same
            // order twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat drawable dimmed, ONE_TRACK the repeat-one drawable with
     * highlightColor, ALL_TRACKS the plain drawable with highlightColor; any other value falls
     * back to the OFF look. A missing view makes this a no-op.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same order as setShuffleMode, but the service is told through setRepeatMode rather than by
     * writing its playlist, and nothing is reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a dialog with the message; the caller's click listener is passed twice and its cancel
     * listener once. Callers switch on the which argument and treat anything but BUTTON_POSITIVE
     * as a refusal.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this).b(message).a(listener).b(listener).a(cancelListener).b().show();
    }

    /**
     * The pause button shows only while playing is true and the service plays this activity's
     * playlist; in every other case the play button shows instead. Both buttons are looked up
     * lazily and cached.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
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
     * True when a cache service is bound and the string it keeps for the URL, read as a file path,
     * names an existing file; false for a null or empty URL.
     */
    private boolean cachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getString(url)).exists();
    }

    // False for the URL whose stream status page could not be read last time
    private boolean canTryShoutcastInfo(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * From Android M a sound can be set only with the write-settings grant. The pair is stored,
     * then a dialog explains; the positive button opens the system screen for this package with
     * request code 50, and onActivityResult resumes from there. Any other button or a cancel drops
     * the pair.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                                Audio238690.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's
     * current track. A service without a playlist just receives it. If the service's list neither
     * matches the local one nor isSameAs the new one, the service keeps its own and this returns
     * early. Otherwise the current index is carried over and the playback state copied before the
     * hand-over. Callers pass the same object they have just stored in playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it points at the item being played;
                    // otherwise the item is looked up in the new list, then by its URI. Example:
                    // service index -1 while playing item X, which sits at 5 in the new list,
                    // gives 5; an item found nowhere gives -1, which isValidIndex rejects, leaving
                    // the new list's index alone.
                    int adjustedIndex = currentPlaylist.getCurrentIndex();
                    if (adjustedIndex == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(adjustedIndex),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            adjustedIndex = newPlaylist.indexOf(current);
                            if (adjustedIndex == -1) {
                                adjustedIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            adjustedIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(adjustedIndex)) {
                        newPlaylist.setCurrentIndex(adjustedIndex);
                    }
                }
                // Copied whether or not the match check passed, so the new list carries the
                // service's playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the toast on first use and reuses it; null or empty messages show nothing.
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

    /**
     * Writes the total time label, finding the view on first use; a missing view is skipped.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts the track at index through the service. The local index is set first, and playback is
     * requested only when the adapter has an item there and a service is attached. The playlist is
     * handed over, then the play intent carries the index. trackTitleView is dropped so the next
     * updateProgress reads the now-playing text again. If not bound yet, binding with the same
     * intent follows and onServiceConnected refreshes progress; otherwise progress refreshes now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(TRACK_INDEX_EXTRA, index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgress();
            }
        }
    }

    /**
     * Sets the current time text, finding the view lazily.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The text goes into statusText first, so it is kept for saving even when the view is absent.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. A playlist carrying this activity's id, AUTOMATIC expansion, the stored modes
     * and the owner class name is placed in the manager's static slot before the intent is sent.
     * The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(PLAYLIST_ACTION_EXPAND, null, getApplicationContext(),
                Audio238690_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio238690_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(FILES_ARRAY_RES_EXTRA, R.array.Audio238690_track_files);
        intent.putExtra(TITLES_ARRAY_RES_EXTRA, R.array.Audio238690_track_titles);
        intent.putExtra(DESCRIPTIONS_ARRAY_RES_EXTRA, R.array.Audio238690_track_descriptions);
        intent.putExtra(TRACK_TYPES_ARRAY_RES_EXTRA, R.array.Audio238690_track_types);
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
        intent.putExtra(SAVE_AFTER_EXPANDING_EXTRA, true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Shows playlist in the list. The first call creates the adapter with this activity as row
     * click and context menu listener; later calls swap the playlist. The scroll position saved by
     * savePlaybackState is restored, and a pending play-from-start runs here when a service is
     * attached; the request is cleared even when it does not play. Nothing happens while trackList
     * is null.
     */
    private void refreshTrackList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio238690));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The rows show the cache entries' states, also when the cache was loaded first.
            ((PlaylistAdapter) trackList.getAdapter()).setCache(cacheService);
            // The cache is handed to the adapter again on every refresh.
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (trackListLayout != null) {
                    trackListLayout.scrollToPosition(listIndex);
                }
            }
            // Precedence is isStopped() || (isPaused() && !samePlaylist): a service paused on this
            // same playlist stays paused, while one paused on another playlist is replaced by
            // track 0.
            if (playFromStartPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                playFromStartPending = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. The default is never null, so the fallbacks
     * to the playlist, the service and OFF run only when no preferences object is returned; an
     * unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, 0);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    sharedPreferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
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
     * Same lookup for the shuffle mode, defaulting to SEQUENTIAL, with the same fallbacks.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, 0);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    sharedPreferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * state name and current index, in the activity's private preferences. refreshTrackList reads
     * listIndex back.
     */
    private void savePlaybackState() {
        if (trackListLayout != null) {
            int firstVisible = trackListLayout.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True only when both objects exist and the service holds a playlist that isSameAs this one;
     * most player broadcasts and transport controls check this before acting.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone.
     * The ringtone entry and ringtone setting depend on this.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present the spinner starts now; otherwise refreshPending asks
     * onCreateOptionsMenu to start it once the item is created.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.g.b(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Stops the spinner when the item exists and clears any pending request either way.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.g.a(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Brings the seek bar and labels in line with the service; the bar is looked up again on every
     * call. It is enabled only while the service plays this activity's playlist. With a track
     * loaded, max becomes the duration, positions or durations of -1 show 0:00, and the poller
     * starts while playing. The title comes from the service only when trackTitleView is null,
     * which playTrack and onStop arrange.
     */
    private void updateProgress() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // A user drag seeks the service only while it still plays this playlist; the time
                // label follows the thumb either way. setProgress calls from code arrive with
                // fromUser false and are ignored.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Buttons follow the service's playing flag each time progress is refreshed.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
            }
        }
    }

    /**
     * Passes the current playlist to the manager through its static slot, then asks it to save to
     * PLAYLIST_FILENAME; the PLAYLIST_SAVED branch of the receiver does nothing.
     */
    private void savePlaylistToDisk() {
        Intent intent = new Intent(ACTION_SAVE, null, this, Audio238690_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
        Audio238690_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Row clicks play the clicked track; negative positions are ignored.
     */
    @Override
    public void onItemClick(int selected) {
        if (selected >= 0) {
            playTrack(selected);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row menu. The group id is the action code read by onContextItemSelected and the
     * item id is the playlist index, so the handler needs no other state. A null item gets the
     * generic header and no track info entry; the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Checks before handing work to SetRingtoneService: external storage must be mounted, a
     * playlist and an item at the index must exist, live streams are refused, and a ringtone needs
     * telephony. Each failure shows a long toast, naming the sound type where the message takes
     * one. The service answers with RINGTONE_SET or RINGTONE_ERROR broadcasts.
     */
    private void setAsSound(int selected, int sound) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(selected)) {
                    item = playlist.getItem(selected);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(sound)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && sound == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {

                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(AUDIO_ITEM_EXTRA, item);
                            intent.putExtra(AUDIO_FOLDER_EXTRA, playlist.folder);
                            intent.putExtra(RINGTONE_TYPE_EXTRA, sound);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(sound)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Title reported to the base class for analytics; also called next to eventName after play and
     * download actions.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio238690_activity_title);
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
        // Parent activity classes come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether Up navigation can reach a parent is decided by the shared helper, given the
        // "material" argument.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 marks the return from the write-settings screen opened by
     * requestWriteSettingsPermission. With the grant, a complete pending pair continues into the
     * storage permission step; without it, the pair is dropped. super still sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingTrackIndex == -1)) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play hands the playlist to the service and starts at the playlist's
     * current index, or 0 without a playlist. Pause and stop send intents without checking which
     * playlist plays. Prev and next drive the service only while it plays this playlist; otherwise
     * they move the local selection and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        RecyclerView.Adapter adapter;
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
                    intent.putExtra(TRACK_INDEX_EXTRA,
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra(PLAYER_TYPE_EXTRA, 0);
                    startService(intent);
                    eventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getRewindAction(), null, this,
                            this.audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getSkipAction(), null, this,
                            this.audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
                // shuffle off, each with a toast.
                Playlist.ShuffleMode shuffleMode = this.currentShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = this.currentRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF,
                                this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Handles row menu items by group id, with the item id as the playlist index; an id of -1 goes
     * to super. Groups 1 to 3 set a sound, 4 shares, 6 shows track info and 11 to 19 manage
     * playback and the download cache. Unknown groups go to super; known ones report handled even
     * when a check stops them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        RecyclerView.Adapter adapter;
        int index = item.getItemId();
        boolean handled = true;
        if (index != -1) {
            int type = item.getGroupId();
            handled = true;
            switch (type) {
                // Groups 1 to 3 need write settings first; with it, the storage permission step
                // follows, and without it the request waits for onActivityResult.
                case 1:
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(1, index);
                        } else {
                            this.requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(2, index);
                        } else {
                            this.requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(3, index);
                        } else {
                            this.requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // Shares describeItem's text as plain text, using the app name text if it comes
                // back empty. A missing playlist or item shows a toast and starts nothing.
                case 4:
                    if (this.shareAllowed) {
                        String description = "";
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String trackDescription = describeItem(audioItem);
                                description = trackDescription;
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            ThemeColors.getName(this, this.appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            break;
                        }
                    }
                    break;
                // Remembers the item and opens the progress dialog; onPrepareDialog for id 3
                // starts the matching fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            this.trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download with autoplay: through the bound cache service directly, or with an
                // intent carrying the URI and the autoplay flag when unbound.
                // AudioCacheServiceReceiver plays the track when a broadcast returns with that
                // flag set. Live streams and items that are not downloadable are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(ACTION_DOWNLOAD, null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                intent.putExtra(AUTOPLAY_EXTRA, true);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as group 11 but without autoplay and without the analytics calls.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(ACTION_DOWNLOAD, null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                intent.putExtra(AUTOPLAY_EXTRA, false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track at index.
                case 14:
                    this.playTrack(index);
                    eventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(index);
                    eventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pauses only when the row is the current track of the playlist the service plays;
                // other rows are ignored.
                case 16:
                    if (this.audioService != null && playlist != null) {
                        Playlist audioPlaylist = this.audioService.getPlaylist();
                        boolean currentTrack = false;
                        if (playlist.isSameAs(audioPlaylist) && playlist.isCurrentIndex(index)) {
                            currentTrack = true;
                        }

                        if (currentTrack) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
                                    this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Stops, under the same current-track rule as the pause group.
                case 17:
                    if (this.audioService != null && playlist != null) {
                        Playlist audioPlaylist = this.audioService.getPlaylist();
                        boolean currentTrack = false;
                        if (playlist.isSameAs(audioPlaylist) && playlist.isCurrentIndex(index)) {
                            currentTrack = true;
                        }

                        if (currentTrack) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                                    this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Back to the start: the current track of the playlist being played is sought to
                // 0, and where a cache is bound the integer it keeps for that URL is set to 0; for
                // any other row only that cache value is reset, and only with a bound cache. The
                // rows redraw when something changed.
                case 18:
                    if (this.audioService != null && playlist != null) {
                        boolean refresh = false;

                        if (playlist.isSameAs(this.audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (cacheService != null) {
                                String trackUrl = playlist.getUri(index);
                                cacheService.putInt(trackUrl, 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            String trackUrl = playlist.getUri(index);
                            cacheService.putInt(trackUrl, 0);
                            refresh = true;
                        }

                        if (refresh) {
                            adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, directly through the bound service or by intent when
                // unbound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent(ACTION_DELETE, null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the screen and decides how the playlist arrives. The controls stub is inflated,
     * listeners attached and the list set up before any call that touches trackList. Saved track
     * info state is restored. If the manager is idle, an expandable playlist is loaded from its
     * file and a plain one is built from the resource arrays and shown at once; if it is busy, its
     * broadcast will deliver the playlist and only the refresh state is set. Colors are applied
     * last, once the views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Audio238690_activity_title);

        ViewStub musicControlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden.
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton) this.findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) this.findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so it is not measured again on each
        // change.
        trackList.setHasFixedSize(true);

        trackListLayout = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackListLayout);

        if (this.appNameId == -1) {
            this.appNameId = ThemeColors.getDefault(this);
        }

        // True when a track info request or dialog was in progress before recreation.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            this.lastHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            trackInfoPending = this.trackInfoItem != null || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            // The title text is restored at once, so it shows before the service reports.
            this.statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            this.refreshPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            this.needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        // Cleared on every creation; nothing later in onCreate sets it.
        this.playFromStartPending = false;

        if (!Audio238690_PlaylistManager.isLoading(this)) {
            this.playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio238690_track_types,
                            R.array.Audio238690_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                // 86400000 ms, one day, when no track info is pending, otherwise 0.
                long maxAge = !this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                this.loadPlaylist(maxAge);
            } else {
                // Non-expandable tracks are built synchronously from the four arrays with the
                // stored modes, then shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_KEY;
                Playlist.PlaylistExpander playlistExpander =
                        expander.withResources(this,
                                R.array.Audio238690_track_files,
                                R.array.Audio238690_track_titles,
                                R.array.Audio238690_track_descriptions,
                                R.array.Audio238690_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = this.currentShuffleMode();
                playlistExpander.repeatMode = this.currentRepeatMode();
                playlistExpander.ownerClassName = this.getClass().getName();
                this.playlist = playlistExpander.build();

                this.refreshTrackList();
            }
        } else {
            // Only a fresh start computes expandability here; after recreation the saved values
            // stand.
            if (savedInstanceState == null) {
                this.playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio238690_track_types,
                                R.array.Audio238690_track_files);
                this.needsRefresh = this.playlistExpandable;
            }

            // An expansion already running shows the spinner, deferred until the menu exists when
            // needed.
            if (Audio238690_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the content ad layout.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // "window" is the window service name; the rotation is recorded only when a display is
        // returned.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Sets the control tints. baseColor -1 takes the toolbar theme's text color as the highlight,
     * and any other value is used directly. The dim color is the theme's secondary text color
     * derived from the highlight, or the highlight itself when no toolbar theme is set. Play,
     * pause, prev, next and the three labels get the highlight; shuffle and repeat get the dim
     * color, which the icon updaters reapply for inactive modes.
     */
    private void applyThemeColors(int baseColor) {
        if (baseColor == -1) {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                Context resourceId = ThemeUtils.getThemedContext(this, attr);
                highlightColor = ThemeUtils.getTextColor(resourceId);
            }
        } else {
            this.highlightColor = baseColor;
        }

        int color = highlightColor;
        this.dimColor = color;

        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            Context tint = ThemeUtils.getThemedContext(this, attr);
            this.dimColor = ThemeUtils.getSecondaryTextColor(tint, highlightColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the running fetch and
     * removes it, so the next request builds a new one. Dialog 2 inflates the track info layout
     * and keeps it in trackInfoView, which onPrepareDialog fills each time the dialog shows; its
     * button and its cancel both clear showingTrackInfo. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task, cancelling only dismisses.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Audio238690.this.removeDialog(3);
                        }
                    }});
                return progressDialog;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.c.a(this)
                        .a()
                        .a(this.trackInfoView)
                        .a(new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio238690.this.showingTrackInfo = false;
                            }})
                        .a(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio238690.this.showingTrackInfo = false;
                            }})
                        .b();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu. Share is kept with its icon, or removed. Refresh stays only while
     * needsRefresh is set, and a spinner requested earlier starts now that the item exists. The
     * base class's three-argument overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(2);

                if (share != null) {
                    share.setShowAsAction(2);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needsRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;

        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        this.audioService = null;
    }

    /**
     * Share builds text from the service's now-playing text, unless it is empty or the no_track
     * text, and appends a remote item's URI; without a loaded service track, describeItem of the
     * local current item is used; the app name text is the last resort. Refresh saves list state
     * and expands again. Shuffle items act but return false so super also sees them; repeat items
     * need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
                String str = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(this.getString(R.string.no_track))) {
                            str = this.getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (str.length() > 0) {
                            str = str + " ";
                        }
                        str = str + currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    str = describeItem(playlist.getCurrentItem());
                }

                // A loaded service track with empty now-playing text and a non-remote item leaves
                // str empty, so the app name text is used.
                if (str.length() == 0) {
                    str = getString(R.string.listening_to, ThemeColors.getName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, str);
                this.startActivity(shareIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                eventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // Shows only a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items, including the shuffle ones, also reach super.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Fills or drives the two dialogs each time they show. For id 2, the title falls back to
     * track_has_no_title, and each optional section has a heading, rule and text that show only
     * for a non-empty field. For id 3, a fetch suited to the item starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted, so it runs after the text set here has been laid
                        // out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio238690.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams fetch stream metadata unless canTryShoutcastInfo refuses the URL;
                // then the dialog opens at once with only the item's own fields.
                if (item.type.isLiveStream()) {
                    if (canTryShoutcastInfo(item.uri)) {
                        this.trackInfoItem = item;
                        MetadataFetchTask.ResultListener shoutcastListener = new Audio238690_MetadataResultListener(this, item);
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showStreamInfo(item, TrackInfo2.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    TrackInfoListener trackInfoListener = new TrackInfoCallback(this, item);
                    // Asset tracks open a descriptor under the playlist folder, e.g. folder
                    // "music" and URI "a.mp3" give "music/a.mp3"; an empty or null folder uses the
                    // URI alone.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showStreamInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other track has its info read from its URI.
                        FileInfoTask urlTask = new FileInfoTask(trackInfoListener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio238690.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the radio entries for the stored shuffle and repeat modes before the menu shows; an
     * unknown repeat value checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int itemId;
                switch (repeatMode) {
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
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues a storage permission request for codes 1 to 3; grantResults[0] of 0 is a grant,
     * and an empty array, as a cancelled request gives, does nothing. The pending pair is cleared
     * for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * A restart refreshes ads and, for expandable playlists, picks up work the manager finished
     * while stopped: EXPANDED expands again, SAVED reloads a file up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio238690_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        // Marks that the instance is kept across a configuration change; onPause clears it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what the track info dialog needs, plus the title, spinner and refresh flags. The live
     * scroll offset is read only while the dialog shows; otherwise no offset is written and
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, this.trackInfoItem);
        }
        outState.putString(LAST_BAD7_HTML_KEY, this.lastHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, this.showingTrackInfo);

        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, this.trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, this.trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, this.trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, this.trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, this.trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, this.trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, this.trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, this.refreshPending);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, this.needsRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, this.playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, this.statusText);

    }

    /**
     * Runs on each return to the foreground. The player is bound unless already bound or binding;
     * each receiver is registered only when its field is null, so repeated calls do not register
     * twice. The podcast player also binds the cache and listens for cache broadcasts.
     * updateProgress then syncs the controls when the service is already attached.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.streamType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
            intent.putExtra(PLAYER_TYPE_EXTRA, 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter(STATE_CHANGED);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(POSITION_CHANGED);
            filter.addAction(TRACK_CHANGED);
            filter.addAction(PLAYER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter(RINGTONE_SET);
            filter.addAction(RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter(PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // The podcast player keeps remote tracks in the download cache.
        if (this.streamType == PlayerType.PODCAST) {
            if (!this.cacheBound) {
                bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
            }

            if (this.cacheReceiver == null) {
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

        this.updateProgress();
    }

    /**
     * Undoes onStart. The playlist is saved when expandable and no save is running, a running
     * cache check is cancelled, both services are unbound and each receiver unregistered, with
     * every field reset so onStart can do the work again. Cached views are dropped so they are
     * looked up afresh, and the spinner stops.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio238690_PlaylistManager.isSaving(this)) {
            savePlaylistToDisk();
        }

        if (this.cacheCheckTask != null) {
            this.cacheCheckTask.cancel(true);
            this.cacheCheckTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            playlistReceiver = null;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // trackTitleView null makes the next updateProgress read the now-playing title again.
        trackTitleView = null;
        progressBar = null;

        this.stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background color of -1 keeps the current control background. foregroundColor is passed
        // as the base color, and -1 there means the theme is used.
        if (backgroundColor != -1) {
            this.toolbarSwatch = backgroundColor;

            // The background applies only when the controls layout is found by that id.
            LinearLayout controlLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarSwatch);
            }
        }
        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Before Android M no grant is needed, so this is true; from M on the system setting decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    /**
     * Localized name of a RingtoneManager type for toasts; any other type throws
     * IllegalArgumentException, and setAsSound receives only the three handled types.
     */
    private String soundTypeName(int type) {
        String name = null;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Player broadcasts, acted on only while the service plays this activity's playlist, so a
     * broadcast about another playlist cannot move these controls. State changes update buttons,
     * blink and time and redraw the rows; position changes move the bar; text changes set the
     * title; errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if (STATE_CHANGED.equals(action)) {
                    String extra = intent.getStringExtra(STATE_EXTRA);
                    intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);
                    // Enum.valueOf throws NullPointerException for a missing extra and
                    // IllegalArgumentException for an unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);

                    RecyclerView.Adapter adapter;
                    switch (state) {
                        // Preparing shows the pause button at once and resets the time to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseVisibility(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            // Playing restarts the progress poller through updateProgress.
                            updateProgress();

                            updatePlayPauseVisibility(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        case Paused:
                            // Paused starts the blink; the other states stop it and make the time
                            // visible again.
                            updatePlayPauseVisibility(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            if (progressBar == null) {
                                progressBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseVisibility(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // A stop clears the title unless it already reads no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        default:
                            break;
                    }

                    adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (POSITION_CHANGED.equals(action)) {
                    if (progressBar != null) {
                        int position = intent.getIntExtra(SEEK_POSITION_EXTRA, 0);
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if (NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    String nowPlaying = intent.getStringExtra(NOW_PLAYING_TEXT_EXTRA);
                    // An empty text reads no_track; a non-empty text arriving while the service is
                    // stopped and the title is not no_track is blanked, in line with the Stopped
                    // branch.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }

                    setTrackTitle(nowPlaying);
                } else if (TRACK_CHANGED.equals(action)) {
                } else if (PLAYER_ERROR.equals(action)) {
                    String errorExtra = intent.getStringExtra(ERROR_MESSAGE_EXTRA);
                    if (errorExtra != null) {
                        setTrackTitle(errorExtra);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for RINGTONE_SET and RINGTONE_ERROR and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (RINGTONE_SET.equals(action)) {
            } else if (RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Playlist manager results. LOADED and EXPANDED swap in the new playlist with the stored
     * modes, pass it to syncServicePlaylist and refresh rows and icons; LOADED also saves it and
     * refreshes progress and blink. NOT_LOADED falls back to expanding from resources. Among
     * errors only an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean samePlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;

            if (PLAYLIST_LOADED.equals(action)) {
                // Computed before playlist is replaced: true when a service is attached and has no
                // playlist or the same one as the old local list. With no service it is false, so
                // the later setPlaylist never runs on null.
                samePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                repeatMode = currentRepeatMode();
                shuffleMode = currentShuffleMode();

                // The manager leaves its result in its static slot; a null slot leaves everything
                // as it was.
                newPlaylist = Audio238690_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    // The loaded list is written back through the manager at once.
                    savePlaylistToDisk();

                    // The hand-over is repeated after syncServicePlaylist, even when that returned
                    // early.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateProgress();

                    // A service paused on this playlist resumes the blinking time.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {
                samePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                repeatMode = currentRepeatMode();
                shuffleMode = currentShuffleMode();

                newPlaylist = Audio238690_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when no playlist was delivered.
                stopRefreshSpinner();
            } else if (PLAYLIST_SAVED.equals(action)) {
            } else if (PLAYLIST_ERROR.equals(action)) {
                String statusExtra = intent.getStringExtra(STATUS_EXTRA);
                if (statusExtra != null) {
                    // valueOf throws for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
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

    /**
     * Cache service broadcasts, registered only for the podcast player. LOADED starts a new
     * CacheCheckTask, ERROR shows the message, and any other action with a true autoplay extra
     * plays the track with that URI. After every broadcast the adapter is given the cache again so
     * the rows redraw.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                cacheCheckTask = new CacheCheckTask();
                // The task reads the activity's playlist and services through this field, so it is
                // set before execute.
                cacheCheckTask.activity = Audio238690.this;
                cacheCheckTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            } else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null) {
                // Downloaded to be played: it plays from the cache.
                playTrack(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }

            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
        }
    }

    /**
     * Reconciles cache entries with the files and the playback on a background thread, and returns
     * whether anything changed so onPostExecute redraws only then. It reads the activity's fields
     * directly while running, and its loops stop early once cancelled.
     */
    final class CacheCheckTask extends AsyncTask {

        Audio238690 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            // Needs both a playlist and a bound cache service; otherwise nothing is checked and
            // false is returned.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in for the
                    // current track, so no row here counts as current.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A downloaded flag is cleared when files are not kept or the file
                                // is gone. Example: with caching off, every downloaded entry is
                                // reset, whether or not its file exists.
                                if (cacheItem.downloaded && !(keepFiles && activity.cachedFileExists(url))) {
                                    activity.cacheService.putBoolean(url, false);
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued entries start downloading,
                                // skipping live streams and items that cannot be downloaded.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry that is not the current track
                                    // of the playlist being played is reset to STOPPED.
                                    if (!samePlaylist || !isCurrent) {
                                        activity.cacheService.putEntry(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track's entry is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // the entry as it is.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.putEntry(url, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.cacheService.putEntry(url, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.putEntry(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked, by the same rule as
                    // above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.contains(url)
                                    && activity.cacheService.getItem(url).downloaded
                                    && !(keepFiles && activity.cachedFileExists(url))) {
                                activity.cacheService.putBoolean(url, false);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
                result = false;
            }
            // Boxed so onPostExecute can read it as a Boolean.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task or an unchanged cache skips the redraw.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed.booleanValue() && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    // Empties the texts that the track info dialog shows.
    static void clearTrackInfoFields(Audio238690 activity) {
        // Empty strings rather than null, so onPrepareDialog hides every optional section and
        // shows the no-title text.
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    // A new track info starts at the top of the dialog.
    static void prepareTrackInfoView(Audio238690 activity) {
        activity.trackInfoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    static void updateTrackInfoView(Audio238690 activity) {
        // The view exists only after dialog 2 has been created; before that, nothing happens.
        if (activity.trackInfoView != null) {
            activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
        }
    }
}
