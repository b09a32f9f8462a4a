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

/**
 * Serves as the click listener for the control buttons and as PlaylistAdapter's row click and
 * context menu listener, so row taps land in onItemClick and long presses in onCreateContextMenu
 * of this class.
 */
public class Audio238692
        extends AndromoActivity
        implements View.OnClickListener,
                    PlaylistAdapter.ItemClickListener,
                    PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;
    /**
     * True from the moment the cache service connects until onStop unbinds it or the connection
     * drops; onStart binds the cache service only while this is false.
     */
    private boolean cacheBound;
    /**
     * Static, so a single helper is shared by every instance of the screen; isParentReachable asks
     * it with this activity and the string "material".
     */
    private static AndromoActivity.NavigationHelper themeChecker = new AndromoActivity.NavigationHelper();

    /**
     * Background swatch color received in onToolbarSwatchReady and painted onto the music controls
     * bar; it keeps its previous value when the swatch is -1.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, recorded even when no title view exists; it is saved in
     * the instance state and compared with the no_track string so a stopped player does not blank
     * that message.
     */
    private String statusText;

    /**
     * Starts as STREAM and is replaced in onStart from PodcastPreferences; only the PODCAST value
     * makes onStart bind the cache service and register for its broadcasts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set when the audio service connects and cleared in onDestroy; the bind completes
     * asynchronously after onStart, so most methods test it for null before use.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop, so a null field means that receiver is not registered right now.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Views looked up lazily on first use; trackTitleView and seekBar are set to null in onStop,
     * and trackTitleView also after playTrack, so the next use finds them again in the current
     * layout.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Both are set up in onCreate; several handlers call recyclerView.getAdapter() without testing
     * recyclerView for null, so they expect onCreate to have run before them.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing a second toast behind it.
     */
    private Toast toast = null;

    /**
     * serviceBound turns true once the connection arrives; serviceBindRequested turns true as soon
     * as bindService is called, so onStart and playTrack do not bind twice while a connection is
     * pending. onStop resets both to false.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Id used only to name the share source when no track text is available; it stays -1 until
     * onCreate replaces it with ThemeColors.getDefault.
     */
    int shareSourceId = -1;

    /**
     * These flags start true; the first four gate the row context menu entries in
     * onCreateContextMenu and their handling in onContextItemSelected, while shareOptionEnabled
     * decides whether the toolbar share action stays in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Preference key under which savePlaybackState stores the playlist's playback state name, in
     * the activity-private preferences rather than the shared PREFS_NAME file.
     */
    private static final String PLAYER_STATE = "playerState";

    /**
     * Flipped on every BlinkTimer tick, so the current time label alternates between visible and
     * invisible for as long as the timer runs during a pause.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so runnables posted to it run on the looper of the
     * thread that constructed the activity, which is where showTrackInfo and the fetch fallbacks
     * show and remove dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * needRefreshAction decides whether the refresh item survives onCreateOptionsMenu;
     * refreshMenuItem is that item once found, or null before the menu exists and after the item
     * is removed.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * When true, the next refreshAdapter call or audio service connection that has a playlist
     * starts track 0 and clears it again; onCreate sets it to false.
     */
    private boolean refreshPending;
    /**
     * True when the track arrays describe a playlist that the manager service must expand; it
     * routes loading, saving on stop and refreshing on restart through that service instead of
     * building the list in place.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a refresh animation requested while no refresh menu item existed yet, so
     * onCreateOptionsMenu can start it later; it is carried across recreation as
     * StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;

    /**
     * Rotation of the default display read in onCreate; it stays -1 if no display is returned.
     */
    private int displayRotationValue = -1;
    /**
     * Content of the track info dialog, held in fields so onPrepareDialog can fill the dialog and
     * onSaveInstanceState can carry it across recreation; showingTrackInfo is true while the
     * dialog is meant to be on screen.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Root of the inflated track info layout, set in onCreateDialog; onPrepareDialog,
     * onSaveInstanceState and updateTrackInfoView search it for the labels and the scroll view.
     */
    private View trackInfoView;

    private boolean configChanging;

    /**
     * The list this screen shows and edits; after onServiceConnected adopts the service's matching
     * list it is the very object the service plays, so cursor moves on either side are seen by
     * both.
     */
    private Playlist playlist;


    /**
     * A ringtone, notification or alarm request waiting on a permission: pendingRequestCode holds
     * the request code 1, 2 or 3 and pendingSoundType holds the row index; -1 in either means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;

    /**
     * pendingTrack is the row whose info is being fetched and is parcelled into the saved state;
     * trackInfoTask is the running fetch, cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    AudioItem pendingTrack;
    Loadable trackInfoTask;
    /**
     * Volatile, so a value written on one thread is seen by reads on another; isNewHtml compares a
     * live stream uri against it before a metadata fetch is started.
     */
    volatile String lastBadHtml;


    /**
     * Tints for active controls and for indicators in their off state; applyToolbarColors
     * recomputes both from the toolbar theme or the swatch before the indicators are refreshed
     * with them.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Lowercases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the text shared for an item. A title gets any artist, album and year in parentheses
     * joined by commas, remote items then get a space and their uri, and without a title the uri
     * or else the empty string is used. Example: title "Song", artist "A", no album, year "1970"
     * gives "Song (A, 1970)", which is then formatted into the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one detail exists, so a bare title such as
                // "Song" is not turned into "Song ()".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // The uri of a remote item is appended after a space, so the shared text also
                // carries the address of the stream or file; local items keep only their title
                // part.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager service to rebuild the list from the resource arrays. A fresh
     * Playlist with the stored shuffle and repeat modes is placed in the manager's static current
     * playlist, the intent names the four arrays and the JSON file and asks for a save after
     * expanding. The answer comes back as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver,
     * which ends the refresh animation started at the end of this method.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238692.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio238692_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio238692/playlist_719654_605300_238692";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist currentPlaylist = builder.build();
        // The list is published before startService, so it is already in place when the EXPAND
        // intent is sent.
        Audio238692_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238692_track_files);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238692_track_titles);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio238692_track_descriptions);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio238692_track_types);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238692_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: makes the adapter on first use and otherwise swaps the list into
     * the existing one, then restores the saved scroll row and, if a refresh asked for it, starts
     * playback.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio238692));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The rows show the cache entries' states, also when the cache was loaded first.
            ((PlaylistAdapter) recyclerView.getAdapter()).setCache(audioCacheService);

            // Reads the activity-private preferences that savePlaybackState writes; a missing
            // listIndex key scrolls to row 0.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts track 0 only when the service is stopped, or paused on
            // another screen's list, so a track of this list that is merely paused is not
            // restarted from the top.
            if (refreshPending && playlist != null && audioService != null) {
                boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file, with OFF as the default when the key is
     * missing. valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
     * constant. The fallback to the playlist, then the service, then OFF is reached only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            String repeatMode = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatMode);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }

        return result;
    }

    /**
     * Same scheme as loadRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default; an
     * unknown stored name makes valueOf throw IllegalArgumentException, and the playlist, service
     * and SEQUENTIAL fallbacks apply only without a preferences object.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            String shuffleMode = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleMode);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return result;
    }

    /**
     * Stores the first fully visible row, and with a playlist its playback state name and current
     * index, in the activity-private preferences; onPause and the refresh action call it.
     * NO_POSITION (-1), as when no row is completely shown, is stored as row 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are persisted before onPause
                    // returns and before a refresh rebuilds the list.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when service and list both exist and the service holds the same list as this
     * screen; receivers and controls use it to ignore or redirect work that concerns another
     * screen's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
        return result;
    }

    /**
     * Below API level M system settings need no runtime grant, so writing is treated as possible;
     * from M on, Settings.System.canWrite reports whether the user has granted it.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a phone type of NONE returns
     * false, and that hides the ringtone entry in the context menu and refuses it in setRingtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With the menu item present the call on it is made now and the flag is cleared; without it
     * only the flag is set, and onCreateOptionsMenu calls this method again once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Clears the flag in every case, so a later menu creation does not restart an animation that
     * has already been stopped.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Looks the seek bar up again and, when the service plays this screen's list, enables it, sets
     * its range to the track duration, shows position and duration, installs the seek listener and
     * starts the once-per-second progressUpdater while playing. With no service or another list
     * the bar is only disabled. A position or duration of -1 shows 0:00.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, as
                    // after onStop or playTrack has cleared it; otherwise the broadcasts keep it
                    // current.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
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

                    if (audioService.isPlaying()) {
                        // Posting on the seek bar queues the first tick one second from now;
                        // progressUpdater then reposts itself while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the player; progress set from code calls this
                        // listener too, with fromUser false, and must not feed back into seekTo.
                        if (fromUser) {
                            if (audioService != null) {
                                // The time label follows the drag whenever a service exists, but
                                // the player is only seeked when it is playing this screen's list.
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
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

                // updatePlayPauseButtons repeats the shared-list test, so the buttons reflect
                // playback of this screen's list only.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Ticks once a second while the service plays: copies the position into the bar and the label,
     * then posts itself again. When playback stops it does not repost, which ends the loop until
     * updateSeekBar starts it again.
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
                        // A position of -1 is passed to setProgress, which clamps it to the bar's
                        // minimum of 0, and the label reads 0:00.
                        seekBar.setProgress(position);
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
     * Places the current list in the manager's static field and asks the manager service to write
     * it to Audio238692_playlist.json; the reply is a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238692.PlaylistManager.action.SAVE", null, this, Audio238692_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238692_playlist.json");
        Audio238692_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager service to read the saved JSON, passing maxAge as MAX_AGE_MILLISECS;
     * callers pass 86400000, which is 24 hours, or 0. The reply is PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the list instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238692.PlaylistManager.action.LOAD", null, this, Audio238692_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238692_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }



    /**
     * On connect the service is taken from the binder's serviceReference, the seek bar and pause
     * blink are brought up to date, and the lists are reconciled: a non-empty service list that is
     * the same as this screen's list replaces the local one, while an empty or missing service
     * list receives this screen's list. The indicators then show the stored modes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // Runs after updateSeekBar, so a paused track shows its position before the label
            // starts blinking.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // size() is reached only for a non-null service list, and an empty service list is
                // handled like a missing one and replaced with this screen's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's object means the rows show the same cursor and
                        // shuffled order the service plays, instead of a parallel copy that could
                        // drift apart.
                        playlist = servicePlaylist;
                        // startIndex 0 with autoplay off follows each handover of a list to the
                        // service in this class, so handing over by itself does not trigger the
                        // play action.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh waiting for the service starts track 0 now that both the service and
                // the list are available.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the connection is lost while bound; only the flag is cleared, and
            // audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * audioCacheService is set when the cache service connects; cacheCheckTask is the latest
     * reconciliation run, kept so onStop can cancel it; pendingCacheTask is cleared when the cache
     * connection drops.
     */
    private AudioCacheService audioCacheService;
    private CacheCheckTask cacheCheckTask;
    private Cache pendingCacheTask;
    /**
     * On connect the cache service is asked to queue a load of Audio238692_cache.dat; its LOADED
     * broadcast then starts a CacheCheckTask through AudioCacheServiceReceiver.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.queueLoad("Audio238692_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Looks the label up once and caches it; if the layout has no time_current view the text is
     * silently dropped.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the time_total label.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other type throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int soundType) {
        String result;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return result;
    }

    /**
     * Checks everything before handing the work to SetRingtoneService: external storage must be
     * mounted, a playlist and an item at a valid index must exist, the item must not be a live
     * stream, and a ringtone also needs telephony. Each failed check shows a long toast, naming
     * the sound type where the message takes one.
     */
    private void setRingtone(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // isValidIndex guards getItem, so an index that no longer fits the list gives the
                // could_not_get_selected_item toast instead of a lookup.
                AudioItem item = (playlist.isValidIndex(index))? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", item);
                        // The folder travels with the item, as asset paths in this class are built
                        // as folder + "/" + uri.
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the text in statusText even when no title view exists, so the saved state and the
     * no_track comparisons still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Each time the timer fires, the runnable toggles the current time label; the timer is started
     * on a Paused state and stopped by stopBlinking and onDestroy.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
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
     * Moves the list cursor, then hands the whole list to the service and sends the play action
     * with the row index, binding first if no connection exists and otherwise refreshing the seek
     * bar. The item is resolved through the adapter, so a missing adapter item or service sends
     * nothing, although the cursor has already moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes updateSeekBar fetch the now playing text
                // from the service again.
                trackTitleView = null;

                // The bind reuses the play intent; onServiceConnected then runs updateSeekBar for
                // the new connection.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Registered in onStart only for the podcast player type, so it runs only when the cache
     * service is in use; every broadcast ends with the cache being passed to the adapter again.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The task is kept in cacheCheckTask so onStop can cancel it; its activity field is
            // set before execute because doInBackground reads the activity's fields through it.
            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                cacheCheckTask = new CacheCheckTask();
                cacheCheckTask.activity = Audio238692.this;
                cacheCheckTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            } else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null) {
                // Downloaded to be played: it plays from the cache.
                playTrack(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }

            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
        }
    }

    /**
     * Turns audio service broadcasts into UI updates, but only while the service plays this
     * screen's list; broadcasts about another list are ignored as a whole.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a null or unknown name, so a STATE_CHANGED broadcast must
                    // carry a PlaybackState constant name in its STATE extra.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                    switch (newState) {
                        // Preparing already shows the pause button, stops any blink and resets the
                        // bar and label to 0:00 before the new track's duration is known.
                        case Preparing: {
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
                        }
                        // Stopped finds the seek bar again if onStop cleared it, resets it to
                        // 0:00, shows the play button and clears the title unless it already reads
                        // no_track.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // Playing rebuilds the seek bar from the service, which also restarts
                        // progressUpdater, and ends any pause blink.
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }

                        // Paused keeps the label blinking until a later Preparing, Stopped or
                        // Playing state calls stopBlinking.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        }
                    }

                    // Every state change redraws all rows, so the row of the current track can
                    // show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int value = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(value);
                        setCurrentTimeText(TimeFormatter.format(value));
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String value = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track message; while the player is stopped any
                    // other text is blanked unless the title already reads no_track, matching the
                    // Stopped case above.
                    if (value == null || value.length() == 0) {
                        value = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            value = "";
                        }
                    }

                    setTrackTitle(value);
                } else if (!"com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)
                        && "com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                    // Only the ERROR action reaches this branch; its message, when present,
                    // replaces the title.
                    String value = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                    if (value != null) {
                        setTrackTitle(value);
                    }
                }
            }
        }
    }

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
     * Applies the manager's results. LOADED and EXPANDED both adopt the manager's current playlist
     * with the stored modes, pass it to the service and redraw; LOADED also saves the list back
     * and refreshes the seek bar and blink, while EXPANDED ends the refresh animation. NOT_LOADED
     * falls back to expanding, and an ERROR with ERROR_EXPANDING ends the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvalia.anna.All.fayrouz2018.Audio238692.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // syncPlayer is worked out before the playlist field changes: it stays true when
                // the service has no list or holds the same list as the old field, and only then
                // does the service get the new list directly further down.
                boolean syncPlayer = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    syncPlayer = false;
                }

                Playlist.RepeatMode playlistRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode playlistShuffleMode = loadShuffleMode();
                Playlist currentPlaylist = Audio238692_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // Modes come from the preferences, not from the loaded file, so the user's
                    // latest shuffle and repeat choices override whatever was saved with the list.
                    playlist = currentPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The adopted list, now carrying the current modes, is written back to the
                    // JSON file.
                    savePlaylist();

                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The seek bar and blink are refreshed here because the list replacement can
                    // change whether the service plays this screen's list.
                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }

            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238692.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238692.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as for LOADED, made before the field is replaced by the expanded list.
                boolean syncPlayer = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    syncPlayer = false;
                }

                Playlist.RepeatMode playlistRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode playlistShuffleMode = loadShuffleMode();
                Playlist currentPlaylist = Audio238692_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs whether or not the manager provided a list, so the refresh animation ends
                // on every EXPANDED broadcast.
                stopRefreshAnimation();

            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238692.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws for an unknown status name; among the statuses only
                    // ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a list; when the service has no list yet, the new
        // list is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service list matches the screen's list the cursor is left alone;
                // otherwise a service list that is not the same list ends the method, so another
                // screen's playback keeps its own list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept only if it still points at the item the
                    // service is playing; otherwise that item is searched in the new list, first
                    // as an item, then by uri. Example: the service list is at 4 but the playing
                    // track sits at 2 in the new list, so the cursor becomes 2. No playing item
                    // gives -1 and leaves the cursor as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state, so rows drawn from it show
                // the state the player is really in.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Acts only once the label exists; it is forced visible because the blink may have stopped on
     * its hidden phase.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * A color of -1 asks for the toolbar theme's text color, any other value is used as given. The
     * inactive tint is the theme's secondary text color derived from the active one, or the active
     * color without a toolbar theme. The play, pause, prev and next icons and the title and time
     * labels get the active color, the shuffle and repeat indicators the inactive one.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // With color -1 and no toolbar theme attribute, activeColor keeps its previous value.
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView configButton = (ImageView) findViewById(R.id.pause);
        if (configButton != null) {
            configButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }

        ImageView resetButton = (ImageView) findViewById(R.id.prev);
        if (resetButton != null) {
            resetButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.next);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleModeButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatModeButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast is created once, given the
     * new text and shown again.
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
     * SHUFFLE keeps the current icon and tints it active; SEQUENTIAL and any other value put back
     * the shuffle icon in the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    shuffleModeButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffleModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the shuffle mode on this screen's list and on the service's list, shuffles when turning
     * it on, updates the indicator, stores PLAYLIST_MODE in the shared preferences and shows the
     * message if one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null)? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only when its order differs from this screen's freshly
            // shuffled list; when both already share an order, as they can when both fields hold
            // the same object, the first shuffle stands.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) ? true : !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon in the inactive tint, ALL_TRACKS shows the
     * same icon in the active tint, and ONE_TRACK shows the repeat-one icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatModeButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next call replaces this filter, so the icon ends up in the active tint.
                    repeatModeButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatModeButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeatModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the mode to the service and the list, updates the indicator, stores REPEAT_MODE in
     * the shared preferences and shows the message if one is given; onClick cycles through the
     * modes and the options menu sets one directly.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Passes the one click listener to two builder calls and the cancel listener to a third; the
     * listeners given by the callers tell buttons apart by which and treat anything but
     * BUTTON_POSITIVE as a refusal that clears the pending request.
     */
    private void showConfirmDialog(String message,
                                          DialogInterface.OnClickListener nClickListener,
                                          DialogInterface.OnCancelListener cListener) {
        android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this)
                .b(message)
                .a(nClickListener)
                .b(nClickListener)
                .a(cListener);

        android.support.v7.app.c dialog = builder.b();
        dialog.show();

    }

    /**
     * Records the request, then sets the sound at once when write-external-storage is already
     * granted; otherwise it asks for that permission, after a rationale dialog when the system
     * says one should be shown. The answer arrives in onRequestPermissionsResult under the same
     * request code. Example: code 2, index 5, permission granted calls setRingtone(5,
     * TYPE_NOTIFICATION) and clears the pending pair.
     */
    private void requestStorageAndSetSound(int requestCode, final int index) {
        pendingRequestCode = requestCode;
        // pendingSoundType holds the row index, which onRequestPermissionsResult later passes to
        // setRingtone.
        pendingSoundType = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode still holds this call's requestCode
                                        // here, so the permission answer maps back to the same
                                        // sound type.
                                        ActivityCompat.requestPermissions(Audio238692.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    }
                                    break;

                                    default: {
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
            } else {
                // Without a rationale the request goes out directly under requestCode.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 are the ringtone, notification and alarm requests made from
            // onContextItemSelected; another code sets nothing but still clears the pending pair.
            switch (requestCode) {
                case 1: {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Records the request and explains the need; on the positive button it opens the system page
     * for this package's write-settings grant with request code 50, and onActivityResult picks the
     * stored request up from there.
     */
    private void requestWriteSettingsPermission(int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingSoundType = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri names this app, so the settings screen opens on
                                // this app's own entry.
                                intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                                startActivityForResult(intent, 50);
                            }
                            break;

                            default: {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel (DialogInterface dialog){
                            pendingRequestCode = -1;
                            pendingSoundType = -1;
                        }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the write-settings screen; its result code is not used and canWriteSettings
        // is checked instead. If writing is allowed, the stored request continues with the storage
        // step; otherwise it is dropped.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingSoundType != -1) {
                        requestStorageAndSetSound(pendingRequestCode, pendingSoundType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 set the matching sound for the stored row when the first result is granted,
        // and an empty result array, as from a cancelled request, sets nothing; other codes go to
        // the superclass. The pending pair is cleared afterwards for every code.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingSoundType, RingtoneManager.TYPE_ALARM);
            }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * True for a non-null value that differs from lastBadHtml; with lastBadHtml still null, any
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        boolean result = (html != null) && !html.equals(lastBadHtml);
        return result;
    }

    /**
     * Reconciles cache entries with the files on disk and with the player, off the main thread,
     * then redraws the rows if anything changed; activity must be set before execute, as the task
     * reads that activity's fields directly.
     */
    final class CacheCheckTask extends AsyncTask {
        Audio238692 activity;

        @Override
        protected final Object doInBackground(Object[] unused) {
            boolean result = false;
            // Without a playlist or a bound cache service nothing is checked and the result stays
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                AudioItem currentItem;
                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another screen's list, AudioItem.empty() makes every isSameTrack test
                    // fail, so no row counts as current.
                    currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // count is read once, so the loop walks the list as it was sized when the task
                    // started.
                    int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // A downloaded entry whose file is missing, or any downloaded
                                // entry while caching is disabled, is marked not downloaded and
                                // counts as a change; the file test needs a non-empty key.
                                if (cacheItem.downloaded) {
                                    boolean cacheReady = false;
                                    if (cacheEnabled) {
                                        if (activity.audioCacheService != null) {
                                            if (key != null && key.length() > 0) {
                                                File file = new File(activity.audioCacheService.getString(key));
                                                if (file.exists()) {
                                                    cacheReady = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!cacheReady) {
                                        activity.audioCacheService.putBoolean(key, false);
                                        result = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued items that are downloadable and
                                // not live streams start downloading; entries marked playing or
                                // streaming that are not this list's current track go back to
                                // STOPPED.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!currentPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.putEntry(key, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track's entry is then set from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped player leaves
                            // the entry as it is.
                            if (currentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putEntry(key, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.putEntry(key, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putEntry(key, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded-file checks run, and no entry states
                    // are touched.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.contains(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    boolean cacheReady = false;
                                    if (cacheEnabled) {
                                        if (activity.audioCacheService != null) {
                                            if (key != null && key.length() > 0) {
                                                File file = new File(activity.audioCacheService.getString(key));
                                                if (file.exists()) {
                                                    cacheReady = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!cacheReady) {
                                        activity.audioCacheService.putBoolean(key, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            // The Boolean tells onPostExecute whether any entry changed.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object outcome) {
            // Runs on the main thread; a cancelled task or an unchanged cache leaves the rows as
            // they are.
            boolean result = ((Boolean) outcome).booleanValue();
            if (!isCancelled()) {
                if (result) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause when playing is true and the service plays this
     * screen's list, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called when a fetch finishes; clears the pending fetch, then on the handler's thread swaps
     * the progress dialog for the info dialog. With metadata the title gains the song title after
     * a blank line and a stream status block lists listeners and bitrate; without it, null or the
     * empty marker, only the item title shows. Artist, album and year are cleared and scrolling
     * starts at the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline, any other value as online.
                        String status = (trackInfo.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = status + separator +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries matching the stored modes; any shuffle mode
     * other than SEQUENTIAL checks the "on" entry, and an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the track info dialog content and the refresh flags so onCreate can rebuild them; the
     * scroll offset is read from the live dialog view only while the dialog is meant to be
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        // These keys must match the ones onCreate reads; TrackInfoScrollY is written only when the
        // dialog view exists, and onCreate then defaults it to 0.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
        // refreshAnimating is stored as StartProgressWhenActionReady and restored under the same
        // key.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }


    /**
     * Ids for the managed dialogs, shared by showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Builds a managed dialog once per id. The info dialog keeps its inflated view in
     * trackInfoView, and both its click and cancel listeners mark it closed. Cancelling the
     * progress dialog cancels the running fetch and removes the dialog, so the next showDialog
     * builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.b();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progessDialog = new ProgressDialog(this);
                dialog = progessDialog;

                progessDialog.setMessage(getString(R.string.getting_track_info));
                progessDialog.setIndeterminate(true);
                progessDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills each section from the
     * fields and hides the heading, divider and text of any empty section. For the progress dialog
     * it starts the fetch that fits pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }

                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the new text has been laid out and
                        // the scroll view knows its content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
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

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams fetch stream metadata when isNewHtml accepts the uri and otherwise show
            // empty info at once; other items read their details from an asset descriptor or from
            // the file at their uri.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    boolean createObject = isNewHtml(item.uri);
                    if (createObject) {
                        pendingTrack = item;
                        MetadataFetchTask.ResultListener listener = new Audio238692$16(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrack = item;
                    TrackInfoListener listener = new Audio238692$17(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            // Asset paths are relative to the playlist folder when one is set; for
                            // example folder "audio" with uri "a.mp3" opens "audio/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog falls back to the item's
                            // own title, artist, album, year and description, with null artist and
                            // year shown as empty.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = item.artist;
                                        if (trackInfoArtist == null) {
                                            trackInfoArtist = "";
                                        }
                                        trackInfoAlbum = item.album;
                                        trackInfoYear = item.year;
                                        if (trackInfoYear == null) {
                                            trackInfoYear = "";
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No pending item, as when the request was cleared in the meantime, closes the
                // progress dialog with an error toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio238692.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Inflates the menu, forces the share action into the toolbar or removes it, and keeps or
     * removes the refresh item; a refresh animation requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache check, unbinds both services, unregisters every receiver, drops cached views and ends
     * the refresh animation; onStart redoes the binding and registration.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio238692_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels a running info fetch and the blink timer and drops the service reference; the
     * binding itself was released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        if (blinkTask != null) {
            blinkTask.stop();
        }
        audioService = null;
    }

    /**
     * Saves the scroll row and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        configChanging = false;
    }


    /**
     * Binds the audio service with a START intent unless a bind is done or pending, and registers
     * receivers for audio service, ringtone and playlist manager broadcasts. The cache service and
     * its receiver are added only for the podcast player. updateSeekBar runs now and again once
     * the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter;
            playlistFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio238692.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238692.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238692.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // The podcast player keeps remote tracks in the download cache.
        if (playerType == PlayerType.PODCAST) {
            if (!cacheBound) {
                bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            }

            if (cacheReceiver == null) {
                IntentFilter cacheFilter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
                cacheFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
                cacheFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
                cacheFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                cacheFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
                cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
                cacheReceiver = new AudioCacheServiceReceiver();
                registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onToolbarSwatchReady(int bgSwatchColor, int textSwatchColor) {
        // A swatch of -1 leaves the controls background unchanged; the text swatch goes to
        // applyToolbarColors, where -1 falls back to the theme's text color.
        if (bgSwatchColor != -1) {
            toolbarColor = bgSwatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textSwatchColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio238692_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Coming back after a stop, an expandable list is refreshed by the manager: an EXPANDED status
     * re-expands it, a SAVED status reloads the file with the one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus result = Audio238692_PlaylistManager.getStatus(this);
            if (result == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (result == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Action Bar button actions
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        boolean result = true;
        // Handled items leave result true; the shuffle items and unknown ones end with result
        // false, so they are also passed to the superclass.
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll row is saved first, so refreshAdapter returns to it once the expanded
                // list arrives.
                savePlaybackState();
                expandPlaylist();
                String eventName = getEventName();
                CharSequence name = getActivityTitleForAnalytics();
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.share: {
                String message = "";
                // Share text prefers the service's now playing text plus the uri of a remote
                // current item; without a service track it uses the list's current item, and when
                // nothing yields text it names the share source.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = getNowPlayingText(currentItem);
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeColors.getName(this, shareSourceId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }

            default: {
                result = false;
                break;
            }
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Row menu items carry the row index as their item id and the action as their group id, as
     * onCreateContextMenu adds them; NO_POSITION or an unknown group passes the item to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int index = item.getItemId();
        boolean result = true;
        if (index != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                // The item becomes pendingTrack and showing the progress dialog makes
                // onPrepareDialog start the matching fetch.
                case CONTEXT_MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrack = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Ringtone, notification and alarm each pass the write-settings grant first and
                // then the storage grant, carrying request codes 1, 2 and 3 through both steps.
                case CONTEXT_MENU_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_ALARM: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }

                // With the cache service bound the download is requested directly; otherwise the
                // service is started with a DOWNLOAD intent whose AUTOPLAY extra is true.
                case CONTEXT_MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true);
                                } else {
                                    intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                String eventName = getEventName();
                                CharSequence name = getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }

                // Queueing takes the same two routes as download, with autoplay off on both.
                case CONTEXT_MENU_QUEUE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Pause and stop act only on the row the service is currently playing from this
                // screen's list.
                case CONTEXT_MENU_PAUSE: {
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_STOP: {
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_PLAY: {
                    playTrack(index);
                    String eventName = getEventName();
                    CharSequence name = getActivityTitleForAnalytics();
                    break;
                }

                case CONTEXT_MENU_PLAY_TRACK: {
                    playTrack(index);
                    String eventName = getEventName();
                    CharSequence name = getActivityTitleForAnalytics();
                    break;
                }

                // The playing row of this list is seeked to 0 and its stored cache position reset;
                // any other row only has its stored position reset, which needs the cache service.
                // Rows are redrawn only when something was reset.
                case CONTEXT_MENU_PLAY_FROM_BEGINNING: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean updateList = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(index), 0);
                            }
                            updateList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(index), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deleting the cached file goes to the bound cache service directly or through a
                // DELETE intent when it is not bound.
                case CONTEXT_MENU_DELETE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling a download needs the bound cache service; without it nothing happens.
                case CONTEXT_MENU_REMOVE: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // The share text comes from getNowPlayingText for that row; a missing item or
                // playlist shows a toast and starts nothing.
                case CONTEXT_MENU_SHARE: {
                    if (shareMenuEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String message = getNowPlayingText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ThemeColors.getName(this, shareSourceId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                default: {
                    result = false;
                    break;
                }
            }
        } else {
            result = false;
        }

        if (!result) {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Builds the controls from the stub, wires the buttons, sets up the list and restores the
     * saved dialog and refresh state. Then it obtains the playlist: loaded or built here unless
     * the manager is busy, in which case its broadcast will deliver the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio238692_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton stopButton = (ImageButton) findViewById(R.id.prev);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareSourceId == -1) {
            shareSourceId = ThemeColors.getDefault(this);
        }

        boolean liveTrackPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pendingTrack means an info fetch was running, so the playlist load below
            // uses a max age of 0.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                liveTrackPending = true;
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
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A refresh never waits from an earlier instance; it starts cleared on every creation.
        refreshPending = false;
        // When the manager is idle, an expandable list is loaded from its saved JSON with a max
        // age of 0 while a track info dialog is up or pending, otherwise up to one day; a fixed
        // list is built from the arrays here and shown at once.
        if (!Audio238692_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio238692_track_types,
                    R.array.Audio238692_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = (showingTrackInfo || liveTrackPending) ? 0 : 86400000L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio238692/playlist_719654_605300_238692";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio238692_track_files,
                        R.array.Audio238692_track_titles,
                        R.array.Audio238692_track_descriptions,
                        R.array.Audio238692_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy its broadcast brings the list; a first start still works
            // out expandability, and a running expand shows the refresh animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio238692_track_types,
                        R.array.Audio238692_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio238692_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }

        // -1 selects the toolbar theme's text color until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }


    @Override
    public void onItemClick(int index) {
        // Negative indexes such as NO_POSITION are ignored.
        if (index >= 0) {
            playTrack(index);
            String eventName = getEventName();
            CharSequence name = getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the list to the service and plays its current index, or index 0 when
            // there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventName = getEventName();
                    CharSequence name = getActivityTitleForAnalytics();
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
                // With the service playing this list, prev and next go to the service; otherwise
                // only the local cursor moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }

    // Menu identifiers
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_QUEUE = 12;
    private static final int CONTEXT_MENU_REMOVE = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_PLAY_FROM_BEGINNING = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Adds row actions only for a valid index: track info when the item exists, ringtone only with
     * telephony, then notification, alarm and share when enabled.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * File name of the shared preferences holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * activity-private preferences that hold the scroll row and playback state.
     */
    private static final String PREFS_NAME = "com.talvalia.anna.All.fayrouz2018.AudioActivity";

    // A new track info starts at the top of the dialog.
    static void prepareTrackInfoView(Audio238692 activity) {
        activity.trackInfoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    static void updateTrackInfoView(Audio238692 activity) {
        if (activity.trackInfoView != null) {
            activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
        }
    }
}
