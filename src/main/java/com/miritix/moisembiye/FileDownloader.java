/*
 * Downloads each start intent's FROM_URI to its TO_PATH on one background thread, in arrival
 * order, and reports DOWNLOADING, PROGRESS, then DOWNLOADED or ERROR as local broadcasts carrying
 * the URI and cache file name. The downloads map, keyed by FROM_URI, holds each queued or running
 * download, so a CANCEL intent, handled at once on the main thread, can flag it and broadcast
 * CANCELLED. The flag is checked under the download's lock in tell, so nothing is broadcast about
 * a download after its CANCELLED. The tasks count lives on the main thread, and the service stops
 * itself when it drops to zero.
 */
package com.miritix.moisembiye;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files on a background thread, one after another in the order asked, and tells how
 * each goes through local broadcasts. Stops itself when none is left.
 */
public class FileDownloader extends Service {

  // A download asked for, queued or running
  private static class Download {
    final Intent intent;
    /**
     * Volatile because cancel sets it on the main thread while the worker thread reads it in
     * download and in fetch's read loop.
     */
    volatile boolean cancelled;
    // The file was opened for writing
    boolean written;

    Download(Intent intent) {
      this.intent = intent;
    }
  }

  /**
   * A second download for the same URI replaces the entry, so a CANCEL reaches only the latest
   * one.
   */
  private final Map<String, Download> downloads = new ConcurrentHashMap<>();

  private ExecutorService executor;

  private Handler handler;

  /**
   * Only read and changed on the main thread (onStartCommand and the posted runnables), so it
   * needs no lock.
   */
  private int tasks;

  private LocalBroadcastManager localBroadcastManager;

  /****** SERVICE LIFECYCLE ******/

