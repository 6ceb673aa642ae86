/*
 * Tests how the bound service persists cache files. SAVE_CACHE writes the selected file, and with
 * ONLY_IF_CHANGED it skips the write when nothing changed since the last save. Selecting a file or
 * sending LOAD_CACHE reads it and merges it with the items the service holds, broadcasting ERROR
 * when the file is bad or missing. mergeCache takes in another file once and deletes it, and a
 * download that ends after a switch is recorded in the file it started under. Each step runs the
 * host until the services are idle.
 */
package com.miritix.moisembiye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class AudioCacheFilesTest extends AudioCacheClient {

  /**
   * openFileOutput and openFileInput use this same private file path.
   */
  private File cacheFile(String name) {
    return host.application.getFileStreamPath(name);
  }

  private void writeCacheFile(String name, String text) throws IOException {
    Files.write(cacheFile(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private String readCacheFile(String name) throws IOException {
    return new String(Files.readAllBytes(cacheFile(name).toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void saveWritesTheCacheAndOnlyIfChangedWhenAsked() throws IOException, InterruptedException {
    controller.selectFile("one");
    service.cacheMap.setFileName("k", "k.mp3");
    controller.setItemFlag("k", true);
    controller.setStatus("k", CacheItem.Status.DOWNLOADED);
    host.application.startService(intent("SAVE_CACHE"));
    host.run();

    // One line per item: key, file name and cached flag, separated by tabs.
    assertEquals("k\tk.mp3\ttrue\n", readCacheFile("one"));
    assertTrue(names().contains("SAVED"));
    cacheFile("one").delete();
    received.clear();
    // Nothing changed since
    host.application.startService(intent("SAVE_CACHE").putExtra("com.miritix.moisembiye.extra.ONLY_IF_CHANGED", true));
    host.run();
    assertFalse(cacheFile("one").exists());
    assertEquals(Arrays.asList(), names());
    // A change made while a save runs is still to be saved
    service.onStartCommand(intent("SAVE_CACHE"), 0, 0);
    Thread.sleep(2);
    controller.setStatus("k", CacheItem.Status.READY);
    host.run();
    cacheFile("one").delete();
    host.application.startService(intent("SAVE_CACHE").putExtra("com.miritix.moisembiye.extra.ONLY_IF_CHANGED", true));
    host.run();
    assertTrue(cacheFile("one").exists());
  }

  @Test
  public void selectLoadsASavedFileMergedWithWhatTheServiceHeld() throws IOException {
    writeCacheFile("one", "saved\tsaved.mp3\ttrue\n");
    controller.setStatus("held", CacheItem.Status.QUEUED);

    controller.selectFile("one");
    host.run();

    assertTrue(controller.isCached("saved"));
    assertTrue(controller.getFilePath("saved").endsWith("/saved.mp3"));
    assertEquals(CacheItem.Status.QUEUED, controller.getItem("held").status);
    assertTrue(names().contains("LOADED"));
    // LOAD_CACHE reloads the current file
    writeCacheFile("one", "saved\tsaved.mp3\ttrue\nmore\tmore.mp3\ttrue\n");
    host.application.startService(intent("LOAD_CACHE"));
    host.run();
    assertTrue(controller.isCached("more"));
    // A current file that can't be read, or doesn't exist
    for (String text : new String[] { "not a cache line\n", null }) {
      if (text != null) {
        writeCacheFile("one", text);
      }
      else {
        cacheFile("one").delete();
      }
      received.clear();
      host.application.startService(intent("LOAD_CACHE"));
      host.run();
      assertEquals(Arrays.asList("ERROR"), names());
    }
  }

  @Test
  public void mergeCacheTakesInAnotherFileOnce() throws IOException {
    controller.selectFile("one");
    host.run();
    writeCacheFile("two", "old\told.mp3\ttrue\n");

    controller.mergeCache("two");
    host.run();

    assertTrue(controller.isCached("old"));
    // The merged file is removed once it has been taken in.
    assertFalse(cacheFile("two").exists());
    assertTrue(names().contains("LOADED"));
    // Not merged again, nor a file that wasn't found
    controller.mergeCache("three");
    host.run();
    writeCacheFile("two", "again\tagain.mp3\ttrue\n");
    writeCacheFile("three", "later\tlater.mp3\ttrue\n");
    controller.mergeCache("two");
    controller.mergeCache("three");
    host.run();
    assertFalse(controller.isTracked("again"));
    assertFalse(controller.isTracked("later"));
  }

  @Test
  public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() throws IOException {
    AudioServer server = new AudioServer();
    try {
      String slow = server.url("/slow.mp3");
      controller.selectFile("one");
      host.run();
      controller.downloadItem(slow);
      host.runUntil(() -> controller.getItem(slow).status == CacheItem.Status.DOWNLOADING);

      // Switching files while the slow download is still DOWNLOADING; the test waits for the SAVED
      // broadcast before counting down release.
      controller.selectFile("two");
      host.runUntil(() -> names().contains("SAVED"));
      server.release.countDown();
      host.run();

      // The finished item is written to "one", the file current when the download started, and is
      // not tracked in "two".
      assertTrue(readCacheFile("one").contains(slow + "\tslow.mp3\ttrue\n"));
      assertFalse(controller.isTracked(slow));
      assertTrue(names().contains("DOWNLOADED"));
    }
    finally {
      server.stop();
    }
  }
}
