/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService through start-service intents. The service's state comes back
 * through broadcasts and is shown in a seek bar, play/pause buttons, a track title and
 * shuffle/repeat indicators. Loading, saving and expanding the playlist go through
 * Audio239075_PlaylistManager, which receives the playlist through its static current-playlist
 * slot and answers with broadcasts to PlaylistManagerReceiver. onStart binds the services and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters them. Context
 * menu actions set tones, share track text, open a track info dialog filled by background tasks,
 * and manage cached downloads that CacheSyncTask reconciles with files and playback.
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
import android.text.format.DateUtils;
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

public class Audio239075 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean sFirstLaunch = true;

	/**
	 * Shared by every instance of the screen; isParentReachable delegates to it with this activity
	 * and the "material" argument.
	 */
	private static AndromoActivity.NavigationHelper sParentChecker = new AndromoActivity.NavigationHelper();

	// Context menu group IDs
	private static final int GROUP_EVENT_SET_RINGTONE = 1;
	/**
	 * The three tone groups (1, 2 and 3) double as permission request codes in
	 * setWithStoragePermission and onRequestPermissionsResult, so the request code alone tells
	 * which tone type to set once the permission arrives.
	 */
	private static final int GROUP_EVENT_SET_NOTIFICATION = 2;
	private static final int GROUP_EVENT_SET_ALARM = 3;
	private static final int GROUP_EVENT_SHARE = 4;
	/**
	 * onContextItemSelected dispatches on these group IDs and reads the playlist row from the menu
	 * item ID, so every action here works on a row position, not on an item object.
	 */
	private static final int GROUP_EVENT_TRACK_INFO = 6;
	/**
	 * The cache groups 11 to 19 act on AudioCacheService entries for the row's URI, or on the
	 * bound player when the row is the track it is currently playing.
	 */
	private static final int GROUP_EVENT_CACHE_LISTEN_LATER = 11;
	private static final int GROUP_EVENT_CACHE_DOWNLOAD = 12;
	private static final int GROUP_EVENT_CACHE_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_EVENT_CACHE_PLAY = 14;
	private static final int GROUP_EVENT_CACHE_OPEN = 15;
	private static final int GROUP_EVENT_CACHE_PLAY_NOW = 16;
	private static final int GROUP_EVENT_CACHE_PLAY_NEXT = 17;
	private static final int GROUP_EVENT_CACHE_CLEAR_ELAPSED = 18;
	private static final int GROUP_EVENT_CACHE_DELETE = 19;

	// Dialog IDs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Passed to showDialog and removeDialog; onCreateDialog builds and onPrepareDialog fills the
	 * dialog for each ID. The progress dialog stays up while a task fetches the info, and
	 * showTrackInfo then swaps it for DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Cached color info
	private int activeColor = -536870913;

	/**
	 * Colors the shuffle and repeat indicators while they are off. applyThemeColors derives it
	 * from activeColor through the toolbar theme's secondary text color; until it runs both colors
	 * keep this initial value.
	 */
	private int inactiveColor = -536870913;

	/**
	 * Set only by onToolbarSwatchReady when the color passed in is not -1, and painted as the
	 * music controls background.
	 */
	private int toolbarSwatchColor;

	/**
	 * -1 means unset; onCreate replaces it with ThemeColors.getDefault, and both share fallbacks
	 * pass it to ThemeColors.getName for the listening_to text.
	 */
	private int themeColor = -1;

	// Pending permission request
    private int permissionRequestCode = -1;

    /**
     * Together with permissionRequestCode it remembers which row and which tone group wait on a
     * permission answer. Both return to -1 when the flow ends, is declined or is cancelled, and
     * onActivityResult continues only while both differ from -1.
     */
    private int pendingItemIndex = -1;

    /**
     * Read again from PodcastPreferences in every onStart; only PODCAST binds the cache service
     * and registers the cache receiver.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Service communications
    private boolean serviceBound = false;

    /**
     * Keeps onStart from calling bindService again while a bind is under way but
     * onServiceConnected has not yet set serviceBound; onStop clears both flags together.
     */
    private boolean bindRequested = false;

    // Context menu and action options
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar. The *MenuEnabled
     * flags above gate both adding the matching context menu entries and acting on them in
     * onContextItemSelected.
     */
    private boolean shareActionEnabled = true;

    /**
     * Built during field initialisation on the thread creating the activity, so its posts from
     * task callbacks run dialog changes on that thread's looper.
     */
    private final Handler handler = new Handler();

	// Blinks the elapsed time while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        // Flips on every run, so successive runs alternate the elapsed-time label between visible
        // and invisible; how often it runs is up to BlinkTimer.
        private boolean blinkVisible = false;

        public final void run()
        {
            // currentTimeView is only cached after setCurrentTimeText has run once, so blinking
            // does nothing before the first time text is written.
            if (currentTimeView != null)
            {
                if (blinkVisible == true)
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

    /**
     * Polls the service position once a second and reschedules itself only while isPlaying is
     * true, so it ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public final void run()
        {
            if (audioService != null)
            {
                // onStop nulls seekBar, so a run that arrives while the screen is hidden does
                // nothing and does not reschedule.
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // -1 means the service has no position; the bar is given -1 and the label
                    // shows 0:00.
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

                    // Each run posts the next one, so one chain keeps going as long as playback
                    // lasts.
                    if (audioService.isPlaying() == true)
                    {
                        // Re-run after a second
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else
                {
                    // The activity is not in front. Do nothing.
                }
            }
        }
    };

	// Tracking information
	private boolean needRefreshAction;

	/**
	 * True when Playlist.isExpandable accepts the track resources. Such a playlist is loaded from,
	 * expanded into and saved to a file through the playlist manager instead of being built in
	 * place, and the refresh action is offered for it.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, whichever of onServiceConnected and refreshList runs with both a playlist and a
	 * service starts track 0 and clears the flag, so the start happens at most once.
	 */
	private boolean pendingPlaylistStart;

	/**
	 * The item whose info is being fetched. It is saved in onSaveInstanceState so onCreate can
	 * tell that a fetch was interrupted, and cleared by showTrackInfo, by cancelling the progress
	 * dialog and by onDestroy.
	 */
	private AudioItem pendingTrackInfoItem;
	// - Track info dialog state
    boolean showingTrackInfo;
    /**
     * The info texts and scroll offset live in fields rather than in the dialog, so they survive
     * recreation through the saved state and are applied again by onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	// Task fetching track info
    Loadable trackInfoTask;
    /**
     * Compared by isNewBadHtml with a live stream's URI; a stream whose URI equals it skips the
     * metadata fetch and shows empty info. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

	/**
	 * The last text passed to setTrackTitle, kept even when there is no title view so that
	 * onSaveInstanceState can store it.
	 */
	private String statusText;

	private Playlist playlist;

	private int lastRotation = -1;

	// Menu objects saved in case we need to update them
	private MenuItem refreshMenuItem;

	// Set while the configuration is changing
	private boolean configChanging;

	// View resources
	protected RecyclerView recyclerView;

	/**
	 * Its first completely visible row is written under "listIndex" by saveListPosition and
	 * scrolled back to by refreshList.
	 */
	protected LinearLayoutManager layoutManager;
	//music controls
	private SeekBar seekBar;

	/**
	 * These views are looked up lazily by the setters and then cached. onStop nulls seekBar and
	 * trackTitleView, and playTrackAt nulls trackTitleView, so the next use looks them up again.
	 */
	private TextView totalTimeView;

	private TextView currentTimeView;

	private TextView trackTitleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private View trackInfoView;

	// Toast
	private Toast toast = null;

	/**
	 * Records that the refresh animation was asked for before the options menu existed;
	 * onCreateOptionsMenu replays the request, and the flag is kept across recreation.
	 */
	private boolean startProgressWhenReady;

	// File caching
	private Cache cacheLoader;

	/**
	 * Created afresh for each LOADED cache broadcast and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	// Service communications
	private AudioService audioService;

	private AudioCacheService audioCacheService;

	/**
	 * Set only by cacheConnection; onStop unbinds only when it is true, and onStart binds only
	 * when it is false.
	 */
	private boolean cacheServiceBound;

	private AudioServiceReceiver audioServiceReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	// Service connection used to access the service.
	// This defines callbacks for service binding, passed to bindService()
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs after bindService succeeds, from onStart or playTrackAt. It syncs the seek bar,
        // blinks if paused, and decides whether the service takes our playlist or we take its
        // instance.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // The binder carries a reference to the service, which is cast to AudioService because
            // playerConnection is only used to bind AudioService.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            // The seek bar can only read its duration and position once the service is known.
            updateSeekBar();

            // If the service is paused, blink the elapsed time so the user can
            // tell what mode we are in
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkHelper != null)
                {
                    blinkHelper.start();
                }
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist serviceList = audioService.getPlaylist();

                    // A service with no playlist, or an empty one, takes ours; auto play is turned
                    // off so the hand-over alone does not start playback.
                    if ((serviceList == null) || (serviceList.size() == 0))
                    {
                        // The service has no playlist, so give it ours
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else
                    {
                        // If the service plays the same playlist, share its instance.
                        if (playlist.matches(serviceList) == true)
                        {
                            // Adopting the service's instance lets the activity and the service
                            // share one current index and playback state; the adapter is pointed
                            // at the same instance.
                            playlist = serviceList;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    }

                    // If refreshList ran before the service connected, the pending start is made
                    // here instead.
                    if (pendingPlaylistStart == true)
                    {
                        playTrackAt(0);
                        pendingPlaylistStart = false;
                    }
                }
            }

            // Initialize the states of the shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            // The modes come from preferences, so the indicators match what setShuffleMode and
            // setRepeatMode stored last.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection it asks the cache service to load its entries from "Audio239075_cache.dat";
     * the LOADED broadcast that follows starts CacheSyncTask through AudioCacheServiceReceiver.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.queueLoad("Audio239075_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheServiceBound = false;

            // cacheLoader is dropped together with the connection.
            cacheLoader = null;
        }
    };

    /**
     * True only when a service is connected and its playlist matches ours according to
     * Playlist.matches. The seek bar, play/pause buttons, skip buttons and AudioServiceReceiver
     * rely on it, so a service playing some other playlist does not drive these controls.
     */
    private boolean isPlayingCurrentPlaylist() {
        if ((audioService == null) || (playlist == null) || (playlist.matches(audioService.getPlaylist()) == false)) {
            return (false);
        } else {
            return (true);
        }
    }

    /**
     * When onCreateOptionsMenu has already supplied the refresh item, g.b is called on it;
     * otherwise only startProgressWhenReady is set, and onCreateOptionsMenu calls back here once
     * the item exists.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.g.b(refreshMenuItem);

            startProgressWhenReady = false;
        }
        else
        {
            // The menu is not created yet; start the progress once it is.
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears startProgressWhenReady in every case, so a menu created later does not start the
     * animation again.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.g.a(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

	/**
	 * Looks the seek bar up again on each call. It disables the bar unless the service plays our
	 * playlist, and otherwise takes max, progress and both time labels from the service, starts
	 * progressUpdater while playing and installs the user-seek listener. It is called from
	 * onStart, on service connection, on Playing broadcasts, after a playlist load and from
	 * playTrackAt.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// The bar stays disabled, with its old values, while another playlist or no service is
			// playing.
			if ((audioService == null) || (isPlayingCurrentPlaylist() == false))
			{
				seekBar.setEnabled(false);
			}
			else
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack() == true)
				{
					int duration = audioService.getDuration();

					seekBar.setMax(duration);

					// The title is written here only while no title view is cached, which is the
					// case after onStart or playTrackAt dropped it.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();

					// -1 means the service has no position yet; the bar and label fall back to
					// zero.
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

					// Duration is read a second time for the label, and -1 shows 0:00.
					duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// Keep the progress updating while playing
					if (audioService.isPlaying() == true)
					{
						// Posted on the seek bar, so progressUpdater runs on the UI thread and
						// then keeps rescheduling itself while playback continues.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Progress set by code, including every tick from progressUpdater, also
						// reaches this listener; only user drags may seek, or the bar would loop
						// back into seekTo.
						if (fromUser == true)
						{
							if (audioService != null)
							{
								// While another playlist is playing, a drag only moves the label.
								if (isPlayingCurrentPlaylist() == true)
								{
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormatter.format(progress));
							}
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

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the track resource arrays and
	 * then save it to Audio239075_playlist.json. The expander, carrying id, modes and owner class,
	 * goes through the manager's static slot rather than the intent, so it must be set before
	 * startService. The answer arrives as PLAYLIST_EXPANDED or ERROR at PlaylistManagerReceiver,
	 * which stops the animation started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239075.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio239075_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.id = "Audio239075/playlist_719654_605300_239075";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        // Lets the built playlist record which activity class owns it.
        playlistExpander.ownerClassName = Audio239075.this.getClass().getName();

        // The playlist manager holds the playlist to expand.
        Audio239075_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // The manager receives resource IDs of string arrays, not their contents, so the four
        // arrays must stay the same length and order, with one entry per track.
        intent.putExtra("com." + "talvalia.anna.All.fayrouz2018" + ".PlaylistManager.extra.FILES_RES_ID", R.array.Audio239075_track_files);
        intent.putExtra("com." + "talvalia.anna.All.fayrouz2018" + ".PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239075_track_titles);
        intent.putExtra("com." + "talvalia.anna.All.fayrouz2018" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239075_track_descriptions);
        intent.putExtra("com." + "talvalia.anna.All.fayrouz2018" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239075_track_types);
        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239075_playlist.json");
        intent.putExtra("com." + "talvalia.anna.All.fayrouz2018" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Runs asynchronously; nothing changes in this activity until the broadcast arrives.
        startService(intent);

        // Start the animation
        startRefreshAnimation();
    }

	/**
	 * Puts the current playlist into the manager's static slot, then asks it to write
	 * Audio239075_playlist.json. It is called from onStop for expandable playlists and after each
	 * PLAYLIST_LOADED, and a null playlist is passed on as it is.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239075.PlaylistManager.action.SAVE", null, this, Audio239075_PlaylistManager.class);

		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239075_playlist.json");

        // The playlist manager saves the playlist it holds.
        Audio239075_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

    /**
     * maxAgeMillis is a maximum age in milliseconds for the saved file. The manager answers
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // onCreate passes a day while no track info is showing or pending and 0 otherwise;
        // onRestart passes a day when the manager's last status is SAVED.
        Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239075.PlaylistManager.action.LOAD", null, this, Audio239075_PlaylistManager.class);

        intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239075_playlist.json");
        intent.putExtra("com." + "talvalia.anna.All.fayrouz2018" + ".PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

	/**
	 * Looks the label up once and caches it; a layout without time_total turns the call into a
	 * no-op.
	 */
	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * The cached view is also the one the blink runnable toggles, so this lookup is what makes
	 * blinking possible.
	 */
	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

    /**
     * statusText is stored before the view check, so the title survives in the saved state even
     * without a title view.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

	/**
	 * Shows exactly one of play and pause: pause only when isPlaying is true and the service plays
	 * our playlist, play otherwise. Example: a Preparing broadcast passes true, so pause shows
	 * when the service's list matches ours, while a different list leaves play showing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean isLoadedFilePlaying = false;

		if ((isPlaying == true) && (isPlayingCurrentPlaylist() == true))
		{
			isLoadedFilePlaying = true;
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isLoadedFilePlaying == true)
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
			if (isLoadedFilePlaying == true)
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
	 * Records position as the playlist's current index even when playback cannot start, then hands
	 * the playlist to the service and sends the play action with the TRACK_INDEX extra. Nothing is
	 * sent when the adapter has no item at that position or no service is connected.
	 */
	private void playTrackAt(int position)
	{
	    // Remember where the user indicated the start point to be.
	    if (playlist != null)
	    {
	        playlist.setCurrentIndex(position);
	    }

		// recyclerView is set in onCreate before any click or broadcast can reach this method.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null)
		{
			item = adapter.getItem(position);
		}

		// If the audio service is not available, leave.
		if ((item == null) || (audioService == null))
		{
			return;
		}

		// The playlist is handed over again on every play, so the service always plays the
		// instance this screen shows.
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);

        // Start playing the track or streaming station
        Intent intent = new Intent(audioService.getPlayAction(), null, Audio239075.this, audioService.getClass());
        intent.putExtra("com." + "talvalia.anna.All.fayrouz2018" + ".extra.TRACK_INDEX", position);
        startService(intent);

        // Dropping the cached title view makes the next updateSeekBar write the service's
        // now-playing text.
        trackTitleView = null;

		// When not bound, binding with the same intent lets onServiceConnected update the seek bar
		// once the service is up.
		if (serviceBound == false)
		{
            bindRequested = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			// We can request the seekbar and play button to update
			updateSeekBar();
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		// The answer depends on sParentChecker and the "material" argument only.
		return (sParentChecker.isReachable(this, "material"));
	}

	/**
	 * -1 means use the toolbar theme's text color, keeping the old activeColor when the theme
	 * attribute resolves to 0; any other value is used as given. inactiveColor is the theme's
	 * secondary text color derived from activeColor, or activeColor itself without a theme.
	 * Transport buttons and time labels get activeColor, while the shuffle and repeat indicators
	 * start in inactiveColor until their update methods recolor them.
	 */
	private void applyThemeColors(int primaryTextColor)
	{
		if (primaryTextColor == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (themeId != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			activeColor = primaryTextColor;
		}

		// Default for themes without toolbar_theme: inactive indicators then look the same as
		// active ones.
		inactiveColor = activeColor;

		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (theme != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
		}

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
			// Painted inactive here; updateShuffleIndicator and updateRepeatIndicator switch them
			// to activeColor when a mode is on.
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
     * Called with the toolbar's color and its text color. A color of -1 leaves the controls
     * background unchanged but still reapplies the text colors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int primaryTextColor)
    {
        if (color != -1)
        {
            toolbarSwatchColor = color;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(primaryTextColor);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio239075_activity_title);
    }

	@Override
	protected boolean isToolbarEnabled()
	{
		return(true);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return(getResources().getStringArray(R.array.activity_000_classes));
	}

    /**
     * SHUFFLE only recolors with activeColor and keeps whatever drawable is set; SEQUENTIAL and
     * any other value put back the shuffle icon in inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies mode to our playlist and to the service's playlist, reshuffling each when the mode
     * is SHUFFLE, then updates the indicator, stores the name under PLAYLIST_MODE and toasts a
     * non-empty message. The options menu passes null, so its choices are silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        // The service's list is reshuffled only when we have no playlist or hasSameOrder reports
        // that it differs from ours.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            // Only shuffle the service's list again if it does not share our order
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Shuffle and repeat share one preference file that any activity can read by this name, so
        // the modes are not kept per playlist.
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit updates the preferences before returning, so getShuffleMode called right
                // afterwards sees the new mode.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * OFF and any unknown value show the plain repeat icon in inactiveColor; ONE_TRACK switches to
     * the repeat-one icon and ALL_TRACKS to the plain icon, both in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);

        if (view != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The service gets the mode through setRepeatMode while our playlist's field is written
     * directly; the name is stored under REPEAT_MODE next to PLAYLIST_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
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

        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * The stored preference wins, defaulting to OFF when none is stored.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            // Enum.valueOf throws IllegalArgumentException for a stored name that is not a
            // RepeatMode constant, so the preference must only ever hold names written by
            // setRepeatMode.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // valueOf never returns null, so these fallbacks apply only when getSharedPreferences
        // returned null.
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
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return(mode);
    }

    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return(mode);
    }

    /**
     * Stores the request code and row first, so the dialog listeners, onRequestPermissionsResult
     * and onActivityResult can continue or reset them. Without WRITE_EXTERNAL_STORAGE it either
     * shows a rationale dialog, whose positive button requests the permission, or requests it
     * directly; with the permission it starts SetRingtoneService at once for the tone matching the
     * code and resets the pending state.
     */
    private void setWithStoragePermission(int permissionRequestCode, int position)
    {
        // Store information about what we are doing
        this.permissionRequestCode = permissionRequestCode;
        pendingItemIndex = position;

        // Check if we have permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Check if we should show the rationale for the request permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user, then request the permission if they agree.
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Any button other than the positive one, like a cancel, drops the pending
                        // request.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                Audio239075.this.permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }

                            // The group ID is the request code, so onRequestPermissionsResult can
                            // tell which tone type to set when the answer comes back.
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Start the permission flow
                                ActivityCompat.requestPermissions(Audio239075.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio239075.this.permissionRequestCode);
                                break;
                            }

                            default:
                            {
                                Audio239075.this.permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio239075.this.permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission directly
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        }
        else
        {
            // We already have permission, so start the service to perform
            // the operation.
            switch (this.permissionRequestCode)
            {
                // A code other than the three tone groups starts nothing, but the pending state is
                // still reset below.
                case GROUP_EVENT_SET_RINGTONE:
                {
                    startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case GROUP_EVENT_SET_NOTIFICATION:
                {
                    startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case GROUP_EVENT_SET_ALARM:
                {
                    startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Reset from any prior prompt
            this.permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, position holds an item,
     * the item is not a live stream and, for TYPE_RINGTONE only, the device has telephony. Each
     * failure shows its own long toast. On success SetRingtoneService receives the item, the
     * playlist folder and the tone type.
     */
    private void startSetRingtoneService(int position, int type)
    {
        // Check that external storage is writable
        String state = Environment.getExternalStorageState();

        // Only the mounted state counts; a read-only mount falls to the error branch.
        if (Environment.MEDIA_MOUNTED.equals(state) == true)
        {
            AudioItem item = null;

            if (playlist == null)
            {
                // ERROR: NO PLAYLIST
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else
            {
                if (playlist.isValidIndex(position) == true)
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    // getMediaTypeName in the message throws for types other than the three tone
                    // types, which are the only ones callers pass.
                    if (item.type.isLiveStream() == true)
                    {
                        // ERROR: LIVE STREAM
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // A ringtone can only be set on a device with telephony.
                        if ((hasTelephony() == true) || (type != RingtoneManager.TYPE_RINGTONE))
                        {
                            // The service runs on its own; its RINGTONE_SET or ERROR broadcast
                            // goes to SetRingtoneReceiver.
                            Intent intent = new Intent(Audio239075.this, SetRingtoneService.class);

                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                        else
                        {
                            // ERROR NO PHONE
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    // ERROR: INVALID ITEM
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
        }
        else
        {
            // ERROR: EXTERNAL STORAGE UNAVAILABLE
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions have no separate
     * write-settings grant, so it counts as granted.
     */
    private boolean canWriteSettings()
    {
        boolean permissionsGranted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            permissionsGranted = Settings.System.canWrite(this);
        }

        return (permissionsGranted);
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no
        // phone, which hides the ringtone entry and blocks setting a ringtone.
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Stores the pending request, then asks through a confirm dialog. The positive button opens
     * the system write-settings screen for this package with request code 50, and onActivityResult
     * resumes with setWithStoragePermission once the grant is in place.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, int position)
    {
        // Store information about what we are doing
        this.permissionRequestCode = permissionRequestCode;
        pendingItemIndex = position;

        // Show an explanation to the user, then open the system settings if they agree.
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        Audio239075.this.permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Start the permission flow
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                        // 50 is the request code onActivityResult waits for; no other request code
                        // is handled there.
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default:
                    {
                        Audio239075.this.permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                Audio239075.this.permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
    }

    /**
     * The callers pass one click listener that switches on the button value, plus a cancel
     * listener; apart from the positive button, both reset the pending permission request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.c.a alertDialogBuilder = new android.support.v7.app.c.a(this);
        alertDialogBuilder.b(message).a(listener).b(listener).a(cancelListener).b().show();
    }

    /**
     * One Toast is reused, so quick successive messages replace its text instead of queueing; null
     * or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // Created with empty text on first use; setText below gives it the real message.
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
     * Builds "title (artist, album, year)" with missing parts and their commas left out, appends
     * the URI for remote items, and wraps the result in the listening_to string. Example: title
     * "Song", no artist, album "A", year "1999" gives "Song (A, 1999)". With no title the URI
     * alone is used, and with neither the inner text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            // An empty title also counts as missing; the URI branch does not add metadata or
            // repeat the URI.
            if ((text == null) || (text.length() <= 0)) {
                // Use the URI, which is the only information we have.
                text = item.uri;
                if ((text != null) && (text.length() > 0)) {
                    text = item.uri;
                } else {
                    text = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Example with all three parts: artist "B", album "A", year "1999" gives " (B, A,
                // 1999)" after the title.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += (", " + album);
                        }
                        if (hasYear) {
                            text += (", " + year);
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += (", " + year);
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // Remote items add their URI after a space so a share shows where the track comes
                // from.
                if (item.isRemote() == true) {
                    // Add the URI to the text, after the title information.
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);
        return(text);
    }

    /**
     * Maps the three RingtoneManager types to their display names for error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getMediaTypeName(int ringtoneType)
    {
        String name;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                name = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw(new IllegalArgumentException("Invalid type: " + ringtoneType));
            }
        }

        return(name);
    }

    /**
     * True only for a non-null string that differs from lastBadHtml; while lastBadHtml is null
     * every non-null URI counts as new. Example: with lastBadHtml "x", the input "y" gives true
     * and "x" gives false.
     */
    private boolean isNewBadHtml(String html)
    {
        boolean isNewBadHtml = false;

        if (html != null)
        {
            if (html.equals(lastBadHtml) == false)
            {
                isNewBadHtml = true;
            }
        }
        return(isNewBadHtml);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, gives it
     * the cache service (null while unbound), scrolls to the saved row and handles a pending
     * start. It runs from onCreate for built-in playlists and after every loaded or expanded
     * playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            // The adapter receives this activity as item click listener, context menu listener and
            // context, so row clicks reach onItemClick and onCreateContextMenu.
            if (recyclerView.getAdapter() == null) {
                // Create the adapter that maps the items to the views.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239075));

            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The rows show the cache entries' states, also when the cache was loaded first.
            ((PlaylistAdapter) recyclerView.getAdapter()).setCache(audioCacheService);

            // Scroll to the saved position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                // Defaults to the top; the row was saved by saveListPosition in onPause or just
                // before a refresh.
                int firstVisibleIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleIndex);
                }
            }

            // Playback starts from track 0 only when the service is stopped, or paused on another
            // playlist; a service already playing or paused on ours is left alone.
            if (pendingPlaylistStart == true) {
                if ((playlist != null) && (audioService != null)) {
                    boolean isLoadedPlaylist = playlist.matches(audioService.getPlaylist());

                    // Start from the beginning if the service is stopped, or paused on another playlist.
                    if ((audioService.isStopped() == true) || ((audioService.isPaused() == true) && (isLoadedPlaylist == false))) {
                        playTrackAt(0);
                    }
                    // Cleared even when playback was not started, so the start is tried only once.
                    pendingPlaylistStart = false;
                }
            }
        }
    }

	/**
	 * Inflates the music controls, wires the buttons, sets up the list and restores saved track
	 * info and status, then obtains the playlist. Expandable playlists come from the manager
	 * unless it is already loading, while the others are built directly from the resource arrays.
	 * Theme colors are applied last, once the controls exist.
	 */
	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);

        setToolbarTitle(R.string.Audio239075_activity_title);

        // The music controls sit in a ViewStub that is inflated here, before any of its buttons
        // are looked up.
        ViewStub stubView = (ViewStub)findViewById(R.id.music_controls);

		if (stubView != null)
		{
			stubView.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own ID instead of giving it the stub's.
			stubView.setInflatedId(View.NO_ID);

			View view = stubView.inflate();

			if (view == null)
			{
				stubView.setVisibility(View.GONE);
			}
		}

        // Set up the button event handlers.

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

		ImageButton skipButton = (ImageButton)findViewById(R.id.prev);

		if (skipButton != null)
		{
			skipButton.setOnClickListener(this);
		}

		skipButton = (ImageButton)findViewById(R.id.next);

		if (skipButton != null)
		{
			skipButton.setOnClickListener(this);
		}

		skipButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (skipButton != null)
		{
			skipButton.setOnClickListener(this);
		}

		skipButton = (ImageButton)findViewById(R.id.indicator_repeat);

		if (skipButton != null)
		{
			skipButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler, because the next lines use it without a null
		// check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// Use this setting to improve performance if you know that changes
		// in content do not change the child layout size in the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // themeColor starts at -1, so on a fresh instance this always loads the default.
        if (themeColor == -1) {
            themeColor = ThemeColors.getDefault(this);
        }

		// Marks that a saved fetch was in progress; it makes the playlist load accept a file of
		// any age.
		boolean trackInfoPaused = false;
        if (state != null) {
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			// The key must match the one onSaveInstanceState writes.
			lastBadHtml = state.getString("LastBad7Html");
			// Get track info
            pendingTrackInfoItem = (AudioItem)state.getParcelable("GettingTrackInfo");
            // The item alone is restored; the fetch itself starts again only when the progress
            // dialog is prepared anew.
            if (pendingTrackInfoItem != null) {
                // A track info request was in progress
                trackInfoPaused = true;
            }

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            // A restored title is written through setTrackTitle so both statusText and the view
            // match.
            statusText = state.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = state.getBoolean("NeedRefreshAction");

            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        // Reset on every creation, so a start request never carries over from an earlier instance.
        pendingPlaylistStart = false;

		// A load already running keeps going, and its broadcast delivers the playlist to the
		// receiver registered in onStart.
		if (Audio239075_PlaylistManager.isLoading(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio239075_track_types, R.array.Audio239075_track_files);
			if (playlistExpandable == true) {
				// Expandable playlists get the refresh action in the options menu.
				needRefreshAction = true;

				// Load the saved playlist. Any age is accepted while track info is shown or pending.
                loadPlaylist((showingTrackInfo == false) && (trackInfoPaused == false) ? DateUtils.DAY_IN_MILLIS : 0);
			} else {
				// The playlist is not expandable. Create it.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

				playlistExpander.id = "Audio239075/playlist_719654_605300_239075";
				// The resource arrays give one track per index, in the same order as in
				// expandPlaylist.
				Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Audio239075_track_files, R.array.Audio239075_track_titles, R.array.Audio239075_track_descriptions, R.array.Audio239075_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = Audio239075.this.getClass().getName();

				// Shuffle and repeat modes are taken from preferences before build, so the built
				// playlist already has them.
				playlist = resourceExpander.build();

				// The playlist is already created.
				refreshList();
			}
		} else {
			// Without saved state the expandable flag is recomputed; with saved state the restored
			// value stays.
			if (state == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio239075_track_types, R.array.Audio239075_track_files);
			}

			// Resumes the refresh animation for an expansion that is still running in the manager.
			if (Audio239075_PlaylistManager.isExpanding(this) == true) {
				startRefreshAnimation();
			}
		}

		// The volume keys adjust the music volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation at creation is kept in lastRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the toolbar theme's text color.
		applyThemeColors(-1);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saved on every pause, so a new instance or a refresh can return to the same rows.
		saveListPosition();

		configChanging = false;
	}

	/**
	 * Stores the first fully visible row in the activity's private preferences, plus the
	 * playlist's playback state and current index when a playlist exists.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null) {
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, which is stored as 0.
			if (firstVisibleIndex == -1) {
				// No item is completely visible; reset the index to the top.
				firstVisibleIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", firstVisibleIndex);

					// Only written when a playlist exists; earlier values under these keys stay
					// otherwise.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes the track info texts, the dialog flags, the pending fetch item and the refresh flags
	 * under the keys onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Call superclass to save any view hierarchy
		super.onSaveInstanceState(outState);

		// Save any information about track info display
		if (pendingTrackInfoItem != null) {
			// Only a fetch in progress is saved; otherwise the key is absent and onCreate reads
			// null.
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		// Save the track info
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is only written while the info dialog shows; otherwise onCreate falls
		// back to 0.
		if ((showingTrackInfo == true) && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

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

		// Save the progress indicator and refresh action states.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the last status text
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		configChanging = true;

		return(super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * Releases what onStart acquired: it saves an expandable playlist unless a save is running,
	 * cancels the cache sync, unbinds both services and unregisters the receivers.
	 */
	@Override
	protected void onStop()
	{
	    super.onStop();

        // A save already running in the manager is not repeated.
        if (playlistExpandable == true)
        {
            if (Audio239075_PlaylistManager.isSaving(this) == false)
            {
                savePlaylist();
            }
        }

        // Stop the cache synchronization task.
        if (cacheSyncTask != null)
        {
            // true lets the running background pass be interrupted; onPostExecute also checks
            // isCancelled before touching views.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

		if (serviceBound == true)
		{
			unbindService(playerConnection);
			serviceBound = false;
            // Cleared so the next onStart binds again.
            bindRequested = false;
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

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping these views stops progressUpdater from rescheduling and makes the next
        // updateSeekBar look everything up again.
        trackTitleView = null;
        seekBar = null;

        // Clears the pending animation flag too, so the menu does not restart it after the screen
        // returns.
        stopRefreshAnimation();
    }

	/**
	 * Binds the player service once, registers the playback, ringtone and playlist receivers only
	 * while their fields are null, and for the podcast player also binds the cache service and
	 * listens to its broadcasts. updateSeekBar runs at the end so an already bound service shows
	 * its state at once.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Read before the cache branch below, which depends on it.
		playerType = PodcastPreferences.getPlayerType(this);

		// Start listening to the audio service
		if (this.serviceBound == false) {
			// bindRequested stays true until onStop, so onStart repeated before the connection
			// arrives does not bind twice.
			if (this.bindRequested == false) {
				this.bindRequested = true;

                // Bind to the service, creating it if it is not running.
                Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
                // The player type is sent as 0 regardless of playerType.
                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Start listening for changes in the audio's playback state
        if (this.audioServiceReceiver == null) {
            // The filter carries CATEGORY_DEFAULT, so only broadcasts whose categories it matches
            // reach the receiver.
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");

			filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
			filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Listen to results from the set ringtone service
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listen to playlist updates from the playlist manager
        if (this.playlistManagerReceiver == null) {
            // The five playlist manager results all reach PlaylistManagerReceiver, which tells
            // them apart by action.
            IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio239075.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239075.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239075.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // The podcast player keeps remote tracks in the download cache.
        if (playerType == PlayerType.PODCAST) {
            // Binding creates the cache service if needed; cacheConnection then queues loading its
            // entries.
            if (!cacheServiceBound) {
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

        // Runs even before the service connects; the bar then stays disabled until
        // onServiceConnected calls it again.
        updateSeekBar();
    }

	/**
	 * For expandable playlists it reacts to the manager's last status: EXPANDED starts a new
	 * expansion and SAVED reloads the file if it is at most a day old; other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable == true)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio239075_PlaylistManager.getStatus(this);

			// The status is the manager's, so a playlist changed while the screen was hidden is
			// picked up here.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Cancels a running track info fetch and stops the blinking; audioService is dropped so later
	 * callbacks find no service.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		if (blinkHelper != null)
		{
			blinkHelper.stop();
		}

		// Only the reference is dropped; the binding itself was released in onStop.
		audioService = null;
	}

	/**
	 * Dispatches on the view ID. Prev and next go to the service only when it plays our list;
	 * otherwise they move our playlist's current index and redraw the rows. The shuffle indicator
	 * toggles between the two modes, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS
	 * and back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int componentId = view.getId();

			if (componentId == R.id.play) {
				// We may be starting with no service if the state was reset by Android
				// on a resume.
				if (audioService != null) {
					// Set the playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					// Start playing the track or streaming station
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio239075.this, audioService.getClass());
					// Plays from the playlist's current index, which row taps, prev and next
					// update; without a playlist it starts at 0.
					intent.putExtra("com." + "talvalia.anna.All.fayrouz2018" + ".extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com." + "talvalia.anna.All.fayrouz2018" + ".extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (componentId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(intent);
				}
			} else if (componentId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}
			} else if (componentId == R.id.prev) {
				// isPlayingCurrentPlaylist also guarantees audioService is not null on this
				// branch.
				if (isPlayingCurrentPlaylist() == true) {
					Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());

					startService(intent);
				} else {
					// Moving the current index without a service lets the next play start from the
					// chosen row.
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (componentId == R.id.next) {
				if (isPlayingCurrentPlaylist() == true) {
					Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());

					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (componentId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();

				// Any mode other than SEQUENTIAL counts as on, so the click turns shuffle off.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (componentId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// A mode not listed here leaves the repeat state as it is.
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * Item IDs carry the row position, which onContextItemSelected reads back; nothing is added
	 * for an invalid position. Track info needs an item, and the ringtone entry also needs
	 * telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Entries are added per row, so the menu for a live stream still offers the tone entries;
		// startSetRingtoneService rejects them later.
		if ((playlist != null) && (playlist.isValidIndex(position) == true)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(GROUP_EVENT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Without telephony a ringtone cannot be set, so its entry is not offered;
			// notification and alarm stay available.
			if ((ringtoneMenuEnabled == true) && (hasTelephony() == true)) {
				menu.add(GROUP_EVENT_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if ((notificationMenuEnabled == true)) {
				menu.add(GROUP_EVENT_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if ((alarmMenuEnabled == true)) {
				menu.add(GROUP_EVENT_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled == true) {
				menu.add(GROUP_EVENT_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The menu item ID is the row position and the group ID selects the action; an ID of -1 or an
	 * unknown group goes to the superclass. Each tone group needs the write-settings permission
	 * first, then the storage permission, before SetRingtoneService runs.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean isProcessed;
		// -1 means the item was not created by onCreateContextMenu, which always uses the row
		// position.
		int position = item.getItemId();

		if (position != -1)
		{
			switch (item.getGroupId())
			{
				case GROUP_EVENT_SET_RINGTONE:
				{
					if (ringtoneMenuEnabled == true)
					{
                        // requestWriteSettingsPermission leads back to setWithStoragePermission
                        // through onActivityResult once the grant is given.
                        if (canWriteSettings() == true)
                        {
                            setWithStoragePermission(GROUP_EVENT_SET_RINGTONE, position);
                        }
                        else
                        {
                            // Start the permission flow
                            requestWriteSettingsPermission(GROUP_EVENT_SET_RINGTONE, position);
                        }
					}

					break;
				}

				case GROUP_EVENT_SET_NOTIFICATION:
				{
					if (notificationMenuEnabled == true)
					{
					    if (canWriteSettings() == true)
                        {
                            setWithStoragePermission(GROUP_EVENT_SET_NOTIFICATION, position);
                        }
					    else
                        {
                            // Start the permission flow
                            requestWriteSettingsPermission(GROUP_EVENT_SET_NOTIFICATION, position);
                        }
					}

					break;
				}

                case GROUP_EVENT_SET_ALARM:
                {
                    if (alarmMenuEnabled == true)
                    {
                        if (canWriteSettings() == true)
                        {
                            setWithStoragePermission(GROUP_EVENT_SET_ALARM, position);
                        }
                        else
                        {
                            // Start the permission flow
                            requestWriteSettingsPermission(GROUP_EVENT_SET_ALARM, position);
                        }
                    }

                    break;
                }

				case GROUP_EVENT_SHARE:
				{
					if (shareMenuEnabled == true)
					{
						Intent intent = null;

						if (playlist != null)
						{
	                        AudioItem selectedItem = playlist.getItem(position);

	                        if (selectedItem != null)
	                        {
	                            String shareText = buildNowPlayingText(selectedItem);

	                            // Falls back to listening_to with the theme name when the built
	                            // text is empty.
	                            if (shareText.length() == 0)
	                            {
	                                shareText = getString(R.string.listening_to, ThemeColors.getName(this, themeColor));
	                            }

	                            // Send some text
	                            intent = new Intent(Intent.ACTION_SEND);
	                            intent.setType("text/plain");
	                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

						if (intent != null)
						{
							startActivity(intent);
						}
					}

					break;
				}

				// Showing the progress dialog makes onPrepareDialog start the fetch for
				// pendingTrackInfoItem, so the item must be set before showDialog.
				case GROUP_EVENT_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);

						if (selectedItem != null)
						{
                            selectedItem.type.isLiveStream();
                            pendingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
					}

					break;
				}

				// Downloads the row for playing once done. With the cache service bound, download
				// is called with true as its last argument where a plain download passes false;
				// otherwise an intent with AUTOPLAY true goes to the service. A finished download
				// carrying AUTOPLAY is then played by AudioCacheServiceReceiver.
				case GROUP_EVENT_CACHE_LISTEN_LATER:
				{
					if (playlist != null)
					{
                        AudioItem selectedItem = playlist.getItem(position);

                        if ((selectedItem != null) && (selectedItem.isDownloadable() == true) && (selectedItem.type.isLiveStream() == false))
						{
                            if (audioCacheService != null)
							{
								// Live streams and items that are not downloadable are skipped by
								// the condition above.
								audioCacheService.download(selectedItem.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}

					break;
				}

				case GROUP_EVENT_CACHE_DOWNLOAD:
				{
					if (playlist != null)
					{
                        AudioItem selectedItem = playlist.getItem(position);

                        if ((selectedItem != null) && (selectedItem.isDownloadable() == true) && (selectedItem.type.isLiveStream() == false))
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(selectedItem.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					break;
				}

				case GROUP_EVENT_CACHE_CANCEL_DOWNLOAD:
				{
					// Cancelling needs the bound cache service; there is no intent fallback here.
					if ((playlist != null) && (audioCacheService != null))
					{
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null)
						{
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}

					break;
				}

				// CACHE_PLAY and CACHE_OPEN both play the row like a row tap.
				case GROUP_EVENT_CACHE_PLAY:
				{
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case GROUP_EVENT_CACHE_OPEN:
				{
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				// Acts only when the row is the current track of the playlist the service plays;
				// it then sends the pause action.
				case GROUP_EVENT_CACHE_PLAY_NOW:
				{
					if ((audioService != null) && (playlist != null))
					{
						// Other rows, or a service playing a different list, are ignored.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}

					break;
				}

				// Same check as CACHE_PLAY_NOW, but it sends the stop action.
				case GROUP_EVENT_CACHE_PLAY_NEXT:
				{
					if ((audioService != null) && (playlist != null))
					{
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}

					break;
				}

				// For the current track of the playing list it rewinds the service to 0 and stores
				// 0 for the URI in the cache; for any other row it only stores 0 when the cache
				// service is bound. Rows are redrawn only when something was written.
				case GROUP_EVENT_CACHE_CLEAR_ELAPSED:
				{
					if ((audioService != null) && (playlist != null))
					{
						boolean itemUpdated = false;

						// Requires both a service and a playlist even for the rows that only touch
						// the cache.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							// This is the current track: rewind it.
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								audioCacheService.putInt(playlist.getUri(position), 0);
							}

							itemUpdated = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.putInt(playlist.getUri(position), 0);
							itemUpdated = true;
						}

						// Reload the list only if we made a change
						if (itemUpdated == true)
						{
							// A full redraw, since the adapter shows each row's cached state.
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}

				case GROUP_EVENT_CACHE_DELETE:
				{
					if (playlist != null)
					{
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteFile(selectedItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", selectedItem.uri);
								startService(intent);
							}
						}
					}

					break;
				}

				default:
				{
					// Returns at once, so isProcessed stays unset for this path.
					return(super.onContextItemSelected(item));
				}
			}

			isProcessed = true;
		}
		else
		{
			isProcessed = super.onContextItemSelected(item);
		}

		return(isProcessed);
	}

	/**
	 * Keeps the refresh item only when needRefreshAction is set and remembers it for the animation
	 * calls; an animation request made before the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing enabled the share item is always shown on the toolbar with the share icon.
		if (shareActionEnabled == true)
		{
			MenuItem menuItem = menu.findItem(R.id.share);

			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Without the refresh action refreshMenuItem is null, so the animation calls only record
		// the flag.
		if (needRefreshAction == true)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

            // startRefreshAnimation now finds the item and clears the flag.
            if (startProgressWhenReady == true)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and false to the superclass overload, which finishes the menu.
        return(super.onCreateOptionsMenu(menuInflater, menu, false));
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;

        menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if (menuItem != null) {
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
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at off, so an unknown mode checks the off entry.
                int repeatItemId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case OFF:
                    {
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                }

                menuItem = subMenu.findItem(repeatItemId);

                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return(super.onPrepareOptionsMenu(menu));
    }

    /**
     * Shuffle items leave isHandled false, so the superclass also sees them; repeat items count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean isHandled = false;
        String toastText;

        switch (menuItem.getItemId())
        {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            }

			// null means no toast; the checked radio item already shows the choice.
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off:
			{
				// Without a playlist the repeat choice is not applied at all.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					isHandled = true;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					isHandled = true;
				}

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					isHandled = true;
				}

				break;
			}

            // Without a service track it describes the playlist's current item; with one it uses
            // the service's now-playing text unless that is empty or equals no_track, then appends
            // a remote item's URI. An empty result falls back to listening_to with the theme name.
            case R.id.share:
            {
                String nowPlayingText = "";

                // Covers both no service and a service with no loaded track.
                if ((audioService == null) || (audioService.hasTrack() == false))
                {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        AudioItem selectedItem = playlist.getCurrentItem();

                        nowPlayingText = buildNowPlayingText(selectedItem);
                    }
                }
                else
                {
                    nowPlayingText = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as if it were a track title.
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (nowPlayingText.equals(getString(R.string.no_track)) == false))
                    {
                        toastText = getString(R.string.listening_to, nowPlayingText);
                        nowPlayingText = toastText;
                    }
                    else
                    {
                        nowPlayingText = "";
                    }

                    // Also add the current item's URI
                    AudioItem audioItem = audioService.getCurrentItem();

                    // The URI is appended to a non-empty text after a space, or stands alone.
                    if ((audioItem != null) && (audioItem.isRemote() == true))
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                }

                // A share always sends some text, never an empty one.
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, ThemeColors.getName(this, themeColor));
                }

                // Send some text
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                isHandled = true;
                break;
            }

            // Saves the list position first, so refreshList can scroll back to the same row after
            // the playlist is rebuilt.
            case (R.id.refresh): {
                // Save our position so the new playlist can be shown at this point.
                saveListPosition();

                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            }

            // The stop action goes to the service even when another playlist plays.
            case R.id.stop:
            {
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				isHandled = true;
				break;
            }

            default: {
				break;
			}
		}

        // Unhandled items, and the shuffle items, reach the superclass.
        return(isHandled || super.onOptionsItemSelected(menuItem));
	}

    /**
     * The request code is the tone group ID; on a grant it starts SetRingtoneService for
     * pendingItemIndex with the matching tone type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.

        switch (requestCode) {
            case GROUP_EVENT_SET_RINGTONE: {
                // An empty result array counts as denied.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case GROUP_EVENT_SET_NOTIFICATION: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case GROUP_EVENT_SET_ALARM: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Reset from any prior prompt
        permissionRequestCode = -1;

        // Reset for every code, so a later answer cannot reuse an old row.
        pendingItemIndex = -1;
    }

	/**
	 * Request code 50 returns from the write-settings screen; the result code is ignored and
	 * canWriteSettings is checked instead, after which the storage step continues with the stored
	 * request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			// Returning from the write settings screen
			case 50:
			{
                boolean permissionsGranted = canWriteSettings();

                // The system screen returns no reliable result, so the current grant is read
                // directly.
                if (permissionsGranted == true)
				{
                    // Continue with the pending item
				    if (this.permissionRequestCode != -1)
                    {
                        // Both values are needed; a flow reset by a dialog has nothing to
                        // continue.
                        if (pendingItemIndex != -1)
                        {
                            setWithStoragePermission(permissionRequestCode, pendingItemIndex);
                        }
                    }
				}
				else
				{
	                // Clean up the pending state
	                permissionRequestCode = -1;
	                pendingItemIndex = -1;
				}
				break;
			}

			default:
			{
				break;
			}
		}

		// Every request code, including 50, also reaches the superclass.
		super.onActivityResult(requestCode, resultCode, intent);
	}

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed() {
		super.onBackPressed();
    }

    /**
     * Builds the track info dialog around a freshly inflated audio_track_info view kept in
     * trackInfoView, and a progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // onPrepareDialog and hideVideoView fill and scroll this view, so it must stay the
                // one inside the dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(Audio239075.this).a().a(trackInfoView).a(new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Any button or cancel clears showingTrackInfo, so a closed dialog is not
                        // restored after recreation.
                        showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).b();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(Audio239075.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and forgets the item so showTrackInfo is not reached.
                DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Stop fetching the track info
                        if (trackInfoTask != null)
                        {
                            // removeDialog drops the cached progress dialog, so the next request
                            // builds a fresh one.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };
                progressDialog.setOnCancelListener(dialogCancelListener);
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return(dialog);
    }

    /**
     * Runs before each showDialog. For the info dialog, each optional section (artist, album,
     * year, the trackInfoShoutcast text and description) is hidden with its heading and divider
     * when its text is null or empty. For the progress dialog it starts the fetch for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO: {
                // A dialog restored by the system while showingTrackInfo is false keeps its
                // previous contents.
                if ((showingTrackInfo == true) && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            // An empty or missing title shows the track_has_no_title text instead
                            // of a blank line.
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View line = null;
                    View heading = null;
                    TextView detailText = null;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    detailText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Hidden sections take no space, so the remaining ones close up.
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (detailText != null) {
                            detailText.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (detailText != null) {
                            detailText.setText(trackInfoArtist);
                            detailText.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    detailText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (detailText != null) {
                            detailText.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (detailText != null) {
                            detailText.setText(trackInfoAlbum);
                            detailText.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    detailText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (detailText != null) {
                            detailText.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (detailText != null) {
                            detailText.setText(trackInfoYear);
                            detailText.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    detailText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (detailText != null) {
                            detailText.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (detailText != null) {
                            detailText.setText(trackInfoShoutcast);
                            detailText.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    detailText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (detailText != null) {
                            detailText.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (detailText != null) {
                            detailText.setText(trackInfoDescription);
                            detailText.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the layout has been updated.
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            // Posted so the scroll runs after the new texts are laid out.
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }

                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // Three fetch paths follow. A live stream uses MetadataFetchTask, an asset uses
                // AssetTrackInfoTask on an AssetFileDescriptor, and any other item uses FileInfoTask.
                final AudioItem item = pendingTrackInfoItem;

                // pendingTrackInfoItem is read into a final local so the listeners and posts below
                // keep this item even if the field changes.
                if (item != null) {
                    if (item.type.isLiveStream() == true) {
						// A live stream whose URI equals lastBadHtml skips the fetch and shows
						// empty info directly.
						if (isNewBadHtml(item.uri) == true)
						{
							pendingTrackInfoItem = item;

							// Stream metadata
                            MetadataFetchTask.ResultListener listener = new Audio239075$16(this, item);

                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            // The metadata is known to be unavailable
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
                        // Set again so onSaveInstanceState can store the item while the task runs.
                        pendingTrackInfoItem = item;

                        TrackInfoListener listener = new Audio239075$17(this, item);

                        // Assets are read through an AssetFileDescriptor; other items are passed
                        // to FileInfoTask by URI.
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String fileName = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;

                                // A non-empty playlist folder is prefixed to the asset name;
                                // folder "music" and URI "a.mp3" open "music/a.mp3".
                                if ((assetFolder != null) && ("".equals(assetFolder) == false)) {
                                    fileName = assetFolder + "/" + fileName;
                                }

                                // openFd throws IOException for a missing asset, and also for an
                                // asset stored compressed.
                                AssetFileDescriptor fd = this.getAssets().openFd(fileName);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The failed task is dropped, and the info dialog still opens with
                                // empty data; showTrackInfo is posted rather than called inside
                                // onPrepareDialog.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without an item the progress dialog is removed on a later pass of the
                    // message loop, not during its own preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    /**
     * Receives fetch results, including from task listeners. It clears the task state at once,
     * then on the handler's thread swaps the progress dialog for a freshly filled info dialog
     * scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 data)
    {
        // Cleared before the post, so a cancel arriving in between finds no task to stop.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            // The dialog calls must run on the thread that owns the dialogs.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, data);
                    // A new result always starts at the top, ignoring any saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real data, the song title goes under the item title after two line breaks, and the
     * status block lists online or offline (status not 0 means online), current and unique, peak
     * and max listeners and the bitrate, one per line. With null or the instance
     * TrackInfo2.empty() returns, it sets the item title and an empty status. Artist, album and
     * year are always blanked, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 data)
    {
        // The platform line separator is used, so texts break the same way as other device text.
        String lineBreak = System.getProperty("line.separator");

        // Compares by reference with the instance empty() returns.
        if ((data != null) && (data != TrackInfo2.empty()))
        {
            if (data.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + lineBreak + lineBreak + data.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Example: status 1 gives the online text, followed by four more lines built from the
            // listener counts and the bitrate.
            trackInfoShoutcast = (data.status != 0 ? Audio239075.this.getString(R.string.metadata_status_online) : Audio239075.this.getString(R.string.metadata_status_offline)) + lineBreak + Audio239075.this.getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + lineBreak + Audio239075.this.getString(R.string.metadata_peak_listeners, data.peakListeners) + lineBreak + Audio239075.this.getString(R.string.metadata_max_listeners, data.maxListeners) + lineBreak + Audio239075.this.getString(R.string.metadata_bitrate, data.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // The description is the only detail taken from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row tapped while being removed, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

	/**
	 * Runs on a background thread over every playlist item to reconcile cache entries. Downloaded
	 * entries whose local file is gone, or every downloaded entry while caching is disabled, are
	 * marked not downloaded. Queued entries are downloaded when auto download is on, and PLAYING
	 * or STREAMING marks that no longer match the service become STOPPED. With the service playing
	 * our list, the current track's entry gets STREAMING, PLAYING or PAUSED.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, because doInBackground reads everything through it;
		 * AudioCacheServiceReceiver does so.
		 */
		Audio239075 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean isUpdated = false;

			// Without a playlist or a bound cache service the pass does nothing and reports no
			// change.
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// Both settings are read once, so the whole pass uses the same values.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean downloadQueuedFiles = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // Decides whether any entry may be marked as playing in this pass.
                    boolean playlistIsLoaded = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem;

                    if (playlistIsLoaded == true) {
                        nowPlayingItem = activity.audioService.getCurrentItem();
                    } else {
                        // AudioItem.empty() is used so item.isSameAs(nowPlayingItem) comes out
                        // false for every track when the service plays another list.
                        nowPlayingItem = AudioItem.empty();
                    }

                    // The size is read once, so the loop assumes the playlist is not replaced
                    // while it runs.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled() == false) {
                            AudioItem item = activity.playlist.getItem(i);

                            if (item != null) {
                                String consumer = item.uri;
                                boolean didChange = false;
                                // True only for the service's current item when it plays our list.
                                boolean currentPlaybackMatches = item.isSameAs(nowPlayingItem);

                                // Items without an entry skip the reconcile step but can still be
                                // marked playing below.
                                if (activity.audioCacheService.contains(consumer) == true) {
                                    CacheItem cacheItem = activity.audioCacheService.getItem(consumer);
                                    boolean pendingClearState = cacheItem.downloaded;

                                    // Only entries marked downloaded need the file check.
                                    if (pendingClearState == true) {
                                        boolean fileExists = false;

                                        // With caching disabled fileExists stays false, so every
                                        // downloaded mark is cleared.
                                        if (cacheEnabled == true) {
                                            if ((activity.audioCacheService != null) && (consumer != null) && (consumer.length() > 0)) {
                                                String localUrl = activity.audioCacheService.getString(consumer);
                                                fileExists = new File(localUrl).exists();
                                            }
                                        }

                                        // The entry's downloaded flag is set to false when its
                                        // file cannot be found.
                                        if (fileExists == false) {
                                            activity.audioCacheService.putBoolean(consumer, false);
                                            didChange = true;
                                        }
                                    }

                                    CacheItem.CacheState cacheState = cacheItem.state;

                                    // Queued live streams and items that are not downloadable stay
                                    // queued.
                                    if ((downloadQueuedFiles == true) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                        if ((item.isDownloadable() == true) && (item.type.isLiveStream() == false)) {
                                            activity.audioCacheService.download(item.uri, false, false);
                                        }
                                    } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                        // Clear a playing state that no longer matches what the service plays.
                                        if ((playlistIsLoaded == false) || (currentPlaybackMatches == false)) {
                                            // Example: an entry left PLAYING while the service
                                            // moved to another track is reset to STOPPED.
                                            activity.audioCacheService.putEntry(consumer, CacheItem.CacheState.STOPPED);
                                            didChange = true;
                                        }
                                    }
                                }

                                // Runs for items with or without an entry, so the current track
                                // can be marked even without one.
                                if (playlistIsLoaded == true) {
                                    if (currentPlaybackMatches == true) {
                                        if (activity.audioService.isPlaying() == true) {
                                            if (activity.audioService.isStreaming() == true) {
                                                activity.audioCacheService.putEntry(consumer, CacheItem.CacheState.STREAMING);
                                                didChange = true;
                                            } else {
                                                activity.audioCacheService.putEntry(consumer, CacheItem.CacheState.PLAYING);
                                                didChange = true;
                                            }
                                        } else if (activity.audioService.isPaused() == true) {
                                            activity.audioCacheService.putEntry(consumer, CacheItem.CacheState.PAUSED);
                                            didChange = true;
                                        }
                                    }
                                }

                                // One changed item is enough for onPostExecute to redraw every
                                // row.
                                if (didChange == true) {
                                    isUpdated = true;
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
                else
                {
                    // Without a service only the file check runs; playback states are left as they
                    // are.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled() == false) {
                            AudioItem item = activity.playlist.getItem(i);

                            if (item != null) {
                                String consumer = item.uri;
                                boolean didChange = false;

                                if (activity.audioCacheService.contains(consumer) == true) {
                                    CacheItem cacheItem = activity.audioCacheService.getItem(consumer);
                                    boolean pendingClearState = cacheItem.downloaded;

                                    if (pendingClearState == true) {
                                        boolean fileExists = false;

                                        if (cacheEnabled == true) {
                                            if ((activity.audioCacheService != null) && (consumer != null) && (consumer.length() > 0)) {
                                                String localUrl = activity.audioCacheService.getString(consumer);
                                                fileExists = new File(localUrl).exists();
                                            }
                                        }

                                        if (fileExists == false) {
                                            activity.audioCacheService.putBoolean(consumer, false);
                                            didChange = true;
                                        }
                                    }
                                }

                                if (didChange == true) {
                                    isUpdated = true;
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.audioCacheService;
                }
            }

            // The flag is boxed because the task is untyped.
            return(new Boolean(isUpdated));
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
			Boolean isUpdated = (Boolean)result;

			// A task cancelled in onStop leaves the views alone.
			if (isCancelled() == false)
			{
				// Rows are redrawn only when the pass changed an entry.
				if ((isUpdated == true) && (activity.recyclerView != null))
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return(false);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return(false);
    }

    /**
     * Ignores every broadcast unless the service plays our playlist. STATE_CHANGED updates the
     * buttons, seek bar, title and blinking for the new state and redraws the rows;
     * POSITION_CHANGED moves the bar while it is on screen; NOW_PLAYING_TEXT_CHANGED sets the
     * title; ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

			// Broadcasts about a different playlist leave this screen unchanged.
			if (isPlayingCurrentPlaylist() == true)
			{
				if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action))
				{
					// The state arrives as an enum name in a string extra.
					String stateName = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
					intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant, since valueOf throws for
					// anything else, null included.
					AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);

					switch (newState)
					{
						case Stopped:
						{
							// The bar is looked up again because onStop nulls it.
							if (seekBar == null)
							{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");

							updatePlayPauseButtons(false);

							// Blinking stops only once the label is cached, and the label is then
							// forced visible so it does not stay hidden mid-blink.
							if (blinkHelper != null)
							{
								if (currentTimeView != null)
								{
									blinkHelper.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							// The no_track text is kept; any other title is cleared on stop.
							if (Audio239075.this.statusText != null)
							{
								if (Audio239075.this.statusText.equals(Audio239075.this.getString(R.string.no_track)) == false)
								{
									setTrackTitle("");
								}
							}

							break;
						}

						case Preparing:
						{
							// The title shows the incoming track while it prepares.
							if (audioService != null)
							{
								String nowPlayingText = audioService.getNowPlayingText();
								setTrackTitle(nowPlayingText);
							}

							updatePlayPauseButtons(true);

							if (blinkHelper != null)
							{
								if (currentTimeView != null)
								{
									blinkHelper.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							break;
						}

						case Paused:
						{
							// Play shows again and the elapsed time starts blinking to mark the
							// paused state.
							updatePlayPauseButtons(false);

							if (blinkHelper != null)
							{
								blinkHelper.start();
							}

							break;
						}

						case Playing:
						{
							// Start updating the seek bar
							updateSeekBar();
							updatePlayPauseButtons(true);

							if (blinkHelper != null)
							{
								if (currentTimeView != null)
								{
									blinkHelper.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							break;
						}
					}

					// The rows show each track's play state, so they are redrawn after any state
					// change.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action))
				{
					// A null bar means the screen is hidden; the position is dropped.
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						// We are not in front.
					}
				}
				else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String newText = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");

					// An empty text shows the no_track string.
					if ((newText == null) || (newText.length() == 0))
					{
						newText = getString(R.string.no_track);
					}
					else
					{
						if (audioService != null)
						{
							// While stopped, any real title becomes blank unless the current title
							// is already no_track.
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
							{
								// Clear the text when stopped.
								if (Audio239075.this.statusText != null)
								{
									if (Audio239075.this.statusText.equals(Audio239075.this.getString(R.string.no_track)) == false)
									{
										newText = "";
									}
								}
							}
						}
					}

					setTrackTitle(newText);
				}
                else if ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action))
                {
                    // Show the error message as the status text
                    String errorMessage = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");

                    // Errors without a message leave the title unchanged.
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action) == false)
			{
				"com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

    /**
     * LOADED starts a fresh CacheSyncTask for this activity, ERROR toasts the message, and any
     * other broadcast carrying AUTOPLAY plays the row whose URI matches. Every broadcast ends by
     * giving the adapter the cache service so the row states redraw.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // LOADED follows queueLoad in cacheConnection, so the sync runs on freshly loaded
            // entries.
            if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded entries are brought in line with the files and the player.
                cacheSyncTask = new CacheSyncTask();
                // The task reads the playlist and services through this field.
                cacheSyncTask.activity = Audio239075.this;
                cacheSyncTask.execute();
            } else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
                showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
            } else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null) {
                // Downloaded to be played: it plays from the cache.
                playTrackAt(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
            }

            // The rows show each entry's state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // Runs for every action, including ones not tested above.
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
        }
    }

    /**
     * LOADED and EXPANDED replace our playlist with the manager's while keeping the stored shuffle
     * and repeat modes, sync it with the service, refresh the list and indicators, and hand it to
     * the service when the service had none or was playing the old one. LOADED also saves it again
     * and refreshes the seek bar and blinking; EXPANDED stops the refresh animation. NOT_LOADED
     * falls back to expanding, and an ERROR with ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean wasLoadedIntoService;
            String action = intent.getAction();

            Playlist.RepeatMode oldRepeatMode;
            Playlist.ShuffleMode oldShuffleMode;
            Playlist newPlaylist;

            if ("com.talvalia.anna.All.fayrouz2018.Audio239075.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Hand the new playlist to the service if it has none or is using ours.
                wasLoadedIntoService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist) == true));

                // Read before the playlist is replaced, from preferences, so the new playlist
                // keeps the user's modes.
                oldRepeatMode = getRepeatMode();
                oldShuffleMode = getShuffleMode();
                newPlaylist = Audio239075_PlaylistManager.getCurrentPlaylist();

				// A null result leaves the old playlist in place.
				if (newPlaylist != null)
				{
					// Preserve the shuffle and repeat modes
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					// playlist already refers to the new list here, so syncPlaylist compares the
					// service's list with it.
					syncPlaylist(playlist);
					refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list back, which also refreshes the saved file's age.
                    savePlaylist();

                    // Decided before the swap, so it compares the service's list with the old
                    // playlist.
                    if (wasLoadedIntoService == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null)
                    {
                        // A service paused on this playlist blinks the elapsed time, as after a
                        // fresh connection.
                        if ((isPlayingCurrentPlaylist() == true) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                        {
                            if (blinkHelper != null)
                            {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio239075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist; build it from the resources.
                expandPlaylist();
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio239075.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over test as for LOADED, made before our playlist is replaced.
                wasLoadedIntoService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist) == true));

                oldRepeatMode = getRepeatMode();
                oldShuffleMode = getShuffleMode();
                newPlaylist = Audio239075_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					// Preserve the shuffle and repeat modes
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncPlaylist(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

                    if (wasLoadedIntoService == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when the manager returned no playlist, so the animation never keeps
                // spinning.
                stopRefreshAnimation();
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio239075.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Do nothing
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio239075.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Before the service gets newPlaylist, carries over the service's position and state. At both
     * call sites this.playlist already is newPlaylist, so a service list matching it skips the
     * index work. A non-matching list that isSameAs reports as the same playlist gives up its
     * current index; an unrelated list makes the method return without handing anything over.
     */
    final private void syncPlaylist(Playlist newPlaylist) {
        int index;
        Playlist oldPlaylist;
        // Without a service or a new list nothing happens.
        if ((this.audioService != null) && (newPlaylist != null)) {
            oldPlaylist = this.audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.prepare();

                if (oldPlaylist.matches(this.playlist) == false) {
                    // The service plays another list; only take over its position if it is the same playlist.
                    if (oldPlaylist.isSameAs(newPlaylist) == false) {
                        return;
                    }

                    // Example: index 3 holding item X while the service plays Y is replaced by
                    // newPlaylist.indexOf(Y), or by indexOfUri(Y's URI) when that gives -1.
                    index = oldPlaylist.getCurrentIndex();

                    // If the service's current track is not at its current index, look up the playing item.
                    if ((index == -1) || (AudioItem.areSame(oldPlaylist.getItem(index), this.audioService.getCurrentItem()) == false)) {
                        // No current item leaves index at -1, which the validity check below
                        // skips.
                        AudioItem item = this.audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            // Falls back to the URI when the new list holds an equal item under a
                            // different instance.
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An invalid index leaves newPlaylist's current index unchanged.
                    if (newPlaylist.isValidIndex(index) == true) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copy playback state directly
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // The service always ends up with newPlaylist when this line is reached.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    // The earlier track info is done with: its texts are emptied.
    void finishShowingTrackInfo() {
        // Empty strings rather than nulls, so onPrepareDialog hides every optional section and
        // shows track_has_no_title.
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    // A new track info's message starts at the top of the dialog.
    void setMessage() {
        // onPrepareDialog's posted scroll then goes back to the top.
        trackInfoScrollY = 0;
    }

    // The track info view shows texts only (no video): once the dialog has made it, it is
    // scrolled to the kept position.
    void hideVideoView() {
        if (trackInfoView != null) {
            // audio_track_info must contain R.id.scrollview, since the lookup result is used
            // without a null check.
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
        }
    }
}
