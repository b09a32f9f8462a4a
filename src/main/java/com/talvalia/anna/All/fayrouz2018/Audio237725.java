/*
 * Runs a music player screen. It shows a playlist in a RecyclerView, hands that playlist to a
 * bound AudioService for playback, and mirrors the service's state in the seek bar, time labels,
 * play and pause buttons, and shuffle and repeat indicators. The playlist is either built directly
 * from resource arrays or, when it is expandable, loaded, expanded and saved by a playlist manager
 * service that reports back through broadcasts handled by PlaylistManagerReceiver. onStart binds
 * the audio service, registers the receivers and, for the podcast player type, binds the cache
 * service; onStop releases each of these, so every bind or register is paired with its release.
 * Shuffle and repeat modes are kept in shared preferences and applied to both the activity's
 * playlist and the service's playlist.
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
 * Audio player activity. Shows the playlist, controls playback through {@link AudioService}
 * and offers ringtone, share, track info and cache actions for the listed tracks.
 */
public class Audio237725 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so it is shared by every instance of this screen; isParentReachable is its only user
     * here.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    private static boolean trackingEnabled = true;

    /**
     * Lower-casing "Audio" gives "audio", so this always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * -1 means no list theme has been chosen yet. onCreate replaces it with
     * ThemeColors.getDefault, and both share paths pass it to ThemeColors.getName to build the
     * fallback share text when no track can be described.
     */
    int listTheme = -1;
    private int toolbarColor;
    private String statusText;
    /**
     * applyTheme overwrites this and secondaryColor. It does so when it is given a text color or
     * when a toolbar theme resolves, and the play, pause, navigation and indicator views are
     * tinted with the result.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * The activity's own copy of the playlist. onServiceConnected may replace it with the
     * service's copy when both describe the same playlist, and PlaylistManagerReceiver replaces it
     * with each playlist the manager loads or expands.
     */
    private Playlist playlist;
    // Cache service support
    private Cache cacheItemHolder;
    /**
     * True from the cache connection callback until disconnection or onStop. It gates the bind in
     * onStart and the unbind in onStop, so the cache service is never bound twice or unbound when
     * not bound.
     */
    private boolean cacheBound;
    /**
     * Created for each cache LOADED broadcast and cancelled in onStop, so a reconcile pass does
     * not keep running after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;
    // UI elements
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null before the options menu exists and when the refresh entry has been removed.
     * showRefreshAction and hideRefreshAction check it before use.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the menu item existed.
     * onCreateOptionsMenu replays the request and clears the flag, and the value survives
     * recreation through the saved instance state.
     */
    private boolean startProgressWhenReady;
    private boolean retainedInstance;
    /**
     * Set when the playlist is expandable. onCreateOptionsMenu keeps the refresh entry only while
     * this is true.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog is clicked or cancelled. onPrepareDialog fills
     * dialog 2 only while it is set, and onSaveInstanceState uses it to keep the dialog's scroll
     * offset.
     */
    boolean showingTrackInfo;
    /**
     * One Toast instance is reused, so a new message replaces the text of the one already shown
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Flipped by each blink tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed, so runnables posted to it run on that thread's
     * looper, the UI thread. showTrackInfo and the error paths in onPrepareDialog post dialog work
     * through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * This receiver and the ones below are non-null only between registration in onStart and
     * unregistration in onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Connection for the cache service bound in onStart when the player type is PODCAST.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service instance is taken from the binder's serviceReference. The service is
            // then asked to queue a load of this screen's cache data file.
            Audio237725.this.audio237725_cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio237725.this.cacheBound = true;
            Audio237725.this.audio237725_cacheService.queueLoad("Audio237725_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag and the holder are cleared. The service reference itself stays
            // set until something replaces it.
            Audio237725.this.cacheBound = false;
            Audio237725.this.cacheItemHolder = null;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The trackInfo fields below hold exactly what dialog 2 shows. showTrackInfo fills them,
     * onSaveInstanceState stores them, onCreate restores them, and onPrepareDialog copies them
     * into the views.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3) and cleared once a
     * result is shown or the fetch is cancelled. When onCreate restores it, the playlist is loaded
     * with a maximum age of 0.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * These view references are looked up lazily and cached. trackTitleView and seekBar are
     * cleared in onStop, and trackTitleView also in playTrackAt, so the next updateSeekBar looks
     * them up again and refreshes the title.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Playlist management
    private boolean playlistExpandable;
    /**
     * Set when the audio service connects and cleared in onDestroy. Nearly every playback path
     * checks it for null first, because the service may not have connected yet.
     */
    private AudioService audioService;
    private AudioCacheService audio237725_cacheService;
    /**
     * The fetch currently running for the track info dialog. It is cancelled in onDestroy and when
     * the progress dialog is cancelled.
     */
    Loadable trackInfoTask;
    /**
     * volatile, so a value written on one thread is seen by the UI thread. When an item's uri
     * equals this value, hasNewHtml returns false and the live stream metadata fetch is skipped.
     */
    volatile String lastBadHtml;
    /**
     * When true, onServiceConnected and refreshTrackList start track 0 and then clear it. onCreate
     * resets it to false.
     */
    private boolean reloadPending;
    // View of the track info dialog
    private View trackInfoView;
    // Context menu options
    private boolean ringtoneEnabled = true;
    /**
     * Together with ringtoneEnabled, these flags decide which entries onCreateContextMenu adds and
     * whether onContextItemSelected acts on each group.
     */
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    /**
     * Chooses between always showing the share action in the toolbar and removing it from the
     * options menu.
     */
    private boolean showShareAction = true;
    /**
     * pendingRequestType (1 ringtone, 2 notification, 3 alarm) and pendingRequestTrack (playlist
     * position) carry a set-sound request across the confirm dialog, the system settings screen
     * and the permission callback. -1 in either means there is nothing pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    /**
     * Replaced in onStart from PodcastPreferences. Only PODCAST makes onStart bind the cache
     * service.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean serviceBound = false;
    /**
     * Set when a bind has been issued but the connection has not arrived yet. It stops onStart
     * from binding a second time, and onStop resets it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * Connection for AudioService. On connect it syncs the UI, the blink state, the playlist and
     * the mode indicators with the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance is taken from the binder the same way as for the cache service.
            Audio237725.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio237725.this.serviceBound = true;

            // Update the playback UI
            Audio237725.this.updateSeekBar();

            // A paused service makes the current-time label blink straight away, which matches
            // what the Paused broadcast does later.
            AudioService.PlaybackState state = Audio237725.this.audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Paused) {
                if (Audio237725.this.blinkTimer != null) {
                    Audio237725.this.blinkTimer.start();
                }
            }

            // Reconciles the two playlists. An empty service gets the activity's playlist without
            // auto play. A service already holding the same playlist has its copy adopted by the
            // activity, so both share one object and its current index.
            if (Audio237725.this.playlist != null && Audio237725.this.audioService != null) {
                Playlist servicePlaylist = Audio237725.this.audioService.getPlaylist();

                // A null or empty service playlist counts as having no playlist at all.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service doesn't have a playlist yet.
                    Audio237725.this.audioService.setPlaylist(Audio237725.this.playlist);
                    Audio237725.this.audioService.startIndex = 0;
                    Audio237725.this.audioService.setAutoPlay(false);
                } else if (Audio237725.this.playlist.isSameAs(servicePlaylist)) {
                    // Use the service's copy of this playlist
                    Audio237725.this.playlist = servicePlaylist;

                    // startIndex 0 and setAutoPlay(false) are applied on both branches, so
                    // connecting alone never starts playback.
                    Audio237725.this.audioService.startIndex = 0;
                    Audio237725.this.audioService.setAutoPlay(false);

                    // The adapter is repointed so the rows show the service's copy, including its
                    // current track.
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio237725.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending reload starts track 0 once the service is available, then the flag is
                // cleared so it happens only once.
                if (Audio237725.this.reloadPending) {
                    Audio237725.this.playTrackAt(0);
                    Audio237725.this.reloadPending = false;
                }
            }

            // Update the shuffle and repeat indicators
            Playlist.ShuffleMode shuffle = Audio237725.this.loadShuffleMode();
            // The indicators are drawn from the modes stored in preferences, not from either
            // playlist.
            Audio237725.this.updateShuffleIndicator(shuffle);

            Playlist.RepeatMode repeat = Audio237725.this.loadRepeatMode();
            Audio237725.this.updateRepeatIndicator(repeat);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio237725.this.serviceBound = false;
        }
    };
    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick shows the label if blinkOn is set and hides it otherwise. Starting with
        // blinkOn false, the first tick hides the label and the second shows it again.
        @Override
        public void run() {
            if (Audio237725.this.timeCurrentView != null) {
                if (Audio237725.this.blinkOn) {
                    Audio237725.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Audio237725.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }

                // Flipping after each tick makes the next tick do the opposite.
                Audio237725.this.blinkOn = !Audio237725.this.blinkOn;
            }
        }
    });
    /**
     * Refreshes the seek bar and current-time label, then reposts itself every 1000 ms while the
     * service is playing. Once playback stops the chain ends, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio237725.this.audioService != null) {
                if (Audio237725.this.seekBar != null) {
                    int position = Audio237725.this.audioService.getPosition();
                    // -1 from getPosition means there is no position, so the label shows 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        Audio237725.this.seekBar.setProgress(position);
                        Audio237725.this.setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        Audio237725.this.seekBar.setProgress(position);
                        Audio237725.this.setTimeCurrent("0:00");
                    }

                    if (Audio237725.this.audioService.isPlaying()) {
                        // Posting on the seek bar ties the repeat to that view's message queue. No
                        // repost is made when the service is not playing.
                        Audio237725.this.seekBar.postDelayed(Audio237725.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the share text for one item as listening_to formatted with a subject. With title
     * "Song", artist "A", no album and year "1999", the subject is "Song (A, 1999)". If the item
     * is remote, a space and its uri are added. With no title, the subject is the uri alone, and a
     * null item gives an empty subject.
     */
    private String describeTrack(AudioItem item) {
        String subject = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                subject = item.title;
                // The bracket is added only when at least one of artist, album or year is
                // non-empty, and the pieces are joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    subject += " (";
                    if (hasArtist) {
                        subject += artist;

                        if (hasAlbum) {
                            subject += ", " + album;
                        }

                        if (hasYear) {
                            subject += ", " + year;
                        }
                    } else if (hasAlbum) {
                        subject += album;

                        if (hasYear) {
                            subject += ", " + year;
                        }
                    } else if (hasYear) {
                        subject += year;
                    }
                    subject += ")";
                }

                // A remote item's uri is appended even when a title was found, so the shared text
                // points at the stream.
                if (item.isRemote()) {
                    if (subject.length() > 0) {
                        subject += " ";
                    }
                    subject += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                subject = item.uri;
            }
        }

        return getString(com.talvalia.anna.All.fayrouz2018.R.string.listening_to, subject);
    }

    /**
     * Second step of setting a sound: it needs WRITE_EXTERNAL_STORAGE. The request is remembered
     * first. If permission is missing, it is asked for, behind an explanation when the platform
     * says one should be shown. If it is already granted, the sound is set at once.
     */
    private void requestStorageThenSet(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingRequestTrack = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the permission request is only made after the user
            // accepts the explanation.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees
                showConfirmDialog(
                        getString(com.talvalia.anna.All.fayrouz2018.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any answer except the positive button clears the pending
                                // request, so a later permission result cannot act on it.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;

                                    // The request code is the request type (1 to 3), which
                                    // onRequestPermissionsResult switches on to pick the sound
                                    // type.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Response to the request will be in
                                        // onRequestPermissionsResult
                                        ActivityCompat.requestPermissions(Audio237725.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button also clears the pending
                                // request.
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        });

            } else {
                // Response to the request will be in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Storage access permission has been granted
            switch (requestType) {
                // Request types 1, 2 and 3 map to sound types 1, 2 and 4, the values getTypeName
                // accepts. Passing 3 straight through would make getTypeName throw.
                case 1:
                    setRingtoneFromItem(itemIndex, 1);
                    break;

                case 2:
                    setRingtoneFromItem(itemIndex, 2);
                    break;

                case 3:
                    setRingtoneFromItem(itemIndex, 4);
                    break;

                default:
                    break;
            }

            // After a direct set nothing is waiting, so the pending request is cleared.
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing how old a stored
     * copy may be. onCreate passes 86400000 ms (24 h), or 0 while track info is pending, and
     * onRestart passes 86400000. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long max_age_millisecs) {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237725.PlaylistManager.action.LOAD", null, this,
                Audio237725_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237725_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millisecs);
        startService(intent);
    }

    /**
     * Receives the result of a track info fetch. The task references are cleared at once. The
     * dialog work is posted to the handler so it runs on the UI thread whichever thread calls
     * this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the "getting track info" progress dialog before the info dialog
                    // opens.
                    Audio237725.this.removeDialog(3);

                    // A missing result, or the exact object TrackInfo2.empty() returns (compared
                    // by reference), shows only the item's title with no stream status text.
                    if (info == null || info == TrackInfo2.empty()) {
                        Audio237725.this.trackInfoTitle = item.title;
                        Audio237725.this.trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // A song title from the metadata goes after a blank line. Title "Station"
                        // and song "Tune" give "Station", two line separators, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            Audio237725.this.trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            Audio237725.this.trackInfoTitle = item.title;
                        }

                        // Builds the stream status block, one fact per line: online or offline
                        // (status other than 0 counts as online), then current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        Audio237725.this.trackInfoShoutcast =
                                (info.status != 0 ? Audio237725.this.getString(com.talvalia.anna.All.fayrouz2018.R.string.metadata_status_online) :
                                        Audio237725.this.getString(com.talvalia.anna.All.fayrouz2018.R.string.metadata_status_offline)) + newLine

                                        + Audio237725.this.getString(com.talvalia.anna.All.fayrouz2018.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine

                                        + Audio237725.this.getString(com.talvalia.anna.All.fayrouz2018.R.string.metadata_peak_listeners, info.peakListeners) + newLine

                                        + Audio237725.this.getString(com.talvalia.anna.All.fayrouz2018.R.string.metadata_max_listeners, info.maxListeners) + newLine

                                        + Audio237725.this.getString(com.talvalia.anna.All.fayrouz2018.R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are emptied so onPrepareDialog hides their rows. The
                    // description comes from the item and the dialog starts scrolled to the top.
                    Audio237725.this.trackInfoArtist = "";
                    Audio237725.this.trackInfoAlbum = "";
                    Audio237725.this.trackInfoYear = "";
                    Audio237725.this.trackInfoDescription = item.description;
                    Audio237725.this.trackInfoScrollY = 0;
                    Audio237725.this.showingTrackInfo = true;

                    // showDialog(2) creates the dialog once through onCreateDialog, and
                    // onPrepareDialog fills it each time it is shown.
                    Audio237725.this.showDialog(2);

                    Audio237725.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, then to the service's playlist, then
     * updates the indicator, stores the mode in preferences and shows the toast if one was given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Apply new mode to activity playlist and to media player service playlist
        if (Audio237725.this.playlist != null) {
            Audio237725.this.playlist.shuffleMode = mode;

            // Only SHUFFLE reorders the playlist. Switching to SEQUENTIAL just changes the mode
            // field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                Audio237725.this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (Audio237725.this.audioService != null) {
            servicePlaylist = Audio237725.this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            boolean doShuffle = true;

            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Don't reshuffle a service playlist that shares its history with the activity playlist
                if (Audio237725.this.playlist != null) {
                    // When hasSameOrder reports the service playlist already matches the
                    // activity's freshly shuffled order, it is not shuffled again, so both stay in
                    // the same order.
                    doShuffle = !servicePlaylist.hasSameOrder(Audio237725.this.playlist);
                }

                if (doShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save the current shuffle setting in preferences
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // The enum name is stored, and loadShuffleMode turns it back with valueOf. commit
                // writes synchronously before returning.
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        // Show user a confirmation that shuffle mode has changed
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the icon and tint it with secondaryColor. SHUFFLE keeps
     * the icon and tints it with primaryColor, so the brighter color marks shuffle as on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(com.talvalia.anna.All.fayrouz2018.R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(com.talvalia.anna.All.fayrouz2018.R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(com.talvalia.anna.All.fayrouz2018.R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in primaryColor, so the active modes stand out.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(com.talvalia.anna.All.fayrouz2018.R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(com.talvalia.anna.All.fayrouz2018.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(com.talvalia.anna.All.fayrouz2018.R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(com.talvalia.anna.All.fayrouz2018.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, com.talvalia.anna.All.fayrouz2018.R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(com.talvalia.anna.All.fayrouz2018.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service changes its mode through setRepeatMode, while the activity's playlist has its
     * field set directly. The mode is then drawn, stored under REPEAT_MODE and, if a message was
     * given, announced.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Apply new mode to service playlist
        if (Audio237725.this.audioService != null) {
            Audio237725.this.audioService.setRepeatMode(mode);
        }
        // Apply new mode to activity playlist
        if (Audio237725.this.playlist != null) {
            Audio237725.this.playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save the current repeat setting in preferences
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        // Show user a confirmation that repeat mode has changed
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows a confirmation with the given message. Both callers pass a click listener that
     * switches on which for BUTTON_POSITIVE and BUTTON_NEGATIVE, and a cancel listener that clears
     * the pending request.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener pListener,
                                   DialogInterface.OnCancelListener cListener) {
        new android.support.v7.app.c.a(this)
                .b(message)
                .a(pListener)
                .b(pListener)
                .a(cListener)
                .b().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is playing this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the caller says the service is playing and that service holds this
        // screen's playlist. A service playing another playlist leaves play visible.
        boolean isPlayingPlaylist = playing && isPlayingPlaylist();

        // The button is looked up once and cached. Null means the controls layout lacks it, and
        // then it is skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.talvalia.anna.All.fayrouz2018.R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.talvalia.anna.All.fayrouz2018.R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The cache service maps the url to a local path through getString, and the file must exist
     * there. A missing service or an empty url counts as no file. CacheSyncTask calls this from a
     * background thread.
     */
    private boolean cacheFileExists(String url) {
        return audio237725_cacheService != null && url != null && url.length() > 0
                && new File(audio237725_cacheService.getString(url)).exists();
    }

    /**
     * True for any non-null url other than lastBadHtml. A null url returns false.
     */
    private boolean hasNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * First step of setting a sound on devices that require it: after the user confirms, the
     * system write-settings screen is opened for this app. onActivityResult picks up request code
     * 50 and continues to the storage step.
     */
    private void requestWriteSettingsThenSet(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingRequestTrack = itemIndex;

        showConfirmDialog(
                getString(com.talvalia.anna.All.fayrouz2018.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The result arrives in onActivityResult
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri must name this app so the settings screen opens
                                // its own toggle.
                                intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                                // 50 is the code onActivityResult matches to resume the pending
                                // request.
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

    /**
     * Empty or null messages are ignored. The single cached Toast is retexted and shown again, so
     * rapid changes show only the latest text.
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
     * Works out primaryColor and secondaryColor and tints the player controls with them. onCreate
     * passes -1, which takes the text color of the toolbar theme. onToolbarSwatchReady passes the
     * swatch's text color.
     */
    private void applyTheme(int bodyTextColor) {
        // Primary color: given color, or derived from the toolbar theme
        if (bodyTextColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, com.talvalia.anna.All.fayrouz2018.R.attr.toolbar_theme);
            // A theme id of 0 means the attribute did not resolve, and primaryColor keeps its
            // previous value.
            if (themeId != 0) {
                Context darkColor = ThemeUtils.getThemedContext(this, themeId);
                primaryColor = ThemeUtils.getTextColor(darkColor);
            }
        } else {
            primaryColor = bodyTextColor;
        }

        // Secondary color
        {
            // Without a toolbar theme, secondaryColor equals primaryColor. Otherwise it is derived
            // from the themed context and primaryColor.
            secondaryColor = primaryColor;
            int themeId = ThemeUtils.resolveResourceId(this, com.talvalia.anna.All.fayrouz2018.R.attr.toolbar_theme);
            if (themeId != 0) {
                Context darkColor = ThemeUtils.getThemedContext(this, themeId);
                secondaryColor = ThemeUtils.getSecondaryTextColor(darkColor, primaryColor);
            }
        }

        ImageView imageView = (ImageView) findViewById(com.talvalia.anna.All.fayrouz2018.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.talvalia.anna.All.fayrouz2018.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(com.talvalia.anna.All.fayrouz2018.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(com.talvalia.anna.All.fayrouz2018.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(com.talvalia.anna.All.fayrouz2018.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.talvalia.anna.All.fayrouz2018.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(com.talvalia.anna.All.fayrouz2018.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.talvalia.anna.All.fayrouz2018.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(com.talvalia.anna.All.fayrouz2018.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid position, a non-live track
     * and, for ringtones only, a phone. The first failure shows a toast. If all pass,
     * SetRingtoneService is started with the item, the playlist folder and the type. ringtoneType
     * must be 1, 2 or 4, or getTypeName throws while building the error text.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // A live stream has no file to save, so it cannot become a sound.
                    if (item.type.isLiveStream()) {
                        // URL is a live stream, so there's no file to save
                        Toast.makeText(this,
                                getString(com.talvalia.anna.All.fayrouz2018.R.string.unable_to_set_live_stream,
                                        getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                    } else if (!hasPhoneService() && ringtoneType == 1) {
                        // Only the ringtone type (1) needs telephony. Notification and alarm
                        // sounds still go ahead on a device without a phone.
                        Toast.makeText(this,
                                com.talvalia.anna.All.fayrouz2018.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The folder is passed along with the item, like the folder prefix
                        // onPrepareDialog adds to asset paths. SetRingtoneReceiver listens for the
                        // service's RINGTONE_SET and ERROR actions.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this,
                            com.talvalia.anna.All.fayrouz2018.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        com.talvalia.anna.All.fayrouz2018.R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(com.talvalia.anna.All.fayrouz2018.R.string.unable_to_set_no_external_storage,
                            getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looked up lazily and cached. Nothing happens if the layout lacks the view.
     */
    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(com.talvalia.anna.All.fayrouz2018.R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    // Starts fresh playback of the given playlist position in the service
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        // recyclerView is set in onCreate, and the row item comes from the adapter rather than
        // from the playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = adapter.getItem(pos);
        }

        // The current index has already moved, but without an adapter item or a connected service
        // nothing is sent to the service.
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The intent's action and target class come from the connected service, so the same
            // code works whatever AudioService class is running.
            Intent audioIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", pos);

            startService(audioIntent);
            // Clearing the cached title view makes the next updateSeekBar set the title from the
            // service's now-playing text.
            trackTitleView = null;

            // When a bind is needed, onServiceConnected later runs updateSeekBar itself.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(com.talvalia.anna.All.fayrouz2018.R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Maps a sound type to its display name: getTypeName(4) gives the alarm_sound string. Any
     * value other than 1, 2 or 4 throws IllegalArgumentException.
     */
    private String getTypeName(int type) {

        String typeName;

        switch (type) {
            case 1:
                typeName = this.getString(com.talvalia.anna.All.fayrouz2018.R.string.ringtone);
                break;

            case 2:
                typeName = this.getString(com.talvalia.anna.All.fayrouz2018.R.string.notification_sound);
                break;

            case 4:
                typeName = this.getString(com.talvalia.anna.All.fayrouz2018.R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The text is also kept in statusText, so onSaveInstanceState can store it and
     * AudioServiceReceiver can compare it with the no_track text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.talvalia.anna.All.fayrouz2018.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A starting
     * playlist with the stored shuffle and repeat modes is built first and set as the manager's
     * current playlist, then the EXPAND intent names the arrays and the file to save to. The
     * result comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent(
                "com.talvalia.anna.All.fayrouz2018.Audio237725.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio237725_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // onCreate gives the playlist it builds from resources the same id.
        expander.id = "Audio237725/playlist_719654_605300_237725";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Playlist initialPlaylist = expander.build();
        Audio237725_PlaylistManager.setCurrentPlaylist(initialPlaylist);

        playlistIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", com.talvalia.anna.All.fayrouz2018.R.array.Audio237725_track_files);
        playlistIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", com.talvalia.anna.All.fayrouz2018.R.array.Audio237725_track_titles);
        playlistIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.talvalia.anna.All.fayrouz2018.R.array.Audio237725_track_descriptions);
        playlistIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.talvalia.anna.All.fayrouz2018.R.array.Audio237725_track_types);
        playlistIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237725_playlist.json");
        // Asks the manager to write the expanded playlist to the same file that loadPlaylist and
        // savePlaylist use.
        playlistIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        // Starts the refresh progress now, or defers it until the menu exists. PLAYLIST_EXPANDED
        // or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
     */
    @Override
    public void onItemClick(int pos) {
        if (pos >= 0) {
            playTrackAt(pos);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id is the row position, which
     * onContextItemSelected reads back with getItemId. An invalid position adds nothing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // A row whose item is null gets the generic header and no info entry, but can
                // still get the sound and share entries.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.talvalia.anna.All.fayrouz2018.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.talvalia.anna.All.fayrouz2018.R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtoneFromItem.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, com.talvalia.anna.All.fayrouz2018.R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, com.talvalia.anna.All.fayrouz2018.R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, com.talvalia.anna.All.fayrouz2018.R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, position, 0, com.talvalia.anna.All.fayrouz2018.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Shows the current playlist in the list and scrolls back to the row saved by
     * savePlaybackState. It also honours a pending reload once the service is known.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The activity is passed three times, as it implements both PlaylistAdapter
                // listener interfaces used for row clicks and context menus.
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        com.talvalia.anna.All.fayrouz2018.R.layout.audio_list_row_audio237725));
                // A cache loaded before the playlist shows in the new rows too.
                ((PlaylistAdapter) recyclerView.getAdapter()).setCache(audio237725_cacheService);
            } else {
                // Give the existing adapter the current playlist
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                // Reusing the adapter keeps the list in place while the data changes.
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is this activity's private file, the same one savePlaybackState
            // writes listIndex to. It defaults to row 0.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending reload starts track 0 only when the service is stopped, or paused on a
            // different playlist, so it does not interrupt a paused session of this same playlist.
            if (reloadPending && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean playlistEquals = playlist.isSameAs(servicePlaylist);
                boolean playbackStopped = audioService.isStopped();

                if (playbackStopped || (audioService.isPaused() && !playlistEquals)) {
                    playTrackAt(0);
                }
                reloadPending = false;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * State is saved every time the screen leaves the foreground, before the process can be
     * killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Reads REPEAT_MODE from preferences and defaults to OFF. A stored name that is not a
     * RepeatMode constant makes valueOf throw IllegalArgumentException. The fallbacks to the
     * playlist, the service and then OFF run only if the preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // The last selected repeat mode is persisted in preferences
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default. Stored
     * "SHUFFLE" returns SHUFFLE.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // The last selected shuffle mode is persisted in preferences
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;

            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();

            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible) and, when there is a
     * playlist, its playback state name and current index. Nothing is saved before layoutManager
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Save playlist scroll position
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) happens with an empty list or rows taller than the screen. 0 keeps
            // scrollToPosition valid.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    // Save position of list
                    ed.putInt("listIndex", index);
                    // Save state of player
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
     * True only when the service is connected, this screen has a playlist, and the service's
     * playlist isSameAs it. Most controls decide between driving the service and editing the local
     * playlist on this.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no write-settings grant, so it counts as allowed. From 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * No TelephonyManager is treated as having a phone. Only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without the menu item, the request is parked in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Show the progress once the menu item exists
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared in every case, so a later menu creation does not restart the
     * progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call. It is enabled only when the service plays this
     * playlist. With a track, it sets the maximum, progress, both time labels and, if needed, the
     * title, and starts progressUpdater while playing. It then installs the drag listener and
     * syncs the play and pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(com.talvalia.anna.All.fayrouz2018.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress values are positions in
                    // the same unit that getPosition and seekTo use.
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only when the cached view was cleared by playTrackAt or
                    // onStop, so later calls do not overwrite texts set by broadcasts.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    int duration = audioService.getDuration();
                    // -1 means the duration is unknown, as a live stream may have, so the total
                    // shows 0:00.
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call rather than added, so repeated calls do
                // not stack listeners.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags act. The service seeks only if it still plays this
                        // playlist, but the label follows the thumb either way.
                        if (fromUser && Audio237725.this.audioService != null) {
                            if (Audio237725.this.isPlayingPlaylist()) {
                                Audio237725.this.audioService.seekTo(progress);
                            }
                            Audio237725.this.setTimeCurrent(TimeFormatter.format(progress));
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
                // With no service, or with the service on another playlist, the bar cannot be
                // dragged.
                seekBar.setEnabled(false);
            }
        }
    }

    // Brings the service in line with a newly loaded or expanded playlist
    private void mergeServicePlaylist(Playlist loadedPlaylist) {
        // If the service has a playlist that matches neither the activity's nor the loaded one,
        // the method returns and the service is left alone. If it holds another version of the
        // loaded playlist, the track it is playing is located in the loaded list, first as an
        // item, then by uri, and made current there. The loaded list takes the service's playback
        // state and is then installed without starting playback.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // reports as current. Otherwise a search runs, and no current item gives -1.
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Find the item being heard in the loaded playlist
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = loadedPlaylist.indexOf(currentTrack);

                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // isValidIndex rejects -1, so an unfound track leaves the loaded playlist's
                    // own current index.
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Copying the state keeps the list showing playing or paused correctly after the
                // swap.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Use the new playlist in the service, but don't start playing it
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Cancels any running track info fetch and drops the service reference and the blink timer, so
     * no callback acts on a destroyed screen.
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
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(com.talvalia.anna.All.fayrouz2018.R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A background of -1 means no swatch color, and the music controls keep their background. The
     * text color always goes to applyTheme, where -1 again means the toolbar theme's text color is
     * used.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            // Apply the toolbar color to the music controls background
            LinearLayout linearLayout = (LinearLayout) findViewById(com.talvalia.anna.All.fayrouz2018.R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(com.talvalia.anna.All.fayrouz2018.R.layout.audio_main);
    }

    /**
     * Only code 50 (the write-settings screen) is handled. If writing is now allowed and a request
     * is pending, it moves on to the storage step; otherwise the request is dropped. super always
     * receives the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    requestStorageThenSet(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the request types from requestStorageThenSet, mapped to sound types 1, 2
     * and 4 for the remembered row. Denial or an empty result array does nothing, and the pending
     * request is cleared afterwards whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestTrack, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestTrack, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestTrack, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Saves the playlist unless the manager is busy, then cancels the cache sync, unbinds both
     * services, unregisters all receivers and forgets cached views, undoing everything onStart set
     * up.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving while the manager is still saving or expanding could overwrite its result, so the
        // save waits for the next stop.
        if (playlistExpandable && !Audio237725_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist, but only if the playlist manager isn't busy saving or expanding
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Both flags are reset so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Clearing these makes updateSeekBar look them up and reset the title on the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Sets the activity's playlist as the manager's current playlist, then asks it to save that
     * playlist to the same file that loading reads.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent(
                "com.talvalia.anna.All.fayrouz2018.Audio237725.PlaylistManager.action.SAVE",
                null,
                this,
                Audio237725_PlaylistManager.class);
        playlistIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237725_playlist.json");
        Audio237725_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Binds the audio service unless a bind is already active or pending, registers the service,
     * ringtone and playlist manager receivers, sets up caching for the podcast player and then
     * refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a setting changed elsewhere takes effect when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            // Bind to the media player service
            serviceBindRequested = true;

            Intent serviceIntent =
                    new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent with the start action, as the play button also sends.
            serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers
        if (audioServiceReceiver == null) {
            // These five actions are every service broadcast AudioServiceReceiver handles. It
            // ignores them unless the service plays this playlist.
            IntentFilter commIntentFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
            commIntentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            commIntentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
            commIntentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
            commIntentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
            commIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, commIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio237725.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237725.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237725.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237725.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The podcast player keeps remote tracks in the download cache.
        if (playerType == PlayerType.PODCAST) {
            // The cache connection queues the load of the cache data file when it connects.
            if (!cacheBound) {
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }

            if (cacheServiceReceiver == null) {
                // These actions feed AudioCacheServiceReceiver: LOADED starts a sync pass, ERROR
                // shows a toast, and other actions carrying AUTOPLAY start the downloaded track.
                IntentFilter cacheIntentFilter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
                cacheIntentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
                cacheIntentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
                cacheIntentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                cacheIntentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
                cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                cacheServiceReceiver = new AudioCacheServiceReceiver();
                registerReceiver(cacheServiceReceiver, cacheIntentFilter);
            }
        }

        // Before the service connects this only disables the seek bar; onServiceConnected runs it
        // again.
        updateSeekBar();
    }

    /**
     * Only expandable playlists are refreshed on return. A manager status of EXPANDED expands
     * again, and SAVED reloads the saved file with a 24 h age limit. Other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio237725_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                // Get a fresh playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate reads back. Track info, menu progress state, the
     * expandable flag and the title text survive recreation this way.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        // The key must match the one onCreate reads, "LastBad7Html".
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing. Otherwise
        // the last stored offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.talvalia.anna.All.fayrouz2018.R.id.scrollview);
            if (scrollView != null) {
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The share action is either pinned to the toolbar or removed. The refresh entry is kept only
     * when the playlist can be refreshed, and a progress request made before the menu existed is
     * carried out here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(com.talvalia.anna.All.fayrouz2018.R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(com.talvalia.anna.All.fayrouz2018.R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(com.talvalia.anna.All.fayrouz2018.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.talvalia.anna.All.fayrouz2018.R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.talvalia.anna.All.fayrouz2018.R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.talvalia.anna.All.fayrouz2018.R.id.refresh);
        }

        // The base class receives the inflater and the menu, together with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Create local activity dialogs: 2 shows track info, 3 shows progress while getting it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(com.talvalia.anna.All.fayrouz2018.R.layout.audio_track_info, null);

                android.support.v7.app.c.a builder =
                        new android.support.v7.app.c.a(this);
                dialog = builder
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clicking or cancelling clears the flag, so the dialog is not
                                // rebuilt after the activity is recreated.
                                Audio237725.this.showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio237725.this.showingTrackInfo = false;
                            }
                        })
                        .b();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.talvalia.anna.All.fayrouz2018.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog(3) creates it again and starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio237725.this.trackInfoTask != null) {
                            Audio237725.this.trackInfoTask.cancel(true);
                            Audio237725.this.trackInfoTask = null;
                            Audio237725.this.gettingTrackInfoItem = null;
                            Audio237725.this.removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return (dialog);
    }

    /**
     * Update the dialogs just before they are shown
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2 it copies the trackInfo fields into the views and hides each empty section.
        // For dialog 3 it starts the fetch suited to the item's kind: stream metadata, an asset
        // file or another file.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView =
                        (TextView) trackInfoView.findViewById(com.talvalia.anna.All.fayrouz2018.R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to the track_has_no_title text, so the dialog
                    // never has a blank title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(com.talvalia.anna.All.fayrouz2018.R.string.track_has_no_title));
                    }
                }

                // Artist
                View view =
                        trackInfoView.findViewById(com.talvalia.anna.All.fayrouz2018.R.id.artist_heading);
                View view2 =
                        trackInfoView.findViewById(com.talvalia.anna.All.fayrouz2018.R.id.artist_line);
                textView =
                        (TextView) trackInfoView.findViewById(com.talvalia.anna.All.fayrouz2018.R.id.artist_text);

                // Heading, divider and text of each section are shown or hidden together, so an
                // empty field leaves no orphan heading. The same pattern repeats for album, year,
                // stream status and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                view = trackInfoView.findViewById(com.talvalia.anna.All.fayrouz2018.R.id.album_heading);
                view2 = trackInfoView.findViewById(com.talvalia.anna.All.fayrouz2018.R.id.album_line);
                textView =
                        (TextView) trackInfoView.findViewById(com.talvalia.anna.All.fayrouz2018.R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                view = trackInfoView.findViewById(com.talvalia.anna.All.fayrouz2018.R.id.year_heading);
                view2 = trackInfoView.findViewById(com.talvalia.anna.All.fayrouz2018.R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(com.talvalia.anna.All.fayrouz2018.R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                view = trackInfoView.findViewById(com.talvalia.anna.All.fayrouz2018.R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(com.talvalia.anna.All.fayrouz2018.R.id.shoutcast_line);
                textView =
                        (TextView) trackInfoView.findViewById(com.talvalia.anna.All.fayrouz2018.R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                view =
                        trackInfoView.findViewById(com.talvalia.anna.All.fayrouz2018.R.id.description_heading);
                view2 =
                        trackInfoView.findViewById(com.talvalia.anna.All.fayrouz2018.R.id.description_line);
                textView =
                        (TextView) trackInfoView.findViewById(com.talvalia.anna.All.fayrouz2018.R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Only the description branch restores the scroll offset, as it is the
                        // section long enough to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.talvalia.anna.All.fayrouz2018.R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done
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
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 is reached through showDialog(3) after gettingTrackInfoItem has been set,
            // so the item here is the one chosen from the menu.
            final AudioItem item = gettingTrackInfoItem;

            if (item != null) {
                // Live streams get stream metadata from their uri. A uri equal to lastBadHtml
                // skips the fetch and shows the empty info at once.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        MetadataFetchTask.ResultListener listener = new Audio237725_MetadataResultListener(this, item);

                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;

                    // Retrieve track metadata from the audio file
                    TrackInfoListener listener = new Audio237725_TrackInfoReadyListener(this, item);

                    // Asset paths are prefixed with the playlist folder when there is one: folder
                    // "music" and uri "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask metadataTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = metadataTask;
                        try {
                            String path = item.uri;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }
                            metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            // If the asset cannot be opened, the fetch is abandoned and an error
                            // dialog is posted: the title, or audio_error_title when it is empty,
                            // followed by the not_available_offline text in brackets.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        Audio237725.this.removeDialog(3);

                                        String title = item.title;
                                        String message = title;
                                        if (title == null || title.length() == 0) {
                                            message = getString(com.talvalia.anna.All.fayrouz2018.R.string.audio_error_title);
                                        }
                                        message += " (" + getString(com.talvalia.anna.All.fayrouz2018.R.string.not_available_offline) + ")";

                                        new android.support.v7.app.c.a(Audio237725.this).a()
                                                .b(message).b().show();
                                    }
                                });
                            }
                        }

                    } else {
                        // Any other track is read through FileInfoTask using its uri as given.
                        FileInfoTask fileInfoTask = new FileInfoTask(listener);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without an item there is nothing to read, so only an error dialog is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            Audio237725.this.removeDialog(3);

                            String message = getString(com.talvalia.anna.All.fayrouz2018.R.string.audio_error_title);

                            new android.support.v7.app.c.a(Audio237725.this).a()
                                    .b(message).b().show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Ticks the submenu entries that match the stored modes each time the menu opens. SEQUENTIAL
     * ticks shuffle_mode_off and any other shuffle mode ticks shuffle_mode_on. ONE_TRACK and
     * ALL_TRACKS tick their entries, and OFF or anything else ticks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(com.talvalia.anna.All.fayrouz2018.R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                MenuItem subMenuItem =
                        subMenu.findItem(
                                shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                        ? com.talvalia.anna.All.fayrouz2018.R.id.shuffle_mode_off : com.talvalia.anna.All.fayrouz2018.R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(com.talvalia.anna.All.fayrouz2018.R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                // Choose the menu item
                int subMenuItemId;

                switch (repeatMode) {
                    case ONE_TRACK:
                        subMenuItemId = com.talvalia.anna.All.fayrouz2018.R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subMenuItemId = com.talvalia.anna.All.fayrouz2018.R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        subMenuItemId = com.talvalia.anna.All.fayrouz2018.R.id.repeat_mode_off;
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. returnVal false passes the item on to super. The shuffle entries
     * always return false after being applied, and the repeat entries return false only when there
     * is no playlist to change.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean returnVal = true;

        switch (item.getItemId()) {
            case com.talvalia.anna.All.fayrouz2018.R.id.goto_current_track:
                Toast.makeText(this, com.talvalia.anna.All.fayrouz2018.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case com.talvalia.anna.All.fayrouz2018.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                returnVal = false;
                break;

            case com.talvalia.anna.All.fayrouz2018.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                returnVal = false;
                break;

            case com.talvalia.anna.All.fayrouz2018.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    returnVal = false;
                }
                break;

            case com.talvalia.anna.All.fayrouz2018.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    returnVal = false;
                }
                break;

            case com.talvalia.anna.All.fayrouz2018.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    returnVal = false;
                }
                break;

            // Shares the service's now-playing text unless it is empty or the no_track text, plus
            // the uri of a remote current item. With no service track, it shares the description
            // of the activity's current item. If both give nothing, it falls back to the list
            // theme's name.
            case com.talvalia.anna.All.fayrouz2018.R.id.share:
                String subject = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(this.getString(com.talvalia.anna.All.fayrouz2018.R.string.no_track))) {
                        subject = getString(com.talvalia.anna.All.fayrouz2018.R.string.listening_to, trackTitle);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    subject = describeTrack(playlist.getCurrentItem());
                }
                final String text = subject.length() == 0
                        ? getString(com.talvalia.anna.All.fayrouz2018.R.string.listening_to, ThemeColors.getName(this, listTheme))
                        : subject;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;

            case com.talvalia.anna.All.fayrouz2018.R.id.refresh:
                // The scroll position and player state are saved before the playlist is rebuilt,
                // so the list comes back at the same row.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case com.talvalia.anna.All.fayrouz2018.R.id.stop:
                if (audioService != null) {
                    Intent audioIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    // Stop playback
                    startService(audioIntent);
                }
                break;

            default:
                returnVal = false;
                break;
        }

        return (returnVal ? true : super.onOptionsItemSelected(item));
    }

    /**
     * The item id is the row position set by onCreateContextMenu, and the group id selects the
     * action. Item id -1 and unknown groups go to super. Every group handled here counts as
     * handled even when its checks stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;

        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Sound groups first secure write-settings access and then storage permission;
                // each step resumes the next through the pending request fields.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(1, itemId);
                        } else {
                            requestWriteSettingsThenSet(1, itemId);
                        }
                    }
                    break;

                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(2, itemId);
                        } else {
                            requestWriteSettingsThenSet(2, itemId);
                        }
                    }
                    break;

                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(3, itemId);
                        } else {
                            requestWriteSettingsThenSet(3, itemId);
                        }
                    }
                    break;

                // The chosen row is described with describeTrack, the same way the current item is
                // described in the options menu share.
                case 4:
                    if (shareTrackEnabled) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String subject = describeTrack(selectedItem);
                                String text = subject.length() == 0
                                        ? getString(com.talvalia.anna.All.fayrouz2018.R.string.listening_to,
                                        ThemeColors.getName(this, listTheme)) : subject;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        com.talvalia.anna.All.fayrouz2018.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, com.talvalia.anna.All.fayrouz2018.R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads it to start the fetch.
                            gettingTrackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads a cached copy of the row's track. Live streams and non-downloadable
                // items are skipped. A bound cache service is called directly, otherwise a
                // DOWNLOAD intent starts the service.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audio237725_cacheService != null) {
                                // The last argument is true here and false in group 12, matching
                                // the AUTOPLAY extra each fallback intent sends.
                                audio237725_cacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audio237725_cacheService != null) {
                                audio237725_cacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && audio237725_cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            audio237725_cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing; any other row is ignored.
                case 16:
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

                // For the playing row, it seeks to 0 and stores 0 for that uri in the cache. For
                // any other row, it only stores 0, which needs the cache service. The rows are
                // redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audio237725_cacheService != null) {
                                audio237725_cacheService.putInt(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audio237725_cacheService != null) {
                            audio237725_cacheService.putInt(playlist.getUri(itemId), 0);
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
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (audio237725_cacheService != null) {
                                // A bound service deletes the file directly; otherwise a DELETE
                                // intent carries the uri.
                                audio237725_cacheService.deleteFile(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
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

    /**
     * Builds the screen. It inflates the music controls into their stub, wires the buttons, sets
     * up the list, restores saved state, and picks the playlist source: a manager load, a build
     * from resources, or waiting for a load or expansion already running. It then sets the volume
     * stream, loads the ad and applies the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(com.talvalia.anna.All.fayrouz2018.R.string.Audio237725_activity_title);

        ViewStub stub = (ViewStub) findViewById(com.talvalia.anna.All.fayrouz2018.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.talvalia.anna.All.fayrouz2018.R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout rather than taking the
            // stub's.
            stub.setInflatedId(ViewStub.NO_ID);

            View viewStubView = stub.inflate();

            if (viewStubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Control buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.talvalia.anna.All.fayrouz2018.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.talvalia.anna.All.fayrouz2018.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(com.talvalia.anna.All.fayrouz2018.R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(com.talvalia.anna.All.fayrouz2018.R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Indicators
        imageButton = (ImageButton) findViewById(com.talvalia.anna.All.fayrouz2018.R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(com.talvalia.anna.All.fayrouz2018.R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Get the list that displays the playlist
        recyclerView = (RecyclerView) findViewById(com.talvalia.anna.All.fayrouz2018.R.id.recycler);
        // The list is given a fixed size and a vertical LinearLayoutManager. layoutManager is kept
        // for saving and restoring the scroll position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listTheme == -1) {
            listTheme = ThemeColors.getDefault(this);
        }

        boolean loadPlaylistFromIntent = false;

        // The keys match those written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running when the activity was destroyed forces a fresh playlist
            // load below.
            loadPlaylistFromIntent = (gettingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved title is put back in the title view straight away.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        reloadPending = false;

        // If the manager is idle, the playlist source is chosen now. If it is busy, its broadcast
        // will deliver the playlist; on a fresh start only the expandable flag is worked out, and
        // progress is shown if it is expanding.
        if (!Audio237725_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.talvalia.anna.All.fayrouz2018.R.array.Audio237725_track_types,
                    com.talvalia.anna.All.fayrouz2018.R.array.Audio237725_track_files);

            if (playlistExpandable) {
                // Load the saved playlist; don't accept a cached one while track info is pending
                needRefreshAction = true;
                // 86400000 ms is 24 hours. A visible info dialog or a pending fetch lowers it to
                // 0.
                long max_age_millisecs = 86400000L;
                if (showingTrackInfo || loadPlaylistFromIntent) {
                    max_age_millisecs = 0;
                }
                loadPlaylist(max_age_millisecs);
            } else {
                // Create a new playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio237725/playlist_719654_605300_237725";
                // Builds the playlist straight from the four resource arrays with the stored
                // modes, then shows it at once without waiting for any service.
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        com.talvalia.anna.All.fayrouz2018.R.array.Audio237725_track_files,
                        com.talvalia.anna.All.fayrouz2018.R.array.Audio237725_track_titles,
                        com.talvalia.anna.All.fayrouz2018.R.array.Audio237725_track_descriptions,
                        com.talvalia.anna.All.fayrouz2018.R.array.Audio237725_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();

                Playlist initialPlaylist = resourceExpander.build();
                playlist = initialPlaylist;

                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        com.talvalia.anna.All.fayrouz2018.R.array.Audio237725_track_types,
                        com.talvalia.anna.All.fayrouz2018.R.array.Audio237725_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio237725_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into the contentAdLayout container from the content layout.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(com.talvalia.anna.All.fayrouz2018.R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 makes applyTheme take its colors from the toolbar theme until onToolbarSwatchReady
        // supplies a text color.
        applyTheme(-1);
    }

    /**
     * Play hands the playlist to the service and plays the current index (0 without a playlist).
     * Pause and stop send their actions. Prev and next go through the service when it plays this
     * playlist; otherwise they move the local current index and redraw the rows. The indicators
     * cycle their modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            if (id == com.talvalia.anna.All.fayrouz2018.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent audioIntent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        // Start playing the current track in the playlist
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    audioIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == com.talvalia.anna.All.fayrouz2018.R.id.pause) {
                if (audioService != null) {
                    Intent audioIntent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(audioIntent);
                }
            } else if (id == com.talvalia.anna.All.fayrouz2018.R.id.stop) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());

                    // Stop playback
                    startService(audioIntent);
                }
            } else if (id == com.talvalia.anna.All.fayrouz2018.R.id.prev) {
                // While another playlist plays, prev only moves this list's own current track and
                // does not touch the service.
                if (isPlayingPlaylist()) {
                    Intent audioIntent =
                            new Intent(audioService.getRewindAction(), null, this, audioService.getClass());

                    startService(audioIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                com.talvalia.anna.All.fayrouz2018.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.talvalia.anna.All.fayrouz2018.R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent audioIntent =
                            new Intent(audioService.getSkipAction(), null, this, audioService.getClass());

                    startService(audioIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                com.talvalia.anna.All.fayrouz2018.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.talvalia.anna.All.fayrouz2018.R.id.indicator_shuffle) {
                // The indicator toggles between SEQUENTIAL and SHUFFLE using the stored mode, with
                // a toast confirming the new state.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(com.talvalia.anna.All.fayrouz2018.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(com.talvalia.anna.All.fayrouz2018.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.talvalia.anna.All.fayrouz2018.R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                // Each press moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(com.talvalia.anna.All.fayrouz2018.R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(com.talvalia.anna.All.fayrouz2018.R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(com.talvalia.anna.All.fayrouz2018.R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(com.talvalia.anna.All.fayrouz2018.R.string.Audio237725_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    /**
     * Background pass that brings the cache entries in line with the files on disk and with the
     * player. activity must be set before execute. It returns TRUE when any entry changed so
     * onPostExecute can redraw the rows. It reads and writes activity state off the UI thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio237725 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // Nothing is done without both a playlist and a cache service, and the result is then
            // FALSE.
            if ((activity.playlist != null) && (activity.audio237725_cacheService != null)) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playlistPlaying =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist plays, AudioItem.empty() stands in for the current
                    // track, so isSameAs finds no current row.
                    AudioItem currentTrack = playlistPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on each row, so a cancel from onStop ends it
                    // early.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (activity.audio237725_cacheService.contains(url)) {
                                CacheItem cacheItem = activity.audio237725_cacheService.getItem(url);

                                // The cached file may have been deleted outside the app
                                if (cacheItem.downloaded && !(cachingEnabled && activity.cacheFileExists(url))) {
                                    activity.audio237725_cacheService.putBoolean(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.state;

                                // Entries queued for download are started when auto download is
                                // on, but only for downloadable, non-live tracks.
                                if (autoDownload && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audio237725_cacheService.download(item.uri, false, false);
                                    }

                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
                                        && (!playlistPlaying || !isCurrentTrack)) {
                                    // Reset the state of a track that is no longer being played
                                    activity.audio237725_cacheService.putEntry(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing row's state is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Every other row that was
                            // playing or streaming was reset to STOPPED above.
                            if (playlistPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audio237725_cacheService.putEntry(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audio237725_cacheService.putEntry(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }

                                } else if (activity.audioService.isPaused()) {
                                    activity.audio237725_cacheService.putEntry(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked against the files.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            // The cached file may have been deleted outside the app
                            if (activity.audio237725_cacheService.contains(url)
                                    && activity.audio237725_cacheService.getItem(url).downloaded
                                    && !(cachingEnabled && activity.cacheFileExists(url))) {
                                activity.audio237725_cacheService.putBoolean(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return (new Boolean(changed));
        }

        @Override
        protected void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;
            // A cancelled pass changes nothing on screen, and the rows are redrawn only when an
            // entry changed.
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist is adopted with the
     * stored modes, merged into the service and shown. A loaded playlist is also saved and the
     * seek bar and blink are refreshed. NOT_LOADED triggers an expansion, and ERROR_EXPANDING ends
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.talvalia.anna.All.fayrouz2018.Audio237725.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasSaved stays true only if the service exists and either has no playlist or
                // holds one that isSameAs the activity's previous playlist. It is worked out
                // before that playlist is replaced.
                boolean wasSaved = true;

                if (audioService != null) {
                    // Only hand the playlist to the service if it is playing this playlist
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        if (!servicePlaylist.isSameAs(Audio237725.this.playlist)) {
                            wasSaved = false;
                        }
                    }
                } else {
                    wasSaved = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist =
                        Audio237725_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio237725.this.playlist = loadedPlaylist;
                    Audio237725.this.playlist.repeatMode = repeatMode;
                    Audio237725.this.playlist.shuffleMode = shuffleMode;

                    // The service is reconciled before the list refresh, so rows drawn by
                    // refreshTrackList see the current index copied from the service.
                    mergeServicePlaylist(Audio237725.this.playlist);

                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();
                    // wasSaved true implies audioService is not null, so the new playlist goes to
                    // a service that was already on this playlist.
                    if (wasSaved) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if ((audioService != null) && isPlayingPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }

            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Get a fresh playlist
                expandPlaylist();

            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237725.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for a loaded playlist, against the playlist shown before the
                // expansion.
                boolean wasSaved = true;

                if (audioService != null) {
                    // Only hand the playlist to the service if it is playing this playlist
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        if (!servicePlaylist.isSameAs(Audio237725.this.playlist)) {
                            wasSaved = false;
                        }
                    }
                } else {
                    wasSaved = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist =
                        Audio237725_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio237725.this.playlist = loadedPlaylist;
                    Audio237725.this.playlist.repeatMode = repeatMode;
                    Audio237725.this.playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(Audio237725.this.playlist);

                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (wasSaved) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh progress ends after every PLAYLIST_EXPANDED broadcast, even when no
                // playlist could be taken.
                hideRefreshAction();

            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237725.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // The status extra holds a PlaylistStatus constant name, turned back with
                    // valueOf. Only ERROR_EXPANDING ends the progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    if (status == PlaylistStatus.ERROR_EXPANDING) {
                        hideRefreshAction();
                    }
                }
            }
        }
    }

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
     * Mirrors service broadcasts on the player controls. Every broadcast is ignored unless the
     * service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Audio237725.this.isPlayingPlaylist()) {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText =
                            intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    // The state extra holds a PlaybackState constant name.
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateText);

                    switch (state) {
                        // While preparing, the title comes from the service, pause shows, blinking
                        // stops with the label visible, and the position resets to 0:00.
                        case Preparing:
                            if (Audio237725.this.audioService != null) {
                                Audio237725.this.setTrackTitle(Audio237725.this.audioService.getNowPlayingText());
                            }
                            Audio237725.this.updatePlayPauseButtons(true);

                            if ((Audio237725.this.blinkTimer != null) && (Audio237725.this.timeCurrentView != null)) {
                                Audio237725.this.blinkTimer.stop();
                                Audio237725.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (Audio237725.this.seekBar != null) {
                                Audio237725.this.seekBar.setProgress(0);
                            }
                            Audio237725.this.setTimeCurrent("0:00");
                            break;

                        case Playing:
                            // updateSeekBar also restarts the once-a-second progress updates for
                            // the new playback.
                            Audio237725.this.updateSeekBar();
                            Audio237725.this.updatePlayPauseButtons(true);

                            if ((Audio237725.this.blinkTimer != null) && (Audio237725.this.timeCurrentView != null)) {
                                Audio237725.this.blinkTimer.stop();
                                Audio237725.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Stopped:
                            // The seek bar may have been cleared by onStop, so it is looked up
                            // again before resetting.
                            if (Audio237725.this.seekBar == null) {
                                Audio237725.this.seekBar = (SeekBar) Audio237725.this.findViewById(com.talvalia.anna.All.fayrouz2018.R.id.seekbar);
                            }

                            if (Audio237725.this.seekBar != null) {
                                Audio237725.this.seekBar.setProgress(0);
                            }
                            Audio237725.this.setTimeCurrent("0:00");

                            Audio237725.this.updatePlayPauseButtons(false);

                            if ((Audio237725.this.blinkTimer != null) && (Audio237725.this.timeCurrentView != null)) {
                                Audio237725.this.blinkTimer.stop();
                                Audio237725.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked after a stop unless it already shows the
                            // no_track text.
                            if (Audio237725.this.statusText != null && !Audio237725.this.statusText.equals(Audio237725.this.getString(com.talvalia.anna.All.fayrouz2018.R.string.no_track))) {
                                Audio237725.this.setTrackTitle("");
                            }
                            break;

                        case Paused:
                            Audio237725.this.updatePlayPauseButtons(false);

                            if (Audio237725.this.blinkTimer != null) {
                                // While paused the current time blinks; every other state stops
                                // the timer and leaves the label visible.
                                Audio237725.this.blinkTimer.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state broadcast so each row's playing or paused
                    // mark matches the service.
                    RecyclerView.Adapter adapter = Audio237725.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio237725.this.seekBar != null) {
                        // The broadcast position defaults to 0 when the extra is missing.
                        int seekPosition = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        Audio237725.this.seekBar.setProgress(seekPosition);
                        Audio237725.this.setTimeCurrent(TimeFormatter.format(seekPosition));
                    }

                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A non-empty text arriving while the service is
                    // stopped blanks the title, unless the title already shows no_track.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = Audio237725.this.getString(com.talvalia.anna.All.fayrouz2018.R.string.no_track);
                    } else if (Audio237725.this.audioService != null && Audio237725.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (Audio237725.this.statusText != null && !Audio237725.this.statusText.equals(Audio237725.this.getString(com.talvalia.anna.All.fayrouz2018.R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                    Audio237725.this.setTrackTitle(trackTitle);

                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                    String errorText =
                            intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                    // Error messages replace the title text; a missing message leaves it
                    // unchanged.
                    if (errorText != null) {
                        Audio237725.this.setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED starts a reconcile pass and ERROR shows the message. Any other action whose
            // AUTOPLAY extra is true plays the track whose uri matches FROM_URI.
            String action = intent.getAction();

            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio237725.this;
                cacheSyncTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            } else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null) {
                // Downloaded to be played: it plays from the cache.
                playTrackAt(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }

            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // Every broadcast ends by giving the adapter the cache service again, so the rows show
            // the latest cache states.
            if (adapter != null) {
                adapter.setCache(audio237725_cacheService);
            }
        }
    }

    // Empties the texts that the track info dialog shows.
    void resetTrackInfoState() {
        // Empty strings rather than null still make onPrepareDialog hide every optional row and
        // show the track_has_no_title text.
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    // A new track info starts at the top of the dialog.
    void prepareTrackInfoDisplay() {
        // onPrepareDialog's posted scroll then goes to the top.
        trackInfoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    void refreshTrackInfoViews() {
        // Nothing happens before dialog 2 has been created, because trackInfoView is only set in
        // onCreateDialog.
        if (trackInfoView != null) {
            trackInfoView.findViewById(com.talvalia.anna.All.fayrouz2018.R.id.scrollview).scrollTo(0, trackInfoScrollY);
        }
    }
}
