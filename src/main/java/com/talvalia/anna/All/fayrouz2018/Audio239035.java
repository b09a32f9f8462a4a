/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * hands playback to a bound AudioService through intents sent with startService, while mirroring
 * the service's state in a seek bar, time labels and play/pause buttons. An expandable playlist
 * comes from Audio239035_PlaylistManager, which answers with broadcasts that replace the
 * activity's playlist and resync the service; a fixed one is built straight from resource arrays.
 * Shuffle and repeat modes are stored in shared preferences and copied onto both the activity's
 * and the service's playlists. With the podcast player type an AudioCacheService is bound too, and
 * a background task reconciles cache entries with files and playback. Context menu actions set
 * ringtone, notification or alarm sounds after settings and storage permission steps, share text,
 * manage downloads, or fetch track info shown in dialogs 3 and 2.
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

/**
 * <p>Audio Activity</p>
 */
public class Audio239035 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it, passing "material",
     * whether a parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * Background color from the last toolbar swatch other than -1, applied to the music_controls
     * layout in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text given to setTitleText, kept even when the title view is missing; saved as
     * "StatusText" and compared with the no_track string when playback stops or the now-playing
     * text changes.
     */
    private String statusText;
    /**
     * Player service taken from the binder in onServiceConnected and cleared only in onDestroy, so
     * it can still be set after onStop unbinds; nearly every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True between the cache connection's connect callback and its disconnect or onStop; onStart
     * binds the cache service only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Reconciliation task started by the cache's LOADED broadcast; onStop cancels it and drops the
     * reference.
     */
    private Audio239035.CacheStateTask cacheTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved as "TrackInfoScrollY" and applied after
     * layout by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, survive recreation through the saved
     * bundle and are drawn by onPrepareDialog, which hides any section whose string is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is loading; set before showDialog(3), read in onPrepareDialog, and
     * saved as "GettingTrackInfo", which makes onCreate pass a max age of 0 to loadPlaylist.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch; cancelled with interruption when the progress dialog is cancelled and in
     * onDestroy, and nulled by showTrackInfo once a result arrives.
     */
    Loadable trackInfoTask;
    /**
     * Compared against a live stream's uri by isNewHtml; when equal, dialog 3 shows empty info
     * instead of fetching. Volatile so a write from another thread is seen on the main thread;
     * saved as "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays describe a playlist that the playlist manager has to expand;
     * onCreate, onRestart and onStop use it to decide whether the manager is involved. Saved as
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter update starts track 0 and clears it;
     * onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu, or null before the menu is built or when refreshNeeded
     * is false; showRefreshButton and hideRefreshButton act on it only when present.
     */
    private MenuItem refreshItem;
    /**
     * Spinner request made before refreshItem existed; onCreateOptionsMenu replays it, and it
     * survives recreation as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh action stays in the menu; true for expandable playlists, saved as
     * "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 shows info; set by showTrackInfo, cleared when the dialog's button is
     * pressed or it is cancelled, and required by onPrepareDialog before it fills the views.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list; the playlist manager broadcasts and the service connection
     * replace the whole object rather than editing it.
     */
    private Playlist playlist;
    private Cache playlistTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means unset; onCreate replaces it with ThemeColors.getDefault, and the share fallback
     * passes it to ThemeColors.getName.
     */
    int accentColor = -1;
    /**
     * Request code 1, 2 or 3 and playlist position, kept across the settings screen and permission
     * prompt round trips; -1 in either means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    /**
     * Refreshed from PodcastPreferences in onStart; PODCAST also binds the cache service and
     * listens to its broadcasts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * primaryColor tints main controls and active mode icons, secondaryColor inactive ones;
     * applyThemeColors overwrites both from the theme or from the toolbar's text color.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set on connect, while bindRequested marks a bind already in flight so
     * onStart does not bind twice; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context and options menu entries appear and which selected ones are
     * acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Blink phase: true means the next tick shows the time, false that it hides it; it starts
     * false, so the first tick hides the time.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * result callbacks run where views may be touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Connection to AudioService; onStart and playTrack bind with it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Unwraps the service through the binder's serviceReference; the cast expects a
            // ServiceBinder that holds an AudioService.
            Audio239035.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio239035.this.serviceBound = true;
            Audio239035.this.updateSeekBar();
            // A service found paused gets the blinking time at once, as a Paused state broadcast
            // would give it.
            if (Audio239035.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio239035.this.startTimeBlink();
            }
            // Reconciles playlists: if the service holds a non-empty playlist that isSameAs this
            // one, the activity adopts the service's object, keeping its position and state; if
            // the service holds none, it gets this playlist without autoplay. A different
            // non-empty playlist is left as it is.
            if (Audio239035.this.playlist != null && Audio239035.this.audioService != null) {
                Playlist savedPlaylist = Audio239035.this.audioService.getPlaylist();
                if (savedPlaylist != null && savedPlaylist.size() != 0) {
                    if (Audio239035.this.playlist.isSameAs(savedPlaylist)) {
                        Audio239035.this.playlist = savedPlaylist;
                        Audio239035.this.audioService.startIndex = 0;
                        Audio239035.this.audioService.setAutoPlay(false);
                        // The adapter has to show the adopted object, or the rows would read the
                        // old copy's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio239035.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(savedPlaylist);
                        }
                    }
                } else {
                    Audio239035.this.audioService.setPlaylist(Audio239035.this.playlist);
                    Audio239035.this.audioService.startIndex = 0;
                    Audio239035.this.audioService.setAutoPlay(false);
                }
                // A refresh that was waiting for the service starts the first track now that the
                // service exists.
                if (Audio239035.this.pendingRefresh) {
                    Audio239035.this.playTrack(0);
                    Audio239035.this.pendingRefresh = false;
                }
            }
            // Icons follow the stored modes, which exist even before any playlist does.
            Audio239035.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            Audio239035.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService, bound in onStart only for the podcast player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio239035.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio239035.this.cacheBound = true;
            // Asks the cache to load this screen's data file; AudioCacheServiceReceiver reacts to
            // the cache's LOADED broadcast by starting CacheStateTask.
            Audio239035.this.cacheService.queueLoad("Audio239035_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio239035.this.cacheBound = false;
            // The cache-backed playlist task is dropped together with the connection.
            Audio239035.this.playlistTask = null;
        }
    };
    // Toggles the current time text on and off while playback is paused.
    private BlinkTimer titleBlinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The view is looked up lazily and may not exist yet, so ticks do nothing until it
            // does.
            if (Audio239035.this.timeCurrentView != null) {
                if (Audio239035.this.blinkOn) {
                    Audio239035.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Audio239035.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Audio239035.this.blinkOn = !Audio239035.this.blinkOn;
            }
        }
    });
    /**
     * Reschedules itself every second while the service reports playing, so it stops on its own
     * after a pause or stop; updateSeekBar arms it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio239035.this.audioService != null) {
                if (Audio239035.this.seekBar != null) {
                    int position = Audio239035.this.audioService.getPosition();
                    // -1 means the service has no position; progress is still set to it, and the
                    // label reads 0:00.
                    if (position != -1) {
                        Audio239035.this.seekBar.setProgress(position);
                        Audio239035.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio239035.this.seekBar.setProgress(position);
                        Audio239035.this.setCurrentTimeText("0:00");
                    }
                    if (Audio239035.this.audioService.isPlaying()) {
                        // Posting on the seek bar runs the next tick on the main thread.
                        Audio239035.this.seekBar.postDelayed(Audio239035.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. A title gets the non-empty artist, album and year, in
     * that order, in parentheses: title "Song", artist "A", no album, year "1970" gives "Song (A,
     * 1970)". Remote items then append a space and their uri. Without a title the uri alone is
     * used; a null item gives an empty string. The result is always wrapped in the listening_to
     * resource.
     */
    private String getNowPlayingText(AudioItem item) {
        String s = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Parentheses are added only when at least one of the three is present, so a bare
                // title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder builder = (new StringBuilder()).append(trackTitle).append(" (");
                    if (hasArtist) {
                        builder.append(trackArtist);
                        if (hasAlbum) {
                            builder.append(", ").append(trackAlbum);
                        }

                        if (hasYear) {
                            builder.append(", ").append(trackYear);
                        }
                    } else if (hasAlbum) {
                        builder.append(trackAlbum);
                        if (hasYear) {
                            builder.append(", ").append(trackYear);
                        }
                    } else if (hasYear) {
                        builder.append(trackYear);
                    }

                    builder.append(')');
                    trackTitle = builder.toString();
                }

                // For remote items the link follows the title: title "Song" and uri "u" give "Song
                // u".
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }

                    trackTitle = trackTitle + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackTitle = item.uri;
            } else {
                trackTitle = "";
            }

            s = trackTitle;
        }

        return this.getString(R.string.listening_to, s);
    }

    /**
     * Runs the storage step of setting a sound. With permission granted it acts at once, mapping
     * request code 1, 2 or 3 to sound type 1, 2 or 4; otherwise it asks, through a rationale
     * dialog when the system wants one, and the answer arrives in onRequestPermissionsResult. The
     * request and position are stored first so every path can find them.
     */
    private void ensureStoragePermission(int requestCode, int itemId) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionItem = itemId;
        // 0 is PERMISSION_GRANTED; anything else means the permission still has to be asked for.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -2 is the negative button and -1 the positive one; declining or any
                            // other button clears the pending request.
                            case -2:
                                Audio239035.this.pendingPermissionRequest = -1;
                                Audio239035.this.pendingPermissionItem = -1;
                                break;
                            case -1:
                                // The answer comes back in onRequestPermissionsResult, which reads
                                // pendingPermissionItem for the track.
                                ActivityCompat.requestPermissions(Audio239035.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio239035.this.pendingPermissionRequest);
                                break;
                            default:
                                Audio239035.this.pendingPermissionRequest = -1;
                                Audio239035.this.pendingPermissionItem = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    // Cancelling the rationale dialog clears the pending request just like
                    // declining.
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio239035.this.pendingPermissionRequest = -1;
                        Audio239035.this.pendingPermissionItem = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request code 3 maps to sound type 4, the alarm, matching getSoundTypeName.
            switch (requestCode) {
                case 1:
                    this.setSystemSound(itemId, 1);
                    break;
                case 2:
                    this.setSystemSound(itemId, 2);
                    break;
                case 3:
                    this.setSystemSound(itemId, 4);
                    break;
                default:
                    break;
            }

            // Cleared after acting so a later permission result cannot reuse the position.
            this.pendingPermissionRequest = -1;
            this.pendingPermissionItem = -1;
        }

    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMSec; the answer
     * comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver answers the
     * latter with expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMSec) {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239035.PlaylistManager.action.LOAD", null, this, Audio239035_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239035_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMSec);
        this.startService(intent);
    }

    /**
     * Receives fetched info for an item, or TrackInfo2.empty() when there is none. The task and
     * pending item are cleared at once, and the dialog work is posted to handler so it runs on the
     * main thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog before the info dialog opens.
                    Audio239035.this.removeDialog(3);
                    // The empty result is recognized by identity with TrackInfo2.empty() and leads
                    // to the title-only branch.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // With a stream song title, the dialog title is the item title, two line
                        // separators, then the song; without one, only the item title.
                        if (info.getSongTitle().length() > 0) {
                            Audio239035.this.trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            Audio239035.this.trackInfoTitle = item.title;
                        }

                        // Stream status text: online when status is non-zero, otherwise offline,
                        // then listener counts, peaks, maximum and bitrate, each on its own line.
                        Audio239035.this.trackInfoShoutcast = (info.status != 0 ? Audio239035.this.getString(R.string.metadata_status_online) : Audio239035.this.getString(R.string.metadata_status_offline))
                                + newLine + Audio239035.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + newLine + Audio239035.this.getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newLine + Audio239035.this.getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newLine + Audio239035.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Audio239035.this.trackInfoTitle = item.title;
                        Audio239035.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections for every item shown through this method.
                    Audio239035.this.trackInfoArtist = "";
                    Audio239035.this.trackInfoAlbum = "";
                    Audio239035.this.trackInfoYear = "";
                    Audio239035.this.trackInfoDescription = item.description;
                    // A new info starts scrolled to the top.
                    Audio239035.this.trackInfoScrollY = 0;
                    Audio239035.this.showingTrackInfo = true;
                    // Dialog 2 is shown and onPrepareDialog copies the fields set above into its
                    // views.
                    Audio239035.this.showDialog(2);
                    Audio239035.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Tints the shuffle indicator: SHUFFLE only recolors with primaryColor, keeping the current
     * drawable; SEQUENTIAL and any other mode reset the drawable and use secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, repaints the icon,
     * stores it as PLAYLIST_MODE in the shared AudioActivity preferences, and shows toastText when
     * it is non-empty. A null toastText, as the options menu passes, shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling the activity's copy first lets the check below compare the service's
                // order against it.
                this.playlist.shuffle();
            }
        }

        Playlist currentAudioServicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (currentAudioServicePlaylist != null) {
            currentAudioServicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled only when hasSameOrder reports it differs from
            // the activity's playlist. With no activity playlist it is always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !currentAudioServicePlaylist.hasSameOrder(this.playlist) : true)) {
                currentAudioServicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(mode);
        SharedPreferences prefs = this.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the mode before returning; getShuffleMode and updateModeIcons read
                // it back from these preferences.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * Picks the repeat drawable: the single-track icon only for ONE_TRACK. ONE_TRACK and
     * ALL_TRACKS end up tinted with primaryColor, OFF and any other mode with secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Applies a repeat mode to the service and the activity's playlist, repaints the icon and
     * stores it as REPEAT_MODE; getRepeatMode reads preferences first, so the stored value is what
     * later reads return.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * Shows a confirmation with the message; the same listener serves both buttons, so it tells
     * them apart by its which argument, and cancelListener handles a dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.c.a(this)).b(message).a(handler).b(handler).a(cancelListener).b().show();
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service's
     * playlist is this screen's one. Both buttons are looked up lazily and skipped when missing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && this.isPlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the path the cache
     * service returns for that uri names an existing file.
     */
    private boolean isCachedFileExists(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getString(uri)).exists();
    }

    /**
     * True for a non-null value other than lastBadHtml; a null value is never new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Stores the pending request and, on the positive button, opens the system screen for granting
     * write-settings access to this package with request code 50; onActivityResult continues from
     * there. Declining or cancelling clears the request.
     */
    private void requestSettingsPermission(int requestCode, int itemId) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionItem = itemId;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio239035.this.pendingPermissionRequest = -1;
                        Audio239035.this.pendingPermissionItem = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                        Audio239035.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio239035.this.pendingPermissionRequest = -1;
                        Audio239035.this.pendingPermissionItem = -1;
                        break;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio239035.this.pendingPermissionRequest = -1;
                Audio239035.this.pendingPermissionItem = -1;
            }
        });
    }

    // Points the player service at the new playlist, keeping the track it is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service and a new playlist. If the service's playlist no
        // longer matches the activity's and is not the same as the new one, the service is left
        // alone. Otherwise the new playlist takes the service's position and playback state before
        // it is handed over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // Only when the service's playlist has moved away from the activity's one does the
                // position need carrying over.
                if (!currentPlaylist.matches(this.playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the item being played;
                    // otherwise that item is searched in the new list, first as an item and then
                    // by uri.
                    int track = currentPlaylist.getCurrentIndex();
                    if (track == -1 || !AudioItem.areSame(currentPlaylist.getItem(track), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            track = newPlaylist.indexOf(item);
                            if (track == -1) {
                                track = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    // An index that was not found, -1, leaves the new playlist's position as it
                    // was.
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                // The new playlist takes over the service's state so rows and buttons show it
                // correctly.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Every hand-off of a playlist to the service in this class also sets startIndex to 0.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Sets primaryColor from overrideColor, or from the toolbar theme's text color when it is -1,
     * derives secondaryColor from it, and tints the controls: transport buttons, title and time
     * labels take primaryColor, the shuffle and repeat indicators secondaryColor. A theme
     * attribute that resolves to 0 keeps the previous color.
     */
    private void applyThemeColors(int overrideColor) {
        if (overrideColor == -1) {
            int textColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (textColor != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textColor));
            }
        } else {
            this.primaryColor = overrideColor;
        }

        // secondaryColor equals primaryColor unless the toolbar theme provides a secondary text
        // color.
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }

        ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        playIcon = (ImageView) this.findViewById(R.id.pause);
        if (playIcon != null) {
            playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }

        trackTitle = (TextView) this.findViewById(R.id.time_current);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }

        ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        prevButton = (ImageView) this.findViewById(R.id.next);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        prevButton = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (prevButton != null) {
            prevButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        prevButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (prevButton != null) {
            prevButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        trackTitle = (TextView) this.findViewById(R.id.time_total);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }

    }

    /**
     * itemId is a track position in the playlist, not an activity result. type is 1 ringtone,
     * 2 notification or 4 alarm. Each failure ends in a long toast and nothing is started.
     */
    private void setSystemSound(int itemId, int type) {
        // External storage has to be mounted ("mounted" is Environment.MEDIA_MOUNTED); then a
        // playlist and an item at a valid index are needed. Each failed check shows its own
        // message.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(itemId)) {
                    item = this.playlist.getItem(itemId);
                }

                if (item != null) {
                    // Live streams cannot become system sounds; the message names the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasVoiceRadio() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the type go to SetRingtoneService; its
                        // RINGTONE_SET and ERROR broadcasts are received by SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    private void setTotalTimeText(String time) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.timeTotalView != null) {
            this.timeTotalView.setText(time);
        }

    }

    /**
     * Makes position current on the activity's playlist, then, when the adapter has an item there
     * and the service exists, hands the playlist to the service and starts the service's play
     * action with TRACK_INDEX. A missing service or item changes only the playlist's current
     * index.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", position);
            this.startService(playIntent);
            // Dropping the title view makes updateSeekBar fetch the new now-playing text.
            this.trackTitleView = null;
            // An unbound service is bound with the play intent and onServiceConnected updates the
            // seek bar later; a bound one is updated now.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(playIntent, this.playerConnection, BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }

    }

    private void setCurrentTimeText(String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }

    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name; any other value throws
     * IllegalArgumentException, so request code 3 has to be turned into 4 before it gets here.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case 1:
                name = this.getString(R.string.ringtone);
                break;
            case 2:
                name = this.getString(R.string.notification_sound);
                break;
            case 4:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Stores the text even without a view, so it is saved and onCreate can show it again after
     * recreation.
     */
    private void setTitleText(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A blank playlist
     * carrying the id, the stored modes and the owner class goes into the manager's static slot
     * before the EXPAND service starts; the result comes back as PLAYLIST_EXPANDED, and the
     * refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239035.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio239035_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio239035/playlist_719654_605300_239035";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio239035_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239035_track_files);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239035_track_titles);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239035_track_descriptions);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239035_track_types);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239035_playlist.json");
        // Asks that the expanded list also be written to Audio239035_playlist.json, the file
        // loadPlaylist names.
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshButton();
    }

    /**
     * Creates the adapter on first use, or swaps in the current playlist, then scrolls to the row
     * saved as listIndex. A pending refresh starts track 0 when the service is stopped, or paused
     * on another playlist, and is cleared whether or not it played.
     */
    private void updateAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio239035));
                // The rows show the cache entries' states, also when the cache loaded before the playlist.
                ((PlaylistAdapter) this.recyclerView.getAdapter()).setCache(this.cacheService);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||: stopped, or paused with a different playlist; a
                // service that is playing is not interrupted.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }

                this.pendingRefresh = false;
            }
        }

    }

    /**
     * Returns the stored REPEAT_MODE, defaulting to OFF when none is stored; only when preferences
     * are unavailable does it fall back to the playlist, then the service, then OFF. A stored name
     * that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode plNewRepeatMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", 0);
        if (prefs != null) {
            plNewRepeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (plNewRepeatMode == null) {
            if (this.playlist != null) {
                plNewRepeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                plNewRepeatMode = this.audioService.getRepeatMode();
            } else {
                plNewRepeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return plNewRepeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", 0);
        if (prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                playlistMode = this.audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Writes the first fully visible row to the activity's own preferences as listIndex, storing
     * -1 (no such row) as 0, plus the playlist's state and current index. Nothing is saved before
     * the layout manager exists.
     */
    private void savePreferences() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Compares playlists only, not playback state, so it stays true while the service is paused or
     * stopped on this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 writing settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stopping alone could leave the time hidden mid-blink, so it is made visible again.
     */
    private void stopTimeBlink() {
        if (this.titleBlinkTask != null && this.timeCurrentView != null) {
            this.titleBlinkTask.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasVoiceRadio() {
        TelephonyManager telephony = (TelephonyManager) this.getSystemService("phone");
        // PHONE_TYPE_NONE counts as no voice radio. A missing telephony service is treated as having
        // a voice radio.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Until the options menu exists, only refreshSpinning records the request; onCreateOptionsMenu
     * finds refreshItem and calls back here.
     */
    private void showRefreshButton() {
        if (this.refreshItem != null) {
            android.support.v4.view.g.b(this.refreshItem);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }

    }

    /**
     * Also clears any spinner request recorded before the menu existed.
     */
    void hideRefreshButton() {
        if (this.refreshItem != null) {
            android.support.v4.view.g.a(this.refreshItem);
        }

        this.refreshSpinning = false;
    }

    /**
     * Resets the bar and label to 0:00, looking the bar up if it was dropped.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Looks the seek bar up on every call, since onStop drops it. It is enabled only while the
     * service holds this playlist; with a track it gets the duration as max, the position, both
     * time labels and, if the title view was dropped, the now-playing text. While playing,
     * progressUpdater is scheduled; the listener and play/pause buttons are refreshed each time.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    // -1 means no position yet; the bar and label start at zero.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    position = this.audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (position != -1) {
                        this.setTotalTimeText(TimeFormatter.format(position));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only touches from the user seek, so progressUpdater's setProgress calls are
                    // not sent back to the service. The label follows the thumb even when another
                    // playlist is playing.
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio239035.this.audioService != null) {
                            if (Audio239035.this.isPlayingThisPlaylist()) {
                                Audio239035.this.audioService.seekTo(progress);
                            }

                            Audio239035.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * The intent carries only the file name, so the playlist travels to the manager through its
     * static slot, set before the service starts.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239035.PlaylistManager.action.SAVE", null, this, Audio239035_PlaylistManager.class);
        saveIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239035_playlist.json");
        Audio239035_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    private void startTimeBlink() {
        if (this.titleBlinkTask != null) {
            this.titleBlinkTask.start();
        }
    }

    /**
     * Both icons come from the stored modes, not from the playlist objects.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Each entry carries the action in its group id and the playlist position as its item id;
     * onContextItemSelected reads both. Track info needs a real item, and the ringtone entry also
     * needs a voice radio. Invalid positions get no entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasVoiceRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio239035_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screens come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings screen started by requestSettingsPermission. If access was
        // granted, the storage step runs with the remembered request; otherwise the request is
        // dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionItem != -1) {
                    this.ensureStoragePermission(this.pendingPermissionRequest, this.pendingPermissionItem);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the whole playlist to the service and plays its current index, or 0
            // without a playlist, with PLAYER_TYPE 0 as onStart uses.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to the service as actions whatever playlist it holds.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service holds this playlist the rewind action is sent; otherwise only
                // the activity's current index moves and the rows are redrawn, without starting
                // playback.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same as prev, using the skip action or advancing with reason MANUAL.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Dispatches by group: 1 to 3 set ringtone, notification or alarm sound, 4 shares, 6 shows
     * info, 11 and 12 download with and without autoplay, 13 cancels a download, 14 and 15 play,
     * 16 pauses, 17 stops, 18 rewinds to 0, 19 deletes the cached file. Item id -1 and other
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // Write-settings access is checked before storage permission; without it
                        // the settings screen comes first and onActivityResult resumes with the
                        // same request.
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(1, itemId);
                        } else {
                            this.requestSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(2, itemId);
                        } else {
                            this.requestSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(3, itemId);
                        } else {
                            this.requestSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    // Shares the item's now-playing text as plain text; if that text is empty, a
                    // listening_to text built from ThemeColors.getName(this, accentColor) is sent.
                    if (this.shareEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String text = this.getNowPlayingText(selectedItem);
                                String shareText = text.length() == 0
                                        ? this.getString(R.string.listening_to, ThemeColors.getName(this, this.accentColor)) : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // Dialog 3 picks up the pending item in onPrepareDialog and starts the
                            // fetch.
                            this.pendingTrackInfoItem = selectedItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        // Only downloadable, non-live items are downloaded. A bound cache service
                        // is called directly; otherwise a DOWNLOAD intent starts it with AUTOPLAY
                        // true, and AudioCacheServiceReceiver plays the track for cache broadcasts
                        // that carry that extra.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        // Like group 11 but with autoplay off; the break leaves as soon as the
                        // bound service has taken the request.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(selectedItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            this.cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both start the track at the chosen position.
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop apply only when the chosen row is the current track of the
                    // playlist the service holds; the service's startIndex and autoplay are reset
                    // first.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    // Restart: on the current track of the service's playlist it seeks to 0; with
                    // a bound cache service it also stores 0 under the track's uri. Rows are
                    // redrawn only when something changed.
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.putInt(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.putInt(this.playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the item's cached file through the bound service, or through a
                    // DELETE intent when the service is not bound.
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteFile(selectedItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", selectedItem.uri);
                            this.startService(intent);
                        }
                    }
                    break;
                // Unknown groups return the superclass answer directly.
                default:
                    return super.onContextItemSelected(item);
            }
            // Known groups count as handled even when their checks stopped the action.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Order matters: the control views are inflated before listeners and theme tints look them up,
     * and the recycler exists before the playlist is built so updateAdapter can fill it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio239035_activity_title);
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated controls keep their own id.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation yields nothing the stub is hidden.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // accentColor starts at -1, so it is taken from ThemeColors here.
        if (this.accentColor == -1) {
            this.accentColor = ThemeColors.getDefault(this);
        }

        boolean hadTrackInfo;
        // Restores the keys written by onSaveInstanceState; a pending fetch or an open info dialog
        // marks hadTrackInfo.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                hadTrackInfo = true;
            } else {
                hadTrackInfo = this.showingTrackInfo;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The title is shown again only when one was saved.
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hadTrackInfo = false;
        }

        // A refresh never carries over recreation.
        this.pendingRefresh = false;
        // When the manager is not already loading, the resource arrays decide: an expandable list
        // is loaded through the manager with a max age of 86400000 ms (one day), or 0 when info
        // was showing or loading; a fixed list is built from the arrays and shown at once.
        if (!Audio239035_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio239035_track_types, R.array.Audio239035_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAgeMSec = !this.showingTrackInfo && !hadTrackInfo ? 86400000L : 0L;
                this.loadPlaylist(maxAgeMSec);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio239035/playlist_719654_605300_239035";
                // Fixed list: built directly from the four resource arrays with the stored modes.
                Playlist.PlaylistExpander expander = playlistExpander.withResources(this, R.array.Audio239035_track_files,
                        R.array.Audio239035_track_titles, R.array.Audio239035_track_descriptions,
                        R.array.Audio239035_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.updateAdapter();
            }
        } else {
            // A load is already running and its broadcast will bring the playlist; a fresh start
            // only recomputes the flags, and an ongoing expansion shows the spinner.
            if (savedInstanceState == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio239035_track_types, R.array.Audio239035_track_files);
            }

            if (Audio239035_PlaylistManager.isExpanding(this)) {
                this.showRefreshButton();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 lets the toolbar theme choose the colors until onToolbarSwatchReady supplies a text
        // color.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 holds the info view and clears showingTrackInfo on its button or on cancel. Dialog
     * 3 is an indeterminate progress dialog; cancelling it while a fetch runs cancels the fetch
     * and removes the dialog, so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this).a().a(this.trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio239035.this.showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio239035.this.showingTrackInfo = false;
                    }
                }).b();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio239035.this.trackInfoTask != null) {
                            Audio239035.this.trackInfoTask.cancel(true);
                            Audio239035.this.trackInfoTask = null;
                            Audio239035.this.pendingTrackInfoItem = null;
                            Audio239035.this.removeDialog(3);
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
     * Share is pinned as an action (2 is SHOW_AS_ACTION_ALWAYS) with its icon, or removed when not
     * visible. The refresh entry stays only when refreshNeeded, and a spinner requested earlier is
     * applied now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareVisible) {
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

        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.showRefreshButton();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any info fetch and stops the blink timer; the service reference is dropped last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        if (this.titleBlinkTask != null) {
            this.titleBlinkTask.stop();
        }
        this.audioService = null;
    }

    /**
     * Returns true for items it handles; the rest, and those left unhandled, go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                // Share text: the service's now-playing text unless it equals the no_track text,
                // plus the uri of a remote current item; without a service track, the activity
                // playlist's current item; when all of that is empty, the listening_to fallback.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String titleText = this.audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, titleText);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getNowPlayingText(this.playlist.getCurrentItem());
                }

                String extraText = text.length() == 0
                        ? this.getString(R.string.listening_to, ThemeColors.getName(this, this.accentColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", extraText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position first so it can be restored after the list is rebuilt.
                this.savePreferences();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // Shuffle items keep handled false, so the superclass is still asked after the mode is
            // set.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat changes need a playlist; without one the item goes to the superclass.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves list position and playlist state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePreferences();
        this.configRetained = false;
    }

    /**
     * Dialog 2: fills title, artist, album, year, stream and description, showing each heading,
     * line and text only when its string is non-empty; an empty title shows track_has_no_title.
     * Dialog 3: starts the fetch for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View trackInfoArtistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoArtistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (trackInfoArtistHeading != null) {
                        trackInfoArtistHeading.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoArtistText != null) {
                        trackInfoArtistText.setText(this.trackInfoArtist);
                        trackInfoArtistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoArtistHeading != null) {
                        trackInfoArtistHeading.setVisibility(View.GONE);
                    }

                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.GONE);
                    }

                    if (trackInfoArtistText != null) {
                        trackInfoArtistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumHeadingLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumHeadingText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumHeadingLine != null) {
                        albumHeadingLine.setVisibility(View.VISIBLE);
                    }

                    if (albumHeadingText != null) {
                        albumHeadingText.setText(this.trackInfoAlbum);
                        albumHeadingText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumHeadingLine != null) {
                        albumHeadingLine.setVisibility(View.GONE);
                    }

                    if (albumHeadingText != null) {
                        albumHeadingText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearHeadingLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearHeadingText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearHeadingLine != null) {
                        yearHeadingLine.setVisibility(View.VISIBLE);
                    }

                    if (yearHeadingText != null) {
                        yearHeadingText.setText(this.trackInfoYear);
                        yearHeadingText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearHeadingLine != null) {
                        yearHeadingLine.setVisibility(View.GONE);
                    }

                    if (yearHeadingText != null) {
                        yearHeadingText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastHeadingLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastHeadingText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastHeadingLine != null) {
                        shoutcastHeadingLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastHeadingText != null) {
                        shoutcastHeadingText.setText(this.trackInfoShoutcast);
                        shoutcastHeadingText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastHeadingLine != null) {
                        shoutcastHeadingLine.setVisibility(View.GONE);
                    }

                    if (shoutcastHeadingText != null) {
                        shoutcastHeadingText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionHeadingLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionHeadingLine != null) {
                        descriptionHeadingLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio239035.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionHeadingLine != null) {
                        descriptionHeadingLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams whose uri differs from lastBadHtml are fetched with MetadataFetchTask,
            // and a stream matching it gets empty info at once. Assets are read by
            // AssetTrackInfoTask from an opened descriptor, other files by FileInfoTask from the
            // uri. Without a pending item the dialog is removed.
            final AudioItem itemToLoad = this.pendingTrackInfoItem;
            if (itemToLoad != null) {
                if (itemToLoad.type.isLiveStream()) {
                    if (this.isNewHtml(itemToLoad.uri)) {
                        this.pendingTrackInfoItem = itemToLoad;
                        MetadataFetchTask.ResultListener listener = new Audio239035_TrackInfoResultListener(this, itemToLoad);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{itemToLoad.uri});
                    } else {
                        this.showTrackInfo(itemToLoad, TrackInfo2.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = itemToLoad;
                    TrackInfoListener listener = new Audio239035_TrackInfoReadyListener(this, itemToLoad);
                    if (itemToLoad.isAsset()) {
                        AssetTrackInfoTask metadataTask = new AssetTrackInfoTask(listener);
                        this.trackInfoTask = metadataTask;
                        try {
                            String path = itemToLoad.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Assets sit under the playlist folder: folder "music" and uri "a.mp3"
                            // give "music/a.mp3"; a null or empty folder uses the uri alone.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            metadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio239035_ShowTrackInfoRunnable(this, itemToLoad));
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(listener);
                        this.trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{itemToLoad.uri});
                    }
                }
            } else if (this.handler != null) {
                // Removal is posted because this runs while the dialog is being shown.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio239035.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes before the menu
     * appears.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleMenuItem = shuffleSubMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatItemId;
                switch (this.getRepeatMode()) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatMenuItem = repeatSubMenu.findItem(repeatItemId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 set sound types 1, 2 and 4 when the first result is 0,
     * PERMISSION_GRANTED; a denial or empty result does nothing. The pending request is cleared in
     * every case, also for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSystemSound(this.pendingPermissionItem, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSystemSound(this.pendingPermissionItem, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSystemSound(this.pendingPermissionItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionRequest = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * Returning to an expandable list: a manager status of EXPANDED expands again, SAVED reloads
     * the file with a one-day max age; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio239035_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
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
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog and title state that onCreate reads back; while the info dialog shows, its
     * scroll position is taken live from the view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Refreshes the player type, binds the player service unless bound or binding, registers the
     * player, ringtone and playlist receivers once each, binds the cache for the podcast player,
     * and updates the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // Binds with the START action and PLAYER_TYPE 0; BIND_AUTO_CREATE creates the service
            // if it is not running.
            Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio239035.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239035.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239035.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // The podcast player keeps remote tracks in the download cache.
        if (this.playerType == PlayerType.PODCAST) {
            if (!this.cacheBound) {
                this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
            }

            if (this.cacheReceiver == null) {
                IntentFilter intentFilter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
                intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
                intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
                intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
                intentFilter.addCategory("android.intent.category.DEFAULT");
                this.cacheReceiver = new AudioCacheServiceReceiver();
                this.registerReceiver(this.cacheReceiver, intentFilter);
            }
        }

        this.updateSeekBar();
    }

    /**
     * Writes the expandable playlist unless a save is already running, cancels cache
     * reconciliation, unbinds both services and unregisters every receiver so onStart can set them
     * up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio239035_PlaylistManager.isSaving(this)) {
            this.savePlaylistFile();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            // Clearing bindRequested lets the next onStart bind again.
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // Cached views are dropped so updateSeekBar and setTitleText look them up anew after a
        // restart.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshButton();
    }

    /**
     * A swatch of -1 leaves the controls' background as it is; the text color always goes to
     * applyThemeColors, where -1 again means deriving from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            this.toolbarColor = swatch;
            LinearLayout floatingLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (floatingLayout != null) {
                floatingLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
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
     * Reacts to the playlist manager: a loaded or expanded list replaces the activity's playlist
     * and is synced to the service, a missing file triggers an expansion, and an ERROR with status
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvalia.anna.All.fayrouz2018.Audio239035.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service exists and holds
                // no playlist or the same one as the old activity playlist. Example: the service
                // is on this list and the file is reloaded, so the reloaded list is handed to it
                // below.
                boolean playing = true;
                if (Audio239035.this.audioService == null
                        || Audio239035.this.audioService.getPlaylist() != null && !Audio239035.this.audioService.getPlaylist().isSameAs(Audio239035.this.playlist)) {
                    playing = false;
                }
                // Stored modes win over those read from the file.
                Playlist.RepeatMode cachedRepeatMode = Audio239035.this.getRepeatMode();
                Playlist.ShuffleMode cachedPlaylistMode = Audio239035.this.getShuffleMode();
                Playlist cachedPlaylist = Audio239035_PlaylistManager.getCurrentPlaylist();
                if (cachedPlaylist != null) {
                    Audio239035.this.playlist = cachedPlaylist;
                    Audio239035.this.playlist.repeatMode = cachedRepeatMode;
                    Audio239035.this.playlist.shuffleMode = cachedPlaylistMode;
                    Audio239035.this.syncServicePlaylist(Audio239035.this.playlist);
                    Audio239035.this.updateAdapter();
                    Audio239035.this.updateModeIcons();
                    // Writes the loaded list back to the playlist file.
                    Audio239035.this.savePlaylistFile();
                    if (playing) {
                        Audio239035.this.audioService.setPlaylist(Audio239035.this.playlist);
                        Audio239035.this.audioService.startIndex = 0;
                    }

                    // With the service holding this list, the bar, labels and paused blink are
                    // brought up to date.
                    Audio239035.this.updateSeekBar();
                    if (Audio239035.this.audioService != null && Audio239035.this.isPlayingThisPlaylist()
                            && Audio239035.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio239035.this.startTimeBlink();
                    }
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio239035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio239035.this.expandPlaylist();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio239035.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = true;
                if (Audio239035.this.audioService == null
                        || Audio239035.this.audioService.getPlaylist() != null && !Audio239035.this.audioService.getPlaylist().isSameAs(Audio239035.this.playlist)) {
                    playing = false;
                }
                Playlist.RepeatMode cachedRepeatMode = Audio239035.this.getRepeatMode();
                Playlist.ShuffleMode cachedPlaylistMode = Audio239035.this.getShuffleMode();
                Playlist cachedPlaylist = Audio239035_PlaylistManager.getCurrentPlaylist();
                if (cachedPlaylist != null) {
                    Audio239035.this.playlist = cachedPlaylist;
                    Audio239035.this.playlist.repeatMode = cachedRepeatMode;
                    Audio239035.this.playlist.shuffleMode = cachedPlaylistMode;
                    Audio239035.this.syncServicePlaylist(Audio239035.this.playlist);
                    Audio239035.this.updateAdapter();
                    Audio239035.this.updateModeIcons();
                    if (playing) {
                        Audio239035.this.audioService.setPlaylist(Audio239035.this.playlist);
                        Audio239035.this.audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager has no playlist to offer.
                Audio239035.this.hideRefreshButton();
            } else if (!"com.talvalia.anna.All.fayrouz2018.Audio239035.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.talvalia.anna.All.fayrouz2018.Audio239035.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra has to be a PlaylistStatus name, or valueOf throws.
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum) {
                        case ERROR_EXPANDING:
                            Audio239035.this.hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * LOADED starts cache reconciliation, ERROR toasts the message, and any other cache broadcast
     * with AUTOPLAY set plays the track whose uri it names. Afterwards the adapter always receives
     * the cache service so rows show current states.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(intentAction)) {
                // The loaded entries are brought in line with the files and the player.
                Audio239035.this.cacheTask = new CacheStateTask();
                Audio239035.this.cacheTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(intentAction)) {
                Audio239035.this.showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            } else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && Audio239035.this.playlist != null) {
                // Downloaded to be played: it plays from the cache.
                Audio239035.this.playTrack(Audio239035.this.playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }

            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) Audio239035.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(Audio239035.this.cacheService);
            }
        }
    }

    /**
     * Ignores player broadcasts unless the service holds this playlist. STATE_CHANGED updates
     * buttons, seek bar and blink for each state and redraws the rows; POSITION_CHANGED moves the
     * bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (Audio239035.this.isPlayingThisPlaylist()) {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String stateName = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    // STATE has to name a PlaybackState, or valueOf throws.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if (Audio239035.this.audioService != null) {
                                Audio239035.this.setTitleText(Audio239035.this.audioService.getNowPlayingText());
                            }

                            // Preparing already shows pause and zeroes the time before the track
                            // starts.
                            Audio239035.this.updatePlayPauseButtons(true);
                            Audio239035.this.stopTimeBlink();
                            if (Audio239035.this.seekBar != null) {
                                Audio239035.this.seekBar.setProgress(0);
                            }

                            Audio239035.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio239035.this.resetSeekBar();
                            Audio239035.this.updatePlayPauseButtons(false);
                            Audio239035.this.stopTimeBlink();
                            // A stopped player clears the title unless it already shows the
                            // no_track text.
                            if (Audio239035.this.statusText != null
                                    && !Audio239035.this.statusText.equals(Audio239035.this.getString(R.string.no_track))) {
                                Audio239035.this.setTitleText("");
                            }
                            break;
                        case Playing:
                            Audio239035.this.updateSeekBar();
                            Audio239035.this.updatePlayPauseButtons(true);
                            Audio239035.this.stopTimeBlink();
                            break;
                        case Paused:
                            // Paused blinks the time until another state arrives.
                            Audio239035.this.updatePlayPauseButtons(false);
                            Audio239035.this.startTimeBlink();
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = Audio239035.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    if (Audio239035.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        Audio239035.this.seekBar.setProgress(seekPosition);
                        Audio239035.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    String text = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text is blanked while the service is
                    // stopped and the title is not no_track, so a stopped screen shows no old
                    // title.
                    if (text != null && text.length() != 0) {
                        if (Audio239035.this.audioService != null && Audio239035.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && Audio239035.this.statusText != null
                                && !Audio239035.this.statusText.equals(Audio239035.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Audio239035.this.getString(R.string.no_track);
                    }

                    Audio239035.this.setTitleText(text);
                } else if (!"com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(intentAction)
                        && "com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(intentAction)) {
                    String errorMessage = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio239035.this.setTitleText(errorMessage);
                    }
                }
            }

        }
    }

    /**
     * Runs in the background over the whole playlist and returns whether any cache entry changed;
     * onPostExecute then redraws the rows. It stops early when cancelled.
     */
    final class CacheStateTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean cleared;
            if (playlist != null && cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                // With the player: for each cached track, the downloaded flag is cleared when
                // caching is off or the file is gone, QUEUED entries resume when auto download is
                // on, and PLAYING or STREAMING entries that are not the current track become
                // STOPPED. The current track is then marked STREAMING, PLAYING or PAUSED.
                if (audioService != null) {
                    boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    // When the service holds another list, rows are compared with
                    // AudioItem.empty() rather than the service's item.
                    AudioItem currentPlayerItem = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    cleared = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentPlayerItem);
                            if (cacheService.contains(fileUri)) {
                                CacheItem cI = cacheService.getItem(fileUri);
                                // Example: a downloaded entry with caching disabled loses its flag
                                // even if its file exists.
                                if (cI.downloaded && !(cacheEnabled && isCachedFileExists(fileUri))) {
                                    cacheService.putBoolean(fileUri, false);
                                    cleared = true;
                                }

                                CacheItem.CacheState cS = cI.state;
                                if (resumeQueued && cS == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cS == CacheItem.CacheState.PLAYING || cS == CacheItem.CacheState.STREAMING) && (!isPlaylistPlaying || !isCurrentTrack)) {
                                    cacheService.putEntry(fileUri, CacheItem.CacheState.STOPPED);
                                    cleared = true;
                                }
                            }

                            // Each state write counts as a change even if the entry already had
                            // that state.
                            if (isPlaylistPlaying && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.putEntry(fileUri, CacheItem.CacheState.STREAMING);
                                        cleared = true;
                                    } else {
                                        cacheService.putEntry(fileUri, CacheItem.CacheState.PLAYING);
                                        cleared = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.putEntry(fileUri, CacheItem.CacheState.PAUSED);
                                    cleared = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the downloaded flags are checked.
                    int count = playlist.size();
                    cleared = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileUri = item.uri;
                            if (cacheService.contains(fileUri) && cacheService.getItem(fileUri).downloaded
                                    && !(cacheEnabled && isCachedFileExists(fileUri))) {
                                cacheService.putBoolean(fileUri, false);
                                cleared = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService service = cacheService;
                }
                cleared = false;
            }

            return new Boolean(cleared);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when not cancelled, something changed and the list still exists.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean restartService = (Boolean) object;
            if (!this.isCancelled() && restartService && Audio239035.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Audio239035.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    // A new track info starts at the top of the dialog.
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    void updateTrackInfoButtons() {
        if (this.trackInfoView != null) {
            this.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, this.trackInfoScrollY);
        }
    }
}
