/*
 * Deletes each given path on an AsyncTask worker and reports one combined result to the optional
 * listener on the main thread.
 */
package com.miritix.moisembiye;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background, then tells its listener on the main thread
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

  public interface Listener {
    void onFinished(boolean result);
  }

  private final Listener listener;

  public FileDeleter(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean deleted = true;
    for (String path : paths) {
      File file = new File(path);
      // A missing file counts as deleted; only a failed delete makes the result false, so two
      // paths where one fails report false.
      if ((file.exists()) && (!file.delete())) {
        deleted = false;
      }
    }
    return deleted;
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    if (listener != null)
      listener.onFinished(deleted);
  }
}
