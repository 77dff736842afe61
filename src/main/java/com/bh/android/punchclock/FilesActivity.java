/*
 * Shows the entries of one Dropbox folder and restores data from a file the user taps. onCreate
 * reads the folder path from the intent and wires a FilesAdapter whose click callback leads to
 * downloadFile. loadData, an override from DropboxActivity, runs ListFolderTask on that path and
 * hands the entries to the adapter. downloadFile runs DownloadFileTask, passes the local copy to
 * DataImporter and reports the outcome in a snackbar. Both tasks take
 * DropboxClientFactory.getClient(), which throws IllegalStateException unless
 * DropboxClientFactory.init() has run first.
 */
package com.bh.android.punchclock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.bh.android.punchclock.dropbox.DownloadFileTask;
import com.bh.android.punchclock.dropbox.DropboxClientFactory;
import com.bh.android.punchclock.dropbox.ListFolderTask;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;

import java.io.File;

/**
 * Lists a Dropbox folder; tapping a file downloads it and restores the offices and records from it.
 */
public class FilesActivity extends DropboxActivity {
    private final boolean DBG = Config.DBG;
    private final String TAG = "BH_" + getClass().getSimpleName();

    public static final String EXTRA_PATH = "FilesActivity_Path";

    private String mPath = null;
    private FilesAdapter mFilesAdapter = null;
    private View mContentView = null;

    /**
     * Other screens use this to open the activity; the path travels under EXTRA_PATH and onCreate
     * reads it back.
     */
    public static Intent getIntent(Context context, String path) {
        Intent filesIntent = new Intent(context, FilesActivity.class);
        filesIntent.putExtra(EXTRA_PATH, path);
        return filesIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files);

        // mPath is null when the intent carries no EXTRA_PATH extra; loadData passes it to
        // ListFolderTask as it is.
        mPath = getIntent().getStringExtra(EXTRA_PATH);
        // The root content view anchors every snackbar shown here.
        mContentView = findViewById(android.R.id.content);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.files_list);
        // The callback fires only for file rows, because FilesAdapter attaches no click listener
        // to folder rows.
        mFilesAdapter = new FilesAdapter(new FilesAdapter.Callback() {
            @Override
            public void onFileClicked(FileMetadata file) {
                downloadFile(file);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mFilesAdapter);
    }

    @Override
    protected void loadData() {
        if (DBG) Log.v(TAG, ">> loadData: " + mPath);
        new ListFolderTask(DropboxClientFactory.getClient(), new ListFolderTask.Callback() {
            @Override
            public void onDataLoaded(ListFolderResult result) {
                // Runs on the main thread from ListFolderTask.onPostExecute; the entries can mix
                // folders and files, and the adapter replaces its whole list with them.
                mFilesAdapter.setFiles(result.getEntries());
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "Failed to list folder." + e);
                MyUtils.showSnackbar(mContentView, "An error has occurred");
            }
        }).execute(mPath);
    }

    private void downloadFile(FileMetadata file) {
        new DownloadFileTask(this, DropboxClientFactory.getClient(), new DownloadFileTask.Callback() {
            @Override
            public void onDownloadComplete(File result) {
                // The import runs on the main thread inside the callback, after the download has
                // been fully written to the cache folder and its stream closed.
                boolean isImported = new DataImporter(FilesActivity.this).importData(result);
                MyUtils.showSnackbar(mContentView,
                        getString(isImported ? R.string.import_succeeded : R.string.import_failed));
            }

            @Override
            public void onError(Exception e) {
                // The exception is only logged; the user sees a fixed message instead.
                Log.e(TAG, "Failed to download file." + e);
                MyUtils.showSnackbar(mContentView, "An error has occurred");
            }
        }).execute(file);
    }
}
