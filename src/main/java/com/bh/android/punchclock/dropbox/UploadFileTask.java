/*
 * Uploads one local file to a Dropbox folder on a background thread. doInBackground streams the
 * file to remoteFolder + "/" + its name in overwrite mode and records any Dropbox or I/O failure
 * in mException. onPostExecute then calls onError or onUploadComplete on the main thread.
 */
package com.bh.android.punchclock.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads a local file to remoteFolder + "/" + its name, replacing any file there. The callback
 * runs on the main thread.
 */
public class UploadFileTask extends AsyncTask<String, Void, FileMetadata> {

    private final Context mContext;
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    private Exception mException;

    public interface Callback {
        void onUploadComplete(FileMetadata result);
        void onError(Exception e);
    }

    public UploadFileTask(Context context, DbxClientV2 dbxClient, Callback callback) {
        mContext = context;
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(FileMetadata result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onUploadComplete(result);
        }
    }

    /**
     * params[0] is the local file path, params[1] the remote folder ("" for the root).
     */
    @Override
    protected FileMetadata doInBackground(String... params) {
        File localFile = new File(params[0]);
        // For example, local "/cache/records.db" with folder "/backups" gives
        // "/backups/records.db", and with folder "" gives "/records.db".
        String remoteFilePath = params[1] + "/" + localFile.getName();
        // The input stream is closed once the upload finishes or fails.
        try (InputStream inputStream = new FileInputStream(localFile)) {
            // OVERWRITE replaces an existing file at that path instead of failing or renaming on
            // conflict.
            return mDbxClient.files().uploadBuilder(remoteFilePath)
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(inputStream);
        } catch (DbxException | IOException e) {
            mException = e;
        }
        return null;
    }
}
