/*
 * Runs a background service that keeps a key-to-state cache of audio files, forwards Cache calls
 * to the current cache instance, and drives three helper services through start intents:
 * FileDownloader for downloads, AudioCacheSaver to write the whole cache to a file, and
 * AudioCacheLoader to read one back. Results from those helpers come back as broadcasts to three
 * inner receivers, which update entry states and re-broadcast matching AudioCache events to the
 * rest of the app. Save and load each track one pending file name. When another cache file is
 * current, a load requested through queueLoad waits until the save of that file ends, whether it
 * succeeds or not. Each state change reported by the cache listener is broadcast and also passed
 * to the one listener set on the service.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements Cache by delegating to the cache field, so each Cache method returns a neutral value
 * (an empty item, NONE, an empty string or false) or does nothing while that field is null, which
 * it is after onDestroy.
 */
public class AudioCacheService extends Service implements Cache {
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * Name of the file the current cache was loaded from. It is set only when a load completes and
   * stays empty until then, which queueLoad reads as no cache file in use.
   */
  private String cacheFileName = "";
  /**
   * True from a save request until the saver reports back for the same file; pendingSaveFile holds
   * that name and makes a second request for the same name a no-op.
   */
  private boolean saving;
  private String pendingSaveFile;
  /**
   * Same scheme as saving, for loads: pendingLoadFile blocks a repeated load of the name already
   * in flight.
   */
  private boolean loading;
  private String pendingLoadFile;
  /**
   * Cache file to load once the save in flight ends; empty means nothing is queued.
   */
  private String queuedFileName = "";
  /**
   * Starts as a fresh AudioCacheMap, is replaced by the map a load delivers, and is set to null in
   * onDestroy.
   */
  private Cache cache = new AudioCacheMap();
  /**
   * Single external observer; setListener replaces it, and every cache listener installed here
   * forwards to it after broadcasting.
   */
  private Cache.Listener listener;
  private final Handler handler = new Handler();

