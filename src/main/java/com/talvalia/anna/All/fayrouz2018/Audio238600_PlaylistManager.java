/*
 * Runs LOAD, EXPAND and SAVE requests one intent at a time on the IntentService worker thread, and
 * reports each outcome with a broadcast. The current playlist sits in a static field shared across
 * the process. LOAD and EXPAND replace it on success, and SAVE writes whatever it holds, so EXPAND
 * and SAVE act on the result of an earlier LOAD or setCurrentPlaylist. Each step records its
 * status both in a volatile field and in private shared preferences, which the static query
 * methods read without a service instance. A CANCEL intent is caught on the main thread in
 * onStartCommand, which flags the running loader or expander and stops the service.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio238600_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives any one service instance; onHandleIntent replaces it only after a
	 * successful load or expansion.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The worker thread writes the task fields and onStartCommand and onDestroy read them on the
	 * main thread; volatile lets a cancel reach the task currently in use.
	 */
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile Playlist.PlaylistLoader fileTask;
	/**
	 * Set by a CANCEL intent; checked after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
	 * report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns null when the read is cancelled or fails, or when the file is stale, missing or
	 * unreadable. Only a returned playlist sets FRESH. On cancel the status stays as the caller
	 * set it, and a failure gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS)
	{
		Playlist pl = null;
		// A new loader per call, stored in the field so a CANCEL arriving during the read can mark
		// this one.
		fileTask = new Playlist.PlaylistLoader();

		if (fileTask != null)
		{
			try
			{
				// The time is taken before the read, so time spent loading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();

				fileTask.load(this, filename);

				if (fileTask.isCancelled() == true || fileTask.hasFailed() == true)
				{
					if (fileTask.hasFailed() == true)
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return pl;
				}

				// With maxAgeMS 86400000 and a file stamped 7200000 ms before now, age is 7200000
				// and the playlist is returned; at 90000000 ms it is STALE and null is returned.
				long age = now - fileTask.timestamp;

				// A saved playlist older than maxAgeMS, or dated in the future, is stale; maxAgeMS <= 0 accepts any age.
				if (maxAgeMS <= 0 || (age >= 0 && age <= maxAgeMS))
				{
					pl = fileTask.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	/**
	 * Reads the status written by setStatus, so code outside the service can query it with any
	 * ContextWrapper; gives UNKNOWN before anything has been stored, and valueOf throws
	 * IllegalArgumentException if the stored text is not an enum constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp =
			context.getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio238600.PlaylistManager", MODE_PRIVATE);

		if (sp != null && sp.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}

	/**
	 * Success moves the status from SAVING to SAVED and sends PLAYLIST_SAVED; a null playlist, a
	 * null or empty filename or an IOException ends in ERROR_SAVING with an error broadcast that
	 * carries the filename when one was given.
	 */
	private void savePlaylist(Playlist pl, String filename)
	{
		if (pl != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistLoader(pl);

			if (fileTask != null)
			{
				try
				{
					fileTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction("com.talvalia.anna.All.fayrouz2018.Audio238600.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					// Returning here skips the error path below.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the in-memory copy and commits synchronously, so a getStatus call made right after
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sp =
			getSharedPreferences("com.talvalia.anna.All.fayrouz2018.Audio238600.PlaylistManager", MODE_PRIVATE);

		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();

			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is the current status, so callers set the error status before calling this;
	 * the filename and ID extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.talvalia.anna.All.fayrouz2018.Audio238600.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistID != null)
		{
			broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}

		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; a load is cancelled by setting its loader's state,
		// and any pending or running expander is cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (fileTask != null && (fileTask.isPending() == true || fileTask.isRunning() == true))
			{
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expandTask != null && (expandTask.isPending() == true || expandTask.isRunning() == true))
		{
			expandTask.cancel();
		}

		super.onDestroy();
	}

	public Audio238600_PlaylistManager()
	{
		super("Audio238600_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.talvalia.anna.All.fayrouz2018.Audio238600.PlaylistManager.action.LOAD".equals(action))
			{
				// Set first so isLoadingOrExpanding reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				final long maxAge = intent.getLongExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename != null && !"".equals(filename))
				{
					Playlist pl = loadPlaylist(filename, maxAge);

					// Any of the three cancel signals, including the expander field set by an
					// earlier EXPAND, turns the outcome into CANCELLED_LOADING, so a null result
					// from a cancelled read is not reported as PLAYLIST_NOT_LOADED.
					if (cancelled == true || (fileTask != null && fileTask.isCancelled() == true) || (expandTask != null && expandTask.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (pl != null)
					{
						if (pl != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.talvalia.anna.All.fayrouz2018.Audio238600.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist get the new one; the status stays FRESH
							// as loadPlaylist set it.
							currentPlaylist = pl;
							broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						// The status set by loadPlaylist is STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction("com.talvalia.anna.All.fayrouz2018.Audio238600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
				else
				{
					// A null or empty filename fails at once, without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.talvalia.anna.All.fayrouz2018.Audio238600.PlaylistManager.action.EXPAND".equals(action))
			{
				// Expansion works on the current shared playlist; if there is none, the result is
				// ERROR_EXPANDING with no playlist ID.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = getCurrentPlaylist();
				Playlist expandedPl = null;

				if (pl != null)
				{
					final String plID = pl.id;
					// A missing resource extra leaves ID 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResID = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID = intent.getIntExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME");
					// Saving follows only when SAVE_AFTER_EXPANDING is true and the filename is
					// not empty; a null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveFile = "".equals(filename) ?
						false : intent.getBooleanExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}
					else
					{
						if (pl != null)
						{
							Resources res = getResources();

							if (res != null)
							{
								// The expander takes the ID and title, and the lines below copy
								// the remaining metadata, so the built playlist keeps them; plID
								// was captured earlier for the error broadcasts.
								expandTask = new Playlist.PlaylistExpander(pl.id, pl.title);

								if (expandTask != null)
								{
									String[] files = res.getStringArray(filesResID);
									String[] titles = res.getStringArray(titlesResID);
									String[] descriptions = res.getStringArray(descriptionsResID);
									String[] trackTypes = res.getStringArray(trackTypesResID);

									expandTask.description = pl.description;
									expandTask.author = pl.author;
									expandTask.image = pl.image;
									expandTask.category = pl.category;
									expandedPl = expandTask.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A cancelled expander overrides any result it produced.
					if (expandTask != null && expandTask.isCancelled() == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plID);
					}
					else if (expandedPl != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPl != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.talvalia.anna.All.fayrouz2018.Audio238600.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current before the broadcast and
							// before the optional save, so the status runs EXPANDED, then SAVING,
							// then SAVED or ERROR_SAVING.
							currentPlaylist = expandedPl;
							broadcast.putExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.PLAYLIST_ID", expandedPl.id);
							sendBroadcast(broadcast);
						}

						if (saveFile)
						{
							savePlaylist(expandedPl, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.talvalia.anna.All.fayrouz2018.Audio238600.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Writes whatever is current; a null current playlist or a missing filename ends
				// in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(),
					intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.talvalia.anna.All.fayrouz2018.Audio238600.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread when each intent arrives, before it is queued, so CANCEL takes
	 * effect while another intent is still running on the worker; super still queues it, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startID)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.talvalia.anna.All.fayrouz2018.Audio238600.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;

				if (fileTask != null)
				{
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expandTask != null)
				{
					expandTask.cancel();
				}

				// Stopping leads to onDestroy, which checks the running tasks again.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startID);
	}
}
