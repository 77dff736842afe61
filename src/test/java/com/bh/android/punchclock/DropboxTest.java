/*
 * Exercises the report, backup upload and restore features through Robolectric activities. Each
 * test stores an account (or skips it), seeds records with the database helper, and drives a menu
 * item or button. It then waits for snackbar text and checks the files that appear under the
 * dropbox folder, the stored last-sync time or the database contents. The private helpers share
 * that flow: report and userPage fire menu items, restore writes a backup file, opens the files
 * list and taps its first row, and snackbar reads the message that most tests use as their
 * completion signal.
 */
package com.bh.android.punchclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.bh.android.punchclock.data.BackupData;
import com.bh.android.punchclock.data.Office;
import com.bh.android.punchclock.data.Record;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/** Report, backup page, backup upload, restore. */
public class DropboxTest extends AppTestBase {
    /**
     * Used both to store the account and to build the expected file names, folder name and CSV
     * rows, so those stay consistent if it changes.
     */
    private static final String EMAIL = "ann@example.com";
    /**
     * One hour in milliseconds (60 * 60 * 1000); the test timestamps are whole-hour offsets from
     * now.
     */
    private static final long HOUR = 3600_000L;

    @Test
    public void reportUploadsCsvOfRecordsSinceLastSync() throws Exception {
        storeAccount("Ann Lee", EMAIL);
        long now = System.currentTimeMillis();
        // The last sync is two hours ago, so the record three hours ago lies outside the report
        // window. The record stamped exactly at the sync time is still expected in the CSV, so the
        // window includes its start.
        DataStore.getInstance(app).setLastSyncTime(now - 2 * HOUR);
        insert(now - 3 * HOUR);
        Record first = insert(now - 2 * HOUR), last = insert(now - HOUR);
        MainActivity activity = startMain();
        report(activity);
        // After a successful report the stored sync time moves past the newest reported record.
        long synced = DataStore.getInstance(app).getLastSyncTime().getTime();
        assertTrue(synced > last.milliseconds);
        File[] files = dropbox.listFiles();
        assertEquals(1, files.length);
        // The name is the e-mail, "_myRecords_till_" and the new sync time formatted as
        // yyyyMMdd_HHmmss in the US locale, so it depends on the second the report finished.
        assertEquals(EMAIL + "_myRecords_till_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(synced) + ".csv", files[0].getName());
        String[] lines = read(files[0]).split("\n");
        // The header starts with the Unicode byte order mark U+FEFF, followed by double-quoted
        // column names.
        assertTrue(lines[0].startsWith("\uFEFF\"E-Mail\",\"timestamp\","));
        // The whole file must be the header plus exactly two rows, newest first, with the older
        // record left out.
        assertArrayEquals(new String[]{lines[0], row(last), row(first)}, lines);
    }

    @Test
    public void reportWithNoNewRecordUploadsNothing() throws Exception {
        storeAccount("Ann Lee", EMAIL);
        long now = System.currentTimeMillis();
        // Every record is older than the last sync, so the report finds nothing new.
        DataStore.getInstance(app).setLastSyncTime(now - HOUR);
        insert(now - 2 * HOUR);
        MainActivity activity = startMain();
        report(activity);
        assertEquals("There is no new record to report.", snackbar(activity));
        assertEquals(0, dropbox.list().length);
        // With nothing to upload, the sync time must stay exactly where it was.
        assertEquals(now - HOUR, DataStore.getInstance(app).getLastSyncTime().getTime());
    }

    @Test
    public void failedReportKeepsTheLastSyncTime() throws Exception {
        storeAccount("Ann Lee", EMAIL);
        long now = System.currentTimeMillis();
        DataStore.getInstance(app).setLastSyncTime(now - 2 * HOUR);
        insert(now - HOUR);
        // the server cannot store the upload: its folder is a plain file
        assertTrue(dropbox.delete() && dropbox.createNewFile());
        MainActivity activity = startMain();
        report(activity);
        // "(@_@)" is the snackbar text on this failure, and the sync time is not advanced, so the
        // same records are reported next time.
        assertEquals("(@_@)", snackbar(activity));
        assertEquals(now - 2 * HOUR, DataStore.getInstance(app).getLastSyncTime().getTime());
    }

    @Test
    public void startMoreThanAWeekAfterLastSyncReportsByItself() throws Exception {
        storeAccount("Ann Lee", EMAIL);
        long now = System.currentTimeMillis();
        // Eight days since the last sync is over a week, so merely starting the main screen
        // triggers a report; no menu item is used.
        DataStore.getInstance(app).setLastSyncTime(now - 8 * 24 * HOUR);
        Record record = insert(now - 24 * HOUR);
        MainActivity activity = startMain();
        waitFor(() -> !snackbar(activity).isEmpty());
        File[] files = dropbox.listFiles();
        assertEquals(1, files.length);
        // The reported record is the last line, and the file ends with a newline.
        assertTrue(read(files[0]).endsWith(row(record) + "\n"));
    }

    @Test
    public void reportAndBackupAskToSignInWithoutAccount() {
        MainActivity activity = startMain();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_report_status));
        idle();
        // Without an account the report stops at a sign-in prompt.
        assertEquals("Please sign in first.", snackbar(activity));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_backup_data));
        // The backup item starts no activity at all when no account is stored.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backupPageShowsAccountAndEnablesButtonsOnlyWithIt() {
        storeAccount("Ann Lee", EMAIL);
        ActivityController<UserActivity> c = userPage(startMain());
        UserActivity page = c.get();
        assertEquals("Ann Lee", text(page, R.id.text_display_name));
        assertEquals(EMAIL, text(page, R.id.text_email));
        assertTrue(page.findViewById(R.id.btn_upload_record).isEnabled());
        assertTrue(page.findViewById(R.id.btn_download_record).isEnabled());
        // signed out elsewhere: the page shows no account when it comes back
        DataStore.getInstance(app).deleteAccountInfo();
        // Cycles the page through pause, stop, restart and resume so it reads the account again;
        // "---" is what it shows for a missing e-mail.
        c.pause().stop().restart().start().resume();
        assertEquals("---", text(page, R.id.text_email));
        assertFalse(page.findViewById(R.id.btn_upload_record).isEnabled());
        assertFalse(page.findViewById(R.id.btn_download_record).isEnabled());
    }

    @Test
    public void uploadButtonStoresBackupJsonInEmailFolder() throws Exception {
        storeAccount("Ann Lee", EMAIL);
        Record record = insert(System.currentTimeMillis() - HOUR);
        UserActivity page = userPage(startMain()).get();
        page.findViewById(R.id.btn_upload_record).performClick();
        waitFor(() -> !snackbar(page).isEmpty());
        // Backups go into a subfolder named after the account's e-mail.
        File[] files = new File(dropbox, EMAIL).listFiles();
        assertEquals(1, files.length);
        // The name is eight digits, an underscore, six digits and ".json".
        assertTrue(files[0].getName().matches("\\d{8}_\\d{6}\\.json"));
        // The snackbar reports the file's name, its size in bytes and then its modification time.
        assertTrue(snackbar(page).startsWith(files[0].getName() + " size " + files[0].length() + " modified "));
        // The upload parses back with Gson into BackupData, holding every stored office and the
        // single record.
        BackupData data = new Gson().fromJson(read(files[0]), BackupData.class);
        assertEquals(offices().size(), data.offices.size());
        assertEquals(1, data.records.size());
        assertEquals(record.timestamp, data.records.get(0).timestamp);
    }

    @Test
    public void tappingBackupFileRestoresOfficesAndRecords() throws Exception {
        storeAccount("Ann Lee", EMAIL);
        // This record exists before the restore; afterwards only the backup's record remains, so
        // restoring replaces the records instead of merging them.
        insert(System.currentTimeMillis() - 2 * HOUR);
        BackupData backup = new BackupData();
        backup.offices.add(new Office("HQ", "HQ", "1 Main St", 25.0, 121.0).setId(7));
        backup.records.add(record(backup.offices.get(0), System.currentTimeMillis() - HOUR, 600));
        FilesActivity files = restore(new Gson().toJson(backup));
        assertEquals("Data restored", snackbar(files));
        assertEquals(1, offices().size());
        // The office keeps the id 7 from the backup rather than getting a new one.
        assertEquals(7, offices().get(0).id);
        assertEquals("HQ", offices().get(0).name);
        assertEquals(1, records().size());
        assertEquals(backup.records.get(0).timestamp, records().get(0).timestamp);
    }

    @Test
    public void badBackupFileLeavesDataAlone() throws Exception {
        storeAccount("Ann Lee", EMAIL);
        insert(System.currentTimeMillis() - HOUR);
        int officeCount = offices().size();
        // Text that is not JSON must fail the restore and leave offices and the one record
        // untouched.
        FilesActivity files = restore("not a backup");
        assertEquals("The file could not be restored", snackbar(files));
        assertEquals(officeCount, offices().size());
        assertEquals(1, records().size());
    }

    /** Puts backup.json in the account's folder, opens the folder from the backup page and taps the file. */
    private FilesActivity restore(String json) throws Exception {
        File folder = new File(dropbox, EMAIL);
        // The file is written straight into the account folder, where the files list reads from.
        folder.mkdirs();
        Files.write(new File(folder, "backup.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        UserActivity page = userPage(startMain()).get();
        page.findViewById(R.id.btn_download_record).performClick();
        FilesActivity files = Robolectric.buildActivity(FilesActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        RecyclerView list = files.findViewById(R.id.files_list);
        // The list fills asynchronously, so this polls until the backup file is listed.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        // A RecyclerView creates no row views until it is measured and laid out; a fixed 1000 by
        // 2000 layout makes row 0 available.
        list.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("backup.json", ((TextView) row.findViewById(R.id.text)).getText().toString());
        row.performClick();
        waitFor(() -> !snackbar(files).isEmpty());
        return files;
    }

    private static void report(MainActivity activity) throws InterruptedException {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_report_status));
        // Any snackbar text ends the wait, whether the report succeeded or failed, and the tests
        // check which message it was.
        waitFor(() -> !snackbar(activity).isEmpty());
    }

    private ActivityController<UserActivity> userPage(MainActivity activity) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_backup_data));
        // setup() takes the built activity through create, start and resume.
        return Robolectric.buildActivity(UserActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
    }

    private Record insert(long millis) {
        // Every inserted record uses office(0) and 100, and the stored Record is returned so tests
        // can compare its fields.
        Record record = record(office(0), millis, 100);
        DataBaseHelper.getInstance(app).insertNewRecord(record);
        return record;
    }

    private static String row(Record r) {
        // Six double-quoted, comma-separated fields: e-mail, time string, status, office name,
        // office address and distance as an integer. It must match the app's CSV row character for
        // character.
        return String.format("\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%d\"",
                EMAIL, r.timeString, r.status, r.officeName, r.officeAddress, r.distance);
    }

    private ArrayList<Office> offices() {
        ArrayList<Office> list = new ArrayList<>();
        DataBaseHelper.getInstance(app).getOfficeList(list);
        return list;
    }

    private ArrayList<Record> records() {
        ArrayList<Record> list = new ArrayList<>();
        DataBaseHelper.getInstance(app).getMyRecords(list);
        return list;
    }

    private static String read(File file) throws java.io.IOException {
        // Decoded as UTF-8, so a leading byte order mark comes back as the single character
        // U+FEFF.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String snackbar(Activity activity) {
        // Returns "" while no snackbar is shown, which lets waitFor conditions poll this until a
        // message appears.
        TextView view = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return view == null ? "" : view.getText().toString();
    }
}
