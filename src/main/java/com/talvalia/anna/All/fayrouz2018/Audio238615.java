/*
 * Shows a list of audio tracks and controls a bound AudioService that plays them. The playlist
 * comes from a playlist manager service, which loads it from a JSON file or expands it from
 * resource arrays, and is shown in a RecyclerView. Play, pause, seek, skip, shuffle and repeat
 * commands go to the service, and results come back through broadcast receivers that are
 * registered in onStart and removed in onStop. Shuffle and repeat modes are kept in shared
 * preferences and read back on every use. Context menu actions set ringtones after permission
 * round trips, share or download tracks, or open a two-stage track info dialog.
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

public class Audio238615 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * The background reconciliation that runs after each cache LOADED broadcast; a new task
     * replaces the reference each time, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Header colour received in onToolbarSwatchReady; it is also painted on the music controls
     * panel.
     */
    private int toolbarColor;
    /**
     * Set when the cache service connection completes and cleared on disconnect or in onStop, so
     * onStart does not bind the cache service a second time.
     */
    private boolean cacheBound;
    /**
     * Stays null until cacheServiceConnection completes, and onStart binds the cache service only
     * for the podcast player type, so every use checks for null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Assigned in onServiceConnected and set to null only in onDestroy; unbinding in onStop leaves
     * the reference in place, so a non-null value does not mean the service is bound.
     */
    private AudioService audioService;

    /**
     * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog; onSaveInstanceState
     * reads its scroll view to keep the reading position across recreation.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog; it is saved and restored through the instance
     * state, and a post in onPrepareDialog applies it.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo texts below hold what dialog 2 shows, and each goes through the instance
     * state under its own key; a null or empty text hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; when a saved state holds it, onCreate passes a
     * maximum age of 0 to the playlist load.
     */
    AudioItem trackInfoItem;
    /**
     * The running info loader; showTrackInfo clears it when results arrive, and a cancel of the
     * progress dialog or onDestroy cancels it.
     */
    Loadable trackInfoTask;
    /**
     * URI that isNewHtml compares against; a live stream whose URI equals it gets empty info
     * without a fetch. It is kept in the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded by the playlist manager; it decides between
     * loading and building in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or view refresh starts track 0 and then clears the
     * flag; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    private boolean configurationRetained;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, present only when needRefresh kept it in onCreateOptionsMenu; it is
     * null before the menu exists.
     */
    private MenuItem refreshItem;
    /**
     * Records a showRefreshItem request made while refreshItem is still null, so
     * onCreateOptionsMenu can repeat it once the menu is built.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is true for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog is open; its button and cancel listeners clear it, and a true
     * value makes onCreate load with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle; receivers compare it with the no_track string before
     * blanking the title.
     */
    private String statusText;
    /**
     * This screen's playlist; onServiceConnected may swap it for the service's own instance when
     * both hold the same content, after which the two share one object.
     */
    private Playlist playlist;
    private Cache cacheRequest;
    /**
     * Refreshed from PodcastPreferences in each onStart; the PODCAST value turns on the download
     * cache binding and its receiver.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SetRingtoneReceiver setRingtoneReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The value -1 means no accent was chosen, and onCreate then fills in the theme default; the
     * share fallback text names this colour.
     */
    int accentColor = -1;
    /**
     * One Toast is reused, so a new message replaces the text on screen instead of queueing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Both colours are replaced by applyThemeColors; controls use controlColor, while the shuffle
     * and repeat indicators use indicatorColor when their mode is off.
     */
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * The value -1 means nothing is pending. The code is 1, 2 or 3 for ringtone, notification or
     * alarm, and the type holds the playlist index; both survive the permission and settings round
     * trips.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * serviceBinding is set when a bind is requested and serviceBound when the connection arrives,
     * so onStart and playTrack do not bind twice; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * These flags gate the ringtone, notification, alarm and share entries in the context menu and
     * their handlers.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built the activity,
     * which is where the dialogs are shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Receives cache broadcasts, registered only for the podcast player. LOADED starts a
     * reconciliation task, ERROR shows its message, and any other action carrying a true autoplay
     * extra plays the matching track. Every broadcast then hands the cache to the adapter so the
     * rows can redraw.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                cacheTask = new CacheSyncTask();
                // The task reads this activity's playlist and services from its background thread
                // through this reference.
                cacheTask.activity = Audio238615.this;
                cacheTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
                // showToast ignores a null or empty message, so an error broadcast without text
                // shows nothing.
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            } else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null) {
                // Downloaded to be played: it plays from the cache.
                playTrack(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }

            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            // The adapter is created in refreshPlaylistView, so broadcasts that arrive before the
            // playlist is shown skip this step.
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
        }
    }

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.NavigationHelper parentReachabilityChecker = new AndromoActivity.NavigationHelper();

    /**
     * Rotation of the default display, recorded at the end of onCreate.
     */
    private int displayRotation = -1;

    /**
     * Each tick flips the elapsed-time text between visible and invisible. It is started while
     * paused and stopped by hideTimeBlink, and at destroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The tick shows the text when blinkOn is true and hides it otherwise, then flips
                // the flag, so consecutive ticks alternate; hideTimeBlink forces the text visible
                // again when blinking ends.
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
     * Builds the share text for one item. With title "Song", no artist, album "A", year "1999" and
     * a remote item, the text becomes "Song (A, 1999) " followed by the URI; with no title it is
     * the URI alone. The result always goes through the listening_to format, even when the text is
     * empty.
     */
    private String describeItem(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                text = title;

                // The parentheses appear only when at least one of artist, album and year is
                // present, and ", " is placed only between parts that exist, so "Song (1999)"
                // needs just the year.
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
                // Only remote items get their URI added, and only in the titled branch; the
                // untitled branch already uses the URI as the whole text.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request first, so the dialog callbacks and onRequestPermissionsResult can find it
     * later. With the permission granted it sets the tone at once; otherwise it shows a rationale
     * dialog when the system asks for one, or requests the permission directly using what as the
     * request code.
     */
    private void requestStoragePermission(final int what, final int arg) {
        pendingRequestCode = what;
        pendingRequestType = arg;
        if (android.support.v4.content.a_2.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The stored code serves as the request code, so
                            // onRequestPermissionsResult can map 1, 2 or 3 back to the tone type.
                            ActivityCompat.requestPermissions(Audio238615.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, what);
            }
        } else {
            // Codes 1, 2 and 3 select ringtone, notification and alarm, and arg is the playlist
            // index; any other code sets nothing but still clears the pending request.
            switch(what) {
            case 1:
                setRingtone(arg, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(arg, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(arg, RingtoneManager.TYPE_ALARM);
                break;
            }
            // Cleared after use so that a later onActivityResult does not repeat this request.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * On connect it takes the service from the binder, enables the seek bar and starts blinking if
     * playback is paused. It then reconciles playlists: an empty service gets this screen's
     * playlist, a service holding the same content lends its instance to this screen, and a
     * service playing a different playlist is left alone.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            bindSeekBar();

            // The service reference could be null if the binder returned none; the null check
            // below reflects that.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service receives the list without auto play, so connecting never starts
                    // playback by itself.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's object means index and state changes made by the
                    // service show up in this screen's rows, and the adapter is pointed at that
                    // same instance.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The indicators are read back from preferences, so they match the saved modes rather
            // than whichever playlist was adopted.
            updateIndicatorsFromPlaylist();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The cache store file is loaded as soon as the binding exists; its LOADED broadcast
            // then starts the reconciliation in AudioCacheServiceReceiver.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            audioCacheService.queueLoad("Audio238615_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Asks the playlist manager service to load the saved JSON playlist with a maximum age in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the second one triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        final Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238615.PlaylistManager.action.LOAD", null, this, Audio238615_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238615_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * A null URI gives false; while lastBadHtml is null, any non-null URI gives true.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The cache service maps a track key to a file path through getString; a missing service or an
     * empty or null key counts as no file.
     */
    private boolean cacheFileExists(String key) {
        return audioCacheService != null && key != null && key.length() > 0 && new File(audioCacheService.getString(key)).exists();
    }

    /**
     * Clears the loader references first, so a late cancel or onDestroy does not act on a finished
     * task, then posts the UI work to the handler. The posted step removes progress dialog 3,
     * builds the texts and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String sep = System.getProperty("line.separator");
                    // The info is compared by reference with what TrackInfo2.empty() returns, so
                    // only that exact instance takes the plain-title branch.
                    if (info != null && info != TrackInfo2.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            // With a song title, the dialog title becomes the item title, a blank
                            // line, then the song title, using the platform line separator.
                            trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online text; the block then lists current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + sep +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year stay empty for this dialog, which hides those three
                    // sections in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens at the top of the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both the screen's playlist and the service's playlist, shuffling when
     * the mode is SHUFFLE, then updates the indicator and stores the mode name under
     * PLAYLIST_MODE. The options menu passes null, so only the indicator button shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled separately only when there is no activity playlist,
                // or when hasSameOrder reports that the two differ.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // getShuffleMode reads this key back, so the indicator, the menu checks and any new
        // expander follow the stored value.
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with controlColor to stand out; any other mode
     * resets the icon and uses the dimmer indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
            case SEQUENTIAL :
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE :
                shuffle.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;
            default :
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The service gets the new mode before the screen's playlist, so a playing service follows it
     * even when this screen has no playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, and both active modes are tinted with
     * controlColor, while OFF returns to the plain icon in indicatorColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
            case OFF :
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK :
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS :
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;
            default :
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateIndicatorsFromPlaylist() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Callers pass one click listener that tells the buttons apart by the which value, plus a
     * cancel listener that clears the pending request.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.c.a(this).b(message).a(onClickListener).b(onClickListener).a(onCancelListener).b().show();
    }

    /**
     * The pause button shows only when the service reports playing and holds this screen's
     * playlist; when another playlist plays, this screen shows the play button. The button views
     * are looked up once and then cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean currentIsPlaying = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null or empty text shows nothing; otherwise the single cached toast gets the new text and
     * is shown again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 is the write settings screen opened by requestWriteSettingsPermission.
        // If writing is now allowed, the stored request moves on to the storage permission step;
        // otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the request, then asks for confirmation before opening the system write settings
     * screen with request code 50; declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int what, final int arg) {
        pendingRequestCode = what;
        pendingRequestType = arg;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                    final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI opens the settings page of this application itself.
                    intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the track that is currently playing selected.
    private void replacePlaylistWithState(Playlist newPlaylist) {
        // When the service holds no playlist, the new one is simply handed over. A worked case:
        // the service's index 3 no longer points at its current item Y, and Y sits at index 5 in
        // the new list, so the new list's current index becomes 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list matches the screen's previous playlist, no index is
                // copied and only the playback state is carried over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // Returns when the service plays an unrelated playlist, so a load on this
                        // screen does not take over that playback.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service is actually playing; otherwise the new list is searched by item,
                    // then by URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, when the item is found in neither way, fails isValidIndex
                    // and leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so rows can show the
                // current track as playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Handing over with startIndex 0 follows the same pattern as the other places that
            // give the service a playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A colour of -1 derives controlColor from the text colour of the toolbar theme, and when that
     * theme can't be resolved the previous controlColor stays. indicatorColor is then the theme's
     * secondary text colour, starting from controlColor. Play, pause, skip buttons and times get
     * controlColor, and the indicators get indicatorColor until the mode updates retint them.
     */
    private void applyThemeColors(final int color) {
        if (color == -1) {
            int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
            }
        } else {
            controlColor = color;
        }
        // Starting from controlColor keeps the indicators visible when the toolbar theme id
        // resolves to 0.
        indicatorColor = controlColor;
        int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, id), controlColor);
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(controlColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(controlColor);
        }

        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(controlColor);
        }
    }

    /**
     * Requires mounted external storage, a loaded playlist and a valid index. Live streams are
     * refused, and the ringtone type also needs phone hardware. The item, the playlist folder and
     * the tone type go to SetRingtoneService, whose outcome arrives as a broadcast.
     */
    private void setRingtone(final int which, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            Playlist p = playlist;
            if (p != null) {
                if (p.isValidIndex(which)) {
                    item = p.getItem(which);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // On a device without phone support the ringtone type is refused, while
                        // notification and alarm sounds are still allowed.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent service = new Intent(this, SetRingtoneService.class);
                            service.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", item);
                            service.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", p.folder);
                            service.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(service);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Marks the index as current, then fetches the item through the adapter, so the index must be
     * valid for the adapter's list. The service receives this playlist and a play intent carrying
     * the track index; if the service is not bound yet, binding follows and onServiceConnected
     * finishes the seek bar setup.
     */
    private void playTrack(final int index) {
        final Playlist p = playlist;
        if (p != null) {
            p.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(p);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The action and the class are both taken from the running service object, so the
            // intent reaches the same service that is bound.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes bindSeekBar set the title again from the
            // service's now playing text.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    /**
     * statusText is recorded even when the view can't be found, so it is still saved and compared
     * later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private static String getEventName() {
        // Lower-casing the literal gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the three RingtoneManager types that setRingtone uses; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch(type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Publishes an expander descriptor with the current modes as the manager's current playlist,
     * then starts the manager with the four resource array ids and the JSON file name, asking it
     * to save after expanding. The outcome arrives as PLAYLIST_EXPANDED or as an ERROR with
     * ERROR_EXPANDING, and both hide the refresh indicator.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238615.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio238615_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio238615/playlist_719654_605300_238615";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The descriptor is set before startService, so the manager already has it when the EXPAND
        // action arrives.
        Audio238615_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238615_track_files);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238615_track_titles);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio238615_track_descriptions);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio238615_track_types);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238615_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the menu does not exist yet, the request is remembered and repeated in
        // onCreateOptionsMenu.
        showRefreshItem();
    }

    /**
     * Creates the adapter on the first call, with this activity as click and context menu
     * listener, and afterwards only swaps its playlist. It then scrolls to the row saved by
     * savePlaylistState and handles a pending refresh.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio238615));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The rows show the cache entries' states, also when the cache was loaded first.
            ((PlaylistAdapter) playlistView.getAdapter()).setCache(audioCacheService);

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // The row index comes from this activity's own preferences; 0 is used when nothing
                // was saved yet.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                // A pending refresh starts track 0 when the service is stopped, or when it is
                // paused on a different playlist; a paused service on the same list is left to
                // resume.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * The saved preference takes priority. Because a missing key yields the OFF name, the
     * fallbacks to the playlist, the service and OFF are reached only when no preferences object
     * is returned; an unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same scheme as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row together with the playlist's playback state and current
     * index. It does nothing before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example with an empty list,
            // and row 0 is stored instead.
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", first);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist with the same content as this screen's, whether
     * it is playing, paused or stopped; receivers and controls use it to tell this screen's
     * playback from another's.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no write settings check, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * A missing TelephonyManager counts as phone support; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        boolean has = true;
        final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            has = false;
        }
        return has;
    }

    /**
     * Acts on the refresh item when it exists; otherwise progressWhenReady asks
     * onCreateOptionsMenu to do it once the menu is built.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.g.b(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Ignores every playback broadcast unless the service holds this screen's playlist, so another
     * screen's playback does not change these controls. STATE_CHANGED updates buttons, blinking,
     * seek bar and title and then redraws the rows; POSITION_CHANGED moves the bar; the text and
     * error actions change the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isCurrentPlaylistPlaying()) {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch(playbackState) {
                    // Paused starts the blinking elapsed time, and Playing or Preparing stops it
                    // and shows the time again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        // Rebinding on Playing reads the duration and position again and restarts
                        // the one-second progress updates.
                        bindSeekBar();
                        updatePlayPauseButtons(true);
                        hideTimeBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        hideTimeBlink();
                        // The title is cleared only when it isn't already the no_track text, so
                        // that placeholder stays on screen after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int progress = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        // The position extra defaults to 0, which shows as the start of the track.
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes no_track. A non-empty text is blanked while
                    // the service is stopped and the title isn't no_track, which keeps a stopped
                    // screen from showing a stale track name.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                    // The error text takes the place of the track title; a null message leaves the
                    // title unchanged.
                    String text = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * Reacts to playlist manager broadcasts. LOADED and EXPANDED install the manager's current
     * playlist with the saved modes, hand it to the service where appropriate and refresh the
     * view; NOT_LOADED starts an expansion from resources; an expansion error hides the refresh
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.talvalia.anna.All.fayrouz2018.Audio238615.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the previous one; a service with no playlist also subscribes.
                boolean subscribe = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio238615_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    // The stored modes override whatever the loaded file carried, keeping the
                    // screen, the service and the preferences in agreement.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    replacePlaylistWithState(playlist);
                    refreshPlaylistView();
                    updateIndicatorsFromPlaylist();
                    // Writes the playlist back through the manager, with the modes it now carries.
                    savePlaylistRequest();
                    if (subscribe) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    bindSeekBar();

                    // Blinking resumes when the newly loaded list is the one the service has
                    // paused.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded from its file is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238615.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean subscribe = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio238615_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Unlike LOADED, no save request follows here, because expandPlaylist already
                    // asked the manager to save after expanding.
                    replacePlaylistWithState(playlist);
                    refreshPlaylistView();
                    updateIndicatorsFromPlaylist();

                    if (subscribe) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The indicator is hidden even when the manager returned no playlist.
                hideRefreshItem();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238615.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio238615.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name; only
                    // ERROR_EXPANDING acts, and other errors leave the screen unchanged.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                    case ERROR_EXPANDING :
                        hideRefreshItem();
                        break;
                    default :
                        break;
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
     * Makes this playlist the manager's current playlist before starting the SAVE action, so the
     * manager finds it when the action arrives.
     */
    private void savePlaylistRequest() {
        final Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238615.PlaylistManager.action.SAVE", null, this, Audio238615_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238615_playlist.json");
        Audio238615_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles cache entries with the files on disk and with the service's playback, off the
     * main thread. It returns whether any entry changed, and onPostExecute then redraws the rows.
     * The loop checks isCancelled on each item, so the cancel in onStop ends it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio238615 activity;

        @Override
        protected final Object doInBackground(final Object[] args) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cacheAutoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another playlist, the placeholder item is used and
                    // every later current-track step also requires showingCurrentPlaylist, so no
                    // row in this list gets a playback mark.
                    boolean showingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioItem;
                    if (showingCurrentPlaylist) {
                        audioItem = activity.audioService.getCurrentItem();
                    } else {
                        audioItem = AudioItem.empty();
                    }
                    changed = false;
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean currentTrack = item.isSameAs(audioItem);
                            if (activity.audioCacheService.contains(key)) {
                                CacheItem entry = activity.audioCacheService.getItem(key);
                                // The downloaded flag is cleared unless caching is enabled and
                                // the cached file exists.
                                if (entry.downloaded && !(cacheEnabled && activity.cacheFileExists(key))) {
                                    activity.audioCacheService.putBoolean(key, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = entry.state;
                                // Queued remote entries start downloading when auto download is
                                // on; live streams are left out.
                                if (cacheAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!showingCurrentPlaylist || !currentTrack) {
                                        activity.audioCacheService.putEntry(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING from the service, or
                            // PAUSED; a current track that is stopped keeps its previous mark.
                            if (showingCurrentPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putEntry(key, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.putEntry(key, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putEntry(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the downloaded flags are reconciled. Playback
                    // marks are left alone.
                    changed = false;
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.contains(key)
                                    && activity.audioCacheService.getItem(key).downloaded
                                    && !(cacheEnabled && activity.cacheFileExists(key))) {
                                activity.audioCacheService.putBoolean(key, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cs = activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Runs on the main thread; a cancelled task or a result of false leaves the rows as
            // they are.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Also clears progressWhenReady, so a later onCreateOptionsMenu does not show the indicator
     * again.
     */
    void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.g.a(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Looks the bar up again on each call and enables it only while the service holds this
     * playlist. The maximum is the track duration, and a position or duration of -1 shows as
     * "0:00". The listener seeks only on user changes and only for this playlist; playing tracks
     * also start the one-second progressUpdater.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set here only when the cached title view is missing, which is
                    // why playTrack and onStop drop that reference.
                    if (titleView == null) {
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
                        // progressUpdater keeps posting itself every 1000 ms while the service
                        // plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // The play/pause buttons follow the service state each time the bar is bound.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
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
        // The shared helper decides reachability for the "material" style.
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A header colour of -1 leaves the controls panel as it is; the accent goes to
     * applyThemeColors, where -1 means resolving the colour from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int headerColor, int accentColor) {
        if (headerColor != -1) {
            toolbarColor = headerColor;

            final LinearLayout musicPanel = (LinearLayout)findViewById(R.id.music_controls);
            if (musicPanel != null) {
                musicPanel.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio238615_activity_title);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag.
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets up the toolbar, music controls and list, restores the saved dialog and status state,
     * and then gets a playlist. When the manager is idle, an expandable playlist is loaded through
     * the manager, while a plain one is built from resources and shown at once; when the manager
     * is busy, no new request is made. It ends with the volume stream, the ad and the theme
     * colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio238615_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            // The stub becomes the music_controls layout; when inflation returns null, the stub is
            // hidden instead.
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // The RecyclerView is told that its size does not depend on the adapter's contents.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ThemeColors.getDefault(this);
        }

        boolean showInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showInfo = true;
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
                // The saved title goes back on screen before any service broadcast arrives.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared before any loading starts, so a restored screen does not start track 0 by
        // itself.
        pendingRefresh = false;

        if (!Audio238615_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio238615_track_types, R.array.Audio238615_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age is 0 when an info dialog is showing or was being fetched,
                // otherwise 86400000 ms, that is 24 hours.
                loadPlaylist(showingTrackInfo || showInfo ? 0L : 86400000L);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio238615/playlist_719654_605300_238615";
                // Built from the same four resource arrays that expandPlaylist passes to the
                // manager, but here within this process and at once.
                final Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio238615_track_files, R.array.Audio238615_track_titles, R.array.Audio238615_track_descriptions, R.array.Audio238615_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandability is computed here, because no saved state carries
            // it while the manager is still busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio238615_track_types, R.array.Audio238615_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio238615_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, ad);

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            int orientation = display.getRotation();
            displayRotation = orientation;
        }

        // Runs after the controls are inflated, so the theme tint reaches them;
        // onToolbarSwatchReady may tint again with the accent.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the live dialog
     * only while it is showing; otherwise the last stored offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                final int y = scroller.getScrollY();
                trackInfoScrollY = y;
                outState.putInt("TrackInfoScrollY", y);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Dialog 2 shows the track info view, and its button or cancel clears showingTrackInfo. Dialog
     * 3 is an indeterminate progress dialog whose cancel stops the loader and removes the dialog,
     * so the next showDialog(3) creates it again and onPrepareDialog starts a new load.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    showingTrackInfo = false;
                }
            }).a(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).b();
            break;
        case 3:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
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
     * For dialog 2 it fills the title and the five sections, hiding heading, rule and text for
     * each empty value. For dialog 3 it starts the loader for trackInfoItem: a metadata fetch for
     * a live stream with a new URI, an asset reader for asset items, and a file reader for the
     * rest.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View view = trackInfoView.findViewById(R.id.artist_heading);
                View rule = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                rule = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                rule = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                rule = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                rule = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out; a
                            // direct scroll could exceed the old content height.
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
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                final boolean isLiveStream = item.type.isLiveStream();
                if (isLiveStream) {
                    // A live stream whose URI equals lastBadHtml skips the fetch and shows empty
                    // info.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        final MetadataFetchTask.ResultListener receiver = new Audio238615_TrackInfoLoadListener(this, item);
                        final MetadataFetchTask task = new MetadataFetchTask(receiver);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = item;
                    final TrackInfoListener receiver = new Audio238615_TrackInfoReadyListener(this, item);
                    if (item.isAsset()) {
                        final AssetTrackInfoTask task = new AssetTrackInfoTask(receiver);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // With folder "music" and URI "a.mp3" the asset path is "music/a.mp3";
                            // a null or empty folder leaves the URI alone.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
                        } catch (final IOException ex) {
                            // When the asset can't be opened, the references are cleared and empty
                            // info is shown through the handler, which also removes the progress
                            // dialog.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        final FileInfoTask task = new FileInfoTask(receiver);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                // With no item to load, the progress dialog removes itself on the next handler
                // turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * The share item, when enabled, is forced into the toolbar with its icon. The refresh item is
     * kept only when needRefresh is set, and a refresh request remembered earlier through
     * progressWhenReady is carried out once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes; any shuffle mode other than
     * SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                case OFF :
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK :
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS :
                    id = R.id.repeat_mode_all;
                    break;
                default :
                    id = R.id.repeat_mode_off;
                    break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles stop, refresh, share and mode items. Refresh saves the scroll position before
     * expanding again. Share prefers the service's now playing text, adding the URI of a remote
     * item, then the description of the screen's current item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.stop :
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        case R.id.refresh :
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.share :
            String msg = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as a title.
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, trackTitle);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                msg = describeItem(playlist.getCurrentItem());
            }

            // When nothing else produced text, the message falls back to listening_to with the
            // name of the accent colour.
            if (msg.length() == 0) {
                msg = getString(R.string.listening_to, ThemeColors.getName(this, accentColor));
            }

            final Intent prepare = new Intent(Intent.ACTION_SEND);
            prepare.setType("text/plain");
            prepare.putExtra(android.content.Intent.EXTRA_TEXT, msg);
            startActivity(prepare);

            handled = true;
            break;
        case R.id.shuffle_mode_on :
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off :
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off :
            // The repeat entries act only once a playlist is loaded, and otherwise fall through to
            // the base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single :
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all :
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track :
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Binds the audio service unless a bind is done or under way, and registers the receivers;
     * each receiver is created only when its field is null, so it is not registered twice. The
     * podcast player also binds the cache service and its receiver. The seek bar is bound last,
     * and onServiceConnected binds it again once the service arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
            // Player type 0 is what this screen sends to the service here and with the play
            // button.
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio238615.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238615.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238615.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The podcast player keeps remote tracks in the download cache.
        if (playerType == PlayerType.PODCAST) {
            if (!cacheBound) {
                bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            }

            if (audioCacheServiceReceiver == null) {
                IntentFilter intentFilter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
                intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
                intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
                intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                audioCacheServiceReceiver = new AudioCacheServiceReceiver();
                registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        bindSeekBar();
    }

    /**
     * The list position and playback state are written each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configurationRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Requests a save of an expandable playlist unless one is already running, cancels the cache
     * reconciliation, unbinds both services and removes every receiver, so no broadcast reaches a
     * stopped screen.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio238615_PlaylistManager.isSaving(this)) {
                savePlaylistRequest();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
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

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The cached views are dropped, and the next setTrackTitle or bindSeekBar looks them up
        // again.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * Codes 1, 2 and 3 come from requestStoragePermission, and pendingRequestType holds the
     * playlist index; a denial or an empty result sets nothing, and the pending request is cleared
     * in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void onDestroy() {
        // Cancels an unfinished info loader and stops the blink timer so neither acts on a
        // destroyed screen.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
    }

    /**
     * Only expandable playlists react. An EXPANDED status expands again, and SAVED reloads with a
     * maximum age of 86400000 ms; any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio238615_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Updates the bar and elapsed time from the service position and posts itself again after 1000
     * ms while the service plays; once playing stops, the chain ends.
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
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The bar is looked up when onStop dropped it, so a stop broadcast after restarting still
     * resets it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Does nothing until the time view has been looked up; otherwise it stops the timer and forces
     * the text visible, since a tick may have left it hidden.
     */
    private void hideTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Previous and next ask the service to rewind or skip when it holds this playlist;
     * otherwise they only move the selection and redraw the rows. The indicators toggle shuffle
     * and cycle repeat through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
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
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode current = getRepeatMode();
                switch (current) {
                case OFF :
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK :
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS :
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default :
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(final int index) {
        // Negative indexes, which carry no row, are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses its group id as the action and its item id as the playlist index, which
     * onContextItemSelected reads back. The info entry needs an item, and the ringtone entry also
     * needs phone support.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        Playlist p = playlist;
        if (p != null && p.isValidIndex(index)) {
            AudioItem item = p.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group id selects the action and the item id is the playlist index; an item id of -1 goes
     * to the base class. Group 11 downloads for playing, 12 downloads, 19 deletes, 13 cancels a
     * download, 18 resets the stored position, 14 and 15 play, 16 pauses, 17 stops, 6 shows info,
     * 1 to 3 set tones and 4 shares.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();

        if (id != -1) {
            switch(item.getGroupId()) {
                case 11:
                {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        // Downloads apply only to remote items that are not live streams; with no
                        // bound cache service, the request goes out as a DOWNLOAD intent instead.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                final Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                }
                case 12:
                {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                final Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 19:
                {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // carries the URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 13:
                {
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                case 18:
                {
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // For the service's current track the playback also seeks to 0; in both
                        // branches the cache stores 0 under the track URI when the cache service
                        // is bound, and the rows redraw.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(id), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(id), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 14:
                {
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                case 15:
                {
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                case 16:
                {
                    if (audioService != null) {
                        final Playlist p = playlist;
                        // Pause and stop apply only when the row is the current track of the
                        // service's playlist; any other row is ignored but still counts as
                        // handled.
                        boolean subscribe = p != null && p.isSameAs(audioService.getPlaylist()) && p.isCurrentIndex(id);
                        if (subscribe) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                }
                case 17:
                {
                    if (audioService != null) {
                        final Playlist p = playlist;
                        boolean subscribe = p != null && p.isSameAs(audioService.getPlaylist()) && p.isCurrentIndex(id);
                        if (subscribe) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                }
                case 6:
                {
                    final Playlist p = playlist;
                    if (p != null) {
                        AudioItem item2 = p.getItem(id);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads trackInfoItem to start the loader.
                            trackInfoItem = item2;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                }

                case 1:
                {
                    // The write settings step comes first when it is needed, then storage; the
                    // action code and row index travel through the pending fields.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    handled = true;
                    break;
                }
                case 2:
                {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    handled = true;
                    break;
                }
                case 3:
                {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    handled = true;
                    break;
                }
                case 4:
                {
                    if (shareEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            final AudioItem selected = playlist.getItem(id);
                            if (selected != null) {
                                // describeItem always wraps its text in the listening_to format,
                                // so the share text is built from the selected row.
                                String shareMessage = describeItem(selected);
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to, ThemeColors.getName(this, accentColor));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    handled = true;
                    break;
                }
                default:
                {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    // Empties the texts that the track info dialog shows.
    static void clearTrackInfoFields(Audio238615 activity) {
        // Empty strings, like nulls, make onPrepareDialog hide every section, and an empty title
        // shows the track_has_no_title text.
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    // A new track info starts at the top of the dialog.
    static void prepareTrackInfoView(Audio238615 activity) {
        // onPrepareDialog applies this offset through a post, and only when a description is
        // shown.
        activity.trackInfoScrollY = 0;
    }
}
