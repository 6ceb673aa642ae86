/*
 * Loads the cache file named in the start intent into a new map on the worker thread and registers
 * it with AudioCacheService.
 */
package com.miritix.moisembiye;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new cache map and registers it
 */
public class AudioCacheLoader extends CacheFileService {

  public AudioCacheLoader() {
    super("com.miritix.moisembiye.AudioCacheLoader.broadcast.");
  }

  @Override
  String work(Intent intent) {
    String fileName = intent.getStringExtra("com.miritix.moisembiye.extra.FILENAME");
    try {
      AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName));
      return "LOADED";
    }
    catch (FileNotFoundException e) {
      // Told apart from other read errors, such as a line without exactly three fields.
      return "FILE_NOT_FOUND";
    }
    catch (IOException e) {
      return "ERROR";
    }
  }
}
