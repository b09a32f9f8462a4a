/*
 * Shows a list of audio tracks with a play, pause, previous, next, shuffle and repeat bar, and
 * lets a bound AudioService do the playing while the screen mirrors its state. The playlist is
 * either built at once from resource arrays or, when those tracks need expanding, comes back from
 * Audio237147_PlaylistManager through its static setCurrentPlaylist/getCurrentPlaylist plus a
 * broadcast to PlaylistManagerReceiver. After that, syncPlaylist and refreshList pass the playlist
 * to the service and the RecyclerView. onStart binds the services and registers the receivers,
 * onStop undoes each of them, and isServicePlayingPlaylist decides whether service broadcasts may
 * touch the controls. Shuffle and repeat modes live in shared preferences and are read back on
 * every use; ringtone-type actions first pass a write-settings step and a storage permission step,
 * and track info runs through a progress dialog, a background task and showTrackInfo.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.talvalia.anna.All.fayrouz2018.AudioService.PlaybackState;
import com.talvalia.anna.All.fayrouz2018.CacheItem.CacheState;
import com.talvalia.anna.All.fayrouz2018.Playlist.AdvanceReason;
import com.talvalia.anna.All.fayrouz2018.Playlist.ExpandMode;
import com.talvalia.anna.All.fayrouz2018.Playlist.RepeatMode;
import com.talvalia.anna.All.fayrouz2018.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself to PlaylistAdapter in refreshList as the click, item-click and
 * context-menu listener, so row taps arrive in onItemClick and long presses in
 * onCreateContextMenu, while the control bar buttons reach onClick.
 */
