/*
 * Tests the audio cache service through a bound controller from AudioCacheClient. Each test seeds
 * the service's cacheMap with files via cachedFile. It then sends commands as intents with send or
 * as controller calls, and calls host.run before checking items, files and the broadcasts gathered
 * in received. The first test reads lookups without running the host. State changes, deletes and
 * the merge of a selected cache are checked only after host.run.
 */
package com.miritix.moisembiye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AudioCacheServiceTest extends AudioCacheClient {

  @Test
  public void boundClientReadsTheCurrentCache() throws IOException {
    // cachedFile records the key as cached in the given map and returns the file it made, whose
    // absolute path getFilePath must give back.
    File file = cachedFile(service.cacheMap, "http://host/a.mp3", "a.mp3");

    // No host.run comes before these reads, so lookups need no queued work to have run.
    assertTrue(controller.isTracked("http://host/a.mp3"));
    assertTrue(controller.isCached("http://host/a.mp3"));
    assertEquals(file.getAbsolutePath(), controller.getFilePath("http://host/a.mp3"));
    assertEquals("a.mp3", controller.getItem("http://host/a.mp3").fileName);
    // A key nobody tracks
    assertFalse(controller.isTracked("http://host/b.mp3"));
    assertFalse(controller.isCached("http://host/b.mp3"));
    // An untracked key gives an empty path and a READY item rather than null, since the item's
    // status is read without a null check.
    assertEquals("", controller.getFilePath("http://host/b.mp3"));
    assertEquals(CacheItem.Status.READY, controller.getItem("http://host/b.mp3").status);
  }

  @Test
  public void settingStateChangesTheItemAndTellsOfStatusChanges() {
    final List<String> heard = new ArrayList<>();
    // Each call is recorded as "key status", so one entry per notified change.
    controller.setStatusListener((key, status) -> heard.add(key + " " + status));

    controller.setStatus("k", CacheItem.Status.QUEUED);
    controller.setStatus("k", CacheItem.Status.QUEUED);
    // The flag set here is the cached field checked below.
    controller.setItemFlag("k", true);
    controller.setProgress("k", 40);
    // The checks follow host.run so any work the setters queued has run.
    host.run();

    CacheItem item = controller.getItem("k");
    assertEquals(CacheItem.Status.QUEUED, item.status);
    assertTrue(item.cached);
    assertEquals(40, item.progress);
    // Told once: the same status again is no change
    assertEquals(Arrays.asList("k QUEUED"), heard);
    // Only the status change broadcasts: neither the flag nor the progress adds a name to
    // received.
    assertEquals(Arrays.asList("STATUS_CHANGE"), names());
    // The status travels as its enum name, and the key under the FILE extra.
    assertEquals("QUEUED", received.get(0).getStringExtra("com.miritix.moisembiye.extra.STATUS"));
    assertEquals("k", received.get(0).getStringExtra("com.miritix.moisembiye.extra.FILE"));
  }

  @Test
  public void deleteRemovesTheFileAndKeepsTheItemTracked() throws IOException {
    File file = cachedFile(service.cacheMap, "k", "a.mp3");

    // The delete goes in as an intent here, while the next test calls deleteItem.
    send("DELETE", "k");
    host.run();

    assertFalse(file.exists());
    // The item stays tracked but is no longer cached.
    assertTrue(controller.isTracked("k"));
    assertFalse(controller.isCached("k"));
    // DELETED is the last broadcast and carries the key under FROM_URI and the removed path under
    // TO_PATH.
    Intent deleted = received.get(received.size() - 1);
    assertEquals("com.miritix.moisembiye.AudioCache.broadcast.DELETED", deleted.getAction());
    assertEquals("k", deleted.getStringExtra("com.miritix.moisembiye.extra.FROM_URI"));
    assertEquals(file.getAbsolutePath(), deleted.getStringExtra("com.miritix.moisembiye.extra.TO_PATH"));
  }

  @Test
  public void deleteReportsAFileThatCantBeDeletedAndUncachesAGoneOne() throws IOException {
    // A folder that isn't empty can't be deleted as a file
    File folder = cachedFile(service.cacheMap, "stuck", "folder");
    folder.delete();
    new File(folder, "inside").mkdirs();
    // This file is gone before the delete asks for it.
    cachedFile(service.cacheMap, "gone", "gone.mp3").delete();

    // deleteItem returns true for both keys even though one delete fails, so its result does not
    // tell whether the file went.
    assertTrue(controller.deleteItem("stuck"));
    assertTrue(controller.deleteItem("gone"));
    host.run();

    // The failed delete leaves its item cached, while a file already gone is uncached without an
    // error, as only one ERROR comes.
    assertTrue(controller.isCached("stuck"));
    assertFalse(controller.isCached("gone"));
    assertEquals(Arrays.asList("ERROR"), names());
    // The message is the string resource filled with the folder's absolute path.
    assertEquals(host.application.getString(R.string.unable_to_delete_file, folder.getAbsolutePath()),
      received.get(0).getStringExtra("com.miritix.moisembiye.extra.ERROR_MESSAGE"));
  }

  @Test
  public void mergeKeepsOneFileOfAKeyAndDeletesTheOther() throws IOException {
    // A separate map filled by the test plays the saved cache that selectFile loads under the name
    // registered below.
    AudioCacheMap saved = new AudioCacheMap(null);
    File kept = cachedFile(saved, "both", "kept.mp3");
    // These two keys are tracked in the saved map without a file.
    saved.setStatus("only saved", CacheItem.Status.READY);
    saved.setStatus("cached here", CacheItem.Status.READY);
    AudioCacheService.registerCache("one", saved);
    // Both maps hold a file for "both": the saved one is kept and this one is deleted.
    File other = cachedFile(service.cacheMap, "both", "other.mp3");
    File here = cachedFile(service.cacheMap, "cached here", "here.mp3");

    controller.selectFile("one");
    host.run();

    assertTrue(kept.exists());
    assertFalse(other.exists());
    assertEquals(kept.getAbsolutePath(), controller.getFilePath("both"));
    // A cached file wins over none
    assertEquals(here.getAbsolutePath(), controller.getFilePath("cached here"));
    // A key known only to the saved map is tracked after the merge.
    assertTrue(controller.isTracked("only saved"));
    // The dropped file of "both" is reported as DELETED.
    Intent deleted = received.get(received.size() - 1);
    assertEquals("com.miritix.moisembiye.AudioCache.broadcast.DELETED", deleted.getAction());
    assertEquals("both", deleted.getStringExtra("com.miritix.moisembiye.extra.FROM_URI"));
    assertEquals(other.getAbsolutePath(), deleted.getStringExtra("com.miritix.moisembiye.extra.TO_PATH"));
  }
}
