/*
 * Runs File.delete for one path on a background thread and passes whether it succeeded to the
 * listener on the main thread.
 */
package com.selberix.sdco;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given path in the background and answers on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used; execute needs at least one path.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleteResult(deleted);
    }
}
