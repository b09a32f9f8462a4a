/*
 * Drives a playlist screen that lists tracks in a RecyclerView and hands playback to a bound
 * AudioService through intents, mirroring the service's state from its broadcasts. The playlist is
 * either built straight from resource arrays or, when expandable, loaded and expanded by
 * Audio238620_PlaylistManager, whose broadcasts return the result through the manager's static
 * current-playlist slot. onStart binds the player service (and the cache service for the podcast
 * player type) and registers the broadcast receivers; onStop unbinds and unregisters them. Shuffle
 * and repeat modes are kept in a shared preferences file and pushed to both the local playlist and
 * the service's copy. Context-menu actions set a track as a sound after a settings-then-storage
 * permission chain, share it, manage its cached download, or open a track info dialog filled by
 * background tasks.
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
import android.content.res.Resources;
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
 * Serves as its own click, row-click and context-menu listener: the control buttons call onClick,
 * and PlaylistAdapter rows call onItemClick and onCreateContextMenu, so user actions enter through
 * the methods below and leave as intents to the player, cache, playlist manager or ringtone
 * services.
 */
public class Audio238620 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Set in onCreate. savePlaybackState stores the first fully visible row from layoutManager
     * under listIndex, and setupList scrolls back to that row when the list is rebuilt.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows. When onServiceConnected finds an equal list in the service,
     * this field adopts the service's own object; otherwise the two are separate lists compared
     * with isSameAs, and many playback decisions hinge on that comparison through
     * isPlayingCurrentPlaylist.
     */
    private Playlist playlist;
    private Cache cacheHelper;
    /**
     * Service object taken from the player binder in onServiceConnected. It is nulled in onDestroy
     * but not on disconnect or on the unbind in onStop, so serviceBound, not this field, tells
     * whether the binding is live.
     */
    private AudioService audioService;
    /**
     * Set only when the cache service connects, which onStart requests for the podcast player
     * type. While it is null, the context-menu download and delete actions fall back to
     * startService intents aimed at AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field doubles as its registered flag: onStart creates and registers a receiver
     * only while its field is null, and onStop unregisters it and nulls the field, so repeated
     * onStart calls do not register a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * True from the cache connection's onServiceConnected until its disconnect or the unbind in
     * onStop; it keeps onStart from binding the cache service twice.
     */
    private boolean cacheServiceBound;
    /**
     * Created when the cache reports LOADED and cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Lowercases the fixed base name and appends a suffix, giving audio_event on every call.
     */
    private static String getEventName() {
        String eventBaseName = "Audio".toLowerCase();
        return eventBaseName + "_event";
    }
    private static boolean sFirstRun = true;
    /**
     * True while the track info dialog, id 2, is meant to be shown. The dialog's button and cancel
     * listeners clear it, onPrepareDialog fills the dialog only while it is set, and onCreate
     * restores it after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Texts for the track info dialog's sections. showTrackInfo fills them, onSaveInstanceState
     * and onCreate carry them across recreation, and onPrepareDialog hides a section whose text is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view: read in onSaveInstanceState while the
     * dialog shows, reset to 0 for each newly shown track, and applied by a posted scroll in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Background metadata task for the track whose info is being fetched. Cancelling the progress
     * dialog or destroying the activity cancels it, and showTrackInfo drops the reference once a
     * result arrives.
     */
    Loadable trackInfoTask;
    /**
     * Stream address that isNewHtml treats as not new, so onPrepareDialog shows empty info for it
     * instead of starting another fetch. Being volatile, a value written on another thread is
     * visible to the main thread; it survives recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being fetched. onSaveInstanceState keeps it as a parcelable and its
     * presence in onCreate marks that a fetch was underway; it is cleared when info is shown, on
     * cancel and in onDestroy.
     */
    AudioItem trackInfoItem;
    /**
     * Request to start track 0 once the playlist and the service are both ready. onCreate resets
     * it to false; onServiceConnected and setupList each consume it and clear it after deciding.
     */
    private boolean pendingAutoPlay;
    /**
     * Whether the resource arrays need the playlist manager to expand them. It chooses between the
     * manager path and direct building in onCreate, makes onStop save the playlist, and lets
     * onRestart reload it.
     */
    private boolean playlistExpandable;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It survives
     * recreation and lets the Stopped and now-playing handling tell whether the no_track text is
     * showing.
     */
    private String statusText;
    /**
     * A single Toast reused by showToast, which only swaps its text before showing it again.
     */
    private Toast toast;
    /**
     * Refresh item from the current options menu, or null when the menu is not built or has no
     * refresh item; the show and hide indicator methods act on it only when present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh indicator requested before the menu existed; onCreateOptionsMenu applies
     * it once the refresh item is found, and it is saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it from playlistExpandable,
     * so a playlist built straight from resources gets no refresh item unless saved state says
     * otherwise.
     */
    private boolean refreshNeeded;
    /**
     * Icon tints: the primary color marks controls and active modes, the secondary one the shuffle
     * and repeat indicators when their mode is off. applyThemeColors recomputes both.
     */
    private int primaryIconColor, secondaryIconColor;
    private int toolbarColor;
    /**
     * -1 means no accent chosen; onCreate replaces it with ThemeColors.getDefault, and the share
     * fallback names the color through ThemeColors.getName.
     */
    int accentColor;
    /**
     * serviceBindPending keeps onStart from issuing a second bind while one is already requested;
     * playTrackAt sets it too when it binds. onStop clears both flags after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBindPending;
    /**
     * Feature switches for the context and options menus, all set true in the constructor; a false
     * value hides the matching menu entry and makes its handler ignore the choice.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * The sound action and track that wait on a permission answer. -1 in either means nothing is
     * pending; the dialog, settings and permission callbacks reset both to -1 once the chain ends
     * or is declined.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Read from PodcastPreferences in each onStart; only PlayerType.PODCAST makes onStart bind the
     * cache service and listen for its broadcasts.
     */
    private PlayerType playerType;
    /**
     * Lazily looked-up views. onStop nulls trackTitleView and seekBar so the next use looks them
     * up again, and playTrackAt nulls trackTitleView so updateSeekBar reloads the title from the
     * service.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Blinks the current time while playback is paused: the service receiver starts it on Paused
     * and stops it, making the time visible again, on Preparing, Playing and Stopped.
     */
    private BlinkTimer blinkTask;
    private boolean blinkVisible;
    /**
     * Created during construction on the thread that builds the activity, so runnables posted to
     * it from task callbacks run on that thread's looper.
     */
    private final Handler handler;
    /**
     * Display rotation read in onCreate; -1 means it was not read.
     */
    private int displayRotation;
    /**
     * Inflated content of the track info dialog, kept so onPrepareDialog and onSaveInstanceState
     * can reach its views.
     */
    private View trackInfoView;
    /**
     * updatePlayPauseButtons shows one of the two at a time: pause while this playlist is playing,
     * play otherwise.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Connections for the player and cache services, built in the constructor so the same objects
     * are passed to bind and unbind.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Shared across instances; isParentReachable asks it whether a parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper parentChecker;

    static {
        Audio238620.sFirstRun = true;
        Audio238620.parentChecker = new AndromoActivity.NavigationHelper();
    }

    /**
     * Fills defaults and builds the two service connections and the blink runnable. These
     * anonymous objects act on the instance that created them, so a recreated activity gets fresh
     * ones.
     */
    public Audio238620() {
        super();
        this.toast = null;
        // Starts with -1 for no accent, and both icon tints start at white with alpha 0xDF until
        // applyThemeColors derives colors from the theme.
        this.accentColor = -1;
        this.primaryIconColor = 0xDFFFFFFF;
        this.secondaryIconColor = 0xDFFFFFFF;
        this.serviceBound = false;
        this.serviceBindPending = false;
        // -1 marks no pending track or request; the permission callbacks return to this value.
        this.pendingTrackIndex = -1;
        this.pendingRequestCode = -1;
        // Replaced by the stored preference in onStart.
        this.playerType = PlayerType.STREAM;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
                // A local bind: the binder is cast to ServiceBinder and its serviceReference
                // yields the service object itself, so later calls go straight to its methods.
                ServiceBinder binder = ServiceBinder.class.cast(serviceBinder);
                Audio238620.this.audioService = (AudioService) binder.serviceReference.get();
                Audio238620.this.serviceBound = true;
                // With the service known, the seek bar, times and play/pause buttons can reflect
                // what it is doing.
                Audio238620.this.updateSeekBar();
                // Reconnecting to a paused service resumes the blinking time that marks the pause.
                if(Audio238620.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused
                        && Audio238620.this.blinkTask != null) {
                    Audio238620.this.blinkTask.start();
                }
                // Reconciles the two playlists. A non-empty service list that isSameAs ours wins,
                // so our field adopts the service object with its current index and state and the
                // adapter shows it; an absent or empty service list is replaced by ours; a
                // non-empty list that isSameAs rejects is left playing untouched.
                if((Audio238620.this.playlist != null) && (Audio238620.this.audioService != null)) {
                    Playlist servicePlaylist = Audio238620.this.audioService.getPlaylist();
                    if((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if(Audio238620.this.playlist.isSameAs(servicePlaylist)) {
                            Audio238620.this.playlist = servicePlaylist;
                            // After the hand-over the service's startIndex is reset to 0 and its
                            // auto-play turned off, the same pair of resets playTrackAt applies.
                            Audio238620.this.audioService.startIndex = 0;
                            Audio238620.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = PlaylistAdapter.class.cast(Audio238620.this.recyclerView.getAdapter());
                            if(adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Audio238620.this.audioService.setPlaylist(Audio238620.this.playlist);
                        Audio238620.this.audioService.startIndex = 0;
                        Audio238620.this.audioService.setAutoPlay(false);
                    }
                    // A pending auto-play starts the first track now that the service exists, then
                    // is cleared so it runs once.
                    if(Audio238620.this.pendingAutoPlay) {
                        Audio238620.this.playTrackAt(0);
                        Audio238620.this.pendingAutoPlay = false;
                    }
                }
                // Indicators come from the saved preferences, not from the service, so both show
                // the persisted modes.
                Audio238620.this.updateShuffleIndicator(Audio238620.this.getPlaylistMode());
                Audio238620.this.updateRepeatIndicator(Audio238620.this.getRepeatMode());
            }
            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; audioService keeps its last value until onDestroy.
                Audio238620.this.serviceBound = false;
            } } // End of the Android service connection object
;
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
                ServiceBinder binder = ServiceBinder.class.cast(serviceBinder);
                // queueLoad asks the cache to load its stored entries from the named file; its
                // LOADED broadcast then starts CacheSyncTask in AudioCacheServiceReceiver.
                Audio238620.this.audioCacheService = (AudioCacheService) binder.serviceReference.get();
                Audio238620.this.cacheServiceBound = true;
                Audio238620.this.audioCacheService.queueLoad("Audio238620_cache.dat");
            }
            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Losing the cache service clears the bound flag, so the next onStart binds it
                // again.
                Audio238620.this.cacheServiceBound = false;
                Audio238620.this.cacheHelper = null;
            }
        }; // End of ServiceConnection object
        // Each tick flips the time view: with blinkVisible false it is hidden and the flag becomes
        // true, so the next tick shows it again. Nothing happens before the view has been looked
        // up.
        this.blinkTask = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if(Audio238620.this.currentTimeView != null) {
                    if(Audio238620.this.blinkVisible) {
                        Audio238620.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio238620.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio238620.this.blinkVisible = !Audio238620.this.blinkVisible ? true : false;
                }
            }
        }); // End of BlinkTimer
    }
    /**
     * Records the text in statusText before touching the view, so the text is kept for saving even
     * when the title view is absent.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = TextView.class.cast(this.findViewById(R.id.track_title));
        }
        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }
    /**
     * Maps the sound types passed to setAsSound to readable names: 1 ringtone, 2 notification
     * sound, 4 alarm sound. Any other value throws IllegalArgumentException, so callers must pass
     * one of these three.
     */
    private String getSoundTypeName(int soundType) {
        String soundName;
        switch(soundType) {
            case 1: {
            soundName = this.getString(R.string.ringtone);
            break;
            } // End case 1: {
            case 2: {
            soundName = this.getString(R.string.notification_sound);
            break;
            } // End case 2: {
            case 4: {
            soundName = this.getString(R.string.alarm_sound);
            break;
            } // End case 4: {
            default: {
            throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } // End switch(soundType) {
        return soundName;
    }
    /**
     * Takes the service's playing flag but also requires the service to hold this playlist;
     * otherwise play is shown even while another list plays. Either button may be missing from the
     * layout.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisList = false;
        if(isPlaying && this.isPlayingCurrentPlaylist()) {
            isPlayingThisList = true;
        }
        if(this.playButton == null) {
            this.playButton = ImageButton.class.cast(this.findViewById(R.id.play));
        }
        if(this.playButton != null) {
            if(isPlayingThisList) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if(this.pauseButton == null) {
            this.pauseButton = ImageButton.class.cast(this.findViewById(R.id.pause));
        }
        if(this.pauseButton != null) {
            if(isPlayingThisList) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Builds the share text for a track inside the listening_to string. A null item gives an empty
     * title. A titled item gets a parenthesised list of the present artist, album and year, then,
     * for remote tracks, a space and the URI; an untitled item shows only its URI or nothing.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        String trackTitle = "";
        if(audioItem != null) {
            trackTitle = audioItem.title;
            // No title: the URI stands in, with no details or URI suffix added; a missing URI
            // leaves the title empty.
            if((trackTitle == null) || (trackTitle.length() <= 0)) {
                String trackUrl = audioItem.uri;
                if((trackUrl != null) && (trackUrl.length() > 0)) {
                    trackTitle = audioItem.uri;
                }
                else {
                    trackTitle = "";
                }
            }
            else {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                if((trackArtist != null) && (trackArtist.length() > 0)) {
                    hasArtist = true;
                }
                else {
                    hasArtist = false;
                }
                if((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    hasAlbum = true;
                }
                else {
                    hasAlbum = false;
                }
                if((trackYear != null) && (trackYear.length() > 0)) {
                    hasYear = true;
                }
                else {
                    hasYear = false;
                }
                // Example: title Song, artist A, empty album, year 1999 gives Song (A, 1999); with
                // only album X it gives Song (X). With none of the three the parentheses are
                // skipped.
                if(hasArtist || hasAlbum || hasYear) {
                    trackTitle += (" (");
                    if(hasArtist) {
                        trackTitle += (trackArtist);
                        if(hasAlbum) {
                            trackTitle += (", ");
                            trackTitle += (trackAlbum);
                        }
                        if(hasYear) {
                            trackTitle += (", ");
                            trackTitle += (trackYear);
                        }
                    }
                    else if(hasAlbum) {
                        trackTitle += (trackAlbum);
                        if(hasYear) {
                            trackTitle += (", ");
                            trackTitle += (trackYear);
                        }
                    }
                    else if(hasYear) {
                        trackTitle += (trackYear);
                    }
                    trackTitle += (")");
                }
                // Remote tracks also carry their address after one space; the title is non-empty
                // in this branch, so the space is always added.
                if(audioItem.isRemote()) {
                    if(trackTitle.length() > 0) {
                        trackTitle += (" ");
                    }
                    trackTitle += (audioItem.uri);
                }
            }
        }
        // The built title is formatted into listening_to even when it is empty.
        return this.getString(R.string.listening_to, trackTitle);
    }
    /**
     * Marks the index current, then hands the whole playlist to the service and sends its play
     * action with the index in TRACK_INDEX. The adapter must give an item for the index and the
     * service must be known, or nothing is sent, though the current index has already moved.
     */
    private void playTrackAt(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = PlaylistAdapter.class.cast(this.recyclerView.getAdapter());
        AudioItem item = null;
        if(adapter != null) {
            item = AudioItem.class.cast(adapter.getItem(trackIndex));
        }
        if(item != null) {
            if(this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);
                // The action and the component both come from the service object, so the intent
                // targets the class of the bound service.
                Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", trackIndex);
                this.startService(serviceIntent);
                // Dropping the cached title view makes updateSeekBar reload the now-playing text
                // from the service, since it only sets the title when this field is null.
                this.trackTitleView = null;
                // Play may be pressed before the binding exists; binding here with the same
                // connection lets onServiceConnected update the UI when it arrives, and
                // serviceBindPending keeps onStart from binding again.
                if(!this.serviceBound) {
                    this.serviceBindPending = true;
                    this.bindService(serviceIntent, this.playerConnection, 1);
                }
                else {
                    this.updateSeekBar();
                }
            }
        }
    }
    /**
     * Stores the list scroll position and the playlist's state and current index in this
     * activity's own preferences; commit writes synchronously, so the values are stored before the
     * method returns.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            int firstVisiblePos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list; 0 is stored instead so
            // setupList scrolls to the top.
            if(firstVisiblePos == -1) {
                firstVisiblePos = 0;
            }
            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisiblePos);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Reads the repeat mode saved by setRepeatMode in the shared preferences file, defaulting to
     * OFF when none was saved. valueOf throws IllegalArgumentException if the stored text is not a
     * RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", 0);
        if(prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Applies a repeat mode everywhere it lives: the service, the local playlist, the indicator
     * and the preferences file, then shows the toast when text is given; a null or empty text, as
     * the options menu passes, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }
        if(this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }
        this.updateRepeatIndicator(newMode);
        SharedPreferences prefs = this.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", 0);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if((toastText != null) && (toastText.length() > 0)) {
            this.showToast(toastText);
        }
    }
    /**
     * Same scheme as getRepeatMode for the shuffle mode, stored under PLAYLIST_MODE with
     * SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", 0);
        if(prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * Sets the mode on the local list and on the service's list and shuffles them when switching
     * to SHUFFLE. Switching to SEQUENTIAL calls no reorder here; it only changes the mode fields.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastText) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = newMode;
            if(newMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        // The service copy is shuffled only when hasSameOrder reports that it does not match the
        // local list, or when there is no local list at all.
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if(newMode == Playlist.ShuffleMode.SHUFFLE) {
                if(this.playlist != null) {
                    if(!servicePlaylist.hasSameOrder(this.playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Persisted under PLAYLIST_MODE so getPlaylistMode and the options menu read it back.
        this.updateShuffleIndicator(newMode);
        SharedPreferences prefs = this.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", 0);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if((toastText != null) && (toastText.length() > 0)) {
            this.showToast(toastText);
        }
    }
    /**
     * Tints the shuffle button: SHUFFLE keeps the current drawable in the primary color, while
     * SEQUENTIAL and any other value set the shuffle icon in the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = ImageButton.class.cast(this.findViewById(R.id.indicator_shuffle));
        if(button != null) {
            switch(shuffleMode) {
                case SEQUENTIAL: {
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                break;
                } // End case ShuffleMode.SEQUENTIAL: {
                case SHUFFLE: {
                button.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
                break;
                } // End case ShuffleMode.SHUFFLE: {
                default: {
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                break;
                }
            } // End switch(shuffleMode) {
        }
    }
    /**
     * Sets the repeat icon and tint: OFF uses the plain repeat icon in the secondary color,
     * ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both ending with the primary
     * color as tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = ImageView.class.cast(this.findViewById(R.id.indicator_repeat));
        if(imageView != null) {
            switch(repeatMode) {
                case OFF: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                break;
                } // End case RepeatMode.OFF: {
                case ONE_TRACK: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
                break;
                } // End case RepeatMode.ONE_TRACK: {
                case ALL_TRACKS: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
                break;
                } // End case RepeatMode.ALL_TRACKS: {
                default: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                break;
                }
            } // End switch(repeatMode) {
        }
    }
    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream and, for a ringtone, that the device has phone service; each
     * failure shows a toast. On success SetRingtoneService receives the item, the playlist folder
     * and the sound type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        String storageState = Environment.getExternalStorageState();
        if("mounted".equals(storageState)) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                // An invalid index leaves item null and ends in the could-not-get-item toast.
                if(item != null) {
                    if(item.type.isLiveStream() == true) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if((this.hasPhoneService() == false) && (soundType == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service answers with a RINGTONE_SET or ERROR broadcast, which
                        // SetRingtoneReceiver gets while the screen is started.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Looks the view up once and reuses it; the blink runnable and the receivers read
     * currentTimeView too.
     */
    private void setCurrentTimeText(String s) {
        if(this.currentTimeView == null) {
            this.currentTimeView = TextView.class.cast(this.findViewById(R.id.time_current));
        }
        if(this.currentTimeView != null) {
            this.currentTimeView.setText(s);
        }
    }
    /**
     * Same lazy lookup for the total-time view.
     */
    private void setTotalTimeText(String s) {
        if(this.totalTimeView == null) {
            this.totalTimeView = TextView.class.cast(this.findViewById(R.id.time_total));
        }
        if(this.totalTimeView != null) {
            this.totalTimeView.setText(s);
        }
    }
    /**
     * Picks the icon colors and tints the controls. -1 asks for the toolbar theme's text color, a
     * missing theme attribute keeps the previous primary color, and any other value is used as is.
     * The secondary color starts equal to the primary one and is then derived from it through the
     * theme. onCreate passes -1 and onToolbarSwatchReady the swatch color.
     */
    private void applyThemeColors(int accentColor) {
        if(accentColor == -1) {
            int resolvedAttribute = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(resolvedAttribute != 0) {
                this.primaryIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resolvedAttribute));
            }
        }
        else {
            this.primaryIconColor = accentColor;
        }
        this.secondaryIconColor = this.primaryIconColor;
        int secondaryAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(secondaryAttr != 0) {
            this.secondaryIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, secondaryAttr), this.primaryIconColor);
        }
        // Each listed control is tinted if the layout has it; missing ones are skipped.
        ImageView playIcon = ImageView.class.cast(this.findViewById(R.id.play));
        if(playIcon != null) {
            playIcon.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = ImageView.class.cast(this.findViewById(R.id.pause));
        if(pauseIcon != null) {
            pauseIcon.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = TextView.class.cast(this.findViewById(R.id.track_title));
        if(trackTitle != null) {
            trackTitle.setTextColor(this.primaryIconColor);
        }
        TextView currentTime = TextView.class.cast(this.findViewById(R.id.time_current));
        if(currentTime != null) {
            currentTime.setTextColor(this.primaryIconColor);
        }
        ImageView prevIcon = ImageView.class.cast(this.findViewById(R.id.prev));
        if(prevIcon != null) {
            prevIcon.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = ImageView.class.cast(this.findViewById(R.id.next));
        if(nextIcon != null) {
            nextIcon.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = ImageView.class.cast(this.findViewById(R.id.indicator_shuffle));
        if(shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = ImageView.class.cast(this.findViewById(R.id.indicator_repeat));
        if(repeatIcon != null) {
            repeatIcon.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = TextView.class.cast(this.findViewById(R.id.time_total));
        if(totalTime != null) {
            totalTime.setTextColor(this.primaryIconColor);
        }
    }
    /**
     * Refreshes the seek bar from the service. It is enabled only when the service holds this
     * playlist; then the max and times come from the service's track and, while playing,
     * progressUpdater is posted to tick each second. Without a service or with another list the
     * bar is just disabled.
     */
    private void updateSeekBar() {
        // Looked up on each call because onStop nulls the field.
        this.seekBar = SeekBar.class.cast(this.findViewById(R.id.seekbar));
        if(this.seekBar != null) {
            if((this.audioService != null) && (this.isPlayingCurrentPlaylist() == true)) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack() == true) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is fetched only when no title view is cached, so it follows a
                    // track change after playTrackAt or onStop cleared the field.
                    if(this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    // A position or duration of -1 means unknown and shows 0:00.
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if(duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    if(this.audioService.isPlaying()) {
                        // Post a delay to notify a time change.
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on each refresh. Only user drags seek, and only while
                // this playlist is the service's; the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                        if(fromUser && Audio238620.this.audioService != null) {
                            if(Audio238620.this.isPlayingCurrentPlaylist()) {
                                Audio238620.this.audioService.seekTo(progress);
                            }
                            Audio238620.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    } // End onProgressChanged
                    @Override
                    public final void onStartTrackingTouch(SeekBar s) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar s) {
                    }
                } // End SeekBar$OnSeekBarChangeListener object
                ); // End OnSeekBarChangeListener
                // Buttons follow the service's playing flag, which updatePlayPauseButtons combines
                // with the playlist check.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }
    /**
     * Ticks the seek bar from the service position and reposts itself every 1000 ms while the
     * service plays; once playback stops the chain ends until updateSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Audio238620.this.audioService != null) {
                if(Audio238620.this.seekBar != null) {
                    int position = Audio238620.this.audioService.getPosition();
                    if(position != -1) {
                        Audio238620.this.seekBar.setProgress(position);
                        Audio238620.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        // An unknown position passes -1 to setProgress, which the bar clamps to
                        // its minimum, and the label shows 0:00.
                        Audio238620.this.seekBar.setProgress(position);
                        Audio238620.this.setCurrentTimeText("0:00");
                    }
                    if(Audio238620.this.audioService.isPlaying()) {
                        // Repeat in another second.
                        Audio238620.this.seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    }; // End Runnable object
    /**
     * Asks the playlist manager to load the saved JSON playlist if it is younger than
     * expirationMS. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * makes the receiver expand the playlist from resources.
     */
    private void startPlaylistLoad(long expirationMS) {
        Intent serviceIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238620.PlaylistManager.action.LOAD", null, this, Audio238620_PlaylistManager.class);
        serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238620_playlist.json");
        serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMS);
        this.startService(serviceIntent);
    }
    /**
     * Starts a fresh expansion: a template playlist with the stored modes and this class as owner
     * is placed in the manager's static slot, and the intent names the resource arrays to expand.
     * The manager saves the result itself and answers with PLAYLIST_EXPANDED, after which the
     * indicator shown here is hidden.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238620.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio238620_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio238620/playlist_719654_605300_238620";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio238620_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238620_track_files);
        serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238620_track_titles);
        serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio238620_track_descriptions);
        serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio238620_track_types);
        serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238620_playlist.json");
        // Because the manager saves after expanding, onStop skips savePlaylist while an expansion
        // is running.
        serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(serviceIntent);
        this.showRefreshIndicator();
    }
    /**
     * Creates the adapter on first use or gives the existing one the new playlist, links the
     * cache, scrolls to the saved row, then settles a pending auto-play. Without a recycler view
     * nothing happens.
     */
    private void setupList() {
        PlaylistAdapter adapter;
        int firstVisiblePosition;
        SharedPreferences prefs;
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio238620);
                this.recyclerView.setAdapter(adapter);
            }
            else {
                adapter = PlaylistAdapter.class.cast(this.recyclerView.getAdapter());
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // The rows show the cache entries' states, also when the cache was loaded first.
            PlaylistAdapter.class.cast(this.recyclerView.getAdapter()).setCache(this.audioCacheService);
            prefs = this.getPreferences(0);
            if(prefs != null) {
                firstVisiblePosition = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(firstVisiblePosition);
                }
            }
            // Auto-play starts track 0 when the service is stopped, or when it is paused on a
            // different playlist; a service paused on this list or one that is playing is left
            // alone. The request is cleared either way.
            if((this.pendingAutoPlay == true) && (this.playlist != null) && (this.audioService != null)) {
                boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                boolean doAutoPlay = false;
                if(this.audioService.isStopped() == true) {
                    doAutoPlay = true;
                }
                else if((this.audioService.isPaused() == true) && (isSamePlaylist == false)) {
                    doAutoPlay = true;
                }
                if(doAutoPlay) {
                    this.playTrackAt(0);
                }
                this.pendingAutoPlay = false;
            }
        }
    }
    /**
     * Puts the current playlist into the manager's static slot before the SAVE intent, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238620.PlaylistManager.action.SAVE", null, this, Audio238620_PlaylistManager.class);
        serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238620_playlist.json");
        Audio238620_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(serviceIntent);
    }
    /**
     * When the menu is not built yet, the request is kept in progressStartPending and
     * onCreateOptionsMenu calls back here once the refresh item exists.
     */
    private void showRefreshIndicator() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.g.b(this.refreshMenuItem);
            this.progressStartPending = false;
        }
        else {
            this.progressStartPending = true; // Don't start progress yet.
        }
    }
    /**
     * Clears the pending request too, so a later menu build does not restart the indicator.
     */
    private void hideRefreshIndicator() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.g.a(this.refreshMenuItem);
        }
        this.progressStartPending = false;
    }

    /**
     * Hands a newly loaded playlist over to the audio service, keeping the track it is on and its player state.
     */
    private void handOverPlaylist(Playlist newPlaylist) {
        // Needs both a service and a new playlist. Without a service list the new list goes
        // straight to the service.
        if((this.audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // When the service list does not match ours it must at least be isSameAs the new
                // list, or the service keeps playing its own list and nothing is handed over.
                if(!servicePlaylist.matches(this.playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if its item equals the service's current
                    // item; otherwise that item is looked up in the new list by item, then by URI.
                    // Example: the service plays the item with URI X, found at index 5 of the new
                    // list, so index 5 becomes current there. Not found gives -1, which
                    // isValidIndex rejects.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem serviceItem = this.audioService.getCurrentItem();
                        if(serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if(currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied so the new list reports the service's state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // startIndex is reset to 0 after the hand-over, as elsewhere in this class.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Plays the tapped row; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if(trackIndex >= 0) {
            Audio238620.this.playTrackAt(trackIndex);
            Audio238620.getEventName();
            this.getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Fills the context menu for the track at the given position.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int trackIndex) {
        // Each entry's group id names the action and its item id carries the track index, which
        // onContextItemSelected decodes. Entries appear only for a valid index; the ringtone entry
        // also needs phone service, and the track info entry needs an item.
        if((this.playlist != null) && this.playlist.isValidIndex(trackIndex)) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if(trackItem != null) {
                contextMenu.setHeaderTitle(trackItem.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if((this.ringtoneMenuEnabled == true) && (this.hasPhoneService() == true)) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if(this.notificationMenuEnabled == true) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if(this.alarmMenuEnabled == true) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(this.shareMenuEnabled == true) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    } // End onCreateContextMenu
    
    /**
     * Dispatches the control buttons. Play, pause and stop go to the service as intents; previous
     * and next go to the service only when it holds this playlist, otherwise they just move the
     * local current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int viewId = view.getId();
            if(viewId == R.id.play) {
                if(this.audioService != null) {
                    // Play hands over the local playlist and resumes from its current index, or 0
                    // when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if(this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    this.startService(serviceIntent);
                    Audio238620.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if(viewId == R.id.pause) {
                if(this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
            }
            else if(viewId == R.id.stop) {
                if(this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
            }
            else if(viewId == R.id.prev) {
                if(this.isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
                else {
                    // If not playing this playlist, just update the playlist and the UI.
                    if(this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(viewId == R.id.next) {
                if(this.isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
                else {
                    // If not playing this playlist, just update the playlist and the UI.
                    if(this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
                if(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode currentMode = this.getRepeatMode();
                switch(currentMode) {
                    case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                    } // End case RepeatMode.OFF: {
                    case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                    } // End case RepeatMode.ONE_TRACK: {
                    case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                    } // End case RepeatMode.ALL_TRACKS: {
                    default: {
                    break;
                    }
                } // End switch(currentMode) {
            }
        }
    } // End onClick
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio238620_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * Asks the shared helper whether a parent can be reached, passing the fixed material argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
    /**
     * Parent screens are listed in the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = this.getResources();
        String[] parentClassNames = res.getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }
    
    /**
     * True only when the service and a local playlist exist and isSameAs says the service holds
     * this playlist; it does not look at whether anything is playing, so a paused or stopped
     * service still counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playingCurrentPlaylist = false;
        if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
            playingCurrentPlaylist = true;
        }
        return playingCurrentPlaylist;
    }

    /**
     * From API 23 writing system settings needs the user's grant, checked through
     * Settings.System.canWrite; older versions need none.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Treats a missing telephony service as having phone service; only PHONE_TYPE_NONE, a device
     * without a phone radio, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Tells whether the cached copy of the given track exists on disk.
     */
    private boolean isCachedFilePresent(String url) {
        // Short-circuits on a missing cache service or an empty URL before asking the cache for
        // the path stored under the URL.
        return this.audioCacheService != null && url != null && url.length() > 0
                && new File(this.audioCacheService.getString(url)).exists();
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed and a request is pending, the
     * chain continues with the storage check; otherwise the pending request is dropped. The base
     * class sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStorageForSound(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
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
     * Builds the screen: controls, list, restored state, then the playlist, by waiting on the
     * playlist manager, starting a load, or building it straight from resources; the service
     * itself is bound later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio238620_activity_title);
        // Set up the Music Controls.
        ViewStub musicControls = ViewStub.class.cast(this.findViewById(R.id.music_controls));
        if(musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout rather than taking a
            // new one from the stub.
            musicControls.setInflatedId(View.NO_ID);
            if(musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Each control is optional in the layout; only the buttons that are found get this
        // activity as their listener.
        if(this.playButton == null) {
            this.playButton = ImageButton.class.cast(this.findViewById(R.id.play));
        }
        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if(this.pauseButton == null) {
            this.pauseButton = ImageButton.class.cast(this.findViewById(R.id.pause));
        }
        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = ImageButton.class.cast(this.findViewById(R.id.prev));
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = ImageButton.class.cast(this.findViewById(R.id.next));
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = ImageButton.class.cast(this.findViewById(R.id.indicator_shuffle));
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = ImageButton.class.cast(this.findViewById(R.id.indicator_repeat));
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = RecyclerView.class.cast(this.findViewById(R.id.recycler));
        // Rows have a fixed size, so adapter changes do not resize the list view.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Only a still-unset accent takes the theme default.
        if(this.accentColor == -1) {
            this.accentColor = ThemeColors.getDefault(this);
        }
        boolean isShowingTrackInfo = false;
        if(savedInstanceState != null) {
            // Keys must match those written in onSaveInstanceState.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved trackInfoItem means a fetch was underway; together with showingTrackInfo it
            // decides the load age below.
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.trackInfoItem != null) {
                isShowingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Auto-play is not carried over recreation.
        this.pendingAutoPlay = false;
        // A load or expansion already running, as across a rotation, is not started again; its
        // broadcast can reach the receiver registered in onStart. Only a fresh start recomputes
        // playlistExpandable, and the indicator is shown only for an expansion.
        if(Audio238620_PlaylistManager.isLoadingOrExpanding(this)) {
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio238620_track_types, R.array.Audio238620_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if(Audio238620_PlaylistManager.isExpanding(this)) {
                this.showRefreshIndicator();
            }
        }
        else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio238620_track_types, R.array.Audio238620_track_files);
            if(this.playlistExpandable) {
                this.refreshNeeded = true;
                // The saved playlist may be up to 86,400,000 ms old, 24 × 60 × 60 × 1000 or one
                // day; while track info was shown or being fetched, 0 is passed instead.
                long maxAge = 0;
                if((!this.showingTrackInfo) && (!isShowingTrackInfo)) {
                    maxAge = 86400000;
                }
                this.startPlaylistLoad(maxAge);
            }
            else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays with the stored modes, and the list is set up at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio238620/playlist_719654_605300_238620";
                builder = builder.withResources(this, R.array.Audio238620_track_files, R.array.Audio238620_track_titles, R.array.Audio238620_track_descriptions, R.array.Audio238620_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = this.getPlaylistMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.setupList();
            }
        }
        this.setVolumeControlStream(3);
        LinearLayout contentAdLayout = LinearLayout.class.cast(this.findViewById(R.id.contentAdLayout));
        AdManager.loadAd(this, contentAdLayout);
        // The current rotation goes into displayRotation; a missing display leaves it at -1.
        WindowManager windowManager = WindowManager.class.cast(this.getSystemService("window"));
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks for theme-derived icon colors; onToolbarSwatchReady may recolor later.
        this.applyThemeColors(-1);
    }
    
    /**
     * Creates dialog 2, the track info view, and dialog 3, the progress dialog shown while info is
     * fetched; other ids go to the base class. Their content is filled in onPrepareDialog, which
     * runs before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog dialog = null;
        if(which == 2) {
            LayoutInflater factory = LayoutInflater.from(this);
            this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            // Both ways of closing the info dialog clear showingTrackInfo, so onPrepareDialog and
            // saved state stop restoring it.
            dialog = new android.support.v7.app.c.a(this).a().a(this.trackInfoView).a(new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int button) {
                    Audio238620.this.showingTrackInfo = false;
                }
            }
            ).a(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    Audio238620.this.showingTrackInfo = false;
                }
            }
            ).b();
        }
        else if(which == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
            // request creates a fresh one; without a running task the cancel changes nothing here.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    if(Audio238620.this.trackInfoTask != null) {
                        Audio238620.this.trackInfoTask.cancel(true);
                        Audio238620.this.trackInfoTask = null;
                        Audio238620.this.trackInfoItem = null;
                        Audio238620.this.removeDialog(3);
                    }
                }
            }
            );
        } // End else if(which == 3) {
        else {
            dialog = super.onCreateDialog(which);
        }
        return dialog;
    }
    
    /**
     * Cancels any info fetch, stops the blinking and drops the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        if(this.blinkTask != null) {
            this.blinkTask.stop();
        }
        this.audioService = null;
    }
    
    /**
     * Decodes context entries: the item id is the track index and the group id the action. Item id
     * -1 and unknown groups go to the base class. Each known group reports handled, even when its
     * checks end in doing nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int trackIndex = menuItem.getItemId();
        if(trackIndex != -1) {
            handled = true;
            switch(menuItem.getGroupId()) {
                case 1: {
                // Groups 1 to 3 run the permission chain: write-settings grant first, then
                // storage, then setAsSound. Request code 3 later maps to sound type 4.
                if(this.ringtoneMenuEnabled == true) {
                    if(this.canWriteSettings() == true) {
                        this.requestStorageForSound(1, trackIndex);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
                } // End case 1: {
                case 2: {
                if(this.notificationMenuEnabled == true) {
                    if(this.canWriteSettings() == true) {
                        this.requestStorageForSound(2, trackIndex);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
                } // End case 2: {
                case 3: {
                if(this.alarmMenuEnabled == true) {
                    if(this.canWriteSettings() == true) {
                        this.requestStorageForSound(3, trackIndex);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
                } // End case 3: {
                case 4: {
                if(this.shareMenuEnabled == true) {
                    Intent shareIntent = null;
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if(audioItem != null) {
                            // The shared text comes from buildNowPlayingText; an empty result
                            // falls back to listening_to filled with the accent color's name from
                            // ThemeColors.
                            String trackTitle = this.buildNowPlayingText(audioItem);
                            if(trackTitle.length() == 0) {
                                trackTitle = this.getString(R.string.listening_to, ThemeColors.getName(this, this.accentColor));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", trackTitle);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
                } // End case 4: {
                // Group 11 downloads a downloadable, non-live track and plays it when done; with
                // no bound cache the DOWNLOAD intent carries AUTOPLAY true, and
                // AudioCacheServiceReceiver later plays the track found by its URI.
                case 11: {
                if(this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(trackIndex);
                    if((trackItem != null) && (trackItem.isDownloadable() == true) && (trackItem.type.isLiveStream() == false)) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.download(trackItem.uri, false, true);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                            this.startService(cacheIntent);
                        }
                        Audio238620.getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;
                } // End case 11: {
                // Group 12 is the same download without playing afterwards.
                case 12: {
                if(this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(trackIndex);
                    if((trackItem != null) && trackItem.isDownloadable() && (trackItem.type.isLiveStream() == false)) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.download(trackItem.uri, false, false);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                        }
                    }
                }
                break;
                } // End case 12: {
                // Group 13 cancels a download, and only through a bound cache service.
                case 13: {
                if((this.playlist != null) && (this.audioCacheService != null)) {
                    AudioItem trackItem = this.playlist.getItem(trackIndex);
                    if(trackItem != null) {
                        this.audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
                } // End case 13: {
                // Group 19 deletes the cached file, directly or through a DELETE intent.
                case 19: {
                if(this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(trackIndex);
                    if(trackItem != null) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.deleteFile(trackItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", trackItem.uri);
                            this.startService(cacheIntent);
                        }
                    }
                }
                break;
                } // End case 19: {
                // Groups 14 and 15 both play the chosen track.
                case 14: {
                this.playTrackAt(trackIndex);
                Audio238620.getEventName();
                this.getActivityTitleForAnalytics();
                break;
                } // End case 14: {
                case 15: {
                this.playTrackAt(trackIndex);
                Audio238620.getEventName();
                this.getActivityTitleForAnalytics();
                break;
                } // End case 15: {
                // Groups 16 and 17 pause or stop only when the chosen row is the current track of
                // the list the service holds; other rows do nothing.
                case 16: {
                if((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
                break;
                } // End case 16: {
                case 17: {
                if((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
                } // End case 17: {
                // Group 18 restarts the track: if it is the service's current track it also seeks
                // to 0, and the cache's stored position for its URI is set to 0. Rows are redrawn
                // only when a position was reset.
                case 18: {
                if((this.audioService != null) && (this.playlist != null)) {
                    boolean hasResumePoint;
                    if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if(this.audioCacheService != null) {
                            this.audioCacheService.putInt(this.playlist.getUri(trackIndex), 0);
                        }
                        hasResumePoint = true;
                    }
                    else if(this.audioCacheService != null) {
                        this.audioCacheService.putInt(this.playlist.getUri(trackIndex), 0);
                        hasResumePoint = true;
                    }
                    else {
                        hasResumePoint = false;
                    }
                    if(hasResumePoint) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                } // End case 18: {
                // Group 6 stores the track and shows the progress dialog; onPrepareDialog starts
                // the actual fetch.
                case 6: {
                if(this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(trackIndex);
                    if(trackItem != null) {
                        trackItem.type.isLiveStream();
                        this.trackInfoItem = trackItem;
                        this.showDialog(3);
                    }
                }
                break;
                } // End case 6: {
                default: {
                handled = super.onContextItemSelected(menuItem);
                break;
                }
            } // End switch(menuItem.getGroupId()) {
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    } // End onContextItemSelected
    
    /**
     * Inflates the options menu, shows share as an action with its icon when enabled, and keeps
     * refresh only when refreshNeeded, applying any indicator requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareActionEnabled == true) {
            MenuItem share = menu.findItem(R.id.share);
            if(share != null) {
                share.setShowAsAction(2);
                if(share != null) {
                    share.setShowAsAction(2);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if(this.refreshNeeded == true) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressStartPending == true) {
                this.showRefreshIndicator();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    } // End onCreateOptionsMenu(Menu menu) {
    
    /**
     * Handles the options menu. Shuffle entries leave handled false, so their return value comes
     * from the base class; repeat entries count only with a playlist. The base class is asked only
     * when nothing here handled the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch(menuItem.getItemId()) {
            case R.id.shuffle_mode_on: {
            this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
            } // End case R.id.shuffle_mode_on: {
            case R.id.shuffle_mode_off: {
            this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
            } // End case R.id.shuffle_mode_off: {
            case R.id.repeat_mode_off: {
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
            } // End case R.id.repeat_mode_off: {
            case R.id.repeat_mode_single: {
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
            } // End case R.id.repeat_mode_single: {
            case R.id.repeat_mode_all: {
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
            } // End case R.id.repeat_mode_all: {
            // Refresh saves the scroll position and state first, then expands the playlist again
            // from resources.
            case R.id.refresh: {
            this.savePlaybackState();
            this.expandPlaylist();
            Audio238620.getEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;
            } // End case R.id.refresh: {
            // Share prefers the service's now-playing text, skipped when it is the no_track text,
            // plus the URI of a remote item; without a track it uses the playlist's current item,
            // and an empty result falls back to listening_to with the accent color's name.
            case R.id.share: {
            String sharedText = "";
            if((this.audioService != null) && (this.audioService.hasTrack() == true)) {
                String trackTitle = this.audioService.getNowPlayingText();
                if((trackTitle != null) && (trackTitle.length() > 0) && (trackTitle.equals(this.getString(R.string.no_track)) == false)) {
                    sharedText = this.getString(R.string.listening_to, trackTitle);
                }
                AudioItem trackItem = this.audioService.getCurrentItem();
                if((trackItem != null) && trackItem.isRemote()) {
                    if(sharedText.length() > 0) {
                        sharedText += (" ");
                    }
                    sharedText += (trackItem.uri);
                }
            }
            else if((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                AudioItem trackItem = this.playlist.getCurrentItem();
                sharedText = this.buildNowPlayingText(trackItem);
            }
            if(sharedText.length() == 0) {
                sharedText = this.getString(R.string.listening_to, ThemeColors.getName(this, this.accentColor));
            }
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", sharedText);
            this.startActivity(shareIntent);
            handled = true;
            break;
            } // End case R.id.share: {
            // This entry always reports that there is no current track.
            case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
            } // End case R.id.goto_current_track: {
            case R.id.stop: {
            if(this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(stopIntent);
            }
            handled = true;
            break;
            } // End case R.id.stop: {
            default: {
            break;
            }
        } // End switch(menuItem.getItemId()) {
        if((handled == false) && (super.onOptionsItemSelected(menuItem) == false)) {
            handled = false;
        }
        else {
            handled = true;
        }
        return handled;
    } // End onOptionsItemSelected(MenuItem menuItem) {
    
    /**
     * Saves scroll and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }
    
    /**
     * Fills dialogs before they show. For dialog 2 it copies the stored texts in while
     * showingTrackInfo is set; for dialog 3 it starts the fetch for trackInfoItem, whose result
     * reaches showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);
        if(which == 2) {
            if(this.showingTrackInfo && (this.trackInfoView != null)) {
                final ScrollView scrollView;
                View lineView;
                TextView textView;
                TextView textView1 = TextView.class.cast(this.trackInfoView.findViewById(R.id.title_text));
                if(textView1 != null) {
                    if((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                        textView1.setText(this.trackInfoTitle);
                    }
                    else {
                        textView1.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                // Each optional section has a heading, a line and a text view that are shown or
                // hidden together, so a track without an artist shows no artist heading.
                lineView = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = TextView.class.cast(this.trackInfoView.findViewById(R.id.artist_text));
                if((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                lineView = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = TextView.class.cast(this.trackInfoView.findViewById(R.id.album_text));
                if((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                lineView = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = TextView.class.cast(this.trackInfoView.findViewById(R.id.year_text));
                if((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = TextView.class.cast(this.trackInfoView.findViewById(R.id.shoutcast_text));
                if((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                lineView = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = TextView.class.cast(this.trackInfoView.findViewById(R.id.description_text));
                if((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The restore scroll is posted, so it runs after the view has handled the
                        // new text instead of during this call.
                        scrollView = ScrollView.class.cast(this.trackInfoView.findViewById(R.id.scrollview));
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio238620.this.trackInfoScrollY);
                                }
                            }
                            );
                        }
                    }
                }
                else {
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(which == 3) {
            // Live streams fetch metadata from their address unless it is the last bad one, which
            // shows empty info at once. Other tracks read file metadata: assets through a
            // descriptor, everything else by URI.
            final AudioItem trackItem = this.trackInfoItem;
            if(trackItem != null) {
                boolean isLiveStream = trackItem.type.isLiveStream();
                if(isLiveStream) {
                    if(this.isNewHtml(trackItem.uri)) {
                        this.trackInfoItem = trackItem;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio238620$16(this, trackItem));
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{trackItem.uri});
                    }
                    else {
                        showTrackInfo(trackItem, TrackInfo2.empty());
                    }
                } // End if(isLiveStream) {
                else {
                    this.trackInfoItem = trackItem;
                    TrackInfoListener listener = new Audio238620$17(this, trackItem);
                    if(trackItem.isAsset()) {
                        AssetTrackInfoTask metadataTask = new AssetTrackInfoTask(listener);
                        this.trackInfoTask = metadataTask;
                        try {
                            AssetFileDescriptor descriptor = null;
                            String path = trackItem.uri;
                            // Assets sit under the playlist folder when it is set and not empty.
                            // Example: folder music and URI a.mp3 open music/a.mp3.
                            String folderPath = this.playlist != null ? this.playlist.folder : null;
                            boolean hasSubdirectory = (folderPath != null) && (folderPath.equals("") == false);
                            if(hasSubdirectory) {
                                path = folderPath + "/" + path;
                            }
                            descriptor = this.getAssets().openFd(path);
                            metadataTask.execute(new AssetFileDescriptor[]{descriptor});
                        }
                        catch(IOException ioe) {
                            ioe.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio238620.this.showTrackInfo(trackItem, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } // End if(trackItem.isAsset()) {
                    else {
                        FileInfoTask fileInfoTask = new FileInfoTask(listener);
                        this.trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{trackItem.uri});
                    }
                } // End else : getting from a local or remote file.
            } // End if(trackItem != null) {
            else {
                // No track to fetch: the progress dialog is removed from a posted runnable, after
                // this preparation returns.
                if(this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio238620.this.removeDialog(3);
                        }
                    });
                }
            }
        } // End if(which == 3) {
    } // End onPrepareDialog
    
    /**
     * Called when the activity is about to go into the background as a result of user choice.
     * For example, when the Home or Back key is pressed.
     */
    @Override
    protected void onUserLeaveHint() {
    } // End onUserLeaveHint
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes; an unknown
        // repeat mode checks repeat off.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if(shuffleMode != null) {
            SubMenu shuffleMenu = shuffleMode.getSubMenu();
            if(shuffleMenu != null) {
                MenuItem item = null;
                Playlist.ShuffleMode currentMode = this.getPlaylistMode();
                if(currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = shuffleMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    item = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if(repeatMode != null) {
            SubMenu repeatMenu = repeatMode.getSubMenu();
            if(repeatMenu != null) {
                MenuItem item = null;
                Playlist.RepeatMode currentMode = this.getRepeatMode();
                switch(currentMode) {
                    case OFF: {
                    item = repeatMenu.findItem(R.id.repeat_mode_off);
                    break;
                    } // End case RepeatMode.OFF: {
                    case ONE_TRACK: {
                    item = repeatMenu.findItem(R.id.repeat_mode_single);
                    break;
                    } // End case RepeatMode.ONE_TRACK: {
                    case ALL_TRACKS: {
                    item = repeatMenu.findItem(R.id.repeat_mode_all);
                    break;
                    } // End case RepeatMode.ALL_TRACKS: {
                    default: {
                    item = repeatMenu.findItem(R.id.repeat_mode_off);
                    break;
                    }
                } // End switch(currentMode) {
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Answers the storage requests sent with codes 1 to 3; a granted first result calls setAsSound
     * for the pending track, with code 3 meaning sound type 4. Other codes go to the base class.
     * Pending values are cleared after any code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
        switch(requestCode) {
            case 1: {
            if((grantResults.length > 0) && (grantResults[0] == 0)) {
                this.setAsSound(this.pendingTrackIndex, 1);
            } // End if ((grantResults.length > 0) &&
            break;
            } // End case 1: {
            case 2: {
            if((grantResults.length > 0) && (grantResults[0] == 0)) {
                this.setAsSound(pendingTrackIndex, 2);
            } // End if ((grantResults.length > 0) &&
            break;
            } // End case 2: {
            case 3: {
            if((grantResults.length > 0) && (grantResults[0] == 0)) {
                this.setAsSound(this.pendingTrackIndex, 4);
            }
            break;
            }
            default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } // End switch (requestCode) {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    } // End onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    
    /**
     * Coming back from stopped, an expandable playlist is brought up to date: an EXPANDED status
     * expands again, a SAVED one reloads the file if at most one day old; ads are refreshed in the
     * same case.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio238620_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes the state onCreate reads back. The dialog's scroll is captured only while it is
     * showing; otherwise no scroll entry is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if((this.trackInfoItem != null)) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(showingTrackInfo && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds the player service, registers the receivers and, for the podcast player, binds the
     * cache. Nothing here waits for the connection, so updateSeekBar at the end may find no
     * service and disable the bar until onServiceConnected refreshes it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if((this.serviceBound == false) && (this.serviceBindPending == false)) {
            this.serviceBindPending = true;
            // The START action and player type 0 travel in the bind intent.
            Intent serviceIntent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if(this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if(this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio238620.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238620.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238620.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // The podcast player keeps remote tracks in the download cache.
        if(this.playerType == PlayerType.PODCAST) {
            if(!this.cacheServiceBound) {
                this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
            }
            if(this.audioCacheServiceReceiver == null) {
                // The cache filter uses its own action prefix; AudioCacheServiceReceiver compares
                // against the same strings, so the two must change together.
                IntentFilter intentFilter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
                intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
                intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
                intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
                this.registerReceiver(this.audioCacheServiceReceiver, intentFilter);
            }
        }
        this.updateSeekBar();
    } // End onStart
    
    /**
     * Undoes onStart piece by piece. The playlist is saved first unless an expansion is running,
     * which saves its own result.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if((this.playlistExpandable) && (Audio238620_PlaylistManager.isExpanding(this) == false)) {
            this.savePlaylist();
        }
        if(this.cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both bind flags are cleared so the next onStart binds afresh.
        if(this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
        }
        if(this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if(this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if(this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if(this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if(this.audioCacheServiceReceiver != null) {
            this.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshIndicator();
    }
    
    /**
     * A background of -1 leaves the music controls' color; the icon color is then applied, -1
     * there meaning theme-derived.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        if(backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControls;
            if((musicControls = LinearLayout.class.cast(this.findViewById(R.id.music_controls))) != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(iconColor);
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    /**
     * Stores the pending request and asks for confirmation. A positive answer, button code -1,
     * opens the write-settings screen for this package with request code 50, answered in
     * onActivityResult; any other button or a cancel drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -1: {
                    Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    permissionIntent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                    Audio238620.this.startActivityForResult(permissionIntent, 50);
                    break;
                    } // End case DialogInterface.BUTTON_POSITIVE:
                    case -2: {
                    Audio238620.this.pendingRequestCode = -1;
                    Audio238620.this.pendingTrackIndex = -1;
                    break;
                    } // End case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                    Audio238620.this.pendingRequestCode = -1;
                    Audio238620.this.pendingTrackIndex = -1;
                    break;
                    }
                } // End switch (which) {
            }
        } // End DialogInterface.OnClickListener() object
        , new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio238620.this.pendingRequestCode = -1;
                Audio238620.this.pendingTrackIndex = -1;
            }
        }
        ); // End DialogInterface.OnCancelListener() object
    } // End requestWriteSettingsPermission(int requestCode, int trackIndex) {

    /**
     * Records the request, then checks storage permission. Without it, a confirm dialog precedes
     * the system request when a rationale should be shown; the answer reaches
     * onRequestPermissionsResult with the same code. With it, setAsSound runs at once and the
     * pending values are cleared.
     */
    private void requestStorageForSound(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if(android.support.v4.content.a_2.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case -1: {
                            ActivityCompat.requestPermissions(Audio238620.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio238620.this.pendingRequestCode);
                            break;
                            } // End case DialogInterface.BUTTON_POSITIVE:
                            case -2: {
                            Audio238620.this.pendingRequestCode = -1;
                            Audio238620.this.pendingTrackIndex = -1;
                            break;
                            } // End case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                            Audio238620.this.pendingRequestCode = -1;
                            Audio238620.this.pendingTrackIndex = -1;
                            break;
                            }
                        } // End switch (which) {
                    }
                } // End DialogInterface.OnClickListener() object
                , new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio238620.this.pendingRequestCode = -1;
                        Audio238620.this.pendingTrackIndex = -1;
                    }
                }
                ); // End DialogInterface.OnCancelListener()
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }
        else {
            // Request code 3 becomes sound type 4 here, the alarm value getSoundTypeName accepts.
            switch(requestCode) {
                case 1: {
                this.setAsSound(trackIndex, 1);
                break;
                } // End case 1: {
                case 2: {
                this.setAsSound(trackIndex, 2);
                break;
                } // End case 2: {
                case 3: {
                this.setAsSound(trackIndex, 4);
                break;
                } // End case 3: {
                default: {
                break;
                } 
            } // End switch(requestCode) {
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    } // End requestStorageForSound
    
    /**
     * Shows a message with one listener for both buttons, which the callers tell apart by the
     * button code, plus a cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onYesNo, DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.c.a builder;
            builder = new android.support.v7.app.c.a(this);
            builder.b(message)
        .a(onYesNo)
        .b(onYesNo)
        .a(onCancel)
        .b()
        .show();
    } // End showConfirmDialog
    
    /**
     * Ignores null or empty text; otherwise shows the text in the reused toast.
     */
    private void showToast(String text) {
        if((text != null) && (text.length() > 0)) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    } // End showToast
    
    /**
     * Takes a fetch result from any thread. The task and item are cleared at once; the dialog swap
     * runs on the handler's thread, where it removes the progress dialog, fills the texts and
     * shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String lineFeed = System.getProperty("line.separator");
                    // The result is compared with != against TrackInfo2.empty(), so only the very
                    // object it returns counts as no info.
                    if((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                        if(trackInfo.getSongTitle().length() > 0) {
                            // Example: item title Radio with song title Tune gives Radio, two line
                            // separators, then Tune.
                            trackInfoTitle = audioItem.title + lineFeed + lineFeed + trackInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The stream section lists online or offline by a non-zero status, then
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = ((trackInfo.status != 0) ? Audio238620.this.getString(R.string.metadata_status_online) : Audio238620.this.getString(R.string.metadata_status_offline)) + lineFeed +
                                Audio238620.this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners),
                                        Integer.valueOf(trackInfo.uniqueListeners)) + lineFeed + Audio238620.this.getString(R.string.metadata_peak_listeners,
                                new Object[]{Integer.valueOf(trackInfo.peakListeners)}) + lineFeed + Audio238620.this
                                .getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackInfo.maxListeners)}) + lineFeed + Audio238620.this
                                .getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackInfo.bitrate)});
                    } // End if((trackInfo != null) &&
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } // End else
                    // Artist, album and year are cleared, so their sections hide; the description
                    // comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                } // End run
            } // End Runnable() object
            ); // End post()
        } // End if(handler != null) {
    } // End showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
    
    /**
     * Tells whether the given address differs from the last one that gave bad HTML.
     * @param html The address to check
     * @return true if it is not the last bad one
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;
        // A null address is never new; any other address is new unless it equals lastBadHtml.
        if(html != null && !html.equals(lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }
    
    /**
     * Handles broadcasts from the SetRingtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action)) {
            }
        } // End onReceive
    } // End SetRingtoneReceiver
    
    /**
     * Handles broadcasts from the Playlist Manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist replaces ours. isSamePlaylist is computed before the swap and is
            // false whenever there is no service, which keeps the later service calls from running
            // on null.
            if("com.talvalia.anna.All.fayrouz2018.Audio238620.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSamePlaylist = true;
                if((Audio238620.this.audioService == null) || ((Audio238620.this.audioService.getPlaylist() != null) &&
                        !Audio238620.this.audioService.getPlaylist().isSameAs(Audio238620.this.playlist))) {
                    isSamePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio238620.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio238620.this.getPlaylistMode();
                // currentPlaylist hands over whatever the manager left in its static slot. A null
                // result means nothing is replaced, and the refresh UI below is left as it was.
                Playlist loadedPlaylist = Audio238620_PlaylistManager.currentPlaylist();
                if(loadedPlaylist != null) {
                    Audio238620.this.playlist = loadedPlaylist;
                    // The stored modes override whatever the saved file held.
                    Audio238620.this.playlist.repeatMode = repeatMode;
                    Audio238620.this.playlist.shuffleMode = shuffleMode;
                    Audio238620.this.handOverPlaylist(Audio238620.this.playlist);
                    Audio238620.this.setupList();
                    Audio238620.this.updateShuffleIndicator(Audio238620.this.getPlaylistMode());
                    Audio238620.this.updateRepeatIndicator(Audio238620.this.getRepeatMode());
                    // The adopted list is saved back through the manager.
                    Audio238620.this.savePlaylist();
                    if(isSamePlaylist == true) {
                        Audio238620.this.audioService.setPlaylist(Audio238620.this.playlist);
                        Audio238620.this.audioService.startIndex = 0;
                    }
                    Audio238620.this.updateSeekBar();
                    // A paused service on this playlist resumes the blinking time.
                    if((Audio238620.this.audioService != null) && (Audio238620.this.isPlayingCurrentPlaylist() == true)) {
                        if(Audio238620.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if(Audio238620.this.blinkTask != null) {
                                Audio238620.this.blinkTask.start();
                            }
                        }
                    }
                } // End if(loadedPlaylist != null) {
            }
            else if("com.talvalia.anna.All.fayrouz2018.Audio238620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: expand it from resources instead.
                Audio238620.this.expandPlaylist();
            }
            else if("com.talvalia.anna.All.fayrouz2018.Audio238620.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, without saving, since the manager saved the
                // list after expanding.
                boolean isSamePlaylist = true;
                if((Audio238620.this.audioService == null) || ((Audio238620.this.audioService.getPlaylist() != null) &&
                        !Audio238620.this.audioService.getPlaylist().isSameAs(Audio238620.this.playlist))) {
                    isSamePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio238620.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio238620.this.getPlaylistMode();
                Playlist loadedPlaylist = Audio238620_PlaylistManager.currentPlaylist();
                if(loadedPlaylist != null) {
                    Audio238620.this.playlist = loadedPlaylist;
                    Audio238620.this.playlist.repeatMode = repeatMode;
                    Audio238620.this.playlist.shuffleMode = shuffleMode;
                    Audio238620.this.handOverPlaylist(Audio238620.this.playlist);
                    Audio238620.this.setupList();
                    Audio238620.this.updateShuffleIndicator(Audio238620.this.getPlaylistMode());
                    Audio238620.this.updateRepeatIndicator(Audio238620.this.getRepeatMode());
                    if(isSamePlaylist == true) {
                        Audio238620.this.audioService.setPlaylist(Audio238620.this.playlist);
                        Audio238620.this.audioService.startIndex = 0;
                    }
                } // End if(loadedPlaylist != null) {
                // The refresh indicator is hidden even when currentPlaylist returned null, so a
                // failed hand-off does not leave the spinner running.
                Audio238620.this.hideRefreshIndicator();
            }
            else if("com.talvalia.anna.All.fayrouz2018.Audio238620.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.talvalia.anna.All.fayrouz2018.Audio238620.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING hides the
                // refresh indicator.
                String statusCode = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if(statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch(status) {
                        case ERROR_EXPANDING: {
                        Audio238620.this.hideRefreshIndicator();
                        break;
                        } // End case ERROR_EXPANDING: {
                        default: {
                        break;
                        }
                    } // End switch(status) {
                } // End if(statusCode != null) {
            }
        } // End onReceive
    } // End class PlaylistManagerReceiver extends BroadcastReceiver
    
    /**
    * Handles broadcasts from the Audio Cache Service.
    */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED starts a sync task that walks the playlist against the cache and the player.
            if("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                Audio238620.this.cacheSyncTask = new CacheSyncTask();
                Audio238620.this.cacheSyncTask.activity = Audio238620.this;
                Audio238620.this.cacheSyncTask.execute();
            }
            else if("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
                Audio238620.this.showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            }
            else if(intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && (Audio238620.this.playlist != null)) {
                // Downloaded to be played: it plays from the cache.
                Audio238620.this.playTrackAt(Audio238620.this.playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }
            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) Audio238620.this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setCache(Audio238620.this.audioCacheService);
            }
        } // End onReceive
    } // End AudioCacheServiceReceiver
    
    /**
    * Handles broadcasts from the Audio service.
    */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores broadcasts unless the service holds this playlist. State changes map to the
            // controls: Preparing shows the title and pause and resets the time, Playing refreshes
            // the seek bar, Paused blinks the time, Stopped resets the controls; the rows are then
            // redrawn.
            String action = intent.getAction();
            AudioService.PlaybackState state;
            if(Audio238620.this.isPlayingCurrentPlaylist() == true) {
                if("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException for an unknown state name and
                    // NullPointerException when the extra is missing.
                    state = AudioService.PlaybackState.valueOf(stateString);
                    switch(state) {
                        case Preparing: {
                        if(Audio238620.this.audioService != null) {
                            Audio238620.this.setTrackTitle(Audio238620.this.audioService.getNowPlayingText());
                        }
                        Audio238620.this.updatePlayPauseButtons(true);
                        if((Audio238620.this.blinkTask != null) && (Audio238620.this.currentTimeView != null)) {
                            Audio238620.this.blinkTask.stop();
                            Audio238620.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(Audio238620.this.seekBar != null) {
                            Audio238620.this.seekBar.setProgress(0);
                        }
                        Audio238620.this.setCurrentTimeText("0:00");
                        break;
                        } // End case Preparing: {
                        case Playing: {
                        Audio238620.this.updateSeekBar();
                        Audio238620.this.updatePlayPauseButtons(true);
                        if((Audio238620.this.blinkTask != null) && (Audio238620.this.currentTimeView != null)) {
                            Audio238620.this.blinkTask.stop();
                            Audio238620.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                        } // End case Playing: {
                        case Paused: {
                        Audio238620.this.updatePlayPauseButtons(false);
                        if(Audio238620.this.blinkTask != null) {
                            Audio238620.this.blinkTask.start();
                        }
                        break;
                        } // End case Paused: {
                        case Stopped: {
                        if(Audio238620.this.seekBar == null) {
                            Audio238620.this.seekBar = SeekBar.class.cast(Audio238620.this.findViewById(R.id.seekbar));
                        }
                        if(Audio238620.this.seekBar != null) {
                            Audio238620.this.seekBar.setProgress(0);
                        }
                        Audio238620.this.setCurrentTimeText("0:00");
                        Audio238620.this.updatePlayPauseButtons(false);
                        if((Audio238620.this.blinkTask != null) && (Audio238620.this.currentTimeView != null)) {
                            Audio238620.this.blinkTask.stop();
                            Audio238620.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player blanks the title unless it is showing the no_track
                        // text.
                        if((Audio238620.this.statusText != null) && (Audio238620.this.statusText.equals(Audio238620.this.getString(R.string.no_track)) == false)) {
                            Audio238620.this.setTrackTitle("");
                        }
                        break;
                        } // End case Stopped: {
                        default: {
                        break;
                        }
                    } // End switch(state) {
                    RecyclerView.Adapter adapter = Audio238620.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio238620.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        Audio238620.this.seekBar.setProgress(seekPosition);
                        Audio238620.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track; a non-empty one is blanked while the service
                    // is stopped and the title is not showing no_track, matching the Stopped
                    // handling.
                    String trackTitle = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    if((trackTitle == null) || (trackTitle.length() == 0)) {
                        trackTitle = Audio238620.this.getString(R.string.no_track);
                    }
                    else if((Audio238620.this.audioService != null) && (Audio238620.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (Audio238620.this.statusText != null && Audio238620.this.statusText.equals(Audio238620.this.getString(R.string.no_track)) == false)) {
                        trackTitle = "";
                    }
                    Audio238620.this.setTrackTitle(trackTitle);
                }
                else if("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                    // A player error replaces the title with its message.
                    String errorMessage = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Audio238620.this.setTrackTitle(errorMessage);
                    }
                }
            } // End if(isPlayingCurrentPlaylist() == true)
        } // End onReceive
    } // End class AudioServiceReceiver
    
    /**
     * Brings the cache state of the playlist's items in line with the playback state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        /**
         * The owning activity, set before execute; doInBackground reads its playlist and services
         * from the worker thread.
         */
        Audio238620 activity;
        
        /**
         * Walks the playlist items, stopping early on cancel, and returns whether a cache entry
         * changed. Downloaded flags are cleared when caching is off or the file is gone; with a
         * service, queued items download when auto-download is on, PLAYING or STREAMING entries
         * that are not the service's current item become STOPPED, and the current item is marked
         * STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed;
            if((this.activity.playlist != null) && (this.activity.audioCacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadQueued = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // With another list playing, items are compared with AudioItem.empty(), and
                    // the marking step below is skipped by the isPlayingCurrentPlaylist check.
                    AudioItem currentItem = isPlayingCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for(int currentIndex = 0; currentIndex < count && !this.isCancelled(); ++currentIndex) {
                        AudioItem item = this.activity.playlist.getItem(currentIndex);
                        if(item != null) {
                            String url = item.uri;
                            boolean match = item.isSameAs(currentItem);
                            if(this.activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // A stale entry's flag is cleared unless caching is on and the
                                // cached file is still on disk.
                                if(cacheItem.downloaded && !(cacheEnabled && this.activity.isCachedFilePresent(url))) {
                                    this.activity.audioCacheService.putBoolean(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Starting a queued download does not count as a change, so it
                                // alone does not redraw the rows.
                                if((autoDownloadQueued == true) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if((isPlayingCurrentPlaylist == false) || (match == false)) {
                                        this.activity.audioCacheService.putEntry(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            } // End if(this.activity.audioCacheService.contains(url)) {
                            // Example: the service streams this list's current item, so its entry
                            // becomes STREAMING and changed is true; a paused one becomes PAUSED,
                            // while a stopped one is left as is.
                            if((isPlayingCurrentPlaylist == true) && (match == true)) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.putEntry(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.activity.audioCacheService.putEntry(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.putEntry(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            } // End if((isPlayingCurrentPlaylist == true) &&
                        } // End if(item != null) {
                    } // End for()
                } // End if(this.activity.audioService != null) {
                else {
                    // Without a service only the downloaded flags are checked.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for(int currentIndex = 0; currentIndex < count && !this.isCancelled(); ++currentIndex) {
                        AudioItem item = this.activity.playlist.getItem(currentIndex);
                        if(item != null) {
                            String url = item.uri;
                            if(this.activity.audioCacheService.contains(url)
                                    && this.activity.audioCacheService.getItem(url).downloaded
                                    && !(cacheEnabled && this.activity.isCachedFilePresent(url))) {
                                this.activity.audioCacheService.putBoolean(url, false);
                                changed = true;
                            }
                        } // End if(item != null) {
                    }
                } // End else
            } // End if((playlist != null) && (audioCacheService != null)) {
            else {
                if(this.activity.playlist != null) {
                    AudioCacheService serviceRef = this.activity.audioCacheService;
                }
                changed = false;
            }
            // The result is boxed for onPostExecute.
            return new Boolean(changed);
        }// End doInBackground
        
        @Override
        protected void onCancelled() {
        }
        
        /**
         * Runs on the UI thread after doInBackground and refreshes the list if anything changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task or no change leaves the rows as they are.
            boolean changed = ((Boolean)result).booleanValue();
            if((this.isCancelled() == false) && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        CacheSyncTask() {}
    } // End class CacheSyncTask
    

    // Empties the texts that the track info dialog shows.
    static void clearTrackInfoFields(Audio238620 activity) {
        // Empty strings, not nulls: onPrepareDialog hides the empty sections and shows
        // track_has_no_title for the title.
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    // A new track info starts at the top of the dialog.
    static void prepareTrackInfoView(Audio238620 activity) {
        activity.trackInfoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    static void updateTrackInfoView(Audio238620 activity) {
        // Unlike onPrepareDialog, the scroll is applied immediately rather than posted.
        if (activity.trackInfoView != null) {
            activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
        }
    }
}
