/*
 * Downloads one Dropbox file on a background thread. doInBackground writes the file at its display
 * path into a cache-folder file with the same name and records any Dropbox or I/O failure in
 * mException. onPostExecute, on the main thread, then calls either onError or onDownloadComplete.
 * Only the first FileMetadata argument is used.
 */
package com.bh.android.punchclock.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads a Dropbox file into the cache folder; the callback runs on the main thread.
 */
public class DownloadFileTask extends AsyncTask<FileMetadata, Void, File> {

    private final Context mContext;
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    /**
     * Set on the background thread and read in onPostExecute; AsyncTask makes the write visible
     * there.
     */
    private Exception mException;

    public interface Callback {
        void onDownloadComplete(File result);
        void onError(Exception e);
    }

    public DownloadFileTask(Context context, DbxClientV2 dbxClient, Callback callback) {
        mContext = context;
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDownloadComplete(result);
        }
    }

    @Override
    protected File doInBackground(FileMetadata... params) {
        FileMetadata metadata = params[0];
        // Named after the Dropbox file, so a later download with the same name overwrites this
        // copy.
        File file = new File(mContext.getCacheDir(), metadata.getName());
        // try-with-resources closes the stream before the file reaches the callback.
        try (OutputStream outputStream = new FileOutputStream(file)) {
            mDbxClient.files().download(metadata.getPathDisplay()).download(outputStream);
            return file;
        } catch (DbxException | IOException e) {
            mException = e;
        }
        return null;
    }
}
