/*
 * Runs a playlist screen whose tracks either come straight from resource arrays or come from
 * Audio237129_PlaylistManager, which loads, expands and saves them as JSON. The manager hands its
 * result over through a static current-playlist slot plus broadcasts, and PlaylistManagerReceiver
 * turns those into the playlist field. Playback goes through a bound AudioService. Once bound, the
 * activity and the service share one Playlist object whenever isSameAs matches, and most transport
 * controls drive the service only while isPlayingThisPlaylist holds; otherwise they move the local
 * index. In podcast mode a bound AudioCacheService and CacheSyncTask keep per-track download
 * states. Binding and receiver registration happen in onStart and are undone in onStop.
 */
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

public class Audio237129 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen; onActivityResult resumes a pending sound
     * change only when this code comes back and access has been granted by then.
     */
    private static final int ASK_WRITE_SETTINGS_PERMISSION = 50;
    private static boolean sFirstRun = true;
    /**
     * Static, so one helper serves every instance of this screen; isParentReachable asks it with
     * this activity and a theme key.
     */
    private static AndromoActivity.NavigationHelper parentReachabilityHelper = new AndromoActivity.NavigationHelper();
    /**
     * Last swatch colour from onToolbarSwatchReady, which also paints the controls' background
     * with it; it stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Reconciliation pass started by AudioCacheServiceReceiver when the cache reports LOADED;
     * onStop cancels it and drops the reference so a finished or stale pass is not reused.
     */
    private Audio237129.CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Text last passed to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can restore it, and the Stopped and now-playing branches compare it with
     * the no_track string.
     */
    private String statusText;
    /**
     * -1 means not yet chosen; onCreate replaces it with ThemeColors.getDefault, and both share
     * fallbacks name this colour when no track text is available.
     */
    int accentColor = -1;
    /**
     * pendingRequestCode holds the context menu group (1 ringtone, 2 notification, 3 alarm) and
     * pendingRequestType the row position of a sound change that is waiting on a permission. -1 in
     * either field means nothing is pending, and every completion, refusal or cancel resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Player mode read from PodcastPreferences in each onStart; only PODCAST binds the cache
     * service and registers the cache receiver.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    /**
     * True when the resource track list has to go through the playlist manager; it decides whether
     * onStop saves and onRestart reloads or re-expands the list.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or refreshAdapter call starts track 0; onCreate clears
     * it before any playlist work.
     */
    private boolean pendingRefresh;
    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that the refresh progress should show although the refresh menu item does not exist
     * yet; onCreateOptionsMenu applies it once the item is found, and the flag is also saved
     * across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; when false the item is removed and
     * refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Toast toast = null;
    /**
     * serviceBound is true from onServiceConnected until unbinding. serviceBinding marks a
     * bindService call already in flight, so onStart does not bind a second time while the first
     * connection is pending.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    private boolean serviceBinding = false;
    /**
     * Connection to the player service. onServiceConnected reconciles the two playlists before
     * anything else reads the playlist from the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service instance, so later calls go straight
            // to the service object rather than through intents.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // Seek bar, times and play/pause buttons are filled as soon as the service can be
            // reached; a paused service makes the current time start blinking.
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three cases follow. The service already holds a non-empty playlist equal to ours:
            // its object replaces ours and the adapter shows it, keeping the service's current
            // index. The service has no playlist or an empty one: it receives ours. It holds a
            // different non-empty playlist: that playlist is left alone and keeps playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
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
                // A refresh requested before the service was bound plays the first track now,
                // because playTrackAt needs the service to start anything.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // Refreshes the shuffle and repeat icons, since their fallback modes may come from the
            // service now that it is known.
            updateModeButtons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag drops here; audioService keeps its old reference, which onDestroy
            // clears.
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private Cache cacheBinding;
    private boolean cacheServiceBound;
    /**
     * Connection to the download cache, bound in onStart only when the player type is PODCAST.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;
            // Asks the cache service to load its entries from this data file; a LOADED broadcast
            // reaching AudioCacheServiceReceiver then starts the reconciliation pass.
            audioCacheService.queueLoad("Audio237129_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // On disconnect cacheBinding is cleared, but audioCacheService keeps its last
            // reference.
            cacheBinding = null;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The list this screen shows. After onServiceConnected or a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast it may be the very object the player service holds, so changes
     * to its index or modes reach the service as well.
     */
    private Playlist playlist;
    /**
     * Switches for the row context menu entries and the share action; all start true and no method
     * in this class assigns them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * primaryColor tints the main buttons and texts, secondaryColor the shuffle and repeat
     * indicators in their off state; applyColorTheme recomputes both from the toolbar theme or a
     * swatch colour.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Phase of the blink: the next tick shows the time label when this is true and hides it when
     * false.
     */
    private boolean blinkVisible = false;
    /**
     * Screen rotation captured in onCreate; -1 until a display has been found.
     */
    private int displayRotation = -1;
    /**
     * Created together with the activity on the main thread, so runnables posted to it from fetch
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Views looked up lazily by their setters and then cached; onStop nulls trackTitleView and
     * seekBar so the next start looks them up again.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Refresh menu item when needRefreshAction kept it; null before the menu exists or after the
     * item was removed.
     */
    private MenuItem refreshMenuItem;
    // Toggles the current time label while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Worked trace: with blinkVisible false the label is hidden and the flag flips to
            // true, so the next tick shows it and flips it back. Nothing changes until the time
            // view has been found.
            boolean visible = false;
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                if (!blinkVisible) {
                    visible = true;
                }
                blinkVisible = visible;
            }
        }
    });
    protected RecyclerView recyclerView;
    /**
     * Ticks once a second while the service is playing. It stops rescheduling itself as soon as
     * isPlaying is false, and updateSeekBar, called directly or from the Playing broadcast, starts
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, so the label falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Rescheduling happens only while playing and only while the seek bar field is
                    // set; after onStop nulls the field, the next tick does nothing and the loop
                    // ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    protected LinearLayoutManager layoutManager;
    /**
     * Contents and scroll offset of the track info dialog. All are written to the saved-instance
     * bundle and read back in onCreate, so an open dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before dialog 3 is shown, cleared when a result
     * or failure arrives, and saved in the bundle so the fetch can restart after recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running fetch for the track info; cancelling the progress dialog and onDestroy both cancel
     * it.
     */
    Loadable trackInfoTask;
    /**
     * Uri compared by hasNewHtml: a live item whose uri equals it skips the metadata request and
     * shows empty info. It is volatile, so reads see writes made from any thread.
     */
    volatile String lastBadHtml;
    private View trackInfoView;

    /**
     * Lower-cases the type name and appends the suffix, giving "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to build the list from the four resource arrays and save
     * it as JSON. The playlist built here carries the current shuffle and repeat modes, the id and
     * this class as owner, and it is put into the manager's static slot before the service is
     * started, so it is in place when the service runs. The finished list comes back as
     * PLAYLIST_EXPANDED to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237129.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio237129_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio237129/playlist_719654_605300_237129";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio237129_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio237129_track_files);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio237129_track_titles);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio237129_track_descriptions);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio237129_track_types);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237129_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh progress now, or marks it for onCreateOptionsMenu if the menu item
        // does not exist yet.
        showRefreshAction();
    }

    /**
     * Looks the label up on first use and writes nothing when the layout lacks it.
     */
    private void setCurrentTime(String str) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    private void setTotalTime(String str) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(str);
        }
    }

    private void setTrackTitle(String str) {
        // Stored before the view lookup, so the text is kept for saving even when no title view
        // exists.
        statusText = str;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(str);
        }
    }

    /**
     * Always looks the seek bar up again, then enables it only when the service is bound and
     * playing this playlist; otherwise it is disabled, so drags cannot seek a track from another
     * playlist.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            SeekBar.OnSeekBarChangeListener onSeekBarChangeListener;
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // With a track loaded, the bar's maximum becomes the duration, so progress,
                // getPosition and seekTo share the same units.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null title view means a fresh start or a new track from playTrackAt, so
                    // the title is taken from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTime(TimeFormatter.format(position));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Restarts the once-a-second progress loop while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                         int progress,
                                                         boolean fromUser) {
                        // Only drags by the user seek. The playlist check is repeated because the
                        // service may have switched playlists since the listener was installed,
                        // and in that case only the label follows the thumb.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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
                };
                seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
                // The button state follows the service, and it is further limited to this playlist
                // inside updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when playing is true and the service
     * plays this playlist. The local showPause is reused as the pause button's visibility, where 0
     * and 8 are View.VISIBLE and View.GONE. Example: playing this playlist gives play 8 and pause
     * 0; every other case gives the reverse.
     */
    private void updatePlayPauseButtons(boolean playing) {
        int showPause = 0;
        if (playing && isPlayingThisPlaylist()) {
            showPause = 1;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            int visibility;
            ImageButton imageButton = playButton;
            if (showPause != 0) {
                visibility = 8;
            } else {
                visibility = 0;
            }
            imageButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            ImageButton imageButton2 = pauseButton;
            if (showPause != 0) {
                showPause = 0;
            } else {
                showPause = 8;
            }
            imageButton2.setVisibility(showPause);
        }
    }

    /**
     * Reads the saved mode from the shared preference file, defaulting to OFF; a stored name that
     * is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", 0);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Pushes the mode to the service and to the local playlist, updates the icon, persists the
     * mode under REPEAT_MODE with a synchronous commit, and toasts only a non-empty message; menu
     * callers pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatButton(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Same scheme as getRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL; an
     * unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", 0);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Turning shuffle on reorders the local playlist. The service's playlist is reordered only
     * when there is no local playlist or its order differs from ours, so a list that already
     * shares our order is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String str) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleButton(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Picks icon and tint per mode: OFF and any other value use the plain repeat icon in
     * secondaryColor, ONE_TRACK the repeat-one icon in primaryColor, and ALL_TRACKS the plain icon
     * in primaryColor.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * SHUFFLE keeps whatever icon the button already has and only tints it with primaryColor;
     * SEQUENTIAL and any other value reset the icon and tint it with secondaryColor.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Reads both modes through their fallbacks, which is why it runs again after the service
     * connects or a new playlist arrives.
     */
    private void updateModeButtons() {
        updateShuffleButton(getShuffleMode());
        updateRepeatButton(getRepeatMode());
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The label is forced visible after stopping, because the timer may stop during its hidden
     * phase.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used on Stopped: zero progress and a 0:00 label, leaving the maximum and the total time
     * untouched.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Stores the first fully visible row in the activity's private preferences, together with the
     * playlist's state and current index; refreshAdapter scrolls back to listIndex. RecyclerView
     * gives -1 when no row is fully visible, which is stored as 0. Nothing is written without a
     * layout manager.
     */
    private void saveListPosition() {
        int i = 0;
        if (layoutManager != null) {
            i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) {
                i = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", i);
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
     * Hands the current playlist to the manager through its static slot, then asks it to save to
     * the same JSON file that loading and expanding use.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237129.PlaylistManager.action.SAVE",
                null,
                this,
                Audio237129_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME",
                "Audio237129_playlist.json");
        Audio237129_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Gate for most transport actions: true only when the service is bound, a local playlist
     * exists, and that playlist isSameAs the service's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 on, writing system settings is a runtime grant checked with
     * Settings.System.canWrite; older versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having a radio. A phone type of PHONE_TYPE_NONE
     * means the device has no phone radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the item present it is handled at once and the deferred flag is cleared; without it,
     * startProgressWhenReady defers the work to onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * The deferred flag is cleared too, so a menu rebuilt later does not show the progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Marks the position current in the local playlist, then starts it on the service with the
     * playlist handed over and TRACK_INDEX set. Nothing reaches the service when the adapter has
     * no item at that position or the service is not set. Clearing trackTitleView makes
     * updateSeekBar read the new title from the service; when the connection is gone the call
     * rebinds with flag 1, Context.BIND_AUTO_CREATE, and onServiceConnected refreshes instead.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, 1);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Makes the service adopt newPlaylist while keeping its place. Both receiver callers have
     * already set the playlist field to newPlaylist. When the service's list does not match that
     * field, it must at least be isSameAs newPlaylist, or the method returns without touching the
     * service. The index then comes from the service's list if it still points at the playing
     * item, otherwise from finding that item in newPlaylist by item and then by uri, and is
     * applied only if valid. A service without a playlist simply receives newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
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
                // The playback state is copied so the rows of the new list show what the player is
                // doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The cache service's string for the uri is used as a file path, so an entry counts only if
     * that file exists; a null or empty uri or a missing cache service gives false.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getString(uri)).exists();
    }

    /**
     * Each item uses the row position as its id and a group per action: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. onContextItemSelected switches on the group and reads the
     * position back from the id. Without a valid position nothing is added.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // The info entry needs an item; without one only the generic header is set.
                contextMenu.add(6, i, 0, (int) R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle((int) R.string.audio_context_menu_title);
            }
            // A ringtone needs a phone radio; notification and alarm sounds do not.
            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                contextMenu.add(1, i, 0, (int) R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, i, 0, (int) R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, i, 0, (int) R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, i, 0, (int) R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public final void onItemClick(int i) {
        if (i >= 0) {
            playTrackAt(i);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio237129_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachabilityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView((int) R.layout.audio_main);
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

    /**
     * Play hands this playlist to the service and starts at its current index, or 0 without a
     * playlist; PLAYER_TYPE 0 is the same value onStart binds with. Pause and stop send their
     * actions whatever playlist the service holds.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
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
                // Prev and next drive the service when it plays this list; otherwise they only
                // move the local current index and redraw the rows, so the next play starts there.
                if (isPlayingThisPlaylist()) {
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
                if (isPlayingThisPlaylist()) {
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
                // Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
                // and back to OFF, each step with its own toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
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
     * Inflates the controls, wires their clicks to onClick, sets up the list and restores saved
     * dialog and refresh state. The playlist then comes one of three ways: while the manager is
     * loading or expanding, it arrives later by broadcast; an expandable list is loaded from the
     * saved JSON; a plain list is built from the resource arrays at once. Volume keys, ads,
     * rotation and colours are set last.
     */
    @Override
    public void onCreate(Bundle bundle) {
        boolean hadTrackInfo;
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio237129_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated controls keep their own id from the layout.
            viewStub.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden instead.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // RecyclerView may skip relayout of itself when adapter contents change, since rows do not
        // change its size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ThemeColors.getDefault(this);
        }
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // hadTrackInfo records whether a track info fetch or dialog was active before
            // recreation.
            hadTrackInfo = gettingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            hadTrackInfo = false;
        }
        pendingRefresh = false;
        // While the manager is busy the playlist arrives by broadcast; on a fresh start the
        // expandable check still decides whether the refresh item appears.
        if (Audio237129_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio237129_track_types,
                        R.array.Audio237129_track_files);
                needRefreshAction = expandable;
                playlistExpandable = expandable;
            }
            if (Audio237129_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio237129_track_types,
                    R.array.Audio237129_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, the maximum age of the saved list; when returning with
                // a track info fetch or dialog, 0 is passed instead.
                loadPlaylistIfStale(!showingTrackInfo && !hadTrackInfo ? 86400000L : 0L);
            } else {
                // A list that needs no expanding is built directly from the four resource arrays
                // with the saved modes and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio237129/playlist_719654_605300_237129";
                playlistExpander = playlistExpander.withResources(this, R.array.Audio237129_track_files, R.array.Audio237129_track_titles,
                        R.array.Audio237129_track_descriptions, R.array.Audio237129_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshAdapter();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyColorTheme to take the colours from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * A colour of -1 makes the toolbar theme's text colour the primary colour; any other value is
     * used directly. secondaryColor starts equal to primary and, when the theme resolves, becomes
     * the theme's secondary text colour derived from primary. Main buttons and texts get primary,
     * the shuffle and repeat indicators secondary. With -1 and no toolbar theme, primaryColor
     * keeps its current value.
     */
    private void applyColorTheme(int color) {
        int themeRes;
        if (color == -1) {
            themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.prev);
        if (imageView2 != null) {
            imageView2.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView2 = (ImageView) findViewById(R.id.next);
        if (imageView2 != null) {
            imageView2.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView2 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView2 != null) {
            imageView2.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView2 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView2 != null) {
            imageView2.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * A swatch of -1 means none, so the background is left alone; the text colour is always
     * reapplied, and -1 there falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is taken from the dialog only
     * while it is showing; otherwise the key is not written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        View scrollView;
        if (gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Managed dialogs: 2 is the track info dialog built around trackInfoView, 3 an indeterminate
     * progress shown while info loads. Both ways of closing dialog 2 clear showingTrackInfo, so
     * the saved state no longer records it as open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this).a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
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
            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress stops the fetch and removes dialog 3, so the next
                // showDialog(3) builds it again and onPrepareDialog starts a fresh fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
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

    /**
     * Runs before each showing of a managed dialog. For 2 it fills the sections from the track
     * info fields; for 3 it starts the fetch whose result later reaches showTrackInfoDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) { // track info
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the no-title text rather than a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section shows only when its text is non-empty and is hidden otherwise.
                showInfoSection(heading, line, textView, trackInfoArtist);
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                showInfoSection(heading, line, textView, trackInfoAlbum);
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                showInfoSection(heading, line, textView, trackInfoYear);
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                showInfoSection(heading, line, textView, trackInfoShoutcast);
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description is handled inline because its visible branch also restores the
                // saved scroll offset, posted so the scroll runs after layout.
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
        } else if (id == 3) { // getting track info
            // Dialog 3 starts the fetch that matches the item type; with no item the dialog is
            // removed at once.
            final AudioItem audioItem = gettingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Live streams fetch station metadata unless their uri equals lastBadHtml, in
                    // which case empty info is shown without a request.
                    if (hasNewHtml(audioItem.uri)) {
                        gettingTrackInfoItem = audioItem;
                        MetadataFetchTask.ResultListener listener = new Audio237129$16(this, audioItem);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfoDialog(audioItem, TrackInfo2.empty());
                    }
                } else {
                    gettingTrackInfoItem = audioItem;
                    TrackInfoListener listener = new Audio237129$17(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String path = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets open relative to the playlist folder when one is set: folder
                            // "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
                            // leaves the uri as it is.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = audioItem.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask localTask = new FileInfoTask(listener);
                        trackInfoTask = localTask;
                        // Other items are read from their uri by FileInfoTask.
                        localTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                // Removal is posted for the same reason, after preparation has finished.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Shows heading, rule and text for a non-empty value and hides all three otherwise; null views
     * are skipped.
     */
    private void showInfoSection(View heading, View line, TextView textView, String text) {
        if (text != null && text.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(text);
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
    }

    /**
     * Builds the dialog texts. For a real result the song title goes under the item title after a
     * blank line: item "Radio" and song "News" give "Radio", two line separators, "News". The
     * status line reads online for a non-zero status and is followed by listener counts and
     * bitrate, one per line. The comparison with TrackInfo2.empty() is by reference. Artist, album
     * and year are always emptied, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo2 loadResult) {
        if (loadResult != null && loadResult != TrackInfo2.empty()) {
            String property = System.getProperty("line.separator");
            if (loadResult.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + property + property + loadResult.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            trackInfoShoutcast = (loadResult.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    + property + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(loadResult.currentListeners), Integer.valueOf(loadResult.uniqueListeners)})
                    + property + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(loadResult.peakListeners)})
                    + property + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(loadResult.maxListeners)})
                    + property + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(loadResult.bitrate)});
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Entry point for fetch results: clears the task state at once, then on the UI thread removes
     * the progress dialog, fills the fields, resets the scroll and shows dialog 2.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final TrackInfo2 loadResult) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, loadResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml.
     */
    private boolean hasNewHtml(String str) {
        return str != null && !str.equals(lastBadHtml);
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes each time the
     * menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem;
        SubMenu subMenu;
        MenuItem findItem2;
        int itemId;
        MenuItem findItem3 = menu.findItem(R.id.shuffle_mode);
        if (findItem3 != null) {
            subMenu = findItem3.getSubMenu();
            if (subMenu != null) {
                findItem2 = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (findItem2 != null) {
                    findItem2.setChecked(true);
                }
            }
        }
        findItem = menu.findItem(R.id.repeat_mode);
        if (findItem != null) {
            SubMenu subMenu2 = findItem.getSubMenu();
            if (subMenu2 != null) {
                switch (getRepeatMode()) {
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
                MenuItem findItem4 = subMenu2.findItem(itemId);
                if (findItem4 != null) {
                    findItem4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * 2 is MenuItem.SHOW_AS_ACTION_ALWAYS. The refresh item is kept only when needRefreshAction is
     * set, and progress requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (shareOptionEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Share text: with a track loaded, the now-playing text in the listening_to format unless it
     * is empty or the no_track placeholder, followed by the uri for remote items; otherwise the
     * local current item through describeTrack. An empty result uses the accent colour's name.
     * Example: now playing "Song" from a remote uri gives the formatted text, a space and the uri.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                String str = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (!(nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))) {
                        str = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (str.length() > 0) {
                            str = str + " ";
                        }
                        str = str + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    str = describeTrack(playlist.getCurrentItem());
                }
                if (str.length() == 0) {
                    str = getString(R.string.listening_to,
                            ThemeColors.getName(this, accentColor));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", str);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // The list position is saved first, because the expanded list is rebuilt in the
            // adapter and scrolled back to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Shuffle items report unhandled, so they also reach super.onOptionsItemSelected;
            // repeat items count as handled only when a playlist exists.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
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
                // Only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The item id is the row position, with -1 meaning none, and the group picks the action. Sound
     * groups 1 to 3 first need write-settings access: with it they go on to the storage permission
     * check, without it the user is asked to open the settings screen. Groups 11 to 19 cover
     * download, cancel, play, pause, stop, rewind and delete for a row. Unknown groups go to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem audioItem;
        boolean handled;
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsThen(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsThen(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsThen(3, itemId);
                        }
                    }
                    break;
                case 4:
                    // A share text without any description falls back to the accent colour's name,
                    // as in the options menu.
                    if (shareMenuEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String str = describeTrack(audioItem);
                                if (str.length() == 0) {
                                    str = getString(R.string.listening_to,
                                            ThemeColors.getName(this, accentColor));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", str);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Info opens the progress dialog; onPrepareDialog then starts the fetch for
                    // gettingTrackInfoItem.
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        // Downloads apply only to downloadable, non-live items; group 11 asks for
                        // playback after the download (AUTOPLAY true) and 12 does not. With the
                        // cache service bound the call is direct, otherwise an intent starts the
                        // service.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent2 = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                intent2.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                                startService(intent2);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent intent2 = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                            intent2.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                            startService(intent2);
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Cancelling a download needs the bound cache service; without it
                            // nothing happens.
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both start the row through playTrackAt.
                    playTrackAt(itemId);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemId);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only on the row that is current in the playlist the
                    // service is playing, so another row's menu cannot stop playback.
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
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // For the playing row the service seeks to 0 and the stored position is
                        // reset; for other rows only the stored position is reset, which needs the
                        // cache service. Rows redraw when something changed.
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
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                                break;
                            }
                            // Without a bound cache service the delete goes through an intent.
                            Intent intent3 = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent3.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                            startService(intent3);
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
     * Binds the player service unless it is bound or binding, registers each receiver only when
     * its field is null (onStop nulls them), binds the cache in podcast mode, and then refreshes
     * the seek bar from whatever is available.
     */
    @Override
    protected void onStart() {
        super.onStart();
        sourceType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this,
                    AudioService.class);
            // PLAYER_TYPE 0 matches the value onClick sends with play.
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, 1);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter2);
            }
        }
        if (playlistManagerReceiver == null) {
            // PLAYLIST_SAVED is registered here too, although PlaylistManagerReceiver has no
            // branch for it.
            IntentFilter intentFilter3 = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio237129.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.talvalia.anna.All.fayrouz2018.Audio237129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.talvalia.anna.All.fayrouz2018.Audio237129.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.talvalia.anna.All.fayrouz2018.Audio237129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.talvalia.anna.All.fayrouz2018.Audio237129.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter3);
            }
        }
        // The podcast player keeps remote tracks in the download cache.
        if (sourceType == PlayerType.PODCAST) {
            if (!cacheServiceBound) {
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
            // The cache receiver follows the same register-once rule and is unregistered in
            // onStop.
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

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The cache sync is cancelled, both services are unbound and all receivers
     * unregistered. Views are dropped so they are looked up again, and the refresh progress is
     * hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio237129_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Coming back from stopped with an expandable list: an EXPANDED status expands again, and a
     * SAVED one reloads the JSON if it is older than 24 hours (86400000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus readStatus = Audio237129_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    /**
     * Saving on pause keeps the scroll position for the next refreshAdapter.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Stops the info fetch and the blink timer and drops the service reference; unbinding already
     * happened in onStop.
     */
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates the adapter on the first call, with this activity as click and context-menu
     * listener, and hands it the cache service, which is null until bound; later calls only swap
     * the playlist. It then scrolls to the saved listIndex. With pendingRefresh set and the
     * service bound, track 0 starts when the service is stopped, or paused on another playlist.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            int i;
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio237129));
                // A cache loaded before the list was shown gives the rows their states.
                ((PlaylistAdapter) recyclerView.getAdapter()).setCache(audioCacheService);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                i = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(i);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Builds a message dialog with the given listeners; the click listener receives the button as
     * its which value, -1 for positive and -2 for negative.
     */
    private void showConfirmDialog(String str,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.c.a(this).b(str).a(onClickListener).b(onClickListener).a(onCancelListener).b().show();
    }

    /**
     * Stores the action and row, then asks before opening the system write-settings screen for
     * this package; the result returns to onActivityResult under ASK_WRITE_SETTINGS_PERMISSION. A
     * negative button, any other button and cancel clear the pending state.
     */
    private void requestWriteSettingsThen(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRequestType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                        startActivityForResult(intent, ASK_WRITE_SETTINGS_PERMISSION);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    /**
     * Back from the settings screen: if access is now granted and an action is pending, it resumes
     * with the storage permission check; otherwise the pending state is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ASK_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (!(pendingRequestCode == -1 || pendingRequestType == -1)) {
                    setAsSoundWithPermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second gate, the external storage write permission, where 0 is PERMISSION_GRANTED. If it is
     * missing, a rationale dialog may come first, and the request uses the menu group (1 to 3) as
     * its request code so onRequestPermissionsResult can tell which sound to set. If it is
     * granted, the sound is set at once, with groups 1, 2 and 3 becoming types 1, 2 and 4.
     */
    private void setAsSoundWithPermission(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRequestType = position;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")
                != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case -2:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        return;
                                    case -1:
                                        ActivityCompat.requestPermissions(Audio237129.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
            return;
        }
        switch (requestCode) {
            case 1:
                setAsSound(position, 1);
                break;
            case 2:
                setAsSound(position, 2);
                break;
            case 3:
                setAsSound(position, 4);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Request codes 1 to 3 are the sound groups; a first grant result of 0 sets the pending row as
     * that sound type. The pending state is cleared afterwards whatever the outcome, including
     * codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingRequestType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingRequestType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingRequestType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Needs mounted external storage, a playlist and a valid row. Live streams cannot become a
     * sound, and a ringtone (type 1) also needs a phone radio, while notification and alarm sounds
     * do not. The item, the playlist folder and the type go to SetRingtoneService, and its result
     * broadcasts reach SetRingtoneReceiver.
     */
    private void setAsSound(int position, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneRadio() || soundType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Only 1, 2 and 4 are valid, the values setAsSound is called with; anything else throws.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds the listening_to text. A titled item adds its non-empty artist, album and year in
     * brackets, comma-separated, then the uri for remote items: title "Song", album "Live" and
     * year "1999" give "Song (Live, 1999)". An untitled item uses its uri, and a null item or
     * missing uri gives an empty description.
     */
    private String describeTrack(AudioItem audioItem) {
        String description;
        if (audioItem != null) {
            description = audioItem.title;
            if (description != null && description.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String str = description + " (";
                    if (hasArtist) {
                        str = str + artist;
                        if (hasAlbum) {
                            str = str + ", " + album;
                        }
                        if (hasYear) {
                            str = str + ", " + year;
                        }
                    } else if (hasAlbum) {
                        str = str + album;
                        if (hasYear) {
                            str = str + ", " + year;
                        }
                    } else if (hasYear) {
                        str = str + year;
                    }
                    description = str + ")";
                }
                if (audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + audioItem.uri;
                }
            } else {
                description = audioItem.uri;
                if (description == null || description.length() <= 0) {
                    description = "";
                }
            }
        } else {
            description = "";
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the maximum age in milliseconds;
     * PlaylistManagerReceiver handles the LOADED broadcast by adopting the list and the NOT_LOADED
     * one by expanding.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237129.PlaylistManager.action.LOAD", null,
                this, Audio237129_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME",
                "Audio237129_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * One Toast is reused, so quick successive messages replace its text instead of queueing
     * separate toasts.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    /**
     * Background pass that brings the cache service's entries in line with the files on disk and
     * with the player. The caller must set audio before execute. It returns whether any entry
     * changed, and onPostExecute then redraws the rows unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio237129 audio;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean changed;
            if (audio.playlist != null && audio.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With the player bound, each entry's playback state is also matched against the
                // current item.
                if (audio.audioService != null) {
                    boolean playingThis = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so no row counts as current.
                    AudioItem currentItem = playingThis ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = audio.playlist.size();
                    changed = false;
                    // isCancelled is checked on each round, so cancelling from onStop ends the
                    // loop early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (audio.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(uri);
                                // The downloaded flag is cleared when caching is off or the cached
                                // file is gone.
                                if (cacheItem.downloaded && !(cacheEnabled && audio.isCachedFileAvailable(uri))) {
                                    audio.audioCacheService.putBoolean(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued downloadable non-live entry is
                                // started; otherwise a PLAYING or STREAMING entry that is not the
                                // current item of this list is reset to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audio.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    audio.audioCacheService.putEntry(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED from the player;
                            // a stopped player leaves its entry as it is.
                            if (playingThis && isCurrent) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.audioCacheService.putEntry(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audio.audioCacheService.putEntry(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.putEntry(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the downloaded flags are checked.
                    int size = audio.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audio.audioCacheService.contains(uri) && audio.audioCacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && audio.isCachedFileAvailable(uri))) {
                                audio.audioCacheService.putBoolean(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean bool = (Boolean) obj;
            // A cancelled pass or one without changes leaves the rows as they are.
            if (!isCancelled() && bool.booleanValue() && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts: LOADED starts a CacheSyncTask, ERROR shows the message, and any
     * other action carrying AUTOPLAY true plays the row whose uri it names. Every broadcast then
     * hands the cache to the adapter again so the rows redraw with current states.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.audio = Audio237129.this;
                cacheSyncTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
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
     * Receives the playlist manager's results. LOADED and EXPANDED replace the playlist field with
     * the manager's static current playlist, reapply the saved modes, sync the service and rebuild
     * the list; NOT_LOADED falls back to expansion; an ERROR with ERROR_EXPANDING hides the
     * refresh progress. PLAYLIST_SAVED matches no branch and changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean adoptPlaylist = true;
            String action = intent.getAction();
            if ("com.talvalia.anna.All.fayrouz2018.Audio237129.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // adoptPlaylist stays true only when the service is bound and either has no
                // playlist or was playing the old local one; it is decided before the field is
                // replaced. The null-service case also keeps the later setPlaylist call from
                // running without a service.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    adoptPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio237129_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeButtons();
                    // The adopted list is saved back right away; afterwards the seek bar and
                    // blinking follow the service's state.
                    savePlaylistState();
                    if (adoptPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237129.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption rule as for LOADED, decided before the field is replaced.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    adoptPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio237129_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeButtons();
                    if (adoptPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress ends even when no playlist was delivered.
                hideRefreshAction();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237129.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService results and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both results are received but not reported to the user.
            if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Updates the controls from player broadcasts and ignores all of them unless the service is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                String name;
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
                    name = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    // A missing STATE extra makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(name)) {
                        // Preparing shows pause, the new title and a zeroed time; Stopped resets
                        // the bar, shows play and clears the title unless it already reads
                        // no_track; Playing refreshes the bar, which restarts the progress loop;
                        // Paused shows play and makes the time blink.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows redraw after each state change so the playing marker follows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    name = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no_track string. A non-empty text that
                    // arrives while the service is stopped becomes empty when the title shows
                    // anything other than no_track.
                    if (name != null && name.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            name = "";
                        }
                    } else {
                        name = getString(R.string.no_track);
                    }
                    setTrackTitle(name);
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                    // Player errors replace the title text; a missing message leaves the title as
                    // it is.
                    name = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                    if (name != null) {
                        setTrackTitle(name);
                    }
                }
            }
        }
    }

    // Empties the texts that the track info dialog shows.
    void clearTrackInfoFields() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    // A new track info starts at the top of the dialog.
    void prepareTrackInfoView() {
        trackInfoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    void updateTrackInfoView() {
        if (trackInfoView != null) {
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
        }
    }
}
