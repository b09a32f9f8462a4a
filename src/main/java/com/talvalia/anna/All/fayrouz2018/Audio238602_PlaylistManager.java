/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action in onHandleIntent. Each step records its progress through setStatus,
 * which also persists it to shared preferences so the static getStatus and is... helpers can read
 * it from any context. Outcomes are reported by broadcasts. The loaded or expanded playlist is
 * kept in a static field that EXPAND and SAVE work on, so a LOAD or setCurrentPlaylist must come
 * first. CANCEL is caught in onStartCommand on the main thread, which flags the service and
 * cancels the active loader or expander.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio238602_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance and outlives a single run of the service within
	 * the process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * In-memory copy of the last status set; broadcastError and the NOT_LOADED broadcast read it
	 * for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio238602_PlaylistManager() {
		super("Audio238602_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the load succeeds and the file is fresh; every other outcome
	 * returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long expiryMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Time is taken before loading, so the age is measured from the start of the
				// request.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled load returns null without changing status, so the caller's LOADING
				// stays set. A failed load sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Nothing was loaded.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with the default expiry of 86400000 ms and a file stamped 25 hours
					// ago, age is 90000000, which is over the limit, so the result is STALE.
					long ageMillis = nowMillis - loader.timestamp;

					// An expiry of zero or less turns the age check off; a negative age, meaning a
					// timestamp in the future, also counts as stale.
					if ((expiryMillis > 0)
							&& ((ageMillis < 0) || (ageMillis > expiryMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any component without a
	 * service instance; UNKNOWN if nothing was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.example.app.All.fayrouz2018.Audio238602.PlaylistManager", 0);

		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, null or empty filename, or an IOException all fall through to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				// Cannot save!
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent bcast = new Intent();
				bcast.setAction("com.talvalia.anna.All.fayrouz2018.Audio238602.PlaylistManager.broadcast.PLAYLIST_SAVED");
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
				bcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(bcast);
				// Returning here keeps the success path from reaching the error steps below.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first so broadcastError, which reads this.status, reports the new
		// value.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.example.app.All.fayrouz2018.Audio238602.PlaylistManager", 0);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist id extras are added only when not null.
	 */
	private void broadcastError(String filename, String id) {
		Intent bcast = new Intent();
		bcast.setAction("com.talvalia.anna.All.fayrouz2018.Audio238602.PlaylistManager.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			bcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
		}

		if (id != null) {
			bcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", id);
		}

		sendBroadcast(bcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while status is SAVING, so a save in progress is left
		// to finish.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.talvalia.anna.All.fayrouz2018.Audio238602.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
				// Default maximum age is one day in milliseconds.
				final long expiryMillis = intent.getLongExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, expiryMillis);

					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent bcast = new Intent();
						bcast.setAction("com.talvalia.anna.All.fayrouz2018.Audio238602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING.
						bcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());
						bcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(bcast);
					} else if (playlist != null) {
						Intent bcast = new Intent();
						bcast.setAction("com.talvalia.anna.All.fayrouz2018.Audio238602.PlaylistManager.broadcast.PLAYLIST_LOADED");
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the broadcast so receivers can read
						// it at once.
						setCurrentPlaylist(playlist);
						bcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(bcast);
					}
				}
			} else if ("com.talvalia.anna.All.fayrouz2018.Audio238602.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String id = playlist.id;
					// The four array resource ids default to 0 when absent; the arrays are passed
					// to expand in files, titles, descriptions, types order.
					final int filesId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int artTypesId = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
					// Saving follows expansion only when the flag is set and the filename is not
					// empty.
					final boolean saveAfterExpansion = (!"".equals(filename))
							&& intent.getBooleanExtra(
									"com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					Playlist expandedPlaylist = null;

					// The cancel flag is checked once, before the resources are read; a cancel
					// after this point is seen through the expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						final Resources res = getResources();

						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									playlist.id,
									playlist.title);

							if (expander != null) {
								final String[] files = res.getStringArray(filesId);
								final String[] titles = res.getStringArray(titlesId);
								final String[] descriptions = res.getStringArray(descriptionsId);
								final String[] artTypes = res.getStringArray(artTypesId);
								// A local copy means the volatile field is read once for the whole
								// setup.
								final Playlist.PlaylistExpander newExpander = expander;
								newExpander.author = playlist.author;
								newExpander.image = playlist.image;
								newExpander.description = playlist.description;
								newExpander.category = playlist.category;
								expandedPlaylist = newExpander.expand(files, titles, descriptions, artTypes).build();
							}
						}
					}

					// A cancelled expander takes precedence over a null result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					} else {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							Intent bcast = new Intent();
							bcast.setAction("com.talvalia.anna.All.fayrouz2018.Audio238602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							bcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(bcast);
						}

						// The save runs after the EXPANDED broadcast; savePlaylist moves status on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpansion) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			} else if ("com.talvalia.anna.All.fayrouz2018.Audio238602.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE acts on whatever playlist is current, from an earlier LOAD or EXPAND.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME"));
			} else if ("com.talvalia.anna.All.fayrouz2018.Audio238602.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches a job already
	 * running on the worker; super still queues it, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.talvalia.anna.All.fayrouz2018.Audio238602.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// stopSelf leads to onDestroy, which again cancels any pending or running
				// expander.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
