/*
 * Runs an audio player screen that lists tracks in a RecyclerView, sends play, pause, skip and
 * seek commands to a bound AudioService, and mirrors the service's broadcasts in the seek bar,
 * title and buttons. A playlist is built at once from resource arrays, or, when it is expandable,
 * requested from Audio237706_PlaylistManager; the manager's broadcasts replace the playlist field,
 * and the new playlist is then handed to the service. onStart binds the services and registers the
 * receivers, and onStop releases them, so service callbacks and broadcasts reach this screen only
 * between those two calls. A long press on a track offers details, sharing, and use as ringtone,
 * notification or alarm sound; a sound passes a write-settings check and then a storage permission
 * check before SetRingtoneService is started. Shuffle and repeat modes live in shared preferences
 * and are applied to both the local playlist and the service's playlist.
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

import java.io.File;
import java.io.IOException;

/**
 * Implements the list's item click and context menu callbacks itself, and refreshPlaylistAdapter
 * passes this instance as both listeners when it creates the PlaylistAdapter.
 */
public class Audio237706 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for showDialog, handed back by the framework to onCreateDialog and onPrepareDialog: 2 is
     * the track details dialog and 3 the progress dialog shown while the details are fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen opened by showSoundPermissionDialog,
     * matched in onActivityResult; it is kept apart from the storage permission codes 1 to 3,
     * which go to onRequestPermissionsResult.
     */
    private static final int PLAYER_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Static, so one helper serves every instance of the screen; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Looked up on first use by setTotalTime and kept afterwards.
     */
    private TextView totalTimeView;
    /**
     * Looked up again by every updateSeekBar call and set to null in onStop; the broadcast
     * handlers and progressUpdater check it for null before using it.
     */
    private SeekBar seekBar;
    /**
     * Inflated by onCreateDialog for the details dialog; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Holds the URI of the last live stream whose status page could not be read. It is kept across
     * recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist that Audio237706_PlaylistManager must
     * expand; onRestart loads or expands, and onStop saves, only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Left unprivate so CacheSyncTask and the receivers can reach its adapter, which
     * refreshPlaylistAdapter creates once and then reuses.
     */
    protected RecyclerView playlistView;
    /**
     * Its first fully visible row is saved by savePlaybackState and scrolled back to by
     * refreshPlaylistAdapter.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Held only while needRefreshAction keeps the refresh entry in the options menu; when it is
     * null, startRefreshAnimation defers by setting startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was asked for before the menu existed; onCreateOptionsMenu
     * starts it once it has found refreshMenuItem. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; set for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the details dialog should be up; the dialog's two listeners clear it, and
     * onCreate uses it to load the playlist with a maximum age of 0 instead of a day.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. Manager broadcasts replace it, and onServiceConnected swaps
     * in the service's own instance when the service already holds the same playlist, so both then
     * share one object.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private Cache cacheSession;
    /**
     * STREAM until onStart reads the stored player type; only PODCAST makes onStart bind the cache
     * service.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Starting tint for the transport controls, replaced by applyThemeColors during onCreate
     * before any control is tinted.
     */
    private int accentColor = -536870913;
    /**
     * Background of the control strip, set by onToolbarSwatchReady from any swatch other than -1.
     */
    private int toolbarColor;
    /**
     * Starting tint for the shuffle and repeat indicators, replaced in applyThemeColors together
     * with accentColor.
     */
    private int iconColor = -536870913;

    /**
     * One Toast is created on first use and reused by showToast, so each new message reuses the
     * same Toast object by replacing its text.
     */
    private Toast toast = null;
    /**
     * Set when the activity hands over a retained instance and cleared on every onPause.
     */
    private boolean retainingInstance;
    // Visibility the blinking time label gets on its next toggle
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity, which is the main thread, so runnables
     * posted to it from task callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Builds the share text for an item: the title, then whichever of artist, album and year are
     * non-empty, in parentheses and joined by commas, then the URI for remote items, all wrapped
     * in the listening_to string. For example, title Song, artist A, no album and year 1999 give
     * Song (A, 1999). With no title, the URI alone is used, and a null item, or one with no title
     * and no URI, gives an empty inner text.
     */
    private String formatNowPlaying(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean appendArtist = (artist != null && artist.length() > 0);
                boolean appendAlbum = (album != null && album.length() > 0);
                boolean appendYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one detail exists, so a bare title
                // never gets an empty pair.
                if (appendArtist || appendAlbum || appendYear) {
                    String details = text + " (";
                    // Each branch starts with the first detail present, so a comma only ever sits
                    // between two values: album B and year 2001 with no artist give Song (B,
                    // 2001).
                    if (appendArtist) {
                        details += artist;
                        if (appendAlbum) {
                            details += ", " + album;
                        }
                        if (appendYear) {
                            details += ", " + year;
                        }
                    } else if (appendAlbum) {
                        details += album;
                        if (appendYear) {
                            details += ", " + year;
                        }
                    } else if (appendYear) {
                        details += year;
                    }
                    text = details + ")";
                }

                // A remote item also carries its address in the shared text, with one space
                // between it and the title part.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }

        // Even an empty inner text goes through the resource string, so the length of the result
        // depends on listening_to.
        return getString(R.string.listening_to, text);
    }

    /**
     * Yields the lowercased word plus _event, that is audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio237706_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * -1 means not resolved yet; onCreate fills it from ThemeColors.getDefault, and both share
     * fallbacks pass it to ThemeColors.getName.
     */
    int shareTitleResId = -1;

    /**
     * Sound type and playlist index waiting for a permission answer, with -1 meaning nothing is
     * pending. They outlive the trip to the settings screen or the permission prompt and are read
     * back in onActivityResult or onRequestPermissionsResult.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
     */
    private void setSoundAfterPermission(int type, int position) {
        // Recorded first, because the permission answer arrives later in a separate callback that
        // must know which track and which type to apply.
        pendingSoundType = type;
        pendingTrackIndex = position;
        // Storage access is the second gate; both callers reach this point only after
        // canWriteSettings has returned true.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Set up and show the confirmation dialog
                DialogInterface.OnClickListener watcher = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Positive requests the permission with pendingSoundType as the request
                        // code, so the answer comes back to onRequestPermissionsResult under 1, 2
                        // or 3; any other button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio237706.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingSoundType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Canceled
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog without a button also drops the pending request, so an old
                // type and index cannot be applied later.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Canceled
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                // showConfirmDialog gives the same watcher to both buttons, and the which value
                // tells them apart.
                showConfirmDialog(message, watcher, cancelListener);
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Permission already granted
            switch (type) {
                // The permission is already held, so the type is mapped straight to its
                // RingtoneManager constant; the pending values are cleared here because no
                // callback will follow.
                case 1:
                    setSoundOrRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundOrRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundOrRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order and stops at the first failure with a toast: external storage mounted, a
     * playlist present, a valid index holding an item, not a live stream, and for ringtones a
     * phone radio. Only then is SetRingtoneService started with the item, the playlist folder and
     * the RingtoneManager type; its outcome comes back as broadcasts to SetRingtoneReceiver.
     */
    private void setSoundOrRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                // An index outside the playlist, for instance a pending index kept while the
                // playlist changed, ends in the could-not-get-item toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams are refused for every sound type, and the message names the
                    // type through soundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Devices without telephony can still set notification and alarm sounds;
                        // only the ringtone is refused.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work runs in the service, so this activity may stop before the sound
                        // has been set.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws for any other value;
     * setSoundOrRingtone only passes the ringtone, notification and alarm constants.
     */
    private String soundTypeName(int type) {
        String name;
        switch (type) {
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
     * Switches for the long-press entries and the toolbar share action, checked by
     * onCreateContextMenu, onContextItemSelected and onCreateOptionsMenu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;

    /**
     * Wires the controls, restores the saved UI state, and then gets the playlist: for an
     * expandable playlist it asks the manager for the saved file, otherwise it builds the playlist
     * at once from resource arrays. Services are not touched here; onStart binds them.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setToolbarTitle(R.string.Audio237706_activity_title);

        // The control strip comes from a stub; NO_ID leaves the inflated root with the id from its
        // own layout, and a failed inflate hides the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // These two buttons may already be set, and updatePlayPauseButtons looks them up in the
        // same lazy way.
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

        // Each control is optional in the layout; a control the layout lacks is simply not wired.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // audio_main must contain the recycler, because unlike the buttons it is used without a
        // null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Filled once; the -1 sentinel marks it as not resolved yet.
        if (shareTitleResId == -1) {
            shareTitleResId = ThemeColors.getDefault(this);
        }

        boolean shouldGetTrackInfo = false;
        // Reads back exactly the keys that onSaveInstanceState writes, so the two key lists have
        // to stay in step.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            // A pending details lookup counts the same as a dialog already showing; either one
            // makes the playlist load below use a maximum age of 0.
            shouldGetTrackInfo = (pendingTrackInfoItem != null) ? true : showingTrackInfo;

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            // The last title shown goes back on screen at once, before the service reports
            // anything.
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation; refreshPlaylistAdapter and onServiceConnected start track 0
        // only while it is set.
        reloadPending = false;

        // While the manager is still loading or expanding, for example across a rotation, no new
        // request is sent; the result arrives through the PlaylistManagerReceiver that onStart
        // registers.
        if (!Audio237706_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio237706_track_types, R.array.Audio237706_track_files);
            if (playlistExpandable) {
                // Get playlist data and expand it
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, is passed as the maximum age of
                // the saved playlist; while details are showing or pending, 0 is passed instead.
                long maxAge = (!showingTrackInfo && !shouldGetTrackInfo) ? 24 * 60 * 60 * 1000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A playlist that is not expandable is built here, synchronously, from the four
                // resource arrays together with the stored shuffle and repeat modes, and is shown
                // at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same id string that expandPlaylist uses for its playlist.
                builder.id = "Audio237706/" + "playlist_719654_605300_237706";
                Playlist.PlaylistExpander resources = builder.withResources(
                        this,
                        R.array.Audio237706_track_files,
                        R.array.Audio237706_track_titles,
                        R.array.Audio237706_track_descriptions,
                        R.array.Audio237706_track_types);
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.shuffleMode = loadShuffleMode();
                resources.repeatMode = loadRepeatMode();
                resources.ownerClassName = getClass().getName();
                playlist = resources.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start recomputes these two values; after recreation the saved values
            // restored above are kept.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio237706_track_types, R.array.Audio237706_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio237706_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the rotation at creation in displayRotation; the field stays -1 if no display is
        // returned.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Writes the list scroll position, the playback state name and the current index on every
        // pause, so the next build of the adapter can restore the scroll.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to a stopped screen requests the expandable playlist again: EXPANDED status
        // starts a fresh expansion, SAVED loads the file with a one-day maximum age, and any other
        // status leaves the current list.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio237706_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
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
        // Marks that an instance is being handed over; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writes the keys that onCreate reads back; the pending item is written only while a
        // lookup is running, so without one it restores as null.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the details dialog is up;
        // otherwise the key is left out and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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

    /**
     * Binds the audio service and registers the three broadcast receivers, doing each step only if
     * it has not been done already; onStop undoes each one and nulls the fields so the next
     * onStart repeats it. The cache service and its receiver are added only for the podcast player
     * type. If the audio service has not connected yet, updateSeekBar leaves the bar disabled
     * until onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bind while the first is still connecting.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent here, the same value that onClick puts in its play intent.
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Broadcasts from the audio service about state, now-playing text, position, track
            // change and errors; AudioServiceReceiver ignores them all unless the service is
            // playing this screen's playlist.
            IntentFilter stateChangedFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
            stateChangedFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateChangedFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
            stateChangedFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
            stateChangedFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
            stateChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, stateChangedFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneChangedFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
            ringtoneChangedFilter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            ringtoneChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneChangedFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Answers from the playlist manager, which PlaylistManagerReceiver uses to swap in a
            // loaded or expanded playlist.
            IntentFilter playlistManagerFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio237706.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237706.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237706.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio237706.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // The podcast player keeps remote tracks in the download cache.
        if (playerType == PlayerType.PODCAST) {
            // Once connected, the cache service queues the load of this screen's cache file, and a
            // LOADED broadcast then starts CacheSyncTask.
            if (!cacheBound) {
                bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
            }

            if (cacheServiceReceiver == null) {
                IntentFilter cacheFilter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
                cacheFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
                cacheFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
                cacheFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                cacheFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
                cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
                cacheServiceReceiver = new AudioCacheServiceReceiver();
                registerReceiver(cacheServiceReceiver, cacheFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Releases what onStart acquired: the expandable playlist is saved unless the manager is busy,
     * the sync task is cancelled, the services are unbound and the receivers unregistered.
     * titleView is nulled so the next updateSeekBar takes the title from the service again, and
     * the refresh animation stops because, with the receivers gone, no expand result can reach
     * this screen.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio237706_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The task reads the activity's service fields in the background, so it is cancelled
        // before those services are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            // Both flags are reset so the next onStart binds again.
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

        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running details lookup and drops its item, and stops the blinker so its timer no
     * longer touches the time label.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
        // Asks the shared helper whether the parent screen can be reached for the material style.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means there is no background swatch: the control strip keeps its color, but the
        // foreground color still goes to applyThemeColors, where -1 again means the toolbar
        // theme's text color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * showDialog calls this once per id; the dialog is then kept until removeDialog, while
     * onPrepareDialog runs on every show. The details dialog owns trackInfoView, and both
     * listeners attached to it clear showingTrackInfo, so a recreated activity does not restore
     * the dialog as still open.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    showingTrackInfo = false;
                                }
                            }
                        ).a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling the progress dialog stops the running lookup and drops the pending
                // item; removeDialog discards the dialog so the next request builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Texts of the details dialog. fillTrackInfo or clearTrackInfoFields set them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog copies
     * them into the views.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the details text: saved from the view in onSaveInstanceState, reset to 0
     * for new details, and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Runs before every show. For the details dialog it copies the stored texts into the views;
     * for the progress dialog it starts the lookup for pendingTrackInfoItem, so showing that
     * dialog is what begins the fetch.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the details are meant to be showing and the view has
                // been inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;
                    View heading;
                    View line;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title shows the no-title text instead of a blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field shows or hides its heading, divider and text together,
                    // so an empty value never leaves a bare heading; artist, album, year, stream
                    // status and description all follow this pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the new description has
                            // been laid out; scrolling at once would be limited by the old content
                            // height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // For a live stream, a status page fetch starts only for a URI that isNewHtml
                    // accepts; any other URI goes straight on to empty details.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            MetadataFetchTask.ResultListener htmlListener = new Audio237706_MetadataResultListener(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(htmlListener);
                            // Kept so that the progress dialog's cancel and onDestroy can stop the
                            // task.
                            trackInfoTask = task;
                            task.execute(new String[]{ item.uri });
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoListener listener = new Audio237706_TrackInfoResultListener(this, item);
                        // An asset track is opened through the asset manager and its descriptor is
                        // passed to the task; any other track passes its URI to FileInfoTask.
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist folder prefixes the asset name: folder music and
                                // uri a.mp3 give music/a.mp3, while a null or empty folder leaves
                                // a.mp3.
                                String entryName = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[]{ getAssets().openFd(entryName) });
                            } catch (IOException iox) {
                                // If the asset cannot be opened, the screen falls back to empty
                                // details. The fallback is posted because this prepare call is
                                // still running for the progress dialog that showTrackInfo
                                // removes.
                                iox.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{ item.uri });
                        }
                    }
                } else {
                    // With no item there is nothing to fetch, and the progress dialog is removed
                    // on a later pass of the UI thread rather than inside its own prepare call.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * The last text given to setTrackTitle, kept even when no view exists so it can be saved and
     * compared with the no_track text.
     */
    String statusText;
    /**
     * Also sets titleView, which updateSeekBar takes as the sign that a title is already on
     * screen.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /** Checks whether the cached file of the given track exists. */
    private boolean trackCached(String uriString) {
        // Treats the cache's value for the URI as a file path; returns false when the cache is
        // unbound or the URI is null or empty.
        return audioCacheService != null && uriString != null && uriString.length() > 0
                && new File(audioCacheService.getString(uriString)).exists();
    }

    /**
     * Puts a playlist built without resources, carrying this screen's id, the stored modes and the
     * owner class, into the manager's static slot. It then asks the manager to expand the four
     * resource arrays and save the result to the json file. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, and the refresh animation runs until
     * then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237706.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio237706_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio237706/" + "playlist_719654_605300_237706";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio237706_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio237706_track_files);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio237706_track_titles);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio237706_track_descriptions);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio237706_track_types);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237706_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved json playlist, passing maxAge as the maximum age in
     * milliseconds. The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
     * receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237706.PlaylistManager.action.LOAD", null, this,
                Audio237706_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237706_playlist.json");
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Turns a lookup result into the dialog texts, treating the object from TrackInfo2.empty(),
     * compared by reference, as no result. With a result, the stream block lists online or offline
     * (a non-zero status means online), current and unique listeners, peak, maximum and bitrate,
     * one per line. Artist, album and year are emptied on both paths, so onPrepareDialog hides
     * those rows.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 result) {
        if (result != null && result != TrackInfo2.empty()) {
            String nl = System.getProperty("line.separator");
            // A non-empty song title goes under the item title after a blank line: item Station
            // with song Tune gives Station, an empty line, then Tune.
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append((result.status != 0) ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(nl)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(nl)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(nl)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(nl)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The point where lookup results come in. The task fields are cleared at once, and the UI work
     * is posted to uiHandler so it runs on the main thread: the progress dialog is removed, the
     * texts are filled, the scroll is reset and the details dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /***********************************************************
     * Handle the generic button clicks.
     */
    @Override
    public void onClick(View view) {

        // A click from a missing view is ignored.
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands this screen's playlist to the service, resets startIndex and starts the
        // service's play action at the playlist's current index, or at 0 when there is no
        // playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist it changes tracks itself; otherwise only
            // the local current index moves and the rows are redrawn, so a later Play starts from
            // the new index.
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored mode, not the playlist's field: SEQUENTIAL becomes
            // SHUFFLE, and any other value becomes SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming each new state.
            switch (repeatMode) {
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

    /**
     * Applies the mode to the service and to the local playlist, updates the indicator, and stores
     * the mode's name under REPEAT_MODE in the shared player preferences, where loadRepeatMode
     * reads it back. commit writes synchronously, and a null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences playerPrefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);
        if (playerPrefs != null) {
            SharedPreferences.Editor editor = playerPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Works like setRepeatMode but for shuffle, storing under PLAYLIST_MODE. Turning shuffle on
     * reshuffles the local playlist.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            // The service's playlist is reshuffled separately only when there is no local playlist
            // or the two do not match.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioServicePlaylist.matches(playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences playerPrefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity",
                MODE_PRIVATE);
        if (playerPrefs != null) {
            SharedPreferences.Editor editor = playerPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * True for any non-null URI other than lastBadHtml, so only that one remembered URI is
     * skipped; a null URI counts as not new.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /***********************************************************
     * Play the track that was tapped in the list.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Marks the position as current. Then, if the adapter has an item there and the service
     * exists, hands the service this playlist and starts its play action at that index with
     * auto-play off. titleView is nulled so the title gets refreshed; when the service is not
     * bound yet, the same intent is used to bind, and onServiceConnected then updates the
     * controls.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /***********************************************************
     * Update the SeekBar and timer display.
     */
    private void updateSeekBar() {
        // Looked up again on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service is playing this playlist; with any other
            // playlist it is disabled, so dragging it cannot seek another playlist's track.
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the duration, so progress and duration use the same units the
                    // service reports; a position or duration of -1 shows as 0:00.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update position
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Update duration
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTime(TimeFormatter.format(dur));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Continue updating progress if the track is playing
                    if (audioService.isPlaying()) {
                        // progressUpdater then posts itself again every second and stops once
                        // isPlaying turns false.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek the service; progress set from code comes with
                // fromUser false and changes neither the service nor the label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seek) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seek) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Unlike updateSeekBar, it reuses the reference already held and only zeroes the bar and the
     * time label.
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
     * The guard used before service commands and in the service broadcast handler: a service whose
     * playlist isSameAs this screen's playlist.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Play and pause swap visibility: pause shows only when playing is true and the service is on
     * this playlist, and play shows in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean serviceIsPlayingPlaylist = (playing && isServicePlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (serviceIsPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (serviceIsPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on keeps the current drawable and tints it with the accent; off, or any other mode,
     * resets the icon and tints it with the icon color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, while ALL_TRACKS and OFF use the plain icon; the
     * two repeating modes get the accent tint and OFF gets the icon color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads both stored modes; it runs after the service connects and after a playlist arrives, so
     * the icons match the preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /** Tints the player controls; -1 takes the color from the toolbar theme. */
    private void applyThemeColors(int color) {
        // With -1, the accent comes from the toolbar theme's text color when that theme attribute
        // resolves, and otherwise the previous accent stays. The icon color is the theme's
        // secondary text color, falling back to the accent.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = color;
        }
        iconColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        // The transport buttons, the title and both time labels get the accent; the shuffle and
        // repeat indicators get the icon color, which updateShuffleIndicator and
        // updateRepeatIndicator may later change by mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /***********************************************************
     * Set total time
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private TextView currentTimeView;

    /***********************************************************
     * Set current time
     */
    private void setCurrentTime(String time) {
        // Cached on first lookup; the blinker and showCurrentTime act on this field, so they do
        // nothing until a time has been set once.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Stops the blinker and makes the current time visible, but only once the time view has been
     * looked up.
     */
    private void showCurrentTime() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Paused playback makes the time label blink until showCurrentTime stops the blinker.
     */
    private void blinkCurrentTime() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Null means no title has been put on screen yet, in which case updateSeekBar fetches one from
     * the service; onStop and playTrack reset it to null.
     */
    private TextView titleView;

    /**
     * Each entry uses the adapter position as its item id, which onContextItemSelected reads back,
     * while the group id picks the action. Track info needs an item at the position, the ringtone
     * entry needs telephony, and each sound or share entry needs its switch.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int adapterPosition) {
        if (playlist != null && playlist.isValidIndex(adapterPosition)) {
            AudioItem item = playlist.getItem(adapterPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(infoMenuGroup, adapterPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(ringtoneMenuGroup, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(notificationMenuGroup, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(alarmMenuGroup, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(shareMenuGroup, adapterPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The item id is the adapter position set when the menu was built; -1 is passed to the
        // superclass.
        int adapterPosition = item.getItemId();
        if (adapterPosition != -1) {
            AudioItem audioItem;
            switch (item.getGroupId()) {
                case ringtoneMenuGroup:
                    // A sound entry checks write-settings access first. With access it moves on to
                    // the storage permission step; without it, a dialog offers the system settings
                    // screen and onActivityResult continues from there. The type passed is 1, 2 or
                    // 3.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(1, adapterPosition);
                            break;
                        }
                        showSoundPermissionDialog(1, adapterPosition);
                    }
                    break;
                case notificationMenuGroup:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(2, adapterPosition);
                            break;
                        }
                        showSoundPermissionDialog(2, adapterPosition);
                    }
                    break;
                case alarmMenuGroup:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(3, adapterPosition);
                            break;
                        }
                        showSoundPermissionDialog(3, adapterPosition);
                    }
                    break;
                case shareMenuGroup:
                    if (contextShareEnabled) {
                        Intent shareIntent;
                        // Sharing a row builds plain text with formatNowPlaying; an empty text
                        // falls back to listening_to with the name ThemeColors.getName gives for
                        // shareTitleResId.
                        if (playlist != null) {
                            audioItem = playlist.getItem(adapterPosition);
                            if (audioItem != null) {
                                String title = formatNowPlaying(audioItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, ThemeColors.getName(this, shareTitleResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case infoMenuGroup:
                    if (playlist != null) {
                        audioItem = playlist.getItem(adapterPosition);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Setting the pending item and then showing the progress dialog starts
                            // the lookup, because onPrepareDialog is what runs the task.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case downloadGroup:
                    if (playlist != null) {
                        audioItem = playlist.getItem(adapterPosition);
                        // Only downloadable items that are not live streams are fetched: through
                        // the bound cache service directly, or with a DOWNLOAD intent when it is
                        // not bound. The intent carries AUTOPLAY true, and a cache broadcast
                        // carrying that flag makes AudioCacheServiceReceiver play the track.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case downloadnopGroup:
                    if (playlist != null) {
                        audioItem = playlist.getItem(adapterPosition);
                        // The same as the download entry, but the direct call passes false as its
                        // last argument and the intent carries AUTOPLAY false.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case cancelMenuGroup:
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(adapterPosition);
                        if (audioItem != null) {
                            // Cancelling needs the bound cache service; there is no intent
                            // fallback.
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // The play and queue entries both start the track at once through playTrack.
                case playGroup:
                    playTrack(adapterPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case queueGroup:
                    playTrack(adapterPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case pauseGroup:
                    // Pause and stop act only when the pressed row is the current track of this
                    // playlist while the service holds it, so another row's menu cannot pause or
                    // stop playback.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case stopGroup:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case resetGroup:
                    // Reset seeks the service to 0 when the row is the current track and, when the
                    // cache is bound, stores 0 for the row's URI; the rows are redrawn only if one
                    // of these happened.
                    if (audioService != null && playlist != null) {
                        boolean resultUpdated;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(adapterPosition), 0);
                            }
                            resultUpdated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(adapterPosition), 0);
                            resultUpdated = true;
                        } else {
                            resultUpdated = false;
                        }
                        if (resultUpdated) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case deleteGroup:
                    if (playlist != null) {
                        audioItem = playlist.getItem(adapterPosition);
                        if (audioItem != null) {
                            // Deleting goes through the bound cache service, or through a DELETE
                            // intent to that service when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                // Unknown groups go to the superclass and return before handled is set to true.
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
     * Group ids that tell the context entries apart; onCreateContextMenu here adds groups 1, 2, 3,
     * 4 and 6, and onContextItemSelected also handles the rest.
     */
    private static final int ringtoneMenuGroup = 1;
    private static final int notificationMenuGroup = 2;
    private static final int alarmMenuGroup = 3;
    private static final int shareMenuGroup = 4;
    private static final int infoMenuGroup = 6;
    private static final int downloadGroup = 11;
    private static final int downloadnopGroup = 12;
    private static final int cancelMenuGroup = 13;
    private static final int playGroup = 14;
    private static final int queueGroup = 15;
    private static final int pauseGroup = 16;
    private static final int stopGroup = 17;
    private static final int resetGroup = 18;
    private static final int deleteGroup = 19;

    /** Checks if the device has telephony hardware. */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony being present, so only a reported
        // PHONE_TYPE_NONE blocks the ringtone entry.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The running cache reconciliation; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Registered only for the podcast player type and unregistered in onStop.
     */
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * When sharing is enabled, the share action is pinned to the toolbar; otherwise it is removed.
     * The refresh entry stays only while needRefreshAction is set, and its item is kept so that a
     * refresh animation asked for before the menu existed can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (optionsShareEnabled) {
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
     * Each time the menu opens, checks the shuffle and repeat submenu entries that match the
     * stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share prefers the service's now-playing text, ignoring the no_track text, and appends the
     * URI of a remote current item. Without a service track it formats the playlist's current
     * item, and an empty result falls back to the name from ThemeColors.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatNowPlaying(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ThemeColors.getName(this, shareTitleResId)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Refresh saves the scroll position and playback state, then asks the manager to
            // expand the playlist again from its sources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle choices return false, so the superclass also sees the item; the repeat
            // choices count as handled only when a playlist exists.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Items not handled here, the shuffle choices among them, are passed on to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Passes the same watcher twice and the cancel listener once; callers tell the buttons apart
     * by the which value.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener watcher, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this).b(message).a(watcher).b(watcher).a(cancelListener).b().show();
    }

    /**
     * Stores the pending request, then asks the user. Positive opens the system write-settings
     * screen for this package with request code 50, and onActivityResult takes over from there;
     * any other button or a dismissal clears the request.
     */
    private void showSoundPermissionDialog(final int type, final int position) {
        pendingSoundType = type;
        pendingTrackIndex = position;
        DialogInterface.OnClickListener watcher = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                        startActivityForResult(intent, PLAYER_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Canceled
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Canceled
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, watcher, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used; access is checked directly. If it was granted, the stored
        // request moves on to the storage step, and otherwise it is dropped.
        switch (requestCode) {
            case PLAYER_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        setSoundAfterPermission(pendingSoundType, pendingTrackIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type chosen in setSoundAfterPermission, and a grant
        // applies that type to pendingTrackIndex. The pending values are cleared afterwards for
        // every code, granted or not, and codes other than 1 to 3 go to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundOrRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundOrRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundOrRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before API 23 no special grant is needed, so this returns true; from API 23 on, the system
     * answers.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * With the menu item present, it is passed on at once and any deferred start is cleared;
     * otherwise the start is deferred through startProgressWhenReady until onCreateOptionsMenu.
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
     * Clears a deferred start even when the menu item is absent.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Display rotation at creation; -1 until onCreate reads it.
     */
    private int displayRotation = -1;

    /**
     * Writes to the activity's own preferences: listIndex, the first fully visible row (0 when the
     * list reports -1 because no row is fully visible), and, when a playlist exists, its playback
     * state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1) {
                listPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Hands the given playlist to the service, keeping the track the service is on. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. Callers assign playlist to the new
        // instance first, so matches(playlist) compares the service's list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When they do not match, a service list that is not the same playlist is left
                // alone and the method returns without handing anything over. For the same
                // playlist, the service's current index is kept if it still points at the item the
                // service is on; otherwise the item is looked up in the new list, first as an item
                // and then by URI.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Say the service is at index 4 but its list now has a different item there:
                    // the new list is searched, and if the track sits at 6, index 6 becomes
                    // current. If the track is not found, the index stays -1 and the new list's
                    // current index is left as it was.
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
                // The new list takes over the service's playback state before it is handed to the
                // service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Brings the cache service's entries in line with the files and the player, on a background
     * thread, by reading fields of the activity it was given. It returns whether any entry
     * changed, and onPostExecute then redraws the rows unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio237706 activity;
        CacheSyncTask(Audio237706 activity) {
            this.activity = activity;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean needUpdate;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The cache settings are read once per run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With another playlist active, currentPlaylist is false, so the branches
                    // below that mark the current track never run.
                    AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    needUpdate = false;

                    // The loop checks isCancelled on every pass, so onStop can end it between two
                    // items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean itemIsCurrentTrack = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned entry is unpinned unless caching is on and its file
                                // is already in the cache.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.trackCached(uri))) {
                                    activity.audioCacheService.putBoolean(uri, false);
                                    needUpdate = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED entries of downloadable, non-live
                                // items are sent to download. Entries still marked PLAYING or
                                // STREAMING for a track that is not the service's current one are
                                // set to STOPPED: if the service moved from row 2 to row 3 and row
                                // 2 still says PLAYING, row 2 becomes STOPPED.
                                if (autoQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist || !itemIsCurrentTrack)) {
                                    activity.audioCacheService.putEntry(uri, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while it is paused, and is left unchanged when stopped.
                            if (currentPlaylist && itemIsCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putEntry(uri, CacheItem.CacheState.STREAMING);
                                        needUpdate = true;
                                    } else {
                                        activity.audioCacheService.putEntry(uri, CacheItem.CacheState.PLAYING);
                                        needUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putEntry(uri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player, only the pinned flags are checked.
                    int size = activity.playlist.size();
                    needUpdate = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && activity.trackCached(uri))) {
                                activity.audioCacheService.putBoolean(uri, false);
                                needUpdate = true;
                            }
                        }
                    }
                }
            } else {
                needUpdate = false;
            }
            return new Boolean(needUpdate);
        }

        @Override
        protected void onPostExecute(Boolean needUpdate) {
            // A cancelled run, or one that changed nothing, leaves the list alone.
            if (!isCancelled() && needUpdate && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On first use, creates the adapter with this activity as context and as both listeners; after
     * that, swaps the playlist into the existing adapter. Then the saved listIndex is scrolled to.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio237706));
                // The rows show the cache entries' states, also when the cache was loaded first.
                ((PlaylistAdapter) playlistView.getAdapter()).setCache(audioCacheService);
            } else {
                PlaylistAdapter a = (PlaylistAdapter) playlistView.getAdapter();
                if (a != null) {
                    a.setPlaylist(playlist);
                }
            }

            // Restore the list scroll position from saved preference values
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending reload starts track 0 when the service is stopped, or paused on another
            // playlist, and is then cleared.
            if (reloadPending && playlist != null && audioService != null) {
                boolean servicePlaylistIsCurrentPlaylist = (playlist.isSameAs(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsCurrentPlaylist)) {
                    playTrack(0);
                }
                reloadPending = false;
            }
        }
    }

    /** Restore the repeat mode from saved preferences. */
    private Playlist.RepeatMode loadRepeatMode() {
        // A stored name that is not one of the constants makes valueOf throw, and a missing key
        // gives OFF; the playlist and service values are consulted only when there is no
        // preferences object.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /** Restore the shuffle mode from saved preferences. */
    private Playlist.ShuffleMode loadShuffleMode() {
        // The same lookup under PLAYLIST_MODE, with SEQUENTIAL as the default.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Null or empty messages are dropped.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /***********************************************************
     * SetRingtoneReceiver class
     * Receives broadcast messages from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /***********************************************************
     * PlaylistManagerReceiver class
     * Receives broadcast messages from Audio237706_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Adopts the playlist the manager left in its static slot, applies the stored modes again
         * and hands it to the service. NOT_LOADED falls back to expanding, and an ERROR_EXPANDING
         * status ends the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvalia.anna.All.fayrouz2018.Audio237706.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Decided before playlist is replaced: the service gets the new list here only if
                // it has no playlist or was on the old one.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist pl = Audio237706_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // A loaded playlist is saved back at once; expansion results are not saved
                    // here because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this playlist, the time label starts blinking,
                    // as onServiceConnected also does.
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        blinkCurrentTime();
                    }
                }
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237706.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist pl = Audio237706_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237706.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.talvalia.anna.All.fayrouz2018.Audio237706.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING is acted on; other error statuses keep the current list
                    // and the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
     * The manager reads the playlist from its static slot, so the slot is set before the SAVE
     * request is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio237706.PlaylistManager.action.SAVE", null, this,
                Audio237706_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio237706_playlist.json");
        Audio237706_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /***********************************************************
     * AudioCacheServiceReceiver class
     * Receives broadcast messages from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * LOADED starts a new CacheSyncTask, ERROR shows the message as a toast, and any other
         * broadcast flagged AUTOPLAY plays the track whose URI it names.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                cacheSyncTask = new CacheSyncTask(Audio237706.this);
                cacheSyncTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            } else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null) {
                // Downloaded to be played: it plays from the cache.
                playTrack(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }

            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            // Every cache broadcast ends by handing the cache to the adapter, so the rows show the
            // entries' current states.
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
        }
    }

    /***********************************************************
     * AudioServiceReceiver class
     * Receives broadcast messages from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored while the service is playing another playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isServicePlayingPlaylist()) {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                    // Preparing shows the new title and the pause button and zeroes the time;
                    // Stopped zeroes the time and clears a real title; Playing refreshes the bar,
                    // which restarts position polling; Paused shows play and blinks the time. The
                    // rows are redrawn afterwards whatever the state.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            showCurrentTime();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            showCurrentTime();
                            // The no_track text is kept when playback stops; any other title is
                            // cleared.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            showCurrentTime();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            blinkCurrentTime();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A real text that arrives while the service
                    // is stopped is blanked unless no_track is what is showing, so a stopped
                    // player does not show an old track's title.
                    if (title != null && title.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    } else {
                        title = getString(R.string.no_track);
                    }
                    setTrackTitle(title);
                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title.
                    String message = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    // Media player service variables
    private boolean serviceBound = false;
    /**
     * Set when bindService is called, and reset together with serviceBound in onStop.
     */
    private boolean serviceBinding = false;
    /**
     * Set by onServiceConnected and kept after onStop unbinds, until onDestroy nulls it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Only when this is set do refreshPlaylistAdapter and onServiceConnected start track 0.
     */
    private boolean reloadPending;
    // Set ringtone receiver variables
    private SetRingtoneReceiver setRingtoneReceiver;
    // Playlist manager receiver
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Cache service variables
    private boolean cacheBound;
    /**
     * Set when the cache service connects; callers check it for null before direct calls and use
     * intents instead where they offer one.
     */
    private AudioCacheService audioCacheService;

    /** Defines callbacks for service binding, passed to bindService()  */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service from the binder, refreshes the controls and blinks the time if
        // playback is paused. If the service already holds a non-empty playlist that isSameAs this
        // screen's, that instance replaces the local one so both share one object; if it holds
        // none or an empty one, this screen's playlist is handed over. A different non-empty
        // playlist is left playing.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                blinkCurrentTime();
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Update the adapter
                        PlaylistAdapter a = (PlaylistAdapter) playlistView.getAdapter();
                        if (a != null) {
                            a.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag drops; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /** Defines callbacks for service binding, passed to bindService()  */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Queues the load of this screen's own cache file; the LOADED broadcast that follows
            // starts the reconciliation.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.queueLoad("Audio237706_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each tick sets the label to the state held in blinkVisible and then flips the flag, so
     * successive ticks alternate between visible and invisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once per second while it plays; a -1 position shows 0:00 on the
     * label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    // Continue updating position if the track is playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Track info fetching
    AudioItem pendingTrackInfoItem;
    /**
     * The item being looked up and the running task; the item is set before the progress dialog
     * shows, saved across recreation, and cleared together with the task when results arrive or
     * the lookup is cancelled.
     */
    Loadable trackInfoTask;

    // Empties the texts that the track info dialog shows.
    static void clearTrackInfoFields(Audio237706 activity) {
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    // A new track info starts at the top of the dialog.
    static void prepareTrackInfoView(Audio237706 activity) {
        activity.trackInfoScrollY = 0;
    }

    // Scrolls the track info view, once the dialog has made it, to the kept position.
    static void updateTrackInfoView(Audio237706 activity) {
        // Does nothing while the details view has not been inflated.
        if (activity.trackInfoView != null) {
            activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
        }
    }
}
