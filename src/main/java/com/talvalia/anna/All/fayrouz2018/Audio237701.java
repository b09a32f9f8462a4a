/*
 * Runs one audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and drives playback by binding to AudioService and sending it action
 * intents. Playback state comes back through the binder and through broadcasts handled by the
 * inner receivers, which update the seek bar, title, play/pause buttons and list rows. When the
 * playlist is expandable, Audio237701_PlaylistManager loads, expands and saves it as a JSON file
 * and reports back by broadcast, and each result is reconciled with the service's own playlist.
 * For the podcast player type, AudioCacheService is also bound, and a background task keeps its
 * entries in line with the files and the player. Context-menu actions set tracks as ringtone,
 * notification or alarm sounds through a permission chain, share, download, and open a track
 * information dialog filled by background tasks.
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

import com.talvalia.anna.All.fayrouz2018.Playlist.AdvanceReason;
import com.talvalia.anna.All.fayrouz2018.Playlist.ExpandMode;
import com.talvalia.anna.All.fayrouz2018.Playlist.PlaylistExpander;
import com.talvalia.anna.All.fayrouz2018.Playlist.RepeatMode;
import com.talvalia.anna.All.fayrouz2018.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the player buttons and as item-click and context-menu listener for
 * the adapter rows, so each of those events ends in onClick, onItemClick or onCreateContextMenu
 * and onContextItemSelected below.
 */
