/*
 * Deletes file paths in the background. doInBackground keeps trying the remaining paths after a
 * failure and reports true only when every delete succeeded; onPostExecute then passes that result
 * to the optional callback on the main thread.
 */
package com.mivorio.dev380672.app500318;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths on a background thread and tells the callback on the main thread
 * whether every one of them was deleted.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // File.delete also returns false for a path that does not exist, so an absent file
            // counts as a failure; with no paths at all the result stays true.
            if (!new File(path).delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onDeleted(deleted);
        }
    }
}
