/*
 * Runs an audio player screen. It shows a playlist in a RecyclerView, drives a bound AudioService
 * with play, pause, stop, skip and seek intents, and mirrors the service's state back through
 * broadcast receivers. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded or expanded by the Audio238701_PlaylistManager service, whose broadcasts
 * replace currentPlaylist and resync it with the service's copy. Services are bound and receivers
 * registered in onStart and released in onStop, so receivers deliver only between those two calls.
 * Shuffle and repeat modes live in a preferences file and are copied onto both playlists. Context
 * menu rows lead to track info dialogs, sharing, cache downloads, and a permission chain that ends
 * in setting a track as a ringtone, notification or alarm sound.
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
import com.talvalia.anna.All.fayrouz2018.Playlist.PlaylistExpander;
import com.talvalia.anna.All.fayrouz2018.Playlist.RepeatMode;
import com.talvalia.anna.All.fayrouz2018.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own button click, row click and row context-menu listener; onCreate wires
 * the buttons to it, and refreshAdapter hands it to the adapter it creates.
 */
public class Audio238701 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean firstRun = true;

	/**
	 * Shared by every instance and used only by isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	private int toolbarColor;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. Binding is asynchronous,
	 * so nearly every method checks it for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True while cacheConnection is bound. Only the podcast player type binds the cache service,
	 * in onStart.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Started when the cache broadcasts LOADED, and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Content of the track info dialog (id 2). It is inflated in onCreateDialog and filled in
	 * onPrepareDialog from the trackInfo fields below.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's ScrollView. It is saved across recreation and reapplied
	 * each time the dialog is prepared.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while the progress dialog (id 3) is up. It is saved
	 * under GettingTrackInfo so that a recreated activity knows a fetch was running.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch task, kept so that cancelling the progress dialog, or onDestroy, can
	 * cancel it.
	 */
	Loadable infoFetchTask;
	/**
	 * Compared with a live stream's uri before fetching: an equal uri skips the fetch and shows
	 * empty info.
	 */
	volatile String lastErrorHtml;

	/**
	 * True when the track resources hold entries the playlist manager must expand. It decides
	 * between loading through the manager and building the playlist directly.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or adapter refresh starts track 0. onCreate clears it.
	 */
	private boolean refreshPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action from the options menu. It is null until the menu is created, and stays
	 * null when refreshNeeded is false.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the spinner is wanted but the menu item does not exist yet. onCreateOptionsMenu
	 * starts the spinner once the item exists, and the flag is saved across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the refresh action stays in the menu. It is true for expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog is open. It is cleared by the dialog's button or by
	 * cancelling it.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist. It is replaced by playlist manager broadcasts, or by the service's
	 * equal playlist when the service connects.
	 */
	private Playlist currentPlaylist;

	private Cache playlistLoader;

	/**
	 * View references are looked up lazily and nulled in onStop. A null trackTitleView also tells
	 * updateSeekBar to reload the now-playing text.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

    /**
     * Stays -1 until onCreate replaces it with ThemeColors.getDefault. Share text uses it for a
     * fallback name when nothing is playing.
     */
    int stationId = -1;
	/**
	 * The pending sound-setting request: 1 is ringtone, 2 notification, 3 alarm and -1 none.
	 * Together with selectedItemId it lives through the settings screen and the permission prompt,
	 * and both are reset to -1 whenever that chain ends.
	 */
	private int requestCode = -1;
	/**
	 * The playlist position taken from the context menu item id for the pending request.
	 */
	private int selectedItemId = -1;
	/**
	 * Reread from PodcastPreferences in each onStart. PODCAST adds the cache service and its
	 * receiver.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, so that repeated messages update a single toast.
	 */
	private Toast toast = null;
	private int activeIconColor = -536870913;
	private int inactiveIconColor = -536870913;

	/**
	 * serviceBindRequested stops onStart and playTrackAt from both binding while a bind is under
	 * way. onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Feature switches read by onCreateContextMenu and onContextItemSelected. None of them is
	 * assigned anywhere but here.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	/**
	 * The last text put in the title view. It is saved across recreation and compared with the
	 * no_track string when playback stops.
	 */
	private String statusText;
	private boolean blinkVisible = false;
	/**
	 * Made along with the activity. Fetch callbacks use it to post dialog changes onto the thread
	 * that created it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			// The service instance is reached through the reference that the binder holds.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference
					.get();
			serviceBound = true;

			// The seek bar and the play and pause buttons can be set up only once the service is
			// known.
			updateSeekBar();

			// A service that is already paused makes the current time blink, as the Paused
			// broadcast does.
			if (audioService.getPlaybackState() == PlaybackState.Paused) {

				if (blinkController != null) {
					blinkController.start();
				}
			}

			// Sync the activity's playlist with the one held by the service.
			if (currentPlaylist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null
						&& servicePlaylist.size() != 0) {

					// When the service's non-empty playlist is the same as ours, its object
					// replaces ours in both the activity and the adapter. Autoplay is turned off,
					// so nothing starts on connect. A non-empty but different service playlist is
					// left untouched.
					if (currentPlaylist.isSameAs(servicePlaylist)) {
						currentPlaylist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = ((PlaylistAdapter) playlistView
								.getAdapter());

						if (adapter != null) {
							adapter.setPlaylist(
									servicePlaylist);
						}
					}
				} else {
					// An empty or missing service playlist takes ours, with autoplay off.
					audioService.setPlaylist(
							currentPlaylist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A refresh requested before the connection arrived starts the first track now.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			// The icons follow the saved modes, which getShuffleMode and getRepeatMode read from
			// preferences.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			// Once the connection is made, the cache service is asked to load its saved entries.
			// Its LOADED broadcast then starts CacheSyncTask through AudioCacheServiceReceiver.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference
					.get();
			cacheBound = true;
			audioCacheService.queueLoad("Audio238701_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// A lost connection also drops the loader reference.
			playlistLoader = null;
		}
	};

	/**
	 * Each tick flips the current time view between visible and invisible, so a paused position
	 * blinks. It is started on Paused and stopped, with the view forced visible, on Playing,
	 * Preparing and Stopped.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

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
	 * Refreshes the seek bar once, then reposts itself one second later while the service reports
	 * playing. It therefore stops on its own at pause or stop. updateSeekBar starts it.
	 */
	private Runnable seekUpdater = new Runnable() {

		@Override
		public void run() {

			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}

			// The position is in milliseconds, the same unit as the duration updateSeekBar sets as
			// the bar's maximum. -1 means no position, and the text then shows 0:00.
			int ms = audioService.getPosition();

			if (ms != -1) {
				seekBar.setProgress(ms);
				setCurrentTimeText(
						TimeFormatter.format(ms));
			} else {
				seekBar.setProgress(ms);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(seekUpdater, 1000);
			}
		}
	};

	/**
	 * Builds the listening_to sentence for one item. For example, title Song, artist A, no album
	 * and year 1999 give Song (A, 1999). A remote item then gets a space and its uri. An untitled
	 * item uses its uri alone, and a null item, or one with neither title nor uri, gives the
	 * template an empty string.
	 */
	private String buildListeningText(AudioItem item) {
		String listeningTo = "";

		if (item != null) {
			listeningTo = item.title;

			if ((listeningTo != null) && (listeningTo.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// Parts are joined with commas in the order artist, album, year. The brackets
				// appear only when at least one part is present.
				if (hasArtist || hasAlbum || hasYear) {
					listeningTo += " (";

					if (hasArtist) {
						listeningTo += artist;

						if (hasAlbum) {
							listeningTo += ", " + album;
						}

						if (hasYear) {
							listeningTo += ", " + year;
						}
					} else if (hasAlbum) {
						listeningTo += album;

						if (hasYear) {
							listeningTo += ", " + year;
						}
					} else if (hasYear) {
						listeningTo += year;
					}

					listeningTo += ")";
				}

				if (item.isRemote()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}

					listeningTo += item.uri;
				}
			} else {
				String uri = item.uri;

				if ((uri != null) && (uri.length() > 0)) {
					listeningTo = item.uri;
				} else {
					listeningTo = "";
				}
			}
		}

		return getString(R.string.listening_to, listeningTo);
	}

	/**
	 * The second half of the sound-setting chain. If storage permission is already granted, it
	 * acts at once and clears the pending request. Otherwise the stored requestCode doubles as the
	 * permission request code, so onRequestPermissionsResult can pick the sound type. When the
	 * platform asks for a rationale, a confirm dialog comes first, and only its positive button
	 * requests the permission.
	 */
	private void requestWriteStoragePermission(int requestCode,
			int selectedItemId) {
		this.requestCode = requestCode;
		this.selectedItemId = selectedItemId;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

			// Codes 1, 2 and 3 match the context menu groups for ringtone, notification and alarm.
			switch (requestCode) {

			case 1:
				setItemAsSound(this.selectedItemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setItemAsSound(this.selectedItemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setItemAsSound(this.selectedItemId, RingtoneManager.TYPE_ALARM);
				break;
			}

			this.requestCode = -1;
			this.selectedItemId = -1;

		} else if (ActivityCompat.shouldShowRequestPermissionRationale(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Any answer other than the positive button drops the pending request.
					switch (which) {

					case DialogInterface.BUTTON_NEGATIVE:
						Audio238701.this.requestCode = -1;
						Audio238701.this.selectedItemId = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						ActivityCompat
								.requestPermissions(
										Audio238701.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										Audio238701.this.requestCode);
						break;

					default:
						Audio238701.this.requestCode = -1;
						Audio238701.this.selectedItemId = -1;
						break;
					}
				}
			};

			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					Audio238701.this.requestCode = -1;
					Audio238701.this.selectedItemId = -1;
				}
			};

			showConfirmDialog(
					getString(R.string.file_save_permission_request),
					listener, cancelListener);
		} else {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		}
	}

	/**
	 * Asks the playlist manager to read the saved JSON playlist, passing the largest age it may
	 * accept in milliseconds. The answer returns to playlistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long freshnessLimitMilliseconds) {

		Intent intent = new Intent("com.talvalia.anna.All."+"fayrouz2018."+
				"Audio238701.PlaylistManager.action.LOAD", null, this,
				Audio238701_PlaylistManager.class);

		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238701_playlist.json");
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessLimitMilliseconds);

		startService(intent);
	}

	/**
	 * Called when a track info fetch finishes. It clears the pending item and task at once. Then,
	 * on the handler, it fills the fields that onPrepareDialog reads and swaps the progress dialog
	 * (3) for the info dialog (2).
	 */
	void showTrackInfo(AudioItem item, TrackInfo2 info) {
		pendingTrackInfoItem = null;
		infoFetchTask = null;

		if (handler != null) {

			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);

					// Null, or the very object TrackInfo2.empty() returns, counts as no stream
					// info: the title is the item's alone and the stream section stays empty.
					if (info != null
							&& info != TrackInfo2.empty()) {
						String eol = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0) {
							// With a song title from the stream, the title becomes the item title,
							// a blank line, and then the song title.
							trackInfoTitle = item.title
									+ eol
									+ eol + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Builds five lines: online or offline depending on whether status is
						// non-zero, then current and unique listeners, peak listeners, maximum
						// listeners and bitrate.
						StringBuilder infoString = new StringBuilder(

						(info.status != 0) ?

						getString(R.string.metadata_status_online)
								:

								getString(R.string.metadata_status_offline))

								.append(eol)

								.append(

								getString(
										R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners))
								.append(eol)
								.append(

										getString(
												R.string.metadata_peak_listeners,
												info.peakListeners))
								.append(eol)
								.append(

										getString(
												R.string.metadata_max_listeners,
												info.maxListeners))
								.append(eol).append(
										getString(
												R.string.metadata_bitrate,
												info.bitrate));

						trackInfoShoutcast = infoString.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always blank on this path, so onPrepareDialog
					// hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new info always opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null uri that differs from lastErrorHtml. A null uri counts as not different,
	 * so onPrepareDialog shows empty info for it.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return html != null
				&& !html.equals(lastErrorHtml);
	}

	/**
	 * Shows the message with the caller's click and cancel listeners attached. Those listeners,
	 * not this method, decide what happens to the pending request.
	 */
	private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

		new android.support.v7.app.c.a(this).b(
				message).a(clickListener).b(
				clickListener).a(cancelListener).b().show();
	}

	/**
	 * Only colour tells the modes apart. SHUFFLE keeps the current drawable in the active colour;
	 * any other mode resets the drawable and uses the inactive colour.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {

			switch (shuffleMode) {

			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to both our playlist and the service's, updates the icon, and saves the
	 * mode's name under PLAYLIST_MODE, which getShuffleMode reads back. commit writes
	 * synchronously, so the next getShuffleMode call already sees the new value.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {

		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;

			// Turning shuffle on reorders our playlist straight away.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}

		Playlist servicePlaylist;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			// Only reshuffle the service's playlist if it isn't ordered like ours.
			if (shuffleMode == ShuffleMode.SHUFFLE
					&& (currentPlaylist == null || !servicePlaylist.hasSameOrder(currentPlaylist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences data = getSharedPreferences("com.sample.studio.All."+"fayrouz2018."+"AudioActivity",
				Context.MODE_PRIVATE);

		if (data != null) {
			SharedPreferences.Editor editor = data.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS keeps the plain drawable; both
	 * use the active colour. OFF and unknown modes use the plain drawable in the inactive colour.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatView != null) {

			switch (repeatMode) {

			case OFF:
				repeatView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Gives the mode to the service directly and to our playlist, then stores it under REPEAT_MODE
	 * in the same preferences file that getRepeatMode reads.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences data = getSharedPreferences("com.sample.studio.All."+"fayrouz2018."+"AudioActivity",
				Context.MODE_PRIVATE);

		if (data != null) {
			SharedPreferences.Editor editor = data.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service holds our playlist, so a service busy with another playlist leaves our play button
	 * showing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean thisPlaying = playing && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}

		if (playButton != null) {

			if (thisPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}

		if (pauseButton != null) {

			if (thisPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks up the path the cache service keeps for the uri and checks that the file exists on
	 * disk. It is false without a bound cache or with a null or empty uri.
	 */
	private boolean cachedFileExists(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getString(uri)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the service's place in it. When
	 * the service's playlist does not match ours but isSameAs the new one, the track index is
	 * carried over. It uses the service's own index if that still points at its current item, and
	 * otherwise searches the new playlist by item and then by uri. For example, if the service
	 * plays an item but reports index -1 and indexOf finds the item at 4, the new playlist's index
	 * becomes 4.
	 */
	private void syncServicePlaylist(Playlist playlist) {

		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				if (!servicePlaylist.matches(currentPlaylist)) {

					// A service holding some other playlist is left alone, and nothing is handed
					// over.
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}

					int position = servicePlaylist.getCurrentIndex();

					if (position == -1 || !AudioItem.areSame(
							servicePlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();

						if (current != null) {
							position = playlist.indexOf(current);

							if (position == -1) {
								position = playlist.indexOfUri(current.uri);
							}
						} else {
							position = -1;
						}
					}

					// A position of -1, meaning nothing was found, leaves the new playlist's own
					// index as it was.
					if (playlist.isValidIndex(position)) {
						playlist.setCurrentIndex(position);
					}
				}

				// The new playlist takes over the service's playback state.
				playlist.playbackState = audioService.getPlaybackState();
			}

			// Also reached when the service had no playlist at all, which hands ours over.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	private void showToast(String message) {

		// A null or empty message shows nothing.
		if (message == null || message.length() <= 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * The first half of the chain on devices where writing system settings needs approval. The
	 * positive button opens the system screen for this package with request code 50.
	 * onActivityResult then checks again and continues with requestWriteStoragePermission.
	 */
	private void requestWriteSettingsPermission(int requestCode,
			int selectedItemId) {
		this.requestCode = requestCode;
		this.selectedItemId = selectedItemId;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {

				case DialogInterface.BUTTON_NEGATIVE:
					Audio238701.this.requestCode = -1;
					Audio238701.this.selectedItemId = -1;
					break;

				case DialogInterface.BUTTON_POSITIVE:

					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent, 50);
					break;

				default:
					Audio238701.this.requestCode = -1;
					Audio238701.this.selectedItemId = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				Audio238701.this.requestCode = -1;
				Audio238701.this.selectedItemId = -1;
			}
		};

		showConfirmDialog(
				getString(R.string.write_settings_permission_request), listener,
				cancelListener);
	}

	private void setTotalTimeText(String text) {

		if (totalTimeView == null) {
			totalTimeView = ((TextView) findViewById(R.id.time_total));
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * -1 means no foreground colour was given, so the active colour comes from the toolbar theme's
	 * primary colour. Without a theme it keeps its previous value. Shuffle and repeat start in the
	 * inactive colour; updateShuffleIcon and updateRepeatIcon recolour them by mode.
	 */
	private void applyThemeColors(int foregroundColor) {

		if (foregroundColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);

			if (themeId != 0) {
				this.activeIconColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			this.activeIconColor = foregroundColor;
		}

		// Inactive starts as the active colour; only a toolbar theme gives it a separate secondary
		// colour derived from the active one.
		this.inactiveIconColor = this.activeIconColor;

		int themeId = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);

		if (themeId != 0) {
			this.inactiveIconColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.getThemedContext(this, themeId), this.activeIconColor);
		}

		// The transport buttons, the title and both times take the active colour.
		ImageView play = ((ImageView) findViewById(R.id.play));

		if (play != null) {
			play.setColorFilter(this.activeIconColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView stop = ((ImageView) findViewById(R.id.pause));

		if (stop != null) {
			stop.setColorFilter(this.activeIconColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView status = ((TextView) findViewById(R.id.track_title));

		if (status != null) {
			status.setTextColor(this.activeIconColor);
		}

		TextView currentTime = ((TextView) findViewById(R.id.time_current));

		if (currentTime != null) {
			currentTime.setTextColor(this.activeIconColor);
		}

		ImageView prev = ((ImageView) findViewById(R.id.prev));

		if (prev != null) {
			prev.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = ((ImageView) findViewById(R.id.next));

		if (next != null) {
			next.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = ((ImageView) findViewById(R.id.indicator_shuffle));

		if (shuffle != null) {
			shuffle.setColorFilter(this.inactiveIconColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = ((ImageView) findViewById(R.id.indicator_repeat));

		if (repeat != null) {
			repeat.setColorFilter(this.inactiveIconColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = ((TextView) findViewById(R.id.time_total));

		if (totalTime != null) {
			totalTime.setTextColor(this.activeIconColor);
		}
	}

	/**
	 * The last step of the sound-setting chain. It checks that external storage is mounted, that
	 * the position names an item, that the item is not a live stream and, for ringtones, that the
	 * device has telephony. Each failure shows a long toast, most of them naming the sound type.
	 * Success hands the item, the playlist folder and the type to SetRingtoneService.
	 */
	private void setItemAsSound(int itemPosition, int ringtoneType) {

		if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			Toast.makeText(
					this,
					getString(

							R.string.unable_to_set_no_external_storage,
							getTypeName(ringtoneType)),

					Toast.LENGTH_LONG).show();
		} else {

			if (currentPlaylist != null) {
				AudioItem item = null;

				if (currentPlaylist.isValidIndex(itemPosition)) {
					item = currentPlaylist.getItem(itemPosition);
				}

				if (item != null) {

					if (item.type
							.isLiveStream()) {
						Toast.makeText(
								this,
								getString(

										R.string.unable_to_set_live_stream,
										getTypeName(ringtoneType)),

								Toast.LENGTH_LONG).show();
					} else if (hasTelephony() == false
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra(
								"com.talvalia.anna.All.fayrouz2018.SetRingtoneService.AUDIO_FOLDER",
								currentPlaylist.folder);
						intent.putExtra(
								"com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private void setCurrentTimeText(String text) {

		if (currentTimeView == null) {
			currentTimeView = ((TextView) findViewById(R.id.time_current));
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Points our playlist at the index, hands the playlist to the service with autoplay off, and
	 * sends the play action with TRACK_INDEX. Nothing is sent when the adapter has no item at that
	 * index or no service is known.
	 */
	private void playTrackAt(int selectedIndex) {

		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(selectedIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView
				.getAdapter();
		AudioItem item = adapter != null ? adapter
				.getItem(selectedIndex) : null;

		if (item != null && audioService != null) {
			audioService
					.setPlaylist(currentPlaylist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra(
					"com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX",
					selectedIndex);
			startService(intent);

			// Clearing the view reference makes updateSeekBar reload the now-playing text for the
			// new track.
			trackTitleView = null;

			// The play intent doubles as the bind intent when no connection exists yet. If a
			// connection exists, the seek bar is refreshed instead.
			if (serviceBound == false) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Returns audio_event: the text Audio_ in lowercase, followed by event.
	 */
	private static String getEventName() {
		return ("Audio" + "_").toLowerCase() + "event";
	}

	/**
	 * Maps the three RingtoneManager types to display names. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		String name = null;

		switch (type) {

		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	/**
	 * The text is also kept in statusText, so it is saved with the instance state and shown again
	 * by onCreate.
	 */
	private void setTrackTitleText(String message) {
		statusText = message;

		if (trackTitleView == null) {
			trackTitleView = ((TextView) findViewById(R.id.track_title));
		}

		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	/**
	 * Asks the playlist manager to build the playlist from the resource arrays and then save it.
	 * An expander with the id, the saved modes and the owner class goes into the manager's static
	 * slot first, and the intent carries the resource ids and the file name. The answer arrives as
	 * PLAYLIST_EXPANDED or ERROR, and both can stop the spinner started here.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent(
				"com.talvalia.anna.All.fayrouz2018."+
						"Audio238701.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio238701_PlaylistManager.class);

		PlaylistExpander expander = new PlaylistExpander(
				this);
		expander.id = "Audio238701"
				+ "/"
				+ "playlist_719654_605300_238701";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio238701_PlaylistManager.setCurrentPlaylist(
				expander.build());

		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio238701_track_files);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio238701_track_titles);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio238701_track_descriptions);
		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio238701_track_types);

		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238701_playlist.json");
		intent.putExtra(
				"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Shows currentPlaylist, creating the adapter on first use. The adapter is given the cache
	 * service every time, and the list scrolls back to the row savePlaylistState stored under
	 * listIndex, or 0 if none was stored.
	 */
	private void refreshAdapter() {

		if (playlistView != null) {

			if (playlistView.getAdapter() == null) {
				playlistView.setAdapter(new PlaylistAdapter(
						this, this, this, currentPlaylist,
						R.layout.audio_list_row_audio238701));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView
						.getAdapter();

				if (adapter != null) {
					adapter.setPlaylist(currentPlaylist);

				}
			}

			// The rows show the cache entries' states, also when the cache was loaded first.
			((PlaylistAdapter) playlistView.getAdapter()).setCache(audioCacheService);

			SharedPreferences data = getPreferences(Context.MODE_PRIVATE);

			if (data != null) {
				int listOffset = data.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listOffset);
				}
			}

			// A pending refresh starts track 0 only when the service is stopped, or paused on
			// another playlist. Playback of this list is therefore never restarted.
			if (refreshPending && currentPlaylist != null && audioService != null) {
				boolean serviceHasThisPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !serviceHasThisPlaylist)) {
					playTrackAt(0);
				}

				refreshPending = false;
			}
		}
	}

	/**
	 * The saved preference decides, and the stored default is OFF. valueOf throws if the stored
	 * name matches no constant. The playlist, service and OFF fallbacks apply only when no mode
	 * came from preferences.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode planetMode = null;

		SharedPreferences data = getSharedPreferences("com.sample.studio.All."+"fayrouz2018."+"AudioActivity",
				Context.MODE_PRIVATE);

		if (data != null) {
			planetMode = RepeatMode.valueOf(data.getString("REPEAT_MODE",
					RepeatMode.OFF.name()));
		}

		if (planetMode == null) {

			if (currentPlaylist != null) {
				planetMode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				planetMode = audioService.getRepeatMode();
			} else {
				planetMode = RepeatMode.OFF;
			}
		}

		return planetMode;
	}

	/**
	 * Works like getRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the stored default.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode planetMode = null;

		SharedPreferences data = getSharedPreferences("com.sample.studio.All."+"fayrouz2018."+"AudioActivity",
				Context.MODE_PRIVATE);

		if (data != null) {
			planetMode = ShuffleMode.valueOf(data.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name()));
		}

		if (planetMode == null) {

			if (currentPlaylist != null) {
				planetMode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				planetMode = audioService.getShuffleMode();
			} else {
				planetMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return planetMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is. With a playlist, it also stores the
	 * playlist's playback state name and current index in the activity's own preferences. It runs
	 * from onPause and before a refresh, so refreshAdapter can scroll back.
	 */
	private void savePlaylistState() {

		if (layoutManager != null) {
			int position = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			position = position != RecyclerView.NO_POSITION ? position : 0;

			SharedPreferences data = getPreferences(Context.MODE_PRIVATE);

			if (data != null) {
				SharedPreferences.Editor editor = data.edit();

				if (editor != null) {
					editor.putInt("listIndex", position);

					if (currentPlaylist != null) {
						editor.putString("playerState",
								currentPlaylist.playbackState.name());
						editor.putInt("currentTrack",
								currentPlaylist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a playlist the same as ours, whether it is playing, paused
	 * or stopped. Most controls use it to choose between driving the service and moving only our
	 * own cursor.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && currentPlaylist != null
				&& currentPlaylist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no separate approval, so the result is always true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * A device with no telephony manager counts as having telephony; only a phone type of NONE
	 * says otherwise.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Without the menu item, refreshAnimating records the request, and onCreateOptionsMenu calls
	 * this method again once the item exists.
	 */
	private void startRefreshSpinner() {

		if (refreshMenuItem != null) {
			android.support.v4.view.g.b(refreshMenuItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	/**
	 * The flag is cleared either way, so a recreated menu does not restart the spinner.
	 */
	private void stopRefreshSpinner() {

		if (refreshMenuItem != null) {
			android.support.v4.view.g.a(refreshMenuItem);
		}

		refreshAnimating = false;
	}

	/**
	 * Reconnects the seek bar to the service. The bar is enabled only when the service holds our
	 * playlist. With a track loaded, the maximum becomes the duration, the position and both times
	 * are set, and seekUpdater starts while playing. Drags by the user seek the service and update
	 * the current time text.
	 */
	private void updateSeekBar() {
		seekBar = ((SeekBar) findViewById(R.id.seekbar));

		if (seekBar != null) {

			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title reloads from the service only after playTrackAt or onStop has
					// cleared the view reference.
					if (trackTitleView == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}

					int ms = audioService.getPosition();

					if (ms != -1) {
						seekBar.setProgress(ms);
						setCurrentTimeText(
								TimeFormatter.format(ms));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// Starts the once-a-second refresh, which stops itself when playback ends.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

						// Progress set by code, such as seekUpdater's, is ignored, so the bar does
						// not seek the service back.
						if (fromUser) {

							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}

								setCurrentTimeText(
										TimeFormatter.format(progress));
							}
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Saves currentPlaylist to the same JSON file that loadPlaylist reads. The playlist goes
	 * through the manager's static slot before the intent is sent; the intent carries only the
	 * file name.
	 */
	private void savePlaylistToDisk() {

		Intent intent = new Intent("com.talvalia.anna.All."+"fayrouz2018."+
				"Audio238701.PlaylistManager.action.SAVE",
				null, this, Audio238701_PlaylistManager.class);

		intent.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", "Audio238701_playlist.json");
		Audio238701_PlaylistManager.setCurrentPlaylist(
				currentPlaylist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position) {

		// Negative positions are ignored; any other tap plays that row.
		if (position >= 0) {
			playTrackAt(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's item id is the row position and its group id is the action;
	 * onContextItemSelected reads both back. Track info (group 6) needs an item at that row, and
	 * the ringtone entry (group 1) needs telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {

		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem item = currentPlaylist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (allowRingtone && hasTelephony() == true) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (allowNotificationSound) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (allowAlarmSound) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (allowShare) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio238701_activity_title);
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
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 returns from the write-settings screen. If approval was given and a request is
	 * still pending, the chain continues with the storage permission; otherwise the pending
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 50) {

			if (canWriteSettings()) {

				if (this.requestCode != -1 && selectedItemId != -1) {
					requestWriteStoragePermission(this.requestCode,
							selectedItemId);
				}
			} else {
				this.requestCode = -1;
				selectedItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {

		if (view != null) {
			int id = view.getId();

			// Play hands our playlist to the service and resumes from its current index, or 0
			// without a playlist.
			if (id == R.id.play) {

				if (audioService != null) {
					audioService
							.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra(
							"com.talvalia.anna.All.fayrouz2018.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist
									.getCurrentIndex() : 0);
					intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}

			} else if (id == R.id.pause) {

				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.stop) {

				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.prev) {

				// With our playlist in the service, prev and next go to the service. Otherwise
				// only our cursor moves, and the list is redrawn to show it.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getRewindAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (currentPlaylist != null) {
					currentPlaylist
							.previous();

					RecyclerView.Adapter adapter = playlistView
							.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.next) {

				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getSkipAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (currentPlaylist != null) {
					currentPlaylist
							.advance(AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = playlistView
							.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.indicator_shuffle) {

				// Each tap toggles between SEQUENTIAL and SHUFFLE, and a toast names the result.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {
				// Each tap moves one step round OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast naming the new mode.
				RepeatMode planetMode = getRepeatMode();

				switch (planetMode) {

				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,

							getString(

									R.string.repeating_current_song));

					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,

							getString(R.string.repeat_is_off));

					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id is the row position set in onCreateContextMenu. An id of -1, and unknown groups,
	 * go to the superclass. Every handled group returns true, even when its guard did nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		boolean success = false;

		if (position != -1) {
			int groupId = item.getGroupId();

			switch (groupId) {

			case 1:

				if (allowRingtone) {

					// Writing settings must be approved before storage permission is asked. Either
					// path ends in setItemAsSound.
					if (canWriteSettings()) {
						requestWriteStoragePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}

				break;
			case 2:

				if (allowNotificationSound) {

					if (canWriteSettings()) {
						requestWriteStoragePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}

				break;
			case 3:

				if (allowAlarmSound) {

					if (canWriteSettings()) {
						requestWriteStoragePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}

				break;
			case 4:

				if (allowShare) {
					Intent shareIntent = null;

					if (currentPlaylist != null) {

						AudioItem sharedItem = currentPlaylist
								.getItem(position);

						if (sharedItem != null) {
							String listeningTo = buildListeningText(sharedItem);

							// When the item yields no text, the name ThemeColors gives for
							// stationId fills the sentence.
							String intro = listeningTo
									.length() != 0

									? listeningTo :

									getString(
											R.string.listening_to,
											ThemeColors
                                                    .getName(this, stationId));

							shareIntent = new Intent(
									Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, intro);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}

				break;
			case 6:

				if (currentPlaylist != null) {
					AudioItem item2 = currentPlaylist
							.getItem(position);

					if (item2 != null) {
						item2.type
								.isLiveStream();

						// Showing the progress dialog makes onPrepareDialog start the fetch for
						// this item.
						pendingTrackInfoItem = item2;
						showDialog(3);
					}
				}

				break;
			case 11:

				if (currentPlaylist != null) {
					AudioItem item2 = currentPlaylist
							.getItem(position);

					if (item2 != null
							&& item2.isDownloadable()
							&& !item2.type
									.isLiveStream()) {

						// A bound cache service downloads directly; otherwise an intent starts the
						// service with the same uri and an autoplay flag of true.
						// AudioCacheServiceReceiver plays the row for a broadcast that carries
						// AUTOPLAY as true.
						if (audioCacheService != null) {
							audioCacheService.download(item2.uri,
									false, true);
						} else {
							Intent intent = new Intent(
									"com.talvalia.anna.All."+"fayrouz2018."+
											"AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.talvalia.anna.All."+"fayrouz2018."+
											"extra.FROM_URI",
									item2.uri);
							intent.putExtra("com.talvalia.anna.All."+"fayrouz2018."+
											"extra.AUTOPLAY",
									true);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}

				break;
			case 12:

				if (currentPlaylist != null) {
					AudioItem item2 = currentPlaylist
							.getItem(position);

					if (item2 != null
							&& item2.isDownloadable()
							&& !item2.type
									.isLiveStream()) {

						// Same as the download above, but with autoplay false, so the track is
						// only cached.
						if (audioCacheService != null) {
							audioCacheService.download(item2.uri,
									false, false);
						} else {
							Intent intent = new Intent(
									"com.talvalia.anna.All."+"fayrouz2018."+
											"AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.talvalia.anna.All."+"fayrouz2018."+
											"extra.FROM_URI",
									item2.uri);
							intent.putExtra("com.talvalia.anna.All."+"fayrouz2018."+
											"extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}

				break;
			case 13:

				if (currentPlaylist != null) {

					// Cancelling needs the bound service; there is no intent fallback.
					if (audioCacheService != null) {
						AudioItem item2 = currentPlaylist
								.getItem(position);

						if (item2 != null) {
							audioCacheService.cancelDownload(item2.uri);
						}
					}
				}

				break;
			case 14:
				playTrackAt(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrackAt(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:

				if (audioService != null && currentPlaylist != null) {

					// Pause and stop act only when the service holds our playlist and this row is
					// its current track.
					if (currentPlaylist.isSameAs(audioService.getPlaylist()) == true &&
							currentPlaylist.isCurrentIndex(position)) {

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}

				break;
			case 17:

				if (audioService != null && currentPlaylist != null) {

					if (currentPlaylist.isSameAs(audioService.getPlaylist()) == true &&
							currentPlaylist.isCurrentIndex(position)) {

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}

				break;
			case 18:

				if (audioService != null && currentPlaylist != null) {
					boolean refresh = false;

					if (currentPlaylist.isSameAs(audioService.getPlaylist()) == true &&
							currentPlaylist.isCurrentIndex(position)) {

						// For the current track, the service seeks to 0. For any row, the cache
						// stores 0 under the row's uri. The list is redrawn only when one of these
						// happened.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService
									.putInt(
											currentPlaylist.getUri(position),
											0);
						}

						refresh = true;
					} else if (audioCacheService != null) {
						audioCacheService
								.putInt(
										currentPlaylist.getUri(position),
										0);
						refresh = true;
					}

					if (refresh) {
						RecyclerView.Adapter adapter = playlistView
								.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			case 19:

				if (currentPlaylist != null) {
					AudioItem item2 = currentPlaylist
							.getItem(position);

					if (item2 != null) {

						// Deletes the cached file directly or, with no bound cache, through a
						// DELETE intent to the cache service.
						if (audioCacheService != null) {
							audioCacheService.deleteFile(item2.uri);
						} else {
							Intent intent = new Intent(
									"com.talvalia.anna.All."+"fayrouz2018."+
											"AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.talvalia.anna.All."+"fayrouz2018."+
											"extra.FROM_URI",
									item2.uri);
							startService(intent);
						}
					}
				}

				break;
			default:
				return super.onContextItemSelected(item);
			}

			success = true;
		} else {
			success = super.onContextItemSelected(item);
		}

		return success;
	}

	/**
	 * Sets up the controls and the list, and restores the track info and menu state saved by
	 * onSaveInstanceState. It then obtains a playlist: through the manager when the playlist is
	 * expandable, otherwise built at once from the resource arrays. Binding to services is left to
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio238701_activity_title);

		// The stub is replaced by the music controls layout before any control is looked up,
		// because the buttons live inside it.
		ViewStub viewStub = ((ViewStub) findViewById(R.id.music_controls));

		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID, the inflated controls keep the ID from their own layout rather
			// than being given a new one.
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();

			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = ((ImageButton) findViewById(R.id.prev));

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = ((ImageButton) findViewById(R.id.next));

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = ((ImageButton) findViewById(R.id.indicator_shuffle));

		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = ((ImageButton) findViewById(R.id.indicator_repeat));

		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		playlistView = ((RecyclerView) findViewById(R.id.recycler));
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = ThemeColors.getDefault(this);
        }

		boolean loadFirstTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");

			// A fetch that was running when the activity went away, or an open info dialog, sets
			// loadFirstTrackInfo. That makes loadPlaylist receive a max age of 0 instead of one
			// day.
			if (pendingTrackInfoItem != null) {
				loadFirstTrackInfo = true;
			} else {
				loadFirstTrackInfo = showingTrackInfo;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");

			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			refreshAnimating = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");

			refreshNeeded = savedInstanceState
					.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;

		// When the manager is idle, this activity starts the work; when it is busy, its broadcast
		// will bring the playlist.
		if (Audio238701_PlaylistManager.isLoadingOrExpanding(this) == false) {

			playlistExpandable =
					Playlist.isExpandable(this,
							R.array.Audio238701_track_types,
							R.array.Audio238701_track_files);

			// Show the refresh icon any time the playlist is expandable.
			if (playlistExpandable) {
				refreshNeeded = true;

				if (showingTrackInfo == false && loadFirstTrackInfo == false) {
					// 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
					loadPlaylist(24L * 60L * 60L
							* 1000L);
				} else {
					loadPlaylist(0);
				}
			} else

			{
				// A playlist with nothing to expand is built here directly from the four resource
				// arrays, carrying the saved modes.
				PlaylistExpander expander = new PlaylistExpander(
						this);
				expander.id = "Audio238701"
						+ "/"
						+ "playlist_719654_605300_238701";
				expander = expander.withResources(
						this,

						R.array.Audio238701_track_files,
						R.array.Audio238701_track_titles,
						R.array.Audio238701_track_descriptions,
						R.array.Audio238701_track_types);
				expander.expandMode = ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();

				currentPlaylist = expander.build();
				refreshAdapter();
			}
		} else {
			// Only a fresh start recomputes expandability; a restored instance keeps its saved
			// flags.
			if (savedInstanceState == null) {

				playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio238701_track_types,
								R.array.Audio238701_track_files);

				refreshNeeded = playlistExpandable;
			}

			// Restore the refresh progress if the manager is still expanding.
			if (Audio238701_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks for the toolbar theme's colours until onToolbarSwatchReady supplies a colour.
		applyThemeColors(-1);
	}

	/**
	 * Id 2 is the track info dialog around trackInfoView; id 3 is the indeterminate progress
	 * dialog shown while info is fetched. Closing or cancelling dialog 2 clears showingTrackInfo,
	 * and cancelling dialog 3 cancels the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogType) {
		Dialog dialog = null;

		switch (dialogType) {

		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.c.a(this)

            .a().a(trackInfoView).a(
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            showingTrackInfo = false;
                        }
                    })

                    .a(new DialogInterface.OnCancelListener() {

                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).b();
			break;

		case 3:
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);

			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					// Only a running fetch is cancelled here, and only then is the dialog removed.
					if (infoFetchTask != null) {
						infoFetchTask.cancel(true);
						infoFetchTask = null;
						pendingTrackInfoItem = null;

						removeDialog(3);
					}
				}
			});

			dialog = progress;
			break;

		default:
			dialog = super.onCreateDialog(dialogType);
			break;
		}

		return dialog;
	}

	/**
	 * Removes the share or refresh action when it is not wanted. It keeps the refresh item for the
	 * spinner, and starts any spinner requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshAnimating) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels any running fetch and stops the blink, then drops the service reference; the
		// binding itself is released in onStop.
		if (infoFetchTask != null) {
			infoFetchTask.cancel(true);
			infoFetchTask = null;
		}

		pendingTrackInfoItem = null;
		if (blinkController != null) {
			blinkController.stop();
		}
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;
		int id = item.getItemId();

		switch (id) {

		case R.id.share:

			String listeningTo = "";

			// Share text prefers the service's now-playing text, skipping the no_track
			// placeholder, plus the uri of a remote item. Without a track, it describes our
			// playlist's current item.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();

				if (trackTitle != null
						&& trackTitle.length() > 0
						&& !trackTitle
								.equals(getString(R.string.no_track))) {
					listeningTo = getString(R.string.listening_to, trackTitle);
				}

				AudioItem item2 = audioService.getCurrentItem();

				if (item2 != null && item2.isRemote()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}

					listeningTo += item2.uri;
				}
			} else if (currentPlaylist != null
					&& currentPlaylist.getCurrentIndex() != -1) {
				listeningTo = buildListeningText(currentPlaylist
						.getCurrentItem());
			}

			String intro = listeningTo
					.length() != 0

					? listeningTo :

					getString(
							R.string.listening_to,
							ThemeColors.getName(this, stationId));

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, intro);
			startActivity(shareIntent);

			success = true;
			break;

		case R.id.stop:

			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}

			success = true;
			break;

		case R.id.refresh:
			// The scroll position is saved first, so refreshAdapter can restore it when the
			// expanded playlist arrives.
			savePlaylistState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			success = true;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:

			// Repeat items need a playlist; without one they fall through to the superclass.
			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				success = true;
			} else {
				success = false;
			}

			break;
		case R.id.repeat_mode_single:

			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				success = true;
			} else {
				success = false;
			}

			break;
		case R.id.repeat_mode_all:

			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				success = true;
			} else {
				success = false;
			}

			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			success = true;
			break;
		}

		return success || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and playback state each time the screen leaves the foreground.
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * For id 2, each section is shown only when its text is non-empty, and then filled. For id 3,
	 * this starts the fetch that ends in showTrackInfo, or removes the progress dialog when there
	 * is nothing to fetch.
	 */
	@Override
	protected void onPrepareDialog(int dialogType, Dialog dialog) {
		super.onPrepareDialog(dialogType, dialog);

		if (dialogType == 2) {

			if (showingTrackInfo && trackInfoView != null) {

				TextView titleText = ((TextView) trackInfoView.findViewById(R.id.title_text));

				if (titleText != null) {

					if (trackInfoTitle != null
							&& trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText
								.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = ((TextView) trackInfoView
						.findViewById(R.id.artist_text));

				if (trackInfoArtist != null
						&& trackInfoArtist.length() > 0) {

					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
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

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = ((TextView) trackInfoView.findViewById(R.id.album_text));

				if (trackInfoAlbum != null
						&& trackInfoAlbum.length() > 0) {

					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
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

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = ((TextView) trackInfoView
						.findViewById(R.id.year_text));

				if (trackInfoYear != null
						&& trackInfoYear.length() > 0) {

					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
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

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = ((TextView) trackInfoView.findViewById((

				R.id.shoutcast_text)));

				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {

					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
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

				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = ((TextView) trackInfoView
						.findViewById(R.id.description_text));

				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {

					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);

						if (scrollView != null) {

							// Posted so that the scroll runs after the description text has been
							// laid out.
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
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
		} else if (dialogType == 3) {

			if (pendingTrackInfoItem != null) {
				final AudioItem item = pendingTrackInfoItem;

				if (item.type
						.isLiveStream()) {

					// A uri equal to lastErrorHtml skips the network fetch and shows empty info
					// instead.
					if (isDifferentFromLastHtml(item.uri) == true) {

						pendingTrackInfoItem = item;

						MetadataFetchTask.ResultListener fetchListener = new Audio238701$16(this, item);

						MetadataFetchTask task = new MetadataFetchTask(
								fetchListener);
						infoFetchTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item,
								TrackInfo2.empty());
					}
				} else {

					pendingTrackInfoItem = item;

					// Non-stream items read their details either from an asset file descriptor or
					// from the uri, depending on isAsset.
					TrackInfoListener fileListener = new Audio238701$17(this, item);

					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(
								fileListener);
						infoFetchTask = task;

						try {
							// Asset items are stored relative to the playlist's folder.
							String assetPathUri = item.uri;

							if (currentPlaylist != null && currentPlaylist.folder != null
									&& !"".equals(currentPlaylist.folder)) {
								assetPathUri = currentPlaylist.folder + "/"
										+ assetPathUri;

							}

							AssetFileDescriptor afd = getAssets().openFd(
									assetPathUri);
							task.execute(afd);
						} catch (IOException exception) {
							// On failure, the pending state is cleared and the progress dialog is
							// removed on a later pass of the handler, after the current show has
							// finished.
							exception.printStackTrace();
							infoFetchTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {

								handler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(
								fileListener);
						infoFetchTask = task;
						task.execute(item.uri);
					}
				}
			} else {

				// With no pending item, the progress dialog is removed again.
				if (handler != null) {

					handler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the saved shuffle and repeat
	 * modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem option = menu.findItem(R.id.shuffle_mode);

		if (option != null) {
			SubMenu subMenu = option.getSubMenu();

			if (subMenu != null) {
				ShuffleMode planetMode = getShuffleMode();
				option = subMenu
						.findItem(planetMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);

				if (option != null) {
					option.setChecked(true);
				}
			}
		}

		option = menu.findItem(R.id.repeat_mode);

		if (option != null) {
			SubMenu subMenu = option.getSubMenu();

			if (subMenu != null) {
				RepeatMode planetMode = getRepeatMode();
				int itemId;

				switch (planetMode) {

				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}

				option = subMenu
						.findItem(itemId);

				if (option != null) {
					option.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from requestWriteStoragePermission, and a grant sets the stored row as
	 * that sound. Other codes go to the superclass. Whatever the code or the answer, the pending
	 * request is cleared afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		switch (requestCode) {

		case 1:

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(selectedItemId, RingtoneManager.TYPE_RINGTONE);
			}

			break;
		case 2:

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(selectedItemId, RingtoneManager.TYPE_NOTIFICATION);
			}

			break;
		case 3:

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(selectedItemId, RingtoneManager.TYPE_ALARM);
			}

			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		this.requestCode = -1;
		selectedItemId = -1;
	}

	/**
	 * On returning to an expandable playlist, the manager's status decides: EXPANDED expands
	 * again, and SAVED reloads a copy up to a day old. Other states do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus result = Audio238701_PlaylistManager.getStatus(this);

			if (result == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (result == PlaylistStatus.SAVED) {
				loadPlaylist(24L * 60L * 60L
						* 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys here mirror the ones onCreate reads back. The dialog's live scroll offset is read
	 * only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player service once and registers the receivers that onStop removes. It adds the
	 * cache service and its receiver for the podcast player, then updates the seek bar, which
	 * stays disabled until the connection arrives.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (serviceBound == false && serviceBindRequested == false) {
			serviceBindRequested = true;

			Intent intent = new Intent("com.talvalia.anna.All."+"fayrouz2018."+"audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE", 0);
			// This only binds; play intents are what start the service.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {

			IntentFilter intentFilter = new IntentFilter(
					"com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED");

			intentFilter
					.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED");
			intentFilter
					.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.talvalia.anna.All.fayrouz2018.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {

			IntentFilter intentFilter = new IntentFilter(
					"com.talvalia.anna.All.fayrouz2018.SetRingtoneService.RINGTONE_SET");
			intentFilter
					.addAction("com.talvalia.anna.All.fayrouz2018.SetRingtoneService.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {

			IntentFilter intentFilter = new IntentFilter(
					"com.talvalia.anna.All."+"fayrouz2018."+
							"Audio238701.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction(
							"com.talvalia.anna.All."+"fayrouz2018."+
									"Audio238701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction(
							"com.talvalia.anna.All."+"fayrouz2018."+
									"Audio238701.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction(
							"com.talvalia.anna.All."+"fayrouz2018."+
									"Audio238701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter
					.addAction(
							"com.talvalia.anna.All."+"fayrouz2018."+
									"Audio238701.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// The podcast player keeps remote tracks in the download cache.
		if (playerType == PlayerType.PODCAST) {

			if (!cacheBound) {
				bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			}

			if (audioCacheServiceReceiver == null) {

				IntentFilter intentFilter = new IntentFilter(
						"com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
				intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
				intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
				intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
				intentFilter.addAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
				intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

				audioCacheServiceReceiver = new AudioCacheServiceReceiver();
				registerReceiver(audioCacheServiceReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache sync, unbinds both services, unregisters every receiver, drops view
	 * references and stops the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio238701_PlaylistManager
                .isSavingOrExpanding(this)) {
			savePlaylistToDisk();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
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
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Release references to the player views.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * A muted colour of -1 leaves the controls' background unchanged. The vibrant colour goes to
	 * applyThemeColors, where -1 falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {

		if (mutedColor != -1) {
			toolbarColor = mutedColor;
			LinearLayout controlsPanel = (LinearLayout) findViewById(R.id.music_controls);

			if (controlsPanel != null) {
				controlsPanel.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(vibrantColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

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
	 * LOADED starts CacheSyncTask, and ERROR shows the message. Any other broadcast with AUTOPLAY
	 * true plays the row whose uri it names. Every broadcast ends by giving the adapter the cache
	 * again, so the rows redraw their states.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED".equals(action)) {
				// The loaded entries are brought in line with the files and the player.
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio238701.this;
				cacheSyncTask.execute();
			} else if ("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR".equals(action)) {
				showToast(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE"));
			} else if (intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false) && currentPlaylist != null) {
				// Downloaded to be played: it plays from the cache.
				playTrackAt(currentPlaylist.indexOfUri(intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI")));
			}

			// The rows show each entry's state.
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
		}

	}

	/**
	 * Broadcasts are ignored unless the service holds our playlist, so another playlist playing
	 * elsewhere never changes this screen. State changes drive the buttons, the blink and the seek
	 * bar; position, now-playing text and errors update their own views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isCurrentPlaylistPlaying()) {

				if ("com.talvalia.anna.All.fayrouz2018.broadcast.STATE_CHANGED"
						.equals(action)) {
					String stateString = intent
							.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.STATE");
					intent.getIntExtra(
							"com.talvalia.anna.All.fayrouz2018.extra.PLAYER_TYPE",
							0);

					// valueOf needs the STATE extra to name a PlaybackState; a missing or unknown
					// name throws.
					PlaybackState state = PlaybackState
							.valueOf(stateString);

					switch (state) {

					case Playing:
						updateSeekBar();

						updatePlayPauseButtons(true);

						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;

					case Paused:
						updatePlayPauseButtons(false);

						// A paused position blinks until the next state change.
						if (blinkController != null) {
							blinkController.start();
						}

						break;

					case Preparing:

						// While a track prepares, pause shows and the time resets to 0:00.
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// Reset the position so the time shows 0:00.

						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// A stopped player blanks the title, unless the title already shows
						// no_track.
						if (statusText != null
								&& !statusText
										.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}

						break;

					default:
						break;
					}

					// The rows are redrawn after every state change.
					RecyclerView.Adapter adapter = playlistView
							.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.talvalia.anna.All.fayrouz2018.broadcast.POSITION_CHANGED"
						.equals(action)) {

					if (seekBar != null) {
						int ms = intent
								.getIntExtra(
										"com.talvalia.anna.All.fayrouz2018.extra.SEEK_POSITION", 0);
						seekBar.setProgress(ms);
						setCurrentTimeText(TimeFormatter.format(ms));
					}
				} else if ("com.talvalia.anna.All.fayrouz2018.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					// This local shadows the field; Audio238701.this.statusText is the text last
					// shown.
					String statusText = intent
							.getStringExtra(

							"com.talvalia.anna.All.fayrouz2018.extra.NOW_PLAYING_TEXT");

					// Empty text becomes no_track. New text that arrives while the service is
					// stopped is blanked, unless no_track is already shown.
					if (statusText != null && statusText.length() != 0) {
						if (audioService != null
								&& audioService.getPlaybackState() == PlaybackState.Stopped
								&& Audio238701.this.statusText != null
								&& !Audio238701.this.statusText
										.equals(getString(R.string.no_track))) {
							statusText = "";
						}
					} else {
						statusText = getString(R.string.no_track);
					}

					setTrackTitleText(statusText);
				} else if (!"com.talvalia.anna.All.fayrouz2018.broadcast.TRACK_CHANGED"
						.equals(action)
						&& "com.talvalia.anna.All.fayrouz2018.broadcast.ERROR"
						.equals(action)) {
					String errorMessage = intent
							.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.ERROR_MESSAGE");

					if (errorMessage != null) {
						// An error message replaces the title.
						setTrackTitleText(errorMessage);
					}
				}
			}
		}

	}

	// Empties the texts that the track info dialog shows.
	static void clearTrackInfoFields(Audio238701 activity) {
		activity.trackInfoTitle = "";
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = "";
	}

	// A new track info starts at the top of the dialog.
	static void prepareTrackInfoView(Audio238701 activity) {
		activity.trackInfoScrollY = 0;
	}

	// Scrolls the track info view, once the dialog has made it, to the kept position.
	static void updateTrackInfoView(Audio238701 activity) {
		if (activity.trackInfoView != null) {
			activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
		}
	}

	/**
	 * Walks the playlist in the background to bring cache entries in line with the disk and the
	 * player, and returns whether any entry changed. The loop checks isCancelled at each step, so
	 * the cancel in onStop ends it early. onPostExecute redraws the list only when the task was
	 * not cancelled and something changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute. The task reads the playlist and both services through it.
		 */
		Audio238701 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean refreshNeeded;

			if (activity.currentPlaylist != null
					&& activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoCache = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playlistsMatch = activity.currentPlaylist
							.isSameAs(activity.audioService.getPlaylist());
					// specialItem is the service's current item when the service holds our
					// playlist, and otherwise the empty item.
					AudioItem specialItem = playlistsMatch
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = activity.currentPlaylist.size();
					refreshNeeded = false;

					for (int index = 0;
							index < count && isCancelled() == false;
							index++) {
						AudioItem selectedItem = activity.currentPlaylist.getItem(index);

						if (selectedItem != null) {
							String uri = selectedItem.uri;
							boolean isSelected = selectedItem.isSameAs(specialItem);

							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheObj = activity.audioCacheService.getItem(uri);

								// Drop cached entries whose file is missing.
								if (cacheObj.downloaded
										&& !(cacheEnabled && activity.cachedFileExists(uri))) {
									activity.audioCacheService.putBoolean(uri, false);
									refreshNeeded = true;
								}

								CacheState state = cacheObj.state;

								// With auto-download on, queued entries that are downloadable and
								// not live streams start downloading without autoplay.
								if (autoCache && state == CacheState.QUEUED) {

									if (selectedItem.isDownloadable()
											&& !selectedItem.type.isLiveStream()) {
										activity.audioCacheService
												.download(
														selectedItem.uri,
														false,
														false);
									}
								} else if ((state == CacheState.PLAYING
										|| state == CacheState.STREAMING)
										&& (!playlistsMatch || !isSelected)) {
									activity.audioCacheService.
											putEntry(uri, CacheState.STOPPED);
									refreshNeeded = true;
								}
							}

							// Mirror the player's state onto the selected item.
							if (playlistsMatch && isSelected) {

								if (activity.audioService.isPlaying()) {

									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.
												putEntry(uri, CacheState.STREAMING);
										refreshNeeded = true;
									} else {
										activity.audioCacheService.
												putEntry(uri, CacheState.PLAYING);
										refreshNeeded = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.
											putEntry(uri, CacheState.PAUSED);
									refreshNeeded = true;
								}
							}
						}
					}
				} else {
					// Without a service, only missing files are checked.
					int count = activity.currentPlaylist.size();
					refreshNeeded = false;

					for (int index = 0; index < count && isCancelled() ==
							false; index++) {
						AudioItem current = activity.currentPlaylist.getItem(index);

						if (current != null) {
							String uri = current.uri;

							if (activity.audioCacheService.contains(uri)
									&& activity.audioCacheService.getItem(uri).downloaded
									&& !(cacheEnabled && activity.cachedFileExists(uri))) {
								activity.audioCacheService.putBoolean(uri, false);
								refreshNeeded = true;
							}
						}
					}
				}
			} else {
				refreshNeeded = false;
			}

			return new Boolean(refreshNeeded);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean needsRefresh = (Boolean) result;
			if (isCancelled() == false && needsRefresh
                    && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView
						.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
		}
	}

	/**
	 * Handles the playlist manager's answers. LOADED and EXPANDED both adopt the manager's
	 * playlist with the saved modes, sync it with the service and redraw. LOADED also saves it to
	 * disk and updates the seek bar and blink, while EXPANDED stops the spinner. NOT_LOADED falls
	 * back to expanding, and an ERROR carrying ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean wasServicePlaylist = true;
			String action = intent.getAction();

			if (("com.talvalia.anna.All."+"fayrouz2018.Audio238701.PlaylistManager.broadcast.PLAYLIST_LOADED")
					.equals(action)) {

				// Decided before the playlist is replaced. It stays true when a service exists
				// with no playlist, or with one the same as ours. It is false without a service,
				// which also keeps the later setPlaylist call away from a null service.
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(currentPlaylist)) {
					wasServicePlaylist = false;
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio238701_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylistToDisk();

					// The service then takes the new object in place of its old, equal one.
					if (wasServicePlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getPlaybackState() == PlaybackState.Paused) {

						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if (("com.talvalia.anna.All."+"fayrouz2018.Audio238701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
					.equals(action)) {
				expandPlaylist();
			} else if (("com.talvalia.anna.All."+"fayrouz2018.Audio238701.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
					.equals(action)) {

				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(currentPlaylist)) {
					wasServicePlaylist = false;
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio238701_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (wasServicePlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshSpinner();
			} else if (!("com.talvalia.anna.All."+"fayrouz2018.Audio238701.PlaylistManager.broadcast.PLAYLIST_SAVED")
					.equals(action)
					&& ("com.talvalia.anna.All."+"fayrouz2018.Audio238701.PlaylistManager.broadcast.ERROR")
					.equals(action)) {
				String errorText = intent.getStringExtra(
						"com.talvalia.anna.All."+"fayrouz2018.PlaylistManager.extra.STATUS");

				if (errorText != null) {
					// STATUS must name a PlaylistStatus; valueOf throws otherwise.
					PlaylistStatus error = PlaylistStatus.valueOf(errorText);

					switch (error) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}
}
