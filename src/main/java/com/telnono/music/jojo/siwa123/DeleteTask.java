/*
 * Removes files off the main thread: doInBackground walks the paths, and onPostExecute passes the
 * combined result to the optional callback on the main thread.
 */
package com.telnono.music.jojo.siwa123;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and reports whether all of them are gone. A file that
 * does not exist counts as deleted.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public DeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... filePaths) {
        boolean success = true;
        for ( String filePath : filePaths ) {
            // Null paths are skipped and do not count as failures.
            if ( filePath == null ) continue;
            final File file = new File(filePath);
            // One failed delete makes the result false, but the loop still goes on with the
            // remaining paths.
            if ( file.exists() && !file.delete() ) success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if ( callback != null ) callback.onDeleted(success);
    }
}
