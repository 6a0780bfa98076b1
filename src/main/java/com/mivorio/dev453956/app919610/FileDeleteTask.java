/*
 * AsyncTask that deletes the given paths on a worker thread and reports one combined result to an
 * optional callback on the main thread.
 */
package com.mivorio.dev453956.app919610;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        // success is true when none of the files is left.
        void onDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A failure is counted only when a file is still present after a failed delete, so a
            // path that never existed succeeds; with no paths at all the result is true.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback is allowed, and the result is then dropped.
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
