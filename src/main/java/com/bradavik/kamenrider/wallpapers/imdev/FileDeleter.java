/*
 * Runs one file deletion on an AsyncTask worker thread and passes its true or false outcome to a
 * callback on the main thread.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and hands the outcome back on it.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    private final DeleteResultCallback callback;

    public interface DeleteResultCallback {
        void onResult(boolean success);
    }

    public FileDeleter(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; File.delete returns false when nothing is there or it
        // cannot be removed, for example a non-empty directory.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
