/*
 * Keeps the active audio download cache (an AudioCacheMap chosen by cache filename), starts
 * downloads, loads and saves through helper services, and reports results as local broadcasts.
 * Requests arrive either through onStartCommand actions or as direct calls on the bound service,
 * such as download and deleteItem. Four inner receivers, registered in onCreate and unregistered
 * in onDestroy, take results from the downloader, saver, loader and updater helpers and apply them
 * to the cache. activeDownloadCount and pendingDownloads drive the foreground notification,
 * lastLoadTime and lastSaveTime decide when a save is due, and savingFilename, loadingFilename and
 * pendingFilename keep loads and saves from overlapping per filename.
 */
package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

  /**
   * onStartCommand returns at once for this action, so starting the service with it only runs
   * onCreate, which registers the receivers, and does nothing else.
   */
  public static final String ACTION_START          = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.AudioCache.action.START";

  /**
   * Actions handled by onStartCommand: DOWNLOAD reads EXTRA_FROM_URI, EXTRA_OVERWRITE,
   * EXTRA_AUTOPLAY and EXTRA_AUTOPLAY_INTENT and calls download; DELETE reads EXTRA_FROM_URI and
   * calls deleteItem.
   */
  public static final String ACTION_SET_ITEM       = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.AudioCache.action.SET_ITEM";
  public static final String ACTION_DOWNLOAD       = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.AudioCache.action.DOWNLOAD";
  public static final String ACTION_DELETE         = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.AudioCache.action.DELETE";

  /**
   * Both read EXTRA_FILENAME and use currentFilename when it is missing or empty; SAVE_CACHE also
   * honours EXTRA_ONLY_IF_CHANGED.
   */
  public static final String ACTION_SAVE_CACHE     = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.AudioCache.action.SAVE_CACHE";
  public static final String ACTION_LOAD_CACHE     = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.AudioCache.action.LOAD_CACHE";

  /**
   * Outgoing broadcasts, each sent with CATEGORY_DEFAULT through LocalBroadcastManager, so only
   * receivers in this process get them. DOWNLOADING, DOWNLOADED, DELETED and ALREADY_IN_CACHE
   * carry EXTRA_FROM_URI and EXTRA_TO_PATH; STATUS_CHANGE carries the status enum name in
   * EXTRA_STATUS and the key in EXTRA_FILE.
   */
  public static final String BROADCAST_DOWNLOADING  = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.AudioCache.broadcast.DOWNLOADING";
  public static final String BROADCAST_DOWNLOADED   = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.AudioCache.broadcast.DOWNLOADED";
  public static final String BROADCAST_DELETED      = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.AudioCache.broadcast.DELETED";
  public static final String BROADCAST_STATUS_CHANGE = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.AudioCache.broadcast.STATUS_CHANGE";
  public static final String BROADCAST_ALREADY_IN_CACHE = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.AudioCache.broadcast.ALREADY_IN_CACHE";
  /**
   * Payload differs by sender: a downloader error puts its message in EXTRA_FILE, broadcastError
   * sends an empty EXTRA_FILE, and broadcastErrorFor sends the key in EXTRA_FILE and the text in
   * EXTRA_ERROR_MESSAGE, so listeners must look at both extras.
   */
  public static final String BROADCAST_ERROR        = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.AudioCache.broadcast.ERROR";

  /**
   * These carry EXTRA_FILENAME, the cache file that was saved, loaded or whose save or load was
   * cancelled.
   */
  public static final String BROADCAST_SAVED        = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.AudioCache.broadcast.SAVED";
  public static final String BROADCAST_LOADED       = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.AudioCache.broadcast.LOADED";
  public static final String BROADCAST_CANCELLED    = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.AudioCache.broadcast.CANCELLED";

  public static final String EXTRA_ERROR_MESSAGE   = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.ERROR_MESSAGE";
  public static final String EXTRA_FROM_URI        = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.FROM_URI";
  public static final String EXTRA_TO_PATH         = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.TO_PATH";
  public static final String EXTRA_STATUS          = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.STATUS";
  public static final String EXTRA_FILE            = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.FILE";
  public static final String EXTRA_FILENAME        = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.FILENAME";
  public static final String EXTRA_ONLY_IF_CHANGED = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.ONLY_IF_CHANGED";
  public static final String EXTRA_OVERWRITE       = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.OVERWRITE";
  public static final String EXTRA_AUTOPLAY        = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.AUTOPLAY";
  public static final String EXTRA_AUTOPLAY_INTENT = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.AUTOPLAY_INTENT";

  /**
   * Extras exchanged with the helper services. EXTRA_AUDIO_CACHE_FILENAME tags each download with
   * the cache file that was current when it started, which lets FileDownloaderReceiver tell
   * results for the active cache from results meant for another cache file.
   */
  static final String EXTRA_AUDIO_CACHE_FILENAME    = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.AUDIO_CACHE_FILENAME";
  static final String EXTRA_ACCEPT_HEADER           = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.ACCEPT_HEADER";
  static final String EXTRA_TIMESTAMP               = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.TIMESTAMP";
  static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.UNACCEPTABLE_MIME_TYPES";
  static final String EXTRA_PROGRESS_BYTES          = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.PROGRESS_BYTES";
  static final String EXTRA_TOTAL_BYTES             = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.TOTAL_BYTES";
  static final String EXTRA_KEY                     = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.KEY";
  static final String EXTRA_PATH                    = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.PATH";
  /**
   * Read only by AudioCacheLoaderReceiver; a load flagged with it is folded into the active cache
   * and its file is then deleted instead of becoming the current cache file.
   */
  private static final String EXTRA_MERGE_AND_DELETE        = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.MERGE_AND_DELETE";

  /**
   * Results from FileDownloader, handled by FileDownloaderReceiver, which reads the cache key from
   * EXTRA_FROM_URI.
   */
  static final String DOWNLOADER_BROADCAST_DOWNLOADED  = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.FileDownloader.broadcast.DOWNLOADED";
  static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.FileDownloader.broadcast.DOWNLOADING";
  static final String DOWNLOADER_BROADCAST_PROGRESS    = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.FileDownloader.broadcast.PROGRESS";
  static final String DOWNLOADER_BROADCAST_CANCELLED   = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.FileDownloader.broadcast.CANCELLED";
  static final String DOWNLOADER_BROADCAST_ERROR       = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.FileDownloader.broadcast.ERROR";

  /**
   * Saver results; AudioCacheSaverReceiver acts on them only when EXTRA_FILENAME equals
   * savingFilename.
   */
  static final String SAVER_BROADCAST_SAVED     = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.AudioCacheSaver.broadcast.SAVED";
  private static final String SAVER_BROADCAST_CANCELLED = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.AudioCacheSaver.broadcast.CANCELLED";
  static final String SAVER_BROADCAST_ERROR     = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.AudioCacheSaver.broadcast.ERROR";

  /**
   * Loader results; AudioCacheLoaderReceiver matches EXTRA_FILENAME against currentFilename for
   * LOADED and against loadingFilename for the failure cases.
   */
  static final String LOADER_BROADCAST_LOADED         = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.AudioCacheLoader.broadcast.LOADED";
  static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
  private static final String LOADER_BROADCAST_CANCELLED      = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.AudioCacheLoader.broadcast.CANCELLED";
  static final String LOADER_BROADCAST_ERROR          = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.AudioCacheLoader.broadcast.ERROR";

  /**
   * Starts AudioCacheUpdater for a download that finished on behalf of a cache file other than the
   * current one; its results come back as the UPDATER_BROADCAST actions with the key in EXTRA_KEY.
   */
  private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.AudioCacheUpdater.action.SET_DOWNLOADED";
  static final String UPDATER_BROADCAST_SAVED       = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.AudioCacheUpdater.broadcast.SAVED";
  private static final String UPDATER_BROADCAST_CANCELLED   = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.AudioCacheUpdater.broadcast.CANCELLED";
  static final String UPDATER_BROADCAST_ERROR       = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.AudioCacheUpdater.broadcast.ERROR";

  /**
   * Preferences file holding the "notfound_" flags written by markNotFound.
   */
  private static final String CACHE_PREFS_NAME     = "AudioCacheService";

  /**
   * Process-wide registry from cache filename to its map; being static it outlives a single
   * service instance. It stays null until the first registerCache call creates it as a
   * ConcurrentHashMap.
   */
  private static Map<String, AudioCacheMap> caches = null;

  /**
   * Records in preferences that the cache file named by key has no stored data; null or empty keys
   * are ignored. apply updates the in-memory preferences at once and writes to disk in the
   * background, so an isNotFound call right after already sees true.
   */
  private static void markNotFound(Context context, String key) {
    if(key == null || key.length() <= 0)
      return;
    SharedPreferences prefs = context.getSharedPreferences(CACHE_PREFS_NAME, Context.MODE_PRIVATE);
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        // Only ever set to true here; this class never clears the flag.
        editor.putBoolean("notfound_" + key, true);
        editor.apply();
      }
    }
  }

  /**
   * Callers must pass a non-null key, since key.length() runs before any null check; an empty key
   * returns false without reading preferences.
   */
  static boolean isNotFound(Context context, String key) {
    if(key.length() <= 0)
      return false;
    SharedPreferences prefs = context.getSharedPreferences(CACHE_PREFS_NAME, Context.MODE_PRIVATE);
    boolean value = false;
    if(prefs != null)
      value = prefs.getBoolean("notfound_" + key, false);
    return value;
  }

  /**
   * A null cache removes the entry for key instead of storing null, which ConcurrentHashMap would
   * reject; null or empty keys leave the registry untouched.
   */
  public static void registerCache(String key, AudioCacheMap cache) {
    if(key != null && key.length() > 0) {
      if(caches == null) {
        caches = new ConcurrentHashMap<>();
      }
      if(caches != null) {
        if(cache != null)
          caches.put(key, cache);
        else
          caches.remove(key);
      }
    }
  }

  /**
   * Returns null when key is null or empty, when nothing has been registered yet, or when key has
   * no entry.
   */
  public static AudioCacheMap getCacheFor(String key) {
    AudioCacheMap cache = null;
    if(key != null && key.length() > 0 && caches != null)
      cache = caches.get(key);
    return cache;
  }

  /**
   * Size argument passed to every AudioCacheMap this service creates.
   */
  static final int getDefaultCacheSize() {
    return 1024;
  }

  private NotificationManager notificationManager = null;
  /**
   * Downloads started by download whose final result has not arrived. startForegroundNotification
   * raises it; each terminal branch of the receivers for a pending key lowers it, clamping at
   * zero, and on reaching zero the service saves if changed and leaves the foreground.
   */
  private int activeDownloadCount = 0;

  private FileDownloaderReceiver downloaderReceiver = null;
  private AudioCacheSaverReceiver saverReceiver     = null;
  private AudioCacheLoaderReceiver loaderReceiver   = null;
  private AudioCacheUpdaterReceiver updaterReceiver = null;

  /**
   * Filename of the save in flight, "" when none; startSaver refuses to start a second save for
   * the same name, and saver results for other names are ignored.
   */
  private String savingFilename;
  /**
   * Filename of the load in flight, "" when none; startLoad skips a repeat request for it and the
   * loader failure branches match against it.
   */
  private String loadingFilename;
  /**
   * Cache file the active map belongs to; selectCache sets it, the save and load actions fall back
   * to it, and download stamps it on each request.
   */
  String currentFilename = "";
  /**
   * When non-empty, a load that waits for the current save: every saver result for savingFilename
   * starts it and then clears it.
   */
  private String pendingFilename = "";

  // The cache needs saving when it changed after the last save
  private long lastLoadTime = 0;
  /**
   * hasUnsavedChanges compares the two: a status change at 5000 after a save at 4000 gives 5000 >
   * 4000, so a save is due; once SAVED arrives at 6000 the test is 5000 > 6000 and no save is due.
   */
  private long lastSaveTime = 0;

  /**
   * Attached to every map the service adopts; turns the map's delete reports into
   * BROADCAST_DELETED, or into an error broadcast whose message names the path.
   */
  private AudioCacheMap.DeleteListener deleteListener =
          new AudioCacheMap.DeleteListener() {
    @Override
    public final void onDeleted(String key, String path, boolean success) {
      if(success) {
        broadcastDeleted(key, path);
      }else {
        broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };
  /**
   * Created at construction, before onCreate; onCreate replaces it only when null or EMPTY and
   * then attaches the status listener.
   */
  AudioCacheMap cache   = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

  // Keys of the downloads this service is waiting for
  private Set<String> pendingDownloads = null;

  /**
   * Set in onCreate; every broadcast helper and listener uses it, so none of them may run before
   * onCreate.
   */
  LocalBroadcastManager broadcaster;

  /**
   * Handles every status change the active map reports: it counts the change as an unsaved edit by
   * moving lastLoadTime forward, broadcasts STATUS_CHANGE, then forwards to externalListener.
   */
  private AudioCacheController.StatusListener broadcastStatusListener =
          new AudioCacheController.StatusListener() {
            @Override
            public final void onStatusChanged(String key,
                                             CacheItem.DownloadStatus status) {
              // Moving lastLoadTime past lastSaveTime is what makes the next saveIfChanged write
              // the cache after a status change.
              AudioCacheService.this.lastLoadTime = System.currentTimeMillis();
              Intent intent = new Intent();
              intent.setAction(BROADCAST_STATUS_CHANGE);
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              intent.putExtra(EXTRA_STATUS, status.name());
              intent.putExtra(EXTRA_FILE, key);
              AudioCacheService.this.broadcaster.sendBroadcast(intent);
              if(AudioCacheService.this.externalListener != null)
                AudioCacheService.this.externalListener.onStatusChanged(key, status);
            }
  };
  /**
   * Optional second receiver of status changes, called after the broadcast whenever it is
   * non-null.
   */
  private AudioCacheController.StatusListener externalListener = null;

  /**
   * Raises the count before entering the foreground; every download reuses the same notification
   * id, so several downloads share one notification instead of stacking.
   */
  private void startForegroundNotification(Notification notification) {
    activeDownloadCount ++;
    startForeground(R.id.audio_download_notification, notification);
  }

  private NotificationCompat.Builder notificationBuilder = null;

  /**
   * Built once and reused, so the progress receiver and download mutate the same builder; download
   * resets the content text to "" for each new start. It uses the "audio_cache" channel that
   * onCreate creates on API 26 and later.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      // Create notification builder.
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Set semantics: adding a key already present keeps one entry, so the DOWNLOADING broadcast for
   * a download that download already recorded changes nothing.
   */
  private void addPendingDownload(String key) {
    if(pendingDownloads == null)
      pendingDownloads = new ArraySet<>();
    pendingDownloads.add(key);
  }

  /**
   * Applies FileDownloader results to the active cache. A result is applied when it was tagged
   * with currentFilename or the current map already holds the key; count and foreground changes
   * happen only for keys that were pending or tagged current.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
      // True only when the download was started while the same cache file was current; a null tag
      // always gives false.
      boolean isCurrent = cacheFilename != null &&
              cacheFilename.equals(currentFilename);

      // Marks the item DOWNLOADING, records it as pending and re-broadcasts; this branch does not
      // return, but the later action checks cannot match.
      if(DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if(fromUri != null && fromUri.length() > 0) {
          if(isCurrent || cache.hasItem(fromUri)) {
            String path = intent.getStringExtra(EXTRA_TO_PATH);
            cache.setStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADING);
            addPendingDownload(fromUri);
            broadcastDownloading(fromUri, path);
          }
        }
      }

      if(DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if(fromUri != null && fromUri.length() > 0) {
          boolean actuallyThisOne = isCurrent || cache.hasItem(fromUri);
          if(actuallyThisOne) {
            String path = intent.getStringExtra(EXTRA_TO_PATH);
            // The item is marked downloaded before the autoplay PendingIntent is sent, so whatever
            // that intent starts already finds the file recorded.
            cache.setDownloaded(fromUri, true);
            cache.setStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADED);
            if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
              PendingIntent toSend = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
              if (toSend != null) {
                // A cancelled autoplay PendingIntent is ignored; the download is still recorded,
                // broadcast and counted.
                try {
                  toSend.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }
            // Read before the key is removed below, since isPendingDownload would return false
            // afterwards.
            boolean wasPending = isCurrent || isPendingDownload(fromUri);
            if(pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if(pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            broadcastDownloaded(fromUri, path);
            // Example: two downloads started gives a count of 2; the first DOWNLOADED lowers it to
            // 1 and the notification stays; the second lowers it to 0, so a save starts if changed
            // and stopForeground(true) removes the notification.
            if(wasPending) {
              activeDownloadCount--;
              if(activeDownloadCount <= 0) {
                activeDownloadCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }

          // Downloaded for another cache file: let the updater record it there
          if(!isCurrent) {
            // Runs for every result tagged with another cache file, even when the current map also
            // held the key and was updated above.
            String path = intent.getStringExtra(EXTRA_TO_PATH);
            if (cacheFilename != null && !cacheFilename.isEmpty() &&
                    fromUri != null && !fromUri.isEmpty() &&
                    path != null && !path.isEmpty()) {
              // The updater gets all of the downloader's extras, including autoplay, with the
              // cache filename, key and path set explicitly on top.
              Intent upIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED,
                      null, getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                upIntent.putExtras(intent.getExtras());
              }
              upIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
              upIntent.putExtra(EXTRA_KEY, fromUri);
              upIntent.putExtra(EXTRA_PATH, path);
              // ContextCompat uses startForegroundService on API 26 and later and startService
              // before that.
              ContextCompat.startForegroundService(AudioCacheService.this, upIntent);
            }
          }
        }
        return;
      }

      // Progress only updates the notification; it changes neither the cache nor the count.
      if(DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if(fromUri != null && fromUri.length() > 0) {
          boolean actuallyThisOne = isCurrent || cache.hasItem(fromUri);
          if(actuallyThisOne) {
            long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
            long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
            String toPath = intent.getStringExtra(EXTRA_TO_PATH);
            String name = "";
            if (toPath != null) {
              // Takes the last path segment, trying '/' then '\\': "/x/audio_cache/abc.mp3" gives
              // "abc.mp3", and a path with neither separator is shown whole.
              int lastIndex = toPath.lastIndexOf('/');
              if (lastIndex < 0)
                lastIndex = toPath.lastIndexOf('\\');
              if (lastIndex >= 0)
                name = toPath.substring(lastIndex + 1);
              else
                name = toPath;
            }
            // Byte counts are cast to int, which keeps exact values only below 2^31 bytes; a
            // missing extra gives 0 for both.
            Notification notification = getNotificationBuilder()
                    .setContentText(name)
                    .setProgress((int) totalBytes, (int) progressBytes, false).build();
            // Uses the id passed to startForeground, so this replaces the foreground notification
            // rather than adding one.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
        return;
      }

      // Sets the status to CANCELLED without a separate broadcast, then does the same pending and
      // count bookkeeping as a finished download.
      if(DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if(fromUri != null && fromUri.length() > 0) {
          boolean actuallyThisOne = isCurrent || cache.hasItem(fromUri);
          if(actuallyThisOne) {
            cache.setStatus(fromUri, CacheItem.DownloadStatus.CANCELLED);
            boolean wasPending = isCurrent || isPendingDownload(fromUri);
            if (wasPending) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty())
                  pendingDownloads = null;
              }
              activeDownloadCount--;
              if (activeDownloadCount <= 0) {
                activeDownloadCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
        return;
      }

      // Sets status ERROR and broadcasts the downloader's message if it sent one, otherwise a bare
      // error, then does the same pending and count bookkeeping.
      if(DOWNLOADER_BROADCAST_ERROR.equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if(fromUri != null && fromUri.length() > 0) {
          boolean actuallyThisOne = isCurrent || cache.hasItem(fromUri);
          if(actuallyThisOne) {
            cache.setStatus(fromUri, CacheItem.DownloadStatus.ERROR);
            String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
            if(errorMessage != null && errorMessage.length() > 0) {
              Intent errorIntent = new Intent();
              errorIntent.setAction(BROADCAST_ERROR);
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The downloader's message goes in EXTRA_FILE, not EXTRA_ERROR_MESSAGE.
              errorIntent.putExtra(EXTRA_FILE, errorMessage);
              broadcaster.sendBroadcast(errorIntent);
            }
            else
              broadcastError();
            boolean wasPending = isCurrent || isPendingDownload(fromUri);
            if (wasPending) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty())
                  pendingDownloads = null;
              }
              activeDownloadCount--;
              if (activeDownloadCount <= 0) {
                activeDownloadCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Handles results of updater runs started by FileDownloaderReceiver for another cache file. Only
   * keys still in pendingDownloads touch the count, so a key already removed by the downloader
   * result is not counted twice.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(UPDATER_BROADCAST_SAVED.equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_KEY);
        if(fromUri == null || fromUri.length() <= 0)
          return;
        String toPath = intent.getStringExtra(EXTRA_PATH);
        if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
          PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
          if (pendingIntent != null) {
            try {
              pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
            }
          }
        }
        // Read before removal for the same reason as in FileDownloaderReceiver; DOWNLOADED is
        // broadcast whether or not the key was pending.
        boolean wasPending = isPendingDownload(fromUri);
        if(wasPending) {
          if(pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if(pendingDownloads.isEmpty())
              pendingDownloads = null;
          }
          broadcastDownloaded(fromUri, toPath);
          activeDownloadCount--;
          if(activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }else {
          broadcastDownloaded(fromUri, toPath);
        }
        return;
      }
      if(UPDATER_BROADCAST_CANCELLED.equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_KEY);
        if(fromUri == null || fromUri.length() <= 0)
          return;
        boolean wasPending = isPendingDownload(fromUri);
        if(wasPending) {
          if(pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if(pendingDownloads.isEmpty())
              pendingDownloads = null;
          }
          activeDownloadCount--;
          if(activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
        return;
      }
      if(UPDATER_BROADCAST_ERROR.equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_KEY);
        if(fromUri == null || fromUri.length() <= 0)
          return;
        boolean wasPending = isPendingDownload(fromUri);
        if(wasPending) {
          if(pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if(pendingDownloads.isEmpty())
              pendingDownloads = null;
          }
          activeDownloadCount--;
          if(activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }

  /**
   * Handles saver results for savingFilename only. Each outcome clears savingFilename so a later
   * save of that name can start, then starts any deferred load, so that load begins only after the
   * save has finished.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(SAVER_BROADCAST_SAVED.equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if(filename != null && filename.equals(savingFilename)) {
          // Only a successful save moves lastSaveTime; after a cancel or error the changes stay
          // unsaved and the next saveIfChanged tries again.
          lastSaveTime = System.currentTimeMillis();
          broadcastSaved(filename);
          savingFilename = "";

          // Any outstanding ones?
          if(pendingFilename != null && pendingFilename.length() > 0) {
            startLoad(pendingFilename);
            pendingFilename = "";
          }
        }
        return;
      }
      if(SAVER_BROADCAST_CANCELLED.equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if(filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";

          // Any outstanding ones?
          if(pendingFilename != null && pendingFilename.length() > 0) {
            startLoad(pendingFilename);
            pendingFilename = "";
          }
        }
        return;
      }
      if(SAVER_BROADCAST_ERROR.equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if(filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";

          // Any outstanding ones?
          if(pendingFilename != null && pendingFilename.length() > 0) {
            startLoad(pendingFilename);
            pendingFilename = "";
          }
        }
        return;
      }
    }
  }

  /**
   * Handles loader results. A load flagged EXTRA_MERGE_AND_DELETE folds another file's map into
   * the active cache; an ordinary load becomes the active cache only if its file is still current.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(LOADER_BROADCAST_LOADED.equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if(filename == null || filename.length() <= 0)
          return;
        // Example: current "a", merge load of "b": the map registered for "b" gets the active
        // entries merged in, becomes the cache and is registered under "a"; b's file is deleted,
        // "b" is marked not found and dropped from the registry. LOADED is broadcast only when a
        // map for "b" was registered.
        if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
          boolean notFound = true;
          if(filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap cacheMap = getCacheFor(filename);
            if(cacheMap != null) {
              cacheMap.deleteListener = deleteListener;
              cacheMap.statusListener = broadcastStatusListener;
              // Merging only when the maps differ keeps a map from being merged into itself.
              if(cacheMap != cache) {
                if(cache != null)
                  cacheMap.mergeFrom(cache);
              }
              cache = cacheMap;
              // Registered under currentFilename so that the next save writes the merged contents
              // to the current file.
              registerCache(currentFilename, cache);
              File file = getFileStreamPath(filename);
              String path = file.getAbsolutePath();
              if(file.exists()) {
                FileDeleteTask deleteTask = new FileDeleteTask(
                        new FileDeleteTask.DeleteCallback() {
                  @Override
                  public final void onFinished(boolean success) {
                  }
                });
                deleteTask.execute(path);
              }
              // After the merge the old file no longer holds data, which is recorded in
              // preferences and by dropping its registry entry.
              AudioCacheService.markNotFound(AudioCacheService.this, filename);
              if(caches != null)
                caches.remove(filename);
              notFound = false;
            }
          }
          if(!notFound) {
            lastLoadTime = System.currentTimeMillis();
            broadcastLoaded(filename);
          }
          return;
        }
        // A load for a file that is no longer current is ignored and broadcasts nothing.
        if(filename.equals(currentFilename)) {
          // reloading=true makes selectCache merge the in-memory entries into the map registered
          // for this file before adopting it, so changes made while the load ran are kept.
          selectCache(filename, true);
          if(filename.equals(pendingFilename)) {
            pendingFilename = "";
          }
          lastLoadTime = System.currentTimeMillis();
          broadcastLoaded(filename);
          loadingFilename = "";
        }
        return;
      }
      if(LOADER_BROADCAST_CANCELLED.equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if(filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
        return;
      }
      // For a merge load a missing file is only recorded as not found; otherwise it is reported as
      // an error for the load in flight.
      if(LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
          AudioCacheService.markNotFound(AudioCacheService.this, filename);
          return;
        }
        if(filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
        return;
      }
      // Errors in merge loads produce no broadcast; other errors are reported only for the load in
      // flight.
      if(LOADER_BROADCAST_ERROR.equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
          return;
        if(filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
        return;
      }
    }
  }

  public AudioCacheService() {
  }

  /**
   * Returns "" when there is no cache, which is the case after onDestroy.
   */
  public final String getCacheDirectory() {
    String dir = "";
    if(cache != null)
      dir = cache.getDirectory();
    return dir;
  }

  /**
   * False for a null url and whenever the set has been reset to null.
   */
  final boolean isPendingDownload(String url) {
    return pendingDownloads != null && url != null && pendingDownloads.contains(url);
  }

  /**
   * Both times start at 0, so a fresh instance reports no changes until a status change or a load
   * moves lastLoadTime.
   */
  private boolean hasUnsavedChanges() {
    return lastLoadTime > lastSaveTime;
  }

  /**
   * Saves the active cache under currentFilename; startSaver ignores the call when that name is
   * empty or is already saving.
   */
  private void saveIfChanged() {
    if(hasUnsavedChanges()) {
      startSaver(currentFilename, cache);
    }
  }

  /**
   * Ignores null or empty names and a repeat of the load already in flight. loadingFilename is set
   * so the failure branches of the loader receiver can match the result, and a matching
   * pendingFilename is cleared so the saver receiver does not start it again.
   */
  final void startLoad(String filename) {
    if(filename != null && filename.length() > 0) {
      if(!filename.equals(loadingFilename)) {
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadingFilename = filename;
        startService(loadIntent);
        if(filename.equals(pendingFilename)) {
          pendingFilename = "";
        }
      }
    }
  }

  /**
   * The map is registered under filename before the saver starts, so getCacheFor(filename) finds
   * it. A save for a different name can start while one is running; savingFilename then names the
   * newer one and results for the older are ignored.
   */
  private void startSaver(String filename, AudioCacheMap cacheMap) {
    if(filename == null || filename.length() <= 0 ||
            cacheMap == null || filename.equals(savingFilename))
      return;
    Intent saverIntent = new Intent(this, AudioCacheSaver.class);
    registerCache(filename, cacheMap);
    saverIntent.putExtra(EXTRA_FILENAME, filename);
    savingFilename = filename;
    ContextCompat.startForegroundService(this, saverIntent);
  }

  /**
   * Saves the active cache under the given name, which may differ from currentFilename.
   */
  final void startSave(String filename) {
    startSaver(filename, cache);
  }

  /**
   * Adopts the registered map for filename, attaching this service's listeners and, when
   * reloading, merging the active entries into it. With no registered map it registers a new empty
   * one and starts loading the file; results arrive later through AudioCacheLoaderReceiver. Either
   * way filename becomes current.
   */
  final void selectCache(String filename, boolean reloading) {
    AudioCacheMap cachesMap = getCacheFor(filename);
    if(cachesMap == null) {
      cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
      cache.statusListener = broadcastStatusListener;
      registerCache(filename, cache);
      startLoad(filename);
    } else {
      cachesMap.deleteListener = deleteListener;
      cachesMap.statusListener = broadcastStatusListener;
      if(reloading && cache != null && cachesMap != cache)
        cachesMap.mergeFrom(cache);
      cache = cachesMap;
    }
    currentFilename = filename;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Clients get a LocalBinder built from this instance and call the public methods directly.
    return new LocalBinder<>(this);
  }

  @Override
  public void onCreate() {
    // broadcaster is set first because the status listener and every broadcast helper use it.
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Downloaded copies go to the app's external files, which need no storage permission
    AudioCacheMap.directory = getExternalFilesDir(null) + "/audio_cache";

    // On API 26 and later a notification needs an existing channel; "audio_cache" matches the
    // builder's channel id, and low importance keeps progress updates silent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache",
              getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // Replaces a missing or EMPTY map so the listener assignment below always has a real map.
    if(cache == null || cache == AudioCacheMap.EMPTY)
      cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    cache.statusListener = broadcastStatusListener;

    // Each receiver is registered at most once per instance; registration also resets the matching
    // in-flight filename to "".
    if(downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
      filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
      filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
      filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
      filter.addAction(DOWNLOADER_BROADCAST_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcaster.registerReceiver(downloaderReceiver, filter);
      }
    }

    if(saverReceiver == null) {
      IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
      filter.addAction(SAVER_BROADCAST_CANCELLED);
      filter.addAction(SAVER_BROADCAST_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcaster.registerReceiver(saverReceiver, filter);
        savingFilename = "";
      }
    }

    if(loaderReceiver == null) {
      IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
      filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
      filter.addAction(LOADER_BROADCAST_CANCELLED);
      filter.addAction(LOADER_BROADCAST_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcaster.registerReceiver(loaderReceiver, filter);
        loadingFilename = "";
      }
    }

    if(updaterReceiver == null) {
      IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
      filter.addAction(UPDATER_BROADCAST_CANCELLED);
      filter.addAction(UPDATER_BROADCAST_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcaster.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered first so no helper result arrives during teardown; the save below
    // still runs because it only starts the saver service.
    if (downloaderReceiver != null) {
        broadcaster.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
        broadcaster.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }

    if (loaderReceiver != null) {
        broadcaster.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }

    if (updaterReceiver != null) {
        broadcaster.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Must run before cache is cleared, since startSaver registers and hands over the active map.
    saveIfChanged();

    // The map stays reachable through the static registry, so its listeners are detached to stop
    // it calling into this destroyed instance.
    if(cache != null) {
      cache.statusListener = null;
      cache.deleteListener = null;
    }

    cache = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // The intent and its action are assumed non-null. Every branch returns START_NOT_STICKY, so
    // the system does not recreate the service with a null intent after killing it.
    String action = intent.getAction();
    if(action.equals(ACTION_START)) {
      return START_NOT_STICKY;
    }
    if(action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
      String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
      if((filename == null || filename.length() == 0) &&
              currentFilename != null && currentFilename.length() > 0)
        filename = currentFilename;
      boolean onlyIfChanged = intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false);
      // Example: with EXTRA_ONLY_IF_CHANGED set, lastLoadTime 5000 and lastSaveTime 6000, no save
      // starts; without the flag it always starts, subject to startSaver's own checks.
      if(!onlyIfChanged || hasUnsavedChanges())
        startSave(filename);
      return START_NOT_STICKY;
    }
    if(action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
      String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
      if((filename == null || filename.length() == 0) &&
              currentFilename != null && currentFilename.length() > 0)
        filename = currentFilename;
      startLoad(filename);
      return START_NOT_STICKY;
    }
    if(action.equals(AudioCacheService.ACTION_SET_ITEM)) {
      return START_NOT_STICKY;
    }
    if(action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
      String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
      boolean overwrite  = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
      boolean autoplay  = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
      PendingIntent intentToSend = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
      download(fromUri, overwrite, autoplay, intentToSend);
      return START_NOT_STICKY;
    }
    if(action.equals(AudioCacheService.ACTION_DELETE)) {
      String fromUri  = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
      deleteItem(fromUri);
      return START_NOT_STICKY;
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind when a client binds again.
    return true;
  }

  /**
   * The broadcast helpers below all send through broadcaster with CATEGORY_DEFAULT and only differ
   * in action and extras.
   */
  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  private void broadcastDownloading(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADING);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILE, "");
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastErrorFor(String file, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
    intent.putExtra(EXTRA_FILE, file);
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastDeleted(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DELETED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    broadcaster.sendBroadcast(intent);
  }

  private void broadcastAlreadyInCache(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Returns true when the key is cached and a delete or reset has begun; it needs a cache, a
   * non-empty key and an available network. An existing file is deleted in the background and the
   * result reported by callback; a file already gone is reset to READY at once with no broadcast.
   */
  public final boolean deleteItem(final String from) {
    boolean result            = this.cache != null && from != null && from.length() > 0 && NetworkUtil.isAvailable();
    if(result)
      result            = this.cache.isCached(from);
    if(result) {
      String path       = this.cache.getPath(from);
      if(path != null && path.length() > 0) {
        if(new File(path).exists()) {
          FileDeleteTask deleteTask = new FileDeleteTask(
                  new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onFinished(boolean success) {
                      // On success the item is unpinned and set back to READY before
                      // BROADCAST_DELETED, so listeners see the reset state.
                      if(success) {
                        cache.setDownloaded(from, false);
                        cache.setStatus(from, CacheItem.DownloadStatus.READY);
                        broadcastDeleted(from, path);
                      }else {
                        broadcastErrorFor(from, getString(R.string.unable_to_delete_file, path));
                      }
                    }
                  });
          deleteTask.execute(path);
        }else {
          cache.setDownloaded(from, false);
          cache.setStatus(from, CacheItem.DownloadStatus.READY);
        }
      }
    }
    return result;
  }

  /**
   * Returns true when the key is already pending, already cached with its file present, or a new
   * download has started; returns false for no cache, an empty key or no network. Only the started
   * case raises the count.
   */
  public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    if(isPendingDownload(fromUri))
      return true;

    if(this.cache == null || fromUri == null || fromUri.length() <= 0)
      return false;
    if(!overwrite && this.cache.isCached(fromUri)) {
      String path = this.cache.getPath(fromUri);
      File toFile = new File(path);
      // A cached entry whose file is missing falls through and is downloaded again.
      if(toFile.exists()) {
        this.cache.setStatus(fromUri, CacheItem.DownloadStatus.READY);
        broadcastAlreadyInCache(fromUri, path);
        return true;
      }
    }
    if (!NetworkUtil.isAvailable())
      return false;
    // Only a download that is started is counted, since only its result lowers the count
    startForegroundNotification(getNotificationBuilder()
            .setContentText("")
            .build());
    // The item is QUEUED before the downloader starts, so a DOWNLOADING result later moves it
    // forward.
    this.cache.setStatus(fromUri, CacheItem.DownloadStatus.QUEUED);
    File cacheDir = new File(this.cache.getDirectory());
    // Creates the cache directory before the downloader writes into it.
    cacheDir.mkdirs();
    // setFilename runs before getPath below, so EXTRA_TO_PATH holds the new destination.
    String hashedTo = this.cache.createFilename(fromUri);
    this.cache.setFilename(fromUri, hashedTo);
    Intent intent = new Intent(this, FileDownloader.class);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, this.cache.getPath(fromUri));
    intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
    // Stamps the current cache file so FileDownloaderReceiver can tell if the active file changed
    // before the result arrives.
    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
    intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
    if(autoplayIntent != null)
      intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
    intent.putExtra(EXTRA_OVERWRITE, false);
    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
    // We don't want HTML versions
    unacceptableMimeTypes.add("text/html");
    intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
            unacceptableMimeTypes);
    startService(intent);
    // Results come back as local broadcasts on the main thread after this method returns, so
    // recording the key here still precedes any of them.
    addPendingDownload(fromUri);
    return true;
  }

  /**
   * Download without overwrite or autoplay.
   */
  public final boolean downloadDefault(String fromUri) {
    return download(fromUri, false, false, null);
  }

  /**
   * Like the accessors below, falls back to an empty item, "" or false when there is no cache, as
   * after onDestroy.
   */
  public final CacheItem getItem(final String key) {
    return this.cache != null ? this.cache.getItem(key) : CacheItem.empty();
  }

  public final boolean hasItem(final String key) {
    return this.cache != null && this.cache.hasItem(key);
  }

  public final boolean isCached(final String key) {
    return this.cache != null && this.cache.isCached(key);
  }

  public final String getItemPath(final String key) {
    return this.cache != null ? this.cache.getPath(key) : "";
  }

  public final String getItemName(final String key) {
    return this.cache != null ? this.cache.getName(key) : "";
  }

  public final void setItemProgress(final String key, final int progress) {
    if(this.cache != null)
      this.cache.setProgress(key, progress);
  }

  public final void setItemStateWithProgress(final String key, final int progress,
                                           final CacheItem.DownloadStatus status) {
    if(this.cache != null)
      this.cache.setProgressAndStatus(key, progress, status);
  }

  public final void setItemStatus(final String key,  final CacheItem.DownloadStatus status) {
    if(this.cache != null)
      this.cache.setStatus(key, status);
  }

  /**
   * Pinning writes the map's downloaded flag; deleteItem clears the same flag.
   */
  public final void setItemPinned(final String key, final boolean pinned) {
    if(this.cache != null)
      this.cache.setDownloaded(key, pinned);
  }
}
