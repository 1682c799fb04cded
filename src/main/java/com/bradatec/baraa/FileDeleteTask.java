/*
 * doInBackground runs on a worker thread, and its result goes to onPostExecute, which calls the
 * listener on the main thread. The listener must not be null.
 */
package com.bradatec.baraa;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, and tells on the main thread whether they all went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Listener {
        void onDeleted(boolean okay);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean okay = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after a failure. An empty
            // list of paths gives true.
            okay &= new File(path).delete();
        }
        return okay;
    }

    @Override
    protected void onPostExecute(Boolean okay) {
        listener.onDeleted(okay);
    }
}
