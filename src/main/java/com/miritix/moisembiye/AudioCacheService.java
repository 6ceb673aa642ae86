/*
 * Keeps an in-memory map of cached audio items for one selected cache file and runs the background
 * work on that map by starting other services with intents: loading, saving, merging and updating
 * cache files, and downloading items. Clients call the public methods or send start intents.
 * Results come back as local broadcasts to the four inner receivers, which update the map and send
 * app-level broadcasts. A static registry maps cache file names to their maps; setCurrentFile and
 * startSaving add the map under its name before starting a loader or saver. Unsaved changes are
 * detected by comparing changeTime with saveTime. pendingDownloads and activeDownloads decide when
 * the service saves and leaves the foreground.
 */
package com.miritix.moisembiye;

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

/**
 * onCreate registers the four receivers and onDestroy unregisters them and saves any unsaved
 * changes, so the inner receivers only run between those two calls.
 */
public class AudioCacheService extends Service implements AudioCacheController {

  /********************** Static members ********************************/

  private static Map<String, AudioCacheMap> cacheRegistry;

  /**************************** PRIVATE MEMBERS *************************/

  private String currentFileName = "";

  /**
   * Holds a cache file to load once the running save ends. Each saver receiver branch loads it and
   * then clears it, and loadFile or a matching load result clears it too.
   */
  private String nextFileName = "";

  /**
   * Holds the map for currentFileName. setCurrentFile and the merge-and-delete load path replace
   * it, and onDestroy sets it to null.
   */
  AudioCacheMap cacheMap;

  /**
   * Holds the TIMESTAMP carried by the last SAVED broadcast that matched savingFileName. Changes
   * made after this moment are still unsaved.
   */
  private long saveTime;

  /**
   * Updated on each status change and after each load or merge, so hasChanged turns true until a
   * later save's timestamp passes it.
   */
  private long changeTime;

  /**
   * Holds keys of downloads started by download() or reported as DOWNLOADING. It is created lazily
   * and set back to null whenever it empties, so a null set means nothing is pending.
   */
  private Set<String> pendingDownloads;

  private NotificationManager notificationManager;

  /**
   * Counts downloads begun through download(). When a completion, cancel or error brings it to
   * zero or below, it is clamped to 0, the cache is saved if changed, and the foreground
   * notification is removed.
   */
  private int activeDownloads;

  /**
   * Built once and reused, so every progress update rewrites the same notification instead of
   * creating a new one.
   */
  private NotificationCompat.Builder notificationBuilder;

  private AudioCacheSaverReceiver saverReceiver;

  /**
   * Names the file whose save is in flight. startSaving will not start a second save for this
   * name, and saver results for any other name are ignored.
   */
  private String savingFileName;

  private AudioCacheLoaderReceiver loaderReceiver;

  /**
   * Names the file whose load is in flight. loadFile skips a repeat request for this name, and
   * cancel and error results for other names are ignored.
   */
  private String loadingFileName;

  private AudioCacheUpdaterReceiver updaterReceiver;

  private FileDownloaderReceiver downloaderReceiver;

  /*********************** PACKAGE MEMBERS ****************************/

  LocalBroadcastManager localBroadcastManager;

  /**
   * Holds an optional outside listener. statusListener forwards each status change to it after
   * broadcasting.
   */
  private AudioCacheController.StatusListener listener;

  /********************** Registry management **********************/

  public static void registerCache(String filename, AudioCacheMap cacheMap) {
    if ((filename != null) && (filename.length() > 0)) {
      if (cacheRegistry == null) {
        cacheRegistry = new ConcurrentHashMap<>();
      }
      if (cacheRegistry != null) {
        if (cacheMap != null) {
          cacheRegistry.put(filename, cacheMap);
        }
        else {
          cacheRegistry.remove(filename);
        }
      }
    }
  }

  /**
   * Returns null if the name is empty or if nothing has been registered yet.
   */
  public static AudioCacheMap getCache(String filename) {
    if ((filename != null) && (filename.length() > 0)) {
      if (cacheRegistry != null) {
        return cacheRegistry.get(filename);
      }
    }
    return null;
  }

  /**
   * Saves only when hasChanged is true. onDestroy calls it, and so does each receiver once the
   * count of active downloads reaches zero.
   */
  private void saveCache() {
    if (hasChanged()) {
      startSaving(currentFileName, cacheMap);
    }
  }

