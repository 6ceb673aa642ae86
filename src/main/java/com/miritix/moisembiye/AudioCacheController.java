/*
 * Declares the operations a bound client uses on the audio cache, with items keyed by string:
 * downloading and cancelling, deleting, choosing or merging cache files, and reading or setting an
 * item's state.
 */
package com.miritix.moisembiye;

import android.app.PendingIntent;

/**
 * The client API of the audio cache, that AudioCacheService implements
 */
public interface AudioCacheController {

  /**
   * AudioCacheMap.setStatus calls such a listener only when a key's status actually changes, and
   * outside the map's lock.
   */
  interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
  }

  boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pi);

  boolean downloadItem(String key);

  void cancelDownload(String key);

  boolean deleteItem(String key);

  void selectFile(String fileName);

  void mergeCache(String fileName);

  CacheItem getItem(String key);

  boolean isTracked(String key);

  boolean isCached(String key);

  String getFilePath(String key);

  void setStatus(String key, CacheItem.Status status);

  void setItemFlag(String key, boolean flag);

  void setProgress(String fromURI, int progress);

  void setStatusListener(StatusListener listener);
}
