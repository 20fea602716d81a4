package com.solmevio.matty;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback, on the main thread, whether all of
 * them were deleted.
 */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onResult(boolean deleted);
    }

    private final Callback callback;

    DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        // &= does not short-circuit, so every path is tried even after one fails; an empty list
        // reports true.
        for (String path : paths)
            deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