  /**
   * Writes a flag named "notfound_" plus the file name into private preferences. mergeCache reads
   * this flag and skips that file later. apply() commits the change in memory at once and writes
   * it to disk in the background.
   */
  private static void markNotFound(Context context, String fileName) {
    if ((fileName != null) && (fileName.length() > 0)) {
      // Remember the missing file so it isn't merged again
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putBoolean("notfound_" + fileName, true);
          edit.apply();
        }
      }
    }
  }

  /*********************** AudioCacheMap.DeleteListener INTERFACE **************/

  private AudioCacheMap.DeleteListener cacheMapListener = new AudioCacheMap.DeleteListener() {

    @Override
    public final void onDeleteFinished(String key, String path, boolean deleted) {
      // The map reports a deletion result here, and it becomes either a DELETED broadcast or an
      // error broadcast with a formatted message.
      if (deleted)
        broadcastDeleted(key, path);
      else {
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /************************* AudioCacheController.StatusListener INTERFACE ******************************************/

  private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {

    @Override
    public final void onStatusChanged(String key, CacheItem.Status status) {
      // The time is stamped before broadcasting, so any status change marks the cache unsaved for
      // hasChanged.
      changeTime = System.currentTimeMillis();
      broadcastStatusChange(key, status);
      if (listener != null)
        listener.onStatusChanged(key, status);
    }
  };


  /****************************** CONSTRUCTORS **********************************/

  public AudioCacheService() {
    super();
    // The map starts with the delete listener only. onCreate attaches statusListener once the
    // broadcast manager it needs exists.
    cacheMap = new AudioCacheMap(cacheMapListener);
  }

  /*********************************** STATE MANAGEMENT *************************/

  private void saveFile(String fileName) {
    // Unlike saveCache, this starts a save even when nothing changed, as long as startSaving's
    // name and in-flight checks pass.
    startSaving(fileName, cacheMap);
  }

  /**
   * When the registry has no map for fileName, merge false starts a fresh map, while merge true
   * keeps the current items; either way the map is registered under fileName and a load is
   * started. When a registered map exists, it gets this service's listeners, absorbs the current
   * map's items if merge is set, and becomes current. For example, selecting "a" with no current
   * file calls this with merge true, so items tracked before any file was chosen are kept.
   */
  private void setCurrentFile(String fileName, boolean merge) {
    AudioCacheMap newMap = getCache(fileName);
    if (newMap == null) {
      if ((!merge) || (cacheMap == null))
        cacheMap = new AudioCacheMap(cacheMapListener);
      cacheMap.statusListener = statusListener;
      AudioCacheService.registerCache(fileName, cacheMap);
      loadFile(fileName);
    }
    else {
      newMap.deleteListener = cacheMapListener;
      newMap.statusListener = statusListener;
      if ((merge) && (cacheMap != null) && (newMap != cacheMap)) {
        newMap.merge(cacheMap);
      }
      cacheMap = newMap;
    }
    currentFileName = fileName;
  }

  private boolean hasChanged() {
    // Example: a status change at 2000 after a save stamped 1500 gives true. A SAVED result
    // stamped 2500 then gives false until the next change.
    return (changeTime > saveTime);
  }

  /********************** DOWNLOAD NOTIFICATION MANAGEMENT **************************/

  private NotificationCompat.Builder getNotificationBuilder() {
    // The channel id "audio_cache" must match the channel onCreate creates on Android O and later,
    // or the notification is not shown there.
    if (notificationBuilder == null) {
      // Notification settings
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

  // Tells whether a download for this key was started by this service
  final boolean isPending(String key) {
    // A null set, or a null key, counts as not pending.
    return ((pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key)));
  }

  private void addPendingDownload(String key) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    // ArraySet holds each key once, so adding an already pending key has no effect.
    pendingDownloads.add(key);
  }

  /*************************** BROADCAST METHODS ***********************************/

  final void broadcastLoaded(String filename) {
    // Announces that a cache file finished loading or merging. Both load paths in the loader
    // receiver call it after stamping changeTime.
    Intent localIntent = new Intent();
    localIntent.setAction("com.miritix.moisembiye.AudioCache.broadcast.LOADED");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.miritix.moisembiye.extra.FILENAME", filename);
    // Broadcasts the Intent to receivers in this app.
    localBroadcastManager.sendBroadcast(localIntent);
  }

  final void broadcastDownloaded(String key, String path) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.miritix.moisembiye.AudioCache.broadcast.DOWNLOADED");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.miritix.moisembiye.extra.FROM_URI", key);
    localIntent.putExtra("com.miritix.moisembiye.extra.TO_PATH", path);
    // Broadcasts the Intent to receivers in this app.
    localBroadcastManager.sendBroadcast(localIntent);
  }

  private void broadcastStatusChange(String key, CacheItem.Status status) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.miritix.moisembiye.AudioCache.broadcast.STATUS_CHANGE");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status must be non-null, since its enum name is sent as the STATUS extra.
    localIntent.putExtra("com.miritix.moisembiye.extra.STATUS", status.name());
    localIntent.putExtra("com.miritix.moisembiye.extra.FILE", key);
    // Broadcasts the Intent to receivers in this app.
    localBroadcastManager.sendBroadcast(localIntent);
  }

  final void broadcastCancelled(String fileName) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.miritix.moisembiye.AudioCache.broadcast.CANCELLED");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.miritix.moisembiye.extra.FILENAME", fileName);
    // Broadcasts the Intent to receivers in this app.
    localBroadcastManager.sendBroadcast(localIntent);
  }

  final void broadcastError() {
    Intent localIntent = new Intent();
    // Carries an empty FILE extra and no message. It is used where no key applies, such as a
    // failed save or load.
    localIntent.setAction("com.miritix.moisembiye.AudioCache.broadcast.ERROR");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.miritix.moisembiye.extra.FILE", "");
    // Broadcasts the Intent to receivers in this app.
    localBroadcastManager.sendBroadcast(localIntent);
  }

  final void broadcastErrorMessage(String key, String errorMessage) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.miritix.moisembiye.AudioCache.broadcast.ERROR");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.miritix.moisembiye.extra.ERROR_MESSAGE", errorMessage);
    localIntent.putExtra("com.miritix.moisembiye.extra.FILE", key);
    // Broadcasts the Intent to receivers in this app.
    localBroadcastManager.sendBroadcast(localIntent);
  }

  /**
   * Sent by both delete paths: the map's delete listener and deleteItem's background deleter.
   */
  final void broadcastDeleted(String key, String path) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.miritix.moisembiye.AudioCache.broadcast.DELETED");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.miritix.moisembiye.extra.FROM_URI", key);
    localIntent.putExtra("com.miritix.moisembiye.extra.TO_PATH", path);
    // Broadcasts the Intent to receivers in this app.
    localBroadcastManager.sendBroadcast(localIntent);
  }

  /******************** STARTING INTENTS MANAGEMENT *************************/

  /**
   * Starts loading of a file, if not already loading, in background
   */
  final void loadFile(String fileName) {
    // Requests for the file already being loaded are dropped. Once a load is requested, a matching
    // nextFileName is cleared, since that deferred load is now covered.
    if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(loadingFileName))) {
      Intent loadIntent = new Intent(this, AudioCacheLoader.class);
      loadIntent.putExtra("com.miritix.moisembiye.extra.FILENAME", fileName);
      loadingFileName = fileName;
      startService(loadIntent);
      if (fileName.equals(nextFileName))
        nextFileName = "";
    }
  }

  /**
   * Registers the cache map and starts saving it in background
   */
  private void startSaving(String fileName, AudioCacheMap cacheMap) {
    // Does nothing for an empty name, a null map, or a save already running for that name.
    if ((fileName != null) && (fileName.length() > 0) && (cacheMap != null) &&
      (!fileName.equals(savingFileName))) {
      Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
      // The map is registered under the name before the saver starts.
      AudioCacheService.registerCache(fileName, cacheMap);
      saveIntent.putExtra("com.miritix.moisembiye.extra.FILENAME", fileName);
      // Changes made after this time are not saved yet
      saveIntent.putExtra("com.miritix.moisembiye.extra.TIMESTAMP", System.currentTimeMillis());
      savingFileName = fileName;
      // startForegroundService is needed on Android O and later to start a service from the
      // background. The started service must then call startForeground quickly.
      ContextCompat.startForegroundService(this, saveIntent);
    }
  }

  /**
   * Asks AudioCacheUpdater to record a downloaded file in the given cache file
   */
  private void setDownloadedFile(String fileName, String fromURI, String absPath, Intent sourceIntent) {
    // Used when a download finishes for a cache file other than the current one. Nothing is sent
    // if any of the three values is null.
    if ((fileName != null) && (fromURI != null) && (absPath != null)) {
      Intent dl = new Intent("com.miritix.moisembiye.AudioCacheUpdater.action.SET_DOWNLOADED", null,
        getApplicationContext(), AudioCacheUpdater.class);
      if (sourceIntent != null) {
        // Copying every extra of the downloader's broadcast keeps values such as AUTOPLAY and
        // AUTOPLAY_INTENT with the request. The updater receiver reads those same extra names from
        // its SAVED result.
        dl.putExtras(sourceIntent.getExtras());
      }
      // These three extras are put after the copied ones, so they replace any copied values with
      // the same names.
      dl.putExtra("com.miritix.moisembiye.extra.AUDIO_CACHE_FILENAME", fileName);
      dl.putExtra("com.miritix.moisembiye.extra.KEY", fromURI);
      dl.putExtra("com.miritix.moisembiye.extra.PATH", absPath);
      ContextCompat.startForegroundService(this, dl);
    }
  }

  /******************************* BINDING ******************************************/

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new binder that wraps this instance, through which clients reach the public
    // methods.
    return new ServiceBinder<>(this);
  }

  // Requests onRebind for later clients
  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind, not onBind, when a client binds again after
    // all clients have unbound.
    return true;
  }

  /************************************ SERVICE LIFECYCLE MANAGEMENT *****************/

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O, and notifications posted there must name
    // one. Low importance and no lights, vibration, badge or lock-screen display keep the download
    // notice quiet.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = getString(R.string.audio_manager_notification_channel);
      NotificationChannel notificationChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }
    // Replaces a null map or the shared EMPTY map with a private one before a listener is
    // attached, so the shared instance never gets this service's listener.
    if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
      cacheMap = new AudioCacheMap(cacheMapListener);
    }
    // Attached here, not in the constructor, because the status broadcasts it triggers need
    // localBroadcastManager, which is only set above.
    cacheMap.statusListener = statusListener;
    // Register for local broadcast from FileDownloader
    if (downloaderReceiver == null) {
      IntentFilter downloaderFilter = new IntentFilter("com.miritix.moisembiye.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("com.miritix.moisembiye.FileDownloader.broadcast.DOWNLOADING");
      downloaderFilter.addAction("com.miritix.moisembiye.FileDownloader.broadcast.PROGRESS");
      downloaderFilter.addAction("com.miritix.moisembiye.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("com.miritix.moisembiye.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
      }
    }
    // Register for local broadcast from AudioCacheSaver services
    if (saverReceiver == null) {
      IntentFilter saverFilter = new IntentFilter("com.miritix.moisembiye.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("com.miritix.moisembiye.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.miritix.moisembiye.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
        // Resets the in-flight save name when the receiver is registered, so a stale name cannot
        // block startSaving.
        savingFileName = "";
      }
    }
    // Register for local broadcast from AudioCacheLoader services
    if (loaderReceiver == null) {
      IntentFilter loaderFilter = new IntentFilter("com.miritix.moisembiye.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.miritix.moisembiye.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderFilter.addAction("com.miritix.moisembiye.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.miritix.moisembiye.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
        // Same reset for loads, so loadFile is not blocked by a stale name.
        loadingFileName = "";
      }
    }
    // Register for local broadcast from AudioCacheUpdater services
    if (updaterReceiver == null) {
      IntentFilter updaterFilter = new IntentFilter("com.miritix.moisembiye.AudioCacheUpdater.broadcast.SAVED");
      updaterFilter.addAction("com.miritix.moisembiye.AudioCacheUpdater.broadcast.CANCELLED");
      updaterFilter.addAction("com.miritix.moisembiye.AudioCacheUpdater.broadcast.ERROR");
      updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are removed first, so no result broadcast runs while the service is torn down.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Unsaved changes are handed to the saver before the map is dropped.
    saveCache();
    // The map can stay in the static registry after the service is gone, so both listeners are
    // detached to stop it calling back into this instance.
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Relies on a non-null intent with an action. With START_NOT_STICKY the system does not
    // restart the service with a null intent after killing it.
    String action = intent.getAction();
    if (action.equals("com.miritix.moisembiye.AudioCache.action.START")) {
      // No action, just make sure service is started
    }
    else if (action.equals("com.miritix.moisembiye.AudioCache.action.SAVE_CACHE")) {
      String fileName = intent.getStringExtra("com.miritix.moisembiye.extra.FILENAME");
      // For SAVE_CACHE and LOAD_CACHE, a missing or empty FILENAME falls back to the current file.
      // If both are empty, startSaving or loadFile then does nothing.
      if (((fileName == null) || (fileName.length() == 0)) &&
        (currentFileName != null) && (currentFileName.length() > 0)) {
        fileName = currentFileName;
      }
      boolean onlyIfChanged = intent.getBooleanExtra("com.miritix.moisembiye.extra.ONLY_IF_CHANGED", false);
      // With ONLY_IF_CHANGED false, the default, the save runs even when hasChanged is false.
      if ((!onlyIfChanged) || (hasChanged())) {
        saveFile(fileName);
      }
    }
    else if (action.equals("com.miritix.moisembiye.AudioCache.action.LOAD_CACHE")) {
      String fileName = intent.getStringExtra("com.miritix.moisembiye.extra.FILENAME");
      if (((fileName == null) || (fileName.length() == 0)) &&
        (currentFileName != null) && (currentFileName.length() > 0)) {
        fileName = currentFileName;
      }
      loadFile(fileName);
    }
    else if (action.equals("com.miritix.moisembiye.AudioCache.action.SET_ITEM")) {
      // Not handled
    }
    else if (action.equals("com.miritix.moisembiye.AudioCache.action.DOWNLOAD")) {
      String fromURI = intent.getStringExtra("com.miritix.moisembiye.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.miritix.moisembiye.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.miritix.moisembiye.extra.AUTOPLAY", false);
      PendingIntent pi = intent.getParcelableExtra("com.miritix.moisembiye.extra.AUTOPLAY_INTENT");
      // Passes the request to download(). The PendingIntent travels to the downloader and is sent
      // when an autoplay download completes.
      download(fromURI,overwrite,autoplay,pi);
    }
    else if (action.equals("com.miritix.moisembiye.AudioCache.action.DELETE")) {
      String fromURI = intent.getStringExtra("com.miritix.moisembiye.extra.FROM_URI");
      deleteItem(fromURI);
    }
    // The service is not recreated after the system kills it, unless start requests are still
    // waiting to be delivered.
    return START_NOT_STICKY;
  }

  /******************************* SERVICE CLIENT ACCESS **************************/

  public final void setProgress(String fromURI, int progress) {
    // These setters change nothing while no map exists, for example after onDestroy.
    if (cacheMap != null)
      cacheMap.setProgress(fromURI, progress);
  }

  public final void setStatus(String key, CacheItem.Status status) {
    if (cacheMap != null)
      cacheMap.setStatus(key, status);
  }

  public final void setStatusListener(AudioCacheController.StatusListener listener) {
    this.listener = listener;
  }

  public final void setItemFlag(String key, boolean flag) {
    if (cacheMap != null)
      cacheMap.setCached(key, flag);
  }

  /**
   * Returns true when the key is already pending, when it is already cached with its file on disk,
   * or when a download starts. It returns false for a null map, a null or empty key, or unwritable
   * storage. A cached item whose file is gone is downloaded again even when overwrite is false.
   */
  public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pi) {
    if (isPending(key)) {
      return true; // Already pending
    }
    if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
      if ((!overwrite) && (cacheMap.isCached(key))) {
        String path = cacheMap.getFilePath(key);
        // Checks the disk as well as the cached flag. If the file exists, the item is marked READY
        // and ALREADY_IN_CACHE is sent, and no download starts.
        if (new File(path).exists()) {
          cacheMap.setStatus(key, CacheItem.Status.READY);
          Intent localIntent = new Intent();
          localIntent.setAction("com.miritix.moisembiye.AudioCache.broadcast.ALREADY_IN_CACHE");
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          localIntent.putExtra("com.miritix.moisembiye.extra.FROM_URI", key);
          localIntent.putExtra("com.miritix.moisembiye.extra.TO_PATH", path);
          // Broadcasts the Intent to receivers in this app.
          localBroadcastManager.sendBroadcast(localIntent);
          return true;
        }
      }
      if (StorageUtils.isWritable()) {
        // In the foreground while downloads run
        Notification notification =
          getNotificationBuilder()
            .setContentText("")
            .build();
        // The counter is raised before entering the foreground. The matching DOWNLOADED, CANCELLED
        // or ERROR result, or the updater's result, lowers it.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        cacheMap.setStatus(key, CacheItem.Status.QUEUED);
        // Creates the cache directory and any absent parents before the target path is handed to
        // the downloader.
        new File(cacheMap.getDirectory()).mkdirs();
        // The new file name is stored on the item first, so getFilePath below returns the path
        // inside the cache directory.
        String fileName = cacheMap.createFileName(key);
        cacheMap.setFileName(key, fileName);
        Intent dl = new Intent(AudioCacheService.this,FileDownloader.class);
        dl.putExtra("com.miritix.moisembiye.extra.FROM_URI", key);
        dl.putExtra("com.miritix.moisembiye.extra.TO_PATH", cacheMap.getFilePath(key));
        dl.putExtra("com.miritix.moisembiye.extra.ACCEPT_HEADER", "audio/*");
        dl.putExtra("com.miritix.moisembiye.extra.AUTOPLAY", autoplay);
        // The receivers compare this name with currentFileName to tell whether a result belongs to
        // the current file or must be recorded in another file.
        dl.putExtra("com.miritix.moisembiye.extra.AUDIO_CACHE_FILENAME", currentFileName);
        dl.putExtra("com.miritix.moisembiye.extra.TIMESTAMP", System.currentTimeMillis());
        if (pi != null)
          dl.putExtra("com.miritix.moisembiye.extra.AUTOPLAY_INTENT",pi);
        dl.putExtra("com.miritix.moisembiye.extra.OVERWRITE",false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        dl.putStringArrayListExtra("com.miritix.moisembiye.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(dl);
        // Marked pending only after the downloader is started. A second call before any result
        // returns early at the isPending check.
        addPendingDownload(key);
        return true;
      }
    }
    return false;
  }

  public final boolean downloadItem(String key) {
    return download(key,false,false,null);
  }

  /**
   * Only QUEUED or DOWNLOADING items get a cancel request. Its result arrives as a CANCELLED
   * broadcast handled by FileDownloaderReceiver.
   */
  public final void cancelDownload(String key) {
    if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
      CacheItem.Status status = cacheMap.getStatus(key);
      if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
        Intent cancelIntent = new Intent("com.miritix.moisembiye.FileDownloader.action.CANCEL", null,
          getApplicationContext(), FileDownloader.class);
        cancelIntent.putExtra("com.miritix.moisembiye.extra.FROM_URI", key);
        cancelIntent.putExtra("com.miritix.moisembiye.extra.TIMESTAMP", System.currentTimeMillis());
        cancelIntent.putExtra("com.miritix.moisembiye.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(cancelIntent);
      }
    }
  }

  /**
   * Returns true for any cached key when storage is writable. If the file exists, deletion runs in
   * the background and the map changes only on success. If the file is absent, the item is marked
   * uncached and READY at once. If the path is empty, nothing changes. Returns false for a key
   * that is not cached.
   */
  public final boolean deleteItem(final String key) {
    if ((cacheMap != null) && (key != null) && (key.length() > 0) &&
      (StorageUtils.isWritable()) &&
      (cacheMap.isCached(key))) {
      final String path = cacheMap.getFilePath(key);
      if ((path != null) && (path.length() > 0)) {
        File file = new File(path);
        if (file.exists()) {
          // Deleting files can be slow, run a background task
          FileDeleter fileDeleter = new FileDeleter(new FileDeleter.Listener() {
            @Override
            public final void onFinished(boolean result) {
              // On success the item goes back to READY and is no longer cached. On failure the map
              // is left as it was and an error message naming the path is broadcast.
              if (result) {
                cacheMap.setCached(key, false);
                cacheMap.setStatus(key, CacheItem.Status.READY);
                broadcastDeleted(key, path);
              }
              else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
              }
            }
          });
          fileDeleter.execute(path);
          return true;
        }
        cacheMap.setCached(key, false);
        cacheMap.setStatus(key, CacheItem.Status.READY);
      }
      return true;
    }
    return false;
  }

  /**
   * The name must be non-null. Selecting the current file does nothing. With no current file, the
   * new one adopts the current items by merging. Otherwise the current map is registered and saved
   * under its old name, then replaced without merging.
   */
  public final void selectFile(String fileName) {
    if (fileName.length() > 0) {
      if (cacheMap != null) {
        if (fileName.equals(currentFileName)) {
          return; // already selected, do nothing
        }
        if ((currentFileName == null) || (currentFileName.length() <= 0)) {
          setCurrentFile(fileName, true);
          return;
        }
        AudioCacheService.registerCache(currentFileName, cacheMap);
        saveFile(currentFileName);
      }
      // Also reached when no map exists, in which case setCurrentFile creates one.
      setCurrentFile(fileName, false);
    }
  }

  public final CacheItem getItem(String key) {
    if (cacheMap != null) {
      return cacheMap.getItem(key);
    }
    // Returns an empty item instead of null when no map exists.
    return CacheItem.empty();
  }

  public final boolean isTracked(String key) {
    if (cacheMap != null) {
      return cacheMap.contains(key);
    }
    return false;
  }

  public final boolean isCached(String key) {
    if (cacheMap != null) {
      return cacheMap.isCached(key);
    }
    return false;
  }

  /**
   * Returns an empty string when no map exists.
   */
  public final String getFilePath(String key) {
    if (cacheMap != null) {
      return cacheMap.getFilePath(key);
    }
    return "";
  }

  /**
   * Starts a loader with MERGE_AND_DELETE for another cache file. The loader receiver folds that
   * file into the current map and deletes it. Files flagged not-found and the current file are
   * skipped. The name must be non-null.
   */
  public final void mergeCache(String fileName) {
    if (fileName.length() > 0) {
      boolean loadComplete = false;
      // Skip files already known to be missing
      SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (prefs != null)
        loadComplete = prefs.getBoolean("notfound_" + fileName, false);
      if ((!loadComplete) && (!fileName.equals(currentFileName))) {
        Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loadIntent.putExtra("com.miritix.moisembiye.extra.FILENAME", fileName);
        loadIntent.putExtra("com.miritix.moisembiye.extra.MERGE_AND_DELETE", true);
        startService(loadIntent);
      }
    }
  }

  /******************** BROADCAST RECEIVERS **************************/

  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A key is handled if the result names the current file or if the current map already tracks
      // the key. Otherwise only a finished download is forwarded to the updater, to be recorded in
      // its own file.
      String action = intent.getAction();
      String fileName = intent.getStringExtra("com.miritix.moisembiye.extra.AUDIO_CACHE_FILENAME");
      boolean isCurrent = ((fileName != null) && (fileName.equals(currentFileName)));
      if ("com.miritix.moisembiye.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        // Downloading started for a given URL
        String key = intent.getStringExtra("com.miritix.moisembiye.extra.FROM_URI");
        if ((key != null) && (key.length() > 0)) {
          if ((isCurrent) || (cacheMap.contains(key))) {
            final String path = intent.getStringExtra("com.miritix.moisembiye.extra.TO_PATH");
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
            // Downloads started elsewhere for a tracked key also become pending here, so
            // download() will not start a second one for that key.
            addPendingDownload(key);
            Intent localIntent = new Intent();
            localIntent.setAction("com.miritix.moisembiye.AudioCache.broadcast.DOWNLOADING");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.miritix.moisembiye.extra.FROM_URI", key);
            localIntent.putExtra("com.miritix.moisembiye.extra.TO_PATH", path);
            // Broadcasts the Intent to receivers in this app.
            localBroadcastManager.sendBroadcast(localIntent);
          }
        }
      }
      if ("com.miritix.moisembiye.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String key = intent.getStringExtra("com.miritix.moisembiye.extra.FROM_URI");
        if ((key != null) && (key.length() > 0)) {
          if ((isCurrent) || (cacheMap.contains(key))) {
            final String path = intent.getStringExtra("com.miritix.moisembiye.extra.TO_PATH");
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Starts playing
            if (intent.getBooleanExtra("com.miritix.moisembiye.extra.AUTOPLAY", false)) {
              PendingIntent onPlay = intent.getParcelableExtra("com.miritix.moisembiye.extra.AUTOPLAY_INTENT");
              if (onPlay != null) {
                try {
                  onPlay.send();
                } catch (PendingIntent.CanceledException e) {
                  // Ignored
                }
              }
            }
            // Read before the key is removed below, since removal would make isPending return
            // false.
            boolean fromPublicDownloads = (isCurrent || (isPending(key)));
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(key, path);
            if (fromPublicDownloads) {
              // The counter is lowered for results on the current file or for pending keys. The
              // clamp keeps it at 0 when such a result is for a download that download() did not
              // count.
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCache();
                stopForeground(true);
              }
            }
          }
          // A result for another cache file is stored in that file through the updater, whether or
          // not the key was also updated in the current map. The updater's SAVED result then sends
          // DOWNLOADED again and lowers the counter if the key is still pending.
          if (!isCurrent) {
            String path = intent.getStringExtra("com.miritix.moisembiye.extra.TO_PATH");
            if ((fileName != null) && (fileName.length() > 0) &&
              (key != null) && (key.length() > 0) &&
              (path != null) && (path.length() > 0)) {
              // Record the downloaded file in the cache file it belongs to
              setDownloadedFile(fileName, key, path, intent);
            }
          }
        }
      }
      if ("com.miritix.moisembiye.FileDownloader.broadcast.PROGRESS".equals(action)) {
        // Adjusts progress notification
        String key = intent.getStringExtra("com.miritix.moisembiye.extra.FROM_URI");
        if ((key != null) && (key.length() > 0)) {
          if ((isCurrent) || (cacheMap.contains(key))) {
            // Reported byte counts feed a determinate progress bar. The notification text is the
            // last path segment, for example "/data/cache/song.mp3" gives "song.mp3". A path with
            // no '/' is searched for '\\', and a path with neither is used whole.
            long progress = intent.getLongExtra("com.miritix.moisembiye.extra.PROGRESS_BYTES", 0);
            long fileSize = intent.getLongExtra("com.miritix.moisembiye.extra.TOTAL_BYTES", 0);
            String path = intent.getStringExtra("com.miritix.moisembiye.extra.TO_PATH");
            String fname = "";
            if (path != null) {
              fname = path;
              // Get file name from path
              int index = path.lastIndexOf('/');
              if (index < 0) {
                index = path.lastIndexOf('\\');
              }
              if (index >= 0) {
                fname = path.substring(index + 1);
              }
            }
            Notification notification =
              getNotificationBuilder()
                .setContentText(fname)
                .setProgress((int) fileSize, (int) progress, false)
                .build();
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }
      if ("com.miritix.moisembiye.FileDownloader.broadcast.CANCELLED".equals(action)) {
        // Download cancelled
        String key = intent.getStringExtra("com.miritix.moisembiye.extra.FROM_URI");
        if ((key != null) && (key.length() > 0)) {
          if ((isCurrent) || (cacheMap.contains(key))) {
            // A cancelled item is marked CANCELLED and stays tracked. Only the pending and counter
            // bookkeeping is undone.
            cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
            boolean fromPublicDownloads = (isCurrent || (isPending(key)));
            if (fromPublicDownloads) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(key);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCache();
                stopForeground(true);
              }
            }
          }
        }
      }
      if ("com.miritix.moisembiye.FileDownloader.broadcast.ERROR".equals(action)) {
        // Download failed
        String key = intent.getStringExtra("com.miritix.moisembiye.extra.FROM_URI");
        if ((key != null) && (key.length() > 0)) {
          if ((isCurrent) || (cacheMap.contains(key))) {
            cacheMap.setStatus(key, CacheItem.Status.ERROR);
            // A non-empty ERROR_MESSAGE goes out with the key. Otherwise a plain error with an
            // empty FILE extra is sent.
            String error = intent.getStringExtra("com.miritix.moisembiye.extra.ERROR_MESSAGE");
            if ((error != null) && (error.length() > 0)) {
              broadcastErrorMessage(key, error);
            } else {
              broadcastError();
            }
            boolean fromPublicDownloads = (isCurrent || (isPending(key)));
            if (fromPublicDownloads) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(key);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCache();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /*********************** AudioCacheSaverReceiver **********************/

  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.miritix.moisembiye.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        // Saving finished
        String fileName = intent.getStringExtra("com.miritix.moisembiye.extra.FILENAME");
        // Results for any name other than the save in flight are ignored.
        if ((fileName != null) && (fileName.equals(savingFileName))) {
          // If the saver sends no TIMESTAMP, the current time is used, which makes everything up
          // to now count as saved.
          saveTime = intent.getLongExtra("com.miritix.moisembiye.extra.TIMESTAMP", System.currentTimeMillis());
          Intent localIntent = new Intent();
          localIntent.setAction("com.miritix.moisembiye.AudioCache.broadcast.SAVED");
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          localIntent.putExtra("com.miritix.moisembiye.extra.FILENAME", fileName);
          // Broadcasts the Intent to receivers in this app.
          localBroadcastManager.sendBroadcast(localIntent);
          savingFileName = "";
          // The deferred load runs only after the save ends, so the loader reads the file after
          // the saver has written it.
          if ((nextFileName != null) && (nextFileName.length() > 0)) {
            // Load the file that was waiting for the save
            loadFile(nextFileName);
            nextFileName = "";
          }
        }
      }
      if ("com.miritix.moisembiye.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        // Save task was cancelled
        String fileName = intent.getStringExtra("com.miritix.moisembiye.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(savingFileName))) {
          // A cancelled or failed save leaves saveTime unchanged, so hasChanged stays true and a
          // later saveCache tries again.
          broadcastCancelled(fileName);
          savingFileName = "";
          if ((nextFileName != null) && (nextFileName.length() > 0)) {
            // Load the file that was waiting for the save
            loadFile(nextFileName);
            nextFileName = "";
          }
        }
      }
      if ("com.miritix.moisembiye.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        // Saving failed
        String fileName = intent.getStringExtra("com.miritix.moisembiye.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(savingFileName))) {
          broadcastError();
          savingFileName = "";
          if ((nextFileName != null) && (nextFileName.length() > 0)) {
            // Load the file that was waiting for the save
            loadFile(nextFileName);
            nextFileName = "";
          }
        }
      }
    }
  }

  /*********************** AudioCacheLoaderReceiver **********************/

  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.miritix.moisembiye.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        // Loading finished
        String fileName = intent.getStringExtra("com.miritix.moisembiye.extra.FILENAME");
        if ((fileName != null) && (fileName.length() > 0)) {
          // Merge a loaded cache file into the current cache and delete it
          if (intent.getBooleanExtra("com.miritix.moisembiye.extra.MERGE_AND_DELETE", false)) {
            if ((fileName.length() > 0) && (!fileName.equals(currentFileName))) {
              AudioCacheMap oldMap = getCache(fileName);
              if (oldMap != null) {
                oldMap.deleteListener = cacheMapListener;
                oldMap.statusListener = statusListener;
                if ((oldMap != cacheMap) && (cacheMap != null)) {
                  oldMap.merge(cacheMap);
                }
                cacheMap = oldMap;
                // Re-registers under the current name, so that name now refers to the merged map.
                AudioCacheService.registerCache(currentFileName, cacheMap);
                File oldFile = getFileStreamPath(fileName);
                final String oldPath = oldFile.getAbsolutePath();
                if (oldFile.exists()) {
                  // Delete old file in a background task
                  FileDeleter fileDeleter = new FileDeleter(new FileDeleter.Listener() {
                    @Override
                    public final void onFinished(boolean result) {
                      if (!result)
                        broadcastErrorMessage(oldPath, getString(R.string.unable_to_delete_file, oldPath));
                    }
                  });
                  fileDeleter.execute(oldPath);
                }
                markNotFound(AudioCacheService.this,fileName);
                if ((fileName.length() > 0) &&
                  (cacheRegistry != null)) {
                  cacheRegistry.remove(fileName);
                }
                changeTime = System.currentTimeMillis();
                broadcastLoaded(fileName);
              }
            }
          }
          else {
            // A plain load counts only for the current file, and setCurrentFile with merge folds
            // the in-memory items into the registered map. loadingFileName is cleared only here,
            // so a load finishing for a file that is no longer current keeps blocking repeat
            // requests for that name.
            if (fileName.equals(currentFileName)) {
              setCurrentFile(fileName, true);
              if (fileName.equals(nextFileName)) {
                nextFileName = "";
              }
              changeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
              loadingFileName = "";
            }
          }
        }
      }
      if ("com.miritix.moisembiye.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        // File load task was cancelled
        String fileName = intent.getStringExtra("com.miritix.moisembiye.extra.FILENAME");
        // Only the load in flight is reported. Cancelled merge loads carry no matching name and
        // pass silently.
        if ((fileName != null) && (fileName.equals(loadingFileName))) {
          broadcastCancelled(fileName);
          loadingFileName = "";
        }
      }
      if ("com.miritix.moisembiye.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        // File not found
        String fileName = intent.getStringExtra("com.miritix.moisembiye.extra.FILENAME");
        // A merge source that does not exist is flagged, so mergeCache stops asking for it.
        if (intent.getBooleanExtra("com.miritix.moisembiye.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this,fileName);
        }
        else if ((fileName != null) && (fileName.equals(loadingFileName))) {
          broadcastError();
          loadingFileName = "";
        }
      }
      if ("com.miritix.moisembiye.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        // Cannot load file
        String fileName = intent.getStringExtra("com.miritix.moisembiye.extra.FILENAME");
        // Errors from merge loads are not reported. Only a failed load of the file in flight sends
        // an error.
        if (!intent.getBooleanExtra("com.miritix.moisembiye.extra.MERGE_AND_DELETE",false)) {
          if ((fileName != null) && (fileName.equals(loadingFileName))) {
            broadcastError();
            loadingFileName = "";
          }
        }
      }
    }
  }

  /********************************** AudioCacheUpdaterReceiver *********************************/

  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Sent after the updater records a download in a cache file other than the current one. Here
      // it finishes the same bookkeeping that FileDownloaderReceiver does for the current file:
      // autoplay, removal from pending, a DOWNLOADED broadcast and the counter.
      if ("com.miritix.moisembiye.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.miritix.moisembiye.extra.KEY");
        if ((key != null) && (key.length() > 0)) {
          final String path = intent.getStringExtra("com.miritix.moisembiye.extra.PATH");
          if (intent.getBooleanExtra("com.miritix.moisembiye.extra.AUTOPLAY", false)) {
            PendingIntent onPlay = intent.getParcelableExtra("com.miritix.moisembiye.extra.AUTOPLAY_INTENT");
            if (onPlay != null) {
              try {
                onPlay.send();
              } catch (PendingIntent.CanceledException e) {
                // Ignored
              }
            }
          }
          // Read before removal, because only keys still pending lower activeDownloads.
          boolean fromPublicDownloads = isPending(key);
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          broadcastDownloaded(key, path);
          if (fromPublicDownloads) {
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCache();
              stopForeground(true);
            }
          }
        }
      }
      if ("com.miritix.moisembiye.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // Update cancelled
        String key = intent.getStringExtra("com.miritix.moisembiye.extra.KEY");
        if ((key != null) && (key.length() > 0)) {
          // A cancelled or failed update sends no broadcast and only undoes the pending mark and
          // the counter for keys this service was tracking.
          boolean fromPublicDownloads = isPending(key);
          if (fromPublicDownloads) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCache();
              stopForeground(true);
            }
          }
        }
      }
      if ("com.miritix.moisembiye.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        // Update failed
        String key = intent.getStringExtra("com.miritix.moisembiye.extra.KEY");
        if ((key != null) && (key.length() > 0)) {
          boolean fromPublicDownloads = isPending(key);
          if (fromPublicDownloads) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCache();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

}
