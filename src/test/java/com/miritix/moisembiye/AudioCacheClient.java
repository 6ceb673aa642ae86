package com.miritix.moisembiye;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A client of the app: binds AudioCacheService, sends it intents and keeps the
 * com.miritix.moisembiye.AudioCache.broadcast.* it receives. The tests and the start run as it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioCacheClient {

  /**
   * Only these actions are kept. FileDownloader's own broadcasts, PROGRESS among them, are not.
   */
  static final String[] BROADCASTS = { "LOADED", "DOWNLOADING", "DOWNLOADED", "STATUS_CHANGE", "CANCELLED",
    "ERROR", "DELETED", "ALREADY_IN_CACHE", "SAVED" };

  AndroidHost host;

  AudioCacheController controller;

  AudioCacheService service;

  final List<Intent> received = new ArrayList<>();

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      received.add(intent);
    }
  };

  @Before
  @SuppressWarnings("unchecked")
  public void bindService() {
    host = new AndroidHost();
    // The binder gives the service itself, so tests can also reach cacheMap through service.
    controller = ((ServiceBinder<AudioCacheController>) host.bind(AudioCacheService.class)).getService();
    service = (AudioCacheService) controller;
    IntentFilter filter = new IntentFilter();
    for (String name : BROADCASTS) {
      filter.addAction("com.miritix.moisembiye.AudioCache.broadcast." + name);
    }
    // LocalBroadcastManager matches an intent only if every one of its categories is in the
    // filter.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(host.application).registerReceiver(receiver, filter);
  }

  @After
  public void unbindService() {
    LocalBroadcastManager.getInstance(host.application).unregisterReceiver(receiver);
    host.destroy();
    // registerCache is static, so what a test registered under these names would outlive it.
    for (String fileName : new String[] { "one", "two" }) {
      AudioCacheService.registerCache(fileName, null);
    }
  }

  // An audio file of the cache's folder, holding its name, cached for the key in that map
  File cachedFile(AudioCacheMap map, String key, String fileName) throws IOException {
    // The file holds its own name: "a.mp3" gives 5 bytes.
    File file = new File(map.getDirectory(), fileName);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), fileName.getBytes());
    map.setFileName(key, fileName);
    map.setCached(key, true);
    return file;
  }

  // An intent for AudioCacheService
  Intent intent(String action) {
    return new Intent("com.miritix.moisembiye.AudioCache.action." + action).setClass(host.application, AudioCacheService.class);
  }

  // Sends AudioCacheService an intent about a URI, as startService does
  void send(String action, String fromURI) {
    // Goes through startService, so it runs only when host.run or runUntil is called.
    host.application.startService(intent(action).putExtra("com.miritix.moisembiye.extra.FROM_URI", fromURI));
  }

  // The names of the broadcasts received, in order
  List<String> names() {
    List<String> names = new ArrayList<>();
    for (Intent intent : received) {
      // "com.miritix.moisembiye.AudioCache.broadcast.SAVED" gives "SAVED".
      names.add(intent.getAction().substring("com.miritix.moisembiye.AudioCache.broadcast.".length()));
    }
    return names;
  }
}
