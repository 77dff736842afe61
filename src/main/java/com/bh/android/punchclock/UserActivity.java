/*
 * Shows the signed-in account and lets the user back up or browse punch-clock data in Dropbox.
 * onCreate wires the two buttons and sets up the Dropbox client, and onStart refreshes the account
 * views each time the screen becomes visible. Uploading runs in two stages: UploadMyRecordsTask
 * reads every office and record from the database into a JSON file in the cache directory off the
 * main thread, then uploadFile sends that file to a folder named "/" plus the account email and
 * deletes the local copy on success. Downloading opens FilesActivity on that same folder path.
 */
package com.bh.android.punchclock;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bh.android.punchclock.data.Account;
import com.bh.android.punchclock.data.BackupData;
import com.bh.android.punchclock.dropbox.DropboxClientFactory;
import com.bh.android.punchclock.dropbox.PicassoClient;
import com.bh.android.punchclock.dropbox.UploadFileTask;
import com.dropbox.core.v2.files.FileMetadata;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class UserActivity extends AppCompatActivity {

    /**
     * Copied from Config so each log call can be guarded by one boolean check.
     */
    private final boolean DBG = Config.DBG;
    private final String TAG = "BH_" + this.getClass().getSimpleName();

    private Button mBtnUploadData = null;
    private Button mBtnDownloadData = null;
    private Context mContext = null;
    private DataStore mDataStore = null;
    private TextView mDisplayNameView = null;
    private TextView mEmailView = null;
    private View mContentView = null;
    private Account mAccountInfo = null;
    private DataBaseHelper mDatabaseHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        mContext = this;
        // The database and data-store helpers are fetched through getInstance and kept for the
        // activity's lifetime.
        mDatabaseHelper = DataBaseHelper.getInstance(mContext);
        mContentView = findViewById(android.R.id.content);
        mDataStore = DataStore.getInstance(mContext);
        // The account read here is replaced in onStart by checkSignInState, so it only serves
        // until the first refresh.
        mAccountInfo = mDataStore.getAccountInfo();

        mBtnUploadData = (Button) findViewById(R.id.btn_upload_record);
        mBtnUploadData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DBG) Log.v(TAG, "Click: mBtnUploadData");
                // Each click starts a new task, which records the click time as the backup's
                // timestamp.
                new UploadMyRecordsTask().execute();
            }
        });

        mBtnDownloadData = (Button) findViewById(R.id.btn_download_record);
        mBtnDownloadData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled when no account is stored, so mAccountInfo is non-null
                // whenever this runs.
                startActivity(FilesActivity.getIntent(UserActivity.this, "/" + mAccountInfo.email));
            }
        });

        mEmailView = (TextView) findViewById(R.id.text_email);
        mDisplayNameView = (TextView) findViewById(R.id.text_display_name);

        // The Dropbox client must exist before any upload calls DropboxClientFactory.getClient().
        initDropbox();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start rather than only in onCreate, so returning from another screen picks
        // up a sign-in or sign-out made there.
        checkSignInState();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void checkSignInState() {
        mAccountInfo = mDataStore.getAccountInfo();
        // With no account both buttons are disabled, which keeps the upload and download paths
        // from dereferencing a null account.
        if (mAccountInfo != null) {
            mEmailView.setText(mAccountInfo.email);
            mDisplayNameView.setText(mAccountInfo.displayName);
            mBtnUploadData.setEnabled(true);
            mBtnDownloadData.setEnabled(true);

        } else {
            mDisplayNameView.setText("---");
            mEmailView.setText("---");
            mBtnUploadData.setEnabled(false);
            mBtnDownloadData.setEnabled(false);
        }
    }

    //--------------------------------------------------
    // Upload to dropbox
    //--------------------------------------------------
    private void initDropbox() {
        if (DBG) Log.v(TAG, "> Dropbox --> init with token.");
        // Picasso is given the same client that uploads later use.
        DropboxClientFactory.init();
        PicassoClient.init(getApplicationContext(), DropboxClientFactory.getClient());
    }


    /**
     * Three stages split across threads: the fields are set when the task is constructed on the UI
     * thread, doInBackground builds and writes the file in the background, and onPostExecute
     * starts the upload back on the UI thread.
     */
    private class UploadMyRecordsTask extends AsyncTask<Object, Object, Object> {

        private File file2Upload = null;
        /**
         * Taken once at construction, so the file name reflects the click time rather than the
         * time the background work begins.
         */
        private Date currentDate = Calendar.getInstance().getTime();
        private long currentDateInMilliseconds = currentDate.getTime();

        public UploadMyRecordsTask() {
            if (DBG) {
                Log.v(TAG, ">> currentDateInMilliseconds: " + currentDateInMilliseconds);
            }
        }

        @Override
        protected Object doInBackground(Object... objects) {
            //get all offices and records
            BackupData backupData = new BackupData();
            // Both lists start empty in BackupData and are filled in place by the helper.
            mDatabaseHelper.getOfficeList(backupData.offices);
            mDatabaseHelper.getMyRecords(backupData.records);

            File path = getCacheDir();
            // The name comes from the click time, e.g. a click at a given second gives "<that
            // timestamp>.json" under getCacheDir().
            String recordFilePath = path.getPath() + "/" + MyUtils.getTimestampByFormatYYYYMMDDHHMMSSType2(currentDate) + ".json";
            file2Upload = new File(recordFilePath);

            if (DBG) Log.v(TAG, "* upload a file: " + file2Upload);

            StringBuilder sb = new StringBuilder();
            Gson gson = new Gson();
            try {
                if (DBG) Log.v(TAG, "--> Start Write file to " + file2Upload);
                // Gson serializes both lists in one object, so one file holds the whole backup.
                sb.append(gson.toJson(backupData));

                // A failure here is printed and leaves no file to upload. doInBackground still
                // returns, so onPostExecute still runs.
                try (FileWriter fw = new FileWriter(file2Upload)) {
                    fw.write(sb.toString());
                    fw.flush();
                }

                if (DBG) Log.v(TAG, "--> End Write file to " + file2Upload);

            } catch (Exception e) {
                e.printStackTrace();
                file2Upload = null;
            }

            // The result is unused; the outcome is carried in file2Upload.
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The account is checked again because it may have been cleared while the file was
            // being written.
            if (mAccountInfo != null && file2Upload != null) {
                uploadFile(file2Upload.getAbsolutePath());
            }
        }
    }


    private void uploadFile(final String fileUri) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Non-cancelable so the spinner stays until one of the callbacks dismisses it.
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.upload_in_progress));
        dialog.show();
        if (DBG) Log.v(TAG, "> uploadFile: " + fileUri);
        new UploadFileTask(this, DropboxClientFactory.getClient(), new UploadFileTask.Callback() {
            @Override
            public void onUploadComplete(FileMetadata result) {
                dialog.dismiss();
                File uploadedFile = new File(fileUri);
                // The cache copy is removed only after a successful upload; on error it stays in
                // the cache directory.
                boolean isDeleted = uploadedFile.delete();
                if (DBG) Log.v(TAG, "> onUploadComplete. and delete it : " + isDeleted);
                String message = result.getName() + " size " + result.getSize() + " modified " +
                        DateFormat.getDateTimeInstance().format(result.getClientModified());
                MyUtils.showSnackbar(mContentView, message);
            }

            @Override
            public void onError(Exception e) {
                dialog.dismiss();
                Log.e(TAG, "Failed to upload file." + e);
                MyUtils.showSnackbar(mContentView, "An error has occurred");
            }
        }).execute(fileUri, "/" + mAccountInfo.email);
    }
}
