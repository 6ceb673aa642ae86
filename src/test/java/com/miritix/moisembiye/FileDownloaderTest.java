/*
 * Runs real downloads against a local AudioServer that is started and stopped around each test.
 * Downloads are driven through the controller or DOWNLOAD intents, and host runs until the
 * expected state shows. The tests check status sequences, the foreground notification's progress,
 * name clashes in the cache folder, saving the selected cache and the autoplay broadcast. They
 * also check refused answers, items already cached, unmounted storage and cancelling a running or
 * queued download.
 */
package com.miritix.moisembiye;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class FileDownloaderTest extends AudioCacheClient {

  private AudioServer server;

  @Before
  public void startServer() throws IOException {
    server = new AudioServer();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /**
   * Reads the notification posted under the download id, null while none is shown.
   */
  private Notification downloadNotification() {
    NotificationManager manager = (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);
    return shadowOf(manager).getNotification(R.id.audio_download_notification);
  }

  /**
   * True once the target has any bytes, such as the first half of slow.mp3 while the server holds
   * the rest.
   */
  private boolean isFetched(String key) {
    return new File(controller.getFilePath(key)).length() > 0;
  }

  @Test
  public void downloadCachesEachFileThenSavesTheCache() throws IOException {
    String a = server.url("/a.mp3");
    String slow = server.url("/slow.mp3");
    List<String> statuses = new ArrayList<>();
    // Keys are cut to the file name, so entries read like "a.mp3 QUEUED".
    controller.setStatusListener((key, status) -> statuses.add(key.substring(key.lastIndexOf('/') + 1) + " " + status));
    // Selecting cache "one" first makes the finished downloads save into it, read back below, and
    // its broadcasts are cleared.
    controller.selectFile("one");
    host.run();
    received.clear();
    // Its "play" action is checked below as the autoplay broadcast.
    PendingIntent play = PendingIntent.getBroadcast(host.application, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
    // A file of that name is there already
    File other = new File(service.cacheMap.getDirectory(), "a.mp3");
    other.getParentFile().mkdirs();
    Files.write(other.toPath(), new byte[] { 1 });

    // One download goes through the controller and the other as an intent, so both are queued.
    assertTrue(controller.download(a, false, true, play));
    send("DOWNLOAD", slow);
    // The notification shows the progress while slow.mp3 comes
    host.runUntil(() -> (downloadNotification() != null) &&
      ("slow.mp3".equals(String.valueOf(downloadNotification().extras.getCharSequence(Notification.EXTRA_TEXT)))));
    // Progress is past zero while half is written, out of a max of 20000 from the server's
    // declared length.
    assertTrue(downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
    assertEquals(20000, downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    assertFalse(shadowOf(service).isForegroundStopped());
    // Lets slow.mp3 finish.
    server.release.countDown();
    host.run();

    for (String key : new String[] { a, slow }) {
      assertEquals(CacheItem.Status.DOWNLOADED, controller.getItem(key).status);
      assertTrue(controller.isCached(key));
      assertArrayEquals(AudioServer.body(key.substring(key.lastIndexOf('/'))), Files.readAllBytes(new File(controller.getFilePath(key)).toPath()));
    }
    // The name clash puts the download into a-1.mp3 in the same folder, leaving the other file
    // with its 1 byte.
    assertEquals(new File(other.getParentFile(), "a-1.mp3").getAbsolutePath(), controller.getFilePath(a));
    assertEquals(1, other.length());
    assertEquals("audio/*", server.accept);
    assertEquals(Arrays.asList("a.mp3 QUEUED", "a.mp3 DOWNLOADING", "a.mp3 DOWNLOADED", "slow.mp3 QUEUED",
      "slow.mp3 DOWNLOADING", "slow.mp3 DOWNLOADED"), statuses.stream().sorted(Comparator.comparing(s -> s.charAt(0))).collect(Collectors.toList()));
    assertTrue(names().containsAll(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED")));
    // The service leaves the foreground once the queue is done.
    assertTrue(shadowOf(service).isForegroundStopped());
    // The cache saved under the selected name now holds slow.mp3's URL.
    assertTrue(new String(Files.readAllBytes(host.application.getFileStreamPath("one").toPath())).contains(slow));
    // AUTOPLAY sends the AUTOPLAY_INTENT
    assertEquals("play", shadowOf(host.application).getBroadcastIntents().get(0).getAction());
  }

  @Test
  public void downloadOfACachedFileFetchesNothing() throws IOException {
    String a = server.url("/a.mp3");
    File file = cachedFile(service.cacheMap, a, "a.mp3");

    send("DOWNLOAD", a);
    host.run();

    assertEquals(Arrays.asList("ALREADY_IN_CACHE"), names());
    // No request reached the server.
    assertEquals(0, server.requests.get());
    // Still 5 bytes, not the 20000 the server would send.
    assertEquals(5, file.length());
    // No foreground notification was ever posted.
    assertNull(shadowOf(service).getLastForegroundNotification());
  }

  @Test
  public void refusedAnswersEndInError() throws IOException {
    String page = server.url("/page.html");
    String missing = server.url("/missing.mp3");

    // The page gets 200 but as text/html, while missing.mp3 gets 404.
    send("DOWNLOAD", page);
    send("DOWNLOAD", missing);
    host.run();

    for (String key : new String[] { page, missing }) {
      assertEquals(CacheItem.Status.ERROR, controller.getItem(key).status);
      // No partial file is left behind.
      assertFalse(new File(controller.getFilePath(key)).exists());
    }
    assertEquals(2, names().stream().filter("ERROR"::equals).count());
    Intent error = received.get(received.size() - 1);
    assertEquals(missing, error.getStringExtra("com.miritix.moisembiye.extra.FILE"));
    // The message is the status code and reason phrase.
    assertEquals("HTTP 404 Not Found", error.getStringExtra("com.miritix.moisembiye.extra.ERROR_MESSAGE"));
    // An overwrite refused before any data keeps the file there
    File kept = cachedFile(service.cacheMap, missing, "kept.mp3");
    // FileDownloader is started directly, overwriting an existing file with a URL that answers
    // 404.
    host.application.startService(new Intent(host.application, FileDownloader.class)
      .putExtra("com.miritix.moisembiye.extra.FROM_URI", missing)
      .putExtra("com.miritix.moisembiye.extra.TO_PATH", kept.getPath())
      .putExtra("com.miritix.moisembiye.extra.OVERWRITE", true));
    host.run();
    // A 404 writes none of the 20000-byte body, so kept.mp3 keeps its length of 8.
    assertEquals(8, kept.length());
    // Storage not mounted
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    // Refused at once: false, and no foreground notification.
    assertFalse(controller.downloadItem(server.url("/b.mp3")));
    assertNull(shadowOf(service).getLastForegroundNotification());
  }

  @Test
  public void cancelStopsARunningOrQueuedDownloadAtOnce() {
    String slow = server.url("/slow.mp3");
    String queued = server.url("/a.mp3");
    // slow.mp3 runs first and a.mp3 waits behind it, until the first half of slow.mp3 is on disk.
    controller.downloadItem(slow);
    controller.downloadItem(queued);
    host.runUntil(() -> isFetched(slow));

    // Not behind the running download
    controller.cancelDownload(queued);
    // The queued cancel lands while slow.mp3 is still held by the server.
    host.runUntil(() -> controller.getItem(queued).status == CacheItem.Status.CANCELLED);
    assertTrue(isFetched(slow));
    controller.cancelDownload(slow);
    host.runUntil(() -> controller.getItem(slow).status == CacheItem.Status.CANCELLED);
    // Frees the server's handler after the cancel.
    server.release.countDown();
    host.run();

    assertEquals(CacheItem.Status.CANCELLED, controller.getItem(slow).status);
    assertFalse(new File(controller.getFilePath(slow)).exists());
    assertFalse(new File(controller.getFilePath(queued)).exists());
    // One request only: the cancelled queued download never fetched.
    assertEquals(1, server.requests.get());
  }
}
