package com.miritix.moisembiye;

import android.os.Environment;

public class StorageUtils {

  // Tells whether external storage is mounted for writing
  public static boolean isWritable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