  @Override
  public void onCreate() {
    super.onCreate();
    // A single thread is what makes downloads run one at a time, in the order their intents
    // arrived.
    executor = Executors.newSingleThreadExecutor();
    handler = new Handler(Looper.getMainLooper());
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String key = intent.getStringExtra("com.miritix.moisembiye.extra.FROM_URI");
    if ("com.miritix.moisembiye.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      // Takes effect at once, not queued behind the running download
      cancel(key);
      // A CANCEL with nothing queued stops the service; with tasks left, the queued work keeps it
      // running.
      if (tasks == 0) {
        stopSelf();
      }
    }
    else {
      final Download download = new Download(intent);
      // Registered before it is queued, so a CANCEL that arrives while it waits still finds it.
      downloads.put(key, download);
      tasks++;
      executor.execute(new Runnable() {
        @Override
        public void run() {
          download(download);
          // The decrement is posted to the main thread so that tasks is only touched there.
          handler.post(new Runnable() {
            @Override
            public void run() {
              tasks--;
              if (tasks == 0) {
                stopSelf();
              }
            }
          });
        }
      });
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // shutdown lets tasks already queued run, but accepts no new ones.
    executor.shutdown();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /****** CANCEL ******/

  // Told at once; a running download stops at its next read and removes its partial file
  private void cancel(String key) {
    // Removing the entry means the worker's later remove(key, download) finds nothing to remove.
    Download download = (key != null) ? downloads.remove(key) : null;
    if (download != null) {
      // Holding the same lock as tell means a PROGRESS or DOWNLOADED already checking the flag
      // finishes before CANCELLED is sent, and none follows it.
      synchronized (download) {
        download.cancelled = true;
        localBroadcastManager.sendBroadcast(broadcast("CANCELLED", download.intent));
      }
    }
  }

  // Broadcasts about a download that isn't cancelled
  private void tell(Download download, Intent localIntent) {
    synchronized (download) {
      if (!download.cancelled) {
        localBroadcastManager.sendBroadcast(localIntent);
      }
    }
  }

  /****** DOWNLOAD ******/

  private void download(Download download) {
    Intent intent = download.intent;
    String path = intent.getStringExtra("com.miritix.moisembiye.extra.TO_PATH");
    if (download.cancelled) {
      return; // Cancelled while queued
    }
    tell(download, broadcast("DOWNLOADING", intent).putExtra("com.miritix.moisembiye.extra.TO_PATH", path));
    File file = new File(path);
    // The start intent's extras, for AUTOPLAY and AUTOPLAY_INTENT
    Intent result = broadcast("DOWNLOADED", intent).putExtras(intent);
    // An existing file without OVERWRITE ends as ERROR without connecting; for example, "/x.mp3"
    // already present gives "File already exists: /x.mp3".
    if ((file.exists()) && (!intent.getBooleanExtra("com.miritix.moisembiye.extra.OVERWRITE", false))) {
      result = broadcast("ERROR", intent).putExtra("com.miritix.moisembiye.extra.ERROR_MESSAGE", "File already exists: " + path);
    }
    else {
      try {
        fetch(download, file);
        // fetch returns normally when its loop stops on cancel, so throwing here sends the
        // download into the cleanup below; the ERROR built there is never sent, because tell sees
        // the flag.
        if (download.cancelled) {
          throw new InterruptedIOException("Cancelled");
        }
      }
      catch (IOException e) {
        // Leaves no partial file
        if (download.written) {
          // written is set only once the output stream is open, so a failure before that (such as
          // an HTTP 404 with OVERWRITE) leaves an existing file untouched.
          file.delete();
        }
        result = broadcast("ERROR", intent).putExtra("com.miritix.moisembiye.extra.ERROR_MESSAGE", e.getMessage());
      }
    }
    // The two-argument remove only removes this download, so a newer one queued for the same URI
    // stays cancellable.
    downloads.remove(intent.getStringExtra("com.miritix.moisembiye.extra.FROM_URI"), download);
    tell(download, result);
  }

  // Writes what the URL answers to the file, broadcasting PROGRESS as bytes arrive
  private void fetch(Download download, File file) throws IOException {
    Intent intent = download.intent;
    HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra("com.miritix.moisembiye.extra.FROM_URI")).openConnection();
    try {
      // A connection or read stalled for 30 s throws a SocketTimeoutException, an IOException,
      // which ends as ERROR.
      connection.setConnectTimeout(30000);
      connection.setReadTimeout(30000);
      String accept = intent.getStringExtra("com.miritix.moisembiye.extra.ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      int code = connection.getResponseCode();
      // Any answer outside 2xx fails, for example "HTTP 404 Not Found".
      if ((code < 200) || (code >= 300)) {
        throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
      }
      String type = connection.getContentType();
      ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.miritix.moisembiye.extra.UNACCEPTABLE_MIME_TYPES");
      // Only the media type is compared, trimmed and lower-cased: "Text/HTML; charset=utf-8"
      // becomes "text/html", so list entries must be lower case to match.
      if ((type != null) && (unacceptable != null) &&
        (unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))) {
        throw new IOException("Unacceptable content type: " + type);
      }
      // This is -1 when the server sends no length, and it is broadcast as TOTAL_BYTES unchanged.
      long total = connection.getContentLengthLong();
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
        download.written = true;
        byte[] buffer = new byte[8192];
        long bytes = 0;
        int count;
        // The flag is checked before each read, so a cancel takes effect after the current read at
        // the latest; the loop otherwise ends at end of stream, when read returns -1.
        while ((!download.cancelled) && ((count = in.read(buffer)) >= 0)) {
          out.write(buffer, 0, count);
          bytes += count;
          // One PROGRESS is sent per read of up to 8192 bytes, with a running total: for example,
          // reads of 8192 and 1000 give 8192 then 9192.
          tell(download, broadcast("PROGRESS", intent)
            .putExtra("com.miritix.moisembiye.extra.TO_PATH", file.getPath())
            .putExtra("com.miritix.moisembiye.extra.PROGRESS_BYTES", bytes)
            .putExtra("com.miritix.moisembiye.extra.TOTAL_BYTES", total));
        }
      }
    }
    finally {
      connection.disconnect();
    }
  }

  // A broadcast about a download, with its URI and cache file
  private Intent broadcast(String name, Intent intent) {
    // The name is appended to the prefix: "ERROR" becomes
    // "com.miritix.moisembiye.FileDownloader.broadcast.ERROR".
    Intent localIntent = new Intent("com.miritix.moisembiye.FileDownloader.broadcast." + name);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.miritix.moisembiye.extra.FROM_URI", intent.getStringExtra("com.miritix.moisembiye.extra.FROM_URI"));
    localIntent.putExtra("com.miritix.moisembiye.extra.AUDIO_CACHE_FILENAME", intent.getStringExtra("com.miritix.moisembiye.extra.AUDIO_CACHE_FILENAME"));
    return localIntent;
  }
}
