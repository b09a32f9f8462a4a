/*
 * Runs an Android screen that lists a playlist, plays it through a bound AudioService and, in
 * PODCAST player mode, also binds an AudioCacheService that downloads remote tracks. The playlist
 * is either built at once from resource arrays or loaded and expanded by
 * Audio238609_PlaylistManager, which receives and returns the list through its static
 * setCurrentPlaylist/getCurrentPlaylist slot and answers with broadcasts. Receivers registered in
 * onStart and unregistered in onStop keep the seek bar, title, buttons and rows in step with the
 * services. The playlist object is handed to the service when a track plays, so both can end up
 * sharing one instance. Shuffle and repeat modes persist in a named preferences file.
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

public class Audio238609 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Named preferences file for the PLAYLIST_MODE and REPEAT_MODE strings. The list position and
	 * playback state go to getPreferences instead, which is a separate file private to this
	 * activity class.
	 */
	static final private String PREFS_NAME = "com.talvalia.anna.All.fayrouz2018.AudioActivity";

	/**
	 * Keys in the activity-private preferences written by savePlaybackState; of these, refreshList
	 * reads back only the list index.
	 */
	static final private String PARAM_LIST_INDEX = "listIndex";
	static final private String PARAM_PLAYER_STATE = "playerState";
	static final private String PARAM_CURRENT_TRACK = "currentTrack";

	/**
	 * Permission request codes, which also decide the sound kind once permission arrives: 1 sets a
	 * ringtone, 2 a notification sound and 3 an alarm sound, per the switches in
	 * requestStoragePermission and onRequestPermissionsResult.
	 */
	static final private int REQUEST_WRITE_STORAGE = 1;
	static final private int REQUEST_WRITE_SETTINGS = 2;
	static final private int REQUEST_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult acts only on this code
	 * and passes every result on to super.
	 */
	static final private int REQUEST_WRITE_SETTINGS_RETURN = 50;

	/**
	 * These values are used as context menu group ids, while the menu item id carries the row
	 * position, so onContextItemSelected switches on the group to choose the action.
	 */
	static final private int CONTEXT_MENU_RINGTONE = 1;
	static final private int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	static final private int CONTEXT_MENU_ALARM_SOUND = 3;
	static final private int CONTEXT_MENU_SHARE = 4;
	static final private int CONTEXT_MENU_TRACK_INFO = 6;
	static final private int CONTEXT_MENU_DOWNLOAD = 11;
	static final private int CONTEXT_MENU_STREAM = 12;
	static final private int CONTEXT_MENU_CANCEL = 13;
	static final private int CONTEXT_MENU_PLAY_CACHED = 14;
	static final private int CONTEXT_MENU_PLAY_STREAM = 15;
	static final private int CONTEXT_MENU_FINISH_CACHE = 16;
	static final private int CONTEXT_MENU_FINISH_STREAM = 17;
	static final private int CONTEXT_MENU_NEW_CACHE_NOW = 18;
	static final private int CONTEXT_MENU_DELETE_CACHE = 19;

	/**
	 * Ids for the managed showDialog, onCreateDialog and onPrepareDialog calls: preparing the
	 * "getting" dialog starts the metadata fetch, and the info dialog shows its result.
	 */
	static final private int DIALOG_TRACK_INFO = 2;
	static final private int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Background color of the controls bar, set only when onToolbarSwatchReady gets a swatch color
	 * other than -1.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTitleText. The Stopped and now-playing handlers compare it with the
	 * no_track string to decide whether to blank the title, and it is saved across recreation.
	 */
	private String statusText;

	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Set by cacheServiceConnection and cleared on disconnect or in onStop; onStart binds the
	 * cache service only while it is false.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	/**
	 * cacheLoader is cleared when the cache service disconnects. cacheSyncTask holds the running
	 * reconcile so onStop can cancel it, and cacheReceiver is non-null while the cache receiver is
	 * registered.
	 */
	private Cache cacheLoader;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheServiceReceiver cacheReceiver;

	private boolean retainingInstance;

	/**
	 * Root view of the track info dialog, inflated in onCreateDialog and filled in
	 * onPrepareDialog; onSaveInstanceState reads its scroll view offset.
	 */
	private View trackInfoView;
	/**
	 * Texts and scroll offset that the track info dialog shows. showTrackInfo fills them,
	 * onPrepareDialog copies them into trackInfoView, and they go through the saved instance state
	 * so a recreated activity can show the same dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched. The context menu sets it before showDialog,
	 * onPrepareDialog reads it to start the fetch, and it is parceled as "GettingTrackInfo" so a
	 * recreated activity starts the fetch again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata fetch, kept so the progress dialog's cancel and onDestroy can cancel
	 * it; showTrackInfo clears it when a result arrives.
	 */
	Loadable trackInfoTask;
	
	/**
	 * Uri that onPrepareDialog treats as giving bad stream data: a live stream with this uri gets
	 * an empty result without a fetch. It is volatile, so a write on one thread is seen by reads
	 * on another.
	 */
	volatile String lastBadHtml;

	/**
	 * True from just before the info dialog is shown until its button or cancel listener clears
	 * it; onCreate restores it and passes 0 rather than one day to loadPlaylist while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * True when the resource arrays describe a list the manager must expand. It picks between a
	 * manager load and a synchronous build, and decides whether onStop saves the list and
	 * onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track starts as soon as both the service and the playlist are ready;
	 * onCreate resets it to false.
	 */
	private boolean pendingTrackStart;

	/**
	 * The list view and its manager; savePlaybackState records the first fully visible row and
	 * refreshList scrolls back to it.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Found in onCreateOptionsMenu only when needRefreshAction is set, and null otherwise.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * startProgressWhenReady remembers a refresh animation requested before the menu item existed,
	 * and onCreateOptionsMenu starts it then. needRefreshAction keeps the refresh item in the
	 * menu. Both are saved across recreation.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Looked up lazily, so updatePlayPauseButtons works even if it runs before onCreate has found
	 * the buttons.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * -1 means not yet resolved; onCreate replaces it with ThemeColors.getDefault, and the share
	 * fallbacks use it for the name in the listening_to text.
	 */
	int accentColor = -1;

	/**
	 * The list this screen shows. It may be the very instance the service plays, after
	 * onServiceConnected adopts the service's copy or playTrackAt hands this one over.
	 */
	private Playlist playlist;
	/**
	 * The sound request waiting for a permission answer; -1 in both means none. They are set when
	 * a request starts and reset to -1 when it finishes, is declined or is cancelled.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Reread from PodcastPreferences in each onStart; only PODCAST binds the cache service and
	 * registers the cache receiver.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the shown one instead
	 * of queueing another.
	 */
	private Toast toast = null;

	/**
	 * 0xdfffffff is white at alpha 0xdf, about 87% opaque. applyThemeColors replaces both values,
	 * and the shuffle and repeat indicators tint with them.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBindRequested keeps onStart from binding twice while a bind is still pending; onStop
	 * clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Switches for the context menu sound and share entries. All are true here, so these entries
	 * appear, with the ringtone entry also needing telephony.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When true the share item is forced into the action bar with an icon; otherwise it is removed
	 * from the menu.
	 */
	private boolean shareActionVisible = true;

	/**
	 * Read from the default display in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	
	/**
	 * Cached views; onStop nulls seekBar and titleView, and the setters find them again on next
	 * use.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
    private TextView totalTimeView;
	private TextView titleView;
	private boolean blinkVisible = false;
	/**
	 * Runs on each BlinkTimer tick and flips the current-time view between visible and invisible,
	 * so the time blinks while paused. blinkVisible starts false, so the first tick hides the
	 * view. Callers that stop the timer set the view back to VISIBLE themselves, since a stop can
	 * leave it hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Nothing happens while the view is not yet known; blinkVisible flips only when a view
			// was changed.
			if(currentTimeView != null)
			{
				if(blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);	
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Made with the activity on the main thread, so runnables posted to it run there;
	 * showTrackInfo and the asset error path use it to touch dialogs from task callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Updates the seek bar and the time once, then reposts itself 1000 ms later for as long as the
	 * service reports playing, giving a one-second tick that ends when playback stops.
	 * updateSeekBar posts the first run.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					// A position of -1 means none is known: the bar is set to it and the label
					// shows 0:00.
					int position = audioService.getPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Binding to AudioService reaches this activity here. Until onServiceConnected runs,
	 * audioService is null and the controls act on the local playlist only.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// The binder holds a reference to the service object, which is read straight out of
			// it.
			ServiceBinder serviceBinder = (ServiceBinder)iBinder;
			audioService = (AudioService)serviceBinder.serviceReference.get();
			serviceBound = true;
			// Update seekbar
			updateSeekBar();
			// Start blinking time if paused
			if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if(blinkTimer != null) blinkTimer.start();
			}
			// Copy changes from service playlist back to activity playlist
			if(playlist != null && audioService != null)
			{
				// A non-empty service list that isSameAs the activity's replaces the activity's,
				// and the adapter is rebound, so screen and service share one object. An empty or
				// missing service list gets the activity's list instead. A different non-empty
				// list is left alone. The first two cases also reset startIndex to 0 and turn auto
				// play off.
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if(playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// Copy activity playlist to service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// Start the first track if requested
				if(pendingTrackStart)
				{
					// playTrackAt needs both the service and a playlist, which are known together
					// only at this point; the flag is cleared so the start happens once.
					playTrackAt(0);
					pendingTrackStart = false;
				}
			}
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Clears only the bound flag; the audioService field keeps its old value.
		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is told to load its entries from "Audio238609_cache.dat". A
	 * LOADED broadcast, as handled by AudioCacheServiceReceiver, then starts CacheSyncTask.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			ServiceBinder serviceBinder = (ServiceBinder)iBinder;
			audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.queueLoad("Audio238609_cache.dat");
		}

		// cacheLoader is dropped along with the bound flag.
		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

    /**
     * Builds the share text for one item. With a title, the title is followed by a bracket of
     * whichever of artist, album and year are non-empty, in that order and comma separated: title
     * "Song", artist "A" and year "Y" give "Song (A, Y)", while a title alone gives "Song". Remote
     * items get a space and their uri added. Without a title the uri alone is used, and a null
     * item leaves the empty string.
     */
    private String getNowPlayingText(AudioItem item)
    {
	    String str = "";
	    if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                str = title;
                if(hasArtist || hasAlbum || hasYear)
                {
                    str += " (";
                    if(hasArtist)
                    {
                        str += artist;
                        if(hasAlbum) str += ", " + album;
                        if(hasYear) str += ", " + year;
                    }
                    else if(hasAlbum)
                    {
                        str += album;
                        if(hasYear) str += ", " + year;
                    }
                    else if(hasYear)
                    {
                        str += year;
                    }
                    str += ")";
                }
                if(item.isRemote())
                {
                    if(str.length() > 0) str += " ";
                    str += item.uri;
                }
            }
            else
            {
                String file = item.uri;
                if(file != null && file.length() > 0)
                {
                    str = item.uri;
                }
            }
        }
	    // Every branch, including a null item, ends in the listening_to format string.
	    str = getString(R.string.listening_to, str);
        return(str);
    }

	/**
	 * Parent class names come from the activity_000_classes resource array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return(getResources().getStringArray(R.array.activity_000_classes));
	}

	static private AndromoActivity.NavigationHelper sNavigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Reachability is decided by the shared static helper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return(sNavigationHelper.isReachable(this, "material"));
	}

	static private boolean sPrimed = true;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return(getString(R.string.Audio238609_activity_title));
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return(true);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return(false);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return("Audio");
	}

	/**
	 * A swatch color of -1 leaves the controls bar as it is. The title color goes to
	 * applyThemeColors, where -1 falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor)
	{
		if(swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if(layout != null) layout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(swatchTitleColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return(false);
	}

	/**
	 * Delivers a fetch result to the info dialog. The task and the pending item are cleared first,
	 * so neither a cancel nor a recreation acts on the finished fetch. The rest is posted to the
	 * handler, which closes the progress dialog, sets the dialog texts and opens the info dialog
	 * on the main thread. Artist, album and year are emptied on every call, so onPrepareDialog
	 * hides those rows.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Compared by reference with TrackInfo2.empty(); a null or empty result shows
					// only the item title and no server block.
					if(trackInfo != null && trackInfo != TrackInfo2.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						// Title string
						if(trackInfo.getSongTitle().length() > 0)
						{
							// A song title adds a blank line: item "Radio" with song "Tune" gives
							// "Radio", an empty line, then "Tune".
							trackInfoTitle = item.title + lineSeparator;
							trackInfoTitle += lineSeparator;
							trackInfoTitle += trackInfo.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// Shoutcast
						String shoutcastText = "";

						// The server block is five lines: online or offline (status non-zero means
						// online), current and unique listeners, peak listeners, maximum listeners
						// and bitrate.
						if(trackInfo.status != 0) shoutcastText += getString(R.string.metadata_status_online);
						else shoutcastText += getString(R.string.metadata_status_offline);
						shoutcastText += lineSeparator;

						shoutcastText += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
						shoutcastText += lineSeparator;

						shoutcastText += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
						shoutcastText += lineSeparator;

						shoutcastText += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
						shoutcastText += lineSeparator;

						shoutcastText += getString(R.string.metadata_bitrate, trackInfo.bitrate);
						trackInfoShoutcast = shoutcastText;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Year
					trackInfoYear = "";

					// Album
					trackInfoAlbum = "";

					// Artist
					trackInfoArtist = "";

					// Description
					trackInfoDescription = item.description;

					// New info starts at the top. showingTrackInfo is set before showDialog
					// because onPrepareDialog fills the view only while it is true.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True only for a non-null html that differs from lastBadHtml; while lastBadHtml is null, any
	 * non-null uri counts as different.
	 */
	private boolean isDifferentFromLastHtml(String html)
	{
		boolean different = html != null && !html.equals(lastBadHtml);
		return(different);
	}

	/**
	 * Looks up the string the cache service stores under the key and checks that a file exists at
	 * that path; false without a bound service or with a null or empty key.
	 */
	private boolean cacheFileExists(String key)
	{
		return(audioCacheService != null && key != null && key.length() > 0 && new File(audioCacheService.getString(key)).exists());
	}

	/**
	 * Follows AudioService broadcasts. Each broadcast is ignored unless the service is playing
	 * this activity's playlist, so events for another list leave this screen alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Make sure service is playing this playlist
			String action = intent.getAction();
			if(isPlayingThisPlaylist())
			{
				// State changed
				if("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action))
				{
					String stateString = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
					intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);

					// The STATE extra must name a PlaybackState constant; valueOf throws for a
					// null or unknown name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch(state)
					{
						// Preparing shows the pause button, takes the title from the service,
						// stops the blinking with the time visible and resets progress to 0:00.
						case Preparing:
						{
							if(audioService != null)
							{
								setTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if(blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if(seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						}
						case Stopped:
						{
							// seekBar may be null after onStop, so it is looked up again before
							// being reset.
							if(seekBar == null)
							{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}

							if(seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);

							if(blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is blanked unless it already shows the no_track string,
							// the same rule the now-playing handler applies while stopped.
							if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTitleText("");
							}
							break;
						}
						case Playing:
						{
							updateSeekBar();
							updatePlayPauseButtons(true);
							if(blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						}
						// Paused shows the play button and starts the time blinking; Playing and
						// the other active states stop it.
						case Paused:
						{
							updatePlayPauseButtons(false);
							if(blinkTimer != null)
							{
								blinkTimer.start();
							}
							break;
						}
						default:
							break;
					}
					// Rows are redrawn after every state change so they bind against the service's
					// new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) adapter.notifyDataSetChanged();
				}
				// Position changed
				else if("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action))
				{
					// The SEEK_POSITION extra, 0 when absent, moves the bar and the current-time
					// label together.
					if(seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				// Now playing text changed
				else if("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// A missing or empty text becomes the no_track string. While the service is
					// stopped and the title is not already no_track, the title is blanked instead,
					// matching the Stopped handling.
					String nowPlayingText = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
					if(nowPlayingText == null || nowPlayingText.length() == 0) nowPlayingText = getString(R.string.no_track);
					else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) nowPlayingText = "";
					}
					setTitleText(nowPlayingText);
				}
				// Track changed
				else if("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				// Error
				else if("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action))
				{
					// A message replaces the title; an error without one changes nothing.
					String errorMessage = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
					if(errorMessage != null)
					{
						setTitleText(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Asks the manager service to write the playlist to "Audio238609_playlist.json". The list goes
	 * through the manager's static slot, which is filled before startService so the SAVE handling
	 * can find it.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238609.PlaylistManager.action.SAVE", null, Audio238609.this, Audio238609_PlaylistManager.class);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238609_playlist.json");
		Audio238609_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands a newly loaded list to the service while keeping its place. If the service has drifted
	 * to another list, the new one replaces it only when isSameAs holds, and otherwise the method
	 * returns without touching the service. A missing service list skips the checks, and the new
	 * list is set directly.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				// From here on the service has a playlist to compare with.
				Playlist.prepare();
				// Check to see if the activity playlist is still in use in service
				if(!servicePlaylist.matches(playlist))
				{
					// Check to see if new playlist should be in use
					if(!servicePlaylist.isSameAs(newPlaylist)) return;

					// Try to maintain position in new playlist
					int newPosition = servicePlaylist.getCurrentIndex();
					// The service's current index is kept unless it is -1 or points at an item
					// other than the service's current one. In that case the item is searched in
					// the new list by identity, then by uri: an item at 4 in the old list and at 2
					// in the new one ends at 2.
					if(newPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(newPosition), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							newPosition = newPlaylist.indexOf(currentItem);
							if(newPosition == -1) newPosition = newPlaylist.indexOfUri(currentItem.uri);
						}
						else newPosition = -1;
					}

					// Set same position in new playlist
					if(newPlaylist.isValidIndex(newPosition)) newPlaylist.setCurrentIndex(newPosition);
				}
				// The new list takes the service's playback state, so rows show it as playing or
				// paused as before.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// startIndex is reset to 0 whenever a list is handed over, as in each other hand-over
			// in this class.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Handles the manager's answers: LOADED and EXPANDED swap in the new list, NOT_LOADED falls
	 * back to expanding, and ERROR_EXPANDING stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.talvalia.anna.All.fayrouz2018.Audio238609.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced: true when the service has no list or holds
				// one that isSameAs the old list. Repeat and shuffle are read first so the loaded
				// list keeps the current modes.
				boolean serviceHadPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Copy track list to local playlist
				Playlist newPlaylist = Audio238609_PlaylistManager.getCurrentPlaylist();
				// A null slot leaves the screen and the service unchanged.
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The list is synced to the service before the rows are rebuilt, so
					// refreshList's pending first-track check sees the service's new state.
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded list is saved back at once.
					savePlaylist();

					// When the service held none or the old list, it gets the new one directly,
					// even where syncServicePlaylist returned early.
					if(serviceHadPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if(blinkTimer != null) blinkTimer.start();
					}
				}
			}
			else if("com.talvalia.anna.All.fayrouz2018.Audio238609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list could be loaded, so it is expanded from the resource arrays.
				expandPlaylist();
			}
			else if("com.talvalia.anna.All.fayrouz2018.Audio238609.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as LOADED, without savePlaylist, since expandPlaylist already
				// asks the manager to save after expanding; the refresh animation stops here
				// whether or not a list arrived.
				boolean serviceHadPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Copy track list to local playlist
				Playlist newPlaylist = Audio238609_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					if(serviceHadPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if("com.talvalia.anna.All.fayrouz2018.Audio238609.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.talvalia.anna.All.fayrouz2018.Audio238609.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra must name a PlaylistStatus constant for valueOf; only
				// ERROR_EXPANDING is acted on.
				String statusString = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");

				if(statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered for the RINGTONE_SET and ERROR actions; both branches are empty, so neither
	 * result changes this screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Follows AudioCacheService broadcasts: LOADED starts a reconcile, ERROR shows its message,
	 * and any other action with an AUTOPLAY extra of true plays the matching track.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action))
			{
				// The loaded entries are brought in line with the files and the player.
				cacheSyncTask = new CacheSyncTask();
				// The task reads the activity's fields from its background thread through this
				// reference.
				cacheSyncTask.activity = Audio238609.this;
				cacheSyncTask.execute();
			}
			else if("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action))
			{
				// showToast ignores a null or empty message.
				showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
			}
			else if(intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null)
			{
				// Downloaded to be played: it plays from the cache.
				playTrackAt(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
			}

			// The rows show each entry's state.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			// Every cache broadcast, whatever its action, hands the service to the adapter again
			// so rows show the latest cache states.
			if(adapter != null) adapter.setCache(audioCacheService);
		}
	}

	/**
	 * False when either the service or the playlist is missing; otherwise isSameAs decides.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible (-1), and, with a
	 * playlist, its playback state name and current index. commit writes synchronously before
	 * onPause returns.
	 */
	private void savePlaybackState()
	{
		if(layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == -1) index = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt(PARAM_LIST_INDEX, index);
					if(playlist != null)
					{
						editor.putString(PARAM_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PARAM_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * With the refresh item present, android.support.v4.view.g.b is called on it now; otherwise
	 * the request is remembered and onCreateOptionsMenu starts it once the item exists.
	 */
	private void startRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.g.b(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears startProgressWhenReady, so a start still waiting for the menu is dropped too.
	 */
	private void stopRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.g.a(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private boolean canWriteSettings()
	{
		// Settings.System.canWrite only exists from Android 6.0 on
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23)
		{
			canWrite = Settings.System.canWrite(Audio238609.this);
		}
		return(canWrite);
	}

	/**
	 * First step when system settings are not writable. The pending request is stored, and a
	 * confirm opens the system write-settings screen for this package with
	 * REQUEST_WRITE_SETTINGS_RETURN. onActivityResult then continues with
	 * requestStoragePermission. Declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestType, final int trackIndex)
	{
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog
        (
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which)
                {
                    switch(which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // ACTION_MANAGE_WRITE_SETTINGS with a package: uri opens the settings
                            // page for this app alone.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_RETURN);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
	}

	/**
	 * Second step of the sound chain. Without WRITE_EXTERNAL_STORAGE the runtime request goes out,
	 * after a rationale confirm when the platform asks for one, and onRequestPermissionsResult
	 * finishes it. With the permission already held, setAsSound runs at once and the pending
	 * request is cleared.
	 */
	private void requestStoragePermission(int requestType, final int trackIndex)
	{
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if(android.support.v4.content.a_2.checkSelfPermission(Audio238609.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED)
		{
			// Permission is not granted
			// Should we show an explanation?
			if(ActivityCompat.shouldShowRequestPermissionRationale(Audio238609.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation asynchronously
                showConfirmDialog
                (
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which)
                        {
                            switch(which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // Uses the pendingRequestType field, set on entry, as the
                                    // request code, so the result handler maps it to the same
                                    // sound kind.
                                    ActivityCompat.requestPermissions(Audio238609.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audio238609.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		}
		else
		{
			// Permission has already been granted
			switch(requestType)
			{
				// Same mapping of request code to sound kind as onRequestPermissionsResult.
				case REQUEST_WRITE_STORAGE:
					setAsSound(trackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_SETTINGS:
					setAsSound(trackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
					break;
                case REQUEST_ALARM_SOUND:
					setAsSound(trackIndex, android.media.RingtoneManager.TYPE_ALARM);
					break;
			}
            pendingRequestType = -1;
            pendingTrackIndex = -1;
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button is shown only while playing and when the service plays this playlist.
		// Exactly one of play and pause is visible.
		boolean showPause = playing && isPlayingThisPlaylist();

		// Show/hide play button
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(showPause) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}

		// Show/hide pause button
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(showPause) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if(text != null && text.length() > 0)
		{
			// The Toast is made once with empty text and then only has its text replaced.
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Records the text in statusText even when no title view exists yet. titleView is nulled by
	 * onStop and playTrackAt, which also makes updateSeekBar reload the title from the service.
	 */
	private void setTitleText(String text)
	{
		statusText = text;
		if(titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if(titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Same lazy lookup as setTitleText; a missing view makes the call a no-op.
	 */
	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Negative positions, such as -1 for a row no longer in the list, are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if(position >= 0)
		{
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's item id is the row position and its group id is the action. Track info is
	 * offered only for a non-null item, and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Add menu items
		if(playlist != null && playlist.isValidIndex(position))
		{
			// An invalid position adds nothing, which leaves the menu empty.
			AudioItem item = playlist.getItem(position);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(ringtoneMenuEnabled && hasTelephony()) menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if(notificationMenuEnabled) menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			if(alarmMenuEnabled) menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			if(shareMenuEnabled) menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid with
	 * an item, the item is not a live stream, and, for a ringtone, that the device has telephony.
	 * Only then does it start SetRingtoneService with the item, the playlist folder and the sound
	 * type. Each failed check shows a long toast instead.
	 */
	private void setAsSound(int trackIndex, int type)
	{
		// Setting a sound requires external storage
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state))
		{
			if(playlist != null)
			{
				// Get audio item
				AudioItem item = null;
				boolean ok = playlist.isValidIndex(trackIndex);
				if(ok)
				{
					item = playlist.getItem(trackIndex);
				}
				if(item != null)
                {
                    // A live stream has no file to use, so any sound type is refused with its name
                    // in the message.
                    if(item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if(!hasTelephony() && type == android.media.RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The folder is sent along with the item because item uris may be
                            // relative to it, as in the asset path built in onPrepareDialog.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for the error toasts.
	 */
	private String getSoundTypeName(int type)
	{
		String soundType = "";
		switch(type)
		{
			case android.media.RingtoneManager.TYPE_ALARM:
				soundType = getString(R.string.alarm_sound);
				break;
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;
			case android.media.RingtoneManager.TYPE_RINGTONE:
				soundType = getString(R.string.ringtone);
				break;
			// Only the three RingtoneManager types used here are accepted.
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return(soundType);
	}

	/**
	 * Dispatches a context menu choice: the item id is the row position and the group id picks the
	 * action. An id of -1, or a group not handled here, goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		int position = item.getItemId();

		if(position != -1)
		{
			switch(item.getGroupId())
			{
				// The three sound cases share one path: with system settings writable they go
				// straight to the storage step, and otherwise through the write-settings screen
				// first.
				case CONTEXT_MENU_RINGTONE:
				{
					if(ringtoneMenuEnabled)
					{
						if(canWriteSettings())
						{
							requestStoragePermission(REQUEST_WRITE_STORAGE, position);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_WRITE_STORAGE, position);
						}
					}
					break;
				}

				case CONTEXT_MENU_NOTIFICATION_SOUND:
				{
					if(notificationMenuEnabled)
					{
						if(canWriteSettings())
						{
							requestStoragePermission(REQUEST_WRITE_SETTINGS, position);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS, position);
						}
					}
					break;
				}

				case CONTEXT_MENU_ALARM_SOUND:
				{
					if(alarmMenuEnabled)
					{
						if(canWriteSettings())
						{
							requestStoragePermission(REQUEST_ALARM_SOUND, position);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
						}
					}
					break;
				}

				// Shares the tapped row's text; an empty text falls back to listening_to with the
				// name of the accent color.
				case CONTEXT_MENU_SHARE:
				{
					if(shareMenuEnabled)
					{
						Intent intent = null;
						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if(audioItem != null)
							{
								String nowPlaying = getNowPlayingText(audioItem);
								if(nowPlaying.length() == 0) nowPlaying = getString(R.string.listening_to, ThemeColors.getName(this, accentColor));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
						if(intent != null)
                        {
                            startActivity(intent);
                        }
					}
					break;
				}

				// Only records the item and opens the progress dialog; onPrepareDialog for that
				// dialog starts the fetch.
				case CONTEXT_MENU_TRACK_INFO:
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null)
						{
							audioItem.type.isLiveStream();
							pendingTrackItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}

				// Only a downloadable item that is not a live stream is fetched. With the cache
				// service unbound, a DOWNLOAD intent with AUTOPLAY true is sent instead. The bound
				// call passes true as its last argument where the stream case passes false.
				case CONTEXT_MENU_DOWNLOAD:
				{
					// Cache item and play when ready
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null)
						{
							// Download/cache/stream item
							if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								if(audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true);
								}
								else
								{
									Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
									startService(intent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				}

				// Same as the download case, but with false in the last argument and an AUTOPLAY
				// extra of false.
				case CONTEXT_MENU_STREAM:
				{
					// Cache item in background
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null)
						{
							// Download/cache/stream item
							if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								if(audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, false);
								}
								else
								{
									Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				}

				// Cancelling needs the bound cache service; without it the choice does nothing.
				case CONTEXT_MENU_CANCEL:
				{
					if(playlist != null)
					{
						if(audioCacheService != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if(audioItem != null)
							{
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				}

				case CONTEXT_MENU_PLAY_CACHED:
				{
					// Play item 
					playTrackAt(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case CONTEXT_MENU_PLAY_STREAM:
				{
					// Play stream
					playTrackAt(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}

				// Resets the saved position of the row to zero. If the row is the current track of
				// the list the service plays, the service also seeks to 0 with auto play off.
				// Without a cache service, only that seek path can run, and rows are redrawn only
				// when something changed.
				case CONTEXT_MENU_NEW_CACHE_NOW:
				{
					if(audioService != null && playlist != null)
					{
						boolean needUpdate;
						if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if(audioCacheService != null)
							{
								audioCacheService.putInt(playlist.getUri(position), 0);
							}
							needUpdate = true;
						}
						else if(audioCacheService != null)
						{
							// Set saved position in item to zero
							String filename = playlist.getUri(position);
							// The cache service stores the saved position under the track's uri.
							audioCacheService.putInt(filename, 0);
							needUpdate = true;
						}
						else needUpdate = false;

						if(needUpdate)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				}

				// Only the service's current track of this playlist is affected; it gets the pause
				// action.
				case CONTEXT_MENU_FINISH_CACHE:
				{
					if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				// Same check as the case above, but sending the stop action.
				case CONTEXT_MENU_FINISH_STREAM:
				{
					if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				// Deletes only the cached file; without a bound cache service a DELETE intent to
				// the cache service does it.
				case CONTEXT_MENU_DELETE_CACHE:
				{
					// Delete cached file only
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null)
						{
							if(audioCacheService != null) audioCacheService.deleteFile(audioItem.uri);
							else
							{
								Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}

				default:
				{
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else handled = super.onContextItemSelected(item);
		return(handled);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the active color; SEQUENTIAL and any
	 * other mode set the shuffle icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode newMode)
	{
		ImageButton buttonShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(buttonShuffle != null)
		{
			switch(newMode)
			{
				case SEQUENTIAL:
					buttonShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					buttonShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					buttonShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					buttonShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					buttonShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon in the active color, ALL_TRACKS the plain repeat icon in
	 * the active color, and OFF or any other mode the plain icon in the inactive color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode newMode)
	{
		ImageView buttonRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if(buttonRepeat != null)
		{
			switch(newMode)
			{
				case OFF:
					buttonRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					buttonRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					buttonRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					buttonRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					buttonRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					buttonRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					buttonRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					buttonRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					buttonRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Reads the stored name, SEQUENTIAL when absent. valueOf either returns a constant or throws
	 * for an unknown name, so the fallback to the playlist or service runs only when the
	 * preferences object is null.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
		return(mode);
	}

	/**
	 * Applies a shuffle mode to the local list, then the service's list, updates the indicator,
	 * persists the mode and shows the message if given. Only SHUFFLE reorders a list; SEQUENTIAL
	 * sets the mode field alone.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		Playlist servicePlaylist = null;

		if(playlist != null)
		{
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}

		if(audioService != null) servicePlaylist = audioService.getPlaylist();
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service list is reshuffled only when hasSameOrder says it differs from the
				// local list, or when there is no local list.
				boolean needToUpdateShuffle = (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true);
				if(needToUpdateShuffle) servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Same lookup as getPlaylistMode for REPEAT_MODE, with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if(audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else mode = Playlist.RepeatMode.OFF;
		}
		return(mode);
	}

	/**
	 * Service first, then the local list, then the indicator, preferences and optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if(playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Gives "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return("Audio".toLowerCase() + "_event");
	}

	/**
	 * The same click listener is passed to two builder calls and tells the buttons apart by the
	 * which value, as the callers' switches on BUTTON_POSITIVE and BUTTON_NEGATIVE show.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this);
		builder.b(message)
				.a(listener)
				.b(listener)
                .a(cancelListener)
				.b()
				.show();
	}

	/**
	 * True unless the phone type is PHONE_TYPE_NONE; a null TelephonyManager also counts as
	 * telephony.
	 */
	private boolean hasTelephony()
	{
		boolean telephony = true;

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			telephony = false;
		}
		return(telephony);
	}

	/**
	 * Cancels a running metadata fetch, drops the pending item, stops the blinking and forgets the
	 * service.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		if(blinkTimer != null) blinkTimer.stop();
		audioService = null;
	}

	/**
	 * Back from the write-settings screen: if settings are now writable and a request is pending,
	 * it continues with the storage step; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == REQUEST_WRITE_SETTINGS_RETURN)
		{
			if(canWriteSettings())
			{
				// Got permission
				if(pendingRequestType != -1 && pendingTrackIndex != -1)
				{
					// Continue asking for other permissions
					requestStoragePermission(pendingRequestType, pendingTrackIndex);
				}
			}
			else
			{
				// User didn't grant permission
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the controls and list, restores dialog and menu state, then starts the playlist. If
	 * the manager is idle, an expandable list is loaded through it and a fixed list is built at
	 * once from resources. If the manager is busy, its broadcasts will deliver the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set title
		setToolbarTitle(R.string.Audio238609_activity_title);

		// Find and inflate media controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub; a null result hides the stub.
		if(stub != null)
		{
			// Inflate and show playback controls
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if(view == null) stub.setVisibility(View.GONE);
		}

		// Get button views and set click listeners
		if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) playButton.setOnClickListener(this);

		// Get pause button views and set click listeners
		if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) pauseButton.setOnClickListener(this);

		// Get other button views and set click listeners
		ImageButton buttonPrev = (ImageButton)findViewById(R.id.prev);
		if(buttonPrev != null) buttonPrev.setOnClickListener(this);

		ImageButton buttonNext = (ImageButton)findViewById(R.id.next);
		if(buttonNext != null) buttonNext.setOnClickListener(this);

		ImageButton buttonShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(buttonShuffle != null) buttonShuffle.setOnClickListener(this);

		ImageButton buttonRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if(buttonRepeat != null) buttonRepeat.setOnClickListener(this);

		// Set up recyclerView
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Rows do not change the list's size, so RecyclerView can skip relayout on changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get theme colors
		if(accentColor == -1)
		{
			// Resolved once; a value carried over from earlier is kept.
			accentColor = ThemeColors.getDefault(this);
		}

		boolean hasPendingInfo = false;
		// Keys must match those written in onSaveInstanceState, including "LastBad7Html".
		if(savedInstanceState != null)
		{
			// Restore activity status
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item makes loadPlaylist use 0 rather than one day.
			if(pendingTrackItem != null) hasPendingInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				// Shows the restored title before the service reconnects.
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingTrackStart = false;

		// Load or expand the playlist
		if(!Audio238609_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Determine if the playlist can be expanded
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio238609_track_types, R.array.Audio238609_track_files);

			// Load or expand the playlist as required
			if(playlistExpandable)
			{
				// Load saved playlist
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; 0 is passed instead while the
				// info dialog is showing or a fetch was pending.
				loadPlaylist(!showingTrackInfo && !hasPendingInfo ? (24 * 60 * 60 * 1000) : 0L);
			}
			else
			{
				// File-based playlist; build synchronously
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Fixed-file playlist built synchronously with the saved modes; refreshList shows
				// it at once.
				expander.id = "Audio238609/playlist_719654_605300_238609";
				expander = expander.withResources(this, R.array.Audio238609_track_files, R.array.Audio238609_track_titles, R.array.Audio238609_track_descriptions, R.array.Audio238609_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// Determine expandability only on first creation
			if(savedInstanceState == null)
			{
				// Only on first creation, because a recreated activity already restored these
				// flags from the bundle.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio238609_track_types, R.array.Audio238609_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the refresh animation while the manager is still expanding.
			if(Audio238609_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}

		// Set stream for volume keys
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		// Load ads if needed
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Current rotation of the default display.
		final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			displayRotation = display.getRotation();
		}
		// Toolbar-theme colors are applied now; onToolbarSwatchReady can replace them once a
		// swatch arrives.
		applyThemeColors(-1);
	}

	/**
	 * Reconciles cache entries with the files and with the player on a background thread.
	 * doInBackground reads the playlist and both services from the activity and updates cache
	 * entries, and onPostExecute redraws the rows when it reports a change. onStop cancels it, and
	 * the loops check isCancelled on each row.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; each field read goes through it.
		 */
		Audio238609 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean needUpdate = false;
			if(activity.playlist != null && activity.audioCacheService != null)
			{
				// Both settings are read once per run.
				boolean keepCachedFiles = CacheSettings.isCacheEnabled();
				boolean autoStartDownloads = CacheSettings.isAutoDownloadEnabled();

				// See if service is playing - in which case we'll be less intrusive
				if(activity.audioService != null)
				{
					// With the service bound, entries are also matched against what it is playing.
					boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// AudioItem.empty() is used as the current item when the service plays another
					// list.
					AudioItem currentItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for(int p = 0; p < count && !isCancelled(); p++)
					{
						// Get track
						AudioItem item = activity.playlist.getItem(p);
						if(item != null)
						{
							String key = item.uri;
							boolean trackIsPlaying = item.isSameAs(currentItem);

							// Save or delete temporary cache files
							if(activity.audioCacheService.contains(key))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								// A downloaded entry is kept only when caching is enabled and its
								// file exists; otherwise its boolean flag is set false and the
								// rows need a redraw.
								if(cacheItem.downloaded)
								{
									// Temporary cache item, see if we need to hold on to it
									boolean existingCacheCheck = (keepCachedFiles && activity.cacheFileExists(key));

									if(!existingCacheCheck)
									{
										activity.audioCacheService.putBoolean(key, false);
										needUpdate = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued? Start download if auto-start is enabled
								if(autoStartDownloads && cacheState == CacheItem.CacheState.QUEUED)
								{
									// A queued, downloadable non-live item starts downloading when
									// auto download is on, with false as the last argument, as in
									// the stream case.
									if(item.isDownloadable() && !item.type.isLiveStream()) activity.audioCacheService.download(item.uri, false, false);
								}
								else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// Playing or streaming? Stop unless service is playing track
									boolean playing = (playlistIsPlaying && trackIsPlaying);
									// A PLAYING or STREAMING mark is reset to STOPPED unless the
									// track is the service's current track of this list.
									if(!playing)
									{
										activity.audioCacheService.putEntry(key, CacheItem.CacheState.STOPPED);
										needUpdate = true;
									}
								}
							}

							// Update playing/paused state of current track in service
							if(playlistIsPlaying && trackIsPlaying)
							{
								// The current track's entry then takes the service's state:
								// STREAMING or PLAYING while playing, PAUSED while paused.
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.audioCacheService.putEntry(key, CacheItem.CacheState.STREAMING);
										needUpdate = true;
									}
									else
									{
										activity.audioCacheService.putEntry(key, CacheItem.CacheState.PLAYING);
										needUpdate = true;
									}
								}
								else if(activity.audioService.isPaused())
								{
									activity.audioCacheService.putEntry(key, CacheItem.CacheState.PAUSED);
									needUpdate = true;
								}
							}
						}
					}
				}
				else
				{
					// No service - only clean up temporary cache files
					int count = activity.playlist.size();
					// Without the service, only the downloaded-file check runs.
					for(int p = 0; p < count && !isCancelled(); p++)
					{
						AudioItem item = activity.playlist.getItem(p);
						if(item != null)
						{
							String key = item.uri;

							// Save or delete temporary cache files
							if(activity.audioCacheService.contains(key) && activity.audioCacheService.getItem(key).downloaded && !(keepCachedFiles && activity.cacheFileExists(key)))
							{
								activity.audioCacheService.putBoolean(key, false);
								needUpdate = true;
							}
						}
					}
				}
			}
			else
			{
				if(activity.playlist != null)
				{
					AudioCacheService service = activity.audioCacheService;
				}
			}
			// Boxed so onPostExecute can unbox it; true when any entry changed.
			Boolean result = new Boolean(needUpdate);
			return(result);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread, and redraws only when the task was not cancelled and some entry
		 * changed.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			boolean needUpdate = (Boolean)result;
			if(!isCancelled() && needUpdate)
			{
				if(activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The list position and playback state are saved whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Finishes a storage request by request code: 1 sets a ringtone, 2 a notification sound and 3
	 * an alarm sound for pendingTrackIndex. Other codes go to super. The pending request is
	 * cleared afterwards for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_STORAGE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
				{
					// Permission granted
					setAsSound(pendingTrackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_WRITE_SETTINGS:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
				{
					// Permission granted
					setAsSound(pendingTrackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_ALARM_SOUND:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
				{
					// Permission granted
					setAsSound(pendingTrackIndex, android.media.RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
        // Cleared after denials too, so a later request starts clean.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
	}

	/**
	 * On return to an expandable list, ads refresh and the manager's status decides: EXPANDED
	 * expands again, SAVED reloads with a one-day limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio238609_PlaylistManager.getStatus(this);
			if(playlistStatus == PlaylistStatus.EXPANDED)
			{
				// Expand playlist
				expandPlaylist();
			}
			else if(playlistStatus == PlaylistStatus.SAVED)
			{
				// Load saved playlist
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that a configuration change is retaining this instance; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return(super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * Every key written here is read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only a non-null pending item is stored, and onCreate treats its presence as a pending
		// fetch.
		if(pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is showing and its scroll view is found.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if(scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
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
	 * Binds to AudioService unless bound or a bind is pending, and registers each receiver only
	 * when its field is null, so repeated onStart calls do not register twice. In PODCAST mode it
	 * also binds the cache service and registers the cache receiver. The seek bar update at the
	 * end uses whatever service state is known so far.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Get current player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to service
		if(!serviceBound && !serviceBindRequested)
		{
			// Set before bindService so a second onStart before the connection arrives does not
			// bind again.
			serviceBindRequested = true;
			Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
			// The START action with player type 0, the same type that the play button sends.
			intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for broadcasts from AudioService
		if(audioServiceReceiver == null)
		{
			// Playback events: STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
			// TRACK_CHANGED and ERROR.
			IntentFilter intentFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) registerReceiver(audioServiceReceiver, intentFilter);
		}

		// Register for broadcasts from SetRingtoneService
		if(setRingtoneReceiver == null)
		{
			// Results of SetRingtoneService.
			IntentFilter intentFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, intentFilter);
		}

		// Register for broadcasts from Audio238609_PlaylistManager
		if(playlistManagerReceiver == null)
		{
			// Manager answers handled by PlaylistManagerReceiver.
			IntentFilter intentFilter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio238609.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238609.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238609.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, intentFilter);
		}
		// The podcast player keeps remote tracks in the download cache.
		if(playerType == PlayerType.PODCAST)
		{
			// cacheServiceBound becomes true only in onServiceConnected.
			if(!cacheServiceBound) bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
			if(cacheReceiver == null)
			{
				IntentFilter intentFilter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
				intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
				intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
				intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
				intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
				intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
				cacheReceiver = new AudioCacheServiceReceiver();
				registerReceiver(cacheReceiver, intentFilter);
			}
		}
		// Reflects whatever is known; with the service not yet connected, it disables the seek
		// bar.
		updateSeekBar();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding. It then cancels
	 * the cache sync, unbinds both services, unregisters every receiver and drops cached views so
	 * onStart can start fresh.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save playlist if it can be expanded and the manager isn't already saving it
		if(playlistExpandable && !Audio238609_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Cancel cache sync
		if(cacheSyncTask != null)
		{
			// Cancelled here because the task would otherwise keep using the services being
			// unbound below.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from service
		if(serviceBound)
		{
			// Both flags are cleared, so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Unregister broadcast receivers
		if(audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if(cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if(cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Kill title view
		titleView = null;
		// Nulling these views forces fresh lookups after restart.
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Picks the active color from the swatch title color, or from the toolbar theme's text color
	 * when given -1. The inactive color is the theme's secondary text color derived from it, or
	 * the active color when no theme is found. Play, pause, prev, next and the texts get the
	 * active color, while shuffle and repeat start with the inactive one.
	 */
	private void applyThemeColors(int swatchTitleColor)
	{
		// With -1 and no toolbar theme, activeColor keeps its previous value.
		if(swatchTitleColor == -1)
		{
			// Use defaults from the toolbar theme
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(theme != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else
		{
			// Use colors from swatch
			activeColor = swatchTitleColor;
		}
		inactiveColor = activeColor;
		// The theme is resolved again here, so the inactive color follows it even when the swatch
		// supplied the active one.
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(theme != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
		}

		// Color icons
		ImageView iconPlay = (ImageView)findViewById(R.id.play);
		if(iconPlay != null) iconPlay.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView iconPause = (ImageView)findViewById(R.id.pause);
		if(iconPause != null) iconPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView titlePlay = (TextView)findViewById(R.id.track_title);
		if(titlePlay != null) titlePlay.setTextColor(activeColor);
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if(currentTime != null) currentTime.setTextColor(activeColor);
		ImageView iconPrev = (ImageView)findViewById(R.id.prev);
		if(iconPrev != null) iconPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView iconNext = (ImageView)findViewById(R.id.next);
		if(iconNext != null) iconNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView iconShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if(iconShuffle != null) iconShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView iconRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if(iconRepeat != null) iconRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if(totalTime != null) totalTime.setTextColor(activeColor);
	}

	/**
	 * Asks the manager to rebuild the list from the resource arrays and save it afterwards, then
	 * starts the refresh animation; the result comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238609.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio238609_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio238609/playlist_719654_605300_238609";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The slot receives a list built with the id, modes and owner but no resources; the
		// resource ids travel as intent extras instead.
		Audio238609_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238609_track_files);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238609_track_titles);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio238609_track_descriptions);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio238609_track_types);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238609_playlist.json");
		// Saving after expanding is why the EXPANDED handler skips savePlaylist.
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved list, passing the age limit in milliseconds; the answer
	 * is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxExpandAgeMilliseconds)
	{
		Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238609.PlaylistManager.action.LOAD", null, this, Audio238609_PlaylistManager.class);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238609_playlist.json");
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxExpandAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use, giving it the current cache service, or hands it the new
	 * list. It then scrolls to the saved row and, if a first-track start is pending, starts it.
	 */
	private void refreshList()
	{
		if(recyclerView != null)
		{
			// A new adapter takes this activity as its click and context menu listener.
			if(recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio238609));
				// A cache that loaded before the list was made shows in its rows too.
				((PlaylistAdapter) recyclerView.getAdapter()).setCache(audioCacheService);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if(adapter != null) adapter.setPlaylist(playlist);
			}

			// Restore list adapter position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null)
			{
				// The row saved by savePlaybackState, 0 when none was saved.
				int index = prefs.getInt(PARAM_LIST_INDEX, 0);
				if(layoutManager != null) layoutManager.scrollToPosition(index);
			}

			// Start playing first track when playlist loads, if option was selected
			if(pendingTrackStart && playlist != null && audioService != null)
			{
				boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());

				// Starts only when the service is stopped, or paused on another list, so a paused
				// session on this list is not restarted.
				if(audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
				{
					playTrackAt(0);
				}
				// Cleared once the service is known, whether or not playback started.
				pendingTrackStart = false;
			}
		}
	}

	/**
	 * Moves the local list to the position, then, if both the adapter has an item there and the
	 * service is known, hands the list to the service and sends the play action with TRACK_INDEX.
	 * Without a service or an item only the local index moves. If the binding was lost, it binds
	 * again with the same play intent.
	 */
	private void playTrackAt(int position)
	{
		// Position playlist on selected item
		if(playlist != null)
		{
			// The local index moves even when nothing starts playing.
			playlist.setCurrentIndex(position);
		}

		// Get item to play
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if(adapter != null)
		{
			item = adapter.getItem(position);
		}

		// Start service to play the item
		if(item != null && audioService != null)
		{
			// Copy playlist to service
			audioService.setPlaylist(playlist);
			// As in the other hand-overs, startIndex is reset to 0 and auto play turned off.
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// Start service to play items
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", position);
			startService(intent);

			// Reset title
			titleView = null;

			// Nulling titleView makes the next updateSeekBar reload the title from the service.
			if(!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Finds the seek bar anew on each call. It enables the bar only while the service plays this
	 * playlist, sets its maximum, progress and the time labels from the service, and starts the
	 * one-second updater while playing. Otherwise the bar is disabled.
	 */
	private void updateSeekBar()
	{
		// Seek bar
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// A missing view ends the update silently.
		if(seekBar != null)
		{
			if(audioService != null && isPlayingThisPlaylist())
			{
				// Enable seekbar
				seekBar.setEnabled(true);

				// Set seekbar state
				if(audioService.hasTrack())
				{
					// Set max seek position
                    seekBar.setMax(audioService.getDuration());

					// Show current track title
					if(titleView == null)
					{
						// The title is reloaded only after titleView was nulled, which onStop and
						// playTrackAt do.
						setTitleText(audioService.getNowPlayingText());
					}

					// Start updater
					int currentPosition = audioService.getPosition();
					// -1 means no position yet, shown as 0:00; a duration of -1 is shown the same
					// way.
					if(currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if(duration != -1)
					{
                        setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
					    setTotalTimeText("0:00");
                    }

					if(audioService.isPlaying())
					{
						// Each call posts another run of the updater.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					// Reset progress time
					seekBar.setProgress(0);
				}

				// Set seek listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					// Only touch changes seek, and only while the service plays this list; the
					// label follows the thumb either way.
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
					{
						if(fromTouch && audioService != null)
						{
							if(isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
							setCurrentTimeText(TimeFormatter.format(progress));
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

				// Play or pause button follows the service's playing state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Builds the two managed dialogs. The info dialog wraps trackInfoView, and both its button and
	 * cancel clear showingTrackInfo. The progress dialog's cancel stops a running fetch and
	 * removes itself.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch(id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Inflated with no parent; onPrepareDialog looks up its children each time the
				// dialog is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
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
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// With no task running, cancel leaves the pending item as it is.
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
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
	 * For the info dialog, copies the stored texts into the view, hiding each section with an
	 * empty text. For the progress dialog, starts the fetch for pendingTrackItem: a live stream
	 * uses MetadataFetchTask, an asset AssetTrackInfoTask, and any other item FileInfoTask. Each
	 * result comes back through showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if(id == DIALOG_TRACK_INFO)
		{
			// Skipped unless showingTrackInfo is set, which showTrackInfo does before showDialog.
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText != null)
				{
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				// Set or remove artist value
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, rule and text are shown together when its text is
				// non-empty and set GONE otherwise; the album, year, server and description
				// sections below follow the same rule.
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if(artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null) artistHeading.setVisibility(View.GONE);
					if(artistLine != null) artistLine.setVisibility(View.GONE);
					if(artistText != null) artistText.setVisibility(View.GONE);
				}

				// Set or remove album value
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if(albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeading != null) albumHeading.setVisibility(View.GONE);
					if(albumLine != null) albumLine.setVisibility(View.GONE);
					if(albumText != null) albumText.setVisibility(View.GONE);
				}

				// Set or remove year value
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if(yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeading != null) yearHeading.setVisibility(View.GONE);
					if(yearLine != null) yearLine.setVisibility(View.GONE);
					if(yearText != null) yearText.setVisibility(View.GONE);
				}

				// Set or remove shoutcast info
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if(shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if(shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				// Set or remove description value
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if(descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore scroll position
						final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the dialog's layout, when the
						// content has its height.
						if(scrollview != null)
						{
							scrollview.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if(descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if(id == DIALOG_GETTING_TRACK_INFO)
		{
			// With no pending item the progress dialog is removed straight away.
			final AudioItem item = pendingTrackItem;
			if(item != null)
			{
				if(item.type.isLiveStream())
				{
					// A uri equal to lastBadHtml gets an empty result without a network fetch.
					if(isDifferentFromLastHtml(item.uri))
					{
						// URL is different from last URL that returned bad data
						pendingTrackItem = item;
						MetadataFetchTask.ResultListener listener = new Audio238609$16(this, item);
						MetadataFetchTask streamInfoTask = new MetadataFetchTask(listener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] {item.uri});
					}
					else
					{
                        // This URL already returned bad data
						showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else
				{
					pendingTrackItem = item;
					TrackInfoListener listener = new Audio238609$17(this, item);
					if(item.isAsset())
					{
						// Asset
						AssetTrackInfoTask metadataTask = new AssetTrackInfoTask(listener);
						trackInfoTask = metadataTask;
						try
						{
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path joins the playlist folder and the uri: folder "audio"
							// and uri "a.mp3" give "audio/a.mp3", while a null or empty folder
							// leaves "a.mp3".
							String assetPath = (folder != null && !"".equals(folder) ? folder + "/" + path : path);
							metadataTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						}
						catch(IOException e)
						{
							e.printStackTrace();
							// An asset that cannot be opened still ends in the info dialog, with a
							// null result that shows only the title.
							trackInfoTask = null;
							pendingTrackItem = null;
							if(handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										showTrackInfo(item, null);
									}
								});
							}
						}
					}
					else
					{
						// File
						FileInfoTask fileInfoTask = new FileInfoTask(listener);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(new String[] {item.uri});
					}
				}
			}
			else
			{
				if(handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Inflates the options menu, forces the share action into the bar or removes it, and keeps or
	 * removes the refresh item. A refresh animation requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareActionVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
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

		// refreshMenuItem exists only while needRefreshAction holds, so startRefreshAnimation
		// needs this call before it can act.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return(super.onCreateOptionsMenu(inflater, menu, false));
	}

	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null)
		{
			SubMenu shuffleSubmenu = item.getSubMenu();
			if(shuffleSubmenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// SEQUENTIAL checks "off"; any other shuffle mode checks "on".
				int shuffleModeItem = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem modeItem = shuffleSubmenu.findItem(shuffleModeItem);
				if(modeItem != null) modeItem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if(item != null)
		{
			SubMenu repeatSubmenu = item.getSubMenu();
			if(repeatSubmenu != null)
			{
				int repeatModeItem = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode)
				{
					case OFF:
						repeatModeItem = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						repeatModeItem = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatModeItem = R.id.repeat_mode_all;
						break;

					default:
						repeatModeItem = R.id.repeat_mode_off;
						break;
				}
				MenuItem modeItem = repeatSubmenu.findItem(repeatModeItem);
				if(modeItem != null) modeItem.setChecked(true);
			}
		}
		return(super.onPrepareOptionsMenu(menu));
	}

	/**
	 * Handles refresh, share, stop, the mode submenus and go-to-current. Cases that leave handled
	 * false are also passed to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		switch(item.getItemId())
		{
			// Saves the list position first so refreshList can scroll back after the expanded list
			// arrives.
			case R.id.refresh:
				// Refresh list
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share:
			{
				// Text for the share action, built by the first source that applies: the service's
				// now-playing text, ignored when it equals no_track, plus the uri of a remote
				// current item; else the playlist's current item; and when still empty,
				// listening_to with the accent color's name.
				String nowPlaying = "";
				if(audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if(audioItem != null && audioItem.isRemote())
                    {
                        if(nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Only reached without a service track; a current index of -1 skips it.
					AudioItem audioItem = playlist.getCurrentItem();
					nowPlaying = getNowPlayingText(audioItem);
				}
				if(nowPlaying.length() == 0) nowPlaying = getString(R.string.listening_to, ThemeColors.getName(this, accentColor));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.stop:
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			// The shuffle cases leave handled false, so super.onOptionsItemSelected also runs for
			// them.
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				break;

			// Repeat changes count as handled only with a playlist; without one nothing changes
			// here.
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					handled = true;
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				break;

			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					handled = true;
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				break;

			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					handled = true;
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				break;

			// Only shows the no_current_track toast.
			case R.id.goto_current_track:
			{
				handled = true;
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				break;
			}
		}
		if(!handled) handled = super.onOptionsItemSelected(item);
		return(handled);
	}

	/**
	 * Handles the control buttons. Play and pause talk to the service. Prev and next go to the
	 * service only while it plays this playlist, and otherwise move the local list's current index
	 * and redraw.
	 */
	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			int id = view.getId();
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					// Play current item
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays from the list's current index, or 0 with no playlist.
					int index = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", index);
					intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.prev)
			{
				// Rewind and skip go to the service only when it plays this list; otherwise the
				// local cursor moves.
				if(isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next)
			{
				if(isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				// Toggle shuffle/sequential mode
				Playlist.ShuffleMode shufflePlaylistMode = getPlaylistMode();
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE with a toast.
				if(shufflePlaylistMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
				// with its own toast.
				Playlist.RepeatMode shuffleRepeatMode = getRepeatMode();
				switch(shuffleRepeatMode)
				{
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

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Empties the texts that the track info dialog shows.
	static void clearTrackInfoFields(Audio238609 activity)
	{
		// Empty strings rather than null, so onPrepareDialog hides every section.
		activity.trackInfoTitle = "";
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = "";
	}

	// A new track info starts at the top of the dialog.
	static void prepareTrackInfoView(Audio238609 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	// Scrolls the track info view, once the dialog has made it, to the kept position.
	static void updateTrackInfoView(Audio238609 activity)
	{
		// trackInfoView must contain the scrollview id; the chained call assumes findViewById
		// finds it.
		if(activity.trackInfoView != null)
		{
			activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
		}
	}
}
