package com.miritix.moisembiye;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater share: each start intent is worked on a
 * background thread, one after another, its result broadcast with the intent's extras, and the service
 * stops itself when none is left.
 */
abstract class CacheFileService extends Service {

  private final String broadcastPrefix;

  private ExecutorService executor;

  private Handler handler;

  private int tasks;

  private volatile boolean stopped;

  CacheFileService(String broadcastPrefix) {
    this.broadcastPrefix = broadcastPrefix;
  }

  // Works on a start intent in the background and gives the name of the broadcast that tells the result
  abstract String work(Intent intent);

  @Override
  public void onCreate() {
    super.onCreate();
    executor = Executors.newSingleThreadExecutor();
    handler = new Handler(Looper.getMainLooper());
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    tasks++;
    executor.execute(new Runnable() {
      @Override
      public void run() {
        // Stopped before it started: CANCELLED
        String result = (stopped) ? "CANCELLED" : work(intent);
        Intent localIntent = new Intent(broadcastPrefix + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(CacheFileService.this).sendBroadcast(localIntent);
        handler.post(new Runnable() {
          @Override
          public void run() {
            tasks--;
            if (tasks == 0) {
              stopForeground(true);
              stopSelf();
            }
          }
        });
      }
    });
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    stopped = true;
    executor.shutdown();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