  /**
   * From API level TIRAMISU on, registration passes RECEIVER_NOT_EXPORTED so the receiver is not
   * reachable from other apps; older levels use the two-argument form, which takes no such flag.
   */
  private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, filter);
    }
  }

  /**
   * Hands the whole cache to AudioCacheSaver as a parcelable extra together with the target name;
   * the cast throws if the cache is not an AudioCacheMap. Null or empty names, a null cache and a
   * name equal to the pending save are ignored, so repeated requests for one file start only one
   * save.
   */
  private void saveCache(final String file_name) {
    if (file_name == null || file_name.length() <= 0 || cache == null || file_name.equals(pendingSaveFile)) {
      return;
    }
    final Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
    serviceIntent.putExtra("com.example.app.All.fayrouz2018.extra.AUDIO_CACHE", (AudioCacheMap)cache);
    serviceIntent.putExtra("com.example.app.All.fayrouz2018.extra.FILENAME", file_name);
    // State is set before startService so that a repeated call for the same name, even before the
    // saver answers, is caught by the pendingSaveFile check.
    saving = true;
    pendingSaveFile = file_name;
    startService(serviceIntent);
  }

  @Override
  public final CacheItem getItem(final String key) {
    if (cache == null) return CacheItem.empty();
    return cache.getItem(key);
  }

  @Override
  public final boolean contains(final String key) {
    return cache != null && cache.contains(key);
  }

  @Override
  public final boolean delete(final String key) {
    return cache != null && cache.delete(key);
  }

  @Override
  public final CacheItem.CacheState getItemType(final String key) {
    if (cache == null) return CacheItem.CacheState.NONE;
    return cache.getItemType(key);
  }

  @Override
  public final String getString(final String key) {
    if (cache == null) return "";
    return cache.getString(key);
  }

  @Override
  public final String getValue(final String key) {
    if (cache == null) return "";
    return cache.getValue(key);
  }

  @Override
  public final String getName(final String key) {
    if (cache == null) return "";
    return cache.getName(key);
  }

  @Override
  public final String getDirectory() {
    if (cache == null) return "";
    return cache.getDirectory();
  }

  /**
   * Only one listener is kept; passing null stops forwarding, while STATUS_CHANGE broadcasts still
   * go out.
   */
  @Override
  public final void setListener(Cache.Listener listener) {
    this.listener = listener;
  }

  @Override
  public final void putInt(final String key, final int value) {
    if (cache != null) cache.putInt(key, value);
  }

  @Override
  public final void putIntWithState(final String key, final int value, final CacheItem.CacheState type) {
    if (cache != null) cache.putIntWithState(key, value, type);
  }

  @Override
  public final void putEntry(final String key, final CacheItem.CacheState type) {
    if (cache != null) cache.putEntry(key, type);
  }

  @Override
  public final void putString(final String key, final String value) {
    if (cache != null) cache.putString(key, value);
  }

  @Override
  public final void putBoolean(final String key, final boolean value) {
    if (cache != null) cache.putBoolean(key, value);
  }

  /**
   * Returns true when the file is reported as already cached (ALREADY_IN_CACHE broadcast) or a
   * download was started, and false for a null cache, a null or empty name, or unavailable
   * storage. The key is the source URI; later states reach the entry through
   * FileDownloaderReceiver.
   */
  public final boolean download(final String fileName, final boolean overwrite, final boolean playWhenReady) {
    if (cache == null || fileName == null) {
      return false;
    }
    if (fileName.length() <= 0) {
      return false;
    }
    // Check if the file exists in the cache before downloading it.
    if (!overwrite) {
      if (cache.delete(fileName)) {
        final String path = cache.getString(fileName);
        if (new File(path).exists()) {
          // The entry is marked READY and the broadcast tells listeners where the file is, passing
          // the autoplay choice through, so no download is started.
          cache.putEntry(fileName, CacheItem.CacheState.READY);

          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ALREADY_IN_CACHE");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.example.app.All.fayrouz2018.extra.FROM_URI", fileName);
          broadcastIntent.putExtra("com.example.app.All.fayrouz2018.extra.TO_PATH", path);
          broadcastIntent.putExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", playWhenReady);
          sendBroadcast(broadcastIntent);
          return true;
        }
      }
    }
    // Without available storage nothing is queued and false is returned.
    if (CacheSettings.isStorageAvailable()) {
      // QUEUED is set before the downloader starts, which is why cancelDownload ignores an entry
      // still in that state.
      cache.putEntry(fileName, CacheItem.CacheState.QUEUED);
      final File cacheDirectory = new File(cache.getDirectory());
      //noinspection ResultOfMethodCallIgnored
      cacheDirectory.mkdirs();
      // The destination name comes from the cache for this key and is stored back as the entry's
      // string, which is then read again to fill TO_PATH.
      final String destinationFileName = cache.getName(fileName);
      cache.putString(fileName, destinationFileName);
      final Intent serviceIntent = new Intent(this, FileDownloader.class);
      serviceIntent.putExtra("com.example.app.All.fayrouz2018.extra.FROM_URI", fileName);
      serviceIntent.putExtra("com.example.app.All.fayrouz2018.extra.TO_PATH", cache.getString(fileName));
      serviceIntent.putExtra("com.example.app.All.fayrouz2018.extra.ACCEPT_HEADER", "audio/*");
      serviceIntent.putExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", playWhenReady);
      serviceIntent.putExtra("com.example.app.All.fayrouz2018.extra.OVERWRITE", false);
      final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
      unacceptableMimeTypes.add("text/html");
      serviceIntent.putStringArrayListExtra("com.example.app.All.fayrouz2018.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
      startService(serviceIntent);
      return true;
    }
    return false;
  }

  /**
   * Generic ERROR broadcast with an empty FILE extra and no message, used when a failing helper
   * gives no message or no single file applies.
   */
  final void broadcastError() {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.app.All.fayrouz2018.extra.FILE", "");
    sendBroadcast(broadcastIntent);
  }

  /**
   * The state travels as its enum name string; the cache listeners call this for every change
   * before notifying the external listener.
   */
  final void broadcastStatusChange(final String key, final CacheItem.CacheState status) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.STATUS_CHANGE");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.app.All.fayrouz2018.extra.STATUS", status.name());
    broadcastIntent.putExtra("com.example.app.All.fayrouz2018.extra.FILE", key);
    sendBroadcast(broadcastIntent);
  }

  /**
   * Only an entry in DOWNLOADING state gets a CANCEL request to FileDownloader; queued, finished
   * or unknown entries are left alone, and the CANCELLED state is set later when the downloader
   * reports back.
   */
  public final void cancelDownload(final String fromUri) {
    if (cache == null || fromUri == null || fromUri.length() <= 0) return;
    final CacheItem.CacheState status = cache.getItemType(fromUri);
    if (status == CacheItem.CacheState.QUEUED) return;
    if (status != CacheItem.CacheState.DOWNLOADING) return;
    // The explicit intent carries the CANCEL action, so FileDownloader receives it as a start
    // command with the source URI as the key to stop.
    final Intent serviceIntent = new Intent("com.example.app.All.fayrouz2018.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
    serviceIntent.putExtra("com.example.app.All.fayrouz2018.extra.FROM_URI", fromUri);
    startService(serviceIntent);
  }

  /**
   * Returns false for a null cache, an empty name, no storage, or when cache.delete returns false;
   * otherwise returns true at once, while removal of an existing file finishes later and its
   * outcome is only broadcast. An empty stored path returns true with no further change.
   */
  public final boolean deleteFile(final String fileName) {
    if (cache == null || fileName == null || fileName.length() <= 0 || !CacheSettings.isStorageAvailable() || !cache.delete(fileName)) {
      return false;
    }
    final String path = cache.getString(fileName);
    if (path == null || path.length() <= 0) return true;
    if (new File(path).exists()) {
      // The callback receives the task's result: on success the entry's boolean is cleared and it
      // goes back to READY with a DELETED broadcast; on failure an ERROR broadcast carries a
      // formatted message naming the path and the key.
      FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
        @Override
        public final void onResult(final boolean result) {
          if (result) {
            cache.putBoolean(fileName, false);
            cache.putEntry(fileName, CacheItem.CacheState.READY);
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DELETED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.example.app.All.fayrouz2018.extra.FROM_URI", fileName);
            broadcastIntent.putExtra("com.example.app.All.fayrouz2018.extra.TO_PATH", path);
            sendBroadcast(broadcastIntent);
          } else {
            // With an int resource id and a format argument this resolves to
            // Context.getString(int, Object...), not the cache getString(String) defined on this
            // class.
            final String errorMessage = getString(R.string.unable_to_delete_file, path);
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE", errorMessage);
            broadcastIntent.putExtra("com.example.app.All.fayrouz2018.extra.FILE", fileName);
            sendBroadcast(broadcastIntent);
          }
        }
      });
      task.execute(path);
    } else {
      // With no file on disk there is nothing to remove, so the entry is reset at once and no
      // broadcast is sent.
      cache.putBoolean(fileName, false);
      cache.putEntry(fileName, CacheItem.CacheState.READY);
    }
    return true;
  }

  /**
   * Shared by save and load cancellations; the FILENAME extra is a cache file name, not a download
   * key.
   */
  final void broadcastCancelled(final String fileName) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.CANCELLED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.app.All.fayrouz2018.extra.FILENAME", fileName);
    sendBroadcast(broadcastIntent);
  }

  /**
   * Bound clients get this service wrapped in a ServiceBinder so they can call its methods
   * directly.
   */
  @Override
  public IBinder onBind(final Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate() {
    // A null cache or the AudioCacheMap.EMPTY map is replaced with a new map before the listener
    // is attached.
    if (cache == null || cache == AudioCacheMap.EMPTY) {
      cache = new AudioCacheMap();
    }
    // Each state change is first broadcast as STATUS_CHANGE and then passed to the external
    // listener if one is set; the loader receiver installs the same forwarding on each newly
    // loaded map.
    cache.setListener(new Listener() {
      @Override
      public final void onChange(String key, CacheItem.CacheState status) {
        broadcastStatusChange(key, status);
        if (listener != null) {
          listener.onChange(key, status);
        }
      }
    });
    // Each receiver is registered only when its field is null, so a repeated onCreate does not
    // register it twice; onDestroy unregisters it and nulls the field.
    if (downloaderReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.example.app.All.fayrouz2018.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.example.app.All.fayrouz2018.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.example.app.All.fayrouz2018.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.example.app.All.fayrouz2018.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        registerAppReceiver(downloaderReceiver, filter);
      }
    }
    if (saverReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.example.app.All.fayrouz2018.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.example.app.All.fayrouz2018.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        registerAppReceiver(saverReceiver, filter);
        saving = false;
        pendingSaveFile = "";
      }
    }
    if (loaderReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.example.app.All.fayrouz2018.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.example.app.All.fayrouz2018.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.example.app.All.fayrouz2018.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        registerAppReceiver(loaderReceiver, filter);
        loading = false;
        pendingLoadFile = "";
      }
    }
  }

  /**
   * Pending save state is cleared before saveCache, so an earlier save of the same name still in
   * flight does not block this last save; its result is not received because the saver receiver is
   * already gone. saveCache ignores an empty cacheFileName, so a cache never loaded from a file is
   * not saved here.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      unregisterReceiver(saverReceiver);
      saverReceiver = null;
      saving = false;
      pendingSaveFile = "";
    }
    if (loaderReceiver != null) {
      unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loading = false;
      pendingLoadFile = "";
    }
    saveCache(cacheFileName);
    if (cache != null) {
      cache.setListener(null);
    }
    // From here on every Cache method returns its neutral value.
    cache = null;
  }

  /**
   * Every path returns START_NOT_STICKY, so the system does not recreate the service for these
   * commands after killing it. START only brings the service up; DOWNLOAD and DELETE read the
   * source URI extra and pass it on.
   */
  @Override
  public int onStartCommand(Intent intent, final int flags, final int startId) {
    final String action = intent.getAction();
    if (action.equals("com.example.app.All.fayrouz2018.AudioCache.action.START")) {
      return START_NOT_STICKY;
    }
    if (action.equals("com.example.app.All.fayrouz2018.AudioCache.action.SAVE_CACHE")) {
      String fileName = intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FILENAME");
      if (fileName == null || fileName.length() == 0) {
        // Fallback name used when the intent names no cache file.
        fileName = "com.example.app.All.fayrouz2018_cache.dat";
      }
      saveCache(fileName);
    } else if (action.equals("com.example.app.All.fayrouz2018.AudioCache.action.LOAD_CACHE")) {
      String fileName = intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FILENAME");
      if (fileName == null || fileName.length() == 0) {
        fileName = "com.example.app.All.fayrouz2018_cache.dat";
      }
      // LOAD_CACHE calls loadCache directly, so unlike queueLoad it does not save the current
      // cache first.
      loadCache(fileName);
    } else if (action.equals("com.example.app.All.fayrouz2018.AudioCache.action.SET_ITEM")) {
      // Not supported by AudioCacheService.
    } else if (action.equals("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DOWNLOAD")) {
      final String fromUri = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI");
      final boolean overwrite = intent.getBooleanExtra("com.talvalia.anna.All.fayrouz2018.extra.OVERWRITE", false);
      final boolean autoplay = intent.getBooleanExtra("com.talvalia.anna.All.fayrouz2018.extra.AUTOPLAY", false);
      download(fromUri, overwrite, autoplay);
    } else if (action.equals("com.talvalia.anna.All.fayrouz2018.AudioCache.action.DELETE")) {
      final String fileName = intent.getStringExtra("com.talvalia.anna.All.fayrouz2018.extra.FROM_URI");
      deleteFile(fileName);
    }
    return START_NOT_STICKY;
  }

  /**
   * Returning true asks the system to call onRebind when clients bind again after all have
   * unbound.
   */
  @Override
  public boolean onUnbind(final Intent intent) {
    return true;
  }

  /**
   * Starts AudioCacheLoader for the named file; the map itself arrives later in the LOADED
   * broadcast, and the current cache stays in use until then. A name equal to the pending load is
   * ignored, and loading the queued name clears the queue.
   */
  final void loadCache(final String file_name) {
    if (file_name == null || file_name.length() <= 0 || cache == null || file_name.equals(pendingLoadFile)) {
      return;
    }
    final Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
    serviceIntent.putExtra("com.example.app.All.fayrouz2018.extra.FILENAME", file_name);
    loading = true;
    pendingLoadFile = file_name;
    startService(serviceIntent);
    if (file_name.equals(queuedFileName)) {
      queuedFileName = "";
    }
  }

  /**
   * Loads at once when no cache file is in use. If a different file is current, that file is saved
   * first and the new name is queued, and the saver receiver loads it afterwards; asking for the
   * current file clears any queued load. Example: with cacheFileName "a.dat", queueLoad("b.dat")
   * saves a.dat, and SAVED, CANCELLED or ERROR for a.dat then starts the load of b.dat.
   */
  public final void queueLoad(final String fileName) {
    if (fileName.length() <= 0) return;
    if (cacheFileName == null || cacheFileName.length() == 0) {
      loadCache(fileName);
    } else {
      if (!fileName.equals(cacheFileName)) {
        queuedFileName = fileName;
        saveCache(cacheFileName);
      } else {
        queuedFileName = "";
      }
    }
  }

  /**
   * Maps FileDownloader broadcasts onto the entry states DOWNLOADING, DOWNLOADED, CANCELLED and
   * ERROR, and re-broadcasts DOWNLOADING, DOWNLOADED and ERROR under AudioCache actions;
   * cancellation reaches listeners only through STATUS_CHANGE.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.example.app.All.fayrouz2018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String fromUri = intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI");
        // Events for keys the current cache does not contain, for example after a different map
        // was loaded, are dropped.
        if (fromUri == null || fromUri.length() <= 0 || !cache.contains(fromUri)) return;
        final String destinationFileName = intent.getStringExtra("com.example.app.All.fayrouz2018.extra.TO_PATH");
        cache.putEntry(fromUri, CacheItem.CacheState.DOWNLOADING);
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.All.fayrouz2018.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.app.All.fayrouz2018.extra.TO_PATH", destinationFileName);
        sendBroadcast(broadcastIntent);
      }
      if ("com.example.app.All.fayrouz2018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String fromUri = intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI");
        if (fromUri == null || fromUri.length() <= 0 || !cache.contains(fromUri)) return;
        final String destinationFileName = intent.getStringExtra("com.example.app.All.fayrouz2018.extra.TO_PATH");
        // The entry's boolean is set true when the download completes; deleteFile sets it back to
        // false.
        cache.putBoolean(fromUri, true);
        cache.putEntry(fromUri, CacheItem.CacheState.DOWNLOADED);
        final boolean playWhenReady = intent.getBooleanExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", false);
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.All.fayrouz2018.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.app.All.fayrouz2018.extra.TO_PATH", destinationFileName);
        broadcastIntent.putExtra("com.example.app.All.fayrouz2018.extra.AUTOPLAY", playWhenReady);
        sendBroadcast(broadcastIntent);
      } else if ("com.example.app.All.fayrouz2018.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String fromUri = intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI");
        if (fromUri == null || fromUri.length() <= 0 || !cache.contains(fromUri)) return;
        cache.putEntry(fromUri, CacheItem.CacheState.CANCELLED);
      } else if ("com.example.app.All.fayrouz2018.FileDownloader.broadcast.ERROR".equals(action)) {
        final String fromUri = intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FROM_URI");
        if (fromUri == null || fromUri.length() <= 0 || !cache.contains(fromUri)) return;
        cache.putEntry(fromUri, CacheItem.CacheState.ERROR);
        // A message from the downloader is forwarded in a new ERROR broadcast without a FILE
        // extra; with no message, the generic error is sent instead.
        String errorMessage = intent.getStringExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE");
        if (errorMessage != null && errorMessage.length() > 0) {
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.ERROR");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.example.app.All.fayrouz2018.extra.ERROR_MESSAGE", errorMessage);
          sendBroadcast(broadcastIntent);
        } else {
          broadcastError();
        }
      }
    }
  }

  /**
   * Acts only on results for pendingSaveFile. Any outcome (saved, cancelled or error) clears the
   * save state and then starts a queued load, so a failed save does not stop the switch to another
   * cache file.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.example.app.All.fayrouz2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String fileName = intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FILENAME");
        if (fileName != null && fileName.equals(pendingSaveFile)) {
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.example.app.All.fayrouz2018.extra.FILENAME", fileName);
          sendBroadcast(broadcastIntent);
          saving = false;
          pendingSaveFile = "";
          if (queuedFileName != null && queuedFileName.length() > 0) {
            // loadCache clears queuedFileName after starting a load; clearing it again here covers
            // the early return when that name is already the pending load.
            loadCache(queuedFileName);
            queuedFileName = "";
          }
        }
      } else if ("com.example.app.All.fayrouz2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String fileName = intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FILENAME");
        if (fileName != null && fileName.equals(pendingSaveFile)) {
          broadcastCancelled(fileName);
          saving = false;
          pendingSaveFile = "";
          if (queuedFileName != null && queuedFileName.length() > 0) {
            loadCache(queuedFileName);
            queuedFileName = "";
          }
        }
      } else if ("com.example.app.All.fayrouz2018.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String fileName = intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FILENAME");
        if (fileName != null && fileName.equals(pendingSaveFile)) {
          AudioCacheService.this.broadcastError();
          saving = false;
          pendingSaveFile = "";
          if (queuedFileName != null && queuedFileName.length() > 0) {
            loadCache(queuedFileName);
            queuedFileName = "";
          }
        }
      }
    }
  }

  /**
   * On LOADED for the pending file, replaces the whole cache with the parceled map and makes that
   * file the current cache file; cancelled and failed loads keep the previous cache and
   * cacheFileName.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.example.app.All.fayrouz2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String fileName = intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FILENAME");
        if (fileName != null && fileName.equals(pendingLoadFile)) {
          cacheFileName = fileName;
          cache = (AudioCacheMap) intent.getParcelableExtra("com.example.app.All.fayrouz2018.extra.AUDIO_CACHE");
          if (fileName.equals(queuedFileName)) {
            queuedFileName = "";
          }
          // A newly loaded map needs the forwarding listener set, otherwise its changes would
          // reach neither the STATUS_CHANGE broadcast nor the external listener.
          cache.setListener(new Listener() {
            @Override
            public final void onChange(String key, CacheItem.CacheState status) {
              broadcastStatusChange(key, status);
              if (listener != null) {
                listener.onChange(key, status);
              }
            }
          });
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.example.app.All.fayrouz2018.AudioCache.broadcast.LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.example.app.All.fayrouz2018.extra.FILENAME", fileName);
          sendBroadcast(broadcastIntent);
          // Load state is cleared only after the LOADED broadcast is sent, so a repeated load of
          // this name is still ignored while listeners handle it.
          loading = false;
          pendingLoadFile = "";
        }// else ignore -- not the file being loaded.
      } else if ("com.example.app.All.fayrouz2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String fileName = intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FILENAME");
        if (fileName != null && fileName.equals(pendingLoadFile)) {
          broadcastCancelled(fileName);
          loading = false;
          pendingLoadFile = "";
        }
      } else if ("com.example.app.All.fayrouz2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String fileName = intent.getStringExtra("com.example.app.All.fayrouz2018.extra.FILENAME");
        if (fileName != null && fileName.equals(pendingLoadFile)) {
          AudioCacheService.this.broadcastError();
          loading = false;
          pendingLoadFile = "";
        }
      }
    }
  }
}
