package com.miritix.moisembiye;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a downloaded file in the cache file it was started for, in the foreground as the saver is
 */
public class AudioCacheUpdater extends AudioCacheSaver {

  public AudioCacheUpdater() {
    super("com.miritix.moisembiye.AudioCacheUpdater.broadcast.");
  }

  @Override
  String work(Intent intent) {
    String fileName = intent.getStringExtra("com.miritix.moisembiye.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.miritix.moisembiye.extra.KEY");
    String path = intent.getStringExtra("com.miritix.moisembiye.extra.PATH");
    try {
      // Its registered map, else the file read
      AudioCacheMap map = AudioCacheService.getCache(fileName);
      if (map == null) {
        try {
          map = AudioCacheMap.read(this, fileName);
        }
        catch (FileNotFoundException e) {
          map = new AudioCacheMap(null);
        }
      }
      map.setFileName(key, new File(path).getName());
      map.setCached(key, true);
      map.write(this, fileName);
      return "SAVED";
    }
    catch (IOException e) {
      return "ERROR";
    }
  }
}