public class Audio237701 extends AndromoActivity
		                 implements View.OnClickListener,
                                    PlaylistAdapter.ItemClickListener,
                                    PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Static, so one instance is shared by every instance of this activity; only isParentReachable
     * uses it.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
    /**
     * Last background colour other than -1 from onToolbarSwatchReady, also painted on the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it survives
     * recreation through onSaveInstanceState; the Stopped and text-changed broadcasts compare it
     * against the no_track string.
     */
    private String statusText;
	
	/**
	 * The list this screen shows. It is replaced by the service's own playlist when the two match
	 * on connect, and by the manager's playlist on load or expand broadcasts, so other code must
	 * not hold on to an older reference.
	 */
	private Playlist playlist;
    /**
     * Decides whether the playlist comes from the manager (load, expand, save on stop, reload on
     * restart) or is built directly from the resource arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connect or adapter refresh starts track 0; both places clear it
     * after use, and onCreate resets it.
     */
    private boolean refreshPending = false;

	/**
	 * Used without null checks in many methods, so the content layout must provide R.id.recycler.
	 */
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null whenever the options menu has no refresh action, which makes startRefreshSpin defer
     * through progressWhenReady.
     */
    private MenuItem refreshItem;
	
	/**
	 * Taken from the binder in onServiceConnected; neither unbinding nor onServiceDisconnected
	 * clears it, only onDestroy does.
	 */
	private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; playTrack binds
     * again while it is false.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    /**
     * Each receiver is registered in onStart only while its field is null and is unregistered and
     * nulled in onStop, so a start never registers the same receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Created on each cache LOADED broadcast and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private Cache cacheLoader;

    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Set when a spin is requested before the refresh item exists; onCreateOptionsMenu starts the
     * spin once it finds the item.
     */
    private boolean progressWhenReady;
    private boolean retaining;

	/**
	 * View references looked up lazily; onStop and playTrack null some of them so the next use
	 * looks them up again.
	 */
	private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;	

    /**
     * -1 means not yet resolved; onCreate replaces it with the theme default, whose name the share
     * text falls back to.
     */
    int defaultColor = -1;
    /**
     * Request code 1 to 3 (ringtone, notification, alarm) and list position of a sound request
     * that waits for a permission; -1 in both means nothing waits. The permission dialogs,
     * onActivityResult and onRequestPermissionsResult read and clear them.
     */
    private int pendingRequest = -1;
    private int pendingArg = -1;

    /**
     * Re-read from PodcastPreferences in every onStart; only the PODCAST type binds the cache
     * service.
     */
    private PlayerType streamType = PlayerType.STREAM;

	/**
	 * One toast is reused, so quick repeated messages replace its text instead of queuing more
	 * toasts.
	 */
	private Toast toast = null;
    /**
     * Overwritten by applyColors, which onCreate calls last; accentColor tints the controls and
     * active indicators, dimColor the inactive shuffle and repeat indicators.
     */
    private int accentColor = -0x20000001;
    private int dimColor = -0x20000001;

	/**
	 * Set as soon as bindService is called so onStart does not bind a second time before the
	 * connection callback arrives; onStop resets it only when a binding was made.
	 */
	private boolean serviceBinding = false;
    /**
     * These flags decide which entries onCreateContextMenu adds and whether onContextItemSelected
     * acts on them; shareMenuEnabled controls the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blink tick, so the current time alternates between visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so its posts run on the main thread; the track-info code uses it
     * to touch dialogs and fields.
     */
    private final Handler handler = new Handler();

    // Metadata acquisition
    private View infoView;
    /**
     * Vertical scroll offset of the track info dialog, saved and restored so a recreated dialog
     * reopens at the same place.
     */
    int infoScrollY;
    /**
     * Texts shown in the track info dialog; onPrepareDialog hides each row whose text is null or
     * empty.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * True while the track info dialog is meant to be open; onPrepareDialog fills the dialog only
     * when it is set, and the dialog's click and cancel listeners clear it.
     */
    boolean showingInfo;
    /**
     * Track whose information is being gathered; saved as a parcelable so a recreated activity
     * knows a lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * The running information task; cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    Loadable infoTask;
    /**
     * Restored from and saved to the instance state; a live stream whose URI equals it gets the
     * title-only dialog without a metadata fetch.
     */
    volatile String lastHtml;
	
	// Screen orientation
    private int rotation = -1;

	// Service connections
	private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs once binding completes. It stores the service, refreshes the progress display,
        // restarts blinking when playback is paused, reconciles the local and service playlists,
        // starts track 0 if a refresh waits, and finally redraws the shuffle and repeat icons from
        // the saved modes.
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds only a reference to the service, so the service is fetched from it
            // rather than created here.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Must follow the assignment above, since updateProgressBar reads audioService and
            // enables the bar only when the service is playing this playlist.
            updateProgressBar();

            // Blink the current time while paused
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            
            // Three cases: an empty service gets the local list without autoplay; a service list
            // that matches the local one replaces it so the rows show the service's current track
            // and state; any other service list keeps playing and the local list is kept.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Adopting the service's object means later index changes on either side are
                    // seen by both.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Runs after the reconciliation so track 0 refers to whichever list was kept.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps the old reference, which the code checks
        // for null but not for liveness.
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Stores the cache service and asks it to load its saved entries; the LOADED broadcast
        // handled by AudioCacheServiceReceiver then starts a CacheSyncTask.
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.queueLoad("Audio237701_cache.dat");
        }

        // Clearing cacheBound lets the next onStart bind again.
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };
	
	/**
	 * BlinkTimer repeats this runnable; it is started when playback is paused and stopped when
	 * preparing, playing, stopped or destroyed, and each stop from the broadcasts also makes the
	 * time visible again.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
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
     * Reads the service position and schedules itself again after 1000 ms only while the service
     * reports playing, so a pause or stop ends the chain by itself.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();

                    // -1 means the service has no position yet, so the time text shows 0:00.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Once playback stops the chain ends; updateProgressBar posts a new one when
                    // playing starts again.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

	/**
	 * Builds the share text for one track: the title, then artist, album and year in parentheses
	 * where present, then the URI for remote tracks; a track without title uses its URI alone. For
	 * example, title Song, artist A, no album and year 1970 gives Song (A, 1970), and a remote
	 * track adds a space and its URI. The result always goes through the listening_to format
	 * string, even when the inner text is empty or the item is null.
	 */
	private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                text = title;

                //---------------------------------------
                // Add track metadata, if available
                //---------------------------------------
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                // The parenthesis is added only when at least one of the three parts exists, and
                // parts are joined with commas in the order artist, album, year.
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;

                        if (haveAlbum) {
                            text += ", " + album;
                        }

                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;

                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }

                    text += ")";
                }

                //---------------------------------------
                // Add the URI, if it should be shown
                //---------------------------------------
                if (item.isRemote()) {
                    // The space only separates the URI from text already present.
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else {
                // Without a title the URI stands alone, and with neither the inner text stays
                // empty.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        }

        return getString(R.string.listening_to, text);
    }	
	
	/**
	 * Records the request before any check so the dialog listeners, onActivityResult and
	 * onRequestPermissionsResult can find it. With permission already granted it maps codes 1, 2
	 * and 3 to ringtone, notification and alarm and calls setAsSound at once, then clears the
	 * pending pair; other codes clear it without acting.
	 */
	private void requestStorageAccess(int request, int arg) {
        pendingRequest = request;
        pendingArg = arg;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the rationale is due, a dialog explains it first; only its positive button asks
            // the system, using pendingRequest as the request code, and any other button or a
            // cancel clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio237701.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequest = -1;
                                    pendingArg = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequest = -1;
                            pendingArg = -1;
                        }
                    }
                );
            } else {
                // Without a rationale the system request goes out directly; the answer arrives in
                // onRequestPermissionsResult, which reads pendingArg for the list position.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            }
        } else {
            switch (request) {
                case 1:
                    setAsSound(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(arg, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequest = -1;
            pendingArg = -1;
        }
    }

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is younger than the
	 * given age in milliseconds; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * to PlaylistManagerReceiver, and the latter leads to expandPlaylist.
	 */
	private void loadSavedPlaylist(long mSecsAgeLimit) {
        Intent loadIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237701.PlaylistManager.action.LOAD", null, this, Audio237701_PlaylistManager.class);
        // The same file name is used by expandPlaylist and savePlaylistFile, so all three work on
        // one file.
        loadIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237701_playlist.json");
        loadIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", mSecsAgeLimit);

        startService(loadIntent);
    }

    /**
     * Called when a track information lookup finishes; the UI work is posted to the handler so it
     * runs on the main thread whatever thread the callback uses. The task and pending item are
     * cleared first, so a later progress-dialog cancel or state save no longer refers to the
     * finished lookup.
     */
    void showTrackInfoDialog(AudioItem item, TrackInfo2 results) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    // The progress dialog is removed before the result dialog is shown.
                    removeDialog(DIALOG_EXAMINE_PROGRESS);

                    // TrackInfo2.empty() is compared by reference, so a result from empty() or
                    // null takes the title-only branch.
                    if ((results != null) && (results != TrackInfo2.empty())) {
                        //------------------------------------------------------------------------
                        // Format the track information dialog text
                        //------------------------------------------------------------------------
                        String eol = System.getProperty("line.separator");
                        // A song title from the stream is appended after a blank line; for
                        // example, item title Radio and song title Tune give Radio, two line
                        // breaks, then Tune.
                        if (results.getSongTitle().length() > 0) {
                            infoTitle = item.title + eol + eol + results.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }

                        // A non-zero status selects the online text; the listener counts and
                        // bitrate follow on separate lines.
                        String statusString = results.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

                        infoShoutcast = statusString + eol +
                                        getString(R.string.metadata_current_listeners, results.currentListeners, results.uniqueListeners) +
                                            eol + getString(R.string.metadata_peak_listeners, results.peakListeners) +
                                            eol + getString(R.string.metadata_max_listeners, results.maxListeners) +
                                            eol + getString(R.string.metadata_bitrate, results.bitrate);
                    } else {
                        //------------------------------------------------------------------------
                        // Use limited information (Title/URI only) for the info dialog
                        //------------------------------------------------------------------------
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }

                    // Artist, album and year are cleared on both branches, so onPrepareDialog
                    // hides those rows for every result shown through this method.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    // A new result starts at the top of the dialog rather than at a scroll offset
                    // kept from an earlier track.
                    infoScrollY = 0;

                    // Must be set before showDialog, because onPrepareDialog fills the dialog only
                    // while showingInfo is true.
                    showingInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows a dialog with the given message; the listeners passed in by requestStorageAccess and
     * requestWriteSettingsAccess switch on the button id and treat anything but the positive
     * button, and a cancel, as a refusal that clears the pending request.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.c.a(this).b(message).a(onClickListener).b(onClickListener).a(onCancelListener).b().show();
    }
	
	private boolean isDifferentFromLastHtml(String html) {
        // Null counts as not different; any other string differs unless it equals lastHtml, so
        // every non-null string differs while lastHtml is null.
        return ((html != null) && (!html.equals(lastHtml)));
    }
	
    /**
     * Null or empty text shows nothing; otherwise the single reused toast gets the new text.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

	
	/**
	 * Sets accentColor and dimColor and tints the player controls with them. A colour of -1 means
	 * to take the text colour of the toolbar theme; if that theme attribute does not resolve, the
	 * previous accentColor is kept. onCreate passes -1 and onToolbarSwatchReady passes the swatch
	 * foreground.
	 */
	private void applyColors(int color) {
        //-------------------------------------------------------
        // Accent color (for non-toolbar items)
        //-------------------------------------------------------
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            accentColor = color;
        }

        // Dim color (for the shuffle/repeat indicators)
        dimColor = accentColor;
        // The dim shade defaults to the accent and is replaced by the theme's secondary text
        // colour when the toolbar theme resolves.
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
        }

        //-------------------------------------------------------
        // Apply accent color
        //-------------------------------------------------------
        // Control buttons
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        // Time/info display
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }

        // Previous/next/shuffle/repeat icons
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        // Timer display
        TextView durationView = (TextView) findViewById(R.id.time_total);
        if (durationView != null) {
            durationView.setTextColor(accentColor);
        }
    }

    /**
     * Hands one playlist track to SetRingtoneService as a sound of the given RingtoneManager type.
     * Checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, and for ringtones a telephony radio; the first failure shows a long toast and stops.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (playlist != null) {
                // An invalid position leaves item null, which reports could-not-get-selected-item
                // rather than throwing.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // Live streams cannot be used as sounds
                    if (item.type.isLiveStream()) {
                        // getSoundTypeLabel throws for any type other than the three
                        // RingtoneManager constants that the callers here pass.
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG
                        ).show();
                    } else if (!hasCellularNetwork() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // No ringtone on devices without telephony
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG
                        ).show();
                    } else {
                        // The service gets the item, the playlist folder and the type; its
                        // RINGTONE_SET or ERROR broadcast arrives at SetRingtoneReceiver.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Looks the total-time view up once and skips silently when the layout has none.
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
     * Starts one track: the local playlist's index is set first, then the item comes from the
     * adapter, and nothing more happens unless both an item and a service exist. The playlist is
     * pushed into the service before the play intent carries the index. titleView is nulled so the
     * next updateProgressBar fetches the view again and sets the service's now-playing text, which
     * it only does while titleView is null.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Target the service to handle intent
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                                              this, audioService.getClass()
            );
            serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Clear cached reference to the title view
            titleView = null;

            // When not bound, binding here lets onServiceConnected refresh the display; when
            // bound, the display is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Already bound: refresh the progress display
                updateProgressBar();
            }
        }
    }

    /**
     * Lazy lookup like setTotalTimeText; the blink timer and the state broadcasts rely on
     * currentTimeView having been set through this method.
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
	 * Returns audio_event, the lowercase call turning Audio into audio.
	 */
	private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    private boolean hasCellularNetwork() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private String getSoundTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        // Reached only for types other than ringtone, notification and alarm.
        throw new IllegalArgumentException("Invalid type: " + type);
    }
	
	/**
	 * With the refresh item present it starts the spin and clears the deferred flag; without it
	 * the flag makes onCreateOptionsMenu start the spin later.
	 */
	private void startRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.g.b(refreshItem);
            progressWhenReady = false;
        } else {
            // Prepare to start progress when action is ready
            progressWhenReady = true;
        }
    }
	
	/**
	 * The deferred flag is cleared on both paths, so a spin requested before the menu existed is
	 * dropped as well.
	 */
	private void stopRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.g.a(refreshItem);
        }

        progressWhenReady = false;
    }

    private void setTrackTitle(String text) {
        // Stored before the view check so the text is saved in instance state even when the view
        // does not exist.
        statusText = text;

        if (titleView == null) {
            // Get anchors
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Starts a re-expansion of the playlist in the manager service. The new playlist with the
     * saved shuffle and repeat modes is handed over through the manager's static current playlist,
     * the intent names the resource arrays holding files, titles, descriptions and types, and the
     * result is saved to the same JSON file. The refresh spin runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237701.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio237701_PlaylistManager.class);
        PlaylistExpander builder = new PlaylistExpander(this);
        builder.id = "Audio237701/playlist_719654_605300_237701";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        // The id matches the one used in onCreate, so both builders describe the same playlist.
        Playlist newPlaylist = builder.build();
        // Must come before startService so the manager finds this playlist when it handles the
        // intent.
        Audio237701_PlaylistManager.setCurrentPlaylist(newPlaylist);

        expandIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio237701_track_files);
        expandIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio237701_track_titles);
        expandIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio237701_track_descriptions);
        expandIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio237701_track_types);
        expandIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237701_playlist.json");
        expandIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshSpin();
    }

	/**
	 * The first call creates the adapter with this activity as its listeners and gives it the
	 * cache service; later calls only swap in the current playlist. It then scrolls to the
	 * position saved by savePlaylistState and, if a refresh waits, starts track 0 when the service
	 * is stopped, or paused on a different playlist.
	 */
	private void refreshListAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio237701));
                // The rows show the cache entries' states, also when the cache was loaded first.
                ((PlaylistAdapter) recyclerView.getAdapter()).setCache(cacheService);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll back to saved position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // The index defaults to 0 when nothing was saved.
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                // A service playing, or paused on this same playlist, is left alone; the pending
                // refresh is still cleared below.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

	/**
	 * Reads REPEAT_MODE from the shared preferences with OFF as default. valueOf either returns a
	 * constant or throws for an unknown name, so the playlist, service and OFF fallbacks are
	 * reached only when getSharedPreferences returns null.
	 */
	private RepeatMode getRepeatMode() {
        RepeatMode mode = null;

        SharedPreferences settings = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            mode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;

        SharedPreferences settings = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            mode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

	/**
	 * Stores the first fully visible row in this activity's preferences so refreshListAdapter can
	 * scroll back to it, and records the playlist's playback state and current index. Without a
	 * layout manager nothing is saved.
	 */
	private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, so 0 is stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }

            // Save the list position and player state
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause returns
                    // or the expansion starts.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves the current playlist to the shared JSON file through the manager service; the playlist
     * goes over through the manager's static current playlist, set before the intent is started.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237701.PlaylistManager.action.SAVE", null, this, Audio237701_PlaylistManager.class);
        saveIntent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237701_playlist.json");
        Audio237701_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Gives the service a newly loaded or expanded playlist while keeping what the service is
     * playing. If the service's list does not match the current local list and its tracks differ
     * from the new list, the method returns without touching the service. Otherwise the service's
     * current track is located in the new list, its playback state is copied over, and the new
     * list becomes the service's.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Called before any comparison between the playlists.
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist)) {
                    // Keep the service's current track only if the track lists match
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service list's own index is trusted only if it still points at the item
                    // the service is playing.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // The track is looked up by item first and by URI second; for example,
                            // a track at index 2 in the service list found at index 5 in the new
                            // list makes 5 the new current index.
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 from a failed lookup leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Take over the playback state of the service
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // startIndex is reset to 0 here as in every other place that sets the service's
            // playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
	
	/**
	 * ONE_TRACK shows the repeat-one icon in the accent colour, ALL_TRACKS the plain repeat icon
	 * in the accent colour, and OFF or anything else the plain repeat icon in the dim colour.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL and any other value show the shuffle icon in the dim colour; SHUFFLE keeps the
     * current drawable and only tints it with the accent colour.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the icon and saves
     * the mode as REPEAT_MODE so getRepeatMode returns it later. The menu passes a null message,
     * so only button taps show a toast.
     */
    private void applyRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save this mode for the next time
        SharedPreferences settings = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, shuffling the local one
     * when SHUFFLE is chosen, then updates the icon and saves PLAYLIST_MODE. A null or empty
     * message shows no toast.
     */
    private void applyShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the current service (if any)
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // Re-shuffle unless it is the same as the local playlist
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Without a local playlist the service list counts as changed and is shuffled;
                // when it holds the same tracks as the local list it is not shuffled a second
                // time.
                boolean tracksChanged = true;
                if (playlist != null) {
                    tracksChanged = !servicePlaylist.isSameAs(playlist);
                }
                if (tracksChanged) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the shuffle icon
        updateShuffleIcon(shuffleMode);

        // Save this mode for the next time
        SharedPreferences settings = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

	private boolean isPlayingCurrentPlaylist() {
        // Both must exist and the local playlist must match the service's; the receivers, seek bar
        // and prev/next buttons use this to ignore a service that plays some other list.
        return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
    }
	
	/**
	 * Exactly one of play and pause is visible. Pause is shown only when isPlaying is true and the
	 * service is playing this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
        // For example, a service playing another playlist passes isPlaying true but still shows
        // the play button here.
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
	 * Records the pending sound request and asks the user to allow writing system settings. The
	 * positive button opens the system screen for this package with request code 50;
	 * onActivityResult then continues with requestStorageAccess. Any other button or a cancel
	 * clears the pending pair.
	 */
	private void requestWriteSettingsAccess(int request, int arg) {
        pendingRequest = request;
        pendingArg = arg;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequest = -1;
                            pendingArg = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                    pendingRequest = -1;
                    pendingArg = -1;
                }
            }
        );
    }
	
	/**
	 * Re-reads the seek bar every call and enables it only while the service plays this playlist.
	 * With a track loaded, the bar's maximum is the service duration and its progress the service
	 * position, in the units the service returns, and the time texts follow; an unknown position
	 * or duration of -1 shows 0:00. While playing, progressUpdater is posted to keep the bar
	 * moving.
	 */
	private void updateProgressBar() {
        // Get UI references
        progressBar = (SeekBar) findViewById(R.id.seekbar);

        if (progressBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Maximum progress equals the duration
                    progressBar.setMax(audioService.getDuration());

                    // The title is set from the service only when the view reference was cleared,
                    // as playTrack and onStop do.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    // Position is -1 when unknown
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Duration is -1 if unknown
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // If the audio is playing, update the progress bar every second
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // When the user seeks, change the elapsed time shown
                        if (fromUser && (audioService != null)) {
                            // A drag moves playback only while the service still plays this
                            // playlist, but the time text follows the drag either way.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do here...
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do here...
                    }
                });

                // Setting (or clearing) the current play/pause state
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable control until service loaded
                progressBar.setEnabled(false);
            }
        }
    }
	
	// MainActivity/DetailActivity overrides
    protected String getActivityTitleForAnalytics() {
        // Title this screen reports for analytics.
        return getString(R.string.Audio237701_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Parent activity overrides
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Activity overrides
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent can be reached for the material style.
        return helper.isReachable(this, "material");
    }
	
	protected boolean isToolbarEnabled() {
        return true;
    }
	
	/**
	 * Handles the return from the write-settings screen, request code 50. If writing is now
	 * allowed and a sound request waits, it moves on to the storage permission step; otherwise the
	 * waiting request is dropped. super receives every result.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both parts must be set; a request without a list position is not continued.
                if ((pendingRequest != -1) && (pendingArg != -1)) {
                    requestStorageAccess(pendingRequest, pendingArg);
                }
            } else {
                pendingRequest = -1;
                pendingArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
	
	public void onBackPressed() {
        super.onBackPressed();
    }
	
	/**
	 * Dispatches the player buttons by view id. Shuffle toggles between SEQUENTIAL and SHUFFLE
	 * with a toast; repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its
	 * own toast.
	 */
	public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// The service is given the local playlist before each play, so play starts
					// this screen's list even if the service held another.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					// Target the service to handle intent
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					// Starts at the local playlist's current index, or 0 without a playlist.
					serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);

					getEventKey();
                    getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(serviceIntent);
                }
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(serviceIntent);
                }
			} else if (id == R.id.prev) {
				// See if we should send the action to the current service, or just set
				// the playlist index in the local playlist.
				if (isPlayingCurrentPlaylist()) {
					// While the service plays this list, previous and next go to the service;
					// otherwise only the local playlist moves and the rows are redrawn, with no
					// intent to the service.
					Intent serviceIntent = new Intent(audioService.getRewindAction(), null,
						this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// See if we should send the action to the current service, or just set
				// the playlist index in the local playlist.
				if (isPlayingCurrentPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getSkipAction(), null,
						this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The current mode comes from preferences, so the toggle follows what was last
				// saved.
				ShuffleMode newMode = getShuffleMode() == ShuffleMode.SEQUENTIAL ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
				int toastText = newMode == ShuffleMode.SHUFFLE ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off;
				applyShuffleMode(newMode, getString(toastText));
			} else if (id == R.id.indicator_repeat) {
				RepeatMode currentMode = getRepeatMode();

				// Toggle to the next repeat mode
				switch (currentMode) {
					case OFF:
						applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
    }
	
	/**
	 * The menu item id is the list position and the group id selects the action. Group ids match
	 * those added in onCreateContextMenu. A -1 position or an unknown group falls through to
	 * super.
	 */
	public boolean onContextItemSelected(MenuItem item) {
        // Every listed case reports the item handled even when its preconditions fail and nothing
        // happens.
        boolean handled = true;
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
				case 1: // Ringtone
                    if (ringtoneEnabled) {
                        // Sound requests pass two permissions in turn: writing system settings
                        // first, then storage. For example, on API 23 without write access, group
                        // 1 at position 4 leads to the settings screen, then onActivityResult,
                        // then requestStorageAccess(1, 4) and finally setAsSound(4,
                        // TYPE_RINGTONE).
                        if (canWriteSettings()) {
                            requestStorageAccess(1, position);
                        } else {
                            requestWriteSettingsAccess(1, position);
                        }
                    }
                    break;
			case 2: // Notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAccess(2, position);
                        } else {
                            requestWriteSettingsAccess(2, position);
                        }
                    }
                        break;
			case 3: // Alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAccess(3, position);
                        } else {
                            requestWriteSettingsAccess(3, position);
                        }
                    }
                        break;
			// Shares the track's text through a plain ACTION_SEND intent with text/plain type.
			case 4: // Share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                String listeningTo = buildNowPlayingText(trackItem);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to,
                                        ThemeColors.getName(this, defaultColor));
                                }
		                        shareIntent = new Intent(Intent.ACTION_SEND);
		                        shareIntent.setType("text/plain");
		                        shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG
                            ).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
			// Only records the track and opens the progress dialog; onPrepareDialog for
			// DIALOG_EXAMINE_PROGRESS starts the lookup from pendingItem.
			case 6: /* Track information */
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (trackItem.type.isLiveStream()) {
                                pendingItem = trackItem;
                            } else {
                                pendingItem = trackItem;
                            }
                            showDialog(DIALOG_EXAMINE_PROGRESS);
                        }
                    }
                    break;
			// Downloads only downloadable tracks that are not live streams. A bound cache service
			// is called directly; otherwise a DOWNLOAD intent with AUTOPLAY true starts the cache
			// service, and AudioCacheServiceReceiver plays the track when a broadcast carries that
			// flag.
			case 11: /* Download */
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (trackItem.isDownloadable()) {
                                if (!trackItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(trackItem.uri, false, true);
                                    } else {
                                        Intent downloadIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", trackItem.uri);
                                        downloadIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);

                                        startService(downloadIntent);
                                    }

                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
            // Same as case 11 but with AUTOPLAY false, so finishing the download does not start
            // playback.
            case 12: /* Download in Background */
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (trackItem.isDownloadable()) {
                                if (!trackItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(trackItem.uri, false, false);
                                    } else {
                                        Intent downloadInBackgroundIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadInBackgroundIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", trackItem.uri);
                                        downloadInBackgroundIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);

                                        startService(downloadInBackgroundIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
            // Cancelling needs a bound cache service; there is no intent path for it.
            case 13: /* Cancel Download */
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
            // Cases 14 and 15 both start the track through playTrack, which sends the index to the
            // service.
            case 14: /* Play in Background */
                    playTrack(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
            case 15: /* Play from Beginning */
                    playTrack(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
            // Acts only when the position is the current track of the playlist the service is
            // playing; other positions are reported handled but change nothing.
            case 16: /* Pause Playing */
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
			case 17: /* Stop Playing */
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
            // For the current track the service seeks to 0; for any track with a bound cache, 0 is
            // stored under the track's URI. The rows are redrawn only if one of these happened.
            case 18: /* Stop and Restart */
                    if ((audioService != null) && (playlist != null)) {
                        boolean updated = false;
                        // See if we're playing this stream
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.putInt(playlist.getUri(position), 0);
                            }

                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.putInt(playlist.getUri(position), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
            // Deletes through the bound cache service, or through a DELETE intent to
            // AudioCacheService when it is not bound.
            case 19: /* Delete stored file */
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(trackItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", trackItem.uri);

                                startService(deleteIntent);
                            }
                        }
                        }
                    break;
            default:
                    handled = false;
                    break;
            }
        } else {
            handled = false;
        }

        // Unhandled items, position -1 and unknown groups included, go to super.
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in a fixed order: inflate the music controls, wire the buttons and list,
     * restore saved state, then choose how to get the playlist. When the manager is idle, an
     * expandable playlist is loaded from its saved file and a plain one is built at once from the
     * resource arrays; when the manager is busy, its broadcast delivers the list later. Volume
     * keys, the ad, the display rotation and the colours come last, applyColors after the controls
     * exist.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio237701_activity_title);

        // Initialize the expanded music controls view
        View view = null;

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);

            view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get anchors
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

        // Previous/Next buttons
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Prepare the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip
        // relayout of itself.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = ThemeColors.getDefault(this);
        }

        // Whether track info was being fetched or shown
        boolean newCall = false;

        if (savedInstanceState != null) {
            // Restore intermediate activity state
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // newCall is true when a lookup was under way or the info dialog was open, and it
            // makes the load below pass an age limit of 0 instead of the usual one.
            newCall = (pendingItem != null);
            if (!newCall) {
                newCall = showingInfo;
            }

            // Data for the track info dialog
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Data for the activity's view/refresh states
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restore the state of the flag indicating it's possible to expand tracks later
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Reset the refresh pending state
        refreshPending = false;

        // See if the playlist manipulation service is loading or expanding
        if (!Audio237701_PlaylistManager.isLoadingOrExpanding(this)) {
            //-------------------------------------------------------
            // Not loading  or expanding: build the playlist if needed
            //-------------------------------------------------------
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio237701_track_types, R.array.Audio237701_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // Since lists are expanded externally, need to load the playlist from disk
                long maxAgeMillis = !showingInfo && !newCall ? 86400000L : 0L;
                // The age limit is 86400000 ms, 24 hours, unless track info was involved; the list
                // then arrives through PlaylistManagerReceiver.
                loadSavedPlaylist(maxAgeMillis);
            } else {
                PlaylistExpander builder = new PlaylistExpander(this);
                builder.id = "Audio237701/playlist_719654_605300_237701";
                // Same id as expandPlaylist, with the resource arrays read here instead of by the
                // manager.
                builder = builder.withResources(this, R.array.Audio237701_track_files, R.array.Audio237701_track_titles, R.array.Audio237701_track_descriptions, R.array.Audio237701_track_types);
                builder.expandMode = ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();

                playlist = builder.build();
                // The adapter is filled right away because no manager broadcast follows in this
                // case.
                refreshListAdapter();
            }
        } else {
            // After recreation the restored values of these flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio237701_track_types,  R.array.Audio237701_track_files);

                refreshNeeded = playlistExpandable;
            }

            // Show spinning progress
            if (Audio237701_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad view (if any)
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save initial hardware (Display) rotation
        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The rotation is read once here.
            rotation = display.getRotation();
        }
        // -1 asks applyColors for the toolbar theme colours until onToolbarSwatchReady supplies a
        // foreground.
        applyColors(-1);
    }
	
	/**
	 * Builds the two managed dialogs of this screen and leaves other ids to super. The track info
	 * dialog's view is kept in infoView so onPrepareDialog and onSaveInstanceState can reach its
	 * rows and scroll view; its click and cancel listeners clear showingInfo.
	 */
	protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflate the View for the dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.c.a(this).a().a(infoView).a(new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                showingInfo = false;
                            }
                        }
                    ).a(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingInfo = false;
                            }
                        }
                    ).b();

                break;
            case DIALOG_EXAMINE_PROGRESS:
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and forgets its track;
                // with no task running the cancel does nothing more here.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface di) {
                            if (infoTask != null) {
                                // Cancel the track info task
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_EXAMINE_PROGRESS);
                            }
                        }
                    }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }
	
    /**
     * Inflates the options menu, pins the share item to the toolbar when sharing is enabled and
     * removes it otherwise, and keeps the refresh item only when refreshNeeded, starting a spin
     * that was requested before the item existed.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Configure the "share" menu item
        if (shareMenuEnabled) {
            // Specify which item is the "share" type
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Set it to always be visible
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // See if the playlist is expandable
        if (refreshNeeded) {
            // Playlist is expandable
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshSpin();
            }
        } else {
            // Clearing the reference makes later spin requests wait through progressWhenReady.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
	
	/**
	 * Cancels any track info lookup and forgets the service and pending track; the blink timer is
	 * stopped so it no longer touches the views.
	 */
	protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
    }
	
	/**
	 * Handles the toolbar items. Share builds text from the service's now-playing text and, for a
	 * remote current item, its URI; without a loaded service track it uses the local current item;
	 * an empty result falls back to the name of the default theme colour. Refresh saves the list
	 * position before re-expanding so the list can scroll back when the new list arrives.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String text = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    // Get the current track information
                    String title = audioService.getNowPlayingText();
                    // A text equal to no_track is not shared, since it names no track.
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += item1.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Reached when neither the service nor the local playlist gave a track.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                        ThemeColors.getName(this, defaultColor));
                }

                Intent shareActivityIntent = new Intent(Intent.ACTION_SEND);
                shareActivityIntent.setType("text/plain");
                shareActivityIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareActivityIntent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat options count as handled only when a local playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }
	
	/**
	 * Saving the list position here keeps it for the next refreshListAdapter, also when the
	 * activity is later destroyed.
	 */
	protected void onPause() {
        super.onPause();

        savePlaylistState();

        retaining = false;
    }
	
	/**
	 * Fills a managed dialog before each showing. For the track info dialog every section follows
	 * one rule: heading, divider and text are shown when the stored text is non-empty and hidden
	 * otherwise, the title falling back to track_has_no_title. For the progress dialog it starts
	 * the lookup for pendingItem.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingInfo) {
                if (infoView != null) {
                    // Set track title text
                    TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if ((infoTitle != null) && (infoTitle.length() > 0)) {
                            titleText.setText(infoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Set artist/performer (or hide)
                    View artistHeading = infoView.findViewById(R.id.artist_heading);
                    View artistLine = infoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);

                    if ((infoArtist != null) && (infoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(infoArtist);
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

                    // Set album (or hide)
                    View albumHeading = infoView.findViewById(R.id.album_heading);
                    View albumLine = infoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) infoView.findViewById(R.id.album_text);

                    if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(infoAlbum);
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

                    // Set year (or hide)
                    View yearHeading = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) infoView.findViewById(R.id.year_text);

                    if ((infoYear != null) && (infoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(infoYear);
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

                    // Set Shoutcast info (or hide)
                    View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);

                    if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(infoShoutcast);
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

                    // Set description text (or hide)
                    View descriptionHeading = infoView.findViewById(R.id.description_heading);
                    View descriptionLine = infoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);

                    if ((infoDescription != null) && (infoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(infoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scroll = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Posted so the scroll runs after the dialog has laid out the
                                // description text.
                                scroll.post(new Runnable() {
                                        public final void run() {
                                            scroll.scrollTo(0, infoScrollY);
                                        }
                                    }
                                );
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
            }
        } else if (id == DIALOG_EXAMINE_PROGRESS) {
            // The lookup depends on the track: live streams get a metadata fetch unless their URI
            // equals lastHtml, assets are read through an asset file descriptor, and other tracks
            // by URI through FileInfoTask. Each path stores its task in infoTask so a cancel can
            // stop it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingItem = item;
                        // The callback is built from this activity and the track.
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio237701$16(this, item));
                        infoTask = metadataTask;

                        // Start the task
                        metadataTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfoDialog(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener callback = new Audio237701$17(this, item);

                    // Start the task
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String itemUri = item.uri;
                            String assetsFolder = playlist != null ? playlist.folder : null;
                            // The playlist folder, when non-empty, prefixes the asset path; for
                            // example folder music and URI a.mp3 give music/a.mp3.
                            String assetUri = assetsFolder != null && !"".equals(assetsFolder) ? assetsFolder + "/" + itemUri : itemUri;

                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetUri) });
                        } catch (IOException e) {
                            e.printStackTrace();

                            // An asset that cannot be opened ends the lookup and shows the
                            // title-only dialog instead.
                            infoTask = null;
                            pendingItem = null;

                            // Show the minimal dialog
                            if (handler != null) {
                                handler.post(new Runnable() {
                                        public final void run() {
                                            showTrackInfoDialog(item, TrackInfo2.empty());
                                        }
                                    }
                                );
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        infoTask = fileTask;
                        fileTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // No track; just close the progress dialog
                if (handler != null) {
                    // Posted, so the dialog is removed after showDialog has finished with it.
                    handler.post(new Runnable() {
                            public final void run() {
                                removeDialog(DIALOG_EXAMINE_PROGRESS);
                            }
                        }
                    );
                }
            }
        }
    }
	
	/**
	 * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
	 * is shown. For example, a saved ALL_TRACKS checks repeat_mode_all; a mode outside the three
	 * keeps repeat_mode_off.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
        //---------------------------------------------
        // Check Shuffle Mode submenu option based on current setting
        //---------------------------------------------
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();

                item = subMenu.findItem(mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        //---------------------------------------------
        // Check Repeat Mode submenu option based on current setting
        //---------------------------------------------
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int menuOptionId = R.id.repeat_mode_off;

                switch (mode) {
                    case OFF:
                        menuOptionId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuOptionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuOptionId = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(menuOptionId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
	
	/**
	 * Request codes 1 to 3 are the sound types used by requestStorageAccess. The list position
	 * comes from pendingArg, which must still hold the value set there. An empty grantResults array, as
	 * when the request is interrupted, sets nothing. The pending pair is cleared on every path.
	 */
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first result is checked, since each request asks for one permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequest = -1;
        pendingArg = -1;
    }
	
	/**
	 * Only for expandable playlists: a stored EXPANDED status expands again and SAVED reloads the
	 * file with a 24-hour limit; other statuses change nothing.
	 */
	protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Resume the ad view
            AdManager.refresh();

            PlaylistStatus status = Audio237701_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadSavedPlaylist(86400000L);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
	
	protected void onResume() {
        super.onResume();
    }
	
	public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before handing back the retained object; onPause clears it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
	
	/**
	 * Keys here must match those read in onCreate. The pending track is stored only while a lookup
	 * runs, and the scroll offset is read from the live dialog only while it is shown; otherwise
	 * that key is absent and onCreate reads 0.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingInfo);
        if (showingInfo && (infoView != null)) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
	
	/**
	 * Binds the player service, registers the receivers, and for the podcast player also binds the
	 * cache service. Binding completes later, so the updateProgressBar call at the end sees either
	 * no service or the reference kept from an earlier start, and onServiceConnected refreshes the
	 * display again once connected.
	 */
	protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
		
		// Bind to Player service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // Binding does not start the service; BIND_AUTO_CREATE creates it if needed.
            Intent serviceIntent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
		
		// Register the broadcast receivers for service and playlist status
        if (audioReceiver == null) {
            // The service reports its state, text, position, track and error changes under these
            // actions.
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio237701.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237701.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237701.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The podcast player keeps remote tracks in the download cache.
        if (streamType == PlayerType.PODCAST) {
            // Binding leads to cacheConnection, which asks the cache to load; the LOADED broadcast
            // then reaches the receiver registered below.
            if (!cacheBound) {
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
            if (cacheReceiver == null) {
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

        // Initialize UI
        updateProgressBar();
    }
	
	/**
	 * Reverses onStart: saves the playlist file when expandable and the manager is not already
	 * saving or expanding, cancels the sync task, unbinds both services and unregisters every
	 * receiver. The title and seek bar references are dropped so the next start looks them up
	 * again, and the refresh spin is stopped.
	 */
	protected void onStop() {
        super.onStop();

        // Save playlist if expandable
        if (playlistExpandable && !Audio237701_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
		
		// Cancel the cache sync task
        if (cacheTask != null) {
            // Cancelling makes the loop in doInBackground stop at its next check, and onCancelled
            // runs instead of onPostExecute.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from the player service and unregister receivers
        if (serviceBound) {
            // serviceBinding is cleared only together with a completed binding.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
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
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        titleView = null;
        progressBar = null;
		
		stopRefreshSpin();
    }

    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // Toolbar or status bar are being themed; handle accordingly
        if (backgroundColor != -1) {
            // -1 as background means no swatch colour and leaves the controls as they are; the
            // foreground goes to applyColors either way, where -1 means the toolbar theme colour.
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(foregroundColor);
    }

    protected void onUserLeaveHint() {
    }
	
	/**
	 * The layout must contain the ids looked up in onCreate, in particular R.id.recycler.
	 */
	protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
	
	// Listeners
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    // Context menus
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // The item id of every entry is the list position, which onContextItemSelected reads back.
        // Entries are added for groups 6, 1, 2, 3 and 4 only, each behind its flag; an invalid
        // position adds nothing.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            // Use the track title as the menu header, with the position as item ID
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);

                // Track info
                int groupId = 6;

				// Added only when the playlist returns an item for the position.
				menu.add(groupId, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

			// Ringtones only on devices with telephony
            if (ringtoneEnabled && hasCellularNetwork()) {
                //  Ringtone
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                //  Notification sound
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                //  Alarm sound
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
	
	// Broadcast receivers
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED sets
         * buttons, blinking and progress for the new state and redraws the rows; POSITION_CHANGED
         * moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the
         * title.
         */
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Don't process actions for tracks not in the current playlist
            if (isPlayingCurrentPlaylist()) {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);

                    // valueOf throws for a name that is not a PlaybackState.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing and Stopped reset the bar and time to 0; Playing hands over to
                        // updateProgressBar, which also restarts progressUpdater.
                        case Preparing:
                            // Show the actual track title when preparing to play it
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Hide play, show pause
                            updatePlayPauseButtons(true);

                            // Stop blinking and make the current time visible
                            if ((blinkTask != null) && (currentTimeView != null)) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Player is preparing, reset the progress indicators
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // Update the progress display when playing starts
                            updateProgressBar();

                            // Enable the pause button (but only if playing)
                            updatePlayPauseButtons(true);

                            // Stop blinking and make the current time visible
                            if ((blinkTask != null) && (currentTimeView != null)) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            // Blink the current time while paused
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        case Stopped:
                            // The bar is looked up again because onStop may have cleared the
                            // reference.
                            if (progressBar == null) {
                                progressBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            // Enable the play/disable the pause button
                            updatePlayPauseButtons(false);

                            // Stop blinking and make the current time visible
                            if ((blinkTask != null) && (currentTimeView != null)) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is emptied unless it is null or already shows no_track.
                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }

                    // Refresh the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressBar != null) {
                        int position = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; non-empty text while the service is stopped
                    // blanks the title instead, unless the title is null or no_track, so a stopped
                    // player does not flash a track name.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else {
                        // Don't flicker status in cases where we're not playing (except if "no track")
                        if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }

                    setTrackTitle(text);
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                    // A missing message leaves the title as it is.
                    String errorMessage = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        // Show status text
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
	
	/**
	 * Reacts to cache broadcasts: LOADED starts a CacheSyncTask, ERROR shows its message, and any
	 * other broadcast carrying AUTOPLAY true plays the downloaded track by looking its URI up in
	 * the playlist. Every broadcast then hands the cache service to the adapter again so the rows
	 * show current states.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                cacheTask = new CacheSyncTask();
                // The owner must be set before execute, since doInBackground reads all its state
                // through it.
                cacheTask.owner = Audio237701.this;
                cacheTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            } else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null) {
                // Downloaded to be played: it plays from the cache.
                playTrack(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }

            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
        }
    }	
	
    /**
     * Both outcomes of SetRingtoneService are received and need nothing further here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED replace the local playlist with the manager's,
     * reapply the saved modes, sync it into the service and refresh the list and icons; NOT_LOADED
     * falls back to expanding; ERROR with ERROR_EXPANDING stops the spin.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public final void onReceive(Context context, Intent intent) {
            boolean updatePlaylist = true;

            String action = intent.getAction();

            if ("com.talvalia.anna.All.fayrouz2018.Audio237701.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the local playlist is replaced, so it compares the service list
                // with the old local list; without a service it is false.
                updatePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                                 audioService.getPlaylist().matches(playlist));

                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio237701_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // Set the current playlist, repeat, and shuffle states in this invocation
                    playlist = loadedPlaylist;
                    // The saved modes override whatever the manager's playlist carried.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Make the list available to the service
                    syncServicePlaylist(playlist);

                    refreshListAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back to the same file right after loading.
                    savePlaylistFile();

                    // True only when the service had no list or had the old local one.
                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateProgressBar();

                    // Blink the current time while paused
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist: expand it
                expandPlaylist();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237701.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as for LOADED; no save follows here because expandPlaylist asked the
                // manager to save after expanding.
                updatePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                                 audioService.getPlaylist().matches(playlist));

                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();
                Playlist expandedPlaylist = Audio237701_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    // Set the current playlist, repeat, and shuffle states in this invocation
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Make the list available to the service
                    syncServicePlaylist(playlist);

                    refreshListAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop spinning the refresh icon
                stopRefreshSpin();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237701.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237701.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws for an unknown status name; statuses other than
                    // ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop the spin for the refresh icon
                            stopRefreshSpin();
                            break;
                    }
                }
            }
        }
    }
	
	// Utility classes
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache receiver before execute; all reads go through it.
         */
        Audio237701 owner;

        /**
         * Runs on a background thread over the whole local playlist and reconciles each cache
         * entry with its file and the player. A downloaded entry loses its flag when caching is
         * off or its file is gone; QUEUED entries download when auto download is on; PLAYING or
         * STREAMING entries of other tracks become STOPPED; the service's current track becomes
         * STREAMING, PLAYING or PAUSED while playing or paused. The result says whether anything
         * changed.
         */
        protected final Object doInBackground(Object[] objs) {
            boolean updated = false;

            if ((owner.playlist != null) && (owner.cacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cacheQueueEnabled = CacheSettings.isAutoDownloadEnabled();

                // See if we're playing back this stream or not
                if (owner.audioService != null) {
                    boolean userPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // For a service on another list, each track is compared with an empty item.
                    AudioItem currentItem = userPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    // The cancel check runs before each track, so onStop ends the loop early.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A removable entry keeps its flag only while caching is
                                    // on and its file still exists on disk. Otherwise the flag is
                                    // cleared.
                                    boolean isCachedFile = cacheEnabled && Audio237701.isCachedFile(owner, uri);

                                    if (!isCachedFile) {
                                        owner.cacheService.putBoolean(uri, false);
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState newState = cacheItem.state;

                                // Download queued items if queueing is enabled
                                if (cacheQueueEnabled && (newState == CacheItem.CacheState.QUEUED)) {
                                    // Live streams and tracks not marked downloadable are not
                                    // downloaded.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((newState == CacheItem.CacheState.PLAYING) || (newState == CacheItem.CacheState.STREAMING)) {
                                    if (!userPlaylist || !isCurrent) {
                                        // Not in this service's playlist or not the current track
                                        owner.cacheService.putEntry(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // For example, the current track of this list playing from a stream
                            // becomes STREAMING, and paused it becomes PAUSED; stopped, this block
                            // leaves its entry as it is.
                            if (userPlaylist && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.putEntry(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        owner.cacheService.putEntry(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.putEntry(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }

                } else {
                    // No player service: only update the cached file flags
                    int count = owner.playlist.size();
                    // Without a player service there is no current track, so only the downloaded
                    // flags are checked.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean isCachedFile = cacheEnabled && Audio237701.isCachedFile(owner, uri);

                                    if (!isCachedFile) {
                                        owner.cacheService.putBoolean(uri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cache = owner.cacheService;
            }

            return new Boolean(updated);
        }

        protected final void onCancelled() {
        }

        /**
         * The rows are redrawn only when the task ran to the end and changed at least one entry.
         */
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            if (!isCancelled() && updated && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }	
	
	/**
	 * Ids for the managed dialogs; onCreateDialog and onPrepareDialog switch on them and pass
	 * others to super.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_EXAMINE_PROGRESS = 3;
	
	/**
	 * The cache service maps a URI to a stored file path, and the entry counts as cached only if
	 * that file exists. No cache service, or a null or empty URI, gives false.
	 */
	private static boolean isCachedFile(Audio237701 activity, String uri) {
        boolean isCached = false;

        if ((activity.cacheService != null) && (uri != null) && (uri.length() > 0)) {
            isCached = new File(activity.cacheService.getString(uri)).exists();
        }

        return isCached;
    }	

    // Empties the texts that the track info dialog shows.
    static void clearTrackInfoFields(Audio237701 activity) {
        // Empty strings make onPrepareDialog hide every row and show track_has_no_title as title.
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = "";
    }

    // A new track info starts at the top of the dialog.
    static void prepareTrackInfoView(Audio237701 activity) {
        // The next description scroll in onPrepareDialog then goes to the top.
        activity.infoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    static void updateTrackInfoView(Audio237701 activity) {
        if (activity.infoView != null) {
            // The info view must contain the scroll view, since the lookup result is used without
            // a check.
            activity.infoView.findViewById(R.id.scrollview).scrollTo(0, activity.infoScrollY);
        }
    }
}
