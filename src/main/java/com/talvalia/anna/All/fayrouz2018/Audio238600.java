/*
 * An Android screen that shows one playlist of audio tracks, controls playback through a bound
 * AudioService, and offers per-track actions from a context menu. The playlist is either built at
 * once from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio238600_PlaylistManager, whose results come back as broadcasts to PlaylistManagerReceiver.
 * The activity and the service may each hold a Playlist. The service connection and the receivers
 * reconcile the two with isSameAs, and the controls drive the service only while it holds this
 * activity's list. onStart binds the services and registers the broadcast receivers, and onStop
 * unbinds and unregisters them. Shuffle and repeat modes are kept in shared preferences, and track
 * details for a row are fetched in the background behind a loading dialog and then shown in a
 * second dialog.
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
import android.support.annotation.NonNull;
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
 * Hands itself to the controls in onCreate and to the PlaylistAdapter constructor in refreshList.
 * Button clicks therefore reach onClick, row taps reach onItemClick, and long presses reach
 * onCreateContextMenu and then onContextItemSelected.
 */
public class Audio238600 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    // Dialogs that may be shown
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this id makes onPrepareDialog start the background fetch for pendingItem. When the
     * fetch reports back, showTrackInfo removes this dialog and shows DIALOG_TRACK_INFO in its
     * place.
     */
    private static final int DIALOG_LOADING_TRACK_INFO = 3;
    /**
     * -1 means no theme color has been chosen yet, and onCreate then replaces it with
     * ThemeColors.getDefault. Its name becomes the share text when nothing else can be described.
     */
    int themeColor = -1;

    /**
     * The five text fields from here down are written by showTrackInfo, saved and restored through
     * the instance state bundle, and read by onPrepareDialog. A null or empty field hides its
     * whole section of the info dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from
     * the view while the dialog is showing, and onPrepareDialog scrolls back to it after the
     * dialog is recreated.
     */
    int trackInfoScrollY;
    /**
     * The row whose details are being fetched. It is saved as a parcelable while non-null, so a
     * recreated activity still knows a fetch was under way. It is cleared when the result arrives,
     * when the fetch cannot start, when the loading dialog is cancelled, or when the activity is
     * destroyed.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, kept so the loading dialog's cancel listener and onDestroy can
     * cancel it. showTrackInfo clears it before showing the result.
     */
    Loadable infoTask;
    /**
     * True from showTrackInfo until the info dialog is answered or cancelled. onPrepareDialog
     * fills the views only while it is set, and onCreate uses it to ask for a zero maximum age
     * when loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Compared by isNewHtml: a live-stream URI equal to this value is shown without fetching
     * station metadata. It survives recreation under the bundle key LastBad7Html.
     */
    volatile String lastBadHtml;

    // Parent navigation
    private static NavigationHelper parentNavigator = new NavigationHelper();
    private static boolean firstLaunch = true;

    /**
     * Request codes 1 to 3 double as pendingPermissionType values. handleWritePermission passes
     * the type straight to requestPermissions, so onRequestPermissionsResult can switch on the
     * request code alone.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen that requestSettingsPermission opens.
     * onActivityResult matches this code and resumes the pending request.
     */
    private static final int SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * -1 in either field means no ringtone, notification or alarm request is waiting. Both are set
     * before any prompt and read when the prompt returns. They are reset to -1 on refusal, on
     * cancel, or once the sound is applied.
     */
    private int pendingPermissionType = -1;
    private int pendingPosition = -1;

    /**
     * Primary palette color from onToolbarSwatchReady, painted behind the playback controls.
     */
    private int toolbarColor;

    /**
     * Refreshed from PodcastPreferences on every onStart. PODCAST also binds AudioCacheService and
     * listens for its broadcasts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Chooses between a playlist built directly from resource arrays and one loaded, expanded and
     * saved through Audio238600_PlaylistManager. It is kept in the instance state, so a recreated
     * activity keeps the same choice while the manager is busy; onStop and onRestart consult it
     * too.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0 and then clears the
     * flag. onCreate sets it false.
     */
    private boolean pendingPlayback;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until the options menu is created, and null whenever the refresh item is removed. While
     * it is null, startRefreshAnimation records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;

    // view displayed when getting track info
    private View trackInfoView;

    /**
     * Records a refresh animation asked for before the menu existed, so that onCreateOptionsMenu
     * can start it. It is saved in the bundle so the spinner request survives a rotation during
     * expansion.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    // color scheme choices
    private int activeColor = ~0x20000000;
    /**
     * Both colors start from the same constant and are replaced in applyThemeColors. The shuffle
     * and repeat indicators switch between the two colors to show on and off.
     */
    private int inactiveColor = ~0x20000000;

    private boolean showShareAction = true;

    // Context menu options
    private boolean alarmEnabled = true;
    /**
     * Each flag decides both whether onCreateContextMenu adds its entry and whether
     * onContextItemSelected acts on it. The ringtone entry also needs telephony before it is
     * added.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean shareEnabled = true;

    // The audio service and related objects
    private AudioService audioService;
    /**
     * This activity's list. After a service connection or a playlist load it may be the very
     * instance the service holds, so a change to one then shows in the other.
     */
    private Playlist playlist;
    private boolean serviceBound = false;
    /**
     * Set before bindService and cleared in onStop. An onStart that runs again before the
     * connection arrives therefore does not bind a second time.
     */
    private boolean serviceStarting = false;
    /**
     * On connection, the binder yields the AudioService, the seek bar and blink state catch up
     * with it, and the two playlists are reconciled. Connecting by itself sends no play intent;
     * only pendingPlayback can start a track here.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public final void onServiceConnected( ComponentName className, IBinder service )
        {
            // The binder must be a ServiceBinder; any other binder type throws ClassCastException
            // at this cast.
            audioService = (AudioService)( (ServiceBinder)service ).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A service that is already paused when the activity connects gets the blinking time
            // display, matching what a Paused state broadcast does.
            if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
            {
                if ( blinker != null )
                {
                    blinker.start();
                }
            }

            // Adopt the service's copy of this playlist, or hand ours to the service if it has none
            if ( ( playlist != null ) && ( audioService != null ) )
            {
                Playlist sp = audioService.getPlaylist();
                // Example: the service still holds this list from an earlier visit, with 10 items.
                // isSameAs is true, so the activity drops its own copy and shows the service's
                // instance with its cursor and order. If the service holds a different non-empty
                // list, neither side changes and that list stays with the service.
                if ( ( sp != null ) && ( sp.size() != 0 ) )
                {
                    if ( playlist.isSameAs( sp ) )
                    {
                        playlist = sp;
                        // As in playTrack, startIndex is reset to 0 and autoplay is switched off.
                        // No play intent is sent at this point.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay( false );

                        // The adapter, if it already exists, must show the adopted instance so
                        // that its rows follow the service's cursor.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.setPlaylist( playlist );
                        }
                    }
                }
                else
                {
                    // An absent or empty service list is replaced by this one, so that the play
                    // button and rows act on it.
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                }

                // Runs only when this activity already has a playlist. Otherwise a pending start
                // waits for refreshList.
                if ( pendingPlayback )
                {
                    playTrack( 0 );
                    pendingPlayback = false;
                }
            }

            // The indicators show the modes read from preferences, not the modes the service's own
            // list carries.
            updateShuffleIndicator( loadShuffleMode() );
            updateRepeatIndicator( loadRepeatMode() );
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public final void onServiceDisconnected( ComponentName className )
        {
            serviceBound = false;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // The audio cache service and related objects
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Bound only for the podcast player type. On connection it asks the cache to load its entries
     * from Audio238600_cache.dat. A LOADED broadcast from the cache then starts a CacheUpdateTask
     * in AudioCacheServiceReceiver.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)( (ServiceBinder)service ).serviceReference.get();
            cacheBound = true;

            cacheService.queueLoad( "Audio238600_cache.dat" );
        }

        public final void onServiceDisconnected( ComponentName className )
        {
            cacheBound = false;

            playlistTask = null;
        }
    };

    private Cache playlistTask;

    /**
     * Created for each LOADED cache broadcast and cancelled in onStop, so a running reconciliation
     * loop stops at its next isCancelled check.
     */
    private CacheUpdateTask cacheTask;

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Each tick flips currentTimeView between visible and invisible, so the time display blinks
     * while it runs. Ticks do nothing until setCurrentTime has found the time view.
     */
    private BlinkTimer blinker = new BlinkTimer( new Runnable()
    {
        public void run()
        {
            if ( currentTimeView != null )
            {
                if ( blinkVisible )
                {
                    currentTimeView.setVisibility( View.VISIBLE );
                }
                else
                {
                    currentTimeView.setVisibility( View.INVISIBLE );
                }

                // Flipped after use: a tick with blinkVisible false hides the view and sets the
                // flag, so the next tick shows the view again.
                blinkVisible = ! blinkVisible;
            }
        }
    } );

    // UI Components
    private SeekBar seekBar;
    /**
     * These views are looked up lazily by their setters and cached. onStop nulls titleView and
     * seekBar so that the next start looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A single Toast is reused by showToast, so each new message replaces the text of the same
     * toast.
     */
    private Toast toast = null;
    private boolean blinkVisible = false;

    /**
     * Created during construction on the main thread, so runnables posted by showTrackInfo and the
     * fetch fallbacks run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Updates the seek bar and time once, then re-posts itself every 1000 ms only while the
     * service reports playing. After a pause the chain ends, and updateSeekBar or a Playing
     * broadcast starts it again. It does nothing while seekBar is null, as it is after onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if ( audioService != null )
            {
                // If the seek bar is visible, update its progress
                if ( seekBar != null )
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position. The bar receives -1, which SeekBar
                    // clamps to its minimum, and the label shows 0:00.
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( TimeFormatter.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( "0:00" );
                    }

                    if ( audioService.isPlaying() )
                    {
                        // Repeat this Runnable after a short interval
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
            }
        }
    };

    /**
     * Last text given to setTrackTitle, kept even when the title view is absent. It is restored in
     * onCreate and compared with the no_track string when playback stops.
     */
    String statusText;
    /**
     * Rotation of the default display, recorded when the activity is created.
     */
    private int displayRotation = -1;

    /**
     * Builds the share text for a playlist item, wrapped in the listening_to string. With title
     * "Song", artist "A", no album and year "T", the inner text is "Song (A, T)". A web link
     * appends a space and its URI. An item with no title uses its URI alone, and a null item
     * formats an empty description.
     */
    private String describeTrack( AudioItem item )
    {
        String description = "";

        if ( item != null )
        {
            if ( ( item.title != null ) && ( item.title.length() > 0 ) )
            {
                // A non-empty title leads the text; any metadata and a remote URI are appended
                // after it.
                final String fileName = item.title;

                // Append any artist, album and year metadata
                String artist, album, title;

                boolean gotArtist = false;
                boolean gotAlbum = false;
                boolean gotTitle = false;

                // Get the metadata and see if it exists
                artist = item.artist;
                if ( ( artist != null ) && ( artist.length() > 0 ) )
                {
                    gotArtist = true;
                }

                album = item.album;
                if ( ( album != null ) && ( album.length() > 0 ) )
                {
                    gotAlbum = true;
                }

                // The local variable named title holds the item's year, so gotTitle records
                // whether a year is present.
                title = item.year;
                if ( ( title != null ) && ( title.length() > 0 ) )
                {
                    gotTitle = true;
                }

                // The item title always comes first. Metadata follows in artist, album, year
                // order, separated by commas.
                description = fileName;

                // If we have any metadata, start a parenthetical string with the fields we have
                if ( gotArtist || gotAlbum || gotTitle )
                {
                    // Example: with no artist, album "B" and year "T", the text becomes "Song (B,
                    // T)". With only a year it becomes "Song (T)". A leading comma never appears,
                    // because the first present field is written without one.
                    description += " (";

                    // Pick up with the first of the fields
                    if ( gotArtist )
                    {
                        description += artist;

                        // If we have another field, separate it with a comma
                        if ( gotAlbum )
                        {
                            description += ", " + album;
                        }

                        if ( gotTitle )
                        {
                            description += ", " + title;
                        }
                    }
                    else if ( gotAlbum )
                    {
                        description += album;

                        if ( gotTitle )
                        {
                            description += ", " + title;
                        }
                    }
                    else if ( gotTitle )
                    {
                        description += title;
                    }

                    description += ")";
                }

                // Remote items also get their URI after a space. For example, title "Song" with no
                // metadata and URI u gives "Song u". A local item never shows its URI on this
                // path.
                if ( item.isRemote() )
                {
                    String url = item.uri;
                    if ( description.length() > 0 )
                    {
                        description += " ";
                    }

                    description += url;
                }
            }
            else
            {
                // Without a title, fall back to the media URI
                String url = item.uri;
                // An item with neither a title nor a URI leaves description empty.
                if ( ( url != null ) && ( url.length() > 0 ) )
                {
                    description = item.uri;
                }
            }
        }

        // Every path ends here, so callers always receive the listening_to format applied to
        // description, even when description is empty.
        return getString( com.talvalia.anna.All.fayrouz2018.R.string.listening_to, description );
    }

    /**
     * Continues a ringtone, notification or alarm request once system settings may be written.
     * Without WRITE_EXTERNAL_STORAGE it asks for that permission, through a rationale dialog first
     * if Android says one should be shown, and onRequestPermissionsResult finishes the job. With
     * the permission, setAsSound runs at once. The type and row are stored first because the
     * answers arrive later in other callbacks.
     */
    private void handleWritePermission( final int permissionRequest, final int position )
    {
        pendingPermissionType = permissionRequest;
        pendingPosition = position;

        if ( ContextCompat.checkSelfPermission( this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) !=
                PackageManager.PERMISSION_GRANTED )
        {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                showConfirmDialog( getString(
                        com.talvalia.anna.All.fayrouz2018.R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick( final DialogInterface dialog, final int which )
                            {
                                switch ( which )
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingPermissionType rather than the parameter,
                                        // because this listener runs after the dialog closes. The
                                        // value is the same unless another request replaced it
                                        // meanwhile.
                                        ActivityCompat.requestPermissions( Audio238600.this,
                                                new String[] { android.Manifest.permission.
                                                        WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType );
                                        break;

                                    // Refusing, or any button other than the positive one, drops
                                    // the request so that no later permission result acts on it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPosition = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            // Dismissing the dialog without a button drops the request as well.
                            public void onCancel( final DialogInterface dialog )
                            {
                                pendingPermissionType = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions( this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionRequest
                );
            }
        }
        else
        {
            // The permission is already held, so the request code is mapped to its RingtoneManager
            // type and applied now. Example: NOTIFICATION_PERMISSION_REQUEST (2) with position 4
            // sets row 4 as the notification sound.
            switch ( permissionRequest )
            {
                case RINGTONE_PERMISSION_REQUEST:
                    setAsSound( position, RingtoneManager.TYPE_RINGTONE );
                    break;

                case NOTIFICATION_PERMISSION_REQUEST:
                    setAsSound( position, RingtoneManager.TYPE_NOTIFICATION );
                    break;

                case ALARM_PERMISSION_REQUEST:
                    setAsSound( position, RingtoneManager.TYPE_ALARM );
                    break;

                default:
                    break;
            }

            // Cleared here because no permission callback follows on this path.
            pendingPermissionType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Sends a LOAD request to Audio238600_PlaylistManager for Audio238600_playlist.json, with
     * maxage in milliseconds as the MAX_AGE extra. The answer comes back as a broadcast:
     * PLAYLIST_LOADED installs the list, and PLAYLIST_NOT_LOADED starts an expansion. Example:
     * onRestart passes 86,400,000, which is 24 × 60 × 60 × 1000.
     */
    private void loadPlaylist( long maxage )
    {
        Intent serviceIntent = new Intent(
                "com.talvalia.anna.All.fayrouz2018.Audio238600.PlaylistManager.action.LOAD",
                null,
                this,
                Audio238600_PlaylistManager.class
        );

        serviceIntent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME",
                "Audio238600_playlist.json" );

        serviceIntent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxage );

        startService( serviceIntent );
    }

    /**
     * Turns fetched details into the info dialog; onPrepareDialog also calls it directly with
     * empty details. The task and pending item are cleared at once, so the loading dialog's cancel
     * listener finds nothing to cancel. The rest is posted to the handler, so it runs on the main
     * thread whichever thread calls this method.
     */
    void showTrackInfo( final AudioItem item, final TrackInfo2 info )
    {
        infoTask = null;
        pendingItem = null;

        if ( handler != null )
        {
            handler.post( new Runnable()
            {
                public void run()
                {
                    // removeDialog discards the managed loading dialog entirely, so a later
                    // showDialog creates it afresh through onCreateDialog.
                    removeDialog( DIALOG_LOADING_TRACK_INFO );

                    String newline = System.getProperty( "line.separator" );

                    // Null, or the TrackInfo2.empty() instance compared by reference, counts as no
                    // data. In that case the title is the item's own and the station section is
                    // blank, so onPrepareDialog hides it.
                    if ( ( info != null ) && ( info != TrackInfo2.empty() ) )
                    {
                        if ( info.getSongTitle().length() > 0 )
                        {
                            // Example: item title "Radio" with song title "Song" gives "Radio",
                            // two line separators, then "Song".
                            Audio238600.this.trackInfoTitle = item.title + newline +
                                    newline +
                                    info.getSongTitle();
                        }
                        else
                        {
                            Audio238600.this.trackInfoTitle = item.title;
                        }

                        // A non-zero status selects the online text; zero selects the offline
                        // text.
                        String online = ( info.status != 0 ) ? getString( com.talvalia.anna.All.fayrouz2018.R.string.metadata_status_online ) : getString( com.talvalia.anna.All.fayrouz2018.R.string.metadata_status_offline );

                        // Five lines, joined by the line separator: online state, current and
                        // unique listeners, peak listeners, maximum listeners, and bitrate, each
                        // formatted by its own string resource.
                        Audio238600.this.trackInfoShoutcast = online + newline +
                                getString( com.talvalia.anna.All.fayrouz2018.R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners ) + newline +
                                getString( com.talvalia.anna.All.fayrouz2018.R.string.metadata_peak_listeners, info.peakListeners ) + newline +
                                getString( com.talvalia.anna.All.fayrouz2018.R.string.metadata_max_listeners, info.maxListeners ) + newline +
                                getString( com.talvalia.anna.All.fayrouz2018.R.string.metadata_bitrate, info.bitrate );
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank on this path, so those sections stay
                    // hidden. Only the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result opens scrolled to the top. showingTrackInfo is set before
                    // showDialog so that onPrepareDialog fills the views.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( DIALOG_TRACK_INFO );

                    isNewHtml( item.uri );
                }
            } );
        }

    }

    /**
     * SHUFFLE keeps the current drawable and tints it with activeColor. SEQUENTIAL and any other
     * mode set the shuffle drawable and tint it with inactiveColor. A layout without the indicator
     * makes this a no-op.
     */
    private void updateShuffleIndicator( final Playlist.ShuffleMode mode )
    {
        ImageButton shuffle = (ImageButton)findViewById( com.talvalia.anna.All.fayrouz2018.R.id.indicator_shuffle );

        if ( shuffle != null )
        {
            switch ( mode )
            {
                case SHUFFLE:
                    shuffle.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;

                case SEQUENTIAL:
                    shuffle.setImageDrawable( getResources().getDrawable( com.talvalia.anna.All.fayrouz2018.R.drawable.ic_shuffle_black_24dp ) );
                    shuffle.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    shuffle.setImageDrawable( getResources().getDrawable( com.talvalia.anna.All.fayrouz2018.R.drawable.ic_shuffle_black_24dp ) );
                    shuffle.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, stores it, and shows
     * msg if one is given. A null or empty msg, as passed by the options menu, shows nothing.
     */
    private void setShuffleMode( final Playlist.ShuffleMode mode, String msg )
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }

        Playlist audioList = null;
        if ( audioService != null )
        {
            audioList = audioService.getPlaylist();
        }

        if ( audioList != null )
        {
            audioList.shuffleMode = mode;

            if ( mode == Playlist.ShuffleMode.SHUFFLE )
            {
                boolean isShuffled = false;
                if ( playlist != null )
                {
                    // When both sides are one instance, or already share an order, the list just
                    // shuffled above is not shuffled again, so the screen and the service keep the
                    // same order. A separate service list in a different order is shuffled on its
                    // own.
                    isShuffled = audioList.hasSameOrder( playlist );
                }

                if ( ! isShuffled )
                {
                    audioList.shuffle();
                }
            }
        }

        updateShuffleIndicator( mode );

        // Stored as the enum name under PLAYLIST_MODE, the same file and key that loadShuffleMode
        // reads. commit writes synchronously, so the value is in place before the indicator or
        // menu reads it again.
        SharedPreferences prefs = getSharedPreferences(
                "com.sample.studio.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE );
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", mode.name() );
                editor.commit();
            }
        }

        if ( ( msg != null ) && ( msg.length() > 0 ) )
        {
            showToast( msg );
        }
    }

    /**
     * OFF shows the repeat drawable in inactiveColor, ONE_TRACK shows the repeat-one drawable in
     * activeColor, and ALL_TRACKS shows the repeat drawable in activeColor. OFF and ALL_TRACKS
     * therefore differ only by tint. Each case sets the drawable before the tint.
     */
    private void updateRepeatIndicator( final Playlist.RepeatMode mode )
    {
        ImageView repeat = (ImageView)findViewById( com.talvalia.anna.All.fayrouz2018.R.id.indicator_repeat );

        if ( repeat != null )
        {
            switch ( mode )
            {
                case OFF:
                    repeat.setImageDrawable( getResources().getDrawable( com.talvalia.anna.All.fayrouz2018.R.drawable.ic_repeat_black_24dp ) );
                    repeat.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable( getResources().getDrawable( com.talvalia.anna.All.fayrouz2018.R.drawable.ic_repeat_one_black_24dp ) );
                    repeat.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable( getResources().getDrawable( com.talvalia.anna.All.fayrouz2018.R.drawable.ic_repeat_black_24dp ) );
                    repeat.setColorFilter( ThemeUtils.resolveColor( this, com.talvalia.anna.All.fayrouz2018.R.attr.colorPrimary ) );
                    repeat.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    repeat.setImageDrawable( getResources().getDrawable( com.talvalia.anna.All.fayrouz2018.R.drawable.ic_repeat_black_24dp ) );
                    repeat.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service first and then to this playlist, updates the indicator, and
     * stores the name under REPEAT_MODE for loadRepeatMode. When the two playlists are one
     * instance, the field write reaches both.
     */
    private void setRepeatMode( final Playlist.RepeatMode mode, String msg )
    {
        if ( audioService != null )
        {
            audioService.setRepeatMode( mode );
        }

        if ( playlist != null )
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator( mode );

        SharedPreferences prefs = getSharedPreferences(
                "com.sample.studio.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE );
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }

        if ( ( msg != null ) && ( msg.length() > 0 ) )
        {
            showToast( msg );
        }
    }

    /**
     * Shows msg in a dialog with the given click and cancel listeners. The same click listener is
     * passed twice, so both callers switch on which: BUTTON_POSITIVE continues the request, and
     * every other value drops it.
     */
    private void showConfirmDialog( String msg,
                                    DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener )
    {
        android.support.v7.app.c.a builder =
                new android.support.v7.app.c.a( this );

        builder.b( msg )
                .a( clickListener )
                .b( clickListener )
                .a( cancelListener ).b().show();
    }

    /**
     * Exactly one of play and pause stays visible. Example: while the service plays a different
     * playlist, a caller passing true still gets play shown, because isPlayingCurrentPlaylist is
     * false.
     */
    private void updatePlayPauseButtons( boolean isPlaying )
    {
        // Don't act if we didn't start the current track
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        // Show only one of the Play or Pause buttons, whichever makes sense based on the
        // playing state of the audio player
        if ( playButton == null )
        {
            playButton = (ImageButton)findViewById( com.talvalia.anna.All.fayrouz2018.R.id.play );
        }

        if ( playButton != null )
        {
            if ( isPlaying )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if ( pauseButton == null )
        {
            pauseButton = (ImageButton)findViewById( com.talvalia.anna.All.fayrouz2018.R.id.pause );
        }

        if ( pauseButton != null )
        {
            if ( isPlaying )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. With lastBadHtml null, every non-null
     * URI counts as new; a null URI never does.
     */
    private boolean isNewHtml( String baseUri )
    {
        boolean isNew = ( baseUri != null ) && ! baseUri.equals( lastBadHtml );

        return isNew;
    }

    /**
     * Routes every control button by view id. Transport buttons act through intents to the bound
     * service. Prev and next move only this playlist's cursor when the service holds another list.
     * The indicators cycle the stored modes. Branches that need the service do nothing while
     * audioService is null.
     */
    public void onClick( View view )
    {
        if ( view == null )
        {
            return;
        }

        final int id = view.getId();
        if ( id == com.talvalia.anna.All.fayrouz2018.R.id.play )
        {
            if ( audioService != null )
            {
                // Play hands this playlist to the service and asks it to start at the playlist's
                // current index, or at 0 without a playlist, with player type 0.
                audioService.setPlaylist( playlist );
                audioService.startIndex = 0;

                Intent intent = new Intent( audioService.getPlayAction(),
                        null, this, audioService.getClass() );

                Playlist sp = playlist;
                int index = 0;

                if ( sp != null )
                {
                    index = sp.getCurrentIndex();
                }

                intent.putExtra( "com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", index );
                intent.putExtra( "com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0 );
                startService( intent );

                getEventKey();
                getActivityTitleForAnalytics();
            }
        }
        else if ( id == com.talvalia.anna.All.fayrouz2018.R.id.pause )
        {
            if ( audioService != null )
            {
                startService( new Intent( audioService.getPauseAction(),
                        null, this, audioService.getClass() ) );
            }
        }
        else if ( id == com.talvalia.anna.All.fayrouz2018.R.id.stop )
        {
            if ( audioService != null )
            {
                startService( new Intent( audioService.getStopAction(),
                        null, this, audioService.getClass() ) );
            }
        }
        else if ( id == com.talvalia.anna.All.fayrouz2018.R.id.prev )
        {
            // When the service holds this list, the rewind action goes to it. Otherwise only the
            // local cursor moves back and the rows are redrawn; nothing is played.
            if ( isPlayingCurrentPlaylist() )
            {
                startService( new Intent( audioService.getRewindAction(),
                        null, this, audioService.getClass() ) );
            }
            else
            {
                if ( playlist != null )
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText( this, com.talvalia.anna.All.fayrouz2018.R.string.error_no_playlist,
                            Toast.LENGTH_LONG ).show();
                }
            }
        }
        else if ( id == com.talvalia.anna.All.fayrouz2018.R.id.next )
        {
            // Next mirrors prev: a skip action goes to the service, or else only the local cursor
            // advances.
            if ( isPlayingCurrentPlaylist() )
            {
                startService( new Intent( audioService.getSkipAction(),
                        null, this, audioService.getClass() ) );
            }
            else
            {
                if ( playlist != null )
                {
                    playlist.advance( Playlist.AdvanceReason.MANUAL );

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText( this, com.talvalia.anna.All.fayrouz2018.R.string.error_no_playlist,
                            Toast.LENGTH_LONG ).show();
                }
            }
        }
        else if ( id == com.talvalia.anna.All.fayrouz2018.R.id.indicator_shuffle )
        {
            // The toggle reads the stored mode, not the playlist field. SEQUENTIAL switches to
            // SHUFFLE and any other value switches to SEQUENTIAL, each with its own toast.
            Playlist.ShuffleMode mode = loadShuffleMode();

            if ( mode == Playlist.ShuffleMode.SEQUENTIAL )
            {
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( com.talvalia.anna.All.fayrouz2018.R.string.audio_shuffle_is_on ) );
            }
            else
            {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( com.talvalia.anna.All.fayrouz2018.R.string.audio_shuffle_is_off ) );
            }
        }
        else if ( id == com.talvalia.anna.All.fayrouz2018.R.id.indicator_repeat )
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the stored
            // mode.
            Playlist.RepeatMode mode = loadRepeatMode();

            switch ( mode )
            {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( com.talvalia.anna.All.fayrouz2018.R.string.repeating_current_song ) );
                    break;

                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( com.talvalia.anna.All.fayrouz2018.R.string.repeating_all_songs ) );
                    break;

                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF, getString( com.talvalia.anna.All.fayrouz2018.R.string.repeat_is_off ) );
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The item id holds the row position, because onCreateContextMenu adds every entry with the
     * position as its id, and the group id picks the action. An id of -1 and any unknown group go
     * to the superclass. Every recognised group reports handled, even when a disabled flag or an
     * absent service skipped the action.
     */
    public boolean onContextItemSelected( MenuItem item )
    {
        AudioItem audioItem;
        boolean handled = false;

        int itemId = item.getItemId();
        if ( itemId != -1 )
        {
            final int position = itemId;

            switch ( item.getGroupId() )
            {
                case 1: // set as ringtone
                    if ( ringtoneEnabled )
                    {
                        // The ability to write system settings is checked first. Without it, the
                        // request detours through the settings screen, and onActivityResult
                        // continues into handleWritePermission once access is granted.
                        if ( canWriteSettings() )
                        {
                            handleWritePermission( RINGTONE_PERMISSION_REQUEST, position );
                        }
                        else
                        {
                            requestSettingsPermission( RINGTONE_PERMISSION_REQUEST, position );
                        }
                    }
                    break;

                case 2: // set as notification sound
                    if ( notificationEnabled )
                    {
                        if ( canWriteSettings() )
                        {
                            handleWritePermission( NOTIFICATION_PERMISSION_REQUEST, position );
                        }
                        else
                        {
                            requestSettingsPermission( NOTIFICATION_PERMISSION_REQUEST, position );
                        }
                    }
                    break;

                case 3: // set as alarm sound
                    if ( alarmEnabled )
                    {
                        if ( canWriteSettings() )
                        {
                            handleWritePermission( ALARM_PERMISSION_REQUEST, position );
                        }
                        else
                        {
                            requestSettingsPermission( ALARM_PERMISSION_REQUEST, position );
                        }
                    }
                    break;

                case 4: // share
                    if ( shareEnabled )
                    {
                        Intent intent = null;

                        // Sharing needs both a playlist and an item at the position. Either
                        // failure shows an error toast and no intent is sent.
                        if ( playlist != null )
                        {
                            AudioItem audioItem2 = playlist.getItem( position );
                            if ( audioItem2 != null )
                            {
                                String description = describeTrack( audioItem2 );
                                if ( description.length() == 0 )
                                {
                                    description = getString( com.talvalia.anna.All.fayrouz2018.R.string.listening_to,
                                            ThemeColors.getName( this, themeColor ) );
                                }

                                intent = new Intent( Intent.ACTION_SEND );
                                intent.setType( "text/plain" );
                                intent.putExtra( Intent.EXTRA_TEXT, description );
                            }
                            else
                            {
                                Toast.makeText( this, com.talvalia.anna.All.fayrouz2018.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG ).show();
                            }
                        }
                        else
                        {
                            Toast.makeText( this, com.talvalia.anna.All.fayrouz2018.R.string.error_no_playlist,
                                    Toast.LENGTH_LONG ).show();
                        }

                        if ( intent != null )
                        {
                            startActivity( intent );
                        }
                    }
                    break;

                // The item is parked in pendingItem and the loading dialog is shown.
                // onPrepareDialog then starts the fetch that suits the item's kind.
                case 6: // track info
                    if ( playlist != null )
                    {
                        AudioItem infoItem = playlist.getItem( position );
                        if ( infoItem != null )
                        {
                            infoItem.type.isLiveStream();
                            pendingItem = infoItem;
                            showDialog( DIALOG_LOADING_TRACK_INFO );
                        }
                    }
                    break;

                // Downloads an item that is downloadable and not a live stream. With the cache
                // service bound, the call is direct with true as its third argument. Otherwise a
                // DOWNLOAD intent with AUTOPLAY true starts the cache service. Group 12 does the
                // same with false in both places.
                case 11:
                    if ( playlist != null )
                    {
                        audioItem = playlist.getItem( position );
                        if ( ( audioItem != null ) && audioItem.isDownloadable() &&
                                ! audioItem.type.isLiveStream() )
                        {
                            if ( cacheService != null )
                            {
                                cacheService.download( audioItem.uri, false, true );
                            }
                            else
                            {
                                Intent serviceIntent = new Intent(
                                        "com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class );
                                serviceIntent.putExtra( "com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri );
                                serviceIntent.putExtra( "com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true );
                                startService( serviceIntent );
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if ( playlist != null )
                    {
                        audioItem = playlist.getItem( position );
                        if ( ( audioItem != null ) && audioItem.isDownloadable() &&
                                ! audioItem.type.isLiveStream() )
                        {
                            if ( cacheService != null )
                            {
                                cacheService.download( audioItem.uri, false, false );
                            }
                            else
                            {
                                Intent serviceIntent = new Intent(
                                        "com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class );
                                serviceIntent.putExtra( "com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri );
                                serviceIntent.putExtra( "com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false );
                                startService( serviceIntent );
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service. There is no intent fallback, so
                // nothing happens while it is unbound.
                case 13:
                    if ( ( playlist != null ) && ( cacheService != null ) )
                    {
                        audioItem = playlist.getItem( position );
                        if ( audioItem != null )
                        {
                            cacheService.cancelDownload( audioItem.uri );
                        }
                    }
                    break;

                // Groups 14 and 15 both play the row, as a tap on the row does.
                case 14:
                    playTrack( position );

                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack( position );

                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                // Pause, like stop in group 17, acts only when the service holds this list and the
                // row is its current track. Otherwise the entry does nothing.
                case 16:
                    if ( ( audioService != null ) && ( playlist != null ) )
                    {
                        Playlist sp = audioService.getPlaylist();
                        if ( ( playlist.isSameAs( sp ) ) && playlist.isCurrentIndex( position ) )
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay( false );
                            startService( new Intent( audioService.getPauseAction(),
                                    null, this, audioService.getClass() ) );
                        }
                    }
                    break;

                case 17:
                    if ( ( audioService != null ) && ( playlist != null ) )
                    {
                        Playlist sp = audioService.getPlaylist();
                        if ( ( playlist.isSameAs( sp ) ) && playlist.isCurrentIndex( position ) )
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay( false );
                            startService( new Intent( audioService.getStopAction(),
                                    null, this, audioService.getClass() ) );
                        }
                    }
                    break;

                // Rewinds a track to its start. For the current track, the service seeks to 0 and
                // the cached position for its URI is reset to 0. For any other track only the
                // cached position is reset, which needs the cache service. Rows are redrawn only
                // if something was reset.
                case 18:
                    if ( ( audioService != null ) && ( playlist != null ) )
                    {
                        boolean reset = false;
                        Playlist sp = audioService.getPlaylist();

                        if ( ( playlist.isSameAs( sp ) ) && playlist.isCurrentIndex( position ) )
                        {
                            // This is the current track, so rewind it in the service
                            audioService.startIndex = 0;
                            audioService.setAutoPlay( false );
                            audioService.seekTo( 0 );
                            if ( cacheService != null )
                            {
                                cacheService.putInt( playlist.getUri( position ), 0 );
                            }
                            reset = true;
                        }
                        else
                        {
                            // Rewind the cached position
                            if ( cacheService != null )
                            {
                                cacheService.putInt( playlist.getUri( position ), 0 );
                                reset = true;
                            }
                        }

                        if ( reset )
                        {
                            RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                            if ( adapter2 != null )
                            {
                                adapter2.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy for the row's URI: directly when the cache is bound,
                // through a DELETE intent otherwise.
                case 19:
                    if ( playlist != null )
                    {
                        audioItem = playlist.getItem( position );
                        if ( audioItem != null )
                        {
                            if ( cacheService != null )
                            {
                                cacheService.deleteFile( audioItem.uri );
                            }
                            else
                            {
                                Intent serviceIntent = new Intent(
                                        "com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class );
                                serviceIntent.putExtra( "com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri );
                                startService( serviceIntent );
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected( item );
            }

            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected( item );
        }

        return handled;
    }

    /**
     * Builds the screen in order: controls and their listeners, the list view, restored state,
     * then the playlist. Restored state must come before the playlist, because showingTrackInfo
     * and the pending item decide the maximum age of a loaded playlist. When the manager is
     * already busy, playlistExpandable and needRefreshAction are taken from the bundle.
     */
    public void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setToolbarTitle( com.talvalia.anna.All.fayrouz2018.R.string.Audio238600_activity_title );

        // Inflate or reference the playback controls
        ViewStub stub = (ViewStub)findViewById( com.talvalia.anna.All.fayrouz2018.R.id.music_controls );

        if ( stub != null )
        {
            stub.setLayoutResource( com.talvalia.anna.All.fayrouz2018.R.layout.music_controls );
            // NO_ID keeps whatever id the inflated layout's root already has, so later lookups by
            // that id find it.
            stub.setInflatedId( View.NO_ID );

            View inflated = stub.inflate();
            if ( inflated == null )
            {
                stub.setVisibility( View.GONE );
            }
        }

        // Each control is optional in the layout; those present send their clicks to onClick.
        if ( playButton == null )
        {
            playButton = (ImageButton)findViewById( com.talvalia.anna.All.fayrouz2018.R.id.play );
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener( this );
        }

        if ( pauseButton == null )
        {
            pauseButton = (ImageButton)findViewById( com.talvalia.anna.All.fayrouz2018.R.id.pause );
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }

        ImageButton button = (ImageButton)findViewById( com.talvalia.anna.All.fayrouz2018.R.id.prev );
        if ( button != null )
        {
            button.setOnClickListener( this );
        }

        button = (ImageButton)findViewById( com.talvalia.anna.All.fayrouz2018.R.id.next );
        if ( button != null )
        {
            button.setOnClickListener( this );
        }

        button = (ImageButton)findViewById( com.talvalia.anna.All.fayrouz2018.R.id.indicator_shuffle );
        if ( button != null )
        {
            button.setOnClickListener( this );
        }

        button = (ImageButton)findViewById( com.talvalia.anna.All.fayrouz2018.R.id.indicator_repeat );
        if ( button != null )
        {
            button.setOnClickListener( this );
        }

        // The list view is required: it is configured here without a null check.
        recyclerView = (RecyclerView)findViewById( com.talvalia.anna.All.fayrouz2018.R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager( layoutManager );

        if ( themeColor == -1 )
        {
            themeColor = ThemeColors.getDefault( this );
        }

        // Becomes true when the bundle shows that a fetch or the info dialog was in progress. It
        // then forces a zero maximum age for the playlist load below.
        boolean trackInfoPending = false;

        if ( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
            trackInfoPending = ( pendingItem != null ) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            // The last title is shown again at once, before the service reconnects.
            if ( statusText != null )
            {
                setTrackTitle( statusText );
            }

            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady" );

            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        pendingPlayback = false;

        // If we are not already loading or expanding the playlist,
        // set it up here
        if ( ! Audio238600_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            // Determine whether this playlist is expandable
            playlistExpandable = Playlist.isExpandable( this,
                    com.talvalia.anna.All.fayrouz2018.R.array.Audio238600_track_types,
                    com.talvalia.anna.All.fayrouz2018.R.array.Audio238600_track_files
            );

            // Expandable lists always get the refresh action and are loaded from the manager's
            // saved copy. The result arrives later through PlaylistManagerReceiver, so playlist
            // stays null until then.
            if ( playlistExpandable )
            {
                needRefreshAction = true;

                // Accept a saved playlist up to a day old, unless track info is being shown
                long maxAge = ( ! showingTrackInfo && ! trackInfoPending ) ?
                        24 * 60 * 60 * 1000 : 0;

                // Example: 24 × 60 × 60 × 1000 = 86,400,000 ms. With track info pending or
                // showing, the age passed is 0 instead.
                loadPlaylist( maxAge );
            }
            else
            {
                // Read the playlist
                Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander( this );
                pl.id =
                        "Audio238600/playlist_719654_605300_238600";

                pl = pl.withResources(
                        this,
                        com.talvalia.anna.All.fayrouz2018.R.array.Audio238600_track_files,
                        com.talvalia.anna.All.fayrouz2018.R.array.Audio238600_track_titles,
                        com.talvalia.anna.All.fayrouz2018.R.array.Audio238600_track_descriptions,
                        com.talvalia.anna.All.fayrouz2018.R.array.Audio238600_track_types
                );

                pl.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The modes come from preferences, so a rebuilt list starts in the user's last
                // shuffle and repeat state.
                pl.shuffleMode = loadShuffleMode();
                pl.repeatMode = loadRepeatMode();
                pl.ownerClassName = getClass().getName();

                playlist = pl.build();
                // refreshList creates the adapter now that the list exists.
                refreshList();
            }
        }
        else
        {
            // The playlist manager is already loading or expanding the playlist

            if ( savedInstanceState == null )
            {
                // On a fresh create these flags are computed here; after recreation they come from
                // the bundle read above. In both cases playlist stays null until the manager's
                // broadcast arrives.
                playlistExpandable = Playlist.isExpandable(
                        this,
                        com.talvalia.anna.All.fayrouz2018.R.array.Audio238600_track_types,
                        com.talvalia.anna.All.fayrouz2018.R.array.Audio238600_track_files );

                // Offer the refresh action only for an expandable playlist
                needRefreshAction = playlistExpandable;
            }

            // If the menu does not exist yet, startRefreshAnimation only records the request, and
            // onCreateOptionsMenu starts the spinner later.
            if ( Audio238600_PlaylistManager.isExpanding( this ) )
            {
                // Show progress or spinner
                startRefreshAnimation();
            }
        }

        // Set volume control stream type for the activity
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // Load ads
        AdManager.loadAd(
                Audio238600.this,
                (LinearLayout)findViewById( com.talvalia.anna.All.fayrouz2018.R.id.contentAdLayout ) );

        // The rotation in effect at creation is stored in displayRotation.
        Display display = ( (WindowManager)getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        if ( display != null )
        {
            displayRotation = display.getRotation();
        }

        // This activity does its own coloring, so apply that now
        applyThemeColors( -1 );
    }

    /**
     * Builds the two managed dialogs. Their content is filled, and the fetch started, in
     * onPrepareDialog, which runs each time a dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog = null;
        android.support.v7.app.c.a builder =
                null;

        switch ( id )
        {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
                // and onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(
                        this ).inflate( com.talvalia.anna.All.fayrouz2018.R.layout.audio_track_info, null );
                builder = new android.support.v7.app.c.a(
                        this );
                dialog = builder.a().a( trackInfoView )
                        .a( new DialogInterface.OnClickListener()
                        {
                            public void onClick( DialogInterface dialog, int which )
                            {
                                // Answering clears showingTrackInfo, so a later save records the
                                // dialog as closed and a restore does not treat track info as
                                // pending.
                                showingTrackInfo = false;
                            }
                        } )
                        .a( new DialogInterface.OnCancelListener()
                        {
                            public void onCancel( DialogInterface dialog )
                            {
                                showingTrackInfo = false;
                            }
                        } ).b();
                break;

            case DIALOG_LOADING_TRACK_INFO:
                // Shows indeterminate progress while the fetch runs. Cancelling it stops the task,
                // forgets the item and removes the dialog. With no task recorded, for example
                // after an asset fallback, the cancel changes nothing here.
                ProgressDialog progressDialog = new ProgressDialog( this );
                progressDialog.setMessage( getString( com.talvalia.anna.All.fayrouz2018.R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel( DialogInterface dialog )
                            {
                                if ( infoTask != null )
                                {
                                    infoTask.cancel( true );
                                    infoTask = null;
                                    pendingItem = null;

                                    removeDialog( DIALOG_LOADING_TRACK_INFO );
                                }
                            }
                        }
                );
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog( id );
                break;
        }

        return dialog;
    }

    /**
     * Inflates the list menu, then either pins share as an always-shown action with its icon or
     * removes it. It keeps the refresh item only when needRefreshAction is set, and starts any
     * refresh animation requested before the menu existed.
     */
    public boolean onCreateOptionsMenu( final Menu menu )
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( com.talvalia.anna.All.fayrouz2018.R.menu.audio_list_options_menu, menu );

        if ( showShareAction )
        {
            final MenuItem item = menu.findItem( com.talvalia.anna.All.fayrouz2018.R.id.share );
            if ( item != null )
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if ( item != null )
                {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( com.talvalia.anna.All.fayrouz2018.R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( com.talvalia.anna.All.fayrouz2018.R.id.share );
        }

        if ( needRefreshAction )
        {
            // refreshMenuItem must be set before startRefreshAnimation, which falls back to the
            // deferred flag while the item is null.
            refreshMenuItem = menu.findItem( com.talvalia.anna.All.fayrouz2018.R.id.refresh );
            if ( startProgressWhenReady )
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( com.talvalia.anna.All.fayrouz2018.R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    /**
     * Cancels any running fetch and stops the blinker so that neither keeps acting on this
     * activity, then drops the service reference.
     */
    protected void onDestroy()
    {
        super.onDestroy();

        if ( infoTask != null )
        {
            infoTask.cancel( true );
            infoTask = null;
        }

        pendingItem = null;

        if ( blinker != null )
        {
            blinker.stop();
        }
        audioService = null;

    }

    /**
     * Share prefers the service's now-playing text when the service has a track, and appends a
     * remote item's URI. Without a track it describes this playlist's current item. Example: now
     * playing "Song" on a remote item with URI u gives the listening_to text for "Song", then a
     * space, then u.
     */
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId() )
        {
            case com.talvalia.anna.All.fayrouz2018.R.id.share:
                String description = "";

                if ( ( audioService != null ) && audioService.hasTrack() )
                {
                    String fileName = audioService.getNowPlayingText();
                    // Empty text or the no_track string leaves description empty, so a remote item
                    // then contributes only its URI.
                    if ( ( fileName != null ) && ( fileName.length() > 0 ) &&
                            ! fileName.equals( getString( com.talvalia.anna.All.fayrouz2018.R.string.no_track ) ) )
                    {
                        description = getString( com.talvalia.anna.All.fayrouz2018.R.string.listening_to, fileName );
                    }

                    AudioItem sp = audioService.getCurrentItem();

                    if ( ( sp != null ) && sp.isRemote() )
                    {
                        String rawItem = sp.uri;

                        if ( description.length() > 0 )
                        {
                            description += " ";
                        }
                        description += rawItem;
                    }
                }
                else
                {
                    if ( ( playlist != null ) && ( playlist.getCurrentIndex() != -1 ) )
                    {
                        description = describeTrack( playlist.getCurrentItem() );
                    }
                }

                // With nothing to describe, the theme color's name is shared in the listening_to
                // format instead.
                if ( description.length() == 0 )
                {
                    description = getString( com.talvalia.anna.All.fayrouz2018.R.string.listening_to,
                            ThemeColors.getName( this, themeColor ) );
                }

                Intent intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, description );
                startActivity( intent );

                return true;

            case com.talvalia.anna.All.fayrouz2018.R.id.stop:
                if ( audioService != null )
                {
                    startService( new Intent( audioService.getStopAction(), null,
                            this, audioService.getClass() ) );
                }
                return true;

            case com.talvalia.anna.All.fayrouz2018.R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                return true;

            // This entry only shows a toast saying there is no current track.
            case com.talvalia.anna.All.fayrouz2018.R.id.goto_current_track:
                Toast.makeText( this, com.talvalia.anna.All.fayrouz2018.R.string.no_current_track,
                        Toast.LENGTH_LONG ).show();
                return true;

            // Shuffle entries apply the mode without a toast, since msg is null, and then fall
            // through to the superclass.
            case com.talvalia.anna.All.fayrouz2018.R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;

            case com.talvalia.anna.All.fayrouz2018.R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;

            // Repeat entries need a playlist. Without one, the mode is not applied and the
            // superclass handles the item.
            case com.talvalia.anna.All.fayrouz2018.R.id.repeat_mode_off:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    return true;
                }
                break;

            case com.talvalia.anna.All.fayrouz2018.R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    return true;
                }
                break;

            case com.talvalia.anna.All.fayrouz2018.R.id.repeat_mode_all:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    return true;
                }
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected( item );
    }

    /**
     * Scroll and playback state are saved on every pause, so refreshList can scroll back to the
     * same row next time.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the fetch for the loading dialog.
     * Each info section (artist, album, year, station status and description) has a heading, a
     * divider line and a text view. The three are shown together when the section's field is
     * non-empty and hidden together otherwise.
     */
    protected void onPrepareDialog( final int id, final Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        if ( id == DIALOG_TRACK_INFO )
        {
            if ( showingTrackInfo )
            {
                if ( trackInfoView != null )
                {
                    TextView textView = (TextView)trackInfoView.findViewById( com.talvalia.anna.All.fayrouz2018.R.id.title_text );
                    if ( textView != null )
                    {
                        // A null or empty title shows the track_has_no_title text instead.
                        if ( ( trackInfoTitle != null ) && ( trackInfoTitle.length() > 0 ) )
                        {
                            textView.setText( trackInfoTitle );
                        }
                        else
                        {
                            textView.setText( getString( com.talvalia.anna.All.fayrouz2018.R.string.track_has_no_title ) );
                        }
                    }

                    View heading = trackInfoView.findViewById( com.talvalia.anna.All.fayrouz2018.R.id.artist_heading );
                    View line = trackInfoView.findViewById( com.talvalia.anna.All.fayrouz2018.R.id.artist_line );

                    textView = (TextView)trackInfoView.findViewById( com.talvalia.anna.All.fayrouz2018.R.id.artist_text );
                    if ( ( trackInfoArtist != null ) && ( trackInfoArtist.length() > 0 ) )
                    {
                        // Show both the text and its heading

                        if ( heading != null )
                        {
                            heading.setVisibility( View.VISIBLE );
                        }

                        if ( line != null )
                        {
                            line.setVisibility( View.VISIBLE );
                        }

                        if ( textView != null )
                        {
                            textView.setText( trackInfoArtist );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        // Hide the text along with its heading
                        if ( heading != null )
                        {
                            heading.setVisibility( View.GONE );
                        }

                        if ( line != null )
                        {
                            line.setVisibility( View.GONE );
                        }

                        if ( textView != null )
                        {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    heading = trackInfoView.findViewById( com.talvalia.anna.All.fayrouz2018.R.id.album_heading );
                    line = trackInfoView.findViewById( com.talvalia.anna.All.fayrouz2018.R.id.album_line );
                    textView = (TextView)trackInfoView.findViewById( com.talvalia.anna.All.fayrouz2018.R.id.album_text );

                    if ( ( trackInfoAlbum != null ) && ( trackInfoAlbum.length() > 0 ) )
                    {
                        // Show both the text and its heading
                        if ( heading != null )
                        {
                            heading.setVisibility( View.VISIBLE );
                        }

                        if ( line != null )
                        {
                            line.setVisibility( View.VISIBLE );
                        }

                        if ( textView != null )
                        {
                            textView.setText( trackInfoAlbum );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        // Hide the text along with its heading
                        if ( heading != null )
                        {
                            heading.setVisibility( View.GONE );
                        }

                        if ( line != null )
                        {
                            line.setVisibility( View.GONE );
                        }

                        if ( textView != null )
                        {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    heading = trackInfoView.findViewById( com.talvalia.anna.All.fayrouz2018.R.id.year_heading );
                    line = trackInfoView.findViewById( com.talvalia.anna.All.fayrouz2018.R.id.year_line );
                    textView = (TextView)trackInfoView.findViewById( com.talvalia.anna.All.fayrouz2018.R.id.year_text );

                    if ( ( trackInfoYear != null ) && ( trackInfoYear.length() > 0 ) )
                    {
                        // Show both the text and its heading
                        if ( heading != null )
                        {
                            heading.setVisibility( View.VISIBLE );
                        }

                        if ( line != null )
                        {
                            line.setVisibility( View.VISIBLE );
                        }

                        if ( textView != null )
                        {
                            textView.setText( trackInfoYear );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        // Hide the text along with its heading
                        if ( heading != null )
                        {
                            heading.setVisibility( View.GONE );
                        }

                        if ( line != null )
                        {
                            line.setVisibility( View.GONE );
                        }

                        if ( textView != null )
                        {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    heading = trackInfoView.findViewById( com.talvalia.anna.All.fayrouz2018.R.id.shoutcast_heading );
                    line = trackInfoView.findViewById( com.talvalia.anna.All.fayrouz2018.R.id.shoutcast_line );
                    textView = (TextView)trackInfoView.findViewById( com.talvalia.anna.All.fayrouz2018.R.id.shoutcast_text );

                    if ( ( trackInfoShoutcast != null ) && ( trackInfoShoutcast.length() > 0 ) )
                    {
                        // Show both the text and its heading
                        if ( heading != null )
                        {
                            heading.setVisibility( View.VISIBLE );
                        }

                        if ( line != null )
                        {
                            line.setVisibility( View.VISIBLE );
                        }

                        if ( textView != null )
                        {
                            textView.setText( trackInfoShoutcast );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        // Hide the text along with its heading
                        if ( heading != null )
                        {
                            heading.setVisibility( View.GONE );
                        }

                        if ( line != null )
                        {
                            line.setVisibility( View.GONE );
                        }

                        if ( textView != null )
                        {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    heading = trackInfoView.findViewById( com.talvalia.anna.All.fayrouz2018.R.id.description_heading );
                    line = trackInfoView.findViewById( com.talvalia.anna.All.fayrouz2018.R.id.description_line );
                    textView = (TextView)trackInfoView.findViewById( com.talvalia.anna.All.fayrouz2018.R.id.description_text );

                    if ( ( trackInfoDescription != null ) && ( trackInfoDescription.length() > 0 ) )
                    {
                        // Show both the text and its heading

                        if ( heading != null )
                        {
                            heading.setVisibility( View.VISIBLE );
                        }

                        if ( line != null )
                        {
                            line.setVisibility( View.VISIBLE );
                        }

                        if ( textView != null )
                        {
                            textView.setText( trackInfoDescription );
                            textView.setVisibility( View.VISIBLE );

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( com.talvalia.anna.All.fayrouz2018.R.id.scrollview );
                            if ( scrollView != null )
                            {
                                // Posting defers the scroll until the view has been laid out with
                                // the new text. This is how the saved offset comes back after a
                                // rotation.
                                scrollView.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                            }
                        }
                    }
                    else
                    {
                        // Hide the text along with its heading
                        if ( heading != null )
                        {
                            heading.setVisibility( View.GONE );
                        }

                        if ( line != null )
                        {
                            line.setVisibility( View.GONE );
                        }

                        if ( textView != null )
                        {
                            textView.setVisibility( View.GONE );
                        }
                    }
                }
            }
        }
        else if ( id == DIALOG_LOADING_TRACK_INFO )
        {

            // Three fetch paths follow, chosen by the item. Live streams fetch station metadata by
            // URI, assets are read through a file descriptor, and other items are read by URI.
            // Each task reports to a listener created for this activity and item.
            final AudioItem audioItem = this.pendingItem;
            if ( audioItem != null )
            {
                if ( audioItem.type.isLiveStream() )
                {
                    // Fetch the stream metadata unless this URI already failed
                    boolean shouldGetHtml = isNewHtml( audioItem.uri );

                    if ( shouldGetHtml )
                    {
                        this.pendingItem = audioItem;
                        Audio238600_TrackInfoResultListener listener =
                                new Audio238600_TrackInfoResultListener(
                                        this, audioItem );

                        // The task is stored in infoTask before it runs, so the cancel listener
                        // can stop it.
                        infoTask = new MetadataFetchTask( listener );
                        ( (MetadataFetchTask)infoTask ).execute( audioItem.uri );
                    }
                    else
                    {
                        // A URI equal to lastBadHtml skips the fetch and shows the item's own
                        // title and description at once.
                        showTrackInfo( audioItem, TrackInfo2.empty() );
                    }
                }
                else
                {
                    this.pendingItem = audioItem;

                    TrackInfoListener listener =
                            new Audio238600_TrackInfoLoadedListener( Audio238600.this, audioItem );

                    if ( audioItem.isAsset() )
                    {
                        // Read the metadata from the bundled asset file
                        AssetTrackInfoTask metadataTask = new AssetTrackInfoTask( listener );
                        infoTask = metadataTask;

                        String assetPath = audioItem.uri;
                        // Example: folder "music" and URI "a.mp3" open "music/a.mp3". A null
                        // playlist, or a null or empty folder, uses the URI alone as the asset
                        // path.
                        String directory = playlist != null ? playlist.folder : null;

                        if ( ( directory != null ) && ! "".equals( directory ) )
                        {
                            assetPath = directory + "/" + assetPath;
                        }

                        try
                        {
                            // openFd throws IOException when the asset cannot be opened this way,
                            // for example when it does not exist. The task fields are then cleared
                            // and a fallback runnable is posted to the main thread.
                            AssetFileDescriptor afd = getAssets().openFd( assetPath );

                            metadataTask.execute( afd );
                        }
                        catch ( IOException e )
                        {

                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;

                            if ( handler != null )
                            {
                                handler.post( new Audio238600_TrackInfoFallbackRunnable( this, audioItem ) );
                            }
                        }
                    }
                    else
                    {
                        // Start the background task to fetch the file info and metadata
                        infoTask = new FileInfoTask( listener );
                        ( (FileInfoTask)infoTask ).execute( audioItem.uri );
                    }
                }

            }
            else
            {
                // Without a pending item there is nothing to fetch, so an error runnable is posted
                // instead.
                if ( handler != null )
                {
                    handler.post( new Audio238600_TrackInfoErrorRunnable( Audio238600.this ) );
                }
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes. An unrecognised repeat mode checks the off entry.
     */
    public boolean onPrepareOptionsMenu( final Menu menu )
    {
        MenuItem item = menu.findItem( com.talvalia.anna.All.fayrouz2018.R.id.shuffle_mode );
        if ( item != null )
        {
            SubMenu sub = item.getSubMenu();

            if ( sub != null )
            {
                Playlist.ShuffleMode mode = loadShuffleMode();

                item = sub.findItem( ( mode == Playlist.ShuffleMode.SEQUENTIAL ) ?
                        com.talvalia.anna.All.fayrouz2018.R.id.shuffle_mode_off :
                        com.talvalia.anna.All.fayrouz2018.R.id.shuffle_mode_on
                );

                if ( item != null )
                {
                    item.setChecked( true );
                }
            }
        }

        item = menu.findItem( com.talvalia.anna.All.fayrouz2018.R.id.repeat_mode );
        if ( item != null )
        {
            SubMenu sub = item.getSubMenu();

            if ( sub != null )
            {
                Playlist.RepeatMode mode = loadRepeatMode();
                int selection;

                switch ( mode )
                {
                    case OFF:
                        selection = com.talvalia.anna.All.fayrouz2018.R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        selection = com.talvalia.anna.All.fayrouz2018.R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selection = com.talvalia.anna.All.fayrouz2018.R.id.repeat_mode_all;
                        break;

                    default:
                        selection = com.talvalia.anna.All.fayrouz2018.R.id.repeat_mode_off;
                        break;
                }

                item = sub.findItem( selection );
                if ( item != null )
                {
                    item.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * The request code is the pending type. A grant applies the sound to pendingPosition. A
     * refusal, or an empty result array when the request was interrupted, does nothing. The
     * pending values are cleared in every case, including request codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult( final int requestCode,
                                            @NonNull final String[] permissions,
                                            @NonNull final int[] grantResults )
    {
        switch ( requestCode )
        {
            case RINGTONE_PERMISSION_REQUEST:
                if ( ( grantResults.length > 0 ) &&
                        ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) )
                {
                    setAsSound( pendingPosition, RingtoneManager.TYPE_RINGTONE );
                }
                break;

            case NOTIFICATION_PERMISSION_REQUEST:
                if ( ( grantResults.length > 0 ) &&
                        ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) )
                {
                    setAsSound( pendingPosition, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;

            case ALARM_PERMISSION_REQUEST:
                if ( ( grantResults.length > 0 ) &&
                        ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) )
                {
                    setAsSound( pendingPosition, RingtoneManager.TYPE_ALARM );
                }
                break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        pendingPermissionType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // An expandable playlist is refreshed on each restart
        if ( playlistExpandable )
        {
            AdManager.refresh();

            // The manager's status decides the refresh. EXPANDED runs the expansion again, SAVED
            // reloads the saved copy with a one-day (86,400,000 ms) maximum age, and any other
            // status does nothing.
            PlaylistStatus status = Audio238600_PlaylistManager.getStatus( this );
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( status ==  PlaylistStatus.SAVED )
            {
                // Reload the saved playlist if it is not older than a day
                loadPlaylist( 24 * 60 * 60 * 1000 );
            }
        }
    }

    protected void onRestoreInstanceState( final Bundle savedInstanceState )
    {

        super.onRestoreInstanceState( savedInstanceState );
    }

    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that state is being retained across a configuration change; onPause clears the flag
     * again.
     */
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field that onCreate restores, under the same keys. pendingItem is written only
     * when non-null, so a restored bundle without it means no fetch was running.
     */
    public void onSaveInstanceState( Bundle savedInstanceState )
    {
        super.onSaveInstanceState( savedInstanceState );

        if ( pendingItem != null )
        {
            savedInstanceState.putParcelable( "GettingTrackInfo", pendingItem );
        }

        savedInstanceState.putString( "LastBad7Html", lastBadHtml );
        savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // The scroll offset is read from the live view only while the dialog shows. Otherwise no
        // offset is written, and onCreate falls back to 0.
        if ( showingTrackInfo && ( trackInfoView != null ) )
        {
            View scrollView = trackInfoView.findViewById( com.talvalia.anna.All.fayrouz2018.R.id.scrollview );
            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
        savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
        savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
        savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
        savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );

        savedInstanceState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
        savedInstanceState.putBoolean( "NeedRefreshAction", needRefreshAction );
        savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        savedInstanceState.putString( "StatusText", statusText );
    }

    /**
     * Binds the audio service, registers each receiver once, and for the podcast player also binds
     * the cache. The null checks on the receiver fields keep a repeated onStart from registering
     * twice. updateSeekBar then shows whatever the already-held service reports, if any.
     */
    protected void onStart()
    {
        super.onStart();


        playerType = PodcastPreferences.getPlayerType( this );

        if ( ! serviceBound && ! serviceStarting )
        {
            serviceStarting = true;
            Intent bindIntent = new Intent(
                    "com.talvalia.anna.All.fayrouz2018.audio.action.START",
                    null, this, AudioService.class );
            // Player type 0 is sent with the bind intent, as it is with play intents from onClick.
            bindIntent.putExtra( "com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0 );
            bindService( bindIntent, playerConnection, Context.BIND_AUTO_CREATE );
        }

        // If we haven't already done so, register a receiver for updates from the service
        if ( audioServiceReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED" );
            filter.addAction( "com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.talvalia.anna.All.fayrouz2018.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
            {
                registerReceiver( audioServiceReceiver, filter );
            }
        }

        // If we haven't already done so, register a receiver for updates from the ringtone setter
        if ( ringtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter(
                    "com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
            {
                registerReceiver( ringtoneReceiver, filter );
            }
        }

        // If we haven't already done so, register a receiver for updates from the playlist manager
        if ( playlistReceiver == null )
        {
            IntentFilter filter = new IntentFilter(
                    "com.talvalia.anna.All.fayrouz2018.Audio238600.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.talvalia.anna.All.fayrouz2018.Audio238600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.talvalia.anna.All.fayrouz2018.Audio238600.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.talvalia.anna.All.fayrouz2018.Audio238600.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.talvalia.anna.All.fayrouz2018.Audio238600.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
            {
                registerReceiver( playlistReceiver, filter );
            }
        }

        // The podcast player keeps remote tracks in the download cache.
        if ( playerType == PlayerType.PODCAST )
        {
            if ( ! cacheBound )
            {
                bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
            }

            if ( cacheReceiver == null )
            {
                IntentFilter filter = new IntentFilter( "com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE" );
                filter.addAction( "com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED" );
                filter.addAction( "com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED" );
                filter.addAction( "com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE" );
                filter.addAction( "com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR" );
                filter.addCategory( Intent.CATEGORY_DEFAULT );

                cacheReceiver = new AudioCacheServiceReceiver();
                registerReceiver( cacheReceiver, filter );
            }
        }

        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is already saving or
     * expanding it, cancels the cache reconciliation, unbinds both services and unregisters every
     * receiver. It also forgets the views that updateSeekBar and setTrackTitle look up again.
     * Stopping the refresh animation also clears the deferred start flag.
     */
    protected void onStop()
    {
        super.onStop();

        if ( playlistExpandable && ! Audio238600_PlaylistManager.isSavingOrExpanding( this ) )
        {
            savePlaylist();
        }

        if ( cacheTask != null )
        {
            cacheTask.cancel( true );
            cacheTask = null;
        }

        if ( serviceBound )
        {
            // Clearing serviceStarting here lets the next onStart bind again.
            unbindService( playerConnection );
            serviceBound = false;
            serviceStarting = false;
        }


        if ( audioServiceReceiver != null )
        {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }


        if ( ringtoneReceiver != null )
        {
            unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null )
        {
            unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        if ( cacheBound )
        {
            unbindService( cacheConnection );
            cacheBound = false;
        }

        if ( cacheReceiver != null )
        {
            unregisterReceiver( cacheReceiver );
            cacheReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A primaryColor of -1 leaves the control background unchanged. secondaryColor becomes the
     * active control color; -1 there means derive it from the toolbar theme.
     */
    protected void onToolbarSwatchReady( int primaryColor, int secondaryColor )
    {
        // Set music control styling according to theme palette
        if ( primaryColor != -1 )
        {
            toolbarColor = primaryColor;

            LinearLayout controlContainer =
                    (LinearLayout)findViewById( com.talvalia.anna.All.fayrouz2018.R.id.music_controls );
            if ( controlContainer != null )
            {
                controlContainer.setBackgroundColor( toolbarColor );
            }
        }

        applyThemeColors( secondaryColor );
    }

    protected void onUserLeaveHint()
    {
    }

    /**
     * The audio_main layout supplies the list, the controls stub and the ad container that
     * onCreate looks up.
     */
    protected void setContentView()
    {
        setContentView( com.talvalia.anna.All.fayrouz2018.R.layout.audio_main );
    }

    /**
     * The parameter shadows the field. onCreate passes -1, which derives activeColor from the
     * toolbar theme's text color; any other value is used as is. If the toolbar theme attribute
     * does not resolve, -1 leaves activeColor unchanged and inactiveColor equal to it. Buttons and
     * time labels are tinted with the active color, and both indicators with the inactive color.
     */
    private void applyThemeColors( int activeColor )
    {
        int color = activeColor;
        if ( color == -1 )
        {
            int theme = ThemeUtils.resolveResourceId(
                    this, com.talvalia.anna.All.fayrouz2018.R.attr.toolbar_theme );
            if ( theme != 0 )
            {
                this.activeColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, theme ) );
            }
        }
        else
        {
            this.activeColor = activeColor;
        }

        inactiveColor = this.activeColor;
        int theme = ThemeUtils.resolveResourceId(
                this, com.talvalia.anna.All.fayrouz2018.R.attr.toolbar_theme );
        if ( theme != 0 )
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.getThemedContext( this, theme ), this.activeColor );
        }

        ImageView button = (ImageView)findViewById( com.talvalia.anna.All.fayrouz2018.R.id.play );
        if ( button != null )
        {
            button.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
        }

        button = (ImageView)findViewById( com.talvalia.anna.All.fayrouz2018.R.id.pause );
        if ( button != null )
        {
            button.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
        }

        View text = findViewById( com.talvalia.anna.All.fayrouz2018.R.id.track_title );
        if ( text != null )
        {
            ((TextView)text).setTextColor( this.activeColor );
        }

        text = findViewById( com.talvalia.anna.All.fayrouz2018.R.id.time_current );
        if ( text != null )
        {
            ((TextView)text).setTextColor( this.activeColor );
        }

        button = (ImageView)findViewById( com.talvalia.anna.All.fayrouz2018.R.id.prev );
        if ( button != null )
        {
            button.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
        }

        button = (ImageView)findViewById( com.talvalia.anna.All.fayrouz2018.R.id.next );
        if ( button != null )
        {
            button.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
        }

        // Be sure state indicators are up to date
        button = (ImageView)findViewById( com.talvalia.anna.All.fayrouz2018.R.id.indicator_shuffle );
        if ( button != null )
        {
            button.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }

        button = (ImageView)findViewById( com.talvalia.anna.All.fayrouz2018.R.id.indicator_repeat );
        if ( button != null )
        {
            button.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }

        text = findViewById( com.talvalia.anna.All.fayrouz2018.R.id.time_total );
        if ( text != null )
        {
            ((TextView)text).setTextColor( this.activeColor );
        }
    }

    /**
     * Checks, in order: external storage is mounted, there is a playlist, the row is valid, the
     * item is not a live stream, and a ringtone has telephony. Each failure shows its own toast.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type, and SetRingtoneReceiver is registered for its result actions.
     */
    private void setAsSound( final int position, final int type )
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;

            if ( playlist != null )
            {
                if ( playlist.isValidIndex( position ) )
                {
                    item = playlist.getItem( position );
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(com.talvalia.anna.All.fayrouz2018.R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this,
                                com.talvalia.anna.All.fayrouz2018.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Set the item as the chosen sound
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else
                    {
                    Toast.makeText(this,
                            com.talvalia.anna.All.fayrouz2018.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }

            } else
                {
                Toast.makeText(this, com.talvalia.anna.All.fayrouz2018.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else
            {
            Toast.makeText(this,
                    getString(com.talvalia.anna.All.fayrouz2018.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Set text for the time indication for a track's total length

    private void setTotalTime( String timeString )
    {
        if ( totalTimeView == null )
        {
            totalTimeView = (TextView)findViewById( com.talvalia.anna.All.fayrouz2018.R.id.time_total );
        }

        if ( totalTimeView != null )
        {
            totalTimeView.setText( timeString );
        }
    }

    /**
     * Moves this playlist's cursor to position, then starts that track in the service if the
     * adapter has an item there. Without the service, only the cursor moves. Example: tapping row
     * 3 sets the current index to 3, hands the playlist over, and sends a play intent with
     * TRACK_INDEX 3.
     */
    private void playTrack( int position )
    {
        boolean possiblyPlaying = false;

        if ( playlist != null )
        {
            // Move the playlist to the selected track
            playlist.setCurrentIndex( position );
        }

        // The item is read from the adapter rather than the playlist; the track plays only if the
        // adapter returns one.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = ( adapter != null ) ?
                adapter.getItem( position ) :
                null;

        if ( item != null )
        {
            possiblyPlaying = true;
        }

        if ( possiblyPlaying )
        {
            if ( audioService != null )
            {
                audioService.setPlaylist( playlist );
                audioService.startIndex = 0;
                audioService.setAutoPlay( false );

                Intent serviceIntent = new Intent( audioService.getPlayAction(),
                        null, this, audioService.getClass() );
                serviceIntent.putExtra( "com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", position );
                startService( serviceIntent );

                // Clearing titleView makes the next updateSeekBar set the title from the service's
                // now-playing text.
                titleView = null;

                // If the connection was lost, the play intent doubles as the bind intent.
                // Otherwise the seek bar is refreshed at once.
                if ( ! serviceBound )
                {
                    serviceStarting = true;
                    bindService( serviceIntent, playerConnection, Context.BIND_AUTO_CREATE );
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }


    // Set text for the time indication for a track's position within its total length

    private void setCurrentTime( String timeString )
    {
        if ( currentTimeView == null )
        {
            currentTimeView = (TextView)findViewById( com.talvalia.anna.All.fayrouz2018.R.id.time_current );
        }

        if ( currentTimeView != null )
        {
            currentTimeView.setText( timeString );
        }
    }

    /**
     * Returns "audio_event": "Audio" lowercased, followed by "_event".
     */
    private static String getEventKey()
    {
        String audioType = "Audio";
        String event = audioType.toLowerCase() + "_event";
        return event;
    }

    /**
     * Only the three RingtoneManager types used in this class have names here. Any other type,
     * such as TYPE_ALL, throws IllegalArgumentException.
     */
    private String getSoundTypeName( int soundType )
    {
        String name;

        switch ( soundType )
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString( com.talvalia.anna.All.fayrouz2018.R.string.ringtone );
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString( com.talvalia.anna.All.fayrouz2018.R.string.notification_sound );
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString( com.talvalia.anna.All.fayrouz2018.R.string.alarm_sound );
                break;

            default:
                throw new IllegalArgumentException( "Invalid type: " + soundType );
        }

        return name;
    }

    /**
     * statusText is updated even when the view is absent, so a later save or stop check sees the
     * latest text.
     */
    private void setTrackTitle( String title )
    {
        statusText = title;

        if ( titleView == null )
        {
            titleView = (TextView)findViewById( com.talvalia.anna.All.fayrouz2018.R.id.track_title );
        }

        if ( titleView != null )
        {
            titleView.setText( title );
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and then save it
     * to Audio238600_playlist.json. First, a playlist built without withResources, with the same
     * id and the stored modes, is published through setCurrentPlaylist. The finished list arrives
     * as PLAYLIST_EXPANDED, which also stops the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent(
                "com.talvalia.anna.All.fayrouz2018.Audio238600.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio238600_PlaylistManager.class
        );

        Playlist.PlaylistExpander planner = new Playlist.PlaylistExpander( this );
        planner.id =
                "Audio238600/playlist_719654_605300_238600";
        planner.expandMode = Playlist.ExpandMode.AUTOMATIC;
        planner.shuffleMode = loadShuffleMode();
        planner.repeatMode = loadRepeatMode();
        planner.ownerClassName = getClass().getName();

        Playlist expanded = planner.build();
        Audio238600_PlaylistManager.setCurrentPlaylist( expanded );

        serviceIntent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID",
                com.talvalia.anna.All.fayrouz2018.R.array.Audio238600_track_files );

        serviceIntent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID",
                com.talvalia.anna.All.fayrouz2018.R.array.Audio238600_track_titles );

        serviceIntent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.talvalia.anna.All.fayrouz2018.R.array.Audio238600_track_descriptions );

        serviceIntent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.talvalia.anna.All.fayrouz2018.R.array.Audio238600_track_types );

        serviceIntent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME",
                "Audio238600_playlist.json" );

        serviceIntent.putExtra( "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( serviceIntent );

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, or points the existing adapter at the current playlist. It
     * then scrolls to the stored row and handles a pending start.
     */
    private void refreshList()
    {

        if ( recyclerView != null )
        {
            RecyclerView.Adapter current = recyclerView.getAdapter();

            if (current == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        com.talvalia.anna.All.fayrouz2018.R.layout.audio_list_row_audio238600));
                // A cache that loaded before the list was made shows in its rows too.
                ( (PlaylistAdapter)recyclerView.getAdapter() ).setCache( cacheService );
            } else {
                // Replace the list
                PlaylistAdapter adapter = (PlaylistAdapter) current;
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Set the current index for the list if we have restored one
            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if ( prefs != null )
            {
                // listIndex is the first fully visible row saved by savePlaybackState, defaulting
                // to 0. Example: a saved 7 scrolls row 7 into view.
                int listIndex = prefs.getInt( "listIndex", 0 );

                if ( layoutManager != null )
                {
                    layoutManager.scrollToPosition( listIndex );
                }
            }

            // If playback is pending, start from the first track
            if ( pendingPlayback && ( playlist != null ) && ( audioService != null ) )
            {
                boolean isCurrent = playlist.isSameAs( audioService.getPlaylist() );
                // Track 0 starts if the service is stopped, or if it is paused on another list. A
                // service paused on this list is left as it is.
                if ( audioService.isStopped() || ( audioService.isPaused() && ! isCurrent ) )
                {
                    playTrack( 0 );
                }

                pendingPlayback = false;
            }
        }
    }

    // Get the repeat mode from preferences, falling back to the playlist,
    // then the service, then OFF.
    private Playlist.RepeatMode loadRepeatMode()
    {
        // Example: a stored "ONE_TRACK" gives ONE_TRACK, and an absent key gives OFF. valueOf
        // throws IllegalArgumentException if the stored text is not a RepeatMode constant name.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(
                "com.sample.studio.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE );
        if ( prefs != null )
        {
            String repeat = prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
            repeatMode = Playlist.RepeatMode.valueOf( repeat );
        }

        if ( repeatMode == null )
        {
            if ( playlist != null )
            {
                repeatMode = playlist.repeatMode;
            }
            else if ( audioService != null )
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    // Get the shuffle mode from preferences, falling back to the playlist,
    // then the service, then SEQUENTIAL.
    private Playlist.ShuffleMode loadShuffleMode()
    {
        // Example: a stored "SHUFFLE" gives SHUFFLE, and an absent key gives SEQUENTIAL. Unknown
        // stored text makes valueOf throw IllegalArgumentException.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(
                "com.sample.studio.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE );
        if ( prefs != null )
        {
            String shuffle = prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
            shuffleMode = Playlist.ShuffleMode.valueOf( shuffle );
        }

        if ( shuffleMode == null )
        {
            if ( playlist != null )
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * -1 means no row is fully visible, as with an empty list or a row taller than the view, and 0
     * is stored in that case. The playlist's playback state name and current index are stored
     * alongside it.
     */
    private void savePlaybackState() {
        // Save playback state
        if ( layoutManager != null )
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listIndex == -1 )
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null )
                {
                    editor.putInt( "listIndex", listIndex );

                    if ( playlist != null )
                    {
                        editor.putString( "playerState",
                                playlist.playbackState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list that isSameAs this one, whatever its playback state.
     * False while either side is null.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean isPlaying = ( audioService != null ) && ( playlist != null ) &&
                playlist.isSameAs( audioService.getPlaylist() );
        return isPlaying;
    }

    /**
     * Below API 23 (M), writing system settings needs no runtime grant, so this returns true; from
     * M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        int build = android.os.Build.VERSION.SDK_INT;

        return ( build >= Build.VERSION_CODES.M ) ?
                android.provider.Settings.System.canWrite( this ) :
                true;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick( int position )
    {
        if (position >= 0)
        {
            playTrack(position);

            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Every entry uses the row position as its item id and its action as its group id, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * The track info entry needs an item at the position. An invalid position builds an empty
     * menu.
     */
    @Override
    public void onCreateContextMenu( ContextMenu menu, int position )
    {
        if ( (  playlist != null ) && playlist.isValidIndex( position ) )
        {
            AudioItem item = playlist.getItem( position );

            if ( item != null )
            {
                menu.setHeaderTitle( item.title );
                menu.add( 6, position, 0, com.talvalia.anna.All.fayrouz2018.R.string.audio_context_menu_track_info );
            }
            else
            {
                menu.setHeaderTitle( com.talvalia.anna.All.fayrouz2018.R.string.audio_context_menu_title );
            }

            if ( ringtoneEnabled && hasTelephony() )
            {
                menu.add( 1, position, 0, com.talvalia.anna.All.fayrouz2018.R.string.audio_context_menu_ringtone );
            }

            if ( notificationEnabled )
            {
                menu.add( 2, position, 0, com.talvalia.anna.All.fayrouz2018.R.string.audio_context_menu_notification_sound );
            }

            if ( alarmEnabled )
            {
                menu.add( 3, position, 0, com.talvalia.anna.All.fayrouz2018.R.string.audio_context_menu_alarm_sound );
            }

            if ( shareEnabled )
            {
                menu.add( 4, position, 0, com.talvalia.anna.All.fayrouz2018.R.string.audio_context_menu_share );
            }

        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent screens are listed in the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {


        final String[] parentClassNamesArray = getResources().getStringArray( com.talvalia.anna.All.fayrouz2018.R.array.activity_000_classes );
        return parentClassNamesArray;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        int i = com.talvalia.anna.All.fayrouz2018.R.string.Audio238600_activity_title;
        return getString(  i );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        String type = "Audio";
        return type;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        String classType = "material";
        return parentNavigator.isReachable( this, classType );
    }

    /**
     * Returning from the write-settings screen: with access granted and a request pending,
     * handleWritePermission continues and may still ask for storage access. Without access, the
     * request is dropped. Other request codes only reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if ( requestCode == SETTINGS_PERMISSION_REQUEST )
        {
            if ( canWriteSettings() )
            {
                if ( ( pendingPermissionType != -1 ) && ( pendingPosition != -1 ) )
                {
                    handleWritePermission( pendingPermissionType, pendingPosition );
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed()
    {

        super.onBackPressed();
    }

    /**
     * Assumes telephony when no TelephonyManager is available. PHONE_TYPE_NONE, as on a device
     * without a phone radio, means there is none.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;

        TelephonyManager telManager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
        if ( telManager != null )
        {
            hasTelephony = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    /**
     * Stores the request, then shows an explanation. The positive button opens
     * ACTION_MANAGE_WRITE_SETTINGS for this package through a package: URI. The result arrives in
     * onActivityResult under SETTINGS_PERMISSION_REQUEST.
     */
    private void requestSettingsPermission( final int permissionRequest, final int position )
    {
        pendingPermissionType = permissionRequest;
        pendingPosition = position;

        showConfirmDialog( getString( com.talvalia.anna.All.fayrouz2018.R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener()
                {
                    public void onClick( final DialogInterface dialog, final int which )
                    {
                        switch ( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent( android.provider.Settings.
                                        ACTION_MANAGE_WRITE_SETTINGS );
                                intent.setData(
                                        Uri.parse( "package:" + Audio238600.this.getPackageName() ) );
                                startActivityForResult( intent, SETTINGS_PERMISSION_REQUEST );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPosition = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel( final DialogInterface dialog )
                    {
                        pendingPermissionType = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * Null or empty messages are ignored. The toast is created on first use with empty text and
     * short duration.
     */
    private void showToast( String msg )
    {
        if ( ( msg != null ) && ( msg.length() > 0 ) )
        {
            if ( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }

            if ( toast != null )
            {
                toast.setText( msg );
                toast.show();
            }
        }
    }

    /**
     * Without the refresh item, the flag records the request so that onCreateOptionsMenu can start
     * the animation later. With the item present, the flag is cleared.
     */
    private void startRefreshAnimation()
    {
        if ( refreshMenuItem != null )
        {
            startProgressWhenReady = false;
            android.support.v4.view.g.b( refreshMenuItem );
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared whether or not the item exists, so a deferred start is abandoned too.
     */
    void stopRefreshAnimation()
    {
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.g.a( refreshMenuItem );
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again. When the service holds this playlist and has a track, it sets
     * the bar's range to the duration, shows position and total time, and starts the one-second
     * progress loop while playing. It also installs the drag listener and syncs the play and pause
     * buttons. For any other playlist the bar is disabled.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById( com.talvalia.anna.All.fayrouz2018.R.id.seekbar );

        if ( seekBar != null )
        {
            // Set title and compute total duration only if the current track is playing
            if ( ( audioService != null ) && isPlayingCurrentPlaylist() )
            {
                seekBar.setEnabled( true );

                if ( audioService.hasTrack() )
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax( duration );

                    // The title is set only when titleView was cleared, by onStop or playTrack, so
                    // a title shown meanwhile, such as an error message, is not overwritten.
                    if ( titleView == null )
                    {
                        setTrackTitle( audioService.getNowPlayingText() );
                    }

                    int position = audioService.getPosition();
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( TimeFormatter.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                    }

                    // A duration of -1 shows 0:00 as the total time.
                    duration = audioService.getDuration();
                    if ( duration != -1 )
                    {
                        setTotalTime( TimeFormatter.format( duration ) );
                    }
                    else
                    {
                        setTotalTime( "0:00" );
                    }

                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {

                    // Drags seek the service only while it holds this list; the time label follows
                    // the thumb in every case.
                    public void onProgressChanged( SeekBar seekBar, int progress,
                                                   boolean fromUser )
                    {
                        // If the user moved the slider, seek the current track accordingly
                        if ( fromUser && ( audioService != null ) )
                        {
                            if ( isPlayingCurrentPlaylist() )
                            {

                                audioService.seekTo( progress );
                            }
                            setCurrentTime( TimeFormatter.format( progress ) );
                        }
                    }

                    public void onStartTrackingTouch( SeekBar seekBar )
                    {
                    }

                    public void onStopTrackingTouch( SeekBar seekBar )
                    {
                    }
                } );

                updatePlayPauseButtons( audioService.isPlaying() );
            }
            else
            {
                seekBar.setEnabled( false );
            }
        }
    }


    /**
     * Reconciles the cache service's entries with the files on disk and the player's state on a
     * background thread, then redraws the list if any entry changed. activity must be assigned
     * before execute, because doInBackground reads every field through it.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        Audio238600 activity;

        protected final Object doInBackground( final Object[] args )
        {
            boolean needsUpdate;

            if ( ( activity.playlist != null ) && ( activity.cacheService != null ) )
            {

                needsUpdate = false;

                // Check that the cache entries of the playlist items match the cached files
                // and the player state
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean queuedEnabled = CacheSettings.isAutoDownloadEnabled();

                if ( activity.audioService != null )
                {

                    // If the service holds another list, currentItem is AudioItem.empty(). No row
                    // then counts as current, and any row still marked PLAYING or STREAMING is
                    // reset to STOPPED.
                    boolean isCurrentList = activity.playlist.isSameAs( activity.audioService.getPlaylist() );

                    AudioItem currentItem = null;
                    if ( isCurrentList )
                    {

                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {

                        currentItem = AudioItem.empty();
                    }

                    int numFiles = activity.playlist.size();
                    // The loop checks isCancelled before each item, so onStop's cancel ends it
                    // between items.
                    for ( int i = 0; ( i < numFiles ) && ! isCancelled(); i++ )
                    {

                        AudioItem item = activity.playlist.getItem( i );

                        if ( item != null )
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs( currentItem );

                            if ( activity.cacheService.contains( uri ) )
                            {
                                CacheItem cacheItem = activity.cacheService.getItem( uri );

                                // A cached entry is valid only when caching is enabled and the
                                // file named by the cache service's string for the URI exists.
                                // With caching off, every cached flag is reset.
                                if ( cacheItem.downloaded )
                                {
                                    // The file is marked as cached; is the data file valid?
                                    boolean valid = cacheEnabled && ( activity.cacheService != null ) &&
                                            ( uri != null ) && ( uri.length() > 0 ) &&
                                            ( new File( activity.cacheService.getString( uri ) ).exists() );
                                    if ( ! valid )
                                    {
                                        // data file missing, so reset the cached flag
                                        activity.cacheService.putBoolean( uri, false );
                                        needsUpdate = true;

                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download enabled, queued items that are downloadable
                                // and not live start downloading. This does not set needsUpdate.
                                if ( queuedEnabled && ( state == CacheItem.CacheState.QUEUED ) )
                                {
                                    // Download queued items
                                    if ( item.isDownloadable() &&  ! item.type.isLiveStream() )
                                    {
                                        activity.cacheService.download( item.uri, false, false );
                                    }
                                }
                                else if ( ( state == CacheItem.CacheState.PLAYING ) || ( state == CacheItem.CacheState.STREAMING ) )
                                {
                                    if ( ! isCurrentList || ! isCurrentItem )
                                    {
                                        // Marked as playing or streaming but not the item the service plays

                                        activity.cacheService.putEntry( uri, CacheItem.CacheState.STOPPED );
                                        needsUpdate = true;

                                    }
                                }
                            }

                            // If the file is current, update its state based on the current player state
                            if ( isCurrentList && isCurrentItem )
                            {

                                // The current row's entry is written from the service whether or
                                // not the cache contained it. Playing while streaming gives
                                // STREAMING, playing otherwise gives PLAYING, and paused gives
                                // PAUSED; a stopped service leaves the entry unchanged. Each write
                                // sets needsUpdate, even when the state was already the same.
                                if ( activity.audioService.isPlaying() )
                                {

                                    if ( activity.audioService.isStreaming() )
                                    {

                                        activity.cacheService.putEntry(
                                                uri, CacheItem.CacheState.STREAMING );
                                        needsUpdate = true;
                                    }
                                    else
                                    {

                                        activity.cacheService.putEntry(
                                                uri, CacheItem.CacheState.PLAYING );
                                        needsUpdate = true;
                                    }
                                }
                                else if ( activity.audioService.isPaused() )
                                {

                                    activity.cacheService.putEntry( uri, CacheItem.CacheState.PAUSED );
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }

                else
                {
                    // No audio service, so only reset the cached flag of missing data files

                    int numFiles = activity.playlist.size();
                    for ( int i = 0; ( i < numFiles ) && ! isCancelled(); i++ )
                    {

                        AudioItem item = activity.playlist.getItem( i );

                        if ( item != null )
                        {
                            String uri = item.uri;
                            if ( activity.cacheService.contains( uri ) )
                            {
                                CacheItem cacheItem = activity.cacheService.getItem( uri );
                                if ( cacheItem.downloaded )
                                {
                                    // The file is marked as cached; is the data file valid?
                                    boolean valid = false;

                                    valid = ( cacheEnabled && ( activity.cacheService != null ) &&
                                            ( uri != null ) && ( uri.length() > 0 ) && ( new File( activity.
                                            cacheService.getString( uri ) ).exists() ) );

                                    if ( ! valid )
                                    {

                                        // data file missing, so reset the cached flag
                                        activity.cacheService.putBoolean( uri, false );
                                        needsUpdate = true;

                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // No playlist or no cache service, so nothing to update

                if ( activity.playlist != null )
                {

                    AudioCacheService cs = activity.cacheService;
                }

                needsUpdate = false;
            }

            return new Boolean( needsUpdate );
        }

        /**
         * A cancelled run neither redraws the list nor reports a result.
         */
        protected final void onCancelled()
        {

        }

        protected final void onPostExecute( final Object obj )
        {
            Boolean result = (Boolean)obj;

            // The list is redrawn only for an uncancelled run that changed an entry.
            boolean updateList = ! isCancelled() && result;
            if ( updateList && ( activity.recyclerView != null ) )
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null )
                {

                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the list through setCurrentPlaylist before sending the SAVE intent for
     * Audio238600_playlist.json. PLAYLIST_SAVED needs no action in PlaylistManagerReceiver.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent(
                "com.talvalia.anna.All.fayrouz2018.Audio238600.PlaylistManager.action.SAVE",
                null,
                this,
                Audio238600_PlaylistManager.class
        );

        serviceIntent.putExtra(
                "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME",
                "Audio238600_playlist.json" );

        Audio238600_PlaylistManager.setCurrentPlaylist( playlist );

        startService( serviceIntent );
    }

    // Hand the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist( Playlist loaded )
    {
        // Does nothing without a service or a list. A service holding no list simply receives this
        // one. Otherwise, a service list that neither matches the activity's playlist nor isSameAs
        // the loaded one is left alone. When only isSameAs holds, the loaded list's cursor moves
        // to the service's track. The service's playback state is copied before handing over.
        if ( ( audioService != null ) && ( loaded != null ) )
        {
            Playlist sp = audioService.getPlaylist();
            if ( sp != null )
            {
                Playlist.prepare();

                if ( ! sp.matches( playlist ) )
                {
                    if ( ! sp.isSameAs( loaded ) )
                    {
                        return;
                    }

                    // Make sure the current index points to the track the service is on
                    int serviceIndex = sp.getCurrentIndex();
                    // The service's index is used only if the item at that index is the one it
                    // plays. Example: the service is at index 3, but its current item sits at 5 in
                    // the loaded list. indexOf finds 5, or indexOfUri finds it when indexOf
                    // returns -1, and 5 becomes current. Finding nothing leaves the loaded cursor
                    // as it is.
                    if ( ( serviceIndex == -1 ) ||
                            ! AudioItem.areSame(
                                    sp.getItem( serviceIndex ),
                                    audioService.getCurrentItem()
                            )
                            )
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if ( item != null )
                        {
                            serviceIndex = loaded.indexOf( item );
                            if ( serviceIndex == -1 )
                            {
                                serviceIndex = loaded.indexOfUri( item.uri );
                            }
                        }
                        else
                        {
                            serviceIndex = -1;
                        }
                    }

                    if ( loaded.isValidIndex( serviceIndex ) )
                    {
                        loaded.setCurrentIndex( serviceIndex );
                    }
                }

                loaded.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist( loaded );
            audioService.startIndex = 0;
        }
    }

    /**
     * Registered in onStart for the ringtone service's result actions; both actions are received
     * and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        // This method is called in the main thread when it receives an action message;
        // it should not do lengthy work
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
                // Nothing to do when the sound has been set
            }
            else if ( "com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals( action ) )
            {
                // Nothing to do on an error either
            }
        }
    }

    /**
     * Handles the playlist manager's outcomes. A loaded or expanded list replaces this activity's
     * list and is pushed to the service and the screen; a failed load starts an expansion; an
     * expansion error stops the spinner. The new list is read from the manager's static current
     * playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();

            // isCurrent is computed against the old list before it is replaced. It is true when
            // the service has no list or holds one that isSameAs it, and false without a service.
            if ( "com.talvalia.anna.All.fayrouz2018.Audio238600.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // The playlist is fetched from the playlist manager directly;
                // first see whether the service is using this activity's playlist
                boolean isCurrent = ( audioService != null ) &&
                        ( ( audioService.getPlaylist() == null ) || audioService.getPlaylist().isSameAs( playlist ) );

                // Refresh the modes from preferences before applying them
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Use the loaded playlist, if any
                Playlist loadedList = Audio238600_PlaylistManager.getCurrentPlaylist();
                if ( loadedList != null )
                {
                    // The stored modes are copied onto the new list, so it follows the user's
                    // current choices whatever the saved copy carried.
                    playlist = loadedList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Bring the service's copy up to date
                    syncServicePlaylist( playlist );

                    // Always update the UI
                    refreshList();
                    updateShuffleIndicator( loadShuffleMode() );
                    updateRepeatIndicator( loadRepeatMode() );

                    // Save the loaded playlist again
                    savePlaylist();

                    // isCurrent can be true only with a non-null audioService, so this call has a
                    // service to reach.
                    if ( isCurrent )
                    {
                        // The service was using this playlist, so send it again
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A service already paused on this list starts the blinking time, as on
                    // connection.
                    if ( ( audioService != null ) && isPlayingCurrentPlaylist() )
                    {
                        if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
                        {
                            if ( blinker != null )
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ( "com.talvalia.anna.All.fayrouz2018.Audio238600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // No saved playlist could be loaded, so expand it
                expandPlaylist();
            }
            else if ( "com.talvalia.anna.All.fayrouz2018.Audio238600.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
                // Don't need to do anything, currently

            }
            else if ( "com.talvalia.anna.All.fayrouz2018.Audio238600.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // The playlist is fetched from the playlist manager directly;
                // first see whether the service is using this activity's playlist
                boolean isCurrent = ( audioService != null ) &&
                        ( ( audioService.getPlaylist() == null ) || audioService.getPlaylist().isSameAs( playlist ) );

                // Refresh the modes from preferences before applying them
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Use the expanded playlist, if any
                Playlist newList = Audio238600_PlaylistManager.getCurrentPlaylist();
                if ( newList != null )
                {
                    playlist = newList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Bring the service's copy up to date
                    syncServicePlaylist( playlist );

                    // Always update the UI
                    refreshList();
                    updateShuffleIndicator( loadShuffleMode() );
                    updateRepeatIndicator( loadRepeatMode() );

                    // Unlike a load, an expansion is not saved again here, because expandPlaylist
                    // already asked the manager to save after expanding.
                    if ( isCurrent )
                    {
                        // The service was using this playlist, so send it again
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;

                    }
                }

                // The spinner stops even when the manager published no list.
                stopRefreshAnimation();
            }
            else if ( "com.talvalia.anna.All.fayrouz2018.Audio238600.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // If we were previously expanding, stop the progress animation
                String str = intent.getStringExtra(
                        "com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS" );
                // STATUS must be absent or hold a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for any other text. Only ERROR_EXPANDING has an effect.
                PlaylistStatus status =
                        ( str != null ) ? PlaylistStatus.valueOf( str ) : null;
                if ( status != null )
                {
                    switch ( status )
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
    }

    /**
     * Mirrors the service's broadcasts on the controls, but only while the service holds this
     * activity's playlist. Broadcasts about any other list are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        // This method is called in the main thread when it receives an action message;
        // it should not do lengthy work
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            AudioService.PlaybackState state;
            boolean isCurrent = isPlayingCurrentPlaylist();
            if ( isCurrent )
            {
                if ( "com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals( action ) )
                {
                    String str = intent.getStringExtra( "com.talvalia.anna.All.fayrouz2018.extra.STATE" );
                    intent.getIntExtra( "com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0 );
                    // The STATE extra must be a PlaybackState name; valueOf rejects anything else
                    // with an exception.
                    state = AudioService.PlaybackState.valueOf( str );

                    switch ( state )
                    {
                        // Preparing shows the new title and the pause button early, and resets the
                        // time to 0:00 with blinking stopped.
                        case Preparing:
                            if ( audioService != null )
                            {
                                setTrackTitle( audioService.getNowPlayingText() );
                            }

                            updatePlayPauseButtons( true );

                            // ensure the current time is not blinking
                            if ( ( blinker != null ) && ( currentTimeView != null ) )
                            {
                                blinker.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }

                            if ( seekBar != null )
                            {
                                seekBar.setProgress( 0 );
                            }

                            setCurrentTime( "0:00" );

                            break;

                        case Playing:
                            // Ensure the seekbar is updated in case we started a new playlist
                            updateSeekBar();

                            // Update play-pause buttons
                            updatePlayPauseButtons( true );

                            // ensure the current time is not blinking
                            if ( ( blinker != null ) && ( currentTimeView != null ) )
                            {
                                blinker.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }

                            break;

                        case Paused:
                            updatePlayPauseButtons( false );

                            // Blink the current time while paused
                            if ( blinker != null )
                            {
                                blinker.start();
                            }
                            break;

                        case Stopped:
                            // Reset the seekbar and time indicator
                            if ( seekBar == null )
                            {
                                seekBar = (SeekBar)findViewById( com.talvalia.anna.All.fayrouz2018.R.id.seekbar );
                            }

                            if ( seekBar != null )
                            {
                                seekBar.setProgress( 0 );
                            }

                            setCurrentTime( "0:00" );

                            // Update play-pause buttons
                            updatePlayPauseButtons( false );

                            // ensure the current time is not blinking
                            if ( ( blinker != null ) && ( currentTimeView != null ) )
                            {
                                blinker.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }

                            // Clear the track title unless it shows the no-track text
                            if ( ( statusText != null ) &&
                                    ( ! statusText.equals( getString(
                                            com.talvalia.anna.All.fayrouz2018.R.string.no_track ) ) ) )
                            {
                                setTrackTitle( "" );
                            }
                            break;

                        default:
                            break;
                    }

                    // After any state change the rows are redrawn so that they reflect the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ( "com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals( action ) )
                {
                    // SEEK_POSITION defaults to 0 when absent.
                    if ( seekBar != null )
                    {
                        // Update track position
                        int position = intent.getIntExtra( "com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0 );
                        seekBar.setProgress( position );
                        setCurrentTime( TimeFormatter.format( position ) );
                    }
                }
                else if ( "com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
                {
                    // There is some text to be drawn for the current track, so show it
                    String nowPlayingText = intent.getStringExtra( "com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT" );
                    // Example: empty text shows no_track. Text arriving while the service is
                    // stopped shows nothing, unless the title already reads no_track or is null,
                    // in which case the text is shown.
                    if ( ( nowPlayingText == null ) || ( nowPlayingText.length() == 0 ) )
                    {
                        nowPlayingText = getString( com.talvalia.anna.All.fayrouz2018.R.string.no_track );
                    }
                    else if ( audioService != null )
                    {
                        if ( audioService.getPlaybackState() == AudioService.PlaybackState.Stopped )
                        {
                            if ( ( statusText != null ) && ( ! statusText.equals( getString(
                                    com.talvalia.anna.All.fayrouz2018.R.string.no_track ) ) ) )
                            {
                                nowPlayingText = "";
                            }
                        }
                    }

                    setTrackTitle( nowPlayingText );
                }
                else if ( "com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals( action ) )
                {
                }
                else if ( "com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals( action ) )
                {
                    // Display an error
                    String errorMessage = intent.getStringExtra( "com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE" );
                    // An error message replaces the track title; a broadcast without a message
                    // leaves the title unchanged.
                    if ( errorMessage != null )
                    {
                        setTrackTitle( errorMessage );
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts. LOADED starts a reconciliation run, and ERROR shows its message
     * as a toast. Any other broadcast flagged AUTOPLAY plays the row whose URI matches FROM_URI,
     * found by indexOfUri. Every broadcast, whatever its action, then hands the cache to the
     * adapter so that rows show current entry states.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            // A new task is made for each LOADED broadcast, since an AsyncTask can run only once.
            // The field lets onStop cancel the latest task.
            if ( "com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals( action ) )
            {
                // The loaded entries are brought in line with the files and the player.
                cacheTask = new CacheUpdateTask();
                cacheTask.activity = Audio238600.this;
                cacheTask.execute();
            }
            else if ( "com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals( action ) )
            {
                showToast( intent.getStringExtra( "com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE" ) );
            }
            else if ( intent.getBooleanExtra( "com.example.app.All.fayrouz2018.extra.AUTOPLAY", false ) && ( playlist != null ) )
            {
                // Downloaded to be played: it plays from the cache.
                playTrack( playlist.indexOfUri( intent.getStringExtra( "com.example.app.All.fayrouz2018.extra.FROM_URI" ) ) );
            }

            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null )
            {
                adapter.setCache( cacheService );
            }
        }
    }

    // A new track info starts at the top of the dialog.
    void updateTrackInfoDisplay()
    {
        trackInfoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    void updateTrackInfoViews()
    {
        if ( trackInfoView != null )
        {
            trackInfoView.findViewById( R.id.scrollview ).scrollTo( 0, trackInfoScrollY );
        }
    }
}
