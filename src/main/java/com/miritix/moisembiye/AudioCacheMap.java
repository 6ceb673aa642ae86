package com.miritix.moisembiye;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, by key. The cache file services read and write it on background threads
 * while the service changes it on the main thread.
 */
public class AudioCacheMap {

  static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  interface DeleteListener {
    void onDeleteFinished(String key, String path, boolean deleted);
  }

  DeleteListener deleteListener;

  AudioCacheController.StatusListener statusListener;

  private final Map<String, CacheItem> items = new LinkedHashMap<>();

  AudioCacheMap(DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  // The item of a key, tracked from now on
  private CacheItem track(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  synchronized boolean contains(String key) {
    return items.containsKey(key);
  }

  synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    if (item != null) {
      return item;
    }
    return CacheItem.empty();
  }

  synchronized CacheItem.Status getStatus(String key) {
    return getItem(key).status;
  }

  void setStatus(String key, CacheItem.Status status) {
    boolean changed;
    synchronized (this) {
      changed = ((!items.containsKey(key)) || (items.get(key).status != status));
      track(key).status = status;
    }
    // Tells the listener outside the lock
    if ((changed) && (statusListener != null))
      statusListener.onStatusChanged(key, status);
  }

  synchronized void setProgress(String key, int progress) {
    track(key).progress = progress;
  }

  synchronized void setCached(String key, boolean cached) {
    track(key).cached = cached;
  }

  synchronized boolean isCached(String key) {
    return getItem(key).cached;
  }

  synchronized void setFileName(String key, String fileName) {
    track(key).fileName = fileName;
  }

  synchronized String getFilePath(String key) {
    String fileName = getItem(key).fileName;
    if ((fileName == null) || (fileName.length() == 0)) {
      return "";
    }
    return new File(getDirectory(), fileName).getAbsolutePath();
  }

  // The folder of the audio files, on external storage
  String getDirectory() {
    return new File(Environment.getExternalStorageDirectory(), "MoiSembiye/audio").getAbsolutePath();
  }

  /**
   * A name for the key's file, from the URI's last path segment, that no file of the folder nor other item has yet
   */
  synchronized String createFileName(String key) {
    String name = Uri.parse(key).getLastPathSegment();
    if ((name == null) || (name.length() == 0)) {
      name = "audio";
    }
    String base = name;
    String extension = "";
    int dot = name.lastIndexOf('.');
    if (dot > 0) {
      base = name.substring(0, dot);
      extension = name.substring(dot);
    }
    File directory = new File(getDirectory());
    for (int i = 1; (new File(directory, name).exists()) || (isUsed(name, key)); i++) {
      name = base + "-" + i + extension;
    }
    return name;
  }

  private boolean isUsed(String fileName, String key) {
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      if ((!entry.getKey().equals(key)) && (fileName.equals(entry.getValue().fileName))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds the other map's items. Where both track a key, a cached file wins over none; where both hold
   * a cached file, this map's stays and the other's is deleted in the background.
   */
  void merge(AudioCacheMap other) {
    Map<String, CacheItem> otherItems;
    synchronized (other) {
      otherItems = new LinkedHashMap<>(other.items);
    }
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
        final String key = entry.getKey();
        CacheItem otherItem = entry.getValue();
        CacheItem item = items.get(key);
        if (item == null) {
          items.put(key, otherItem);
        }
        else if ((otherItem.cached) && (!item.cached)) {
          item.fileName = otherItem.fileName;
          item.cached = true;
        }
        else if ((otherItem.cached) && (!item.fileName.equals(otherItem.fileName))) {
          final String path = new File(getDirectory(), otherItem.fileName).getAbsolutePath();
          new FileDeleter(new FileDeleter.Listener() {
            @Override
            public final void onFinished(boolean result) {
              if (deleteListener != null)
                deleteListener.onDeleteFinished(key, path, result);
            }
          }).execute(path);
        }
      }
    }
  }

  /****** CACHE FILE ******/

  // Writes the items to the app's private file of that name, a line per item: key, file name, cached flag
  void write(Context context, String name) throws IOException {
    StringBuilder text = new StringBuilder();
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
        CacheItem item = entry.getValue();
        text.append(entry.getKey()).append('\t').append(item.fileName).append('\t').append(item.cached).append('\n');
      }
    }
    try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
      out.write(text.toString().getBytes(StandardCharsets.UTF_8));
    }
  }

  // Reads a map from the app's private file of that name; FileNotFoundException when there is none
  static AudioCacheMap read(Context context, String name) throws IOException {
    AudioCacheMap map = new AudioCacheMap(null);
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(name), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        String[] fields = line.split("\t", -1);
        if (fields.length != 3) {
          throw new IOException("Bad line in cache file " + name + ": " + line);
        }
        CacheItem item = map.track(fields[0]);
        item.fileName = fields[1];
        item.cached = Boolean.parseBoolean(fields[2]);
      }
    }
    return map;
  }
}
