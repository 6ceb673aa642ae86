package com.miritix.moisembiye;

/**
 * What the audio cache keeps for one URI
 */
public class CacheItem {

  public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  String fileName = "";

  boolean cached;

  Status status = Status.READY;

  int progress;

  // An item for a key nobody tracks
  public static CacheItem empty() {
    return new CacheItem();
  }
}
