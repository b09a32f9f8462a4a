/*
 * Shows one audio playlist as a list with playback controls, and drives playback through a bound
 * AudioService. The playlist comes from the Audio239055_PlaylistManager service: LOAD or EXPAND
 * intents go out, the Playlist object travels through that class's static
 * setCurrentPlaylist/getCurrentPlaylist pair, and PlaylistManagerReceiver adopts the result and
 * hands it to the player. onStart binds the services and registers the broadcast receivers, and
 * onStop releases them. Ringtone, notification and alarm actions pass through a write-settings and
 * storage-permission chain that parks its target in pendingRequestCode and pendingIndex. Shuffle
 * and repeat modes persist in shared preferences and are applied again to each playlist the
 * activity adopts.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list rows. refreshList passes `this` in all three roles when it
 * builds the PlaylistAdapter.
 */
public class Audio239055 extends AndromoActivity
		implements
				View.OnClickListener,
				PlaylistAdapter.ItemClickListener,
				PlaylistAdapter.ContextMenuListener
{
    /**
     * Codes 1 to 3 do two jobs. They are the runtime-permission request codes, and they are the
     * values parked in pendingRequestCode while the write-settings screen is open.
     * onRequestPermissionsResult and requestSetSound both switch on them to pick the sound type.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    private static final int ALARM_SOUND_PERMISSION_REQUEST = 3;
    /**
     * Request code for startActivityForResult on the system write-settings screen.
     * onActivityResult matches it and then resumes the parked sound request.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Context menu group ids. Each menu item's id carries the playlist position, so
     * onContextItemSelected takes the action from the group and the row from the item id. This
     * class's onCreateContextMenu adds groups 6, 1, 2, 3 and 4. onContextItemSelected also handles
     * the cache and playback groups from 11 upward.
     */
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_SOUND_MENU_GROUP = 2;
    private static final int ALARM_SOUND_MENU_GROUP = 3;
	private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;
    private static final int DOWNLOAD_MENU_GROUP = 11;
    private static final int PRELOAD_MENU_GROUP = 12;
    private static final int REMOVE_FILE_MENU_GROUP = 13;
    private static final int PLAY_MENU_GROUP = 14;
    private static final int FORCE_PLAY_MENU_GROUP = 15;
    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int START_FROM_BEGINNING_MENU_GROUP = 18;
    private static final int DELETE_FILE_MENU_GROUP = 19;
	/**
	 * Ids handed to showDialog and resolved in onCreateDialog and onPrepareDialog. The progress
	 * dialog is shown first; its preparation starts the fetch, and the result leads to
	 * TRACK_INFO_DIALOG.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
	/**
	 * Keys in this activity's own preferences, written by saveListPosition. refreshList reads
	 * KEY_LIST_INDEX back to restore the scroll position.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";

	private static boolean enabled = true;
	/**
	 * Used by isParentReachable to decide whether the parent screen can be navigated to.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	/**
	 * Background colour received in onToolbarSwatchReady and painted behind the music controls.
	 */
	private int toolbarColor;
	/**
	 * The last text passed to setTrackTitle. It is kept even when the title view is missing, saved
	 * in the instance state, and compared with the no_track string by the service receiver.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy. onServiceDisconnected clears only
	 * `connected`, so code uses isPlayingCurrentPlaylist or a null check before acting on it.
	 */
	private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between the cache connection's onServiceConnected and either its disconnect callback or
	 * onStop's unbind. onStart checks it so it does not bind a second time.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * The background pass started on each cache LOADED broadcast. onStop cancels it, and its loop
	 * checks isCancelled between rows.
	 */
	private PlaylistSyncTask syncTask;
	private View trackInfoView;
	/**
	 * Texts and scroll offset for the track info dialog. showTrackInfo fills them, onPrepareDialog
	 * displays them, and onSaveInstanceState and onCreate carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched. It is non-null from the context menu choice until the
	 * fetch finishes or is cancelled, and it is saved as a parcelable so a recreated activity
	 * still knows about it.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running info fetch. Cancelling the progress dialog or destroying the activity cancels
	 * it.
	 */
	Loadable trackInfoTask;
	/**
	 * A stream uri compared by differsFromLastBad. When a live stream's uri equals it,
	 * onPrepareDialog skips the metadata fetch and shows empty info at once.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources call for the playlist manager's load and expand path instead
	 * of a playlist built directly in onCreate. onStop and onRestart only talk to the manager when
	 * it is set.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshList or onServiceConnected starts track 0 and then clears it.
	 */
	private boolean pendingTrackRefresh;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item. It is kept only when needRefreshAction is set, and it is null before
	 * the menu exists.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that showRefreshAction ran before the menu existed, so onCreateOptionsMenu repeats
	 * the call once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
	 * and survives recreation through the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is up. Its button and cancel listeners clear it, and
	 * onSaveInstanceState reads the scroll offset only while it is set.
	 */
	boolean showingTrackInfo;
    /**
     * The activity's playlist. It can be replaced by the service's own instance when both match
     * (onServiceConnected) or by the manager's freshly loaded one. After that, changes to the
     * current index are seen by the service too.
     */
    private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private Cache cache;
    private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
    private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet chosen. onCreate replaces it with ThemeColors.getDefault, and the share
	 * fallback text uses its name.
	 */
	int themeColor = -1;
    /**
     * -1 in both fields means no sound request is waiting. Every path that finishes or abandons a
     * request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart. Only PODCAST binds the cache service and
     * registers the cache receiver.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the text of the one already on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;
	/**
	 * Starting values only. applyThemeColors, called from onCreate and onToolbarSwatchReady,
	 * replaces them with colours from the toolbar theme or the swatch.
	 */
	private int accentColor = -536870913;
	private int inactiveColor = -536870913;
    /**
     * `binding` is set before each bindService so a second onStart does not bind again while a
     * connection is still pending. Both flags are cleared in onStop only when the connection had
     * completed.
     */
    private boolean connected = false;
    private boolean binding = false;
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareAction = true;
	/**
	 * The visibility the blink timer applies on its next tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the no-argument constructor while the activity is built, so it posts to the
	 * main thread's looper. Dialog changes requested from fetch callbacks go through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Provides a connection between the service and the player UI.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
	{
		/**
		 * {@inheritDoc}
		 */
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
			// The binder is expected to be a ServiceBinder that holds a reference to the service.
			// The field must be set before setupPlaybackUi runs, because that method reads the
			// playback state from it.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			connected = true;

			setupPlaybackUi();

			// A track that was already paused when the activity connected gets the blinking time
			// label at once, since no Paused broadcast will arrive for it.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null) blinkTimer.start();
			}

			if ((playlist != null) && (audioService != null))
			{
				final Playlist tempPlaylist = audioService.getPlaylist();

				// Case 1: the service has no playlist or an empty one. It receives ours with start
				// index 0 and autoplay off, so nothing plays until the user asks.
				if ((tempPlaylist == null) || (tempPlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(tempPlaylist))
				{
					playlist = tempPlaylist;

					audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

					final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.setPlaylist(tempPlaylist);
					}
				}

				if (pendingTrackRefresh)
				{
					playTrack(0);
					pendingTrackRefresh = false;
				}
			}

			// Indicators come from the stored preferences rather than from the service, so the
			// buttons show the modes the user last chose.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
        }

		/**
		 * {@inheritDoc}
        */
        @Override
        public final void onServiceDisconnected(final ComponentName className)
        {
            // Only the flag is cleared. audioService keeps its old reference until onDestroy.
            connected = false;
        }
    };

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			// Asks the cache service to load its saved entries from this file. The LOADED
			// broadcast that follows is what starts PlaylistSyncTask.
			audioCacheService.queueLoad("Audio239055_cache.dat");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
			cacheBound = false;
			// The cache reference is dropped together with the flag, so a later onStart binds
			// again.
			cache = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible, and blinkVisible holds
	 * the state for the next tick. The Paused state starts it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable()
			{
				@Override
				public final void run()
				{
					if (currentTimeView != null)
					{
						if (blinkVisible)
							currentTimeView.setVisibility(View.VISIBLE);
						else currentTimeView.setVisibility(View.INVISIBLE);

						blinkVisible = !blinkVisible;
					}
				}
			});

	/**
	 * Polls the service once a second and mirrors its position on the seek bar and the
	 * current-time label. setupPlaybackUi posts it first; each run posts itself again only while
	 * the service reports playing, so pausing or stopping ends the loop. The next Playing
	 * broadcast restarts it through setupPlaybackUi.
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
					final int position = audioService.getPosition();

					// A position of -1 means the service has none to report, so the label falls
					// back to 0:00.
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
						// re-run after 1 second
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item as the title, then album, artist and year in brackets,
	 * then a remote item's uri, all wrapped by the listening_to string. Example: title "Song",
	 * album "Live", artist "Band", no year, local item gives "Song (Live, Band)". A null or empty
	 * title uses the uri alone, and a null item gives the wrapper around an empty string.
	 */
	private String formatNowPlaying(final AudioItem item)
	{
		String s;

		s = "";

		if (item != null)
		{
			s = item.title;

			String album, artist, year;
			boolean hasAlbum, hasArtist, hasYear;

			if ((s != null) && (s.length() > 0))
			{
				album = item.album;
				artist = item.artist;
				year = item.year;
				hasAlbum = (album != null && album.length() > 0);
				hasArtist = (artist != null && artist.length() > 0);
				hasYear = (year != null && year.length() > 0);

				// The bracket is only added when at least one of the three parts is present. The
				// first present part opens it without a leading comma.
				if (hasAlbum || hasArtist || hasYear)
				{
					s += " (";

					if (hasAlbum)
					{
						s += album;

						if (hasArtist)
						{
							s += ", " + artist;
						}

						if (hasYear)
						{
							s += ", " + year;
						}
					}
					else
					{
						if (hasArtist)
						{
							s += artist;

							if (hasYear)
							{
								s += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								s += year;
							}
						}
					}

					s += ")";
				}

				// For a remote item the uri follows the text after one space, so the share text
				// carries where the stream lives.
				if (item.isRemote())
				{
					if (s.length() > 0) s += " ";

					s += item.uri;
				}
			}
			else
			{
				s = item.uri;

				if ((s == null) || (s.length() == 0)) s = "";
			}
		}

		return (getString(R.string.listening_to, s));
	}

	/**
	 * Final step of the sound chain, reached once settings may be written. The target is parked
	 * first because the permission result and the rationale dialog's listeners read it from the
	 * fields, not from these arguments. With storage permission granted the sound is set at once;
	 * otherwise the permission is requested, behind a rationale dialog when the platform asks for
	 * one.
	 */
	private void requestSetSound(final int requestCode, final int index)
	{
		pendingRequestCode = requestCode;
		pendingIndex = index;

		int hasPermission = android.support.v4.content.a_2.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (hasPermission != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale path asks again only after the positive button. Negative, any other
			// button and cancel all drop the parked request, so a stale index is never applied
			// later.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int item)
							{
								switch (item)
								{
									case Dialog.BUTTON_POSITIVE:
									{
										ActivityCompat.requestPermissions(Audio239055.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									}

									case Dialog.BUTTON_NEGATIVE:
									{
										pendingRequestCode = -1;
										pendingIndex = -1;
										break;
									}

									default:
									{
										pendingRequestCode = -1;
										pendingIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener(){
							@Override
							public final void onCancel(final DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingIndex = -1;
							}
						});
			}
			else ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
		else
		{
			// Already granted: the request code picks the sound type directly. The parked values
			// are cleared afterwards, because no permission callback will come.
			switch (requestCode)
			{
				case RINGTONE_PERMISSION_REQUEST:
				{
					setSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case NOTIFICATION_SOUND_PERMISSION_REQUEST:
				{
					setSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case ALARM_SOUND_PERMISSION_REQUEST:
				{
					setSound(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the age limit along. The
	 * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
	 * makes the receiver expand the playlist from resources instead.
	 */
	private void loadPlaylist(final long maxAgeMillis)
	{
		Intent intent;

		intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239055.PlaylistManager.action.LOAD", null, this, Audio239055_PlaylistManager.class);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239055_playlist.json");
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Result callback for a track info fetch. The task fields are cleared right away so a cancel
	 * no longer targets the finished task. The dialog work is posted to the main-thread handler,
	 * and it swaps the progress dialog for the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		this.trackInfoTask = null;
		this.gettingTrackInfo = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);

					// Info counts as present only when it is non-null and not the very instance
					// TrackInfo2.empty() returns. The reference comparison means another object
					// with empty contents is still shown.
					if ((info != null) && (info != TrackInfo2.empty()))
					{
						final String separator = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0)
						{
							// A non-empty song title from the stream is appended under the item
							// title with one blank line between them, since the separator is added
							// twice.
							Audio239055.this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
						}
						else
						{
							Audio239055.this.trackInfoTitle = item.title;
						}

						// The status line reads online for any non-zero status, and the listener,
						// peak, maximum and bitrate lines follow it, joined by the platform line
						// separator.
						Audio239055.this.trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
								getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						Audio239055.this.trackInfoTitle = item.title;
						Audio239055.this.trackInfoShoutcast = "";
					}

					// This path sets no artist, album or year, so onPrepareDialog hides those
					// sections. The description comes from the playlist item, and the scroll
					// offset goes back to the top.
					Audio239055.this.trackInfoArtist = "";
					Audio239055.this.trackInfoAlbum = "";
					Audio239055.this.trackInfoYear = "";
					Audio239055.this.trackInfoDescription = item.description;
					Audio239055.this.trackInfoScrollY = 0;
					Audio239055.this.showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					differsFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE only recolours the button with the accent colour and keeps whatever drawable it has.
	 * SEQUENTIAL and anything else reset the shuffle drawable and use the inactive colour.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
	{
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (imageView != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

					break;
				}

				case SHUFFLE:
				{
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to both the local playlist and the service's playlist. The service's list
	 * is reshuffled only when its order differs from the local one. When both fields hold the same
	 * instance, the shuffle already done through the local reference is not repeated. The mode is
	 * stored by name under PLAYLIST_MODE, which loadShuffleMode reads back.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}

		final Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				final boolean isDifferent = (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true);

				if (isDifferent) servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		final SharedPreferences preferences = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);

		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a following loadShuffleMode, for example from
				// onPrepareOptionsMenu, already sees the new value.
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) showToast(message);
	}

	/**
	 * ONE_TRACK and ALL_TRACKS use the accent colour with the repeat-one and repeat drawables. OFF
	 * and any other value use the plain repeat drawable in the inactive colour.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			switch (mode)
			{
				case ONE_TRACK:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

					break;
				}

				case ALL_TRACKS:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

					break;
				}

				case OFF:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The service gets the mode before the local playlist, and the mode is then persisted under
	 * REPEAT_MODE for loadRepeatMode. A null or empty message shows no toast, which is how the
	 * options menu items stay silent.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
	{
		if (audioService != null) audioService.setRepeatMode(mode);

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		final SharedPreferences preferences = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);

		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) showToast(message);
	}

	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.c.a(this).b(message).a(listener).b(listener).a(onCancelListener).b().show();
	}

	/**
	 * Shows exactly one of the two buttons. Pause is visible only when the caller reports playing
	 * and the service holds this activity's playlist, so playback of some other playlist shows
	 * Play here. The buttons are looked up once and then cached.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying)
	{
		boolean playing = false;

		if (isPlaying)
		{
			if (isPlayingCurrentPlaylist()) playing = true;
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only with the cache service bound, a non-empty uri, and a file on disk at the path the
	 * cache service's getString gives for that uri.
	 */
	private boolean fileExists(final String uri)
	{
		return ((audioCacheService != null) && (uri != null) && (uri.length() > 0) && new File(audioCacheService.getString(uri)).exists());
	}

	/**
	 * A null uri counts as not different. Without a uri no fetch is started.
	 */
	private boolean differsFromLastBad(final String trackUri)
	{
		return ((trackUri != null) && (!trackUri.equals(lastBadHtml)));
	}

	/**
	 * Stage one of the sound chain on platforms that gate system settings. The positive button
	 * opens the system write-settings screen for this package, and onActivityResult then resumes
	 * with the parked code and index. Any other answer or a cancel drops the request.
	 */
	private void requestWriteSettings(final int requestCode, final int index)
	{
		pendingRequestCode = requestCode;
		pendingIndex = index;

		final String requestString;

		requestString = getString(R.string.write_settings_permission_request);

		showConfirmDialog(requestString, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int item)
					{
						switch (item)
						{
							case Dialog.BUTTON_POSITIVE:
							{
								Intent intent;

								intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
								startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);

								break;
							}

							case Dialog.BUTTON_NEGATIVE:
							{
								pendingRequestCode = -1;
								pendingIndex = -1;
								break;
							}

							default:
							{
								pendingRequestCode = -1;
								pendingIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener(){
					@Override
					public final void onCancel(final DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingIndex = -1;
					}
				});
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its place in the track. When the
	 * service's playlist does not match the local one and is not equivalent to the loaded one, the
	 * method returns and the service keeps what it is playing. Otherwise the loaded list takes
	 * over the service's current index and playback state before it is installed with start index
	 * 0. A service with no playlist simply receives the loaded one.
	 */
	private void syncServicePlaylist(final Playlist loadedPlaylist)
	{
		if ((audioService != null) && (loadedPlaylist != null))
		{
			final Playlist tempPlaylist = audioService.getPlaylist();

			if (tempPlaylist != null)
			{
				Playlist.prepare();

				if (!tempPlaylist.matches(playlist))
				{
					if (!tempPlaylist.isSameAs(loadedPlaylist)) return;

					int index = tempPlaylist.getCurrentIndex();

					// The service's own index is trusted only when its item is still the service's
					// current item. Otherwise the current item is looked up in the loaded list,
					// first as the same item and then by uri, and -1 means it is not there.
					if ((index == -1) || (!AudioItem.areSame(tempPlaylist.getItem(index), audioService.getCurrentItem())))
					{
						final AudioItem checkItem = audioService.getCurrentItem();

						if (checkItem != null)
						{
							index = loadedPlaylist.indexOf(checkItem);

							if (index == -1) index = loadedPlaylist.indexOfUri(checkItem.uri);
						}
						else index = -1;
					}

					// An index that is not valid for the loaded list leaves its current index as
					// it was.
					if (loadedPlaylist.isValidIndex(index)) loadedPlaylist.setCurrentIndex(index);
				}

				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void showToast(final String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets the accent colour and the inactive colour and tints the controls with them. -1 means no
	 * colour was supplied, so the accent comes from the toolbar theme's text colour; if the theme
	 * attribute is missing (id 0), the previous accent stays. The inactive colour is the theme's
	 * secondary text colour derived from the accent, or the accent itself. Shuffle and repeat
	 * start inactive here, and their update methods recolour them when a mode is on.
	 */
	private void applyThemeColors(final int foregroundColor)
	{
		int id;

		if (foregroundColor == -1)
		{
			id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (id != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
			}
		}
		else accentColor = foregroundColor;

		id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (id != 0)
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, id), accentColor);
		else inactiveColor = accentColor;

		ImageView imageView;

		imageView = (ImageView)findViewById(R.id.play);

		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);

		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title;

		title = (TextView)findViewById(R.id.track_title);

		if (title != null)
		{
			title.setTextColor(accentColor);
		}

		TextView time;

		time = (TextView)findViewById(R.id.time_current);

		if (time != null)
		{
			time.setTextColor(accentColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);

		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);

		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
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

		TextView totalTextView = (TextView)findViewById(R.id.time_total);

		if (totalTextView != null)
		{
			totalTextView.setTextColor(accentColor);
		}
	}

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for a ringtone, that the device has telephony. The first
     * failure shows its own toast. Otherwise SetRingtoneService gets the item, the playlist's
     * folder and the RingtoneManager type, and it reports back through broadcasts.
     */
    private void setSound(final int index, final int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;

                item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
						if ((!hasTelephony()) && (soundType == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent;

							intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", soundType);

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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up the first time and cached, and nothing happens if the layout lacks it.
     */
    private void setTotalTime(final String timeString)
    {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null) totalTimeView.setText(timeString);
    }

	/**
	 * Starts a track by position. The local current index moves first, then the item is read from
	 * the adapter, so without an adapter or a service nothing is started. The whole playlist goes
	 * to the service with a TRACK_INDEX extra. titleView is cleared so setupPlaybackUi fetches the
	 * new title from the service. When not yet connected, the same intent is used to bind, and
	 * onServiceConnected finishes the UI setup.
	 */
	private void playTrack(final int index)
	{
		if (playlist != null) playlist.setCurrentIndex(index);

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = (adapter != null ? adapter.getItem(index) : null);

		if ((item != null) && (audioService != null))
		{
			Intent intent;

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
            audioService.setAutoPlay(false);

			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", index);
			startService(intent);

			titleView = null;

			if (!connected)
			{
				binding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				setupPlaybackUi();
			}
		}
	}

    private void setCurrentTime(final String timeString)
    {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null) currentTimeView.setText(timeString);
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used by this class have names. Any other value throws
     * IllegalArgumentException, which the toasts in setSound would pass on.
     */
    private String soundTypeName(final int soundType)
    {
        String name;

        switch (soundType)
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return (name);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text survives into the
     * saved state and the service receiver's checks.
     */
    private void setTrackTitle(final String title)
    {
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

	/**
	 * Rebuilds the playlist from the resource arrays in the playlist manager service. A descriptor
	 * with the id, the stored modes and this class's name is published through the static setter
	 * before the EXPAND intent is sent, because the service reads it from there. The intent
	 * carries the resource ids, the JSON file name and the save-after-expanding flag. The
	 * PLAYLIST_EXPANDED broadcast delivers the result and hides the refresh indicator that
	 * showRefreshAction starts.
	 */
	private void expandPlaylist()
	{
		Intent intent;
		Playlist.PlaylistExpander builder;
		String playlistName;

		intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239055.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio239055_PlaylistManager.class);
		playlistName = "Audio239055/playlist_719654_605300_239055";

		builder = new Playlist.PlaylistExpander(this);

		builder.id = playlistName;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();

		builder.ownerClassName = getClass().getName();

		Audio239055_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239055_track_files);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239055_track_titles);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239055_track_descriptions);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239055_track_types);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239055_playlist.json");
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshAction();
	}

	/**
	 * The first call creates the adapter with this activity as all three listeners, and later
	 * calls only swap in the current playlist. The scroll position saved by saveListPosition is
	 * restored, with 0 when none was stored.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239055));
				// The rows show the cache entries' states, also when the cache loaded before the playlist.
				((PlaylistAdapter)recyclerView.getAdapter()).setCache(audioCacheService);
			}
			else
			{
				final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				final int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);

				if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
			}

			// A waiting auto-start plays track 0 only when the service is stopped, or paused on a
			// different playlist, so a paused track of this same playlist is not restarted. The
			// flag is cleared either way.
			if (pendingTrackRefresh && (playlist != null) && (audioService != null))
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist)))
				{
					playTrack(0);
				}

				pendingTrackRefresh = false;
			}
		}
	}

	/**
	 * Reads the stored repeat mode, and a missing key gives OFF. A stored text that is not a
	 * constant name makes valueOf throw IllegalArgumentException. Without a preferences object the
	 * mode falls back to the playlist's, then the service's, then OFF.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		final SharedPreferences preferences = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
		Playlist.RepeatMode mode;

		mode = null;

		if (preferences != null)
		{
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else mode = Playlist.RepeatMode.OFF;
		}

		return (mode);
	}

	/**
	 * Same pattern as loadRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default for
	 * a missing key.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		final SharedPreferences preferences = getSharedPreferences("com.talvalia.anna.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
		Playlist.ShuffleMode mode;

		mode = null;

		if (preferences != null)
		{
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return (mode);
	}

	/**
	 * Saves the first fully visible row, together with the playlist's playback state and current
	 * index. NO_POSITION, for example with an empty list or no row fully on screen, is stored as
	 * 0.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				final SharedPreferences.Editor edit = prefs.edit();

				if (edit != null)
				{
					edit.putInt(KEY_LIST_INDEX, listIndex);

					if (playlist != null)
					{
						edit.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
						edit.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					edit.commit();
				}
			}
		}
	}

    /**
     * True whenever the service holds a playlist equivalent to the local one, whether or not
     * anything is playing. Every playlist-specific control and broadcast in this class is gated on
     * it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
	}

	/**
	 * Below API 23 (M) there is no write-settings permission to ask for, so the answer is always
	 * true.
	 */
	private boolean canWriteSettings()
	{
		final boolean result;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		else result = true;

		return (result);
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only a phone type of NONE disables
	 * the ringtone entry.
	 */
	private boolean hasTelephony()
	{
		final TelephonyManager telephonyManager;

		telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * With the menu item present, the item is handed over at once and the deferred flag is
	 * cleared. Before the menu exists, the flag is set, and onCreateOptionsMenu calls this again
	 * once it has the item.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.g.b(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else startProgressWhenReady = true;
	}

	/**
	 * The deferred flag is cleared even when there is no item, so a later menu creation does not
	 * start the indicator.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null) android.support.v4.view.g.a(refreshMenuItem);

		startProgressWhenReady = false;
	}

	/**
	 * Rebinds the seek bar to the service's current state. The bar is enabled only when the
	 * service holds this playlist. It then takes the duration as its maximum and the current
	 * position and times, with -1 values shown as 0:00, and starts the once-a-second updater while
	 * playing. The title is taken from the service only when no title view is cached yet, which
	 * playTrack and onStop arrange by clearing it.
	 */
	private void setupPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if ((audioService != null) && (isPlayingCurrentPlaylist()))
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					int progress;

					seekBar.setMax(audioService.getDuration());

					if (titleView == null) setTrackTitle(audioService.getNowPlayingText());

					progress = audioService.getPosition();

					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					progress = audioService.getDuration();

					if (progress != -1)
						setTotalTime(TimeFormatter.format(progress));
					else setTotalTime("0:00");

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener()
						{

							@Override
							public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
							{
								// Only drags by the user seek, and only when the service is on
								// this playlist. The label follows the drag in every case.
								if (fromUser && audioService != null)
								{
									if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);

									setCurrentTime(TimeFormatter.format(progress));
								}
							}

							@Override
							public final void onStartTrackingTouch(final SeekBar seekBar)
							{
							}


							@Override
							public final void onStopTrackingTouch(final SeekBar seekBar)
							{
							}
						});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else seekBar.setEnabled(false);
		}
	}

	/**
	 * Publishes the current playlist through the manager's static setter before sending SAVE,
	 * since the manager takes the playlist from there rather than from the intent.
	 */
	private void savePlaylistFile()
	{
		Intent intent;

		intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio239055.PlaylistManager.action.SAVE", null, this, Audio239055_PlaylistManager.class);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio239055_playlist.json");
		Audio239055_PlaylistManager.setCurrentPlaylist(playlist);

		this.startService(intent);
	}

	@Override
    public final void onItemClick(final int position)
	{
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position >= 0)
		{
			playTrack(position);

			eventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each menu item's id is the row position, which onContextItemSelected reads back as the
	 * playlist index. The header uses the track title when the item exists, and the ringtone entry
	 * is hidden on devices without telephony.
	 */
	@Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position)
	{
		if ((playlist != null) && (playlist.isValidIndex(position)))
		{
			AudioItem item;

			item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
			}
			else menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (showRingtoneItem && hasTelephony()) menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
			if (showNotificationItem) menu.add(NOTIFICATION_SOUND_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
			if (showAlarmItem) menu.add(ALARM_SOUND_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
			if (showShareItem) menu.add(Audio239055.SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Audio239055_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ("Audio");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return (false);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return (this.getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isDetailActivity()
	{
		return (false);
	}

	@Override
	protected boolean isParentReachable()
	{
		return (Audio239055.navigationHelper.isReachable(this, "material"));
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return (true);
	}

    /**
     * Only the write-settings return is handled. If permission was granted and both parked values
     * are set, the chain resumes at requestSetSound, which may still ask for storage permission. A
     * refusal drops the parked request, and the base class sees every result.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
            {
                if (canWriteSettings())
                {
                    if ((pendingRequestCode != -1) && (pendingIndex != -1)) requestSetSound(pendingRequestCode, pendingIndex);
				}
				else
				{
					pendingRequestCode = -1;
					pendingIndex = -1;
				}

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * {@inheritDoc}
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

	/**
	 * {@inheritDoc}
     */
    @Override
    public void onClick(final View view)
    {
        int id;

        if (view != null)
        {
            id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    Intent intent;

                    audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
					startService(intent);

                    eventName();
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
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                final Playlist.ShuffleMode mode = loadShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                final Playlist.RepeatMode mode = loadRepeatMode();

                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

	/**
	 * The item id is the playlist position set in onCreateContextMenu; -1, or a group not listed
	 * here, goes to the base class. The sound entries ask for write-settings access first, where
	 * the platform requires it, and then go through the storage-permission step. Download and
	 * preload call the bound cache service directly or fall back to a DOWNLOAD intent, and the
	 * AUTOPLAY flag decides whether the finished download is played.
	 */
	@Override
    public boolean onContextItemSelected(final MenuItem item)
	{
		boolean retValue = true;

		final int index = item.getItemId();

		if (index != -1)
		{
			switch (item.getGroupId())
			{
				case RINGTONE_MENU_GROUP:
				{
                    if (showRingtoneItem)
                    {
                        if (canWriteSettings())
                        {
                            requestSetSound(RINGTONE_PERMISSION_REQUEST, index);
                        }
                        else requestWriteSettings(RINGTONE_PERMISSION_REQUEST, index);
                    }

					break;
				}

				case NOTIFICATION_SOUND_MENU_GROUP:
				{
                    if (showNotificationItem)
                    {
                        if (canWriteSettings())
                        {
                            requestSetSound(NOTIFICATION_SOUND_PERMISSION_REQUEST, index);
                        }
                        else requestWriteSettings(NOTIFICATION_SOUND_PERMISSION_REQUEST, index);
                    }

					break;
				}

				case ALARM_SOUND_MENU_GROUP:
				{
                    if (showAlarmItem)
                    {
                        if (canWriteSettings())
                        {
                            requestSetSound(ALARM_SOUND_PERMISSION_REQUEST, index);
                        }
                        else requestWriteSettings(ALARM_SOUND_PERMISSION_REQUEST, index);
                    }

					break;
				}

				// The share text comes from the chosen row, not from the track that is playing.
				// The theme colour's name is used when the text comes out empty.
				case SHARE_MENU_GROUP:
				{
					if (showShareItem)
					{
						Intent shareIntent;
						AudioItem audioItem;

						shareIntent = null;

						if (playlist != null)
						{
							audioItem = playlist.getItem(index);

							if (audioItem != null)
							{
								String nowPlaying;

								nowPlaying = formatNowPlaying(audioItem);

								if (nowPlaying.length() == 0) nowPlaying = getString(R.string.listening_to, ThemeColors.getName(this, themeColor));

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

						if (shareIntent != null) startActivity(shareIntent);
					}

					break;
				}

				// Only records the item and shows the progress dialog. The fetch itself starts in
				// onPrepareDialog.
				case TRACK_INFO_MENU_GROUP:
				{
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null)
						{
							audioItem.type.isLiveStream();

							gettingTrackInfo = audioItem;
							showDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}

					break;
				}

				case DOWNLOAD_MENU_GROUP:
				{
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(index);

						if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
						{
							if (audioCacheService != null)
							{
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent;

                                intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);

                                startService(intent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;
                }

                case PRELOAD_MENU_GROUP:
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(index);

                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent;

                                intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);

                                startService(intent);
                            }

                        }
                    }

                    break;
                }

                case DELETE_FILE_MENU_GROUP:
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent;

                                intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                // Cancels an active download for the row through the bound cache service.
                case REMOVE_FILE_MENU_GROUP:
                {
                    // Cancelling needs the bound cache service. There is no intent fallback, so
                    // nothing happens while it is unbound.
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        final AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }

                case PLAY_MENU_GROUP:
                {
                    playTrack(index);

                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case FORCE_PLAY_MENU_GROUP:
                {
                    playTrack(index);

                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop are sent only when the service holds this playlist and the row is
                // its current track. A menu opened on any other row does nothing.
                case PAUSE_MENU_GROUP:
                {
                    if (audioService != null)
                    {
                        if ((playlist != null) && (audioService != null))
                        {
                            if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }

                    break;
                }

                case STOP_MENU_GROUP:
                {
                    if (audioService != null)
                    {
                        if ((playlist != null) && (audioService != null))
                        {
                            if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }

                    break;
                }

                // For the current track of the service's playlist, playback seeks to 0 and 0 is
                // also stored for the uri in the cache. For any other row, only the cached value
                // is reset, and that needs the cache service bound. The rows are redrawn when
                // either branch ran.
                case START_FROM_BEGINNING_MENU_GROUP:
                {
                    if (audioService != null)
                    {
                        boolean somethingChanged = false;

                        if ((playlist != null) && (audioService != null))
                        {
                            if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                somethingChanged = true;

                                if (audioCacheService != null)
                                    audioCacheService.putInt(playlist.getUri(index), 0);
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.putInt(playlist.getUri(index), 0);
                                somethingChanged = true;
                            }
                        }

                        if (somethingChanged)
                        {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }

                default:
                {
                    retValue = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else retValue = super.onContextItemSelected(item);

        return (retValue);
    }

    /**
	 * {@inheritDoc}
	 */
    @Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio239055_activity_title);

		// inflate ViewStub
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The control bar is a ViewStub inflated into the music_controls layout.
		// setInflatedId(NO_ID) keeps the inflated root's own ids, which later findViewById calls
		// for the buttons depend on.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			final View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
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

		ImageButton button;

		button = (ImageButton)findViewById(R.id.prev);

		if (button != null) button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.next);

		if (button != null) button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// The list uses a plain vertical LinearLayoutManager, kept in a field so saveListPosition
		// and refreshList can read and set the scroll position.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);
		if (this.themeColor == -1) this.themeColor = ThemeColors.getDefault(this);

		boolean hasTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A track whose info was still being fetched survives in the bundle. Its presence
			// forces a fresh playlist load below, in the same way an open info dialog does.
			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			if (gettingTrackInfo != null) hasTrackInfo = true;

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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingTrackRefresh = false;

		if (!Audio239055_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio239055_track_types, R.array.Audio239055_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The age limit is 0 while track info is shown or pending, and otherwise 24 * 60 *
				// 60 * 1000 = 86,400,000 ms, one day.
				loadPlaylist((showingTrackInfo || hasTrackInfo ? 0 : 24 * 60 * 60 * 1000));
			}
			else
			{
				Playlist.PlaylistExpander builder;

				builder = new Playlist.PlaylistExpander(this);

				builder.id = "Audio239055/playlist_719654_605300_239055";
				builder = builder.withResources(this, R.array.Audio239055_track_files, R.array.Audio239055_track_titles, R.array.Audio239055_track_descriptions, R.array.Audio239055_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = loadShuffleMode();
				builder.repeatMode = loadRepeatMode();
				builder.ownerClassName = getClass().getName();

				playlist = builder.build();

				refreshList();
			}
		}
		else
		{
			// On a fresh start the expandable flag is computed here, since the restored flag is
			// not available. After recreation the restored flags are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio239055_track_types, R.array.Audio239055_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio239055_PlaylistManager.isExpanding(this)) showRefreshAction();
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout;

		adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * TRACK_INFO_DIALOG inflates trackInfoView, which onPrepareDialog fills and
	 * onSaveInstanceState reads for the scroll offset. Its button and cancel listeners clear
	 * showingTrackInfo. The progress dialog's cancel listener stops a running fetch and removes
	 * the dialog, so the next showDialog creates it again instead of reusing it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = (new android.support.v7.app.c.a(this))
						.a()
						.a(trackInfoView)
						.a(new DialogInterface.OnClickListener(){
								   @Override
								   public final void onClick(DialogInterface dialog, int which)
								   {
									   showingTrackInfo = false;
								   }
							   }
						)
						.a(new DialogInterface.OnCancelListener(){
								   @Override
								   public final void onCancel(DialogInterface dialog)
								   {
									   showingTrackInfo = false;
								   }
							   }
						)
						.b();

				break;
			}

			case TRACK_INFO_PROGRESS_DIALOG:
			{
				ProgressDialog d = new ProgressDialog(this);

				dialog = d;
				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);

				d.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(final DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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

		return (dialog);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return (super.onCreateOptionsMenu(inflater, menu, false));
	}

	/**
	 * {@inheritDoc}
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

		gettingTrackInfo = null;

		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}

        audioService = null;
    }

	/**
	 * The share text prefers the service's now-playing text, unless it is empty or equals the
	 * no_track string, with a remote item's uri appended. Without a service track it falls back to
	 * the local current item, and then to the theme colour's name. Refresh saves the scroll
	 * position before expanding so the list comes back at the same row.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean result;

		switch (item.getItemId())
		{
			case R.id.share:
			{
				String nowPlaying;

				nowPlaying = "";

				if ((audioService != null) && (audioService.hasTrack()))
				{
					final String title = audioService.getNowPlayingText();

					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
					{
						nowPlaying = getString(R.string.listening_to, title);
					}

					AudioItem currentItem;

					currentItem = audioService.getCurrentItem();

					if ((currentItem != null) && (currentItem.isRemote()))
					{
						if (nowPlaying.length() > 0) nowPlaying += " ";

						nowPlaying += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					nowPlaying = formatNowPlaying(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0)
					nowPlaying = getString(R.string.listening_to, ThemeColors.getName(this, themeColor));

				Intent shareIntent;

				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

				startActivity(shareIntent);
				result = true;

				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				result = true;
				break;
			}

			case R.id.refresh:
			{
				saveListPosition();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				result = true;

				break;
			}

			// The shuffle items return false, so the base class also sees the selection through
			// the final expression.
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				else result = false;

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				else result = false;

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				else result = false;

				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;

				break;
			}

			default:
			{
				result = false;
				break;
			}
		}

		// A handled item returns true without calling the base class; anything else returns the
		// base class's answer.
		return ((result == true) || (super.onOptionsItemSelected(item)));
	}

    /**
	 * {@inheritDoc}
	 */
    @Override
    protected void onPause()
    {
        // The scroll position is saved each time the activity leaves the foreground.
        super.onPause();

		saveListPosition();

		retainingInstance = false;
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView view = null;

				view = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (view != null)
				{
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						view.setText(trackInfoTitle);
					}
					else view.setText(getString(R.string.track_has_no_title));
				}

				View heading, line;

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);

					if (view != null)
					{
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				view = (TextView)trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);

					if (view != null)
					{
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				view = (TextView)trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);

					if (view != null)
					{
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);

					if (view != null)
					{
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				view = (TextView)trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);

					if (view != null)
					{
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);

						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scroll != null)
						{
							// The scroll is posted so it runs after the dialog's layout has
							// measured the text. It is only restored when a description is shown.
							scroll.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
				}
			}
		}
		else if (id == TRACK_INFO_PROGRESS_DIALOG)
		{
			final AudioItem track = gettingTrackInfo;

			if (track != null)
			{
				// Live streams fetch stream metadata unless their uri matches lastBadHtml, in
				// which case empty info is shown at once. Other tracks read file tags, from the
				// app's assets or from the uri.
				if (track.type.isLiveStream())
				{
					if (differsFromLastBad(track.uri))
					{
						gettingTrackInfo = track;

						final MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio239055_MetadataLoadListener(this, track));

						trackInfoTask = fetchTask;
						fetchTask.execute(new String[]{track.uri});
					}
					else
					{
						showTrackInfo(track, TrackInfo2.empty());
					}
				}
				else
				{
					gettingTrackInfo = track;

					final TrackInfoListener callback = new Audio239055_TrackInfoLoadedListener(this, track);

					if (track.isAsset())
					{
						final AssetTrackInfoTask task;

						task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;

						try
						{
							String assetPath;
							String assetFolder;

							assetPath = track.uri;
							assetFolder = playlist != null ? playlist.folder : null;

							// Assets are opened relative to the playlist's folder when it has one.
							// For example, folder "music" and uri "a.mp3" open "music/a.mp3".
							if ((assetFolder != null) && (!"".equals(assetFolder)))
							{
								assetPath = assetFolder + "/" + assetPath;
							}

							task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
						}
						catch (IOException e)
						{
							e.printStackTrace();

							trackInfoTask = null;
							gettingTrackInfo = null;

							if (handler != null)
							{
								handler.post(new Runnable(){
												 @Override
												 public final void run()
												 {
													 removeDialog(TRACK_INFO_PROGRESS_DIALOG);
												 }
											 }
								);
							}
						}
					}
					else
					{
						final FileInfoTask task;

						task = new FileInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{track.uri});
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(
							new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(TRACK_INFO_PROGRESS_DIALOG);
								}
							});
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
     */
    @Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		MenuItem item;
		item = menu.findItem(R.id.shuffle_mode);

		if (item != null)
		{
			final SubMenu subMenu = item.getSubMenu();

			if (subMenu != null)
			{
				MenuItem subItem;
				final Playlist.ShuffleMode mode = loadShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					subItem = subMenu.findItem(R.id.shuffle_mode_off);
				else subItem = subMenu.findItem(R.id.shuffle_mode_on);

				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null)
		{
			final SubMenu subMenu = item.getSubMenu();

			if (subMenu != null)
			{
				MenuItem subItem;
				final Playlist.RepeatMode mode = loadRepeatMode();
				int subItemResId;

				switch (mode)
				{
					case ONE_TRACK:
					{
						subItemResId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						subItemResId = R.id.repeat_mode_all;
						break;
					}

					case OFF:
					{
						subItemResId = R.id.repeat_mode_off;
						break;
					}

					default:
					{
						subItemResId = R.id.repeat_mode_off;
						break;
					}
				}

				subItem = subMenu.findItem(subItemResId);

				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		return (super.onPrepareOptionsMenu(menu));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_PERMISSION_REQUEST:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case NOTIFICATION_SOUND_PERMISSION_REQUEST:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case ALARM_SOUND_PERMISSION_REQUEST:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingIndex = -1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
    protected void onRestart()
    {
        super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			final PlaylistStatus status = Audio239055_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
    }

    /**
	 * {@inheritDoc}
	 */
	@Override
    protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * Writes the keys that onCreate reads back. The info dialog's scroll offset is captured from
	 * the live view only while the dialog is showing; otherwise the last stored offset is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		int scrollY;

		super.onSaveInstanceState(savedInstanceState);

		if (gettingTrackInfo != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View v = trackInfoView.findViewById(R.id.scrollview);

			if (v != null)
			{
				scrollY = v.getScrollY();
				trackInfoScrollY = scrollY;
				savedInstanceState.putInt("TrackInfoScrollY", scrollY);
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
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if ((!connected) && (!binding))
		{
			Intent intent;

			binding = true;

			intent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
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

			if (audioServiceReceiver != null) this.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) this.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.Audio239055.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239055.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio239055.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) this.registerReceiver(playlistManagerReceiver, filter);
		}

		// The podcast player keeps remote tracks in the download cache.
		if (playerType == PlayerType.PODCAST)
		{
			if (!cacheBound) bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

			if (audioCacheServiceReceiver == null)
			{
				IntentFilter filter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");

				filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
				filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
				filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
				filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);

				audioCacheServiceReceiver = new AudioCacheServiceReceiver();
				this.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		setupPlaybackUi();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
    protected void onStop()
    {
        super.onStop();

		if ((playlistExpandable) && (!Audio239055_PlaylistManager.isSavingOrExpanding(this)))
        {
			savePlaylistFile();
		}

		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		if (connected)
        {
            unbindService(playerConnection);
            connected = false;
            binding = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioCacheServiceReceiver != null)
		{
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * -1 means no background colour came with the swatch, and then only the text colours are
	 * reapplied.
	 */
	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int textColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;

			LinearLayout layout;

			layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action;

            action = intent.getAction();

            if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

	/**
	 * Reacts to the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist
	 * and give it the stored shuffle and repeat modes. syncPlaylist is decided before the local
	 * playlist is replaced, because it compares the service's playlist with the previous local
	 * one. LOADED also saves the playlist, refreshes the playback UI and restarts blinking for a
	 * paused track.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
            boolean syncPlaylist;

            if ("com.talvalia.anna.All.fayrouz2018.Audio239055.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                final Playlist loadedPlaylist;
                final Playlist.RepeatMode repeatMode;
                final Playlist.ShuffleMode shuffleMode;

                syncPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));

                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();

                loadedPlaylist = Audio239055_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					savePlaylistFile();

					if (syncPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					setupPlaybackUi();

					if ((audioService != null) && isPlayingCurrentPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null) blinkTimer.start();
						}
					}
				}
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio239055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.talvalia.anna.All.fayrouz2018.Audio239055.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                final Playlist loadedPlaylist;
                final Playlist.RepeatMode repeatMode;
                final Playlist.ShuffleMode shuffleMode;

                syncPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));

                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();

                loadedPlaylist = Audio239055_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (syncPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshAction();
            }
            else if ("com.talvalia.anna.All.fayrouz2018.Audio239055.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
			}
			else if ("com.talvalia.anna.All.fayrouz2018.Audio239055.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusString = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
                final PlaylistStatus status;

                if (statusString != null)
                {
                    status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
						case ERROR_EXPANDING:
                        {
                            hideRefreshAction();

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(final Context context, final Intent intent)
        {
			final String action = intent.getAction();

			if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action))
			{
				// The loaded entries are brought in line with the files and the player.
				syncTask = new PlaylistSyncTask();
				syncTask.activity = Audio239055.this;
				syncTask.execute();
			}
			else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action))
			{
				showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
			}
			else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && (playlist != null))
			{
				// Downloaded to be played: it plays from the cache.
				playTrack(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
			}

			// The rows show each entry's state.
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null) adapter.setCache(audioCacheService);
        }
    }

	/**
	 * Applies player broadcasts to the UI. Every broadcast is ignored unless the service holds
	 * this activity's playlist. State changes update the title, play and pause buttons, seek bar
	 * and blinking, and then redraw the rows. Position changes move the bar, and text changes set
	 * the title. TRACK_CHANGED is received but changes nothing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action;

            action = intent.getAction();

            if (isPlayingCurrentPlaylist())
            {
                if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action))
                {
                    final String stateString = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
                    final AudioService.PlaybackState state;
                    RecyclerView.Adapter adapter;

                    intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);

                    // The state arrives as an enum constant name, and valueOf throws if the extra
                    // is missing or not a constant.
                    state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state)
                    {
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if ((blinkTimer != null) && (currentTimeView != null))
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            break;
                        }

                        case Stopped:
                        {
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

                            if ((blinkTimer != null) && (currentTimeView != null))
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // A stopped player blanks the title unless the title already shows the
                            // no_track text.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            {
                                setTrackTitle("");
                            }

                            break;
                        }

                        case Playing:
                        {
                            // setupPlaybackUi reposts the once-a-second updater, which had stopped
                            // when playback paused or stopped.
                            setupPlaybackUi();
                            updatePlayPauseButtons(true);

                            if ((blinkTimer != null) && (currentTimeView != null))
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        }

                        case Paused:
                        {
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }

                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }

                    adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        final int seekPosition = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText;

                    nowPlayingText = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes the no_track string. A real text that arrives while
                    // the player is stopped is blanked instead, unless the title already reads
                    // no_track.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    {
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if ((!"com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)) && ("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action)))
                {
                    final String message = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");

                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache entries in line with the files on disk and the player's state, reading the
     * activity's fields from the background thread. activity must be set before execute. The loop
     * checks cancellation between rows, and the Boolean result reports whether any entry changed.
     */
    final class PlaylistSyncTask extends AsyncTask
    {
        Audio239055 activity;

		/**
		 * {@inheritDoc}
		 */
        @Override
        protected final Object doInBackground(final Object[] args)
        {
            boolean isUpdated;

			if ((this.activity.playlist != null) && (this.activity.audioCacheService != null))
			{
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean isAutoDownload = CacheSettings.isAutoDownloadEnabled();
				String uri;
				CacheItem c;
				boolean exists;
				CacheItem.CacheState state;
				int count;
				boolean isCurrentPlaylistPlaying;
				AudioItem item;
				AudioItem currentItem;
				boolean isCurrentTrack;

				// With the player present, the current track is known only when the service holds
				// this playlist; otherwise AudioItem.empty() stands in as the item each row is
				// compared with.
				if (this.activity.audioService != null)
				{
					isCurrentPlaylistPlaying = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					currentItem = (isCurrentPlaylistPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty());
					count = this.activity.playlist.size();
					isUpdated = false;

					for (int i = 0; (i < count) && (!this.isCancelled()); i++)
					{
						item = this.activity.playlist.getItem(i);

						if (item != null)
						{
							uri = item.uri;
							isCurrentTrack = (item.isSameAs(currentItem));

							if (this.activity.audioCacheService.contains(uri))
							{
								c = this.activity.audioCacheService.getItem(uri);

								if (c.downloaded)
								{
									// A downloaded flag survives only when caching is on and
									// the cached file is still on disk. In every other case the
									// entry is marked not downloaded and the run reports a change.
									exists = (cacheEnabled && this.activity.fileExists(uri));

									if (!exists)
									{
										this.activity.audioCacheService.putBoolean(uri, false);

										isUpdated = true;
									}
								}

								state = c.state;

								// Queued entries start downloading when auto-download is on and
								// the item can be downloaded and is not a live stream. This does
								// not count as a change.
								if (isAutoDownload && (state == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && (!item.type.isLiveStream()))
									{
										this.activity.audioCacheService.download(item.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									if ((!isCurrentPlaylistPlaying) || (!isCurrentTrack))
									{
										this.activity.audioCacheService.putEntry(uri, CacheItem.CacheState.STOPPED);

										isUpdated = true;
									}
								}
							}

							// The service's current track gets STREAMING or PLAYING while playing,
							// and PAUSED while paused. A stopped service leaves it unchanged.
							if (isCurrentPlaylistPlaying && isCurrentTrack)
							{
								if (this.activity.audioService.isPlaying())
								{
									if (this.activity.audioService.isStreaming())
									{
										this.activity.audioCacheService.putEntry(uri, CacheItem.CacheState.STREAMING);

										isUpdated = true;
									}
									else
									{
										this.activity.audioCacheService.putEntry(uri, CacheItem.CacheState.PLAYING);

										isUpdated = true;
									}
								}
								else if (this.activity.audioService.isPaused())
								{
									this.activity.audioCacheService.putEntry(uri, CacheItem.CacheState.PAUSED);

									isUpdated = true;
								}
							}
						}
					}
				}
				else
				{
					count = this.activity.playlist.size();
					isUpdated = false;

					for (int i = 0; (i < count) && (!this.isCancelled()); i++)
					{
						item = this.activity.playlist.getItem(i);

						if (item != null)
						{
							uri = item.uri;

							if (this.activity.audioCacheService.contains(uri))
							{
								c = this.activity.audioCacheService.getItem(uri);

								if (c.downloaded)
								{
									exists = (cacheEnabled && this.activity.fileExists(uri));

									if (!exists)
									{
										this.activity.audioCacheService.putBoolean(uri, false);

										isUpdated = true;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				if (this.activity.playlist != null)
				{
					AudioCacheService audioCacheService = this.activity.audioCacheService;
				}

				isUpdated = false;
			}

			return (new Boolean(isUpdated));
        }

		/**
		 * {@inheritDoc}
		 */
        @Override
        protected final void onCancelled()
        {
        }

		/**
		 * {@inheritDoc}
		 */
        @Override
        protected final void onPostExecute(final Object resultObj)
        {
			// Rows are redrawn only for a run that finished uncancelled and changed something.
			final Boolean result = (Boolean)resultObj;

			if ((!this.isCancelled()) && (result))
            {
                if (this.activity.recyclerView != null)
                {
                    final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

	// Empties the texts that the track info dialog shows.
	void cancelTrackInfoTimeout()
	{
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
	}

	// A new track info starts at the top of the dialog.
	void updateTrackInfoText()
	{
		trackInfoScrollY = 0;
	}

	// Scrolls the track info view, once the dialog has made it, to the kept position.
	void resetTrackInfoRequest()
	{
		if (trackInfoView != null) trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
	}
}