public class Audio237147 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean firstRun = true;

    /**
     * Shared by every instance of the activity; only isParentReachable uses it, passing this
     * activity and the argument "material".
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

    private int toolbarColor;
    /**
     * Keeps the last text given to setTrackTitle even while the title view is missing. It is saved
     * as "StatusText" and restored in onCreate, and the Stopped handling compares it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Filled in onServiceConnected and cleared only in onDestroy. onServiceDisconnected resets
     * serviceBound but leaves this reference set, so a null check here does not tell whether the
     * service is still connected.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection's onServiceConnected until its disconnect or onStop; the
     * cache service is bound only when playerType is PODCAST.
     */
    private boolean cacheBound;
    /**
     * Stays null until the cache service is bound, so the context menu download and delete paths
     * either call it directly or fall back to intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started by AudioCacheServiceReceiver when the cache reports LOADED and cancelled in onStop,
     * so the loop in doInBackground stops at its next isCancelled check once the screen has
     * stopped.
     */
    private CacheRefreshTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills its text views and
     * onSaveInstanceState reads its scroll position, and both check it for null first.
     */
    private View trackInfoView;

    /**
     * Text and state of the track info dialog. trackInfoShowing is set by showTrackInfo and
     * cleared by either way of closing the dialog, and all of these values are saved in
     * onSaveInstanceState and restored in onCreate, so onPrepareDialog can refill the dialog after
     * the activity is recreated.
     */
    boolean trackInfoShowing;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched. Context menu group 6 sets it before showDialog(3),
     * onPrepareDialog(3) reads it to pick a task, and showTrackInfo, the progress dialog's cancel
     * and a failed asset open clear it. It is saved as "GettingTrackInfo" so that a fetch in
     * progress still counts as pending after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running track info task; it is cancelled with interruption when the progress dialog is
     * cancelled and in onDestroy.
     */
    Loadable currentTask;
    /**
     * Compared with an item's uri by isNewBadHtml; when they are equal, onPrepareDialog shows
     * empty info instead of fetching that live stream again. Because the field is volatile, a
     * write from any thread is seen by the next read on the main thread. It is kept across
     * recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource tracks must be expanded. In that
     * case the playlist is loaded or expanded by Audio237147_PlaylistManager, saved in onStop and
     * reloaded in onRestart instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or onServiceConnected, whichever first sees both a playlist and a
     * service, plays track 0 and clears it; onCreate starts it false.
     */
    private boolean reloadPending;
    private boolean configRetained;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action. It is kept only while refreshNeeded is true and is null otherwise, in
     * which case showRefreshIcon records a pending request instead.
     */
    private MenuItem refreshItem;
    /**
     * Records a showRefreshIcon call made before the menu existed. onCreateOptionsMenu replays it,
     * and it is saved so that a reload running across recreation still shows progress.
     */
    private boolean refreshPending;
    /**
     * True for expandable playlists; onCreateOptionsMenu uses it to decide whether the refresh
     * action stays in the menu.
     */
    private boolean refreshNeeded;

    /**
     * -1 means not read yet; onCreate fills it from ThemeColors. It is passed when the app display
     * name is built for share text.
     */
    int accentColorId = -1;

    /**
     * Together these two hold one ringtone request across the permission prompts. The request is 1
     * for ringtone, 2 for notification sound and 3 for alarm, the action is the playlist position,
     * and -1 in both means nothing is pending. Each path that finishes or refuses a request resets
     * both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionAction = -1;
    /**
     * Replaced in onStart from PodcastPreferences; only the PODCAST type makes onStart bind the
     * cache service and listen for its broadcasts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The activity's own playlist. onServiceConnected may swap it for the service's instance when
     * isSameAs reports they are the same list, so the index and shuffle order shown are the ones
     * being played.
     */
    private Playlist playlist;
    private Cache cacheSession;
    /**
     * Looked up again on every updateSeekBar call and dropped in onStop, so each start works with
     * the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * showToast reuses this one toast, so a new message replaces the text on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * activeColor tints the playback buttons and texts, and inactiveColor tints the shuffle and
     * repeat indicators when they are off. Both start equal, and applyThemeColor replaces them
     * from the toolbar theme or the swatch.
     */
    private int activeColor = 0xDfffffff;
    private int inactiveColor = 0xDfffffff;
    /**
     * serviceBinding marks a bindService call whose connection has not arrived yet, so onStart
     * does not bind twice; onStop clears both flags only when the binding had completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each switch gates both a context menu entry and its handler in onContextItemSelected, and
     * shareMenuEnabled keeps or removes the toolbar share action; all of them start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Holds the visibility that the next blink tick applies.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Each tick of this timer flips currentTimeView between visible and invisible, so the time
     * blinks while playback is paused. It is started on Paused and stopped on Preparing, Playing
     * and Stopped, where the callers then force the view visible because stopping may leave it
     * hidden.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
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

    private int displayRotation = -1;

    /**
     * Connection for AudioService. On connect it aligns the service's playlist with the activity's
     * and refreshes the controls.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service object itself, which is then used
            // directly for the rest of the activity's life.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

            serviceBound = true;
            // Now that the service is known, the seek bar can be enabled and given the track's
            // duration; the updateSeekBar call in onStart ran before this and may have disabled
            // it.
            updateSeekBar();

            // When the activity connects to a service that is already paused, the time starts
            // blinking at once rather than waiting for the next state broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (titleBlinker != null)
                {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks gets the activity's playlist from index 0 with autoplay
                // off, so it is ready to play but stays silent.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // If the service already holds the same list, the activity adopts the
                    // service's instance and points the adapter at it too, so the rows show the
                    // service's current track and order. A different non-empty list in the service
                    // is left alone.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A playback start that was requested before the connection existed is carried out
                // here, once.
                if (reloadPending)
                {
                    playTrackAt(0);
                    reloadPending = false;
                }
            }

            // The indicators are drawn from the saved modes, which getShuffleMode and
            // getRepeatMode read from preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            // Asks the cache service to load its saved entries. Its LOADED broadcast then reaches
            // AudioCacheServiceReceiver, which starts CacheRefreshTask.
            audioCacheService.queueLoad("Audio237147_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Moves the seek bar and the current time to the service's position, then posts itself again a
     * second later only while the service is playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means none is known, and the time then shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Update the seekbar again in 1 second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds a share line from the item's title, with artist, album and year in parentheses and
     * the uri appended for remote items, and formats it into the listening_to string. Example:
     * title "T", artist "A", no album, year "Y" for a local file gives "T (A, Y)"; the same item
     * as a remote uri "u" gives "T (A, Y) u". With no title the text is just the uri, or empty
     * when there is none, and a null item also gives empty text.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            text = item.title;
            if (text != null && text.length() > 0)
            {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    text = text + " (";
                    if (hasArtist)
                    {
                        text = text + artist;
                        if (hasAlbum)
                        {
                            text = text + ", " + album;
                        }

                        if (hasYear)
                        {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        text = text + album;
                        if (hasYear)
                        {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text = text + year;
                    }

                    text = text + ")";
                }

                if (item.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    text = item.uri;
                }
                else
                {
                    text = "";
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * First step of setting a ringtone-type sound from track pos, with type 1, 2 or 3. It stores
     * both values first so the permission callbacks can finish the request later. Without storage
     * write permission it either explains and then asks, or asks at once, using the type as the
     * request code so that onRequestPermissionsResult can map it back; with the permission it acts
     * immediately.
     */
    private void ensureStoragePermissionThenSet(final int type, int pos)
    {
        pendingPermissionRequest = type;
        pendingPermissionAction = pos;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why we need this permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Any button other than the positive one counts as a refusal and drops the
                        // pending request.
                        switch (i)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(Audio237147.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionAction = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionAction = -1;
                    }
                });
            }
            else
            {
              // The request code is the type itself, which onRequestPermissionsResult switches on.
              ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Maps 1, 2 and 3 to the RingtoneManager types; any other type does nothing here but
            // still clears the pending values below.
            switch (type)
            {
                case 1:
                    setRingtoneFromItem(pos, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(pos, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionAction = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds as the age limit. The manager answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter makes PlaylistManagerReceiver expand the playlist
     * afresh.
     */
    private void startPlaylistLoad(long maxAge)
    {
        // Load the playlist.
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237147.PlaylistManager.action.LOAD", null, this, Audio237147_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237147_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Gives the service a freshly loaded or expanded playlist while keeping its place. If the
     * service already holds a list that does not match the activity's old one, the new list is
     * taken only when isSameAs reports it is the same list, and its current index is set to the
     * track the service is on; otherwise the method returns without touching the service. The
     * service's playback state is copied into the new list before the hand-over.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // This compares against the old activity list, not the new one; a match means the
                // service was already on this screen's list, so no index search is needed.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Select the track the service is on in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only when its item is the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // as an item and then by uri, and a result of -1 is left unapplied by the
                    // isValidIndex check below.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the result of a track info task, or TrackInfo2.empty() when nothing was fetched,
     * and shows it in dialog 2. The task and the pending item are cleared at once, so a later
     * cancel has nothing to stop. The dialog work is posted to the handler, which was created on
     * the main thread, so the dialogs are changed there whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        currentTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Closes the progress dialog and discards it, so the next fetch builds a fresh
                    // one.
                    Audio237147.this.removeDialog(3);

                    // The check is by identity: only the empty() object itself counts as no info.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            // Example: an item titled "Radio" whose stream reports song "S" gives
                            // "Radio", a blank line, then "S".
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status reads as online; the lines that follow list current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        String statusText = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = statusText + newLine +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // These stay empty here, so onPrepareDialog hides the artist, album and year
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new info dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the activity's playlist, the
     * indicator, and preferences under REPEAT_MODE, which getRepeatMode reads back. commit writes
     * synchronously, so the next getRepeatMode already sees the new value. A null or empty
     * message, as from the options menu, skips the toast.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences pref = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }


    /**
     * SEQUENTIAL and unknown modes reset the shuffle icon and tint it inactive; SHUFFLE only
     * changes the tint to active.
     */
    private void updateShuffleIndicator(ShuffleMode mode)
    {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both playlists and saves it under PLAYLIST_MODE. When shuffling,
     * the activity list is shuffled first. The service list is shuffled only when hasSameOrder
     * says it does not already agree with the activity list, or when there is no activity list.
     * Turning shuffle off only records the mode.
     */
    private void setShuffleMode(ShuffleMode mode, String message)
    {
        // Set the activity playlist first, then the service playlist.
        Playlist servicePlaylist = null;

        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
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
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
            {
                if ((playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences pref = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF and ONE_TRACK differ in both icon and tint. ALL_TRACKS uses the plain repeat icon like
     * OFF and is told apart only by the active tint.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Every caller handles both buttons in the one click listener, treating BUTTON_POSITIVE as
     * consent and any other id as refusal, and clears the pending request in the cancel listener
     * too.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.c.a(this)
            .b(message)
            .a(clickListener)
            .b(clickListener)
            .a(cancelListener)
            .b()
            .show();
    }

    /**
     * The pause button is shown only when playing is true and the service holds this screen's
     * playlist; in every other case the play button is shown. Both buttons are looked up here if
     * onCreate did not find them.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlayingPlaylist = playing && isServicePlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlayingPlaylist)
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlayingPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * It is static and takes the activity, so CacheRefreshTask can call it from its background
     * thread. The cache service maps the url to a string that is used as a file path, and a
     * missing service, an empty url or an absent file all give false.
     */
    private static boolean isCachedFileOnDisk(Audio237147 activity, String url)
    {
        return activity.audioCacheService != null && url != null && url.length() > 0
                && new File(activity.audioCacheService.getString(url)).exists();
    }

    /**
     * True only for a non-null uri that differs from the last stored one. A null uri gives false,
     * which makes onPrepareDialog show empty info without fetching.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * On Android M and later, writing system settings needs the user to allow it in the system
     * settings screen. This method keeps the request pending, asks for consent, and opens that
     * screen for this package with request code 50. onActivityResult then checks canWriteSettings
     * again and continues with the storage permission step.
     */
    private void requestWriteSettingsThenSet(int requestCode, final int pos)
    {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionAction = pos;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i)
            {
                switch (i)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permIntent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                        startActivityForResult(permIntent, 50);
                        break;
                    }

                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionAction = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingPermissionAction = -1;
            }
        });
    }

    /**
     * Empty or null messages are ignored, so callers can pass optional texts straight through.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A foregroundColor of -1 means there is no swatch color, so the text color of the toolbar
     * theme is used; if that theme attribute does not resolve, activeColor keeps its previous
     * value. inactiveColor becomes the theme's secondary text color derived from activeColor, or
     * equals activeColor when there is no theme.
     */
    private void applyThemeColor(int foregroundColor)
    {
        if (foregroundColor == -1)
        {
            int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resid != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resid));
            }
        }
        else
        {
            activeColor = foregroundColor;
        }

        inactiveColor = activeColor;
        int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resid != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resid), activeColor);
        }

        // The play, pause, prev and next icons and the title and time texts take the active color;
        // the shuffle and repeat indicators further down take the inactive one.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Second step of a ringtone-type action, run once the permissions are in place. It checks, in
     * order, that external storage is mounted, a playlist exists, pos holds an item, the item is
     * not a live stream and, for the ringtone itself, that the device is a phone. Each failed
     * check shows a long toast naming the sound type through getTypeName. Success starts
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFromItem(int pos, int ringtoneType)
    {
        String str = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(str);
        if (mounted)
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(pos))
                {
                    item = playlist.getItem(pos);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // This is a WiFi-only device, so setting the Ringtone is useless.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String timeString)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Plays the track at pos. The activity's playlist is moved to that index and handed to the
     * service from index 0 with autoplay off, then the play intent carries pos as TRACK_INDEX. The
     * item comes from the adapter, so pos must be a row of the adapter's playlist; with no item or
     * no service object, only the index moves.
     */
    private void playTrackAt(int pos)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(pos) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", pos);

            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar take the new now-playing
            // text from the service, since it does that only when this field is null.
            trackTitleView = null;
            // A service object that is no longer bound is bound again with the same intent; the
            // connection callback then calls updateSeekBar.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are valid; setRingtoneFromItem passes no other.
     */
    private String getTypeName(int type)
    {
        String name;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * The text is recorded before the view lookup, so it is saved with the instance state even if
     * the title view does not exist yet.
     */
    private void setTrackTitle(String statusText)
    {
        this.statusText = statusText;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Asks the playlist manager to build the playlist anew from the track resource arrays. The
     * expander's playlist, carrying the id, the saved modes and the owner class, is handed over
     * through setCurrentPlaylist before the EXPAND intent starts. SAVE_AFTER_EXPANDING makes the
     * manager store the result in the same JSON file that startPlaylistLoad reads. The refresh
     * progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist()
    {
        // Gather information to expand the playlist.
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237147.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio237147_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio237147/playlist_719654_605300_237147";
        expander.expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = getShuffleMode();
        expander.shuffleMode = shuffleMode;
        RepeatMode repeatMode = getRepeatMode();
        expander.repeatMode = repeatMode;
        expander.ownerClassName = getClass().getName();
        Audio237147_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio237147_track_files);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio237147_track_titles);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio237147_track_descriptions);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio237147_track_types);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237147_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshIcon();
    }

    /**
     * Puts the current playlist into the RecyclerView, creating the adapter on first use and only
     * swapping its playlist later, then scrolls to the index savePlaylistState stored. If a start
     * is pending and the service exists, track 0 plays when the service is stopped, or when it is
     * paused on a different list.
     */
    private void refreshList()
    {
        if (recycler != null)
        {
            if (recycler.getAdapter() == null)
            {
                recycler.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio237147));
                // A cache loaded before the list was shown gives the rows their states.
                ((PlaylistAdapter)recycler.getAdapter()).setCache(audioCacheService);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved list position.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            // These are the activity's own preferences, not the shared file that holds the modes;
            // with nothing saved, the list scrolls to 0.
            if (prefs != null)
            {
                int savedIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(savedIndex);
                }
            }

            // Start playback if we're supposed to.
            if (reloadPending && playlist != null && audioService != null)
            {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or paused on another list; a
                // service that is playing something else is not interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !matches)
                {
                    // Start playback and point to the first track.
                    playTrackAt(0);
                }

                reloadPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences, defaulting to OFF. The fallbacks to the
     * playlist, the service and OFF run only when getSharedPreferences gives null. A stored name
     * that is not a RepeatMode constant makes valueOf throw.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;
        SharedPreferences pref = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null)
        {
            String name = pref.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(name);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(name);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row as listIndex so refreshList can scroll back to it, along
     * with the playlist's playback state and current index. With no layout manager nothing is
     * written.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // Get the index of the first completely visible item.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // If listIndex is -1, there are no completely visible items so assume position is the first one.
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Despite its name, this does not test playback: it is true when the service holds a playlist
     * that isSameAs the activity's, whether that list is playing, paused or stopped.
     */
    private boolean isServicePlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below Android M the WRITE_SETTINGS permission is granted at install, so the answer is true
     * without asking.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean isCellularPhone()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE is a device without telephony. A missing TelephonyManager
        // counts as a phone, so the ringtone option stays available.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the refresh action exists, its progress is shown now; otherwise the request is kept in
     * refreshPending and onCreateOptionsMenu shows it once the menu is built.
     */
    private void showRefreshIcon()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.g.b(refreshItem);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a menu built later does not show a
     * refresh that has already finished.
     */
    private void hideRefreshIcon()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.g.a(refreshItem);
        }

        refreshPending = false;
    }

    /**
     * Syncs the seek bar and time labels with the service, and the bar is enabled only while the
     * service holds this playlist. With a track, the bar's maximum becomes the duration, the
     * progress and both times are set (-1 shows 0:00), and the one-second progressUpdater loop
     * starts when playing. Without a track, the bar is reset to 0.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isServicePlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                    {
                        // The title is taken from the service only when no title view is cached,
                        // which playTrackAt forces by clearing it.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Update the seekbar again in 1 second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each call. Only user drags seek, and only while the
                // service still holds this playlist; the time label follows the drag in every user
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar arg0)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isServicePlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // With no service, or with another playlist in the service, the bar cannot be
                // dragged.
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the code used when opening the write-settings screen. Its result code says
        // nothing, so the permission is checked again here.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both values must still be pending, since a refusal or cancel in the consent
                // dialog has already reset them.
                if (pendingPermissionRequest != -1 && pendingPermissionAction != -1)
                {
                    ensureStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionAction);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionAction = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Previous and next go to the service when it holds this playlist;
     * otherwise they only move the activity playlist's index and redraw the rows, so the next play
     * starts from there. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles through
     * OFF, ONE_TRACK and ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            final int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands the activity's playlist to the service and starts its current
                    // index, or index 0 with no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();

                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isServicePlayingPlaylist())
                {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isServicePlayingPlaylist())
                {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int pos)
    {
        // Negative positions, such as RecyclerView's -1 for a row that is no longer bound, are
        // ignored.
        if (pos >= 0)
        {
            playTrackAt(pos);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for row pos. Each entry's group id names the action and its item
     * id is the position, which onContextItemSelected reads back. The track info entry needs a
     * real item, and the ringtone entry needs a phone.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int pos)
    {
        if (playlist != null && playlist.isValidIndex(pos))
        {
            AudioItem item = playlist.getItem(pos);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is left out on devices that isCellularPhone rejects, and
            // setRingtoneFromItem checks the same thing again.
            if (ringtoneEnabled && isCellularPhone())
            {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled)
            {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled)
            {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio237147_activity_title);
    }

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
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Dispatches a context menu choice, using the group id as the action and the item id as the
     * playlist position; a position of -1 or an unknown group goes to the superclass. Groups 1 to
     * 3 go through canWriteSettings first. When writing is allowed they continue to the storage
     * permission step; otherwise requestWriteSettingsThenSet keeps the request pending until the
     * settings screen returns.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int pos = item.getItemId();
        boolean handled;
        if (pos != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermissionThenSet(1, pos);
                            // This break leaves the switch, skipping the write-settings request
                            // below.
                            break;
                        }

                        requestWriteSettingsThenSet(1, pos);
                    }
                    break;

                case 2:
                    if (notificationSoundEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermissionThenSet(2, pos);
                            break;
                        }

                        requestWriteSettingsThenSet(2, pos);
                    }
                    break;

                case 3:
                    if (alarmSoundEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermissionThenSet(3, pos);
                            break;
                        }

                        requestWriteSettingsThenSet(3, pos);
                    }
                    break;

                case 4:
                    if (shareEnabled)
                    {
                        Intent shareIntent;
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(pos);
                            if (selectedItem != null)
                            {
                                String text = buildNowPlayingText(selectedItem);
                                // An empty text falls back to the listening_to line built from
                                // ThemeColors.getName for accentColorId.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, ThemeColors.getName(this, accentColorId)) : text;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Group 6 shows track info: the item becomes pendingItem and showDialog(3) opens
                // the progress dialog, whose onPrepareDialog starts the fetch.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(pos);
                        if (selectedItem != null)
                        {
                            selectedItem.type.isLiveStream();
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Groups 11 and 12 download a downloadable, non-live item. The intent path sends
                // AUTOPLAY true for 11 and false for 12, and the direct calls to the bound cache
                // service differ in their last argument the same way. With autoplay,
                // AudioCacheServiceReceiver later plays the track.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(pos);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(selectedItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(pos);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(selectedItem.uri, false, false);
                                break;
                            }

                            Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it, nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(pos);
                        if (selectedItem != null)
                        {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both just play the track.
                case 14:
                {
                    playTrackAt(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15:
                {
                    playTrackAt(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause (16) and stop (17) act only when pos is the current track of the list the
                // service holds, so they cannot affect any other track.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Group 18 resets the stored position for pos to 0 in the cache service, and also
                // seeks to 0 when that track is the one being played; the rows are redrawn only
                // when something changed.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.putInt(playlist.getUri(pos), 0);
                            }

                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.putInt(playlist.getUri(pos), 0);
                            changed = true;
                        }
                        else
                        {
                            changed = false;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Group 19 deletes the item's cached file, directly when the cache service is
                // bound and through a DELETE intent otherwise.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(pos);
                        if (selectedItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteFile(selectedItem.uri);
                                break;
                            }

                            Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the screen and decides where the playlist comes from. When the playlist manager is
     * idle, an expandable playlist is loaded from its saved file and a plain one is built now from
     * the resource arrays. When the manager is busy, its later broadcast supplies the playlist and
     * only the refresh state is set up here. Saved state first restores the track info dialog
     * fields, the title text and the refresh flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio237147_activity_title);

        // Hook up the media controls Play, Pause, etc.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id from its own layout rather than giving it
            // a new one.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // accentColorId starts at -1, so the default is read only once.
        if (accentColorId == -1)
        {
            accentColorId = ThemeColors.getDefault(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // Both a fetch that was running and a dialog that was open count as pending track
            // info.
            trackInfoPending = pendingItem != null ? true : trackInfoShowing;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        reloadPending = false;
        // This guard keeps onCreate from starting a second load or expansion while one from before
        // recreation is still running.
        if (!Audio237147_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio237147_track_types, R.array.Audio237147_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;

                // Load with a one-day maximum age, unless track info is being shown.
                startPlaylistLoad(!trackInfoShowing && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // Gather information to load the playlist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio237147/playlist_719654_605300_237147";
                builder = builder.withResources(this, R.array.Audio237147_track_files, R.array.Audio237147_track_titles,
                        R.array.Audio237147_track_descriptions, R.array.Audio237147_track_types);
                builder.expandMode = ExpandMode.AUTOMATIC;
                ShuffleMode shuffleMode = getShuffleMode();
                builder.shuffleMode = shuffleMode;
                RepeatMode repeatMode = getRepeatMode();
                builder.repeatMode = repeatMode;
                builder.ownerClassName = getClass().getName();
                // The resource tracks need no expanding, so the list is complete here and is shown
                // at once.
                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio237147_track_types,
                        R.array.Audio237147_track_files);
                // After recreation these flags came from saved state; only a fresh start works
                // them out again.
                refreshNeeded = playlistExpandable;
            }

            if (Audio237147_PlaylistManager.isExpanding(this))
            {
                showRefreshIcon();
            }
        }

        // The hardware volume keys then change the music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display currentDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (currentDisplay != null)
        {
            displayRotation = currentDisplay.getRotation();
        }

        // -1 makes applyThemeColor use the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyThemeColor(-1);
    }

    /**
     * Creates the managed dialogs: 2 holds the track info view, and 3 is the indeterminate
     * progress shown while info is fetched. Both ways of closing dialog 2 clear trackInfoShowing,
     * so it is not shown again after recreation. Cancelling dialog 3 cancels the task and removes
     * the dialog, so the next showDialog(3) makes a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // Track info.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this)
                    .a()
                    .a(trackInfoView)
                    .a(new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i)
                        {
                            trackInfoShowing = false;
                        }
                    })
                    .a(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            trackInfoShowing = false;
                        }
                    })
                    .b();
                break;

            // Getting track info.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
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
     * Inflates the options menu, keeps or drops the share and refresh actions, and replays a
     * refresh progress request that arrived before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                showRefreshIcon();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running info fetch, drops the service reference and stops the blinker.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;
        if (titleBlinker != null)
        {
            titleBlinker.stop();
        }
    }

    /**
     * Handles the options menu. Share prefers the service's now-playing text, adding the uri for a
     * remote item; next it tries the activity's current item through buildNowPlayingText, and last
     * a listening_to line with ThemeColors.getName. Refresh saves the list position before
     * expanding, so refreshList can restore it afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    // The service's no_track placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, ThemeColors.getName(this, accentColorId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;

            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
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
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saving here covers every way of leaving the screen, since onPause runs before the activity
     * stops or is destroyed.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the current position information.
        savePlaylistState();
        configRetained = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For 2, every section whose text is empty has
     * its heading, line and text hidden. For 3, it starts the fetch for pendingItem: live streams
     * get MetadataFetchTask unless the uri equals lastBadHtml, assets get AssetTrackInfoTask on an
     * opened file descriptor, and other items get FileInfoTask on the uri.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (trackInfoShowing && trackInfoView != null)
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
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

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting waits until the text has been laid out, so scrolling to the
                            // saved offset is not clamped by a view that has no height yet.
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
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem selectedItem = pendingItem;
            if (selectedItem != null)
            {
                if (selectedItem.type.isLiveStream())
                {
                    if (isNewBadHtml(selectedItem.uri))
                    {
                        pendingItem = selectedItem;
                        MetadataFetchTask.ResultListener taskListener = new Audio237147$16(this, selectedItem);

                        MetadataFetchTask task = new MetadataFetchTask(taskListener);
                        currentTask = task;
                        String url = selectedItem.uri;
                        task.execute(url);
                    }
                    else
                    {
                        // This URL was already tried, so show the info without fetching it again.
                        showTrackInfo(selectedItem, TrackInfo2.empty());
                    }
                }
                else
                {
                    pendingItem = selectedItem;
                    TrackInfoListener taskListener = new Audio237147$17(this, selectedItem);

                    if (selectedItem.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(taskListener);
                        currentTask = task;
                        try
                        {
                            String fileName = selectedItem.uri;
                            // Assets live in the playlist's folder when it has one: folder "music"
                            // and uri "a.mp3" open "music/a.mp3"; otherwise the uri is opened as
                            // is.
                            if (playlist == null || playlist.folder == null || "".equals(playlist.folder))
                            {
                                // No folder, just pass the filename.
                            }
                            else
                            {
                                fileName = playlist.folder + "/" + fileName;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            task.execute(fd);
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch is abandoned and the
                            // progress dialog is removed in a posted step, after the current
                            // prepare call has returned.
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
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
                    }
                    else
                    {
                        FileInfoTask task = new FileInfoTask(taskListener);
                        currentTask = task;
                        String url = selectedItem.uri;
                        task.execute(url);
                    }
                }
            }
            else
            {
                // With no pending item, the progress dialog is removed in the same posted way.
                if (handler != null)
                {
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
        }
    }

    /**
     * Each time the menu opens, checks the shuffle and repeat radio items that match the saved
     * modes; an unknown repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkableItem;
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL)
                {
                    checkableItem = subMenu.findItem(R.id.shuffle_mode_off);
                    if (checkableItem != null)
                    {
                        checkableItem.setChecked(true);
                    }
                }
                else
                {
                    checkableItem = subMenu.findItem(R.id.shuffle_mode_on);
                    if (checkableItem != null)
                    {
                        checkableItem.setChecked(true);
                    }
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkableItem;
                RepeatMode mode = getRepeatMode();
                int id;
                switch (mode)
                {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                checkableItem = subMenu.findItem(id);
                if (checkableItem != null)
                {
                    checkableItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types that ensureStoragePermissionThenSet used, and the
     * position comes from pendingPermissionAction. The pending values are cleared afterwards for
     * every code, whether granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionAction = -1;
    }

    /**
     * Only expandable playlists reload here. An EXPANDED status expands again, and SAVED loads the
     * saved file with a one-day age; any other status leaves the current list.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();

            // Expand or reload the playlist depending on its saved status.
            PlaylistStatus playlistStatus = Audio237147_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(
            Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info, the title and the refresh state under the keys onCreate reads. The
     * scroll offset is taken from the live dialog view only while the dialog is shown; otherwise
     * the key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless it is bound or binding, then registers each receiver that is
     * not registered yet; onStop unregisters and nulls them, so each registration has one matching
     * removal. Only the podcast player also binds the cache service and listens to its broadcasts.
     * updateSeekBar runs at the end, and onServiceConnected runs it again once the binding
     * arrives.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Set the type of player to use.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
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

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio237147.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237147.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237147.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237147.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The podcast player keeps remote tracks in the download cache.
        if (playerType == PlayerType.PODCAST)
        {
            if (!cacheBound)
            {
                bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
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

        updateSeekBar();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. View references are dropped so the next start looks them up again, and the
     * refresh progress is hidden.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio237147_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshIcon();
    }

    /**
     * The field toolbarColor receives backgroundColor, while applyThemeColor receives
     * foregroundColor.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // -1 means the swatch has no background color, so the controls keep their background.
        if (backgroundColor != -1)
        {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The playlist is handed to the manager through the static setter before the SAVE intent
     * starts; the manager's PLAYLIST_SAVED reply needs no action here.
     */
    private void savePlaylist()
    {
        // Save the Playlist.
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237147.PlaylistManager.action.SAVE", null, this, Audio237147_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237147_playlist.json");
        Audio237147_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives cache service broadcasts. LOADED starts CacheRefreshTask to bring the entries in
     * line with the files and with playback, and ERROR shows its message. Any other action
     * carrying AUTOPLAY true plays the track with that uri. Every action then gives the adapter
     * the cache service again, so the rows show the current entry states.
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
                cacheTask = new CacheRefreshTask();
                cacheTask.activity = Audio237147.this;
                cacheTask.execute();
            }
            else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action))
            {
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            }
            else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null)
            {
                // Downloaded to be played: it plays from the cache.
                playTrackAt(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }

            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null)
            {
                adapter.setCache(audioCacheService);
            }
        }
    }

    /**
     * Receives the two SetRingtoneService results it is registered for in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean updated = "com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action);
            boolean errorOccurred = "com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Receives the playlist manager's answers. LOADED and EXPANDED take the manager's current
     * playlist, give it the saved modes, sync it to the service and redraw the list. LOADED also
     * saves the list and restores the blink for a paused service, and EXPANDED hides the refresh
     * progress. NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING hides the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.talvalia.anna.All.fayrouz2018.Audio237147.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before playlist is replaced, so it compares against the old activity
                // list: the service is given the new list when it has none or was already on this
                // screen's list.
                boolean restartAudioService = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                Playlist activityPlaylist = Audio237147_PlaylistManager.getCurrentPlaylist();
                if (activityPlaylist != null)
                {
                    playlist = activityPlaylist;

                    // Apply the saved modes to the loaded playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    // Refresh the RecyclerView.
                    refreshList();

                    // Update the playlist indicators.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved again right away, now carrying the applied
                    // modes.
                    savePlaylist();

                    if (restartAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isServicePlayingPlaylist())
                    {
                        // Matches the blink to a service that was already paused when the list
                        // arrived.
                        if (audioService.getPlaybackState() == PlaybackState.Paused)
                        {
                            // Blink the current time while paused.
                            if (titleBlinker != null)
                            {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio237147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so expand it.
                expandPlaylist();
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio237147.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean restartAudioService = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist activityPlaylist = Audio237147_PlaylistManager.getCurrentPlaylist();
                if (activityPlaylist != null)
                {
                    playlist = activityPlaylist;

                    // Apply the saved modes to the expanded playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (restartAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The progress is hidden even when the manager supplied no playlist.
                hideRefreshIcon();
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio237147.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do here.
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio237147.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Without a STATUS extra the error is ignored, and an unknown status name makes
                // valueOf throw.
                final String rawStatus = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if (rawStatus != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(rawStatus);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            // Make sure to hide the refresh icon.
                            hideRefreshIcon();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives AudioService broadcasts and ignores all of them while the service holds a playlist
     * that is not isSameAs this screen's. STATE_CHANGED drives the buttons, the blinker, the seek
     * bar and the title by playback state and then redraws the rows. The other actions update the
     * position or the title text, or show an error in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isServicePlayingPlaylist())
            {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action))
                {
                    String rawState = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state name makes valueOf throw.
                    PlaybackState state = PlaybackState.valueOf(rawState);
                    switch (state)
                    {
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // During preparation the pause button shows, and the time is reset to
                            // 0:00 with the blink stopped.
                            updatePlayPauseButtons(true);

                            if (titleBlinker != null && currentTimeView != null)
                            {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            // updateSeekBar also restarts the one-second progress loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null && currentTimeView != null)
                            {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null)
                            {
                                titleBlinker.start();
                            }

                            break;

                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (titleBlinker != null && currentTimeView != null)
                            {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked on stop unless it already shows no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }

                            break;

                        default:

                            break;
                    }

                    // Each row draws its own play state, so every state change redraws them.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. While the service is stopped, any other text
                    // blanks the title unless the title already shows no_track.
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }

                    setTrackTitle(text);
                }
                else if ("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to do here.
                }
                else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        // Display the error message in place of the track title.
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache entries of this playlist in line with the files on
     * disk and with the service. It reads the activity's fields from its worker thread and walks
     * every track until cancelled; with no service, it only runs the file check. The result says
     * whether any entry changed, and onPostExecute redraws the rows only in that case.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        Audio237147 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            if (playlist != null && cache != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                AudioService service = activity.audioService;

                if (service != null)
                {
                    boolean isServicePlaying = playlist.isSameAs(service.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands in for the
                    // current item, so no row of this list is treated as playing.
                    AudioItem currentItem = isServicePlaying ? service.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cache.contains(url))
                            {
                                CacheItem cacheItem = cache.getItem(url);
                                // A downloaded flag is cleared when caching is off or the file is
                                // gone. Example: an entry marked downloaded whose file was
                                // deleted, with caching on, is set back to not downloaded and
                                // counts as a change.
                                if (cacheItem.downloaded && !(cacheEnabled && isCachedFileOnDisk(activity, url)))
                                {
                                    cache.putBoolean(url, false);
                                    changed = true;
                                }

                                CacheState state = cacheItem.state;
                                // With auto download on, a QUEUED entry starts downloading when
                                // the item is downloadable and not a live stream; this step alone
                                // does not count as a change.
                                if (autoDownloadEnabled && state == CacheState.QUEUED)
                                {
                                    if (item.isDownloadable())
                                    {
                                        if (!item.type.isLiveStream())
                                        {
                                            cache.download(item.uri, false, false);
                                        }
                                    }
                                }
                                else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isServicePlaying || !isCurrentItem))
                                {
                                    // A PLAYING or STREAMING mark stays only on the service's
                                    // current item of this list; any other row with that mark is
                                    // set to STOPPED.
                                    cache.putEntry(url, CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item gets STREAMING or PLAYING while playing, depending
                            // on whether the service streams, or PAUSED when paused; a stopped
                            // service leaves its entry as it is.
                            if (isServicePlaying && isCurrentItem)
                            {
                                if (service.isPlaying())
                                {
                                    if (service.isStreaming())
                                    {
                                        cache.putEntry(url, CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        cache.putEntry(url, CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (service.isPaused())
                                {
                                    cache.putEntry(url, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (cache.contains(url))
                            {
                                CacheItem cacheItem = cache.getItem(url);
                                if (cacheItem.downloaded && !(cacheEnabled && isCachedFileOnDisk(activity, url)))
                                {
                                    cache.putBoolean(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }

                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // A cancelled task or an unchanged cache leaves the list as it was.
            if (!isCancelled() && changed && activity.recycler != null)
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    // Empties the texts that the track info dialog shows.
    static void clearTrackInfoFields(Audio237147 activity)
    {
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    // A new track info starts at the top of the dialog.
    static void prepareTrackInfoView(Audio237147 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    static void updateTrackInfoView(Audio237147 activity)
    {
        // Before dialog 2 has been created the view does not exist, and nothing scrolls.
        if (activity.trackInfoView != null)
        {
            activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
        }
    }
}
