/*
 * Writes the map AudioCacheService holds under the intent's file name to the private file of that
 * name on the worker thread, with the service in the foreground until the base class stops it
 * after the last task.
 */
package com.miritix.moisembiye;

import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes a registered cache map to its cache file, in the foreground
 */
public class AudioCacheSaver extends CacheFileService {

  public AudioCacheSaver() {
    this("com.miritix.moisembiye.AudioCacheSaver.broadcast.");
  }

  /**
   * Lets subclasses such as AudioCacheUpdater keep the foreground start but broadcast under their
   * own prefix.
   */
  AudioCacheSaver(String broadcastPrefix) {
    super(broadcastPrefix);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Started through startForegroundService, as Android requires
    startForeground(R.id.audio_cache_notification,
      new NotificationCompat.Builder(this, "audio_cache")
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setShowWhen(false)
        .build());
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  String work(Intent intent) {
    String fileName = intent.getStringExtra("com.miritix.moisembiye.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.getCache(fileName);
    // A name with no registered map has nothing to save.
    if (map == null) {
      return "ERROR";
    }
    try {
      map.write(this, fileName);
      return "SAVED";
    }
    catch (IOException e) {
      return "ERROR";
    }
  }
}
