/*
 * Runs the screen for one fixed audio playlist: it lists the tracks, drives playback through a
 * bound AudioService and, in podcast mode, follows downloads through a bound AudioCacheService.
 * The playlist comes from the playlist manager service, which either loads a saved JSON file or
 * expands the track resource arrays, and it reports back by broadcast; the receiver then adopts
 * the playlist, hands it to the player and refreshes the list. Player, cache and manager events
 * all arrive as broadcasts that are registered in onStart and unregistered in onStop, and they
 * update the seek bar, the play/pause buttons, the status text and the row states. Row context
 * menus can set a track as ringtone, notification or alarm after write-settings and storage
 * permission checks, share it, or open a track info dialog that a background task fills. Shuffle
 * and repeat modes are kept in shared preferences.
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

import java.io.File;
import java.io.IOException;

/**
 * Handles its own control clicks as well as the adapter's row clicks and row context menus;
 * updatePlaylistView passes this activity for the adapter's first three constructor arguments.
 */
public class Audio238695 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean sEnabled = true;
	/**
	 * Static, so it is shared by every instance; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper sParentChecker = new AndromoActivity.NavigationHelper();

	private int toolbarSwatch;
	private String statusText;
	/**
	 * Set by the playback connection callback and cleared only in onDestroy. onStop unbinds
	 * without clearing it, which is why most uses check for null instead of relying on
	 * serviceBound.
	 */
	private AudioService audioService;
	/**
	 * Each receiver field is non-null exactly while its receiver is registered: onStart creates
	 * and registers it when the field is null, and onStop unregisters it and sets it back to null.
	 * The cache receiver exists only in podcast mode.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from the cache connection callback until onStop unbinds. onStart binds the cache only
	 * while this is false.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * The most recent cache sync task. It is started on the cache's LOADED broadcast and cancelled
	 * in onStop.
	 */
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * Content view of the track info dialog. onCreateDialog(2) inflates it, and onPrepareDialog
	 * and onSaveInstanceState search it for the field and scroll views.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description text in the track info dialog. It is saved and restored
	 * with the instance state, and onPrepareDialog posts a scroll to it.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track info dialog. fillTrackInfo or the saved bundle fills them, and
	 * onPrepareDialog hides the section of each one that is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info dialog 3 is fetching. It is saved under GettingTrackInfo, so a restored
	 * progress dialog can find the item again when it is prepared.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Fetch task that is currently running. Cancelling the progress dialog or destroying the
	 * activity cancels it.
	 */
	Loadable currentTask;
	/**
	 * Compared with a track URI by isNewMetadata and kept in the saved state. The field is
	 * volatile, so a write made on another thread is visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track arrays need expanding. In that case the playlist goes through the
	 * manager service (load, expand, save), and onCreate does not build it directly.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or list update starts the first track and then clears
	 * the flag; onCreate clears it on every creation.
	 */
	private boolean needsRefresh;
	private boolean retainingInstance;
	protected RecyclerView audioList;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh spinner request made before the options menu existed; onCreateOptionsMenu
	 * starts the spinner once refreshMenuItem is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. The flag is saved across recreation with
	 * the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is showing. It is saved, and it turns the first playlist
	 * load's age limit to 0.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist. After onServiceConnected or syncServicePlaylist it may be the same
	 * object the service plays, so changes to its index or order reach the player too.
	 */
	private Playlist playlist;
	private Cache cacheLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet chosen; onCreate fills it from ThemeColors, and sharing uses it for the
	 * fallback name.
	 */
	int appLabelId = -1;
	/**
	 * Permission flow in progress: the request code (1 ringtone, 2 notification, 3 alarm) and the
	 * playlist position. Both are -1 when idle and survive the rationale dialog and the
	 * write-settings screen.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	/**
	 * Player type read in onStart; only PODCAST makes the activity bind the cache service and
	 * listen to cache broadcasts.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Main tint for the controls and the secondary tint for the mode toggles. applyControlColors
	 * replaces these start values from the toolbar theme or swatch.
	 */
	private int defaultIconColor = -536870913;
	private int accentIconColor = -536870913;
	/**
	 * serviceBound tracks a live playback connection, and bindRequested blocks a second
	 * bindService while the first is still pending. onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareAsAction = true;
	/**
	 * The visibility the blinker applies on its next tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so runnables posted to it run on the UI thread;
	 * background results use it to reach the dialogs.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	/**
	 * Playback connection. On connect it refreshes the seek bar, starts the pause blink if needed,
	 * reconciles the playlist between activity and service, and updates the mode icons.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// We've bound to AudioService, cast the IBinder and get the AudioService instance
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			// Update the seekbar in case the service is already playing a stream
			updateSeekBar();
			isVerbose();

			// If the service is already paused when the screen binds, the time label starts
			// blinking at once.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startBlinking();

			if (playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				// A service that already holds a non-empty playlist keeps it. When that playlist
				// is the same one, the activity switches to the service's object so both share one
				// current index and order, and the adapter is pointed at that object.
				if (currentPlaylist != null && currentPlaylist.size() != 0)
				{
					if (playlist.isSameAs(currentPlaylist))
					{
						playlist = currentPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(shouldAutoPlay());
						shouldAutoPlay();
						PlaylistAdapter adapter = (PlaylistAdapter)audioList.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(currentPlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(shouldAutoPlay());
				}
				shouldAutoPlay();
				if (needsRefresh)
				{
					playFirstTrack();
					needsRefresh = false;
				}
			}

			// The icons are taken from the stored preferences, so they are correct even when no
			// playlist exists yet.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag changes here; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// We've bound to AudioCacheService, cast the IBinder and get the AudioCacheService instance
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			// The cache service reads its saved entries from this data file. Its LOADED broadcast
			// then makes AudioCacheServiceReceiver start CacheUpdateTask.
			audioCacheService.queueLoad("Audio238695_cache.dat");
			shouldAutoPlay();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Unbinding drops the cache loader along with the flag.
			cacheLoader = null;
			shouldAutoPlay();
		}
	};

	// Toggles the current time label on and off while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// Each tick flips the label. With blinkVisible false the label is hidden and the
				// flag becomes true, so the next tick shows it again, and so on.
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time label. It reposts itself every 1000
	 * ms only while the service is playing, so pausing or stopping ends the loop after the current
	 * tick.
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
					// -1 means the service knows no position, and the label shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
					isVerbose();
			}
		}
	};

	private void playFirstTrack()
	{
		playTrackAt(0);
	}

	/**
	 * Builds the share text "Title (Artist, Album, Year)" and leaves out empty parts and the
	 * brackets when all three are empty. For example, title "Song" with only an album "Live" gives
	 * "Song (Live)", and a remote item gives "Song (Live) <uri>". The result is wrapped in the
	 * listening_to string; a null item gives an empty inner text.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String prefix = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				prefix = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Title (Artist, Album, Year) with any of the parts in brackets left out when empty
				if (hasArtist || hasAlbum || hasYear)
				{
					prefix += " (";
					if (hasArtist)
					{
						prefix += artist;
						if (hasAlbum)
							prefix += ", " + album;
						if (hasYear)
							prefix += ", " + year;
					}
					else if (hasAlbum)
					{
						prefix += album;
						if (hasYear)
							prefix += ", " + year;
					}
					else if (hasYear)
						prefix += year;
					prefix += ")";
				}
				// Remote items also get their URI appended after a single space.
				if (item.isRemote())
				{
					if (prefix.length() > 0)
						prefix += " ";
					prefix += item.uri;
				}
			}
			else
			{
				// Without a title the inner text is just the URI, or empty when the URI is missing
				// too.
				String url = item.uri;
				if (url != null && url.length() > 0)
					prefix = item.uri;
			}
		}

		return getString(R.string.listening_to, prefix);
	}

	/**
	 * Second step of the set-sound flow, after write-settings access is in place. If storage
	 * access is granted it acts at once; otherwise the system result arrives in
	 * onRequestPermissionsResult, which reads pendingRequestType. Callers pass the playlist
	 * position as savingType.
	 */
	private void requestStoragePermission(int requestCode, int savingType)
	{
		pendingRequestCode = requestCode;
		pendingRequestType = savingType;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// We don't have the required permission, see if we should ask
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// When a rationale is due, the user sees a yes/no dialog first. Yes asks the
				// system using the stored request code, while No, any other button or a cancel
				// clears the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingRequestType = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio238695.this, new String[]{
									Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;

						default:
							pendingRequestCode = -1;
							pendingRequestType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Permission is already granted so just proceed
			switch (requestCode)
			{
			// Request codes map to sound types as 1→1 (ringtone), 2→2 (notification) and 3→4
			// (alarm). This is the same mapping onRequestPermissionsResult uses and the same types
			// getSoundTypeName accepts.
			case 1:
				setAsRingtoneOrSound(savingType, 1);
				break;

			case 2:
				setAsRingtoneOrSound(savingType, 2);
				break;

			case 3:
				setAsRingtoneOrSound(savingType, 4);
				break;

			default:
				break;
			}

			// The immediate path is complete, so the pending pair is cleared here.
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist with the given age limit.
	 * Callers pass 86400000 ms (24 × 60 × 60 × 1000, one day) or 0. The answer comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and NOT_LOADED leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238695.PlaylistManager.action.LOAD", null, this,
				Audio238695_PlaylistManager.class);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238695_playlist.json");
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

		startService(intent);
	}

	/**
	 * Fills the dialog texts from the item and the fetched info. Artist, album and year are always
	 * emptied, so on these paths only the title, the stream status and the description can show.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 info)
	{
		// Only info that is neither null nor the object returned by TrackInfo2.empty() adds the
		// song title and the status lines.
		if (info != null && info != TrackInfo2.empty())
		{
			String newline = System.getProperty("line.separator");
			// With a song title the dialog title reads item title, a blank line, then the song
			// title; for example "Radio" + separator + separator + "Song".
			if (info.getSongTitle().length() > 0)
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			else
				trackInfoTitle = item.title;

			// Five lines: online when status is non-zero and offline otherwise, then current and
			// unique listeners, peak listeners, maximum listeners and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(info.status != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called by the fetch paths with the result or with empty info. The UI work is posted to the
	 * handler so it runs on the UI thread: the progress dialog is removed, the texts are filled,
	 * the scroll is reset, and dialog 2 is shown, which calls onPrepareDialog.
	 */
	void onTrackInfoReady(final AudioItem item, final TrackInfo2 info)
	{
		currentTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewMetadata(item.uri);
				}
			});
		}
	}

	/**
	 * Shuffle on is drawn with the main tint, and off, like any other mode, with the secondary
	 * tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, refreshes the
	 * icon, saves the mode name under PLAYLIST_MODE and shows the optional message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service playlist is shuffled only if the activity has no playlist or the two
			// orders differ. When both are one object that was just shuffled above, this avoids a
			// second shuffle.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getSharedPreferences("com.example.app.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored as the enum name; getShuffleMode reads it back with valueOf.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OFF is drawn with the plain repeat icon in the secondary tint, ONE_TRACK with the repeat-one
	 * icon in the main tint, and ALL_TRACKS with the plain icon in the main tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (mode)
			{
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, refreshes the icon, saves the name
	 * under REPEAT_MODE and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences("com.example.app.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The same click listener handles both buttons, so callers switch on the button id; the cancel
	 * listener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.c.a(this).b(message).a(listener).b(listener).a(cancelListener).b().show();
	}

	/**
	 * The pause button shows only while playing and while the service is playing this activity's
	 * playlist; in every other case the play button shows. Both views are found lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlaylistActive();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private static boolean isPlaybackTracked()
	{
		return true;
	}

	/**
	 * Asks the cache service for the local path of the URL and checks that the file exists. A
	 * missing service, or a null or empty URL, gives false.
	 */
	private boolean isCachedFilePresent(String url)
	{
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getString(url)).exists();
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml. A live stream whose URL equals it
	 * gets empty info and no network fetch.
	 */
	private boolean isNewMetadata(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	private static String formatTime(int millis)
	{
		return TimeFormatter.format(millis);
	}

	/**
	 * First step of the set-sound flow when the app cannot yet change system settings. After
	 * confirmation the system screen opens, and onActivityResult continues with the stored pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int savingType)
	{
		pendingRequestCode = requestCode;
		pendingRequestType = savingType;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingRequestType = -1;
					break;

				case DialogInterface.BUTTON_POSITIVE:
					// Opens the system write-settings page for this package. The return arrives in
					// onActivityResult under request code 50.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.talvalia.anna.All.fayrouz2018"));
					startActivityForResult(intent, 50);
					break;

				default:
					pendingRequestCode = -1;
					pendingRequestType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		});
	}

	// Hands the given playlist to the service, keeping the track the service is currently on
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.prepare();
				// When the service's playlist matches neither the activity's nor the new one, the
				// method returns and the service keeps its own list. Otherwise the new playlist
				// takes over the service's current track.
				if (!currentPlaylist.matches(playlist))
				{
					if (!currentPlaylist.isSameAs(newPlaylist))
						return;
					// The service playlist's index is kept if it still points at the service's
					// current item. If it does not, the current item is looked up in the new
					// playlist, first by identity and then by URI. For example, index -1 with
					// current item at URI u, where u sits at position 2 of the new list, gives 2.
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						}
						else
							index = -1;
					}
					// An index that is not valid for the new list, such as -1 when the item is
					// absent, leaves the new playlist's own index as it is.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new playlist carries the service's playback state, so the list and buttons
				// show the right state once it is handed over.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast instance is reused, so a new message replaces the text of the same toast. Null or
	 * empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static boolean isVerbose()
	{
		return false;
	}

	/**
	 * Tints the controls. A color of -1 means the main tint is taken from the toolbar theme's text
	 * color; any other value is used directly. The secondary tint for shuffle and repeat is
	 * derived from the theme's secondary text color, or stays equal to the main tint when the
	 * theme has no toolbar theme.
	 */
	private void applyControlColors(int color)
	{
		if (color == -1)
		{
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
				defaultIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
		}
		else
			defaultIconColor = color;
		accentIconColor = defaultIconColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
			accentIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), defaultIconColor);

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(defaultIconColor);
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(defaultIconColor);
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(defaultIconColor);
	}

	/**
	 * Checks in this order: external storage mounted, playlist present, valid index, not a live
	 * stream, and for ringtones (type 1) a phone radio. Each failure shows a long toast. On
	 * success it starts SetRingtoneService with the item, the playlist folder and the type, and
	 * the outcome is broadcast as RINGTONE_SET or ERROR.
	 */
	private void setAsRingtoneOrSound(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				else
					item = null;
				if (item != null)
				{
					if (item.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					else if (!hasTelephony() && type == 1)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private static boolean isNowPlayingTracked()
	{
		return true;
	}

	/**
	 * Selects the track, gives the service the playlist with autoplay off, and sends the play
	 * action with the track index through startService, so the service runs beyond the binding.
	 * The play happens only when the adapter returns an item for the index and the service is
	 * known.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)audioList.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updateSeekBar look it up again and reload the
			// now-playing text, since it only does so while titleView is null.
			titleView = null;
			// If the service is not bound yet, the play intent is also used to bind; the
			// connection callback then refreshes the seek bar.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private static boolean shouldAutoPlay()
	{
		return false;
	}

	/**
	 * Lower-cases "Audio" and appends the suffix, which gives "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Accepts only 1 (ringtone), 2 (notification) and 4 (alarm) and throws
	 * IllegalArgumentException for any other type, so callers must use these codes.
	 */
	private String getSoundTypeName(int type)
	{
		String name;
		switch (type)
		{
		case 1:
			name = getString(R.string.ringtone);
			break;
		case 2:
			name = getString(R.string.notification_sound);
			break;
		case 4:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Keeps the text in statusText even when the view is missing, so onSaveInstanceState can carry
	 * it over.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * Re-expands the playlist from the resource arrays. It hands the manager a new playlist
	 * carrying the stored modes, then starts the EXPAND action with the array ids and asks for a
	 * save afterwards. The refresh spinner runs until PLAYLIST_EXPANDED arrives or an ERROR
	 * arrives with ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238695.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio238695_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio238695/playlist_719654_605300_238695";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The playlist is handed over through a static slot on the manager and not through the
		// intent; the manager's getPlaylist returns the result the same way.
		Audio238695_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio238695_track_files);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio238695_track_titles);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio238695_track_descriptions);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio238695_track_types);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238695_playlist.json");
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and swaps in the new playlist on later calls. It then
	 * gives the rows the cache, restores the scroll position saved by saveListState, and handles a
	 * pending needsRefresh.
	 */
	private void updatePlaylistView()
	{
		if (audioList != null)
		{
			if (audioList.getAdapter() == null)
				audioList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio238695));
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)audioList.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			// The rows show the cache entries' states, also when the cache was loaded first.
			((PlaylistAdapter)audioList.getAdapter()).setCache(audioCacheService);
			// listIndex is the first fully visible row saved in onPause or before a refresh, and
			// it defaults to the top.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			// A pending refresh starts the first track only if the service is stopped, or is
			// paused on another playlist; the flag is cleared either way.
			if (needsRefresh && playlist != null && audioService != null)
			{
				boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameAsService)
					playTrackAt(0);
				needsRefresh = false;
			}
		}
	}

	/**
	 * The stored name wins, with OFF as the default. valueOf throws IllegalArgumentException for
	 * an unknown stored name. The fallback to the playlist or the service is reached only when no
	 * preferences object comes back.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.example.app.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same rules as getRepeatMode, with PLAYLIST_MODE and a default of SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.example.app.All.fayrouz2018.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Saves the list position and, when a playlist exists, its playback state name and current
	 * index to this activity's private preferences.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, and it is stored as 0.
			if (firstVisible == -1)
				firstVisible = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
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
	 * True only when the service's playlist is the same one as the activity's. Seeking, the pause
	 * button and all player broadcasts depend on this check.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23 no such permission exists, so the answer is always true.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Stopping the blink also forces the label back to visible, since it could stop on a hidden
	 * tick.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE counts as none,
	 * and then the ringtone option is hidden and refused.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Starts the refresh item's progress view. If the menu does not exist yet, the request is
	 * recorded so onCreateOptionsMenu can start it.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.g.b(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * Also clears any deferred start, so a later menu creation does not show the spinner.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.g.a(refreshMenuItem);
		startProgressWhenReady = false;
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Looks up the seek bar again on every call, because onStop drops it. It is enabled only for
	 * the active playlist; there it gets the track's duration as its maximum, shows the position
	 * and total time, and starts progressUpdater while playing.
	 */
	private void updateSeekBar()
	{
		// -1 from the service stands for unknown and shows 0:00, in the same way for the position
		// and for the duration below.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlaylistActive())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if (titleView == null)
						setStatusText(audioService.getNowPlayingText());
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
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
					seekBar.setProgress(0);
				// User drags move the player only for the active playlist, but the time label
				// follows the thumb in both cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlaylistActive())
								audioService.seekTo(progress);
							setCurrentTimeText(formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}

	/**
	 * Saves the playlist to the JSON file through the manager service, with the playlist passed in
	 * its static slot.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.Audio238695.PlaylistManager.action.SAVE", null, this,
				Audio238695_PlaylistManager.class);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238695_playlist.json");
		Audio238695_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Negative positions, such as a row that is no longer bound, are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position >= 0)
		{
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id selects the action and its item id carries the row position;
	 * onContextItemSelected reads both back. The track info entry needs an item, and the ringtone
	 * entry needs a phone radio.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio238695_activity_title);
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

	/**
	 * Asks the shared helper, with the "material" key, whether the parent screen can be reached.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request 50 is the return from the write-settings screen. If access is now granted and a
	 * request is pending, the flow moves on to the storage step; otherwise the pending pair is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRequestType != -1)
					requestStoragePermission(pendingRequestCode, pendingRequestType);
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestType = -1;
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
	 * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
	 * Pause and stop only send the action to a known service. Previous and next go through the
	 * service for the active playlist, or only move the local selection and redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				if (isPlaylistActive())
					startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = audioList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlaylistActive())
					startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = audioList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new
				// mode.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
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

	/**
	 * The group id picks the action and the item id is the playlist position. For example,
	 * choosing alarm on row 4 gives group 3 and item 4, then requestStoragePermission(3, 4), then
	 * setAsRingtoneOrSound(4, 4), and 4 is also the alarm type. Unknown groups, and items with id
	 * -1, go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean handled;
		if (itemId != -1)
		{
			switch (item.getGroupId())
			{
			// Groups 1–3 go straight to the storage step if settings can be written, and to the
			// write-settings screen first if not.
			case 1:
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(1, itemId);
						break;
					}
					requestWriteSettingsPermission(1, itemId);
				}
				break;
			case 2:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(2, itemId);
						break;
					}
					requestWriteSettingsPermission(2, itemId);
				}
				break;
			case 3:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(3, itemId);
						break;
					}
					requestWriteSettingsPermission(3, itemId);
				}
				break;
			// Shares the row's text built by buildNowPlayingText. If that text is empty it falls
			// back to "listening to" with the app's name.
			case 4:
				if (shareMenuEnabled)
				{
					Intent intent;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							String text = buildNowPlayingText(audioItem);
							String shareText = text.length() == 0
									? getString(R.string.listening_to, ThemeColors.getName(this, appLabelId)) : text;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			// Stores the row's item and opens the progress dialog. onPrepareDialog(3) then starts
			// the fetch for pendingTrackItem.
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Groups 11 and 12 download the row's file, the first with autoplay and the second
			// without. A bound cache service is called directly; otherwise a DOWNLOAD intent
			// starts it. Non-downloadable items and live streams are skipped.
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
							audioCacheService.download(audioItem.uri, false, true);
						else
						{
							Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", true);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri, false, false);
							break;
						}
						Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			case 14:
				playTrackAt(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrackAt(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause (16) and stop (17) apply only to the current row of the active playlist.
			case 16:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Resets a row's stored position to 0. The current track of the active playlist is
			// also sought to 0. The rows are redrawn only if something was reset.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean changed;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.putInt(playlist.getUri(itemId), 0);
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.putInt(playlist.getUri(itemId), 0);
						changed = true;
					}
					else
						changed = false;
					if (changed)
					{
						RecyclerView.Adapter adapter = audioList.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the row's cached file, either directly through a bound cache service or
			// through a DELETE intent.
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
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
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else
			handled = super.onContextItemSelected(item);
		return handled;
	}

	/**
	 * Inflates the control bar, wires the buttons, sets up the list, restores the saved state, and
	 * then obtains the playlist. It loads through the manager when the playlist is expandable,
	 * builds it from the resource arrays when it is not, and only waits for broadcasts when the
	 * manager is already busy. It ends by applying the theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio238695_activity_title);
		// The control bar stub is inflated without a fixed id, so its views keep their own ids.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		audioList = (RecyclerView)findViewById(R.id.recycler);
		audioList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		audioList.setLayoutManager(layoutManager);
		if (appLabelId == -1)
			appLabelId = ThemeColors.getDefault(this);
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			// Chained assignment: the saved flag goes into both showingTrackInfo and the local.
			boolean wasShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// The track info is being restored if a fetch was in progress or the dialog was
			// showing.
			restoringTrackInfo = pendingTrackItem != null ? true : wasShowing;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			restoringTrackInfo = false;
		needsRefresh = false;
		if (!Audio238695_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio238695_track_types,
					R.array.Audio238695_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The load accepts a saved playlist up to one day old (86400000 ms). While the
				// info dialog is involved, the limit is 0.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// A playlist that is not expandable is built directly from the four resource
				// arrays with the stored modes.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio238695/playlist_719654_605300_238695";
				Playlist.PlaylistExpander filledBuilder = builder.withResources(this, R.array.Audio238695_track_files,
						R.array.Audio238695_track_titles, R.array.Audio238695_track_descriptions,
						R.array.Audio238695_track_types);
				filledBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				filledBuilder.shuffleMode = getShuffleMode();
				filledBuilder.repeatMode = getRepeatMode();
				filledBuilder.ownerClassName = getClass().getName();
				playlist = filledBuilder.build();
				updatePlaylistView();
			}
		}
		else
		{
			// While the manager is busy, the result comes by broadcast. A fresh start still works
			// out whether a refresh item is needed, and an expansion in progress shows the
			// spinner.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio238695_track_types,
						R.array.Audio238695_track_files);
			if (Audio238695_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}
		// The hardware volume keys adjust the media stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
			lastRotation = defaultDisplay.getRotation();
		applyControlColors(-1);
	}

	/**
	 * Dialog 2 is the track info view and dialog 3 the fetch progress. The info view is kept in
	 * trackInfoView for onPrepareDialog. Closing or cancelling dialog 2 clears showingTrackInfo,
	 * and cancelling dialog 3 stops the fetch and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case 2:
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
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					if (currentTask != null)
					{
						currentTask.cancel(true);
						currentTask = null;
						pendingTrackItem = null;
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
	 * Keeps the refresh item only when needRefreshAction is set and starts a spinner that was
	 * requested earlier. The share item is shown as an action when shareAsAction is set, and
	 * removed otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareAsAction)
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
		else
			menu.removeItem(R.id.share);
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Cancels any fetch, stops the blinker and drops the service reference; unbinding already
	 * happened in onStop.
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
		pendingTrackItem = null;
		if (blinker != null)
		{
			blinker.stop();
		}
		audioService = null;
	}

	/**
	 * Share prefers the service's now-playing text plus the URI of a remote current item, then the
	 * local current track, and finally "listening to" with the app name. Shuffle entries return
	 * false so the superclass also sees them. Repeat entries count as handled only when a playlist
	 * exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
		case R.id.share:
		{
			String text = "";
			// The no_track placeholder is not shared as a title.
			if (audioService != null && audioService.hasTrack())
			{
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, nowPlaying);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote())
				{
					if (text.length() > 0)
						text = text + " ";
					text = text + currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
				text = buildNowPlayingText(playlist.getCurrentItem());
			String shareText = text.length() == 0
					? getString(R.string.listening_to, ThemeColors.getName(this, appLabelId)) : text;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		// Always answers with the no-current-track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position on every pause, so updatePlaylistView can restore it.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 fills each field and hides any section whose text is empty. Dialog 3 starts the
	 * fetch for pendingTrackItem, whose result goes to onTrackInfoReady through the listener
	 * classes.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted because the dialog is not laid out yet; scrolling
						// at once would have no effect.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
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
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// Live streams whose URL matches lastBadHtml skip the network and show empty
					// info.
					if (isNewMetadata(item.uri))
					{
						pendingTrackItem = item;
						MetadataFetchTask.ResultListener shoutcastListener = new Audio238695$16(this, item);
						MetadataFetchTask task = new MetadataFetchTask(shoutcastListener);
						currentTask = task;
						task.execute(new String[]{item.uri});
					}
					else
						onTrackInfoReady(item, TrackInfo2.empty());
				}
				else
				{
					pendingTrackItem = item;
					TrackInfoListener tagListener = new Audio238695$17(this, item);
					// Asset tracks are read from an asset file descriptor, and other tracks from
					// their URI.
					if (item.isAsset())
					{
						AssetTrackInfoTask task = new AssetTrackInfoTask(tagListener);
						currentTask = task;
						try
						{
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path is the playlist folder plus the URI, for example
							// folder "music" and uri "a.mp3" give "music/a.mp3". With no folder,
							// or an empty one, the URI alone is used.
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the fetch is abandoned and empty info
							// is shown through the handler.
							e.printStackTrace();
							currentTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										onTrackInfoReady(item, TrackInfo2.empty());
									}
								});
							}
						}
					}
					else
					{
						FileInfoTask task = new FileInfoTask(tagListener);
						currentTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else if (handler != null)
			{
				// With no item to fetch, the progress dialog is removed in a posted runnable, once
				// the current dialog callback has returned.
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

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes before the menu is
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int checkedId;
				switch (mode)
				{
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
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Maps request codes 1, 2 and 3 to types 1, 2 and 4, and acts only when the first result is a
	 * grant. An empty result, as when the request is interrupted, does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtoneOrSound(pendingRequestType, 1);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtoneOrSound(pendingRequestType, 2);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtoneOrSound(pendingRequestType, 4);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending pair is cleared after every result, including codes passed on to the
		// superclass.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * On return to the screen, an expandable playlist is refreshed to match the manager's state: a
	 * playlist that was expanded is expanded again, and a saved one is reloaded with the one-day
	 * limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio238695_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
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
	 * Marks that the activity is handing over a non-configuration instance; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the fetch item, the dialog texts, the spinner and refresh flags, and the status text
	 * so onCreate can restore them.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; if it is not
		// saved, onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

	/**
	 * Binds the playback service once, registers the player, ringtone and manager receivers, and
	 * in podcast mode also binds the cache and registers its receiver. It ends with a seek bar
	 * refresh.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);
		// bindRequested stops a second bind while the first connection is still pending.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.talvalia.anna.All.fayrouz2018.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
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
				registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.talvalia.anna.All.fayrouz2018.Audio238695.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238695.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238695.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.talvalia.anna.All.fayrouz2018.Audio238695.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
		// The podcast player keeps remote tracks in the download cache.
		if (playbackMode == PlayerType.PODCAST)
		{
			if (!cacheBound)
				bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			if (audioCacheServiceReceiver == null)
			{
				IntentFilter filter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
				filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
				filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
				filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
				filter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				audioCacheServiceReceiver = new AudioCacheServiceReceiver();
				registerReceiver(audioCacheServiceReceiver, filter);
			}
		}
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio238695_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheUpdateTask != null)
		{
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		// Every bind and registration made in onStart is undone here, and each flag or field is
		// reset so the next onStart repeats the work.
		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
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
		// The cached views are dropped so they are looked up again, and the status text reloads on
		// the next refresh.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * A background of -1 leaves the control bar as it is. The text color goes to
	 * applyControlColors, where -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		if (backgroundColor != -1)
		{
			toolbarSwatch = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarSwatch);
		}
		applyControlColors(textColor);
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
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist, apply the stored modes over the
	 * file's, sync it with the service and refresh the list and icons. NOT_LOADED starts an
	 * expansion. An ERROR carrying ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean syncService = true;
			String action = intent.getAction();
			if ("com.talvalia.anna.All.fayrouz2018.Audio238695.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The direct hand-over below is skipped when there is no service, or when the
				// service plays a different playlist.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					syncService = false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio238695_PlaylistManager.getPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					// The stored preferences win over the modes read from the file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateModeIcons();
					// The loaded playlist is saved back right away.
					savePlaylist();
					// syncService can only be true when audioService is non-null, because of the
					// check above.
					if (syncService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isPlaybackTracked();
					updateSeekBar();
					isVerbose();
					if (audioService != null && isPlaylistActive()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startBlinking();
					shouldAutoPlay();
				}
			}
			else if ("com.talvalia.anna.All.fayrouz2018.Audio238695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
				expandPlaylist();
			else if ("com.talvalia.anna.All.fayrouz2018.Audio238695.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					syncService = false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Audio238695_PlaylistManager.getPlaylist();
				if (expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateModeIcons();
					if (syncService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					shouldAutoPlay();
				}
				// Any EXPANDED broadcast ends the spinner, even one without a playlist.
				stopRefreshProgress();
			}
			else if (!"com.talvalia.anna.All.fayrouz2018.Audio238695.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.talvalia.anna.All.fayrouz2018.Audio238695.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache broadcasts. LOADED starts a CacheUpdateTask, ERROR shows its message, and
	 * any other action with AUTOPLAY set plays the track at the broadcast URI. Each broadcast also
	 * gives the adapter the cache again.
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
				cacheUpdateTask = new CacheUpdateTask();
				cacheUpdateTask.activity = Audio238695.this;
				cacheUpdateTask.execute();
			}
			else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action))
				showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
			else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && playlist != null)
				// Downloaded to be played: it plays from the cache.
				playTrackAt(playlist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
			shouldAutoPlay();
			// The rows show each entry's state.
			PlaylistAdapter adapter = (PlaylistAdapter)audioList.getAdapter();
			if (adapter != null)
				adapter.setCache(audioCacheService);
		}
	}

	/**
	 * Player broadcasts are ignored unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlaylistActive())
			{
				if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
					intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
					// Preparing shows the new text and resets the bar, Stopped clears the bar,
					// buttons and status, Playing restarts progress updates, and Paused starts the
					// blink. The rows are redrawn after every state change.
					switch (AudioService.PlaybackState.valueOf(state))
					{
					case Preparing:
						if (audioService != null)
							setStatusText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// After a stop the status is blanked, unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setStatusText("");
						break;
					case Playing:
						isPlaybackTracked();
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
					}
					RecyclerView.Adapter adapter = audioList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else
						isVerbose();
				}
				else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					isNowPlayingTracked();
					String text = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track placeholder. A non-empty text is blanked
					// when the service is stopped, so a stopped player shows nothing.
					if (text != null && text.length() != 0)
					{
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track)))
							text = "";
					}
					else
						text = getString(R.string.no_track);
					setStatusText(text);
				}
				else if (!"com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED".equals(action)
						&& "com.talvalia.anna.All.fayrouz2018.broadcast.ERROR".equals(action))
				{
					// A player error replaces the status text with its message.
					String error = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");
					if (error != null)
						setStatusText(error);
				}
			}
		}
	}

	// Empties the texts that the track info dialog shows.
	static void clearTrackInfoFields(Audio238695 activity)
	{
		activity.trackInfoTitle = "";
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = "";
	}

	// A new track info starts at the top of the dialog.
	static void prepareTrackInfoView(Audio238695 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	// Scrolls the track info view, once the dialog has made it, to the kept position.
	static void updateTrackInfoView(Audio238695 activity)
	{
		if (activity.trackInfoView != null)
			activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
	}

	// Brings the cache entries of the playlist in line with the files on disk and the player state
	final class CacheUpdateTask extends AsyncTask
	{
		/**
		 * Must be set before execute; the receiver assigns it to this activity.
		 */
		Audio238695 activity;

		/**
		 * Runs off the UI thread, reads the activity's fields and the service states, and writes
		 * cache entries. It returns true when any entry changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean storageAvailable = CacheSettings.isStorageAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// An inactive playlist has no current track, so an empty item is compared and
					// no row counts as current.
					AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// Per item: complete entries whose file is gone, or whose storage is
					// unavailable, are marked incomplete. Queued entries are downloaded when
					// auto-download is on. Playing or streaming entries that are not the current track
					// are set back to STOPPED. The current track's entry follows the service
					// state. The cancel check is made once per item.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.contains(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A downloaded entry is marked not downloaded when storage is
								// unavailable or its file is gone. For example, a file deleted
								// outside the app flips its flag to false.
								if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFilePresent(url)))
								{
									activity.audioCacheService.putBoolean(url, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are downloaded only while auto-download is on,
								// and only when the item is downloadable and not a live stream.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.download(item.uri, false, false);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!active || !isCurrent))
								{
									activity.audioCacheService.putEntry(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// Resetting non-current entries first means the current entry ends
							// with the service's state: STREAMING or PLAYING while playing, PAUSED
							// while paused.
							if (active && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.putEntry(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.audioCacheService.putEntry(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.putEntry(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player, only the downloaded flags are checked against the files.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.audioCacheService.contains(url) && activity.audioCacheService.getItem(url).downloaded
									&& !(storageAvailable && activity.isCachedFilePresent(url)))
							{
								activity.audioCacheService.putBoolean(url, false);
								changed = true;
							}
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
				changed = false;
			}
			// The boxed result reaches onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * The rows are redrawn only when the task finished uncancelled and changed something.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.audioList != null)
			{
				RecyclerView.Adapter adapter = activity.audioList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
