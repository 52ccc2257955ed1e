/*
 * Deletes one file on a background thread and passes the outcome to an optional listener on the
 * main thread.
 */
package com.dralerio.sholawathabib;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onResult(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleter(DeleteListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used. False means the file was absent or couldn't be deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        // With a null listener the result is simply dropped.
        if (listener != null)
            listener.onResult(success);
    }
}
