package com.miritix.moisembiye;

import android.content.Intent;
import android.os.Bundle;

import java.util.TreeSet;

import org.junit.Test;

/**
 * The start, as Android would run the service: mvn -q test -Dtest=AudioCacheRun -Dcache=NAME -Duris=URI,URI
 * Binds AudioCacheService, selects the cache file NAME, sends a DOWNLOAD intent for each URI, runs until
 * nothing is pending, then prints each broadcast received with its extras and each URI's item.
 */
public class AudioCacheRun extends AudioCacheClient {

  @Test
  public void run() {
    // Both properties must be given. URIs are split on commas and not trimmed.
    String[] uris = System.getProperty("uris").split(",");
    controller.selectFile(System.getProperty("cache"));
    for (String uri : uris) {
      send("DOWNLOAD", uri);
    }
    host.run();

    for (Intent intent : received) {
      StringBuilder line = new StringBuilder(intent.getAction());
      Bundle extras = intent.getExtras();
      // Sorted, with keys cut after their last dot, so the output does not vary from run to run.
      for (String key : new TreeSet<>(extras.keySet())) {
        line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
      }
      System.out.println(line);
    }
    for (String uri : uris) {
      CacheItem item = controller.getItem(uri);
      // getItem is not null for any key; an untracked one shows READY.
      System.out.println(uri + " status=" + item.status + " cached=" + item.cached + " path=" + controller.getFilePath(uri));
    }
  }
}
