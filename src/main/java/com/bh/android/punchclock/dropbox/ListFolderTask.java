/*
 * Lists one Dropbox folder on a background thread. doInBackground makes a single listFolder call
 * for the first string argument and records any DbxException in mException. onPostExecute then
 * calls onError or onDataLoaded on the main thread with that one result.
 */
package com.bh.android.punchclock.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;

/**
 * Lists a Dropbox folder; the callback runs on the main thread.
 */
public class ListFolderTask extends AsyncTask<String, Void, ListFolderResult> {

    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    /**
     * Written in doInBackground and read in onPostExecute; when it is set, the result passed along
     * is null and is not delivered.
     */
    private Exception mException;

    public interface Callback {
        void onDataLoaded(ListFolderResult result);
        void onError(Exception e);
    }

    public ListFolderTask(DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(ListFolderResult result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDataLoaded(result);
        }
    }

    @Override
    protected ListFolderResult doInBackground(String... params) {
        try {
            // The path follows Dropbox's own form, e.g. "/Backups", or an empty string for the
            // root.
            return mDbxClient.files().listFolder(params[0]);
        } catch (DbxException e) {
            mException = e;
        }
        return null;
    }
}
