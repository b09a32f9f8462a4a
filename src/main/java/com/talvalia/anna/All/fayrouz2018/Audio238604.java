/*
 * Shows a playlist of audio tracks and forwards play, pause, stop, skip, seek, shuffle and repeat
 * to a bound AudioService, mirroring that service's broadcasts in the controls. onStart binds the
 * service (and, for the podcast player type, the cache service) and registers the receivers;
 * onStop saves the playlist and undoes both, so audioService, cacheService and the cached views
 * can be null or stale outside that window. An expandable playlist arrives from the playlist
 * manager by broadcast, is synced into the service and then shown; any other playlist is built
 * from resource arrays in onCreate. Shuffle and repeat persist in shared preferences, and tone
 * setting threads pendingRequestType and pendingItemIndex through permission round trips.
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
import android.graphics.PorterDuff.Mode;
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

import com.talvalia.anna.All.fayrouz2018.Playlist.RepeatMode;
import com.talvalia.anna.All.fayrouz2018.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * This activity displays the list of tracks of the playlist. It provides
 * controls and transport status display for basic control of the
 * Audio service, including a Pause button and the ability to move forward and
 * backward within the playlist.
 */
public class Audio238604 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * One helper is shared by every instance of this class; isParentReachable asks it, with the
     * "material" key, whether the parent activities can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Starts at -1, meaning not yet resolved; onCreate replaces it with ThemeColors.getDefault,
     * and both share paths fall back to ThemeColors.getName of this color when they have no track
     * text to send.
     */
    int defaultColor = -1; // none

    /**
     * Tone type of a request that is waiting on a permission: 1 ringtone, 2 notification, 3 alarm,
     * -1 none. It has to outlive the rationale dialog, the system settings screen and the
     * permission callback, and every path that ends a request puts it back to -1.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist index of the track that the pending tone request applies to, or -1; it is set and
     * cleared together with pendingRequestType and is what onRequestPermissionsResult and
     * onActivityResult hand to setAsTone.
     */
    private int pendingItemIndex = -1;

    /**
     * Replaced in each onStart from PodcastPreferences; only PlayerType.PODCAST makes onStart bind
     * AudioCacheService and listen for cache broadcasts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /*
     * Variables used with interface display, appearance and status.
     */
    private Toast toast = null;
    /**
     * Color of the transport controls and of an indicator whose mode is on; applyThemeColor
     * replaces this starting value once the toolbar theme or the toolbar swatch is known.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Color of the shuffle and repeat indicators while their mode is off; applyThemeColor derives
     * it from the toolbar theme's secondary text color, passing accentColor along.
     */
    private int inactiveColor = 0xdfffffff;

    /* The title string that is currently being displayed. */
    private String statusText;

    /*
     * Variables used with service and activity lifecycle and recreation.
     */
    private boolean retainingInstance;
    /**
     * When true, the first track should start as soon as both the service and the playlist exist;
     * onServiceConnected and refreshPlaylistAdapter each test it, and whichever of them runs with
     * both present clears it. onCreate resets it to false on every creation.
     */
    private boolean startPlaybackPending;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
     * when it is false, and onStop unbinds only when it is true.
     */
    private boolean serviceConnected = false;
    /**
     * Set as soon as a bind is issued, so a second onStart does not bind again before the first
     * connection arrives; onStop clears it after unbinding, and playTrack sets it when it has to
     * rebind.
     */
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which context menu entries and whether the share action appear;
     * onContextItemSelected tests the same flags again before acting on an entry.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * True while the track info dialog (id 2) should be on screen; showTrackInfo sets it, the
     * dialog's button and cancel clear it, and it is saved across recreation so onCreate can ask
     * for a fresh playlist load and onPrepareDialog can refill the views.
     */
    boolean showingTrackInfo;
    /**
     * Taken from the binder in onServiceConnected and dropped only in onDestroy, so after onStop
     * it can still refer to the service while serviceConnected is already false.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set once the cache connection arrives; hasCachedFile, CacheSyncTask and the download entries
     * use it, and the download and delete entries fall back to starting AudioCacheService with an
     * intent while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * True between the cache connection's arrival and its loss or onStop's unbind; onStart binds
     * the cache service only while it is false.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int swatchColor;

    /**
     * Scroll offset of the track info dialog's ScrollView; onSaveInstanceState captures it from
     * the live view, onPrepareDialog reapplies it after layout, and 0 means the top.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog; showTrackInfo fills them, onPrepareDialog hides any
     * section whose text is null or empty, and onSaveInstanceState carries all of them across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up, or null;
     * onPrepareDialog reads it to choose a fetch, and it is saved as a Parcelable so a recreated
     * activity still knows which item was asked for.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running fetch task, or null; the progress dialog's cancel listener and onDestroy cancel
     * it, and showTrackInfo clears it once a result is delivered.
     */
    Loadable trackInfoTask;
    /**
     * Source of the most recent stream whose metadata retrieval failed; differsFromLastBad
     * compares against it so onPrepareDialog shows title-only info instead of fetching that stream
     * again. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /*
     * Variables used with playlist management and display.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the thread that constructs the activity; showTrackInfo and onPrepareDialog post
     * their dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Whether the track arrays hold entries that need expanding; decided in onCreate and kept in
     * instance state, it makes onCreate load through the playlist manager, onRestart reload, and
     * onStop save.
     */
    private boolean playlistExpandable;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it becomes true whenever the playlist is
     * found to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once it finds the item, and the flag is saved
     * across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * The activity's playlist; after onServiceConnected adopts the service's matching list, it is
     * the same object as the service's, so index and mode changes made here reach the service too.
     */
    private Playlist playlist;

    /*
     * Variables used to interact with UI elements.
     */
    private Cache cacheBinding;
    /**
     * Sync started by each cache LOADED broadcast; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The refresh action from the options menu, or null before the menu exists or when the refresh
     * item was removed; the refresh animation can run only on this item.
     */
    private MenuItem refreshItem;
    /**
     * Control views are looked up lazily and cached; onStop nulls seekBar and trackTitleView so
     * the next lookup finds the current views, and a null trackTitleView also tells updateSeekBar
     * to set the title again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * The {@link ServiceConnection} instance is used to hook back into the
     * {@link AudioService} so we can send commands to it and receive
     * notifications from it via a {@link ServiceBinder} instance.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is expected to be a ServiceBinder wrapping a reference to the
            // AudioService; any other binder type makes these casts throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceConnected = true;

            // Runs after audioService is assigned, because updateSeekBar enables the bar only when
            // the service exists and plays this activity's playlist.
            updateSeekBar();

            // If paused, we may need to begin blinking the time display.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // The service will keep track of the current playlist, so
            // if it is already playing, we should use the existing
            // playlist and not the one we initialized from the
            // resources.
            if (playlist != null && audioService != null)
            {
                // Three cases follow. A missing or empty service playlist takes the activity's
                // one; a service playlist that isSameAs the activity's replaces the activity's
                // object, so both share one index and playback state; any other service playlist
                // is left in place and the activity keeps its own.
                Playlist playlist2 = audioService.getPlaylist();
                if (playlist2 == null || playlist2.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(playlist2))
                {
                    playlist = playlist2;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // The adapter may not exist yet when the connection arrives first;
                    // refreshPlaylistAdapter later builds it from the playlist field, which
                    // already holds the adopted list.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(playlist2);
                    }
                }

                if (startPlaybackPending)
                {
                    // Start the first track if playback was requested
                    // before the service connected.
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // The indicators are read from the saved preferences, not from the service, so they
            // show the modes last chosen through setShuffleMode and setRepeatMode.
            setShuffleIndicator(getShuffleMode());
            setRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag changes here; audioService keeps its reference until onDestroy, so
            // code that tests audioService for null can still reach the old service.
            serviceConnected = false;
        }
    };

    /**
     * The {@link ServiceConnection} instance is used to hook back into the
     * {@link AudioCacheService} so we can send commands to it and receive
     * notifications from it via a {@link ServiceBinder} instance.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The load request names this screen's cache file; the resulting LOADED broadcast is
            // what starts a CacheSyncTask in AudioCacheServiceReceiver.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.queueLoad("Audio238604_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // Losing the cache connection also drops cacheBinding.
            cacheBinding = null;
        }
    };

    /**
     * This timer is repeatedly scheduled to run and provides the
     * "blinking" of the "current time" display in the interface
     * when the current track is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick shows the time view when blinkVisible is true and hides it otherwise, then
            // flips the flag. Starting from false the ticks go hidden, shown, hidden, and so on
            // until stopBlinking stops the timer and leaves the view visible.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Reposts itself every 1000 ms only while the service reports playing, so the loop
            // ends by itself on pause or stop; updateSeekBar starts it again, including through
            // the Playing broadcast.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means none is known; the bar is still given -1, which the
                    // SeekBar clamps to 0, and the label shows "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private static String getEventName()
    {
        // Lowercasing "Audio" and appending "_event" yields "audio_event" on every call.
        String eventName = "Audio".toLowerCase();
        eventName += "_event";
        return eventName;
    }

    /**
     * Build a customized string, to display in the interface and include
     * in share intents, for the indicated audio item.
     *
     * @param audioItem the audio item for which the text is to be built
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        // Worked examples: title "Song" with album "Disc" and artist "Band" gives "Song (Disc,
        // Band)"; artist only gives "Song (Band)"; none of the three gives "Song". A remote item
        // then gets a space and its uri appended. An empty title uses the uri alone, and a null
        // item leaves the text empty.
        String nowPlaying = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is written only when at least one of album, artist and year is
                // non-empty, so an empty "()" never appears.
                if (hasAlbum || hasArtist || hasYear)
                {
                    nowPlaying = title + " (";
                    if (hasAlbum)
                    {
                        nowPlaying += album;
                        if (hasArtist)
                        {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        nowPlaying += artist;
                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                else
                {
                    nowPlaying = title;
                }
                if (audioItem.isRemote())  // is Shoutcast Stream
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            }
            else
            {
                String source = audioItem.uri;
                if (source != null && source.length() > 0)
                {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        // The built text always goes through the listening_to format string, so the result is that
        // template even when the built part is empty.
        return getString(R.string.listening_to, nowPlaying);
    }  // getNowPlayingText method

    /**
     * Request write permission and, in the callback, save the
     * track according to the specified request type.
     *
     * @param  requestType  1 for ringtone, 2 for notification, 3 for alarm tone
     * @param  index        the index into the list of the track to be saved
     */
    private void requestStoragePermission(int requestType, int index)
    {
        // The pending pair is stored before any check because the dialog listener and
        // onRequestPermissionsResult read it later, after this method has returned.
        this.pendingRequestType = requestType;
        this.pendingItemIndex = index;
        // Only a missing permission leads to a request; when it is already held, the tone is set
        // at once in the else branch and no callback follows.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When Android asks for a rationale, the request is made only after the user accepts
            // the explanation dialog; the other button, any other button code, or cancelling the
            // dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String permissionMessage = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, 1 to 3, which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Audio238604.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(permissionMessage, listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(Audio238604.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else
        {
            // Maps request types 1, 2 and 3 to the ringtone, notification and alarm types; any
            // other value sets nothing. The pending pair is cleared afterwards because no callback
            // will read it.
            switch (requestType)
            {
                case 1:
                    setAsTone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsTone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsTone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }  // requestStoragePermission method

    /**
     * Starts an intent to read the playlist file in the background, and optionally
     * to expand or update the playlist and save it.
     *
     * @param maxAgeMilliSeconds the maximum age of the playlist that will be loaded
     *         without forcing an update and save
     */
    private void startPlaylistLoad(long maxAgeMilliSeconds)
    {
        Intent intent = null;
        // The playlist manager reads the saved "Audio238604_playlist.json" and answers with a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; PlaylistManagerReceiver adopts the
        // loaded list or falls back to expandPlaylist.
        intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238604.PlaylistManager.action.LOAD", null, this,
                Audio238604_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238604_playlist.json");
        // onCreate and onRestart pass one day (86,400,000 ms); onCreate passes 0 while track info
        // is showing or being fetched, so no saved copy counts as young enough.
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSeconds);
        startService(intent);
    }  // startPlaylistLoad method

    /**
     * Fills in the track info fields from the item and its retrieved metadata
     * and shows the track info dialog.
     *
     * @param audioTrackItem the audio track the info is shown for
     * @param metadata metadata of the retrieved audio track
     */
    void showTrackInfo(final AudioItem audioTrackItem, final TrackInfo2 metadata)
    {
        // Clearing the task and the item first means the progress dialog's cancel listener, which
        // acts only while trackInfoTask is set, can no longer cancel a fetch that has already
        // finished.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null)
        {
            // Posting runs the dialog switch on the handler's thread, whichever thread delivers
            // the result to this method.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog discards the progress dialog (id 3) instead of only hiding it,
                    // so the next showDialog(3) builds a fresh one through onCreateDialog.
                    removeDialog(3);
                    // TrackInfo2.empty() is compared by identity and means no stream data, in
                    // which case only the item title shows. With data, the stream title follows
                    // after a blank line. For example, "Song" and "Live" give "Song", two line
                    // separators, then "Live".
                    if (metadata != null && metadata != TrackInfo2.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        String title = audioTrackItem.title;
                        if (metadata.getSongTitle().length() > 0)
                        {
                            title += lineSeparator + lineSeparator +
                                    metadata.getSongTitle();
                        }
                        trackInfoTitle = title;
                        // Five lines are built. For example, status 1, 10 current and 8 unique
                        // listeners, peak 20, maximum 100 and bitrate 128 give the online string,
                        // then the current-listeners string filled with 10 and 8, then the peak,
                        // maximum and bitrate strings filled with 20, 100 and 128. A status of 0
                        // gives the offline string instead.
                        trackInfoShoutcast =
                                ((metadata.status != 0)
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioTrackItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied on every call, so those three sections
                    // stay hidden in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioTrackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // dialog's views.
                    showDialog(2);
                    differsFromLastBad(audioTrackItem.uri);
                }
            });
        }
    }  // showTrackInfo method

    /**
     * This method sets the Shuffle indicator for the given shuffle mode.
     *
     * @param  shuffleMode  the shuffle mode to be displayed
     */
    private void setShuffleIndicator(ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            // Only the off and default cases reset the drawable; turning shuffle on recolors
            // whichever drawable the indicator already shows.
            switch (shuffleMode)
            {
                case SEQUENTIAL: // Shuffle is off.
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, Mode.SRC_IN);
                    break;
                case SHUFFLE: // Shuffle is on.
                    shuffleIndicator.setColorFilter(accentColor, Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, Mode.SRC_IN);
                    break;
            }
        }
    }  // setShuffleIndicator method

    private void setShuffleMode(ShuffleMode shuffleMode, String toastText)
    {
        Playlist servicePlaylist = null;

        // The mode is written to both the activity's playlist and the service's, which may be
        // separate objects; choosing SHUFFLE reorders each at that moment.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled again only when playlist is null or the two
                // orders differ, which keeps a list whose order already matches the freshly
                // shuffled one from being reordered a second time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        setShuffleIndicator(shuffleMode);

        // Same file and key that getShuffleMode reads; the enum name is stored so
        // ShuffleMode.valueOf can read it back, and commit writes synchronously before the toast
        // shows.
        SharedPreferences settings = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // The options menu passes null here and gets no toast; the indicator button passes a
        // message.
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }  // setShuffleMode method

    /**
     * This method sets the Repeat indicator for the given repeat mode.
     *
     * @param  repeatMode  the repeat mode to be displayed
     */
    private void setRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                // One-track repeat swaps in the repeat-one drawable; off and all-tracks both use
                // the plain repeat drawable and differ only in color.
                case OFF: // Repeat is off.
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, Mode.SRC_IN);
                    break;
                case ONE_TRACK: // Repeat the current song.
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, Mode.SRC_IN);
                    break;
                case ALL_TRACKS: // Repeat all songs.
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, Mode.SRC_IN);
                    break;
            }
        }
    }  // setRepeatIndicator method

    private void setRepeatMode(RepeatMode repeatMode, String toastText)
    {
        // The service and the activity's playlist are updated separately because they need not
        // share one playlist object; the service takes the mode through its setter.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        setRepeatIndicator(repeatMode);

        SharedPreferences settings = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                // Stored under REPEAT_MODE in the same preferences file that getRepeatMode reads.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }  // setRepeatMode method

    /**
     * This method sets Play/Pause button visibility for the playlist user interface.
     *
     * @param   playing   whether the player is playing
     */
    private void setPlayPauseVisibility(boolean playing)
    {
        // Pause shows only when the service is playing this activity's playlist; if it plays
        // another list, or nothing, play shows. For example playing=true with a different service
        // playlist still shows play.
        boolean playCurrent = playing && isPlaylistActive();

        // The buttons are looked up lazily because they come from the ViewStub inflated in
        // onCreate.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playCurrent)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playCurrent)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }  // setPlayPauseVisibility method

    /**
     * Checks the URL of the track about which more information has been
     * requested against the last known bad URL.
     *
     * @param sourceURL the URL for which metadata is currently requested
     *
     * @return true if the checked URL differs from the most recent URL
     *         for which metadata retrieval failed, otherwise false
     */
    private boolean differsFromLastBad(String sourceURL)
    {
        // A null source always gives false; a non-null source gives true when lastBadHtml is null
        // or holds a different string.
        boolean urlIsChanged = false;
        if (sourceURL != null)
        {
            if (!sourceURL.equals(lastBadHtml))
            {
                urlIsChanged = true;
            }
        }
        return urlIsChanged;
    }  // differsFromLastBad method

    /**
     * Requests Write Settings permission by sending the user to the
     * system settings screen.
     *
     * @param  requestType  1 for ringtone, 2 for notification,
     *                      3 for alarm tone
     * @param  index        the index into the list at which the item
     *                      is found that is to be set as a tone
     */
    private void requestSettingsPermission(int requestType, int index)
    {
        // The pending pair is stored first so onActivityResult, which runs after the settings
        // screen closes, knows which tone and track to continue with.
        pendingRequestType = requestType;
        pendingItemIndex = index;
        String permissionMessage = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int button)
            {
                switch (button)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where write-settings access is granted to this
                        // package; request code 50 is the one onActivityResult waits for.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(permissionMessage, listener, cancelListener);
    }  // requestSettingsPermission method

    /**
     * Show a dialog implementing the specified interaction methods
     */
    private void showPermissionDialog(String permissionMessage,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.c.a(this)
                .b(permissionMessage)
                .a(listener)
                .b(listener)
                .a(cancelListener)
                .b()
                .show();
    }

    /**
     * Show a toast with the specified string, if it isn't empty.
     *
     * @param string a string containing the message to be displayed
     */
    private void showToast(String string)
    {
        // Null and empty strings show nothing, so callers such as the cache ERROR branch may pass
        // an extra that is absent.
        int stringLength = 0;
        if (string != null)
        {
            stringLength = string.length();
        }
        if (stringLength > 0)
        {
            // One Toast is made on first use and reused, with its text replaced on each call.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(string);
                toast.show();
            }
        }
    }  // showToast method

    /**
     * Sets the colors of the player controls from the given color, or from
     * the toolbar theme when the color is -1.
     *
     * @param swatch the color to use, or -1 to use the toolbar theme
     */
    private void applyThemeColor(int swatch)
    {
        int index;

        // -1 takes the text color of the toolbar theme; when that theme attribute does not resolve
        // (id 0), accentColor keeps its previous value.
        if (swatch == -1)
        {
            index = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (index != 0)
            {
                accentColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, index));
            }
        }
        else
        {
            accentColor = swatch;
        }

        // inactiveColor starts equal to accentColor and is replaced by the themed secondary text
        // color only when the toolbar theme resolves.
        inactiveColor = accentColor;
        index = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (index != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, index), accentColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(accentColor, Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(accentColor, Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(accentColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
        {
            prevIcon.setColorFilter(accentColor, Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
        {
            nextIcon.setColorFilter(accentColor, Mode.SRC_IN);
        }

        // Both indicators get the off color here; setShuffleIndicator and setRepeatIndicator
        // repaint them by mode when they next run.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(inactiveColor, Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            repeatIcon.setColorFilter(inactiveColor, Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(accentColor);
        }
    }  // applyThemeColor method


    /** Performs actual processing of tone setting after ensuring
     * that the permissions for external storage and write settings
     * have both been granted.
     *
     * @param  index        the index into the list of the track
     *                      to be saved
     * @param  ringtoneType the type of ringtone being saved
     */
    private void setAsTone(int index, int ringtoneType)
    {
        // Tone setting needs mounted external storage; without it a long toast names the tone type
        // and nothing else happens.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else
        {
            if (playlist != null)
            {
                AudioItem copiedAudioItem = null;
                // An invalid index leaves copiedAudioItem null, which leads to the
                // could-not-get-item toast below.
                if (playlist.isValidIndex(index))
                {
                    copiedAudioItem = playlist.getItem(index);
                }
                if (copiedAudioItem != null)
                {
                    // Live streams are refused for every tone type, with a toast naming the type.
                    if (copiedAudioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Allow notifications and alarms to be set on Wi-Fi tablets.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The copy happens in SetRingtoneService, which gets the item, the
                        // playlist folder and the RingtoneManager type; SetRingtoneReceiver
                        // listens for its RINGTONE_SET and ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", copiedAudioItem);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }  // setAsTone method

    /**
     * Sets the length display (duration of the current track).
     */
    private void setTotalTimeText(String timeString)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeString);
        }
    }  // setTotalTimeText method

    private void playTrack(int trackIndex)
    {
        Intent intent;
        AudioItem audioItem = null;

        if (playlist != null)
        {
            // The activity's current index moves first, even when nothing can be played below.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            // The item comes from the adapter, which shows the same playlist; with no adapter
            // nothing is played.
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null)
        {
            // The service is always handed this activity's playlist, replacing whatever list it
            // held.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The play intent uses the service's own play action and class and carries the chosen
            // track index.
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes the next updateSeekBar set the title from the
            // service again.
            trackTitleView = null;
            // After onStop audioService can still be set while serviceConnected is false, so the
            // same intent is used to bind again and onServiceConnected then updates the bar; with
            // a live connection the bar is updated at once.
            if (!serviceConnected)
            {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }  // playTrack(int) method

    /**
     * Sets the current time text when buffering or playing.
     */
    private void setCurrentTimeText(String timeString)
    {
        // Looked up lazily; without the view the text is dropped.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Returns the display label for the given ringtone type.
     */
    private String getTypeLabel(int ringtoneType)
    {
        String ringtoneLabel = null;

        // Only the three RingtoneManager types have labels; every caller in this class passes one
        // of them, and any other value throws IllegalArgumentException.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneLabel;
    }  // getTypeLabel method

    /**
     * Stores and displays the track title / status text.
     *
     * @param text the text to be displayed
     */
    private void setTrackTitle(String text)
    {
        // statusText is stored even when the view is missing, because onSaveInstanceState keeps it
        // and AudioServiceReceiver compares it with the no_track string.
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void expandPlaylist()
    {
        // The manager expands the resource arrays named in the extras and, with
        // SAVE_AFTER_EXPANDING true, saves the result to the file startPlaylistLoad reads; it
        // answers with PLAYLIST_EXPANDED or an ERROR broadcast.
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238604.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio238604_PlaylistManager.class);

        // The expander carries only the id, the expand mode, the saved modes and the owner class;
        // the track data travel as resource ids in the intent. Its built playlist is published as
        // the manager's current playlist before the service starts.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio238604/playlist_719654_605300_238604";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio238604_PlaylistManager.
                setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238604_track_files);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238604_track_titles);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio238604_track_descriptions);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio238604_track_types);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238604_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation runs until PLAYLIST_EXPANDED, or an ERROR broadcast with status
        // ERROR_EXPANDING, stops it.
        startRefreshAnimation();
    }  // expandPlaylist method

    private void refreshPlaylistAdapter()
    {
        if (recyclerView != null)
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // The first call creates the adapter, with this activity as its click and context menu
            // listener, and hands it the cache service, which may still be null; later calls only
            // swap in the current playlist.
            if (adapter == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio238604));
                // A cache that loaded before the list was made shows in its rows too.
                ((PlaylistAdapter) recyclerView.getAdapter()).setCache(cacheService);
            }
            else if (adapter != null)
            {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }

            // getPreferences is this activity's own file, separate from the shared file holding
            // the modes; listIndex is written by savePlaylistState.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                int index = settings.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending start plays the first track only when the service is stopped, or paused on
            // a different playlist; a service playing, or paused on this list, is left alone. The
            // flag is cleared either way.
            if (startPlaybackPending && playlist != null && audioService != null)
            {
                boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsActive))
                {
                    playTrack(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    /* Gets the repeat mode from the saved preferences, falling back to
     * the playlist or the service.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;

        SharedPreferences settings = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null)
        {
            // Preferences win over the playlist and the service; an unset key gives OFF. valueOf
            // either returns a mode or throws IllegalArgumentException for an unknown stored name,
            // so the fallbacks below run only when settings is null.
            String repeatModeName = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }  // getRepeatMode method

    /* Gets the shuffle mode from the saved preferences, falling back to
     * the playlist or the service.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = null;

        SharedPreferences settings = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null)
        {
            // Same scheme as getRepeatMode under the key PLAYLIST_MODE; an unset key gives
            // SEQUENTIAL.
            String shuffleModeName = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }  // getShuffleMode method

    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // -1 comes back when no row is fully visible, such as with an empty list, and is
            // stored as 0 so refreshPlaylistAdapter scrolls to the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // The playback state name and current index go into the same commit as the
                        // scroll position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }  // savePlaylistState method

    // Utility Methods

    private boolean isPlaylistActive()
    {
        // True only when the service exists and its playlist isSameAs this activity's; the
        // transport buttons, the seek bar and AudioServiceReceiver use this to decide whether they
        // act on the service.
        boolean active = false;
        if (audioService != null)
        {
            if (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
            {
                active = true;
            }
        }
        return active;
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // From API 23 write-settings access is a special permission the user grants in system
        // settings; on earlier versions this returns true.
        if (Build.VERSION.SDK_INT >= 23)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean isPhoneDevice()
    {
        boolean isPhone = false;
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone; only PHONE_TYPE_NONE, as on a Wi-Fi-only
        // tablet, gives false.
        if (phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            isPhone = true;
        }
        return isPhone;
    }

    private boolean hasCachedFile(String source)
    {
        // The cache maps the source to a file path string; true only when the cache is bound, the
        // source is non-empty and that file exists.
        return cacheService != null && source != null && source.length() > 0
                && new File(cacheService.getString(source)).exists();
    }

    private void startRefreshAnimation()
    {
        // Without the menu item the request is remembered in startProgressWhenReady, and
        // onCreateOptionsMenu starts the animation once the item exists.
        if (refreshItem != null)
        {
            android.support.v4.view.g.b(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.g.a(refreshItem);
        }
        // The flag is cleared too, so a menu built later does not restart an animation that has
        // already ended.
        startProgressWhenReady = false;
    }

    /* Stops blinking the current time display and leaves it visible. */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private void resetProgress()
    {
        // Used on the Stopped broadcast; it looks the bar up again when onStop has cleared the
        // field.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Update the SeekBar which is instantiated from the res/layout/audio_main.xml file,
     * using information obtained from the AudioService.
     */
    private void updateSeekBar()
    {
        int duration;

        // Unlike the other views, the bar is looked up on every call, which also restores the
        // field after onStop nulled it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // The bar is usable only while the service plays this activity's playlist; otherwise
            // it is disabled, so a drag cannot seek a different list.
            if (audioService != null && isPlaylistActive())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())  // The player is ready.
                {
                    // Maximum and progress use the service's own duration and position units, the
                    // same values TimeFormatter.format turns into the labels.
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only when trackTitleView is null, which happens after
                    // playTrack and onStop, so a title delivered by a broadcast is not overwritten
                    // on every update.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progressUpdater loop while playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Each call installs a new listener in place of the previous one. User drags seek
                // the service only while the playlist is active and update the time label; changes
                // made by code are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistActive())
                            {
                                audioService.seekTo(progress);
                            }
                            String timeString = TimeFormatter.format(progress);
                            setCurrentTimeText(timeString);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                setPlayPauseVisibility(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }  // updateSeekBar method

    private void savePlaylist()
    {
        Intent intent = null;

        // Preserve the playlist so it can be consulted later to update status icons.
        intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238604.PlaylistManager.action.SAVE", null, this,
                Audio238604_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238604_playlist.json");
        // The intent carries only the file name; the playlist itself is handed to the manager
        // through setCurrentPlaylist before the service starts.
        Audio238604_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }  // savePlaylist method

    /**
     * Hands the new playlist to the service. If the service already has an
     * equivalent playlist, its current track and playback state are carried over.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            // With no old playlist the new one is simply handed to the service.
            if (oldPlaylist != null)
            {
                Playlist.prepare();
                // In the callers shown, newPlaylist is the playlist field itself. If the old list
                // neither matches it nor isSameAs it, the method returns and the service keeps its
                // other playlist untouched.
                if (!oldPlaylist.matches(playlist))
                {
                    if (!oldPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The current track is carried over by item, then by uri. Example: the old
                    // list's index 2 holds a.mp3 but the service plays c.mp3, which sits at index
                    // 4 of the new list, so the new list's current index becomes 4. When nothing
                    // is found the index stays -1 and the new list keeps its own index.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied whenever an old playlist existed and was not
                // rejected above.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }  // syncServicePlaylist method

    /**
     *  Receives state notifications from the {@link AudioService} and
     *  updates the player controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service's playlist is this activity's, so
            // playback of a different playlist does not change these controls.
            if (isPlaylistActive())
            {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    // The state arrives as an enum name and is turned back with valueOf.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state)
                    {
                        // Preparing shows pause at once and zeroes progress, before any duration
                        // is known.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            setPlayPauseVisibility(true);
                            stopBlinking();

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped leaves a no_track title in place but blanks any other title.
                        case Stopped:
                            resetProgress();
                            setPlayPauseVisibility(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        // Playing goes through updateSeekBar to read the duration and restart the
                        // progress loop.
                        case Playing:
                            updateSeekBar();
                            setPlayPauseVisibility(true);
                            stopBlinking();
                            break;
                        // Paused shows play and starts blinking the current time.
                        case Paused:
                            setPlayPauseVisibility(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // Refresh the list, which also repaints the active track's row
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing extra gives position 0.
                        int position = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlaying = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; while the service is stopped, a non-empty
                    // text is blanked unless no_track is already showing.
                    if (nowPlaying == null || nowPlaying.length() == 0)
                    {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                }
                else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the title; a null message leaves the title as it
                    // is.
                    String message = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }  // AudioServiceReceiver class

    /**
     *  Receives notifications from the playlist manager about loading,
     *  expanding and saving of the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Playlist newPlaylist;

            String action = intent.getAction();

            if ("com.talvalia.anna.All.fayrouz2018.Audio238604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided against the old playlist before it is replaced: true when the service
                // has no playlist or holds one that isSameAs the old list.
                boolean isActivePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The saved modes are written over whatever modes the loaded list carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                newPlaylist = Audio238604_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing first lets refreshPlaylistAdapter's pending-start check compare
                    // against the service's updated playlist.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    setShuffleIndicator(getShuffleMode());
                    setRepeatIndicator(getRepeatMode());

                    // Preserve the newly loaded playlist so it can be consulted
                    // later to update status icons.
                    savePlaylist();

                    // When the service was on this activity's list, it gets the new object even if
                    // syncServicePlaylist returned early.
                    if (isActivePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The controls are brought up to date, and a paused active list resumes
                    // blinking its time.
                    updateSeekBar();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        // If paused, we may need to begin blinking the time display.
                        startBlinking();
                    }
                }
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio238604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be used, so the list is built from the resource arrays
                // through the manager.
                expandPlaylist();
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio238604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isActivePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // Same adoption as for a load; there is no savePlaylist call here because the
                // expand request already asked the manager to save.
                newPlaylist = Audio238604_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    setShuffleIndicator(getShuffleMode());
                    setRepeatIndicator(getRepeatMode());

                    if (isActivePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops even when no playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio238604.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status name is turned back with valueOf; only ERROR_EXPANDING has an
                    // effect, stopping the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }  // PlaylistManagerReceiver class

    /**
     *  Receives notifications from the {@link AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action))
            {
                // The loaded entries are brought in line with the files and the player.
                cacheSyncTask = new CacheSyncTask();
                // owner gives the task access to the activity's fields; onStop cancels the task
                // through cacheSyncTask.
                cacheSyncTask.owner = Audio238604.this;
                cacheSyncTask.execute();
            }
            else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action))
            {
                // showToast ignores a null message, so a missing extra shows nothing.
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            }
            else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null)
            {
                // Downloaded to be played: it plays from the cache.
                playTrack(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }

            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // Every action ends here, so status, downloaded and already-in-cache broadcasts also
            // hand the current cache to the adapter.
            if (adapter != null)
            {
                adapter.setCache(cacheService);
            }
        }
    }  // AudioCacheServiceReceiver class

    /**
     *  Receives notifications from the {@link SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }  // SetRingtoneReceiver class

    /**
     * Brings the cache states of the playlist items in line with the
     * cached files and the current playback state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set by the creator before execute; doInBackground reads the activity's fields
         * from the background thread through it.
         */
        Audio238604 owner;

        @Override
        protected final Object doInBackground(Object[] obj)
        {
            // changed records any write to the cache, so onPostExecute repaints the rows only when
            // something was updated.
            boolean changed = false;
            if (owner.playlist != null && owner.cacheService != null)
            {
                // With caching off, hasCachedFile is not consulted and every item marked
                // downloaded is reset; for example cacheHonored false and an entry with downloaded
                // true gets putBoolean(source, false).
                boolean cacheHonored = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null)
                {
                    boolean isPlayingList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // For a list the service is not playing, nowPlaying is the empty item, and
                    // isCurrent is tested against it.
                    AudioItem nowPlaying = isPlayingList
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = owner.playlist.size();
                    // isCancelled is checked before each item, so onStop's cancel ends the loop
                    // between items.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String source = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(nowPlaying);
                            if (owner.cacheService.contains(source))
                            {
                                CacheItem item = owner.cacheService.getItem(source);
                                // Check if item says downloaded but has no file
                                if (item.downloaded && !(cacheHonored && owner.hasCachedFile(source)))
                                {
                                    owner.cacheService.putBoolean(source, false);
                                    changed = true;
                                }

                                CacheItem.CacheState itemState = item.state;
                                // Queued entries start downloading only when auto-download is on
                                // and the item is downloadable and not live; the false third
                                // argument matches the plain download menu entry, not
                                // download-and-play.
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        owner.cacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark left on any item other than the
                                    // current one of the active list is reset to STOPPED.
                                    if (!(isPlayingList && isCurrent))
                                    {
                                        owner.cacheService.putEntry(source, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item of the active list then takes the service's state:
                            // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                            // service writes nothing.
                            if (isPlayingList && isCurrent)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.cacheService.putEntry(source, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        owner.cacheService.putEntry(source, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.cacheService.putEntry(source, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }  // loop over playlist items
                }
                else  // no audio service
                {
                    // Without a service only the downloaded flags are checked.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String source = audioItem.uri;
                            if (owner.cacheService.contains(source))
                            {
                                CacheItem item = owner.cacheService.getItem(source);
                                // Check if item says downloaded but has no file
                                if (item.downloaded && !(cacheHonored && owner.hasCachedFile(source)))
                                {
                                    owner.cacheService.putBoolean(source, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (owner.playlist != null)
                {
                    AudioCacheService cacheService = owner.cacheService;
                }
            }
            return new Boolean(changed);
        }  // doInBackground method

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object results)
        {
            // Runs on the UI thread, where the adapter may be notified.
            boolean changed = ((Boolean) results).booleanValue();
            if (!isCancelled())
            {
                if (changed)
                {
                    if (owner.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }  // onPostExecute method

    }  // CacheSyncTask class

    @Override
    public void onClick(View view)
    {
        Intent intent = null;

        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    // Play hands the whole playlist to the service and starts at the activity's
                    // current index, or 0 without a playlist; nothing happens before a service is
                    // bound.
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                // Pause and stop act on whatever the service is playing, even a different
                // playlist.
                case R.id.pause:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // With the active playlist, prev and next go to the service; otherwise they
                    // only move the activity's playlist index and repaint the rows, and nothing
                    // plays.
                    if (isPlaylistActive())
                    {
                        startService(new Intent(audioService.getRewindAction(),
                                null, this, audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlaylistActive())
                    {
                        startService(new Intent(audioService.getSkipAction(),
                                null, this, audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    ShuffleMode shuffleMode = getShuffleMode();
                    // Any mode other than SEQUENTIAL counts as on, so the button turns it off.
                    if (shuffleMode == ShuffleMode.SEQUENTIAL) // Shuffle is off, so turn on
                    {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else // Shuffle is on, so turn off
                    {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles through repeat one, repeat all and off
                    RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode)
                    {
                        case OFF: // Turn on repeat one
                            setRepeatMode(RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK: // Turn on repeat all
                            setRepeatMode(RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS: // Turn off repeat
                            setRepeatMode(RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }  // onClick(View view) method

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled;

        // Context menu items carry the track index as their item id and the action as their group
        // id, as onCreateContextMenu adds them; an id of -1 is passed to super.
        int index = item.getItemId();
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                case 1:  // ringtone
                    if (showRingtoneMenu)
                    {
                        // Without write-settings access the user is first sent to system settings;
                        // onActivityResult then moves on to the storage permission, and only after
                        // both does setAsTone run.
                        if (canWriteSettings())
                        {
                            requestStoragePermission(1, index);
                        }
                        else
                        {
                            requestSettingsPermission(1, index);
                        }
                    }
                    // A group whose flag is off is still reported as handled, without any action.
                    handled = true;
                    break;
                case 2:  // notification sound
                    if (showNotificationMenu)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(2, index);
                        }
                        else
                        {
                            requestSettingsPermission(2, index);
                        }
                    }
                    handled = true;
                    break;
                case 3:  // alarm sound
                    if (showAlarmMenu)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(3, index);
                        }
                        else
                        {
                            requestSettingsPermission(3, index);
                        }
                    }
                    handled = true;
                    break;
                case 4:  // share
                    if (showShareMenu)
                    {
                        AudioItem audioItem = null;
                        Intent intent = null;
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                // Same text scheme as the share action: the listening_to template
                                // filled with the item's title and details.
                                String subject = getNowPlayingText(audioItem);
                                if (subject.length() == 0)
                                {
                                    subject = getString(R.string.listening_to, ThemeColors.getName(this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, subject);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                case 6:  // track info
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            // Showing dialog 3 makes onPrepareDialog choose and start the fetch
                            // for this item.
                            gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                case 11:  // download and play
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // With the cache bound the download is requested directly; otherwise
                            // AudioCacheService is started with an intent carrying the uri and an
                            // AUTOPLAY flag. The third argument, true here and false for plain
                            // download, matches that flag.
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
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
                case 12:  // download
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:  // cancel download
                    // Cancelling needs the bound cache; without it nothing happens.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14:  // play
                    {
                        // Both play groups start the chosen track the same way a row click does.
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        handled = true;
                        break;
                    }
                case 15:  // play
                    {
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        handled = true;
                        break;
                    }
                case 16:  // pause
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, Audio238604.this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                case 17:  // stop
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, Audio238604.this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                case 18:  // seek to start
                    if (audioService != null && playlist != null)
                    {
                        boolean refresh = false;
                        // For the current track of the active list the service seeks to 0 and the
                        // cache stores 0 for its uri; for any other track only the cache value is
                        // reset. The rows repaint when either happens.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.putInt(playlist.getUri(index), 0);
                            }
                            refresh = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.putInt(playlist.getUri(index), 0);
                            refresh = true;
                        }
                        if (refresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19:  // delete cached file
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Same direct-or-intent pattern as the download entries.
                            if (cacheService != null)
                            {
                                cacheService.deleteFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }  // onContextItemSelected(MenuItem item) method

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio238604_activity_title);

        // The controls live in a ViewStub; every button lookup comes after its inflation, since
        // the views do not exist before it.
        ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);
        if (playerControls != null)
        {
            playerControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated layout keeps its own root id instead of taking the
            // stub's.
            playerControls.setInflatedId(View.NO_ID);

            // Hide the stub if nothing was inflated.
            if (playerControls.inflate() == null)
            {
                playerControls.setVisibility(View.GONE);
            }
        }

        // Get handles for buttons and add OnClickListener here
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Each control is wired to onClick, which switches on the view id.
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that item changes do not change the RecyclerView's
        // own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // defaultColor is -1 on every new instance, so this runs once per creation.
        if (defaultColor == -1)
        {
            defaultColor = ThemeColors.getDefault(this);
        }

        // If recreating after rotation, get the below data from saved state
        boolean activityCreated = savedInstanceState == null ? false : true;

        // The keys read here must match those written in onSaveInstanceState, including
        // "LastBad7Html" and "StartProgressWhenActionReady".
        if (activityCreated)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once; the controls were inflated above, so the view
            // exists.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A pending start never carries over a recreation.
        startPlaybackPending = false;

        // While the manager is already loading, no new load starts; its broadcast, heard once
        // onStart registers the receiver, supplies the playlist.
        if (!Audio238604_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio238604_track_types, R.array.Audio238604_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // One day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
                long maxAgeMilliSeconds = (1000 * 60 * 60 * 24);
                if (showingTrackInfo || gettingTrackInfo != null)
                {
                    // With a maximum age of 0 the load is asked to update even a fresh saved list
                    // while track info is showing or being fetched.
                    maxAgeMilliSeconds = 0;
                }
                startPlaylistLoad(maxAgeMilliSeconds);
            }
            else  // Create Playlist object even if it won't be set to the service
            {
                // Lists with nothing to expand are built synchronously from the four resource
                // arrays, with the saved modes, and shown right away.
                String playlistPath = "Audio238604/playlist_719654_605300_238604";

                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = playlistPath;

                playlistExpander = playlistExpander.withResources(this,
                        R.array.Audio238604_track_files, R.array.Audio238604_track_titles,
                        R.array.Audio238604_track_descriptions, R.array.Audio238604_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On a fresh start the expandable flag is recomputed; after recreation the saved value
            // restored above is kept.
            if (!activityCreated)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio238604_track_types, R.array.Audio238604_track_files);
            }
            // An expand that is already running gets its refresh animation back.
            if (Audio238604_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Allows hardware volume controls to operate on the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is kept in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Apply foreground color before showing anything else
        applyThemeColor(-1);

    }  // onCreate method

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:  // track info
                LayoutInflater factory = LayoutInflater.from(this);
                final View textEntryView = factory.inflate(R.layout.audio_track_info, null);
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = textEntryView;
                dialog = new android.support.v7.app.c.a(this)
                        .a()
                        .a(textEntryView)
                        .a(new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Closing by button or cancel clears showingTrackInfo, so a
                                // recreated activity does not treat the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
                break;
            case 3:  // getting track info
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // The cancel acts only while a fetch task exists: the task is cancelled,
                        // the fetch state cleared and the dialog removed so a later showDialog(3)
                        // builds a new one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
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
    }  // onCreateDialog(id) method

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // The share item is pinned to the action bar with its own icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // The refresh item is kept only when a refresh action is needed; an animation
            // requested earlier starts now that the item exists.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // With refreshItem null, later animation requests wait in startProgressWhenReady.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }  // onCreateOptionsMenu(Menu menu) method

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancels any running fetch, stops the blink timer and drops the service reference;
        // unbinding already happened in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        audioService = null;
    }  // onDestroy method

    /**
     * Handle selections from the options menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        Intent intent = null;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                String subject = "";
                // With a loaded track the service's now-playing text is used unless it is empty or
                // no_track, and a remote item gets its uri appended after a space. Otherwise the
                // activity's current item is described through getNowPlayingText.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        subject = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (subject.length() > 0)
                        {
                            subject += " ";
                        }
                        subject += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    subject = getNowPlayingText(playlist.getCurrentItem());
                }
                if (subject.length() == 0)
                {
                    // An empty subject falls back to the name of defaultColor in the listening_to
                    // template.
                    subject = getString(R.string.listening_to, ThemeColors.getName(this, defaultColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                            null, Audio238604.this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expand replaces the list;
                // refreshPlaylistAdapter restores it when the new list arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                // handled stays false for the shuffle items, so they are also passed on to super.
                setShuffleMode(item.getItemId() == R.id.shuffle_mode_on
                        ? ShuffleMode.SHUFFLE
                        : ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item falls through to super.
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Always shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }  // onOptionsItemSelected(MenuItem) method

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving on each pause keeps the scroll position for the next refreshPlaylistAdapter.
        savePlaylistState();
        retainingInstance = false;
    }  // onPause method

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)  // track info
        {
            // Each of the five sections follows one rule: a non-empty text shows its heading,
            // divider line and text; a null or empty one hides all three. The title alone never
            // hides and shows track_has_no_title instead.
            if (showingTrackInfo && trackInfoView != null)
            {
                View container;
                TextView textView;
                int visibility;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                container = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    visibility = View.VISIBLE;
                    if (container != null)
                    {
                        container.setVisibility(visibility);
                    }
                    if (line != null)
                    {
                        line.setVisibility(visibility);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(visibility);
                    }
                }
                else
                {
                    visibility = View.GONE;
                    if (container != null)
                    {
                        container.setVisibility(visibility);
                    }
                    if (line != null)
                    {
                        line.setVisibility(visibility);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(visibility);
                    }
                }

                container = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    visibility = View.VISIBLE;
                    if (container != null)
                    {
                        container.setVisibility(visibility);
                    }
                    if (line != null)
                    {
                        line.setVisibility(visibility);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(visibility);
                    }
                }
                else
                {
                    visibility = View.GONE;
                    if (container != null)
                    {
                        container.setVisibility(visibility);
                    }
                    if (line != null)
                    {
                        line.setVisibility(visibility);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(visibility);
                    }
                }

                container = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    visibility = View.VISIBLE;
                    if (container != null)
                    {
                        container.setVisibility(visibility);
                    }
                    if (line != null)
                    {
                        line.setVisibility(visibility);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(visibility);
                    }
                }
                else
                {
                    visibility = View.GONE;
                    if (container != null)
                    {
                        container.setVisibility(visibility);
                    }
                    if (line != null)
                    {
                        line.setVisibility(visibility);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(visibility);
                    }
                }

                container = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    visibility = View.VISIBLE;
                    if (container != null)
                    {
                        container.setVisibility(visibility);
                    }
                    if (line != null)
                    {
                        line.setVisibility(visibility);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(visibility);
                    }
                }
                else
                {
                    visibility = View.GONE;
                    if (container != null)
                    {
                        container.setVisibility(visibility);
                    }
                    if (line != null)
                    {
                        line.setVisibility(visibility);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(visibility);
                    }
                }

                container = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    visibility = View.VISIBLE;
                    if (container != null)
                    {
                        container.setVisibility(visibility);
                    }
                    if (line != null)
                    {
                        line.setVisibility(visibility);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(visibility);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Scrolling is posted so it runs after the new text is laid out; a
                            // ScrollView clamps scrollTo to its content, so scrolling earlier
                            // could stop short.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    visibility = View.GONE;
                    if (container != null)
                    {
                        container.setVisibility(visibility);
                    }
                    if (line != null)
                    {
                        line.setVisibility(visibility);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(visibility);
                    }
                }
            }
        }
        else if (id == 3)  // getting track info
        {
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null)
            {
                // Live streams are asked for stream metadata unless this same source failed
                // before; then title-only info shows at once.
                if (audioItem.type.isLiveStream())
                {
                    if (differsFromLastBad(audioItem.uri))
                    {
                        gettingTrackInfo = audioItem;
                        MetadataFetchTask.ResultListener callback = new MetadataLoadListener(this, audioItem);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    }
                    else
                    {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                }
                else  // not a live stream
                {
                    gettingTrackInfo = audioItem;
                    // Other tracks get their info from an asset or file reader, both reporting to
                    // one listener made for this item.
                    TrackInfoListener callback = new Audio238604_TrackInfoReceiver(this, audioItem);
                    // Asset paths are relative to the playlist folder when one is set. Folder
                    // "tracks" with source "a.mp3" opens "tracks/a.mp3". A null playlist means no
                    // folder.
                    if (audioItem.isAsset())
                    {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String filename = audioItem.uri;
                            String trackFolder = playlist != null ? playlist.folder : null;
                            if (trackFolder != null && !"".equals(trackFolder))
                            {
                                filename = trackFolder + "/" + filename;
                            }
                            // openFd works only for assets stored uncompressed and throws an
                            // IOException otherwise, which is handled below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        }
                        catch (IOException e)
                        {
                            // On failure the fetch state is cleared and the dialog switch is
                            // posted, so title-only info replaces the progress dialog.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                    }
                    else  // audio item isn't in assets
                    {
                        FileInfoTask localTask = new FileInfoTask(callback);
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else if (handler != null)  // no audioItem
            {
                // With no item the progress dialog is simply removed.
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }  // onPrepareDialog(id, dialog) method

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                // Check the appropriate Shuffle submenu item
                menuItem = subMenu.findItem(getShuffleMode() ==
                        ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                // Check the appropriate Repeat submenu item
                RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }

                menuItem = subMenu.findItem(menuId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }  // onPrepareOptionsMenu method

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            case 2:
            case 3:
                // An interrupted request returns empty arrays, which counts as refused; a refusal
                // sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    switch (requestCode)
                    {
                        case 1:
                            setAsTone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                            break;
                        case 2:
                            setAsTone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        case 3:
                            setAsTone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every request code, including codes passed to super.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }  // onRequestPermissionsResult method

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists reload: an EXPANDED status starts a new expand, SAVED reloads with
        // the one-day age, and other statuses do nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio238604_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                long maxAgeMilliSeconds = (1000 * 60 * 60 * 24);
                startPlaylistLoad(maxAgeMilliSeconds);
            }
        }
    }  // onRestart method

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }  // onRestoreInstanceState method

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }  // onRetainCustomNonConfigurationInstance method

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // GettingTrackInfo is written only when set; otherwise onCreate's getParcelable returns
        // null.
        if (gettingTrackInfo != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows; otherwise it
        // is not written and onCreate reads the default 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }  // onSaveInstanceState method

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read before the cache decision below.
        playerType = PodcastPreferences.getPlayerType(this);

        // The service is bound with BIND_AUTO_CREATE, a START action and player type 0;
        // onServiceConnected does the rest, and serviceBindRequested keeps this from binding
        // twice.
        if (!serviceConnected && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters and nulls
        // it, so every onStart registers each receiver once.
        if (audioReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio238604.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238604.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238604.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The podcast player keeps remote tracks in the download cache.
        if (playerType == PlayerType.PODCAST)
        {
            // The cache service and its receiver are used only for the podcast player type.
            if (!cacheBound)
            {
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
            if (cacheReceiver == null)
            {
                IntentFilter filter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
                filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
                filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
                filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                cacheReceiver = new AudioCacheServiceReceiver();
                registerReceiver(cacheReceiver, filter);
            }
        }

        // With no service yet this disables the bar; onServiceConnected calls it again once the
        // connection arrives.
        updateSeekBar();

    }  // onStart method

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved unless the manager is already saving.
        if (playlistExpandable && !Audio238604_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens only for a live connection; both flags are reset so the next onStart
        // binds again, while audioService keeps its reference.
        if (serviceConnected)
        {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so the next lookups find the current views and updateSeekBar sets the title
        // again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }  // onStop method

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // -1 means no swatch, and the controls' background is left as is. Colors are still
        // reapplied from foregroundColor, where -1 falls back to the toolbar theme.
        if (backgroundColor != -1)
        {
            // Kept as the current background color of the controls.
            swatchColor = backgroundColor;
            // After inflation the ViewStub has left the hierarchy, so this finds a view only if
            // the inflated layout's root carries the music_controls id, and the cast needs that
            // root to be a LinearLayout.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColor(foregroundColor);
    }  // onToolbarSwatchReady method

    @Override
    protected void onUserLeaveHint()
    {
    }  // onUserLeaveHint

    /**
     * Sets the activity's layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }  // setContentView()

    @Override
    public final void onItemClick(int itemIndex)
    {
        // A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (itemIndex >= 0)
        {
            playTrack(itemIndex);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }  // onItemClick(int) method

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex)
    {
        // Each entry uses its group id for the action and the track index as its item id, which
        // onContextItemSelected reads back; an invalid index leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(itemIndex))
        {
            AudioItem audioItem = playlist.getItem(itemIndex);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemIndex, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone, matching setAsTone's
            // refusal of ringtones elsewhere.
            if (showRingtoneMenu && isPhoneDevice())
            {
                menu.add(1, itemIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu)
            {
                menu.add(2, itemIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu)
            {
                menu.add(3, itemIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu)
            {
                menu.add(4, itemIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }  // onCreateTrackMenu method

    /**
     * Returns the title to be used within analytics calls for this activity.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio238604_activity_title);
    }  // getActivityTitleForAnalytics method

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }  // getParentClassNamesArray method

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }  // isDetailActivity method

    /**
     * Returns a boolean value indicating whether the parent activities are
     * reachable by this activity.
     */
    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case 50:
            {
                // Request code 50 comes back from the write-settings screen started in
                // requestSettingsPermission. If access is now granted, a pending request moves on
                // to the storage permission; if not, it is dropped. Every code still reaches
                // super.
                if (canWriteSettings())
                {
                    if (pendingRequestType != -1 && pendingItemIndex != -1)
                    {
                        requestStoragePermission(pendingRequestType, pendingItemIndex);
                    }
                }
                else
                {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }  // onActivityResult method

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }  // onBackPressed method


    // Empties the texts that the track info dialog shows.
    void clearTrackInfo()
    {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    // A new track info starts at the top of the dialog.
    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    void showTrackInfoDialog()
    {
        if (trackInfoView != null)
        {
            // Unlike onPrepareDialog this scrolls at once, without waiting for layout.
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
        }
    }
}  // Audio Class
