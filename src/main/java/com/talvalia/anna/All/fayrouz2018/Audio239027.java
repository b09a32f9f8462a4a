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
 * The main Activity for the Audio template. Shows the track list and playback controls,
 * manages the AudioService and the Playlist.
 */
public class Audio239027 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Shared helper that isParentReachable asks whether the parent screen can be reached with the
     * "material" setting.
     */
    private static AndromoActivity.NavigationHelper themeHelper = new AndromoActivity.NavigationHelper();

    /**
     * Starts as -1, which means no color has been chosen; onCreate replaces -1 with
     * ThemeColors.getDefault, and both share actions pass the value to ThemeColors.getName for
     * their fallback message.
     */
    int accentColor = -1;

    private AudioService audioService;						// the service that handles audio playback
    private AudioServiceReceiver audioReceiver;				// receives Intents from the AudioService

    private PlaylistManagerReceiver playlistReceiver;		// receives Intents from the PlaylistManager

    private SetRingtoneReceiver ringtoneReceiver;			// receives Intents from the SetRingtoneService

    /**
     * Request code of a ringtone, notification or alarm action, kept while the user visits the
     * write-settings screen and the storage permission dialog; the codes are the context menu
     * group ids 1, 2 and 3, and -1 in either pending field means nothing is pending.
     */
    private int pendingRequestCode = -1;					// set when we need to ask for permissions
    /**
     * Holds the playlist position of the chosen row, not a sound type; setAsSound receives it as
     * its position argument once permission is granted.
     */
    private int pendingRequestType = -1;

    /**
     * Set just before bindService in onStart and playTrackAt, so onStart does not start a second
     * bind while a connection is still on its way; onStop clears it together with serviceBound
     * when it unbinds.
     */
    private boolean serviceBinding = false;					// true if service binding is in progress
    private boolean serviceBound = false;					// true if we are bound to the service
    /**
     * Connection to the audio service; on connect it takes the service out of the binder,
     * reconciles the service's list with the activity's, and refreshes the seek bar and
     * indicators.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // The binder only carries a reference; get() yields the running AudioService, through
            // which every later playback call in the activity goes.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Refreshes the seek bar, times and buttons now that isPlayingCurrentPlaylist can
            // consult the service.
            updateSeekBar();
            // we might have rotated while paused, so start blinking the current time if paused
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // the next part is necessary if the service was started while the activity was closed
            if (playlist != null && audioService != null) {
                // Three cases follow. If the service has no tracks, it takes the activity's list
                // without auto-play. If it already holds an equal list, the activity adopts the
                // service's object so both share one current index and playback state. If it plays
                // some other list, that list is left alone.
                Playlist currentPlaylist = audioService.getPlaylist();
                // transfer the service's playlist only if it's not empty
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(currentPlaylist)) {
                    // if they are the same, service is now playing this list
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // The adapter must be pointed at the adopted object too, or the rows would
                    // keep showing the old object's current index.
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(currentPlaylist);
                }
                // A track requested before the bind completed is started now from the first
                // position; clearing the flag keeps refreshList from starting it a second time.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Shuffle and repeat icons are redrawn from the stored modes once the service can be
            // asked as well.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy, so
            // calls made meanwhile still go to that object.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;					// the service that handles audio caching
    private boolean cacheServiceBound;						// true if we are bound to the service
    private Cache cacheBinding;								// cache binding
    /**
     * Connection to the cache service, which onStart binds only for the podcast player type.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // Reads the entries saved under this activity's cache file name;
            // AudioCacheServiceReceiver starts a CacheSyncTask when a LOADED broadcast arrives.
            cacheService.loadCache("Audio239027_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Vertical offset of the info dialog's ScrollView; onSaveInstanceState saves it, onCreate
     * restores it, onPrepareDialog applies it after the description is set, and showTrackInfo
     * resets it to 0 for each new track.
     */
    int trackInfoScrollY;							// scroll position of track description window

    // these fields hold track properties while the Track Info dialog is open
    String trackInfoTitle;						// the current track's title (read by the info dialog)
    String trackInfoAlbum;						// album
    String trackInfoArtist;						// artist
    String trackInfoYear;						// year
    String trackInfoShoutcast;					// shoutcast metadata
    String trackInfoDescription;					// track description
    boolean showingTrackInfo;						// true if track info window was requested
    private View trackInfoView;					// the dialog's view
    private boolean startProgressWhenReady;		// set when the refresh action will become ready
    private boolean needRefreshAction;			// whether we need the refresh action in the action bar
    private boolean playlistExpandable;			// set true if the playlist could be expanded
    private boolean refreshPending;				// set true if a track must be started once the service is bound
    private boolean blinkOn = false;				// toggles on and off to blink current time textview when paused
    private MenuItem refreshMenuItem;				// the refresh menu item, if there is one; for playlist expansion

    private Playlist playlist;						// the activity's playlist

    private PlayerType streamType = PlayerType.STREAM;	// can be STREAM or PODCAST

    private boolean ringtoneEnabled = true;			// true if a ringtone item exists in the context menu
    private boolean notificationEnabled = true;	// true if a notification item exists in the context menu
    private boolean alarmEnabled = true;			// true if an alarm item exists in the context menu
    private boolean shareEnabled = true;			// true if a share item exists in the context menu
    private boolean shareMenuShown = true;			// true if the activity should show the share action

    protected RecyclerView trackList;				// the view that shows the list of tracks in the current playlist
    protected LinearLayoutManager layoutManager;	// the object that decides how RecyclerView is to be drawn
    private SeekBar seekBar;						// the seek bar at the bottom of the screen
    private TextView currentTimeView;				// current track's play time during playback
    private TextView totalTimeView;					// current track's total length
    private TextView titleView;					// the current track's title (display textview)

    private ImageButton playButton;				// the play button
    private ImageButton pauseButton;				// the pause button

    private Toast toast = null;					// reused for confirmation messages
    private String statusText;						// the text shown as the track title

    /**
     * Compared by isNewErrorHtml with a stream uri before metadata is fetched; it is restored from
     * and saved to the instance state under the key "LastBad7Html".
     */
    volatile String lastErrorHtml;					// the last error HTML

    /**
     * Whichever metadata, asset or file info task onPrepareDialog started for dialog 3; cancelling
     * that dialog or destroying the activity cancels it, and showTrackInfo clears the field when a
     * result comes in.
     */
    Loadable trackInfoTask;				// async task to download track metadata
    /**
     * Saved as a parcelable while set, so a fetch still running at a restart is known to onCreate;
     * onPrepareDialog for dialog 3 reads it to choose which task to run.
     */
    AudioItem pendingTrackItem;					// holds item while async task is running

    /**
     * Display rotation recorded in onCreate; it stays -1 when no display is available.
     */
    private int lastRotation = -1;					// the screen rotation
    private int toolbarColor;						// the color of the toolbar
    /**
     * -1 has all 32 bits set, so the mask gives 0xdfffffff, which as an Android ARGB color is
     * white with alpha 0xdf; applyThemeColors later replaces both colors.
     */
    private int primaryColor = -1 & 0xdfffffff;	// the primary text color
    private int secondaryColor = -1 & 0xdfffffff;	// the secondary text color

    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared again in onPause.
     */
    private boolean stateRetained;					// set true if a non-configuration instance was retained

    /**
     * Its runnable flips currentTimeView between visible and invisible on each run, so the current
     * time blinks while paused. blinkOn starts false, so the first run hides the view and the
     * second shows it again; stopBlinking stops the timer and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
     * Created with the activity on the main thread, so runnables that task callbacks post to it
     * run there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Created for each LOADED broadcast from the cache service; onStop cancels the running one and
     * drops it.
     */
    private CacheSyncTask cacheSyncTask;			// cache sync task
    private AudioCacheServiceReceiver cacheReceiver;	// cache service broadcasts, podcast player only

    /**
     * Runs on a timer, updating the seekbar.
     */
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position on each run; a position of -1 shows "0:00". The runnable
        // re-posts itself with a 1000 ms delay only while the service reports playing, so the loop
        // ends by itself on pause or stop, and updateSeekBar starts it again.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curPosition = audioService.getPosition();
                    if (curPosition != -1) {
                        seekBar.setProgress(curPosition);
                        setCurrentTime(TimeFormatter.format(curPosition));
                    } else {
                        seekBar.setProgress(curPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles the control bar buttons by view id. Play, pause and stop reach the service as
     * intents sent through startService. Previous and next go to the service only when it plays
     * this activity's list; otherwise they just move the activity list's current index and redraw
     * the rows. Every service branch does nothing before the service is bound.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // before we call play, we need to notify the service of the current playlist
                    audioService.setPlaylist(playlist);
                    // startIndex is set to 0 whenever a list is handed over; the track to play
                    // comes from the TRACK_INDEX extra instead.
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the index falls back to 0; the value is a position in the
                    // list just given to the service, and player type 0 matches the bind intent in
                    // onStart.
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // isPlayingCurrentPlaylist is true only when the service is bound and holds this
                // same list, which also guarantees audioService is non-null for the intent below.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        // Moving the cursor without the service lets the user choose a start track
                        // before pressing play; notifyDataSetChanged redraws the rows so the new
                        // current index shows.
                        playlist.previous();
                        RecyclerView.Adapter listAdapter = trackList.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter listAdapter = trackList.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two modes and confirms with a toast; setPlaylistMode stores
                // the choice in the shared preferences.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode curRepeat = getRepeatMode();

                // Each press moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back
                // to OFF; for example ONE_TRACK becomes ALL_TRACKS with the "repeating all songs"
                // toast.
                switch (curRepeat) {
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
     * Populate the context menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position and its group id the action: 1 ringtone, 2
        // notification sound, 3 alarm sound, 4 share, 6 track info. onContextItemSelected reads
        // both back, and nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Track info is offered only when the row has an item; otherwise the header falls
                // back to the generic menu title.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio as reported by hasTelephony, while
            // notification, alarm and share depend only on their flags.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * This is called when the selected item changes.
     */
    @Override
    public final void onItemClick(int newIndex) {
        // Negative indexes are ignored; any other index goes to playTrackAt, which also hands the
        // list to the service.
        if (newIndex >= 0) {
            playTrackAt(newIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio239027_activity_title);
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
        // The parent screen is reachable when the shared helper accepts this activity with the
        // "material" setting.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns from the write settings screen; continue the pending request if allowed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettingsPermission passes to
        // startActivityForResult. If write-settings access is now granted, the saved action
        // continues with the storage permission step; if not, the pending request is dropped. The
        // result code is not used, because canWriteSettings asks the system directly.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    checkStoragePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when a context menu item is selected.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the list position and the group id the action, as set in
        // onCreateContextMenu; groups 11 to 19 cover cache and playback actions with the same
        // encoding. A position of -1 or an unknown group goes to the base class, and the method
        // returns its answer.
        boolean handled = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
            case 1:
                // ringtone
                if (ringtoneEnabled) {
                    // Setting a system sound needs write-settings access on Android 6 and later;
                    // without it the user is sent to the settings screen first, and
                    // onActivityResult resumes the same request code and position.
                    if (canWriteSettings()) {
                        checkStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // share
                if (shareEnabled) {
                    // sendIntent stays null when there is no playlist or no item at the position,
                    // so then the error toast is the only result and no chooser opens.
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String msg = describeItem(shareItem);
                            // if no track title, use default message
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, ThemeColors.getName(this, accentColor));
                            }
                            // share via text messaging or other messaging apps installed
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 6:
                // track info
                if (playlist != null) {
                    AudioItem pendingItem = playlist.getItem(position);
                    if (pendingItem != null) {
                        pendingItem.type.isLiveStream();
                        // get the item pending track info and show the progress dialog
                        pendingTrackItem = pendingItem;
                        // Showing dialog 3 makes onPrepareDialog start the fetch task for
                        // pendingTrackItem; the result later reaches showTrackInfo, which swaps
                        // the progress dialog for the info dialog.
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // download and play a cache item
                if (playlist != null) {
                    AudioItem pendingItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams are sent to the cache.
                    if (pendingItem != null && pendingItem.isDownloadable() && !pendingItem.type.isLiveStream()) {
                        // With a bound cache service the request goes straight to it; the last
                        // argument is true here, like the AUTOPLAY extra of the intent path below,
                        // and false for the plain download in group 12.
                        if (cacheService != null) {
                            cacheService.download(pendingItem.uri, false, true);
                        } else {
                            // the download can be requested before the service is bound, using startService()
                            Intent requestDownloadIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            requestDownloadIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", pendingItem.uri);
                            requestDownloadIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                            startService(requestDownloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // download a cache item
                if (playlist != null) {
                    AudioItem pendingItem = playlist.getItem(position);
                    if (pendingItem != null && pendingItem.isDownloadable() && !pendingItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            // Same path as group 11 but with autoplay off, so the file is only
                            // downloaded.
                            cacheService.download(pendingItem.uri, false, false);
                        } else {
                            // the download can be requested before the service is bound, using startService()
                            Intent requestDownloadIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            requestDownloadIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", pendingItem.uri);
                            requestDownloadIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                            startService(requestDownloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // cancel the item's download
                if (playlist != null && cacheService != null) {
                    AudioItem pendingItem = playlist.getItem(position);
                    if (pendingItem != null) {
                        cacheService.cancelDownload(pendingItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both start the row's track through playTrackAt.
            case 14:
                // play the selected track
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                // play the selected track
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // pause now
                if (audioService != null && playlist != null) {
                    // only do it if this item is in the current playlist
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // Pausing happens only when the service holds this list and the chosen row
                        // is its current track, since the pause action applies to whatever the
                        // service is playing.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                // stop now
                if (audioService != null && playlist != null) {
                    // only do it if this item is in the current playlist
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                // seek to start
                if (audioService != null && playlist != null) {
                    // When the row is the service's current track, the service seeks to 0 and the
                    // stored cache position for the uri is set to 0 as well; otherwise only the
                    // cache value is reset, which needs the cache service. listChanged records
                    // whether anything changed, so the rows are redrawn only then.
                    boolean listChanged;
                    // only seek the service if this item is in the current playlist
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        // we also need to update the cache in case the item was cached
                        if (cacheService != null) {
                            cacheService.putInt(playlist.getUri(position), 0);
                        }
                        listChanged = true;
                    } else if (cacheService != null) {
                        cacheService.putInt(playlist.getUri(position), 0);
                        listChanged = true;
                    } else {
                        listChanged = false;
                    }

                    if (listChanged) {
                        RecyclerView.Adapter listAdapter = trackList.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // delete cache item
                if (playlist != null) {
                    AudioItem pendingItem = playlist.getItem(position);
                    if (pendingItem != null) {
                        if (cacheService != null) {
                            // Deleting goes to the bound cache service, or through startService
                            // with the uri as an extra when there is no binding yet.
                            cacheService.deleteFile(pendingItem.uri);
                        } else {
                            // the delete can be requested before the service is bound, using startService()
                            Intent requestDeleteIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            requestDeleteIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", pendingItem.uri);
                            startService(requestDeleteIntent);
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
     * Called when the activity is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls, restores dialog and refresh state from the saved bundle, then
        // obtains a playlist in one of three ways. A list that is not expandable is built from the
        // resource arrays directly; an expandable one is loaded through the playlist manager,
        // which falls back to expanding on PLAYLIST_NOT_LOADED. If a load or expansion is already
        // running, the activity waits for its broadcast. Binding the audio service happens later,
        // in onStart.
        super.onCreate(savedInstanceState);

        // set the activity's title
        setToolbarTitle(R.string.Audio239027_activity_title);

        // inflate the music_controls view
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // setInflatedId(NO_ID) leaves the inflated root with the id from its own layout
            // instead of assigning a new one.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedControls = controlsStub.inflate();
            if (inflatedControls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // set up button listeners
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // set up indicators
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // set up the track list
        trackList = (RecyclerView)findViewById(R.id.recycler);
        // changes in content do not change the layout size of the RecyclerView
        trackList.setHasFixedSize(true);
        // set the layout manager (a list, not a grid)
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // see if there is a custom theme color to use
        if (accentColor == -1) {
            // -1 is the value meaning no color, so it is replaced only on the first creation of
            // this instance.
            accentColor = ThemeColors.getDefault(this);
        }

		// set true when the restored state shows or is fetching track info
		boolean showingInfo = false;

		if (savedInstanceState != null) {
			// showingTrackInfo and the info texts come back so that onPrepareDialog can refill the
			// restored track info dialog after a restart.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			// get the last error HTML
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");

			// did the activity get destroyed while it was loading track info?
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// True when the dialog was up or a fetch was still pending; either case makes the load
			// below ignore the file's age.
			showingInfo = (pendingTrackItem != null) || showingTrackInfo;

			// track info properties
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			// Defaults to 0, the top of the dialog, when no offset was saved.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// current status message to display (usually the name of the playing track)
			statusText = savedInstanceState.getString("StatusText");
			// Putting the saved text back at once keeps the title bar from going blank until the
			// service reports again.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// does the refresh action need to start a progress animation after it's ready?
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			// does the activity need a refresh action?
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			// can the playlist be expanded?
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Cleared on every creation, so a start request is never carried over from an earlier
		// instance.
		refreshPending = false;

		// if the playlist is not being loaded or expanded, load it now
		if (!Audio239027_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandability is judged from the track type and file arrays; the expandable case
			// goes through the playlist manager service and needs the refresh action in the
			// options menu.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio239027_track_types, R.array.Audio239027_track_files);
			// The maximum age 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed instead
			// when track info was showing or being fetched.
			if (playlistExpandable) {
				// this means the options menu must have the refresh action
				needRefreshAction = true;

				// load the playlist if it is at most one day old; always reload if track info was showing
				loadPlaylist((showingTrackInfo || showingInfo) ? 0L : 86400000L);
			} else {
				// use the xml data to expand the playlist in this activity
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same id is set by expandPlaylist on its expander, so lists from both paths
				// carry this activity's id.
				expander.id = "Audio239027/playlist_719654_605300_239027";
				expander = expander.withResources(this, R.array.Audio239027_track_files, R.array.Audio239027_track_titles, R.array.Audio239027_track_descriptions, R.array.Audio239027_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// Shuffle and repeat come from the saved preferences, so the new list starts in
				// the user's last modes.
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				// refreshList creates the adapter for the new list and restores the saved scroll
				// position.
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start while the manager is busy, the flags are computed here; after a
				// restart they were already restored from the bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio239027_track_types, R.array.Audio239027_track_files);
			}
			// An expansion in progress shows the refresh spinner; startRefreshAnimation defers it
			// until the menu item exists.
			if (Audio239027_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load the banner
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// save the current screen orientation
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// set default colors until we know the toolbar's state
		applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs: 3 is an indeterminate progress dialog shown while track info
     * is fetched, and 2 holds the inflated track info layout. Their contents are filled each time
     * in onPrepareDialog, and other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case 3:
            // progress dialog while track info is fetched
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // if the dialog is cancelled, cancel the task and clear the pending fields
                    if (trackInfoTask != null) {
                        // The task is cancelled and the item forgotten; removeDialog discards the
                        // dialog instance, so the next showDialog(3) builds it again and prepares
                        // a new task.
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        // Removal happens only when a task existed; cancelling with no task leaves
                        // the dialog instance managed.
                        removeDialog(3);
                    }
                }
            });
            break;

        // trackInfoView is kept in a field so that onPrepareDialog, fixDialogSize and
        // onSaveInstanceState can reach the text views and the scroll view inside it.
        case 2:
            // track info dialog
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.c.a(this)
                .a()
                .a(trackInfoView)
                .a(new DialogInterface.OnClickListener() {
                    // Closing the dialog by its button or by cancelling clears showingTrackInfo,
                    // so onPrepareDialog stops filling it and a restart does not bring it back.
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .a(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).b();
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Populates the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Removes the share and refresh items when they are not wanted. The refresh item is kept
        // in refreshMenuItem so the spinner can be started and stopped later, and a spinner
        // requested before the menu existed is started now. The base call receives the inflater
        // with false as its last argument.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // show or hide and set up the share menu item
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // needRefreshAction is true only for an expandable list, set in onCreate or restored from
        // the bundle.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running info task and drops its item, stops the blink timer and forgets the
     * service, so later callbacks find audioService null and skip their service work.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
    }

    /**
     * Called when a menu option is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result is handled || super.onOptionsItemSelected, so entries marked unhandled, such
        // as the shuffle entries, also reach the base class after their local action.
        boolean handled = true;
        Intent shareIntent;
        String msg;

        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;

        case R.id.share:
            msg = "";
            // The message prefers the service's now-playing text, skipping it when empty or equal
            // to the no-track string. For example "Song" on a remote item with uri u gives the
            // listening_to text for "Song", a space, then u. Without a service track it describes
            // the activity's current row.
            if (audioService != null && audioService.hasTrack()) {
                String currentTitle = audioService.getNowPlayingText();

                // see if there is something playing
                if (currentTitle != null && currentTitle.length() > 0 &&
                    !currentTitle.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, currentTitle);
                }

                // put the live stream url at the end of the message
                AudioItem item2 = audioService.getCurrentItem();
                // Only remote items get their uri appended; local files are shared by title alone.
                if (item2 != null && item2.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                msg = describeItem(playlist.getCurrentItem());
            }
            // if we could not make a string, use a generic string
            if (msg.length() == 0) {
                msg = getString(R.string.listening_to, ThemeColors.getName(this, accentColor));
            }
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(shareIntent);
            break;

        // The list position is stored first, so refreshList can scroll back to it once the
        // expanded list arrives.
        case R.id.refresh:
            // save the current list position
            savePosition();
            // ask the playlist manager to expand the playlist again
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            // handled is false here so the base class also sees the selection after the mode is
            // set.
            handled = false;
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.repeat_mode_off:
            // The repeat entries act only when there is a playlist; otherwise they fall through to
            // the base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;

        case R.id.goto_current_track:
            // This entry only shows the no-current-track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        default:
            handled = false;
            break;

        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * On pause, save the current list position.
     */
    @Override
    protected void onPause() {
        // Saves the first fully visible row and the list's playback state, so refreshList can
        // restore the scroll after recreation.
        super.onPause();

        savePosition();
        stateRetained = false;
    }

    /**
     * Updates a dialog each time before it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing of a managed dialog. For dialog 2 it copies the track info
        // fields into the layout, hiding a heading, its separator and its text whenever the value
        // is null or empty; only the title gets a placeholder instead. For dialog 3 it starts the
        // task that later fills those fields through showTrackInfo.
        super.onPrepareDialog(id, dialog);

        View labelView;
        TextView textView;
        View separatorView;

        switch (id) {
        case 2:
            // make sure we have a view in which to show the text
            if (showingTrackInfo && trackInfoView != null) {
                // Filling needs both showingTrackInfo and the inflated view; a dialog shown
                // without the flag keeps its previous contents.
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String msg;
                    // An empty or null title shows the track_has_no_title string instead of a
                    // blank line.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        msg = getString(R.string.track_has_no_title);
                    } else {
                        msg = trackInfoTitle;
                    }
                    textView.setText(msg);
                }
                // set artist
                labelView = trackInfoView.findViewById(R.id.artist_heading);
                separatorView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // The same pattern repeats for album, year, stream metadata and description:
                // heading, separator and text are all VISIBLE with the value, or all GONE so no
                // empty heading remains.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // set album
                labelView = trackInfoView.findViewById(R.id.album_heading);
                separatorView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // set year
                labelView = trackInfoView.findViewById(R.id.year_heading);
                separatorView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // show shoutcast metadata
                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // show description
                labelView = trackInfoView.findViewById(R.id.description_heading);
                separatorView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the layout pass for the new
                            // description text; the offset comes from trackInfoScrollY.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case 3:
            // The item is captured in a final local so the posted error runnable can name it after
            // pendingTrackItem has been cleared.
            final AudioItem selectedItem = pendingTrackItem;
            if (selectedItem != null) {
                // For a live stream, metadata is fetched only when the uri differs from
                // lastErrorHtml; a uri equal to it opens the dialog at once with empty info,
                // showing just the item's title and description.
                if (selectedItem.type.isLiveStream()) {
                    if (isNewErrorHtml(selectedItem.uri)) {
                        pendingTrackItem = selectedItem;
                        // The listener is built with this activity and the item; the task runs on
                        // the stream uri and is kept in trackInfoTask so it can be cancelled.
                        MetadataFetchTask.ResultListener streamListener = new Audio239027$16(this, selectedItem);
                        MetadataFetchTask streamTask = new MetadataFetchTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{selectedItem.uri});
                    } else {
                        showTrackInfo(selectedItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = selectedItem;
                    TrackInfoListener fileListener = new Audio239027$17(this, selectedItem);
                    // Asset tracks are read through an AssetFileDescriptor, other tracks by
                    // FileInfoTask from their uri.
                    if (selectedItem.isAsset()) {
                        // the file is in assets
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fileListener);
                        trackInfoTask = assetTask;
                        try {
                            String assetFilename = selectedItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // The path joins the list folder and the file name; for example folder
                            // "music" and "a.mp3" give "music/a.mp3", while a null or empty folder
                            // leaves "a.mp3".
                            String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetFilename : assetFilename;
                            // openFd throws IOException when the path cannot be opened from the
                            // assets; the catch then clears the task and the item.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                // The dialog removal and the toast are posted, so they run after
                                // onPrepareDialog and the showDialog call that invoked it have
                                // returned.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // unable to open asset
                                        removeDialog(3);
                                        Toast.makeText(Audio239027.this, Audio239027.this.getString(R.string.unable_to_open_asset, selectedItem.uri),
                                                       Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // file not in assets
                        FileInfoTask fileTask = new FileInfoTask(fileListener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{selectedItem.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed and an error shown, again posted to run after this call.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // there is no selected item
                        removeDialog(3);
                        Toast.makeText(Audio239027.this, getString(R.string.error_could_not_get_selected_item),
                                       Toast.LENGTH_LONG).show();
                    }
                });
            }
            break;

        default:
            break;
        }
    }

    /**
     * In the options menu, show a check for the currently-selected shuffle and repeat mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry for the current shuffle and repeat modes each time the menu is
        // prepared, reading them through getPlaylistMode and getRepeatMode; an unknown repeat mode
        // checks the off entry.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu modeMenu = shuffleMenu.getSubMenu();
            if (modeMenu != null) {
                int menuItemId = ((getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                  R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem newItem = modeMenu.findItem(menuItemId);
                if (newItem != null)
                    newItem.setChecked(true);
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu modeMenu = repeatMenu.getSubMenu();
            if (modeMenu != null) {
                int menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode curRepeat = getRepeatMode();

                switch (curRepeat) {
                case OFF:
                    menuItemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    menuItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuItemId = R.id.repeat_mode_all;
                    break;
                default:
                    menuItemId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem newItem = modeMenu.findItem(menuItemId);
                if (newItem != null)
                    newItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the context menu groups for ringtone, notification and
        // alarm, and map to sound types 1, 2 and 4 for setAsSound; the row position comes from
        // pendingRequestType. An empty result array means the request was cancelled, and nothing
        // is set.
        switch (requestCode) {
        case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingRequestType, 1);
            }
            break;

        case 2:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingRequestType, 2);
            }
            break;

        case 3:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingRequestType, 4);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending fields are cleared after every result, granted or not, including codes
        // handled by the base class.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * When the list is expandable, the manager's status decides: EXPANDED runs expandPlaylist,
     * SAVED reloads the file with the one-day limit, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // if the playlist is expandable, see whether it was expanded or saved meanwhile
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio239027_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that a retained instance was requested; onPause clears the flag.
        stateRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending info item, the last error text, the dialog state with its scroll offset,
     * the info texts, the refresh flags and the title text, under the keys that onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // save the pending track info item, if there is one
        if (pendingTrackItem != null) {
            // Written only while a fetch is pending, so getParcelable returns null after an
            // ordinary restart.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // save the error html, if we got any
        savedInstanceState.putString("LastBad7Html", lastErrorHtml);

        // if the track info dialog was showing, also save its scroll position
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read live from the scroll view only while the dialog shows; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View ic = trackInfoView.findViewById(R.id.scrollview);
            if (ic != null) {
                trackInfoScrollY = ic.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // save track info fields
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // save the state of the refresh button progress
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        // save whether we currently have a refresh action
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        // save whether the playlist is expandable
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // save the current status message
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio service and registers the service, ringtone and
     * playlist receivers, and for the podcast type also binds the cache service and registers its
     * receiver. Each registration is guarded by a null field, so a repeated start does not
     * register twice; onStop unregisters them and sets the fields back to null.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start, so a changed player type takes effect when the screen comes back.
        streamType = PodcastPreferences.getPlayerType(this);

        // bind to the service
        if (serviceBound == false && serviceBinding == false) {
            // Marks the bind as pending until onServiceConnected sets serviceBound.
            serviceBinding = true;
            Intent service = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
            // Player type 0 matches the value the play button sends.
            service.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            bindService(service, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter specialFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
            specialFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            specialFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
            specialFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
            specialFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
            specialFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, specialFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
            ringFilter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            ringFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio239027.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239027.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239027.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // The podcast player keeps remote tracks in the download cache.
        if (streamType == PlayerType.PODCAST) {
            // The cache service and its receiver are used only by the podcast player, whose rows
            // show cache entry states.
            if (!cacheServiceBound) {
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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

        // If the service is not bound yet, this leaves the seek bar disabled until
        // onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    /**
     * Saves an expandable list, cancels the cache sync, unbinds both services and unregisters all
     * receivers that onStart set up, then drops the seek bar and title view and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // save the current playlist if it's expandable
        if (playlistExpandable && !Audio239027_PlaylistManager.isSavingOrExpanding(this)) {
            // The expandable list is saved on each stop unless the manager is saving or expanding
            // at that moment.
            savePlaylist();
        }

        // cancel any cache sync
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind the service
        if (serviceBound) {
            // Unbinding pairs with the bind in onStart; a service that was also started through
            // startService, as the play intents do, keeps running after the unbind.
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // unregister the receivers
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // these fields are only useful while bound to audioService
        titleView = null;
        // Both views are looked up again when next needed; because titleView is null, the next
        // updateSeekBar also refreshes the title from the service.
        seekBar = null;

        // Stops any spinner and clears startProgressWhenReady, which onSaveInstanceState would
        // otherwise keep.
        stopRefreshAnimation();
    }

    /**
     * Called with the toolbar colors once they are known.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarHighlightColor, int toolbarBodyColor) {
        // -1 as the highlight color means none; any other value paints the control bar. The body
        // color goes to applyThemeColors, which treats -1 as a request for the theme's text color.
        if (toolbarHighlightColor != -1) {
            toolbarColor = toolbarHighlightColor;
            LinearLayout bottom = (LinearLayout)findViewById(R.id.music_controls);
            if (bottom != null)
                bottom.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(toolbarBodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	/**
	 * Handles cache service broadcasts and exists only for the podcast player. LOADED starts a
	 * CacheSyncTask that checks entries against files and playback, ERROR shows the message, and
	 * any other broadcast with AUTOPLAY true plays the row whose uri it names. After every
	 * broadcast the adapter is given the cache service, so the rows redraw the entry states.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                cacheSyncTask = new CacheSyncTask();
                // The task reads the activity's fields from its worker thread through this
                // reference, so it must be set before execute.
                cacheSyncTask.activity = Audio239027.this;
                cacheSyncTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            } else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null) {
                // Downloaded to be played: it plays from the cache.
                playTrackAt(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }
            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                // Done for every action, so even a status change with no other handling updates
                // the rows.
                adapter.setCache(cacheService);
            }
        }
    }

    /**
     * Broadcast receiver for broadcasts from our audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to the audio service only while the service plays this activity's list;
         * broadcasts while it holds another list are dropped. STATE_CHANGED maps the playback
         * state to the title, buttons, blinking and seek bar, then redraws the rows;
         * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title
         * text.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {

                    String stateStr = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);

                    // valueOf maps the STATE extra by its constant name, for example "Paused" to
                    // PlaybackState.Paused.
                    switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Preparing:
                        // A new track is starting: the title comes from the service, the pause
                        // button shows, blinking stops and the time returns to 0:00.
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
                        // Stopping zeroes the seek bar and shows the play button.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already shows the no-track string, which
                        // stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateSeekBar sets the maximum from the new duration and starts the
                        // progress loop again.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // The time blinks while paused; the progress loop has already ended
                        // because isPlaying is false.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                    }

                    // update the list
                    RecyclerView.Adapter listAdapter = trackList.getAdapter();
                    // Rows are redrawn after every state change so the current track's row shows
                    // the new state.
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }

                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }

                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no-track string. Otherwise, while the
                    // service is stopped, the title is set to "" unless the shown text is the
                    // no-track string. For example, "Song" arriving after a stop, with "Song"
                    // still shown, blanks the title.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                    setTrackTitle(title);

                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                    String errorMsg = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }

        }
    }

	/**
	 * Runs in the background after the cache is loaded and brings cache entries in line with the
	 * files on disk and with what the service plays. It returns a Boolean telling whether any
	 * entry changed; onPostExecute redraws the rows only for true and only when the task was not
	 * cancelled. It reads the activity's playlist, cacheService and audioService from the worker
	 * thread.
	 */
	final class CacheSyncTask extends AsyncTask {
        Audio239027 activity;

        @Override
        protected final Object doInBackground(final Object[] nothing) {
            boolean playlistModified;

            if (activity.playlist != null && activity.cacheService != null) {
                // Whether files are checked and whether queued downloads resume both come from
                // CacheSettings.
                boolean validateFiles = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Entry states for playback are only set when the service holds this
                    // activity's list.
                    boolean playlistIsActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the list is not active, AudioItem.empty() stands in for the current
                    // item; the checks below use thisItemIsPlaying only together with
                    // playlistIsActive.
                    AudioItem currentItem = (playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int listCount = activity.playlist.size();
                    playlistModified = false;
                    // isCancelled is checked on each step, so onStop's cancel ends the loop
                    // between items.
                    for (int ii = 0; ii < listCount && !isCancelled(); ii++) {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null) {
                            String uri = item.uri;
                            boolean thisItemIsPlaying = item.isSameAs(currentItem);

                            if (activity.cacheService.contains(uri)) {
                                // reset a downloaded item unless its file is confirmed
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded flag survives only when validation is on and the
                                // file exists. With validation off the condition is true for every
                                // downloaded entry, so each one is reset. For example, with
                                // validation on, a missing file resets the flag and an existing
                                // file keeps it.
                                if (cacheItem.downloaded && !(validateFiles && activity.hasCachedFile(uri))) {
                                    activity.cacheService.putBoolean(uri, false);
                                    playlistModified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED entry is downloaded again, but
                                // only for downloadable items that are not live streams; this does
                                // not count as a change.
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    // restart a queued download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsActive || !thisItemIsPlaying)) {
                                    // An entry marked PLAYING or STREAMING that is not the
                                    // service's current track in this list goes back to STOPPED.
                                    activity.cacheService.putEntry(uri, CacheItem.CacheState.STOPPED);
                                    playlistModified = true;
                                }
                            }

                            // The current track's entry is then set from the live service state:
                            // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                            // service changes nothing here.
                            if (playlistIsActive && thisItemIsPlaying) {
                                // set the state of the item the service is playing
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.putEntry(uri, CacheItem.CacheState.STREAMING);
                                        playlistModified = true;
                                    } else {
                                        activity.cacheService.putEntry(uri, CacheItem.CacheState.PLAYING);
                                        playlistModified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.putEntry(uri, CacheItem.CacheState.PAUSED);
                                    playlistModified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only downloaded flags are checked, with the same file
                    // rule as above.
                    int listCount = activity.playlist.size();
                    playlistModified = false;
                    for (int ii = 0; ii < listCount && !isCancelled(); ii++) {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).downloaded
                                    && !(validateFiles && activity.hasCachedFile(uri))) {
                                activity.cacheService.putBoolean(uri, false);
                                playlistModified = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                playlistModified = false;
            }

            // Boxed because the task is declared without type arguments.
            return new Boolean(playlistModified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean playlistModified = (Boolean)result;
            // A cancelled task or a missing list view skips the redraw.
            if (!isCancelled() && playlistModified && activity.trackList != null) {
                RecyclerView.Adapter listAdapter = activity.trackList.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's answers: a loaded or expanded list replaces the activity's
     * list, a missing file starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // continuePlaying is computed before playlist is replaced, so it compares the
            // service's list with the old activity list; it is true when the service has no list
            // or holds that one.
            if ("com.talvalia.anna.All.fayrouz2018.Audio239027.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // hand the loaded list to the service only if it has none or already plays this list
                boolean continuePlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // The modes come from the preferences and overwrite those stored in the loaded
                // list, so the user's latest choice applies.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio239027_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    // The manager's static list becomes the activity's list; syncWithService then
                    // copies the service's current track and playback state into it.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // sync the current track with the service's playlist
                    syncWithService(playlist);

                    // update the list
                    refreshList();

                    updateIndicators();

                    // savePlaylist hands the new list to the manager and asks it to write the file
                    // again with the current modes.
                    savePlaylist();

                    // The service gets the new list only if it had none or held the old one, so a
                    // list it plays from elsewhere is kept.
                    if (continuePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // re-start the blinking timer
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // The blink timer restarts when the service is paused on this list, since
                        // the load replaced the list but not the pause.
                        startBlinking();
                    }
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio239027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // the file was not found, so expand the playlist
                expandPlaylist();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio239027.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, without saving the file or updating the seek bar.
                boolean continuePlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio239027_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // sync the current track with the service's playlist
                    syncWithService(playlist);

                    // update the list
                    refreshList();

                    updateIndicators();

                    if (continuePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops after every EXPANDED broadcast, even one that carried no list.
                stopRefreshAnimation();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio239027.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // ignore
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio239027.PlaylistManager.broadcast.ERROR".equals(action)) {
                // get the error type
                String errorType = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if (errorType != null) {
                    // Only ERROR_EXPANDING stops the spinner; other status names are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorType);

                    switch(status) {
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
     * Broadcast receiver for broadcasts from the SetRingtoneService.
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
     * Show the track info dialog for the item.
     * This is called by the listener after the metadata task is finished.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clears the task and the item at once, then posts the screen work to the main thread
        // handler. The posted code removes the progress dialog, fills the fields, starts the
        // scroll at the top and shows dialog 2, whose onPrepareDialog copies the fields into the
        // layout.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // if the progress dialog is showing, dismiss it
                    removeDialog(3);

                    fillTrackInfo(item, info);

                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the layout only when it is set.
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Set the track info fields from the item and its stream metadata.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        // Stream info is used when it is non-null and is not the object returned by
        // TrackInfo2.empty(). For example, item title "Radio" and song title "News" give "Radio",
        // two line separators, then "News"; an empty song title leaves just "Radio".
        if (info != null && info != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline (a non-zero status means online), current and unique
            // listeners, peak, maximum and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            // for local files
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are set empty, so onPrepareDialog hides their rows; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Refresh listview
     */
    private void refreshList() {
        // Creates the adapter on first use, or hands the current list to the existing one. It
        // gives the adapter the cache service so rows can show entry states, and scrolls to the
        // row that savePosition stored, or 0 when none was stored.
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239027));
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter)trackList.getAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            // The rows show the cache entries' states, also when the cache was loaded first.
            ((PlaylistAdapter) trackList.getAdapter()).setCache(cacheService);

            // restore the list position
            SharedPreferences state = this.getPreferences(0);
            if (state != null) {
                // The index comes from this activity's private preferences, written by
                // savePosition under "listIndex".
                int curTopPosition = state.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(curTopPosition);
            }

            // start a track that was selected before the list was ready
            if (refreshPending && playlist != null && audioService != null) {
                // A pending start plays the first track when the service is stopped, or when it is
                // paused on another list; the flag is then cleared either way.
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped() == true) || (playlistMatches == false && audioService.isPaused() == true)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

	/**
	 * Returns "audio_event": "Audio" lowercased plus the suffix.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Get a text description of an AudioItem.
	 * @param item the AudioItem to describe
	 * @return the text description of the AudioItem
	 */
	private String describeItem(final AudioItem item) {
		// Builds the title, then a part in parentheses from the non-empty artist, album and year
		// joined by ", ", then the uri for a remote item; an item without a title uses its uri.
		// For example, title "Song", artist "A", year "1999" and no album give "Song (A, 1999)",
		// and album "Al" alone gives "Song (Al)". Every path wraps the text in the listening_to
		// string, even when it stays empty for a null item.
		String msg = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				msg = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistIsValid = (artist != null && artist.length() > 0 ? true : false);
				boolean albumIsValid = (album != null && album.length() > 0 ? true : false);
				boolean yearIsValid = (year != null && year.length() > 0 ? true : false);
				if (artistIsValid || albumIsValid || yearIsValid) {
					String artistPart = "(";
					if (artistIsValid) {
						artistPart += artist;
						if (albumIsValid) {
							artistPart += ", " + album;
						}
						if (yearIsValid) {
							artistPart += ", " + year;
						}
					} else {
						if (albumIsValid) {
							artistPart += album;
							if (yearIsValid) {
								artistPart += ", " + year;
							}
						} else if (yearIsValid) {
							artistPart += year;
						}
					}
					artistPart += ")";
					msg += " " + artistPart;
				}
				// A remote item gets its uri after a space, for example "Song (A) " followed by
				// the stream uri.
				if (item.isRemote()) {
					// it's live, add the url
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					// use the url
					msg = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, msg);
	}

	/**
	 * Check for the storage permission and do the requested operation.
	 * @param requestCode the permission request code
	 * @param requestType the playlist position of the item
	 */
    private void checkStoragePermission(int requestCode, int requestType) {
		// save the request code and type to use in the callback
        pendingRequestCode = requestCode;
        // The pending request is recorded first, because both the explanation dialog and the
        // system permission dialog finish in callbacks that read these fields. If
        // WRITE_EXTERNAL_STORAGE is already granted, setAsSound runs at once; otherwise the
        // permission is requested, and onRequestPermissionsResult continues with the same request
        // code.
        pendingRequestType = requestType;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // When the system says an explanation is due, the confirm dialog comes first, and only
            // its positive button triggers the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain why the permission is needed before asking again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public final void onClick(final DialogInterface dialog, final int which) {
                                          switch (which) {
                                          case DialogInterface.BUTTON_POSITIVE:
                                              // request the permission
                                              ActivityCompat.requestPermissions(Audio239027.this,
                                                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                pendingRequestCode);
                                              break;

                                          case DialogInterface.BUTTON_NEGATIVE:
                                              pendingRequestCode = -1;
                                              pendingRequestType = -1;
                                              break;

                                          default:
                                              pendingRequestCode = -1;
                                              pendingRequestType = -1;
                                              break;
                                          }
                                      }
                                  }, new DialogInterface.OnCancelListener() {
                                      @Override
                                      public final void onCancel(final DialogInterface dialog) {
                                          pendingRequestCode = -1;
                                          pendingRequestType = -1;
                                      }
                                  });

            } else {
                // Without an explanation the request goes straight to the system with the context
                // menu group as its request code.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        } else {
			// Codes 1, 2 and 3 become sound types 1, 2 and 4; for example an alarm request (code
			// 3) for row 5 calls setAsSound(5, 4).
			switch (requestCode) {
			case 1:
                setAsSound(requestType, 1);
				break;

			case 2:
                setAsSound(requestType, 2);
				break;

			case 3:
                setAsSound(requestType, 4);
				break;

			default:
				break;
			}
			// we have permission, so reset the pending fields
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
	}

	/**
	 * Send an Intent to load the playlist from disk.
	 * @param maxAge the maximum age of the file
	 */
    private void loadPlaylist(long maxAge) {
        // Answers arrive in PlaylistManagerReceiver: a loaded list is adopted, and
        // PLAYLIST_NOT_LOADED leads to expandPlaylist.
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239027.PlaylistManager.action.LOAD", null, this, Audio239027_PlaylistManager.class);

        // pass the filename
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239027_playlist.json");

        // pass the maximum age this file may be in order to just load it
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
	}

    /**
     * Give the audio service the new playlist, keeping its current track when the lists match.
     */
    private void syncWithService(Playlist newPlaylist) {
        // Hands newPlaylist to the service, first copying the service's current track and playback
        // state into it when the service already has a list. Nothing happens without a service or
        // a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match the activity's current list, it must be
                // the same as the new one, or the method returns without handing anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only if its item there is the item
                    // the service is playing; otherwise that item is searched in the new list by
                    // identity, then by uri. For example, an index of -1 with a current item at
                    // uri u picks the row of the new list whose uri is u.
                    int newCurrentTrack = servicePlaylist.getCurrentIndex();
                    if (newCurrentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(newCurrentTrack), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // find the item the service is currently playing
                            newCurrentTrack = newPlaylist.indexOf(serviceItem);
                            if (newCurrentTrack == -1) {
                                // The uri search catches an equal track held as a different object
                                // in the newly loaded list.
                                newCurrentTrack = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            newCurrentTrack = -1;
                        }
                    }
                    // An index not found, -1, leaves the new list's own current index in place.
                    if (newPlaylist.isValidIndex(newCurrentTrack)) {
                        newPlaylist.setCurrentIndex(newCurrentTrack);
                    }
                }
                // The playback state is copied even when the lists matched and no index was
                // searched.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startIndex is set to 0 after every handover, as in the other places that give the
            // service a list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Update shuffle indicator
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE only tints the icon with the primary color, leaving its drawable; the other
        // modes put back the shuffle drawable and use the dimmer secondary color.
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Set the shuffle mode of the playlist.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
        // set the activity list.
        if (playlist != null) {
            // Shuffling the activity's list happens only when switching to SHUFFLE; going back to
            // SEQUENTIAL just changes the mode field.
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // set the service's list.
        Playlist asPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (asPlaylist != null) {
            // The service's list is shuffled separately only when it is not the activity's list,
            // so one list is not shuffled twice.
            asPlaylist.shuffleMode = playlistMode;
            // reshuffle unless it was already done for the activity list
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !asPlaylist.isSameAs(playlist))) {
                asPlaylist.shuffle();
            }
        }
        // update the playlist buttons for shuffle mode
        updateShuffleIndicator(playlistMode);

        // save the shuffle mode in the shared preferences
        SharedPreferences state = this.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", 0);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes synchronously, so getPlaylistMode reads the new value as soon as
                // this returns.
                editor.commit();
            }
        }

        // show a confirmation message if we were given one
        if (toastMessage != null && toastMessage.length() > 0) {
            // Menu entries pass null, so only the indicator button shows a toast.
            showToast(toastMessage);
        }
    }

    /**
     * Update the repeat indicator for no repeat, repeat one track, or repeat all tracks.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF uses the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon and
        // ALL_TRACKS the plain icon, both in the primary color; the color is what tells ALL_TRACKS
        // from OFF.
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null) {

            switch(repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Set the repeat mode of the playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // set the service.
        if (audioService != null) {
            // Updates the service and the activity's list, redraws the icon, stores the mode's
            // name under REPEAT_MODE and shows a toast only when one was given.
            audioService.setRepeatMode(repeatMode);
        }

        // set the activity list.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // update the playlist buttons
        updateRepeatIndicator(repeatMode);

        // save the repeat mode in the shared preferences
        SharedPreferences state = this.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", 0);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // show a confirmation message if we were given one
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Show a dialog asking the user to accept or deny an action.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        // Builds and shows a dialog with the message; one click listener serves both buttons and
        // tells them apart by its which value, and the cancel listener clears pending work when
        // the dialog is dismissed without a button.
        new android.support.v7.app.c.a(this)
            .b(message)
            .a(handler)
            .b(handler)
            .a(cancelHandler)
            .b()
            .show();
    }

    /**
     * Update the separate play and pause buttons to match the state.
     */
    private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playing is true and the service holds this list;
		// otherwise play shows. For example, a service playing another list leaves the play button
		// visible here.
		playing = (playing && isPlayingCurrentPlaylist() ? true : false);

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True if the html differs from the last error html.
     */
    private boolean isNewErrorHtml(String html) {
		// Null is never new; any other string counts as new unless it equals lastErrorHtml, so
		// while that field is null every non-null uri counts as new.
		if (html != null && !html.equals(lastErrorHtml)) {
			return true;
		}
		return false;
	}

    /**
     * True if the cache service has a file for the uri.
     */
    private boolean hasCachedFile(String uri) {
        // True when the uri is non-empty and the path the cache service stores for it names an
        // existing file; false without a bound cache service.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getString(uri)).exists();
    }

    private void setTotalTime(String text) {
		// The view is looked up lazily and kept, so calls before the layout exists just do
		// nothing.
		if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
    }

    /**
     * Check device for ability to use telephony.
     */
    private boolean hasTelephony() {
        // A device without a TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE
        // counts as none.
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephony != null) {
            int phoneType = telephony.getPhoneType();

            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Ask the user to enable the write settings permission.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestType) {
		// save the request code and type to use in the callback
        pendingRequestCode = requestCode;
        // Records the pending request, then asks the user whether to open the write-settings
        // screen; declining or cancelling clears the pending fields.
        pendingRequestType = requestType;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public final void onClick(final DialogInterface dialog, final int which) {
                                  switch (which) {
                                  case DialogInterface.BUTTON_POSITIVE:
                                      // open the settings screen that lets us enable write settings
                                      Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                      // The package uri opens the settings page for this app
                                      // instead of a list of all apps.
                                      intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));

                                      // Request code 50 is matched in onActivityResult, which
                                      // resumes the pending request with the storage check.
                                      startActivityForResult(intent, 50);
                                      break;

                                  case DialogInterface.BUTTON_NEGATIVE:
                                      pendingRequestCode = -1;
                                      pendingRequestType = -1;
                                      break;

                                  default:
                                      pendingRequestCode = -1;
                                      pendingRequestType = -1;
                                      break;
                                  }
                              }
                          }, new DialogInterface.OnCancelListener() {
                              @Override
                              public final void onCancel(final DialogInterface dialog) {
                                  pendingRequestCode = -1;
                                  pendingRequestType = -1;
                              }
                          });
    }

    // Empties the texts that the track info dialog shows.
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    // A new track info starts at the top of the dialog.
    void doTrackInfo() {
        trackInfoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    void fixDialogSize() {
        if (trackInfoView != null) {
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
        }
    }

    /**
     * Show a short message, reusing one Toast.
     */
    private void showToast(String message) {
        // One Toast is reused, so a new message replaces the text on screen instead of queueing
        // behind the old one; null or empty messages are ignored.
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
     * -1 as accentColor means no given color: the primary color is then the text color of the
     * toolbar theme attribute, and stays unchanged if there is no such theme. Because -1 is that
     * marker, opaque white, whose int value is -1, cannot be passed as a color.
     */
    private void applyThemeColors(int accentColor) {
        // set the primary color for the current theme (text and enabled icons)
        if (accentColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = accentColor;
        }

        // set the secondary color for the current theme (disabled icons)
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            // The secondary color is derived from the primary through the toolbar theme, and
            // equals the primary when there is no theme.
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            // The shuffle and repeat indicators start in the secondary color;
            // updateShuffleIndicator and updateRepeatIndicator retint them for the active mode.
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Set the track at the position as ringtone, notification sound or alarm sound.
     */
    private void setAsSound(int position, int soundType) {
        // Refuses with a toast when external storage is not mounted, there is no playlist, the
        // position is invalid, the item is a live stream, or a ringtone (type 1) is asked for
        // without telephony. Otherwise the item, the list's folder and the type go to
        // SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only type 1 depends on telephony; notification and alarm sounds can
                        // still be set on such devices.
                        if (!hasTelephony() && soundType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
							// use service to set the sound so we don't interrupt the activity
                            Intent service = new Intent(this, SetRingtoneService.class);
							service.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", item);
							// The folder travels with the item because asset tracks are named
							// relative to it, as in the asset path built for track info.
							service.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							service.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(service);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
	}

    /**
     * statusText keeps the text even when no view exists, so onSaveInstanceState and the Stopped
     * handling see the latest title.
     */
    private void setTrackTitle(String newTitle) {
		statusText = newTitle;
		if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(newTitle);
		}
    }

    private void setCurrentTime(String newTime) {
		// currentTimeView, once found here, is also the view the blink timer hides and shows.
		if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(newTime);
		}
    }

    /**
     * Play the track at the position.
     * @param position the place in the list
     */
    private void playTrackAt(int position) {
		// let the playlist know which track to jump to
		if (playlist != null) {
			// Sets the list's current index first, then looks the item up through the adapter;
			// with no adapter or no item at that position nothing is sent.
			playlist.setCurrentIndex(position);
		}

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
            // Asking the adapter means the position refers to the list the rows show.
            item = adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			// before we call play, we need to notify the service of the current playlist
			audioService.setPlaylist(playlist);
			// The service gets the activity's list before the play intent, so TRACK_INDEX points
			// into that list; auto-play is switched off for this start.
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", position);
			startService(playIntent);

			// Dropping titleView makes the next updateSeekBar take the title from the service.
			titleView = null;

			// bind the service, which will keep it playing
			if (!serviceBound) {
				// If the service is not bound yet, it is bound with the same intent and
				// onServiceConnected refreshes the seek bar; otherwise it is refreshed here.
				serviceBinding = true;
				bindService(playIntent, playlistConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

    /**
     * Return the name of the sound type as a string.
     */
    private String getSoundTypeName(int soundType) {
		// Accepts only sound types 1, 2 and 4 and throws IllegalArgumentException for any other,
		// for example 3.
		String type;
		switch (soundType) {
		case 1:
			type = getString(R.string.ringtone);
			break;
		case 2:
			type = getString(R.string.notification_sound);
			break;
		case 4:
			type = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return type;
	}

    /**
     * Ask the playlist manager to expand the playlist.
     */
    private void expandPlaylist() {
		// Hands the manager an expander set up with this activity's id and modes, sends the
		// resource ids, file name and save flag as extras, and starts the spinner; the result
		// arrives as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
		Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239027.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio239027_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Audio239027/playlist_719654_605300_239027";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getPlaylistMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = this.getClass().getName();

		// The expander here gets no resource arrays; the ids of those arrays travel as extras
		// instead.
		Audio239027_PlaylistManager.setPlaylist(pe.build());

        // pass track data extras
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239027_track_files);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239027_track_titles);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239027_track_descriptions);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239027_track_types);

        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239027_playlist.json");
        // With this flag true the manager is asked to write the expanded list to the same JSON
        // file that loadPlaylist reads.
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

		// this is the busy loading icon
		startRefreshAnimation();
	}

    /**
     * Get the playlist repeat mode from the shared preferences, the activity's playlist,
     * the audio service, or the default {@link Playlist.RepeatMode#OFF}.
     * @return the desired repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The REPEAT_MODE preference wins, with OFF's name as its default; the playlist, the
        // service and OFF are consulted only when the preferences object is null. valueOf throws
        // IllegalArgumentException when the stored text is not a constant name.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences state = this.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", 0);

        if (state != null) {
            // For example a stored "ONE_TRACK" yields RepeatMode.ONE_TRACK, and no stored value
            // yields OFF.
            repeatMode = Playlist.RepeatMode.valueOf(state.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                // the default
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Get the playlist shuffle mode from the shared preferences, the activity's playlist,
     * the audio service, or the default {@link Playlist.ShuffleMode#SEQUENTIAL}.
     * @return the desired shuffle mode
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The PLAYLIST_MODE preference wins, defaulting to SEQUENTIAL's name, under the same
        // fallback rule and valueOf behavior as getRepeatMode.
        Playlist.ShuffleMode playlistMode = null;

        SharedPreferences state = this.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", 0);

        if (state != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(state.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                // the default
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Store the current list index and playback status in the preferences.
     */
    private void savePosition() {
        // Writes to this activity's private preferences: listIndex, plus the list's playback state
        // name and current index when there is a list. Nothing is saved before the layout manager
        // exists.
        if (layoutManager != null) {
            int id = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, so 0 is stored
            // instead.
            if (id == -1) {
                id = 0;
            }

            SharedPreferences state = this.getPreferences(0);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", id);

                    // if we have a playlist, save its playback status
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
     * Get whether the audio service's playlist matches the activity's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Many methods depend on this check: it needs a bound service and a list, and isSameAs
        // must agree that the service holds that list.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Check to see if the app can write system settings.
     */
    private boolean canWriteSettings() {
		// Below Android 6 (API 23) writing settings needs no runtime grant, so this is true; from
		// API 23 on the system decides.
		return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
	}

    /**
     * After stopping, the time is left visible, whatever phase the blink was in.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * When the menu item does not exist yet, only startProgressWhenReady is set;
     * onCreateOptionsMenu starts the spinner once the item exists, and the flag is saved across
     * restarts.
     */
    private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
    }

    /**
     * The flag is cleared even when there is no item, so a deferred start cannot happen later.
     */
    private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.g.a(refreshMenuItem);
		}
		startProgressWhenReady = false;
    }

    /**
     * Update the seek bar by either setting its values or disabling it.
     */
    private void updateSeekBar() {
		// Looks the seek bar up again on every call, since onStop drops it. While the service
		// plays this list the bar is enabled, sized to the duration and set to the position, and
		// gets a fresh listener; otherwise it is disabled.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				// Without a track the bar just returns to 0 and keeps its old maximum.
				if (audioService.hasTrack()) {
					// set max progress and initial time text
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when titleView was dropped, as
					// after playTrackAt or onStop.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on each call; only user drags seek, and only while the
				// service holds this list, but the time text follows the drag in every case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							// seek to absolute position
							if (isPlayingCurrentPlaylist()) {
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

				// Buttons follow the service's playing state, further limited by
				// updatePlayPauseButtons to this list.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// A disabled bar keeps its last progress and time text.
				seekBar.setEnabled(false);
			}
		}
    }

	/**
	 * Send an Intent to the playlist manager to save the current playlist.
	 */
    private void savePlaylist() {
        // The list goes to the manager through its static setter before the SAVE intent is sent,
        // so the manager has it when it handles that intent.
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239027.PlaylistManager.action.SAVE", null, this, Audio239027_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239027_playlist.json");

        // the playlist manager will save the playlist we set here
		Audio239027_PlaylistManager.setPlaylist(playlist);

        startService(intent);
	}
}
