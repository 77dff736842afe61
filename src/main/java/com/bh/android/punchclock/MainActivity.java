/*
 * Main screen of a punch-clock app. It hosts a navigation drawer that swaps between sign-in,
 * records and offices fragments, and it exports the stored punch records. On creation it loads the
 * saved account and picks the fragment and drawer lock mode from it. It then sets up Dropbox and,
 * once more than a week has passed since the last sync, writes the unreported records to a CSV in
 * the cache and uploads it to Dropbox, moving the stored sync time forward only after the upload
 * succeeds. Sharing writes every record to a CSV on external storage after a storage permission
 * check and hands it to other apps through a FileProvider. Both exports run as AsyncTasks that
 * refill one shared record list from the database helper, then finish on the UI thread; further
 * helpers push the database file to Google Drive.
 */
package com.bh.android.punchclock;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bh.android.punchclock.data.Account;
import com.bh.android.punchclock.data.Office;
import com.bh.android.punchclock.data.Record;
import com.bh.android.punchclock.dropbox.DropboxClientFactory;
import com.bh.android.punchclock.dropbox.PicassoClient;
import com.bh.android.punchclock.dropbox.UploadFileTask;
import com.dropbox.core.v2.files.FileMetadata;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.drive.CreateFileActivityOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
                   SignInFragment.OnSignInFragmentListener {

    /**
     * Request code passed to startIntentSenderForResult when Drive's create-file screen is
     * launched, so its result can be told apart from other activity results.
     */
    private static final int REQUEST_CODE_CREATOR                   = 2;

    /**
     * Each fragment stays null until switchToFragment first shows it; after that the same instance
     * is kept, and later switches only hide and show it instead of adding it again.
     */
    private RecordsFragment         mRecordsFragment        = null;
    private OfficesFragment         mOfficesFragment        = null;
    private SignInFragment          mSignInFragment         = null;
    private FragmentManager         fragmentManager         = null;
    private Context                 mContext                = null;
    private Toolbar                 mToolbar                = null;

    /**
     * Persistent store shared with the rest of the app; it holds the signed-in account, the last
     * sync time and the last selected office read by this activity.
     */
    private DataStore               mDataStore              = null;

    private View                    mSignInView             = null;
    private Button                  mBtnSignIn              = null;

    /**
     * Automatic report threshold in hours: 24 * 7 = 168, so a report is sent at start-up only when
     * the last sync is more than one week old.
     */
    private final int               RESTRICTED_HOURS        = (24*7);

    // Drawer nav Header
    private View                    mNavHeaderLayout        = null;
    private ImageView               mAvatarImgView          = null;
    private TextView                mDisplayNameTextView    = null;
    private TextView                mEmailTextView          = null;

    /**
     * Null means no one is signed in; backup, manual reporting and the start-up report are all
     * refused while it is null, and logging out resets it to null.
     */
    private Account                 mAccountInfo            = null;
    // Logging
    private final boolean       DBG                         = Config.DBG;
    private final String        TAG                         = "BH_" + this.getClass().getSimpleName();

    private DrawerLayout            mDrawer                 = null;
    /**
     * Scratch list shared by SharingFileTask and ReportMyRecordsTask; each task clears it and
     * refills it from the database before building its CSV, so its contents belong to whichever
     * task ran last.
     */
    private final ArrayList<Record> mMyRecords              = new ArrayList<>();
    /**
     *  Define Google Drive
     */
    private DriveClient mDriveClient;
    /**
     * Both Drive clients are created in saveFileToDrive for the last signed-in Google account and
     * must be set before either Drive upload helper runs.
     */
    private DriveResourceClient mDriveResourceClient;
    /**
     * Root content view, used as the anchor for every snackbar this activity shows, including
     * those posted from task callbacks.
     */
    private View mContentView = null;

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the storage request made in
     * requestFileStoragePermissions.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 1001;

    private DataBaseHelper mDataBaseHelper = null;

    /**
     * Only logs in debug builds; it does no refresh of account or records.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if(DBG)Log.v(TAG, "+++ onResume +++");

        if(DBG)Log.v(TAG, "--- onResume ---");
    }

    /**
     * Order matters here: the drawer and the nav header views must be found before
     * checkAccountInfo, which sets the lock mode and fills the header. The account must also be
     * loaded, and Dropbox set up, before checkMyRecordsReportingState, which returns early without
     * an account and uploads through the Dropbox client.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        mDataStore = DataStore.getInstance(mContext);

        mDataBaseHelper = DataBaseHelper.getInstance(mContext);

        setContentView(R.layout.activity_main);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        fragmentManager = getSupportFragmentManager();

        // The drawer has to exist before checkAccountInfo runs, because that call locks or unlocks
        // it.
        if(mDrawer == null) {
            mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        }
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawer, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        // The header holds the avatar, display name and email views that displayAccountInfo writes
        // into.
        mNavHeaderLayout = navigationView.getHeaderView(0);
        navigationView.setNavigationItemSelectedListener(this);
        mAvatarImgView = (ImageView)mNavHeaderLayout.findViewById(R.id.account_photo);
        mDisplayNameTextView = (TextView)mNavHeaderLayout.findViewById(R.id.account_display_name);
        mEmailTextView = (TextView)mNavHeaderLayout.findViewById(R.id.account_email);

        mContentView = findViewById(android.R.id.content);

        // check whether there is an account info
        checkAccountInfo();

        MobileAds.initialize(mContext, "ca-app-pub-0000000000000000~0000000000");

        // The Dropbox client must be ready before the start-up report below, since a report ends
        // in uploadFile, which asks DropboxClientFactory for its client.
        initDropbox();

        // check records whether they are reported to remote site
        checkMyRecordsReportingState(RESTRICTED_HOURS);
    }

    /**
     * Sends a report when more than restrictedHours whole hours have passed since the stored last
     * sync time. The start-up path passes 168; the report menu passes -1 so that any non-negative
     * gap triggers a report. The report window runs from the last sync time to now.
     */
    private void checkMyRecordsReportingState(int restrictedHours) {

        Date previousDate = mDataStore.getLastSyncTime();
        Date currentTime  = Calendar.getInstance().getTime();
        long diff = currentTime.getTime() - previousDate.getTime();

        // Integer division drops partial hours. For example, a gap of 169.5 hours gives hours =
        // 169, which passes the 168 threshold, while 168.9 hours gives 168 and does not.
        long hours = diff / (60 * 60 * 1000);
        if(DBG)Log.v(TAG, ">> checkMyRecordsReportingState: diff = " + diff);

        // The time gap is worked out first, but no report is sent without an account, because the
        // report file name and every CSV row use the account email.
        if(mAccountInfo == null) {
            if(DBG)Log.w(TAG, ">> There is no account info.");
            return;
        }

        // With restrictedHours = -1, a gap of 0 hours still passes (0 > -1), so a manual report
        // always runs unless the stored sync time lies in the future.
        if(hours > restrictedHours) {
            (new ReportMyRecordsTask(previousDate, currentTime)).execute();
        }
    }

    /**
     * Sets up the shared Dropbox client and hands that same client to the Picasso image loader, so
     * both use one connection setup.
     */
    private void initDropbox() {
        if(DBG)Log.v(TAG, "> Dropbox --> init with token.");
        DropboxClientFactory.init();
        PicassoClient.init(getApplicationContext(), DropboxClientFactory.getClient());
    }

    /**
     * A null account writes "---" into both header fields; logging out relies on this to clear the
     * drawer header.
     */
    private void displayAccountInfo(Account account) {
        if(DBG)Log.v(TAG, ">> displayAccountInfo");
        if(account != null) {

            mDisplayNameTextView.setText(account.displayName);
            mEmailTextView.setText(account.email);

        } else {
            mDisplayNameTextView.setText("---");
            mEmailTextView.setText("---");
        }
    }

    /**
     * Decides the start screen from the stored account: signed in shows records with the drawer
     * usable, otherwise shows sign-in with the drawer locked shut. It is called from onCreate and
     * again after a successful sign-in, so it also switches screens when the account changes.
     */
    private void checkAccountInfo() {
        if(DBG)Log.v(TAG, ">> checkAccountInfo");
        mAccountInfo = mDataStore.getAccountInfo();

        if(mAccountInfo != null) {
            // display this account info on side panel
            displayAccountInfo(mAccountInfo);

            // switch to Records Fragment
            switchToFragment(R.id.nav_records);

            // enable the drawer menu
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        } else {
            // switch to SignIn Fragment
            switchToFragment(R.id.nav_sign_in);

            // disable the drawer menu
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * A back press first closes an open drawer; only when the drawer is already closed does it
     * fall through to the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Shows the screen for a drawer item id inside one transaction. Every fragment created so far
     * is hidden, the target is created and added to the R.id.fragment container on first use, and
     * then it is shown and the transaction committed. The drawer is closed at the end for every
     * item.
     */
    private void switchToFragment(int id) {
        Fragment fragment = null;
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Hide all fragments
        if (mRecordsFragment != null) fragmentTransaction.hide(mRecordsFragment);
        // Hiding all fragments first means only the one shown at the end stays visible, whatever
        // was on screen before.
        if (mOfficesFragment != null) fragmentTransaction.hide(mOfficesFragment);
        if (mSignInFragment != null) fragmentTransaction.hide(mSignInFragment);

        switch(id) {
            // This case has no break, so after clearing the account and the header it falls
            // through into the sign-in case; logging out therefore also shows the sign-in screen
            // and locks the drawer.
            case R.id.nav_log_out:
                if(DBG)Log.v(TAG, "Logging Out ~");

                // Remove account information
                mDataStore.deleteAccountInfo();

                // Update UI
                mToolbar.setSubtitle("");
                displayAccountInfo(null);
                mAccountInfo = null;

            case R.id.nav_sign_in:
                if(DBG)Log.v(TAG, "Show SignInFragment");

                // Created and added only once; later visits reuse the hidden instance.
                if (mSignInFragment == null) {
                    mSignInFragment = new SignInFragment();
                    fragmentTransaction.add(R.id.fragment, mSignInFragment);
                }
                fragment = mSignInFragment;

                // disable the drawer menu
                mDrawer.closeDrawer(GravityCompat.START);
                // Locking the drawer closed keeps a signed-out user from reaching the other
                // screens through the menu.
                mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                break;
            case R.id.nav_offices:
                if(DBG)Log.v(TAG, "Show OfficesFragment");

                if (mOfficesFragment == null) {
                    mOfficesFragment = new OfficesFragment();
                    fragmentTransaction.add(R.id.fragment, mOfficesFragment);
                }
                fragment = mOfficesFragment;

                break;

            case R.id.nav_records:
                if(DBG)Log.v(TAG, "Show RecordsFragment");

                if (mRecordsFragment == null) {
                    mRecordsFragment = new RecordsFragment();
                    fragmentTransaction.add(R.id.fragment, mRecordsFragment);
                }
                fragment = mRecordsFragment;

                // The subtitle reads like "Office: <name>" for the last selected office; when none
                // is stored, the subtitle is left unchanged.
                Office office = mDataStore.getLastSelectedOfficeInfo();
                if(office != null) {
                    if(DBG)Log.v(TAG, "setup subtitle:" + office.name);
                    mToolbar.setSubtitle(getResources().getString(R.string.office) + ": " + office.name);
                }

                break;
        }

        // execution
        fragmentTransaction.show(fragment).commit();

        // close drawer menu
        mDrawer.closeDrawer(GravityCompat.START);
    }

    /**
     * Runs the CSV build and disk write off the UI thread; the share sheet opens from the task's
     * onPostExecute.
     */
    private void shareMyRecords() {
        if(DBG)Log.v(TAG, ">> shareMyRecords");

        new SharingFileTask().execute();
    }

    /**
     * Share is the only item handled here; it needs storage permission first, and when that is
     * missing the share resumes from onRequestPermissionsResult once permission is granted. Every
     * other item id goes to switchToFragment. Returning true marks the item as selected.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        switch(id) {
            case R.id.nav_share:

                if(!checkFileStoragePermission()) {
                    requestFileStoragePermissions();
                } else {
                    shareMyRecords();
                }

                break;

            default:
                switchToFragment(id);
                break;
        }

        return true;
    }

    /**
     * A null account means sign-in did not complete, and the current screen is kept; otherwise the
     * account is reloaded from the data store and the records screen is shown.
     */
    @Override
    public void onSignInResponded(GoogleSignInAccount account) {
        // update UI
        if(account != null) {
            checkAccountInfo();
        }
    }

    /**
     * Both menu actions need a signed-in account and show a sign-in snackbar otherwise. Backup
     * opens UserActivity, and report status forces a report with a threshold of -1 hours.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_backup_data:
                if (mAccountInfo == null) {
                    MyUtils.showSnackbar(mContentView, getString(R.string.message_to_notify_sign_in));
                } else {
                    showUserDataPage();
                }
                break;
            // Passing -1 instead of RESTRICTED_HOURS skips the one-week wait, so the report covers
            // everything since the last sync time.
            case R.id.action_report_status:
                // check whether we have AccountInfo
                if (mAccountInfo == null) {
                    MyUtils.showSnackbar(mContentView, getString(R.string.message_to_notify_sign_in));
                } else {

                    // need to check if there are any records from last upload time to now
                    checkMyRecordsReportingState(-1);
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Opens UserActivity as a new task, using the activity itself as the context.
     */
    private void showUserDataPage() {
        Intent intentUserPage = new Intent(Intent.ACTION_MAIN);
        intentUserPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentUserPage.setClass(mContext, UserActivity.class);
        mContext.startActivity(intentUserPage);
    }

    /**
     * Writes every stored record to myRecords.csv in the external storage root and then offers it
     * to other apps. The file field is set in the background step and read on the UI thread in
     * onPostExecute, where null means nothing is shared.
     */
    private class SharingFileTask extends AsyncTask<Object, Object, Object> {

        private File file2Share = null;

        @Override
        protected Object doInBackground(Object... params) {
            // Clearing first keeps the list from holding records from an earlier run once it is
            // refilled.
            mMyRecords.clear();
            mDataBaseHelper.getMyRecords(mMyRecords);

            // The CSV goes to external storage so that the FileProvider URI built in onPostExecute
            // can point at it; this needs the storage permission checked before the task starts.
            File path = Environment.getExternalStorageDirectory();
            String recordFilePath = path.getPath() + "/myRecords.csv";
            file2Share = new File(recordFilePath);

            if(DBG)Log.v(TAG, "* share a file: " + file2Share);

            StringBuilder content = new StringBuilder();

            try {

                if(DBG)Log.v(TAG, "--> Start Write file to " + file2Share);

                {
                    // write down column names
                    String line = "\"timestamp\",\"status\",\"office_name\",\"office_address\"\n";
                    content.append(line);
                }
                for(int i = 0 ; i < mMyRecords.size(); i++) {
                    Record record = mMyRecords.get(i);
                    // Each record becomes one line with its four fields wrapped in double quotes,
                    // in the same order as the header row.
                    String line = "\"" + record.timeString + "\",\"" + record.status + "\",\"" + record.officeName + "\",\"" + record.officeAddress + "\"\n";
                    content.append(line);
                }

                // Try-with-resources closes the writer even if the write throws; such an exception
                // reaches the catch below and clears file2Share.
                try (FileWriter writer = new FileWriter(file2Share)) {
                    writer.write(content.toString());
                    writer.flush();
                }

                if(DBG)Log.v(TAG, "--> End Write file to " + file2Share);

            } catch (Exception ex) {
                ex.printStackTrace();
                // Nothing is shared when the file could not be written.
                file2Share = null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Skips sharing when the CSV could not be written.
            if(file2Share == null) return;

            // share the records file with other apps
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);

            // The authority is the package name plus ".provider" and must match the provider
            // declared for the app. The read-URI flag below lets the receiving app open the file.
            Uri u2b = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file2Share);
            sendIntent.putExtra(Intent.EXTRA_STREAM, u2b);
            sendIntent.setType("text/plain");
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
        }
    }

    /**
     * Builds a CSV of the records whose timestamps fall in [start, end) in the cache directory,
     * with one row per record prefixed by the account email, and uploads it to Dropbox.
     * reportedLineNumber counts the rows written and decides whether there is anything to send.
     */
    private class ReportMyRecordsTask extends AsyncTask<Object, Object, Object> {

        private File file2Upload = null;
        private int reportedLineNumber = 0;
        private long startDateInMilliseconds;
        private long endDateInMilliseconds;
        private Date endDate;

        /**
         * Both instants are stored as milliseconds for the range test in doInBackground; endDate
         * is a separate Date used only to stamp the file name.
         */
        public ReportMyRecordsTask(Date startDate, Date currentDate) {
            startDateInMilliseconds = startDate.getTime();
            endDateInMilliseconds = currentDate.getTime();

            endDate = new Date();
            endDate.setTime(endDateInMilliseconds);

            if(DBG)Log.v(TAG, ">> startDateInMilliseconds: " + startDateInMilliseconds);
            if(DBG)Log.v(TAG, ">> endDateInMilliseconds: " + endDateInMilliseconds);
        }

        @Override
        protected Object doInBackground(Object... params) {
            mMyRecords.clear();
            mDataBaseHelper.getMyRecords(mMyRecords);

            File path = getCacheDir();
            // The name joins the account email, "_myRecords_till_" and the formatted end time, so
            // each report window gets its own file; this assumes mAccountInfo is still set when
            // the task runs.
            String recordFilePath = path.getPath() + "/" + mAccountInfo.email + "_myRecords_till_" + MyUtils.getTimestampByFormatYYYYMMDDHHMMSSType2(endDate) + ".csv";
            file2Upload = new File(recordFilePath);

            if(DBG)Log.v(TAG, "* upload a file: " + file2Upload);

            StringBuilder content = new StringBuilder();

            {
                // UTF-8 byte order mark
                content.append("\uFEFF");
            }

            try {

                if(DBG)Log.v(TAG, "--> Start Write file to " + file2Upload);

                String line;
                {
                    // write down column names
                    line = "\"E-Mail\",\"timestamp\",\"status\",\"office_name\",\"office_address\",\"distance\",\n";
                    content.append(line);
                }

                // Reset before counting so the value reflects only this run's matching rows.
                reportedLineNumber = 0;
                for(int i = 0 ; i < mMyRecords.size(); i++) {

                    Record record = mMyRecords.get(i);

                    // include records from startDate up to, but not including, endDate
                    if(record.milliseconds >= startDateInMilliseconds && record.milliseconds < endDateInMilliseconds ) {
                        // With a window of start = 1000 ms and end = 5000 ms, a record at 1000 is
                        // written here, while a record at 5000 is left for the next window that
                        // starts at 5000.
                        line = "\"" + mAccountInfo.email + "\",\"" + record.timeString + "\",\"" + record.status + "\",\"" + record.officeName + "\",\"" + record.officeAddress + "\",\"" + record.distance + "\"\n";

                        if(DBG)Log.v(TAG, "Export Data - " + line);

                        content.append(line);
                        reportedLineNumber++;
                    }

                }

                // Try-with-resources closes the writer; a write failure reaches the catch below,
                // which clears file2Upload.
                try (FileWriter writer = new FileWriter(file2Upload)) {
                    writer.write(content.toString());
                    writer.flush();
                }

                if(DBG)Log.v(TAG, "--> End Write file to " + file2Upload);

            } catch (Exception ex) {
                ex.printStackTrace();
                // Nothing is uploaded when the file could not be written.
                file2Upload = null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // Zero matching rows, or an account that was removed meanwhile, ends the report with a
            // "no new record" snackbar and no upload, so the stored sync time stays put.
            if(mAccountInfo == null || reportedLineNumber <= 0) {
                // no new records for reporting
                MyUtils.showSnackbar(mContentView, getString(R.string.message_for_no_new_record));
                return;
            }
            // The row count is taken before writing, so a failed write can still leave a positive
            // count; this check stops that run silently without uploading.
            if(file2Upload == null) return;

            // The next report starts at this end instant, set once the upload succeeds. Because
            // the record filter is half-open (start inclusive, end exclusive), each record lands
            // in exactly one report window. When nothing was reported or the upload fails, the
            // old start is kept and the window keeps growing.
            uploadFile(file2Upload.getAbsolutePath(), endDateInMilliseconds);
        }

    }

    /**
     * Creates empty Drive contents, then hands them to createFileIntentSender, which fills them
     * from the file and opens Drive's create-file screen so the user picks where to save. A
     * failure to create the contents is only logged.
     */
    private void uploadFileToDriveManually(File file) {
        if(DBG)Log.v(TAG, ">> uploadFileToDriveManually: " + file.getAbsolutePath());

        mDriveResourceClient
                .createContents()
                .continueWithTask(
                        new Continuation<DriveContents, Task<Void>>() {
                            @Override
                            public Task<Void> then(@NonNull Task<DriveContents> task) throws Exception {
                                if(DBG)Log.v(TAG, ">> Ready to createFileIntentSender");
                                return createFileIntentSender(task.getResult(), file);
                            }
                        })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.w(TAG, "Failed to create new contents.", e);
                            }
                        });
    }

    /**
     * Saves the file into the Drive root folder as "punchclock.db" without showing any Drive
     * screen. The folder lookup and the contents creation run at the same time, and the file is
     * created once both have finished.
     */
    private void uploadFileToDriveSilently(File file) {
        if(DBG)Log.v(TAG, ">> uploadFileToDriveSilently: " + file.getAbsolutePath());

        final Task<DriveFolder> rootFolderTask = mDriveResourceClient.getRootFolder();
        final Task<DriveContents> createContentsTask = mDriveResourceClient.createContents();

        // whenAll waits for both tasks, so getResult on each inside the continuation returns a
        // value instead of blocking on an unfinished task.
        Tasks.whenAll(rootFolderTask, createContentsTask)
                .continueWithTask(new Continuation<Void, Task<DriveFile>>() {
                    @Override
                    public Task<DriveFile> then(@NonNull Task<Void> task) throws Exception {

                        DriveFolder parent = rootFolderTask.getResult();
                        DriveContents contents = createContentsTask.getResult();
                        OutputStream outputStream = contents.getOutputStream();
                        try {
                            // The buffer is sized from file.length() cast to int and filled by one
                            // read call. An IOException here is logged, and createFile below still
                            // runs with whatever was written.
                            byte bytes[] = new byte[(int) file.length()];
                            FileInputStream fis = new FileInputStream(file);
                            fis.read(bytes);
                            fis.close();
                            outputStream.write(bytes);
                        } catch (IOException e) {
                            Log.w(TAG, "Unable to write file contents.", e);
                        }

                        Log.i(TAG, ">> Write output stream...");
                        // Create the initial metadata - MIME type and title.
                        // Note that the user will be able to change the title later.
                        MetadataChangeSet metadataChangeSet =
                                new MetadataChangeSet.Builder()
                                        .setMimeType("application/octet-stream")
                                        .setTitle("punchclock.db")
                                        .build();
                        // The returned task completes with the new DriveFile; the listeners below
                        // are tied to this activity, so they are dropped when it stops.
                        return mDriveResourceClient.createFile(parent, metadataChangeSet, contents);
                    }
                })
                .addOnSuccessListener(this,
                        new OnSuccessListener<DriveFile>() {
                            @Override
                            public void onSuccess(DriveFile driveFile) {
                                Log.v(TAG, "onSuccess");
                            }
                        })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "Unable to create file", e);
                    }
                });

    }

    /**
     * Backs up the database file to Drive for the last signed-in Google account. With no such
     * account it shows a toast and returns before any client is created; otherwise it builds both
     * Drive clients and takes the path that opens Drive's create-file screen.
     */
    private void saveFileToDrive() {
        if(DBG)Log.v(TAG, ">> saveFileToDrive");

        GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if(googleSignInAccount == null) {
            // handle the case here, let users know that they have to sign in first.
            Toast.makeText(mContext, "Please sign-in before uploading files!!", Toast.LENGTH_SHORT).show();
            return;
        }
        mDriveClient = Drive.getDriveClient(this, googleSignInAccount);
        mDriveResourceClient = Drive.getDriveResourceClient(this, googleSignInAccount);

        File file = mDataBaseHelper.getDatabaseFile();

        Log.i(TAG, "--> Creating new contents for owner: " + googleSignInAccount.getEmail());
        uploadFileToDriveManually(file);
    }

    /**
     * Copies the file into the given contents, attaches metadata with the title "punchclock.db",
     * and asks Drive for an IntentSender for its create-file screen. The returned task finishes
     * once startIntentSenderForResult has launched that screen with REQUEST_CODE_CREATOR.
     */
    private Task<Void> createFileIntentSender(DriveContents driveContents, File file) {
        Log.i(TAG, ">> New contents created.");

        // Get an output stream for the contents.
        OutputStream outputStream = driveContents.getOutputStream();

        // Write the file data to it.
        try {

            // The whole file is read into one array sized from its length; a read or write error
            // is logged and the screen is still launched with the contents written so far.
            byte bytes[] = new byte[(int) file.length()];

            FileInputStream fis = new FileInputStream(file);
            fis.read(bytes);
            fis.close();

            outputStream.write(bytes);

        } catch (IOException e) {
            Log.w(TAG, "Unable to write file contents.", e);
        }

        Log.i(TAG, ">> Write output stream...");
        // Create the initial metadata - MIME type and title.
        // Note that the user will be able to change the title later.
        MetadataChangeSet metadataChangeSet =
                new MetadataChangeSet.Builder()
                        .setMimeType("application/octet-stream")
                        .setTitle("punchclock.db")
                        .build();

        // Set up options to configure and display the create file activity.
        CreateFileActivityOptions createFileActivityOptions =
                new CreateFileActivityOptions.Builder()
                        .setInitialMetadata(metadataChangeSet)
                        .setInitialDriveContents(driveContents)
                        .build();

        // Needs mDriveClient, which saveFileToDrive sets before this runs; continueWith runs after
        // the IntentSender is ready and starts it from this activity.
        Task<Void> task = mDriveClient.newCreateFileActivityIntentSender(createFileActivityOptions)
                .continueWith(
                        new Continuation<IntentSender, Void>() {
                            @Override
                            public Void then(@NonNull Task<IntentSender> task) throws Exception {
                                startIntentSenderForResult(task.getResult(), REQUEST_CODE_CREATOR, null, 0, 0, 0);
                                return null;
                            }
                        });

        return task;
    }

    /**
     * Returns true only when the check result equals PERMISSION_GRANTED; any other result makes
     * the share path ask for permission first.
     */
    private boolean checkFileStoragePermission() {
        int permissionFileStorage = ActivityCompat.checkSelfPermission(mContext, Manifest.permission_group.STORAGE);
        return permissionFileStorage == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests write and read storage access together. A rationale snackbar is shown first only
     * when the system says a rationale is due for both permissions; in either case the same
     * request follows, and its answer arrives in onRequestPermissionsResult.
     */
    private void requestFileStoragePermissions() {
        Log.v(TAG, ">> ");
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                &&
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");

            MyUtils.showSnackbar(mContentView, R.string.permission_rationale,
                    android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });

            // The request is made right away, so the rationale snackbar and the system permission
            // dialog appear together.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_PERMISSIONS_REQUEST_CODE);

        } else {
            Log.i(TAG, "Requesting permission");
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_PERMISSIONS_REQUEST_CODE);

        }
    }

    /**
     * Only the answer to the storage request is handled. Just the first grant result, which is the
     * write permission at index 0 of the requested array, decides the outcome: granted continues
     * the pending share, and denied explains why and opens this app's settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if(DBG)Log.i(TAG, "onRequestPermissionsResult");

        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                if(DBG)Log.i(TAG, "User interaction was cancelled.");

            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted.
                if(DBG)Log.i(TAG, "Permission granted.");

                // This resumes the share that onNavigationItemSelected could not start without
                // permission.
                shareMyRecords();
            } else {
                // Permission denied.

                // Notify the user via a SnackBar that they have rejected a core permission for the
                // app, which makes the Activity useless.
                MyUtils.showSnackbar(mContentView,
                        R.string.permission_denied_explanation,
                        R.string.settings,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        });

                // Build intent that displays the App settings screen.
                Intent intent = new Intent();
                // The settings page is opened for this package right after the snackbar, so the
                // user can grant storage access there.
                intent.setAction(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", "com.bh.android.punchclock", null);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * Uploads the file at fileUri to Dropbox through UploadFileTask. On success the local copy is
     * deleted and lastSyncTime, the end of the report window, becomes the new stored sync time. On
     * error nothing is changed, so the next report covers the same window again.
     */
    private void uploadFile(String fileUri, long lastSyncTime) {
        if(DBG)Log.v(TAG, "> uploadFile: " + fileUri);
        new UploadFileTask(this, DropboxClientFactory.getClient(), new UploadFileTask.Callback() {
            @Override
            public void onUploadComplete(FileMetadata result) {

                // upload completed, and remove this recorded file.
                File uploadedFile = new File(fileUri);
                // The delete result is only logged; a file that is not removed stays in the cache
                // directory.
                boolean isDeleted = uploadedFile.delete();

                if(DBG)Log.v(TAG, "> onUploadComplete. and delete it : " + isDeleted);
                // The sync time moves forward only here, after a successful upload, so a failed
                // upload never loses records from the next report.
                mDataStore.setLastSyncTime(lastSyncTime);

                String message = result.getName() + " size " + result.getSize() + " modified " +
                        DateFormat.getDateTimeInstance().format(result.getClientModified());
                if(DBG)Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();

                // A short success snackbar is shown in every build; the detailed toast above
                // appears only in debug builds.
                MyUtils.showSnackbar(mContentView, "(＾▽＾)");
            }

            @Override
            public void onError(Exception e) {
                // The error is logged, and the stored sync time is left as it was for the next
                // attempt.
                Log.e(TAG, "Failed to upload file." + e);
                if(DBG)Toast.makeText(mContext, "An error has occurred", Toast.LENGTH_SHORT).show();

                MyUtils.showSnackbar(mContentView, "(@_@)");
            }
        }).execute(fileUri, "");
    }
}
